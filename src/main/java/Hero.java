/*
 * Hero is the sprite type behind field and battle actors: party members, enemies, townsfolk,
 * portal markers (kind 76), script triggers (kind 77) and treasure (kind 89). reset() sets a unit
 * up by its kind, loading stats from a levelStats row and pointing stepCommands and stepScript at
 * the right tables, and update() then sends it each frame to one handler per kind. Static state
 * shared by all units covers the two parties, gold, item counts in slots, eventFlags, switches and
 * the task log, which saveGame, loadGame, saveTasks and loadTasks move to and from record stores.
 * Contact with an enemy leads through startBattle, rallyParty and lineUpBattle into battle, where
 * dealDamage and computeDamage apply hits. updateScript is a small interpreter that walks a
 * kind-77 unit's opcode stream and drives the other actors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * GameTables and StoryData are implemented so that their tables (levelStats, rangeTable,
 * templateTable, eventIds, storyTexts and others) can be used here without qualification.
 */
public final class Hero extends Sprite implements GameTables, StoryData {
  /**
   * Copy of the pixel position, refreshed only by syncPosition().
   */
  public int cachedX;
  public int cachedY;
  /**
   * Per-unit state read by the kind handlers and set from the first short of a setFrame record.
   * For players 0 means free control, 3 an attack in progress and 4 a post-animation wait. For
   * script triggers 0 is idle and 1 is running.
   */
  public int actionState;
  /**
   * Counted up once per update(). setFrame resets it when flag 8192 is present, and tickIdle and
   * script opcode 1 use it as a frame counter.
   */
  public int idleTicks;
  /**
   * update() sets this to -1 first. Handlers store a step index here, and it runs only after the
   * frame's counters have been bumped.
   */
  public int pendingAction;
  public int statusFlags;
  /**
   * Follow-up command taken from stepScript[index+2] and run once the current animation reports
   * finished; -1 means there is none.
   */
  public int actionParam;
  /**
   * Commands indexed by step number. A negative entry is a special action, bit 4096 marks a wait
   * opcode, and any other value packs a record index in the low byte and setFrame flags in the
   * high byte.
   */
  public short[] stepCommands;
  /**
   * For animated units this holds 5-short records that setFrame reads. For kind 77 it is the
   * script opcode stream, read at the program counter kept in delay.
   */
  public short[] stepScript;
  public static int[] palette = {16711680, 12311800, 16174055, 12968171, 16055211, 14544819};
  /**
   * The unit most recently hit. dealDamage sets it, and the attack states poll target.isDone(), so
   * it must be set before an attack animation finishes.
   */
  public Hero target;
  public int waitCount;
  /**
   * true after reset() for every kind except the enemy group. computeDamage uses it to pick the
   * damage formula and to decide whether damageScale applies, and opcode 27 adjusts learned items
   * only when it is set.
   */
  public boolean started;
  /**
   * On a defender, the last HP change computeDamage produced, which is negative for a hit. On an
   * attacker, rollDamage loads an entryTable value here, and computeDamage adds it to the result.
   */
  public int damage;
  /**
   * A flagged defender takes half damage and reacts with step 9 instead of 4. placeUnit and
   * clearFlags clear it.
   */
  public boolean flagged;
  public static int menuMode;
  /**
   * Reset to 0 when a unit is hit. In a script trigger it instead remembers the opcode run last,
   * which opcode 1 uses to tell a first visit from a repeat.
   */
  public int attackTimer;
  /**
   * For a hit unit, dealDamage sets it to 11 and isDone counts it down. Player state 4 also counts
   * it down. For kind 77 it is the script program counter.
   */
  public int delay;
  /**
   * 0 when the unit was placed without motion, 1 for horizontal and 2 for vertical, as
   * updateFacing reports. tickIdle does nothing while it is 0.
   */
  public int moveDir;
  /**
   * Output of computeTeamStats. [0] and [1] are level-weighted sums, and from index 2 on come (id,
   * count) pairs, at most three of them.
   */
  public static int[] teamStats = new int[8];
  public static int teamCount;
  /**
   * Multiplier on damage dealt by units whose started flag is set; script opcode 1032 raises it to
   * 2.
   */
  public static int damageScale = 1;
  /**
   * While false, addExp stops at maxLevel and loadStatsRow caps the starting level at 50; once
   * true, both cap at 99.
   */
  public static boolean maxLevelLifted = false;
  public static int maxLevel = 99;
  /**
   * Set by addExp when a gain would have passed maxLevel.
   */
  public static boolean levelCapped = false;
  public static boolean criticalHit = false;
  /**
   * When false, updatePlayer ignores the direction keys; script opcodes 1052 and 1053 switch it.
   */
  public static boolean autoControl = true;
  /**
   * Direction key codes tried in order. The index of the first one held is added to walk animation
   * base 4, or 24 off the field.
   */
  public static final int[] directionKeys = {32770, 32771, 32769, 32768};
  /**
   * Layout: [0] level, [1] experience, [2..4] equipped entry ids (0 means none), then four 5-int
   * groups at 8, 13, 18 and 23 holding current, max, base, growth and equipment bonus. [28] is the
   * levelStats row, [29] the item count and [30..53] the item list. Group 8 acts as HP, 18 as
   * attack and 23 as defense.
   */
  public int[] stats = new int[54];
  /**
   * Four stat snapshots for script opcodes 1038 and 1039, addressed by a 1-based slot number.
   */
  public static int[][] savedStats = new int[4][54];
  /**
   * Counters changed by markUnlock.
   */
  public short[] unlocks = new short[8];
  /**
   * Save image: [0] party size, [1] story index, [2] version, [3..6] gold, then one 51-byte block
   * per member starting at 7. writeState fills 50 bytes of each block, so three members end at
   * byte 160.
   */
  public static byte[] saveBuffer = new byte[160];
  public int mode;
  public int modeTimer;
  /**
   * Holds one count per 12-int entry in entryTable, kept to 0..99 by setSlot. getSlot treats index
   * 0 as gold.
   */
  public static byte[] slots = new byte[GameTables.entryTable.length / 12];
  public static int gold;
  /**
   * party[0] is the player side and party[1] the opposing side, three places each. Members are
   * packed from the front with nulls after, and partyCount holds each side's size.
   */
  public static Hero[][] party = new Hero[2][3];
  public static int[] partyCount = new int[2];
  /**
   * First member of party[0]. joinParty and leaveParty keep Battlefield.target on it.
   */
  public static Hero leader;
  /**
   * Closest selectable unit found by findNearestTarget. The overlay marker is drawn on it, and a
   * tap on it becomes an action key press.
   */
  public static Hero nearestTarget;
  /**
   * Portal the current battle started from; restoreParty returns the leader through it.
   */
  public static Hero battlePortal;
  /**
   * Marker sprite of kind 88 created by startLevel and moved by findNearestTarget and script
   * opcode 31.
   */
  public static Hero overlay;
  public static Random random = new Random();
  /**
   * Portal frame to enter once a new map has loaded, or -1 for none. While it is set, resetLevel
   * keeps the player party.
   */
  public static int pendingLevel = -1;
  /**
   * Leader position saved by rallyParty and restored by restoreParty after a battle.
   */
  public static int savedX;
  public static int savedY;
  /**
   * Set while a script trigger is running. It stops special triggers from starting and holds
   * trigger 77 in state 1 at load.
   */
  public static boolean walkBlocked;
  /**
   * Enemy that opened the current battle.
   */
  public static Hero selectedUnit;
  public static final byte[] rewardIds = {42, 43, 44, 45, 46, 47, 48, 49, 50, 51};
  public static final byte[] bonusIds = {7, 2, 15, 4, 20, 21, 32};
  public static final byte[] dropIds = {7, 2, 15, 4, 20, 21, 32, 33};
  public int frameCountdown;
  /**
   * 128 bytes used two ways: as a bit array through setFlag and getFlag (bit i lives in byte
   * i>>3), and as plain bytes. The byte uses are opcode 6, treasure marks at 32+frame and a task
   * counter at [127], so the two uses share storage.
   */
  public static byte[] eventFlags = new byte[128];
  /**
   * Byte values written by opcode 1007 and tested for equality by opcodes 1002 and 1008.
   */
  public static byte[] switches = new byte[1024];
  /**
   * Integer task ids, shown by GameState and stored one byte each by saveTasks.
   */
  public static Vector taskLog = new Vector();
  /**
   * Leader facing (low two frame bits) saved when a battle lines up and restored in restoreParty.
   */
  public static int leaderSlot;
  /**
   * Subtracted from an enemy kind to index its rangeTable row in lineUpBattle.
   */
  public static int classBase = 4;
  /**
   * rangeTable row that forces a fixed foe lineup for the next battle, set by opcodes 7 and 1051;
   * -1 means a random lineup. lineUpBattle resets it.
   */
  public static int pendingFormation = -1;
  /**
   * Tap rectangle relative to a sprite, passed to tappedIn.
   */
  public static short[] tapBox = {-10, -40, 10, 0};
  /**
   * Tells opcode 1026 whether the first branch after opcode 1016 was taken.
   */
  public static boolean jumpPending = false;
  /**
   * Tells opcode 1034 whether the first branch after opcode 1033 was taken.
   */
  public static boolean conditionFlag = false;
  /**
   * Frames left in an opcode 28 glide. The script loop zeroes it whenever the program counter
   * advances.
   */
  public int waitSteps;

  /**
   * Snapshots the pixel position into cachedX and cachedY.
   */
  public final void syncPosition() {
    cachedX = pixelX;
    cachedY = pixelY;
  }

  /**
   * Maps the shared generator's value into 0..max-1 by absolute value and remainder. A max of 0 or
   * less returns 0, so callers may pass an empty party count.
   */
  public static int randomInt(int max) {
    if (max <= 0) {
      return 0;
    }

    int value = random.nextInt();
    return Math.abs(value) % max;
  }

  /**
   * slot is 1-based, so slot 1 writes savedStats[0]. The copy covers source.length ints, so the
   * source must fit in 54.
   */
  private static void saveStats(int slot, int[] source) {
    if (source != null) {
      System.arraycopy(source, 0, savedStats[slot - 1], 0, source.length);
    }
  }

  /**
   * Restores a snapshot but skips indices 5, 6 and 7, which keep their current values on this
   * unit.
   */
  private void loadStats(int[] source) {
    if (source == null) {
      return;
    }

    for (int i = 0; i < source.length; i++) {
      if (i != 5 && i != 6 && i != 7) {
        stats[i] = source[i];
      }
    }
  }


  /**
   * Mode 13 applies to this unit with timer 100, which computeDamage drains by the damage taken.
   * Mode 17 applies to the first foe with timer 1. Mode 14 falls out of the switch into the loop
   * and goes on every foe with timer 5. Any other id does nothing.
   */
  public final void applyMode(int modeId) {
    switch (modeId) {
      default:
        return;
      case 13:
        mode = 13;
        modeTimer = 100;
        return;
      case 17:
        party[1][0].mode = modeId;
        party[1][0].modeTimer = 1;
        return;
      case 14:
    }

    for (int i = 0; i < partyCount[1]; i++) {
      party[1][i].mode = modeId;
      party[1][i].modeTimer = 5;
    }
  }


  /**
   * The value is stored as a byte, so only the low 8 bits survive.
   */
  private static void setSwitch(int index, int value) {
    switches[index] = (byte)value;
  }

  /**
   * Turns the type of layer-0 tile (col, row) into a blocking bitmask; types not listed give 0.
   */
  public final int blockingAt(int col, int row) {
    switch (Battlefield.tileAt(0, col, row)) {
      case 1:
        return 280;
      case 2:
        return 16408;
      case 3:
        return 152;
      case 10:
        return 24;
      case 7:
        return 16;
      case 11:
        return 4120;
      case 14:
        return 32792;
    }

    return 0;
  }

  /**
   * Only kind 0 gets a bonus, and only when the other unit has status bit 262144 or 524288.
   */
  public final int bonusFor(Sprite other) {
    Hero mate = (Hero)other;
    switch (kind) {
      default:
        return 0;
      case 0:
        if ((mate.statusFlags & 262144) != 0 || (mate.statusFlags & 524288) != 0) {
          return 1536;
        }
        return 0;
    }
  }


  /**
   * Keeps the item list in step with a level change, using the (requiredLevel, item) pairs that
   * start at index 28 of the unit's levelStats row. For example, going from level 5 to 8 with a
   * pair (7, 60) appends 60.
   */
  private void updateLearned(int newLevel, int oldLevel) {
    int id = stats[28];
    int[] levels = GameTables.levelStats[id];

    // When the level goes up, entries above the old level and at or below the new one are appended.
    if (oldLevel < newLevel) {
      // 升级：加入已达到等级的条目
      for (int i = 28; i < levels.length; i += 2) {
        // A trailing value with no partner ends the scan.
        if (i + 1 >= levels.length) {
          return;
        }

        int requiredLevel = levels[i];
        int item = levels[i + 1];
        // The lower bound is exclusive so items already granted at the old level are not added
        // twice.
        if (requiredLevel > oldLevel && requiredLevel <= newLevel) {
          addItem(item);
        }
      }
    } else {
      // 降级：移除高于新等级的条目
      for (int i = 28; i < levels.length; i += 2) {
        if (i + 1 >= levels.length) {
          return;
        }

        int requiredLevel = levels[i];
        // Every list slot holding an item whose requirement is above the new level is zeroed, and
        // the count drops once for each slot cleared.
        if (requiredLevel > newLevel) {
          for (int j = 0; j < 24; j++) {
            if (levels[i + 1] == stats[30 + j]) {
              stats[30 + j] = 0;
              stats[29]--;
            }
          }
        }
      }
    }
  }

  /**
   * -1 is a no-op, which reset() relies on for kinds with no first step. A step with bit 4096 is
   * passed to applyWait and its result is run again; the shown applyWait returns only -1, so that
   * recursion stops there.
   */
  public final void runStep(int stepIndex) {
    if (stepIndex == -1) {
      return;
    }

    short step = stepCommands[stepIndex];
    if ((step & 4096) != 0) {
      runStep(applyWait(step & ~4096));
    } else {
      runCommand(step);
    }
  }

  /**
   * Negative codes: -5 and -4 remove the sprite (passing true or false), -3 and -2 activate or
   * deactivate it, and other negatives are ignored. A non-negative command 0x0C03, for example,
   * selects record 3 (index 15) with flags 0x0C00.
   */
  private void runCommand(int command) {
    if (command < 0) {
      switch (command) {
        default:
          return;
        case -5:
          remove(true);
          return;
        case -4:
          remove(false);
          return;
        case -3:
          setActive(true);
          return;
        case -2:
          setActive(false);
          return;
      }
    }

    // Each record is 5 shorts, which is why the low byte is multiplied by 5.
    setFrame((command & 255) * 5, command & 0xff00);
  }


  /**
   * Record layout: [0] low byte is the new actionState, [1] the animation, [2] the follow-up
   * actionParam and [4] the speed. Flag 2048 flips the mirror, 1024 forces a restart, 16384 passes
   * animation mode 12 instead of 15, and 8192 clears idleTicks.
   */
  private void setFrame(int index, int flags) {
    boolean mirrored = (flags & 2048) != 0;
    int targetFrame = stepScript[index] & 255;
    short targetAction = stepScript[index + 1];
    actionParam = stepScript[index + 2];
    speed = stepScript[index + 4];

    // Restarting an animation that is already showing would reset it. Without flag 1024, a
    // matching state and animation only get the mirror toggle.
    if (targetFrame != actionState || targetAction != frameIndex || (flags & 1024) != 0) {
      if (mirrored) {
        this.mirrored = !this.mirrored;
      }

      actionState = targetFrame;
      setAnim(targetAction, ((flags & 16384) != 0) ? 12 : 15);
    } else if (mirrored) {
      // The flip goes through toggleMirror here because setAnim is skipped.
      toggleMirror();
    }

    // actionParam and speed are updated even when the animation is kept.
    if ((flags & 8192) != 0) {
      idleTicks = 0;
    }
  }

  /**
   * Only opcode 1 acts: a unit not in actionState 4 gets pendingAction 0, so it returns to step 0
   * at the end of update(). Every path returns -1.
   */
  private int applyWait(int opcode) {
    switch (opcode) {
      default:
        return -1;
      case 1:
        if (actionState != 4) {
          pendingAction = 0;
          return -1;
        }
        return -1;
    }
  }

  /**
   * Clears per-unit state, then sets up by kind. Player kinds 0-3 load stats and starting items,
   * use the player tables and begin at step 6. Enemies load a row from the table below, and
   * townsfolk become selectable. Kind 76 is hidden, kind 77 picks its script, kind 89 checks its
   * treasure mark, and any other kind is deactivated.
   */
  public final void reset() {
    speed = 0;
    blocked = 0;
    engaged = false;
    invincible = false;
    hiddenFlag = false;
    canRun = false;
    canTalk = false;
    actionState = 0;
    idleTicks = 0;
    actionParam = -1;
    statusFlags = 0;
    target = null;
    solid = true;
    waitCount = 0;
    started = true;
    delay = 0;
    // The item count is zeroed before any addItem so the list refills from stats[30].
    stats[29] = 0;
    int firstStep = -1;
    switch (kind) {
      case 0:
        // Kind 0 joins first, so it becomes party[0][0] and therefore the leader.
        joinParty(0);
        invincible = true;
        hiddenFlag = true;
        engaged = true;
        canTalk = true;
        loadStatsRow(0, 1);
        addItem(52);
        gold = 500;
        // Stats row and level are 0 and 1 here. gold is overwritten with 500 whenever a kind-0
        // unit resets.
        stepCommands = playerSteps;
        stepScript = playerStates;
        firstStep = 6;
        break;
      case 3:
        loadStatsRow(3, 23);
        addItem(68);
        addItem(69);
        addItem(70);
        addItem(71);
        addItem(72);
        stepCommands = playerSteps;
        stepScript = playerStates;
        firstStep = 6;
        break;
      case 2:
        loadStatsRow(2, 8);
        addItem(60);
        addItem(61);
        stepCommands = playerSteps;
        stepScript = playerStates;
        firstStep = 6;
        break;
      case 1:
        loadStatsRow(1, 30);
        addItem(76);
        addItem(77);
        addItem(78);
        addItem(79);
        addItem(80);
        addItem(81);
        addItem(82);
        stepCommands = playerSteps;
        stepScript = playerStates;
        firstStep = 6;
        break;

      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 140:
      case 141:
      case 142:
      case 143:
      case 144:
      case 145:
      case 146:
      case 147:
      case 148:
      case 149:
      case 150:
      case 152:
      case 153:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
        // Each enemy kind maps to a (levelStats row, starting level) pair passed to loadStatsRow.
        // Kinds not listed in this chain fall back to row 22 at level 1.
        int statsRow;
        int level;
        // Records whether the sprite was placed moving, so tickIdle can patrol it.
        updateFacing();
        // A cleared started flag marks an enemy: computeDamage uses the halved formula for it, and
        // updateNpc lets it chase the leader.
        started = false;
        if (kind == 106) {
          statsRow = 4;
          level = 3;
        } else if (kind == 13) {
          statsRow = 5;
          level = 11;
        } else if (kind == 108) {
          statsRow = 6;
          level = 16;
        } else if (kind == 11) {
          statsRow = 10;
          level = 12;
        } else if (kind == 127) {
          statsRow = 18;
          level = 1;
        } else if (kind == 128) {
          statsRow = 19;
          level = 2;
        } else if (kind == 129) {
          statsRow = 20;
          level = 2;
        } else if (kind == 130) {
          statsRow = 21;
          level = 3;
        } else if (kind == 131) {
          statsRow = 21;
          level = 5;
        } else if (kind == 132) {
          statsRow = 19;
          level = 6;
        } else if (kind == 133) {
          statsRow = 18;
          level = 7;
        } else if (kind == 134) {
          statsRow = 21;
          level = 10;
        } else if (kind == 136) {
          statsRow = 27;
          level = 11;
        } else if (kind == 135) {
          statsRow = 27;
          level = 10;
        } else if (kind == 137) {
          statsRow = 28;
          level = 11;
        } else if (kind == 140) {
          statsRow = 28;
          level = 12;
        } else if (kind == 141) {
          statsRow = 27;
          level = 18;
        } else if(kind == 143){
          statsRow = 28;
          level = 13;
        } else if(kind == 142){
          statsRow = 21;
          level = 19;
        }
        else if (kind == 9) {
            statsRow = 7;
            level = 21;
        } else if (kind == 6) {
            statsRow = 8;
            level = 23;
        } else if (kind == 144) {
          statsRow = 29;
          level = 12;
        }else if (kind == 145) {
          statsRow = 29;
          level = 13;
        }else if (kind == 146) {
          statsRow = 29;
          level = 14;
        }else if (kind == 147) {
          statsRow = 29;
          level = 15;
        }else if (kind == 148) {
          statsRow = 29;
          level = 16;
        }
        else if (kind == 109) {
            statsRow = 9;
            level = 22;
        } else if (kind == 149) {
          statsRow = 23;
          level = 17;
        } else if (kind == 150) {
          statsRow = 24;
          level = 18;
        } else if (kind == 152) {
          statsRow = 23;
          level = 19;
        } else if (kind == 153) {
          statsRow = 24;
          level = 20;
        } else if (kind == 107) {
            statsRow = 11;
            level = 29;
        } else if (kind == 4) {
            statsRow = 31;
            level = 32;
        } else if (kind == 7) {
            statsRow = 12;
            level = 34;
        } else if (kind == 110) {
            statsRow = 13;
            level = 34;
        } else if (kind == 111) {
            statsRow = 14;
            level = 35;
        } else if (kind == 10) {
            statsRow = 15;
            level = 38;
        } else if (kind == 166) {
          statsRow = 15;
          level = 39;
        } else if (kind == 8) {
            statsRow = 16;
            level = 41;
        } else if (kind == 5) {
            statsRow = 17;
            level = 44;
        } else if (kind == 156) {
            statsRow = 22;
            level = 21;
        } else if (kind == 157) {
            statsRow = 32;
            level = 22;
        } else if (kind == 158) {
            statsRow = 22;
            level = 22;
        } else if (kind == 159) {
            statsRow = 33;
            level = 23;
        } else if (kind == 160) {
            statsRow = 34;
            level = 23;
        } else if (kind == 161) {
            statsRow = 33;
            level = 24;
        } else if (kind == 162) {
            statsRow = 25;
            level = 26;
        } else if (kind == 163) {
            statsRow = 25;
            level = 27;
        } else if (kind == 164) {
            statsRow = 25;
            level = 28;
        } else if (kind == 165) {
            statsRow = 34;
            level = 29;
        } else {
            statsRow = 22;
            level = 1;
        }
        // loadStatsRow also recomputes the pools to their max, so enemies start at full HP.
        loadStatsRow(statsRow, level);
        actionState = 0;
        stepCommands = npcSteps;
        stepScript = npcStates;
        break;
    case 52:
    case 53:
    case 54:
    case 55:
    case 56:
    case 57:
    case 58:
    case 59:
    case 60:
    case 61:
    case 62:
    case 63:
    case 64:
    case 65:
    case 66:
    case 67:
    case 68:
    case 69:
    case 70:
    case 71:
    case 72:
    case 73:
    case 74:
    case 75:
    case 117:
    case 123:
    case 125:
      updateFacing();
      waitCount = 0;
      // Bit 262144 makes these units selectable in findNearestTarget and triggers the bonusFor
      // check.
      statusFlags |= 262144;
      actionState = 0;
      stepCommands = npcSteps;
      stepScript = npcStates;
      break;

    case 76:
      // Portal markers stay invisible; update() calls checkLeader on them each frame.
      visible = false;
      break;
    case 77:
      // A trigger placed under the leader, and not yet marked done, starts straight away in
      // running state and blocks walking.
      if (arrivedAt() && !getFlag(frameIndex)) {
        actionState = 1;
        walkBlocked = true;
      }

      // frameIndex selects a script from ParserTables.scripts, then TileData.scripts, then
      // ParserTables.scripts repeated. An index beyond the last range can go out of bounds.
      int scriptIndex = frameIndex;
      int listIndex;
      if (scriptIndex < ParserTables.scripts.length) {
        listIndex = scriptIndex;
        stepScript = ParserTables.scripts[listIndex];
      } else if (scriptIndex - ParserTables.scripts.length < TileData.scripts.length) {
        listIndex = scriptIndex - ParserTables.scripts.length;
        stepScript = TileData.scripts[listIndex];
      } else if (scriptIndex - ParserTables.scripts.length - TileData.scripts.length < ParserTables.scripts.length) {
        listIndex = scriptIndex - ParserTables.scripts.length - TileData.scripts.length;
        stepScript = ParserTables.scripts[listIndex];
      } else if (scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length < ParserTables.scripts.length) {
        listIndex = scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length;
        stepScript = ParserTables.scripts[listIndex];
      } else if (scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length < ParserTables.scripts.length) {
        listIndex = scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length;
        stepScript = ParserTables.scripts[listIndex];
      } else if (scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length < ParserTables.scripts.length) {
        listIndex = scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length;
        stepScript = ParserTables.scripts[listIndex];
      } else {
        listIndex = scriptIndex - ParserTables.scripts.length - TileData.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length - ParserTables.scripts.length;
        stepScript = ParserTables.scripts[listIndex];
      }


      // delay is the script program counter, so the script starts at its first opcode.
      delay = 0;
      visible = false;
      break;
    case 89:
      // A treasure whose mark at 32+frameIndex is already set, as giveReward does, is removed at
      // load.
      if (eventFlags[32 + frameIndex] > 0) {
        remove(false);
      }
      statusFlags |= 262144;
      break;
    default:
      // Kinds not handled here are left inactive.
      active = false;
      break;
  }
  // Only player kinds set a first step; others pass -1, which does nothing.
  runStep(firstStep);
  }

  /**
   * Order per frame: clear pendingAction, run the finished animation's follow-up, run the per-kind
   * handler, bump idleTicks and frameCountdown, then run any step the handler queued.
   */
  public final void update() {
    pendingAction = -1;
    // -1 is turned into 0 so frame counting starts from a valid value.
    if (frameTick == -1) {
      frameTick = 0;
    }

    if (actionParam != -1 && finished) {
      // Negative commands such as -5 also have bit 4096 set in two's complement, so the sign test
      // sends them to runCommand and not to applyWait.
      if ((actionParam & 4096) == 0 || actionParam < 0) {
        runCommand(actionParam);
      } else {
        runStep(applyWait(actionParam & ~4096));
      }
    }

    switch (kind) {
      default:
        break;
      case 89:
        // 92 is the frame giveReward passes to setAnim, so an opened treasure goes away once
        // GameState.autoStep is cleared.
        if (frameIndex == 92 && !GameState.autoStep) {
          remove(false);
        }
        break;
      case 0:
      case 1:
      case 2:
      case 3:
        updatePlayer();
        break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 13:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 117:
      case 123:
      case 125:
      case 127:
      case 128:
      case 129:
      case 130:
      case 131:
      case 132:
      case 133:
      case 134:
      case 135:
      case 136:
      case 137:
      case 140:
      case 141:
      case 142:
      case 143:
      case 144:
      case 145:
      case 146:
      case 147:
      case 148:
      case 149:
      case 150:
      case 152:
      case 153:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
        updateNpc();
        break;
      case 76:
        checkLeader();
        break;
      case 77:
        updateScript();
        break;
    }

    // Counters tick for every kind, including kinds the switch ignores.
    idleTicks++;
    frameCountdown--;

    // A step queued by the handler runs after the counters change, so a step that clears idleTicks
    // leaves it at 0 for the next frame.
    if (pendingAction != -1) {
      runStep(pendingAction);
    }
  }

  /**
   * Copies the 28 base stats from levelStats[row]. The level is capped at 50, or at 99 once
   * maxLevelLifted is set.
   */
  private void loadStatsRow(int row, int level) {
    // Only the first 28 ints are replaced; the item list at 29..53 is kept, which script opcode 27
    // relies on.
    System.arraycopy(GameTables.levelStats[row], 0, stats, 0, 28);
    // The row is stored so updateLearned, rollDamage, hasOption and collectLevels can find it
    // later.
    stats[28] = (short)row;
    // For example, level 60 becomes 50 unless maxLevelLifted is set.
    stats[0] = (short)Math.min(level, maxLevelLifted ? 99 : 50);
    // With preserveLevel false, each pool's current value is set to its new max, so the unit
    // starts full.
    recalcStats(false, true);
  }

  /**
   * Writes four records from slot on: the header and party blocks, the item counts, eventFlags and
   * switches. loadGame reads the same four slots.
   */
  public static void saveGame(String path, int slot) {
    int count = partyCount[0];
    saveBuffer[0] = (byte)count;
    saveBuffer[1] = (byte)GameState.storyIndex;
    saveBuffer[2] = (byte)GameUtil.version;
    Collision.writeInt(saveBuffer, 3, gold);

    // Member i goes at 7 + i*51, just after the 7 header bytes.
    for (int i = 0; i < count; i++) {
      party[0][i].writeState(7 + i * 51);
    }

    FontHolder.record(path, true, slot, saveBuffer, 0, saveBuffer.length);
    FontHolder.record(path, true, slot + 1, slots, 0, slots.length);
    FontHolder.record(path, true, slot + 2, eventFlags, 0, eventFlags.length);
    FontHolder.record(path, true, slot + 3, switches, 0, switches.length);
  }

  /**
   * storyStep 1 only reads records into memory and reports whether the main record had data. Other
   * values decode saveBuffer into spawned units. A values array replaces the first unit's kind,
   * param and position, and with storyIndex 0 the method returns right after spawning it, skipping
   * stats, gold and item counts.
   */
  public static boolean loadGame(String path, int slot, int storyStep, short[] values) {
    // eventFlags and switches are loaded even when the main record turns out empty.
    if (storyStep == 1) {
      FontHolder.record(path, false, slot + 2, eventFlags, 0, eventFlags.length);
      FontHolder.record(path, false, slot + 3, switches, 0, switches.length);
      if (FontHolder.record(path, false, slot, saveBuffer, 0, saveBuffer.length) > 0) {
        return true;
      }
      return false;
    }

    // A count of 0 is raised to 1 so at least a leader is spawned.
    if (saveBuffer[0] == 0) {
      saveBuffer[0] = 1;
    }

    int offset = 7;
    for (int i = 0; i < saveBuffer[0]; i++) {
      int id;
      int param;
      int x;
      int y;
      // Saved units get param -1; only the first unit can take an explicit param from values.
      if (values == null || i != 0) {
        id = saveBuffer[offset];
        param = -1;
        x = Collision.readInt(saveBuffer, offset + 1);
        y = Collision.readInt(saveBuffer, offset + 5);
      } else {
        id = values[1];
        param = values[2];
        x = values[3];
        y = values[4];
      }

      Hero unit = (Hero)spawn(id, param, x, y);
      unit.prepare();

      // A story start at index 0 needs only the leader, so the stored party is ignored.
      if (values != null && GameState.storyIndex == 0) {
        return true;
      }

      unit.readState(offset + 9);

      // Only units after the first join here.
      if (i != 0) {
        unit.joinParty(0);
      }

      offset += 51;
    }

    // Gold and item counts are restored last, after the loop has finished with saveBuffer.
    gold = Collision.readInt(saveBuffer, 3);
    FontHolder.record(path, false, slot + 1, slots, 0, slots.length);
    return true;
  }

  /**
   * Block layout: kind byte, x and y as 4-byte ints, stats 0..4 (stat 1 takes 4 bytes, the rest
   * 1), stats 8 and 13 as 4-byte ints, then stats 29..53 one byte each, 50 bytes in all.
   * Single-byte fields are read back as 0..255.
   */
  private void writeState(int offset) {
    saveBuffer[offset++] = (byte)kind;
    Collision.writeInt(saveBuffer, offset, pixelX);
    offset += 4;
    Collision.writeInt(saveBuffer, offset, pixelY);
    offset += 4;

    // Experience (stat 1) gets a full int because it can pass 255, unlike the level and equipment
    // ids.
    for (int i = 0; i < 5; i++) {
      if (i == 1) {
        Collision.writeInt(saveBuffer, offset, stats[i]);
        offset += 4;
      } else {
        saveBuffer[offset++] = (byte)stats[i];
      }
    }

    // Only current HP and the second pool's current value are stored; max values are recomputed on
    // load.
    Collision.writeInt(saveBuffer, offset, stats[8]);
    offset += 4;
    Collision.writeInt(saveBuffer, offset, stats[13]);
    offset += 4;

    // 25 bytes: the item count followed by the 24 item slots.
    for (int i = 0; i < 25; i++) {
      saveBuffer[offset++] = (byte)stats[29 + i];
    }
  }

  /**
   * Starts after the kind and position bytes, which loadGame reads itself. Mirrors writeState
   * field for field.
   */
  private void readState(int offset) {
    for (int i = 0; i < 5; i++) {
      if (i == 1) {
        stats[i] = (short)Collision.readInt(saveBuffer, offset);
        offset += 4;
      } else {
        stats[i] = (short)(saveBuffer[offset++] & 255);
      }
    }

    stats[8] = Collision.readInt(saveBuffer, offset);
    offset += 4;
    stats[13] = Collision.readInt(saveBuffer, offset);
    offset += 4;

    for (int i = 0; i < 25; i++) {
      stats[29 + i] = (short)(saveBuffer[offset++] & 255);
    }

    // preserveLevel true keeps the loaded HP and second-pool values, clamped to their new max.
    // Groups 18 and 23 are reset to their max.
    recalcStats(true, true);
  }

  /**
   * Stores taskLog in record 1 of the store named path+"task": a count byte, then one byte per
   * task id. If writing a task fails, the bytes written so far are still stored.
   */
  public static void saveTasks(String path) {
    try {
      RecordStore store = RecordStore.openRecordStore(path + "task", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bos);
      try {
        // The count is written as a single byte, so it holds the list size only up to 127 before
        // wrapping.
        out.writeByte(taskLog.size());
        for (int i = 0; i < taskLog.size(); i++) {
          out.writeByte(Integer.parseInt(taskLog.elementAt(i).toString()));
        }
      } catch (Exception e) {
        System.out.println("error");
      }
      // An existing record 1 is overwritten, and an empty store gets its first record.
      byte[] data = bos.toByteArray();
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch (Exception e2) {
      System.out.println("savetask error " + e2.toString());
    }
  }

  /**
   * The log is replaced before anything is read, so a missing or unreadable store leaves an empty
   * list.
   */
  public static void loadTasks(String path) {
    taskLog = new Vector();
    try {
      RecordStore store = RecordStore.openRecordStore(path + "task", true);
      if (store.getNumRecords() == 0) {
        store.closeRecordStore();
        return;
      }
      try {
        byte[] data = store.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bis);
        // readByte is signed, so ids stored above 127 come back negative.
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
          int item = in.readByte();
          taskLog.addElement(new Integer(item));
        }
      } catch (Exception e) {
      }
      store.closeRecordStore();
    } catch (Exception e2) {
      e2.printStackTrace();
    }
  }

  /**
   * For each group (offsets 8, 13, 18, 23), reapplyBonuses first sums that group's column of
   * entryTable over the three equipment slots into the bonus field. recalcStat then rebuilds max.
   * For example, equipment 3 and 5 in group 0 add entryTable[36] + entryTable[60].
   */
  public final void recalcStats(boolean preserveLevel, boolean reapplyBonuses) {
    int table = 8;
    for (int group = 0; group < 4; group++) {
      if (reapplyBonuses) {
        int bonusSum = 0;
        // Slots holding 0 are empty and are skipped.
        for (int slot = 2; slot <= 4; slot++) {
          int equipped = stats[slot];
          if (equipped > 0) {
            bonusSum += GameTables.entryTable[equipped * 12 + group];
          }
        }
        stats[table + 4] = (short)bonusSum;
      }

      // preserveLevel only matters for the two pools at 8 and 13; groups 18 and 23 are always set
      // to their max.
      recalcStat(table, (group != 0 && group != 1) ? false : preserveLevel);
      table += 5;
    }
  }

  /**
   * Rebuilds the four maxima without touching the equipment bonuses.
   */
  private void recalcAll(boolean preserveLevel) {
    for (int i = 8; i < 28; i += 5) {
      recalcStat(i, preserveLevel);
    }
  }

  /**
   * max = bonus + base + (level * growth) >> 3. For example, level 10, growth 12, base 30 and
   * bonus 5 gives 30 + 5 + 15 = 50.
   */
  private void recalcStat(int table, boolean preserveLevel) {
    stats[table + 1] = stats[table + 4] + stats[table + 2] + (stats[0] * stats[table + 3] >> 3);
    // When preserving, the current value is re-clamped against the new max; otherwise it becomes
    // the max.
    setStatClamped(table, stats[table + (preserveLevel ? 0 : 1)]);
  }

  /**
   * Spending more than is held leaves 0, not a negative amount.
   */
  private static void addGold(int amount) {
    gold += amount;
    if (gold < 0) {
      gold = 0;
    }
  }

  /**
   * Values for indices 8 and above are capped by the next int, which for pool groups is the max.
   * Every value is floored at 0. For example, with stats[9] = 50, setting stats[8] to 70 stores 50
   * and setting it to -5 stores 0.
   */
  public final int setStatClamped(int index, int value) {
    if (index < 8 || value <= stats[index + 1]) {
      if (value < 0) {
        value = 0;
      }
    } else {
      value = stats[index + 1];
    }

    stats[index] = value;
    return value;
  }

  /**
   * Damage is passed as a negative delta; callers treat a result of 0 or less as the unit being
   * down.
   */
  public final int addStat(int index, int delta) {
    return setStatClamped(index, stats[index] + delta);
  }

  public final int getStat(int index) {
    return stats[index];
  }

  /**
   * Adds experience and consumes thresholdTable[level] per level gained, carrying the remainder.
   * It returns the new level if any level was gained, 0 if none, and -1 at the table's last level.
   * For example, level 3 with 40 exp gaining 100, where threshold[3] = 120, ends at level 4 with
   * 20 exp and returns 4.
   */
  public final int addExp(int amount) {
    int level = stats[0];
    if (level == GameTables.thresholdTable.length - 1) {
      return -1;
    }

    int result = 0;
    int total = amount + stats[1];
    // Several levels can be gained from one large award.
    if (total >= GameTables.thresholdTable[level]) {
      while (total >= GameTables.thresholdTable[level]) {
        total -= GameTables.thresholdTable[level];
        level++;
        if (level == GameTables.thresholdTable.length - 1) {
          total = 0;
        }
      }

      // Above the cap, experience is parked at the cap level's threshold.
      if (!maxLevelLifted) {
        if (level > maxLevel) {
          level = maxLevel;
          levelCapped = true;
          total = GameTables.thresholdTable[maxLevel];
        }
      } else if (level >= 99) {
        level = 99;
      }

      // recalcAll(false) refills both pools to their new max on level-up.
      stats[0] = level;
      recalcAll(false);
      result = level;
    }

    stats[1] = total;
    return result;
  }

  /**
   * First bumps unlocks[i] for each i below the item count whose stats[30+i*2] entry is positive.
   * Then it bumps the first counter equal to slotIndex.
   */
  private void markUnlock(int slotIndex) {
    for (int i = 0; i < stats[29] && i < unlocks.length; i++) {
      if (stats[30 + i * 2] > 0) {
        unlocks[i]++;
      }
    }

    // Only the first matching counter is bumped.
    for (int i = 0; i < unlocks.length; i++) {
      if (unlocks[i] == slotIndex) {
        unlocks[i]++;
        return;
      }
    }
  }

  /**
   * Appends at the position given by the count in stats[29]; the list area runs from 30 to 53.
   */
  private void addItem(int itemId) {
    stats[30 + stats[29]] = (short)itemId;
    stats[29]++;
  }

  /**
   * slots are bytes, so the sum is clamped by setSlot before storing. For example, 95 + 10 stores
   * 99.
   */
  public static int addSlot(int index, int delta) {
    return setSlot(index, delta + slots[index]);
  }

  /**
   * Keeps counts between 0 and 99 so they fit the byte array.
   */
  private static int setSlot(int index, int value) {
    if (value <= 0) {
      value = 0;
    } else if (value > 99) {
      value = 99;
    }

    slots[index] = (byte)value;
    return value;
  }

  /**
   * Index 0 reads gold and out-of-range indices read 0; script opcode 1001 compares against this.
   */
  private static int getSlot(int index) {
    if (index == 0) {
      return gold;
    }
    if (index > 0 && index < slots.length) {
      return slots[index];
    }
    return 0;
  }

  /**
   * Takes the first empty place, and the side's size becomes that place + 1. A full side leaves
   * the unit out and skips init().
   */
  private void joinParty(int team) {
    Hero[] members = party[team];
    int i = 0;
    for (i = 0; i < members.length; i++) {
      if (members[i] == null) {
        members[i] = this;
        partyCount[team] = i + 1;
        break;
      }
    }
    // The loop ran through without finding a free place.
    if (i == members.length) {
      return;
    }

    init();
    // On the player side, a joiner other than the leader is hidden and deactivated, so only the
    // leader walks the field.
    if (team == 0) {
      leader = members[0];
      Battlefield.target = leader;
      if (this != leader) {
        visible = false;
        active = false;
      }
      updateView();
    }
  }

  /**
   * Removes this unit and shifts later members down one place. For example, [A, B, C] minus B
   * gives [A, C, null] with count 2. The unit itself is not hidden or removed here.
   */
  private void leaveParty(int team) {
    Hero[] members = party[team];
    int count = 0;
    boolean removed = false;

    for (int i = 0; i < members.length; i++) {
      if (members[i] == null) {
        break;
      }

      count++;
      if (members[i] == this) {
        removed = true;
        count--;
      }

      // From the removed place on, each slot takes its right-hand neighbour and the last becomes
      // null.
      if (removed) {
        members[i] = (i < members.length - 1) ? members[i + 1] : null;
      }
    }

    partyCount[team] = count;
    if (team == 0) {
      leader = members[0];
      Battlefield.target = leader;
    }
  }

  /**
   * Empties a side. Foes with a group id (set by script opcode 1056) are only deactivated so they
   * stay in the world; other members are removed.
   */
  public static void clearParty(int team) {
    Hero[] members = party[team];

    for (int i = 0; i < members.length; i++) {
      if (members[i] == null) {
        break;
      }

      if (team == 1 && members[i].group >= 0) {
        members[i].setActive(false);
      } else {
        members[i].remove(false);
      }

      members[i] = null;
    }

    partyCount[team] = 0;
  }

  /**
   * State 0 turns pointer and key input into walking or idle animations and updates nearestTarget.
   * States 3 and 4 finish attacks and waits, and other states are ignored.
   */
  private void updatePlayer() {
    switch (actionState) {
      case 0:
        boolean inputActive = false;
        // A held pointer is turned into a synthetic key press: the action key 16388 when it is on
        // nearestTarget, otherwise a direction toward the pointer.
        if (FontHolder.isHeld(63)) {
          int pointerX = FontHolder.cursorX + Battlefield.cameraX;
          int pointerY = FontHolder.cursorY + Battlefield.cameraY;

          int keyCode;
          if (nearestTarget != null && Collision.contains(nearestTarget.cornersY, pointerX, pointerY)) {
            keyCode = 16388;
          } else {
            int dx = pointerX - leader.pixelX;
            int dy = pointerY - leader.pixelY;
            // Squared components pick the dominant axis, and ties go vertical. For example, dx 5
            // and dy -8 compare 25 with 64 and give 16384.
            if (dx * dx > dy * dy) {
              keyCode = dx >= 0 ? 16387 : 16386;
            } else {
              keyCode = dy >= 0 ? 16385 : 16384;
            }
          }

          FontHolder.simulateKey(0, keyCode);
          FontHolder.simulateKey(4, keyCode);
        }

        System.out.println("controlled: " + autoControl);
        if (autoControl) {
          // The first held key in directionKeys order wins; dir is added to the walk animation
          // base.
          for (int dir = 0; dir < directionKeys.length; dir++) {
            if (FontHolder.isHeld(directionKeys[dir])) {
              if (GameUtil.fieldMode) {
                setAnim(4 + dir, 1039);
              } else {
                setFrameBounded(24 + dir, 1039, Battlefield.viewRight + Battlefield.marginX, Battlefield.viewBottom + Battlefield.marginY);
              }
              inputActive = true;
              break;
            }
          }
        }

        // With no direction held, the idle animation keeps the current facing in the low two frame
        // bits.
        if (!inputActive) {
          if (GameUtil.fieldMode) {
            setAnim(0 + lowBits(frameIndex), 1039);
          } else {
            setFrameBounded(20 + lowBits(frameIndex), 1039, Battlefield.viewRight + Battlefield.marginX, Battlefield.viewBottom + Battlefield.marginY);
          }
        }

        // Runs after movement so the marker follows the leader's new position.
        findNearestTarget();
        return;
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      default:
        return;
      case 3:
        // cornersX[0] - pixelX is used as a type code, not as a distance.
        if (cornersX[0] - pixelX != 0) {
          playHitEffects();
        }
        // The flag is cleared before dealDamage so each attack is applied once.
        if (attackReady) {
          attackReady = false;
          dealDamage();
        }
        // Needs target to be set, since dealDamage assigns it.
        if (finished && target.isDone()) {
          Battlefield.clearFlash();
          Battlefield.endFade();
          Battlefield.clearTint();
          pendingAction = 0;
        }
        return;
      case 4:
        // delay is only counted down after the animation ends, then step 0 resumes control.
        if (finished && --delay <= 0) {
          pendingAction = 0;
        }
        return;
    }
  }

  /**
   * Scans the sprite list for units with status bit 262144 and keeps the closest one under
   * Collision.distSq 32. The overlay marker is moved onto it and is hidden for treasure (kind 89).
   */
  private void findNearestTarget() {
    nearestTarget = null;
    // 32 is the selection radius in distSq units; anything at or beyond it is not chosen.
    int minDist2 = 32;

    for (Hero hero = (Hero)spriteHead; hero != null; hero = (Hero)hero.next) {
      if ((hero.statusFlags & 262144) != 0) {
        int dx = hero.pixelX - pixelX;
        int dy = hero.pixelY - pixelY;
        int dist2 = Collision.distSq(dx, dy);
        if (dist2 < minDist2) {
          minDist2 = dist2;
          nearestTarget = hero;
        }
      }
    }

    // The overlay is placed even for kind 89, but left invisible.
    if (nearestTarget != null) {
      overlay.visible = true;
      switch (nearestTarget.kind) {
        case 89:
          overlay.visible = false;
          break;
      }

      overlay.setAnim(0, 1024);
      overlay.setPixelPosition(nearestTarget.pixelX, nearestTarget.pixelY, false);
    } else {
      overlay.visible = false;
    }
  }

  /**
   * State 0 patrols and watches for the leader. State 1 is a chase that starts a battle on
   * contact. State 3 resolves an attack the same way as updatePlayer.
   */
  private void updateNpc() {
    switch (actionState) {
      default:
        return;
      case 0:
        // Turns the unit around after 30 idle frames.
        tickIdle(30);
        // Only enemies (started false) react, and only in field mode, when their bounds overlap
        // the leader and they are within distSq 50. The leader is frozen while the enemy closes
        // in.
        if (!started && Collision.overlaps(bounds, leader.cornersY) && Collision.distSq(pixelX - leader.pixelX, pixelY - leader.pixelY) < 50 && GameUtil.fieldMode) {
          actionState = 1;
          leader.active = false;
          chaseUnit(leader);
        }
        return;
      case 1:
        // Contact is a distSq below 20.
        if (Collision.distSq(pixelX - leader.pixelX, pixelY - leader.pixelY) < 20) {
          startBattle();
        }
        return;
      case 3:
        if (cornersX[0] - pixelX != 0) {
          playHitEffects();
        }
        if (attackReady) {
          attackReady = false;
          dealDamage();
        }
        if (finished && target.isDone()) {
          Battlefield.clearFlash();
          Battlefield.endFade();
          Battlefield.clearTint();
          // The critical marker from this attack is cleared once the hit finishes.
          if (criticalHit) {
            criticalHit = false;
          }
          pendingAction = 0;
        }
        return;
      }
  }

  /**
   * Rolls 0..31 and scans the (threshold, entry) pairs of the unit's levelStats row from the end
   * down to index 30. The first threshold not above the roll picks the entry. For example, with a
   * row ending 10, 5, 20, 7, a roll of 25 picks entry 7 (bonusIndex 84) and a roll of 15 picks
   * entry 5 (60).
   */
  public final void rollDamage() {
    int roll = randomInt(32);
    int[] table = levelStats[stats[28]];
    GameState.bonusIndex = 0;

    // The index stays above 28, so index 28 itself is never read as a threshold.
    for (int i = table.length - 2; i > 28; i -= 2) {
      if (roll >= table[i]) {
        GameState.bonusIndex = table[i + 1] * 12;
        break;
      }
    }
    // If no pair matches, bonusIndex stays 0 and entry 0's first field is used.
    damage = GameTables.entryTable[GameState.bonusIndex + 0];
  }

  /**
   * The unit is remembered as selectedUnit for the battle screen before that screen opens.
   */
  private void startBattle() {
    selectedUnit = this;
    GameState.openMenu();
    GameUtil.showScreen(GameState.BATTLE, -1);
  }

  /**
   * Starts a battle at the battle portal under this unit, if there is one. The leader's field
   * position is saved and the paired portal entered. With no portal or no spawn marker, the leader
   * is released and this unit removed.
   */
  public final void rallyParty() {
    Hero portal = findPortal();
    if (portal != null) {
      savedX = leader.pixelX;
      savedY = leader.pixelY;
      battlePortal = portal;
      // Battle arenas are reached through the portal paired with the one found, as pairedPortal
      // gives it.
      Hero next = enterPortal(portal.pairedPortal());
      if (next != null) {
        lineUpBattle(this);
        return;
      }
    }

    // Falling back here lets the leader move again after being frozen by the chase.
    leader.active = true;
    remove(false);
  }

  /**
   * Called once per frame by the attacker while it waits, so delay counts frames (11 after
   * dealDamage).
   */
  public final boolean isDone() {
    delay--;
    // Being dead (HP <= 0) also ends the wait.
    return (delay <= 0) && (actionState == 2 || getStat(8) <= 0);
  }

  /**
   * Plays the effect of the current bonus entry (fields +2 and +3) when it has one, otherwise the
   * attacker row's default from pairTable. A field +6 of -2 targets the whole side chosen by
   * GameState.useTeamB, living members only. In that case no default effect is played.
   */
  private void playHitEffects() {
    delay = 0;
    // bonusIndex 0 means no bonus entry was rolled, so the default effect is used.
    boolean applyDirect = GameState.bonusIndex > 0 && GameTables.entryTable[GameState.bonusIndex + 2] > 0 && GameTables.entryTable[GameState.bonusIndex + 3] >= 0;
    boolean applyBase = !applyDirect;

    // -2 in field +6 marks an entry that hits a whole side.
    if (GameTables.entryTable[GameState.bonusIndex + 6] == -2) {
      if (applyDirect) {
        int team = GameState.useTeamB ? 1 : 0;
        for (int i = 0; i < partyCount[team]; i++) {
          Hero unit = party[team][i];
          if (unit.getStat(8) > 0) {
            unit.playEffect(GameTables.entryTable[GameState.bonusIndex + 2], GameTables.entryTable[GameState.bonusIndex + 3], false, true);
          }
        }
      }
    } else {
      if (applyDirect) {
        target.playEffect(GameTables.entryTable[GameState.bonusIndex + 2], GameTables.entryTable[GameState.bonusIndex + 3], false, true);
      }
      // applyBase is the exact opposite of applyDirect, so one of the two effects plays.
      if (applyBase) {
        target.playEffect(GameTables.pairTable[stats[28]][0], GameTables.pairTable[stats[28]][1], false, true);
      }
    }
  }

  /**
   * Applies the rolled damage to target, or to every living member of a side for -2 entries. A
   * unit taken to 0 HP runs step 5, and a survivor runs step 4, or step 9 when flagged. delay 11
   * on the victim is what isDone counts down.
   */
  private void dealDamage() {
    delay = 0;
    if (GameTables.entryTable[GameState.bonusIndex + 6] == -2) {
      int team = GameState.useTeamB ? 1 : 0;
      for (int i = 0; i < partyCount[team]; i++) {
        Hero unit = party[team][i];
        if (unit.getStat(8) > 0) {
          // Members already at 0 HP are skipped, so their steps do not restart.
          unit.delay = 11;
          unit.damage = computeDamage(this, unit);
          unit.attackTimer = 0;
          // damage is negative, so adding it lowers HP; setStatClamped stops at 0.
          if (unit.addStat(8, unit.damage) <= 0) {
            unit.runStep(5);
          } else {
            int step = 4;
            if (unit.flagged) {
              step = 9;
            }
            unit.runStep(step);
          }
          // target ends on the last member hit, and the attack state waits on that unit.
          target = unit;
        }
      }
    } else {
      target.delay = 11;
      target.damage = computeDamage(this, target);
      target.attackTimer = 0;

      if (target.addStat(8, target.damage) <= 0) {
        target.runStep(5);
        return;
      }

      int step = 4;
      if (target.flagged) {
        step = 9;
      }
      target.runStep(step);
    }
  }

  /**
   * Adding each pool's max to its current value and letting setStatClamped cap it refills HP and
   * the second pool. Each member then returns to step 0.
   */
  public static void endTurn() {
    for (int i = 0; i < partyCount[0]; i++) {
      Hero unit = party[0][i];
      // Stat 9 is HP's max and stat 14 the second pool's max.
      unit.addStat(8, unit.getStat(9));
      unit.addStat(13, unit.getStat(14));
      unit.runStep(0);
    }
  }

  /**
   * The crit chance is the sum of field +10 of the entries in equipment slots 2 and 4, checked
   * against a roll of 0..99. On a crit the screen flashes and the sum of their +11 fields is
   * returned. For example, a chance of 7 crits on rolls 1 to 7.
   */
  private static int rollCritBonus(Hero attacker) {
    int roll = randomInt(100);
    int attackerLuck = GameTables.entryTable[attacker.getStat(2) * 12 + 10];
    int weaponLuck = GameTables.entryTable[attacker.getStat(4) * 12 + 10];
    int chance = attackerLuck + weaponLuck;

    // A roll of 0 never counts as a crit.
    if (roll > 0 && roll <= chance) {
      criticalHit = true;
      Battlefield.flash(16711680);
      int bonus0 = GameTables.entryTable[attacker.getStat(2) * 12 + 11];
      int bonus1 = GameTables.entryTable[attacker.getStat(4) * 12 + 11];
      return bonus0 + bonus1;
    }

    criticalHit = false;
    return 0;
  }

  /**
   * For a started attacker, damage is (atk)^2 * 2 / def + 1 with the crit bonus added to atk. For
   * an enemy it is base atk squared / def / 2 + 1, with its own ×1.5 chance. Both then get jitter
   * of about ±1/4, +0 or +1, and halving for a flagged defender, with a floor of 1. The result is
   * negated, shifted by attacker.damage and scaled. For example, atk 20 and def 10 give 81 before
   * jitter.
   */
  private int computeDamage(Hero attacker, Hero defender) {
    int bonus = rollCritBonus(attacker);
    int atk = attacker.getStat(18) + bonus;
    int baseAtk = attacker.getStat(18);
    System.out.println(atk + "," + bonus);

    // Mode 14 weakens each attack by 10 and counts down one per attack; at 0 the mode ends.
    if (attacker.mode == 14) {
      attacker.modeTimer--;
      if (attacker.modeTimer <= 0) {
        attacker.mode = -1;
      }
      atk -= 10;
      if (atk < 0) {
        atk = 1;
      }
    }

    int def = defender.getStat(23);
    // Integer division truncates before the +1, so weak attacks still deal at least 1.
    int dmg = atk * atk * 2 / def + 1;

    // The enemy formula ignores the crit bonus and overrides the crit flag with its own roll
    // strictly between 20 and 30.
    if (!attacker.started) {
      dmg = baseAtk * baseAtk / def / 2 + 1;
      boolean weakCrit = false;
      int roll = Collision.rollRange(0, 100);
      if (roll > 20 && roll < 30) {
        dmg = dmg * 3 / 2;
        weakCrit = true;
      }
      criticalHit = weakCrit;
    }

    if (dmg <= 0) {
      dmg = 1;
    } else {
      // For example, dmg 81 gives jitter 20, adding randomInt(20) - 10, a range of 71 to 90.
      int jitter = dmg >> 2;
      if (jitter > 0) {
        dmg += randomInt(jitter) - (jitter >> 1);
      }

      dmg += randomInt(2);
      // The halving comes after jitter, so the floor of 1 below can still apply.
      if (defender.flagged) {
        dmg = dmg >> 1;
      }
    }

    if (dmg <= 0) {
      dmg = 1;
    }

    // The negated value is the HP change; attacker.damage from rollDamage is added to it.
    dmg = -dmg + attacker.damage;

    if (defender.mode == 13) {
      // The negative dmg wears the mode-13 timer down; below 0 the mode ends.
      defender.modeTimer += dmg;
      if (defender.modeTimer < 0) {
        defender.hurtFlag = false;
        defender.mode = -1;
      }
    }

    int scale = 1;
    // Enemies always hit at scale 1.
    if (attacker.started) {
      scale = damageScale;
    }

    dmg *= scale;
    return dmg;
  }

  /**
   * Horizontal motion wins when the sprite moves both ways.
   */
  private void updateFacing() {
    moveDir = (offsetXPixel != 0) ? 1 : ((offsetYPixel != 0) ? 2 : 0);
  }

  /**
   * While moving, it stops when the next step would leave the bounds box or the sprite is blocked.
   * While stopped, it counts idle frames and then walks the opposite way within the axis (0 and 1,
   * 2 and 3).
   */
  private void tickIdle(int maxIdle) {
    if (moveDir == 0) {
      return;
    }

    // Offsets are per-frame motion, so pixel + offset is where the sprite would be next frame.
    if (offsetXPixel != 0 || offsetYPixel != 0) {
      if (!Collision.contains(bounds, pixelX + offsetXPixel, pixelY + offsetYPixel) || blocked != 0) {
        stopMoving();
      }
    } else {
      // idleTicks is not reset on turning; stopMoving resets it when the walk ends.
      idleTicks++;
      if (idleTicks >= maxIdle) {
        // XOR-style pairing: frame 2 turns to 3 and 3 turns to 2.
        int dir = (frameIndex & 1) != 0 ? frameIndex - 1 : frameIndex + 1;
        setAnim(4 + dir, 15);
      }
    }
  }

  /**
   * Walk animations sit 4 above their idle ones, so subtracting 4 returns to standing with the
   * same facing.
   */
  private void stopMoving() {
    if (offsetXPixel != 0 || offsetYPixel != 0) {
      setAnim(frameIndex - 4, 15);
      idleTicks = 0;
    }
  }

  /**
   * Faces the other unit, switches to walking and aims the fixed-point velocity at it with the
   * current speed magnitude. If neither offset is set, 1280 is used, which is 5 px per frame at 8
   * fractional bits.
   */
  private void chaseUnit(Hero other) {
    moveTo(other);
    setAnim(frameIndex + 4, 15);

    // The non-zero axis of the current velocity gives the speed to keep while turning.
    int speedMag = (fixedOffsetX != 0) ? fixedOffsetX : fixedOffsetY;
    if (speedMag < 0) {
      speedMag = -speedMag;
    } else if (speedMag == 0) {
      speedMag = 1280;
    }

    // sinOf gives the x part and cosOf the y part of the chase vector.
    int angle = Collision.angleTo(other.pixelX - pixelX, other.pixelY - pixelY, true);
    setFixedOffsetX(Collision.sinOf(speedMag, angle));
    setFixedOffsetY(Collision.cosOf(speedMag, angle));
  }

  /**
   * Stops first so dirToward sees an idle frame, then faces the other unit.
   */
  private void moveTo(Hero other) {
    stopMoving();
    int dir = dirToward(other, frameIndex);
    setAnim(dir, 15);
  }

  /**
   * Makes the two units face each other.
   */
  public final void engage(Hero other) {
    moveTo(other);
    other.moveTo(this);
  }

  /**
   * Keeps the animation group (frame & -4) and adds a facing: within 10 px horizontally, 2 for
   * down or 3 for up, otherwise 1 for right or 0 for left. For example, dx 15 gives base + 1.
   */
  private int dirToward(Hero other, int currentDir) {
    int base = roundToGroup(currentDir);
    int dx = other.pixelX - pixelX;
    int dy = other.pixelY - pixelY;

    int dir;
    // A narrow horizontal band makes units nearly above or below face vertically.
    if (dx < 10 && dx > -10) {
      dir = base + (dy > 0 ? 2 : 3);
    } else {
      dir = base + (dx > 0 ? 1 : 0);
    }

    return dir;
  }

  /**
   * Clears the two facing bits, so 22 becomes 20.
   */
  private static int roundToGroup(int value) {
    return value & -4;
  }

  /**
   * The facing within an animation group, 0 to 3.
   */
  private static int lowBits(int value) {
    return value & 3;
  }

  /**
   * Fires the portal while the leader's box overlaps this marker.
   */
  private void checkLeader() {
    if (!Collision.overlaps(cornersY, leader.cornersY)) {
      return;
    }

    usePortal();
  }

  /**
   * The type comes from how far cornersX[0] sits from pixelX, which is how markers carry a
   * parameter.
   */
  private void usePortal() {
    int portalType = cornersX[0] - pixelX;
    // cornersX[0] - pixelX is the portal type: 0 goes automatically, 1 needs a confirm key or a
    // usable unit.
    switch (portalType) {
      default:
        return;
      case 1:
        // Type 1 waits for a confirm key or a tap inside tapBox.
        if (!FontHolder.isPressed(32772) && !FontHolder.isPressed(16389) && !tappedIn(tapBox)) {
          return;
        }
        GameState.autoStep = false;
        // 继续按 0 的情况处理
      case 0: {
        int targetMap = cornersX[1] - pixelY;
        System.out.println("nextLevel: " + targetMap);

        // The exit is the marker paired with this one.
        int portal = pairedPortal();
        // A small value in cornersX[1] - pixelY names a map to load first. The
        // level entry is then put off through pendingLevel.
        if (targetMap >= 0 && targetMap <= GameUtil.lastMap) {
          Battlefield.setMode(targetMap);
          pendingLevel = portal;
          return;
        }
        enterPortal(portal);
        return;
      }
    }
  }

  /**
   * Moves the leader to the kind-76 marker with the given frame and sets camera limits from it.
   * Returns the marker, or null if there is none, in which case the leader stays put and the
   * camera falls back to marker 0 or a full reset.
   */
  private static Hero enterPortal(int frame) {
    Hero spawn;
    Hero link = null;

    // Markers are looked up by frame number, which is how portals name each other.
    spawn = (Hero)Sprite.findSprite(76, frame);
    if (spawn != null) {
      leader.setPixelPosition(spawn.pixelX, spawn.pixelY, true);
      // The camera is bound to the spawn only when its cornersX[2] code is positive.
      link = (spawn.cornersX[2] - spawn.pixelX > 0) ? spawn : null;
    }

    // A null link makes centerCamera fall back to marker 0.
    centerCamera(link);

    return spawn;
  }

  /**
   * Portals are paired even with odd, so 4 gives 5 and 5 gives 4.
   */
  private int pairedPortal() {
    if ((frameIndex & 1) == 0) {
      return frameIndex + 1;
    }
    return (frameIndex - 1);
  }

  /**
   * After a map change through a portal, it readies the party and enters the pending portal.
   * Otherwise it decodes the save already in saveBuffer, taking the story start entry unless
   * pendingEvent is -2. Both paths then recreate the overlay marker.
   */
  public static void startLevel() {
    String path;
    short[] key;

    // The party carried across maps is readied again before being moved.
    if (pendingLevel >= 0) {
      for (int i = 0; i < partyCount[0]; i++) {
        Hero unit = party[0][i];
        unit.prepare();
      }

      enterPortal(pendingLevel);
      pendingLevel = -1;
    } else {
      centerCamera(null);
      // -2 continues the stored game, so no story start values override the first unit.
      if (GameState.pendingEvent == -2) {
        path = GameState.saveStores[GameUtil.slotIndex];
        key = null;
      }
      else {
        path = GameState.saveStores[GameUtil.slotIndex];
        key = GameUtil.storyStarts[GameState.storyIndex];
      }
      loadGame(path, 2, 2, key);
    }

    // The marker is created on every level start because resetLevel does not keep it.
    overlay = (Hero)spawn(88, -1, 0, 0);
    overlay.init();
    overlay.visible = false;

    GameUtil.resetTimers();
  }

  /**
   * The player party, leader and item counts are kept only while a portal transition is pending;
   * foes are always cleared.
   */
  public static void resetLevel() {
    nearestTarget = null;
    if (pendingLevel == -1) {
      leader = null;
      clearParty(0);
      for (int i = 0; i < slots.length; i++) {
        slots[i] = 0;
      }
    }
    clearParty(1);
  }

  /**
   * Limits the view to the link marker's bounds after clipBox, or to marker 0's, and resets the
   * view if neither exists.
   */
  private static void centerCamera(Sprite link) {
    if (link == null) {
      link = Sprite.findSprite(76, 0);
    }

    if (link != null) {
      // clipBox adjusts the marker's bounds in place before they are read.
      Collision.clipBox(link.bounds, 15, true);
      int left = link.bounds[0];
      int top = link.bounds[1];
      int right = link.bounds[2];
      int bottom = link.bounds[3];

      Battlefield.setView(left, top, right, bottom, 0);
      return;
    }

    Battlefield.resetView();
  }

  /**
   * Finds the first kind-76 marker of type 2 whose bounds contain this unit; type 2 marks a battle
   * portal.
   */
  private Hero findPortal() {
    Hero portal;
    Sprite current = spriteHead;
    while (true) {
      if (current == null) {
        portal = null;
        break;
      }

      if (current.kind == 76 && current.cornersX[0] - current.pixelX == 2 && Collision.contains(current.bounds, pixelX, pixelY)) {
        portal = (Hero)current;
        break;
      }

      current = current.next;
    }

    return portal;
  }

  /**
   * Centres the camera, builds the foe side and sets both sides in rows facing each other. The foe
   * list is fixed when the caller's row has option bit 1, otherwise random from the caller's
   * rangeTable range. A pending formation overrides both.
   */
  private static void lineUpBattle(Hero caller) {
    Battlefield.scrollTo(Battlefield.viewLeft + FontHolder.centerX, Battlefield.viewTop + FontHolder.centerY);

    // The caller is marked ready before clearParty, which removes or deactivates any earlier foes.
    caller.markReady(true);
    clearParty(1);

    // With the option bit, the lineup is the pending formation or a single copy of the caller.
    if (caller.hasOption(0, 1)) {
      if (pendingFormation != -1) {
        if (rangeTable[pendingFormation] != null) {
          for (int i = 0; i < rangeTable[pendingFormation].length; i++) {
            if (rangeTable[pendingFormation][i] != -1) {
              ((Hero)spawn(rangeTable[pendingFormation][i], -1, 0, 0)).joinParty(1);
            }
          }
        }
      } else {
        ((Hero)spawn(caller.kind, -1, 0, 0)).joinParty(1);
      }
    } else {
      // A rangeTable row holds the first and last spawnable kind and a count bound.
      int poolStart = Hero.rangeTable[caller.kind - classBase][0];
      int poolEnd   = Hero.rangeTable[caller.kind - classBase][1];
      int poolCount = Hero.rangeTable[caller.kind - classBase][2];

      if (pendingFormation == -1) {
        // For example, poolCount 2 with a roll of 1 and a two-member player side gives spawnCount
        // 2, so three foes spawn. joinParty ignores spawns past three.
        int spawnCount = randomInt(poolCount);
        if (partyCount[0] > 1) {
          spawnCount++;
        }

        // Rolls in the pool's kind range for each foe.
        for (int i = 0; i < spawnCount + 1; i++) {
          int unitId = Collision.rollRange(poolStart, poolEnd);
          ((Hero)spawn(unitId, -1, 0, 0)).joinParty(1);
        }
      } else {
        if (rangeTable[pendingFormation] != null) {
          for (int i = 0; i < rangeTable[pendingFormation].length; i++) {
            if (rangeTable[pendingFormation][i] != -1) {
              ((Hero)spawn(rangeTable[pendingFormation][i], -1, 0, 0)).joinParty(1);
            }
          }
        }
      }
    }

    // Saved so restoreParty can restore the leader's facing after the battle.
    leaderSlot = lowBits(leader.frameIndex);

    // Spacing shrinks as a side grows: the screen width divided by 4 × (members + 1).
    int dx0 = FontHolder.screenW / (4 * (partyCount[0] + 1));
    int dy0 = FontHolder.screenW / (4 * (partyCount[1] + 1));
    int x0  = FontHolder.screenW - FontHolder.screenW / 2 + dx0 - 60;
    int y0  = FontHolder.screenW - FontHolder.screenW / 2 + dy0 - 60;

    // x1 starts near one edge and is shifted by offs in turn, giving the staggered offsets
    // start-30, start-10 and start-30.
    int x1  = FontHolder.screenH / 6 + 20;
    int[] offs = {
            30,
            -20,
            20
    };

    for (int i = 0; i < 3; i++) {
      x1 -= offs[i];

      placeUnit(party[1][i], party[0][0], Battlefield.cameraX + x1, Battlefield.cameraY + y0);

      // Player units are mirrored across the screen from the foes.
      int rx = FontHolder.screenH - x1;
      placeUnit(party[0][i], party[1][0], Battlefield.cameraX + rx, Battlefield.cameraY + x0);

      x0 += dx0 + 15;
      y0 += dy0 + 15;
    }

    GameState.refreshView(true, 0);

    // A forced formation applies to one battle only.
    pendingFormation = -1;
  }

  /**
   * Skips empty places, faces the unit toward the other side's first member, and clears flagged
   * and mode before step 0.
   */
  private static void placeUnit(Hero unit, Hero opponent, int px, int py) {
    if (unit == null) {
      return;
    }

    unit.setPixelPosition(px, py, true);
    if (opponent != null) {
      unit.moveTo(opponent);
    }

    unit.active   = true;
    unit.visible  = true;
    unit.flagged   = false;
    unit.mode  = -1;
    // Step 0 is the battle idle step, the same one endTurn uses.
    unit.runStep(0);
  }

  /**
   * After a win it removes foes, hides followers, revives downed members at 1 HP, runs step 6 and
   * returns the leader to the saved spot and facing. Otherwise it switches the map mode to -2.
   */
  public static void restoreParty(boolean backToMap) {
    GameState.refreshView(false, 0);

    if (backToMap) {
      clearParty(1);

      for (int i = 0; i < partyCount[0]; i++) {
        Hero unit = party[0][i];
        // Only the leader stays visible on the field.
        if (i > 0) {
          unit.active  = false;
          unit.visible = false;
        }
        // setStatClamped sets HP to 1 so no member leaves battle at 0.
        if (unit.getStat(8) <= 0) {
          unit.setStatClamped(8, 1);
        }
        unit.runStep(6);
        unit.hurtFlag   = false;
      }

      // Re-entering battlePortal by its frame resets the camera limits before the position is
      // restored.
      enterPortal(battlePortal.frameIndex);
      // Combines the leader's current animation group with the facing saved in leaderSlot.
      leader.setAnim(roundToGroup(leader.frameIndex) + leaderSlot, 15);
      leader.setPixelPosition(savedX, savedY, true);

      Battlefield.scrollTo(savedX, savedY);
    } else {
      // Mode -2 is used when not returning to the map.
      Battlefield.setMode(-2);
    }

    GameUtil.clearLog();

    if (backToMap) {
      GameUtil.resetTimers();
    }
  }

  /**
   * true when no member has HP above 0, which includes an empty side.
   */
  public static boolean allDefeated(int side) {
    Hero[] arr = party[side];
    for (int i = 0; i < partyCount[side]; i++) {
      if (arr[i] == null) {
        break;
      }
      if (arr[i].getStat(8) > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * true as soon as one member is at 0 HP or below.
   */
  public static boolean anyDown(int side) {
    Hero[] arr = party[side];
    for (int i = 0; i < partyCount[side]; i++) {
      if (arr[i] == null) {
        break;
      }
      if (arr[i].getStat(8) <= 0) {
        return true;
      }
    }
    return false;
  }

  public static Hero getUnit(int side, int index) {
    return party[side][index];
  }

  /**
   * Steps by dir through the side with Collision.wrap, skipping units at 0 HP unless includeDead.
   * dir 0 returns the start unchanged.
   */
  public static int nextUnit(int side, int startIdx, int dir, boolean includeDead) {
    if (dir == 0) {
      return startIdx;
    }

    // The start itself is not tested, since the loop moves before checking.
    int candidate = startIdx;
    do {
      candidate = Collision.wrap(candidate + dir, partyCount[side]);
    } while (!includeDead && party[side][candidate].getStat(8) <= 0);

    return candidate;
  }

  /**
   * Picks a random place and searches forward from it for a suitable unit.
   */
  public static Hero pickUnit(int side, boolean includeDead) {
    int idx = randomInt(partyCount[side]);
    // Starting one before idx makes idx itself the first candidate.
    idx = nextUnit(side, idx - 1, 1, includeDead);
    return party[side][idx];
  }

  /**
   * Returns 0 when no member qualifies, so callers get index 0 in that case.
   */
  public static int firstUnit(int side, boolean includeDead) {
    Hero[] arr = party[side];
    int first = 0;
    for (int i = 0; i < partyCount[side]; i++) {
      if (arr[i] == null) {
        break;
      }

      if (includeDead || arr[i].getStat(8) > 0) {
        first = i;
        break;
      }
    }
    return first;
  }

  /**
   * Returns the first qualifying member tapped inside tapBox, or -1.
   */
  public static int findUsable(int side, boolean includeDead) {
    Hero[] arr = party[side];
    for (int i = 0; i < partyCount[side]; i++) {
      if (arr[i] == null) {
        break;
      }

      if ((includeDead || arr[i].getStat(8) > 0)
              && arr[i].tappedIn(tapBox)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Clears the half-damage flag for a whole side.
   */
  public static void clearFlags(int side) {
    for (int i = 0; i < partyCount[side]; i++) {
      party[side][i].flagged = false;
    }
  }

  /**
   * Clears stored damage and hit timers before a new exchange.
   */
  public static void resetTimers(int side) {
    for (int i = 0; i < partyCount[side]; i++) {
      Hero unit = party[side][i];
      unit.damage = 0;
      unit.attackTimer  = 0;
    }
  }

  /**
   * Moves a side to one pixel point.
   */
  public static void placeParty(int side, int px, int py) {
    for (int i = 0; i < partyCount[side]; i++) {
      // Shifting by 8 turns pixels into the fixed-point position with 8 fractional bits.
      party[side][i].setFixedPosition(px << 8, py << 8, false);
    }
  }

  /**
   * Runs a step on the living members of a side.
   */
  public static void applyToAll(int side, int payload) {
    for (int i = 0; i < partyCount[side]; i++) {
      Hero unit = party[side][i];
      if (unit.getStat(8) > 0) {
        unit.runStep(payload);
      }
    }
  }

  /**
   * Sums two level-weighted values over the foes and tallies up to three distinct ids drawn from
   * each foe's templateTable record. For foes, stat 1 holds the template index.
   */
  public static void computeTeamStats() {
    teamCount = 0;
    teamStats[0] = 0;
    teamStats[1] = 0;

    Hero[] arr = party[1];
    for (int i = 0; i < partyCount[1]; i++) {
      Hero unit = arr[i];
      int template  = unit.getStat(1);
      int lvl   = unit.getStat(0);

      // A negative template index marks a foe that adds nothing.
      if (template < 0) {
        continue;
      }

      // rec[0] and rec[1] are scaled by level and summed into teamStats[0] and [1].
      short[] rec = templateTable[template];
      teamStats[0] += rec[0] * lvl;
      teamStats[1] += rec[1] * lvl;

      // The roll is 0..31 in a 32-wide band set by level; for example, level 3 gives 64..95.
      int r = randomInt(32) + ((lvl - 1) << 5);

      // Triples (low, id, high) are scanned from the end of the record down to index 2.
      for (int j = rec.length - 3; j > 1; j -= 3) {
        if (rec[j] <= r && r <= rec[j + 2]) {
          // Known ids add to their count; a new id is appended as a new pair.
          int limit = (teamCount << 1) + 2;
          int k = 2;
          while (k < limit) {
            if (teamStats[k] == rec[j + 1]) {
              teamStats[k + 1]++;
              break;
            }
            k += 2;
          }

          if (k >= limit) {
            teamStats[limit] = rec[j + 1];
            teamStats[limit + 1] = 1;
            teamCount++;
            // Three distinct ids end the whole computation, including the remaining foes.
            if (teamCount >= 3) {
              return;
            }
          }
        } else if ( (r & -32) > (rec[j + 2] & -32) ) {
          // When the roll's band is above the triple's band, the same triple is tried again one
          // band lower, since the loop takes back the +3.
          j += 3;
          r -= 32;
        }
      }
    }
  }

  /**
   * Adds the items for levels fromIndex+1..toIndex and returns them by level offset: drops[lvl -
   * fromIndex - 1]. Levels without an item stay 0. Returns null if from > to and an empty array if
   * they are equal.
   */
  public final int[] collectLevels(int fromIndex, int toIndex) {
    if (fromIndex > toIndex) {
      return null;
    }

    int id = stats[28];
    int[] src = levelStats[id];
    // One place per level gained.
    int[] drops = new int[toIndex - fromIndex];

    for (int i = 28; i < src.length; i += 2) {
      if (i + 1 >= src.length) {
        break;
      }

      // If two items share a level, both are added but drops keeps the later one.
      for (int lvl = fromIndex + 1, k = 0; lvl <= toIndex; lvl++, k++) {
        if (src[i] == lvl) {
          addItem(src[i + 1]);
          drops[k] = src[i + 1];
        }
      }
    }
    return drops;
  }

  /**
   * Tests flag bits in the unit's levelStats row at 28 + slotOffset; a row too short for that
   * index counts as no flag.
   */
  public final boolean hasOption(int slotOffset, int flagToCheck) {
    int[] src = levelStats[stats[28]];
    int start = 28 + slotOffset;

    if (src.length <= start) {
      return false;
    }

    if ((src[start] & flagToCheck) == 0) {
      return false;
    }

    return true;
  }

  /**
   * Cuts text into fixed-length pieces without looking for word breaks. Characters per line are
   * 220 divided by the width of one wide glyph. For example, a width of 11 gives 20 per line, so
   * 45 characters make lines of 20, 20 and 5. An empty string gives an empty array.
   */
  private static String[] wrapText(String source) {
    // Measuring a wide glyph sizes lines for the widest characters.
    int perLine = 220 / FontHolder.font.stringWidth("游");
    // Rounds up so a partial last line is kept.
    int lines = source.length() % perLine == 0
            ? source.length() / perLine
            : source.length() / perLine + 1;

    String[] result = new String[lines];

    for (int i = 0; i < lines; i++) {
      if (i < lines - 1) {
        result[i] = source.substring(
                i * perLine,
                (i + 1) * perLine
        );
      } else {
        result[i] = source.substring(
                i * perLine,
                source.length()
        );
      }
    }

    return result;
  }


  /**
   * Splits on '+' and wraps each piece with wrapText. A trailing '+' adds no empty line because
   * the separator and end-of-text cases share one flush, while "a++b" keeps an empty middle line.
   */
  private String[] splitLines(String text) {
    Vector vector = new Vector();
    StringBuffer lineBuf = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != '+') {
        lineBuf.append(text.charAt(i));
      }

      // The last character flushes the buffer even without a separator.
      if (text.charAt(i) == '+' || i == text.length() - 1) {
        vector.addElement(lineBuf.toString());
        lineBuf = new StringBuffer();
      }
    }

    String[] raw = new String[vector.size()];
    for (int i = 0; i < raw.length; i++) {
      raw[i] = (String)vector.elementAt(i);
    }

    // The Vector is reused for the wrapped lines.
    vector.removeAllElements();
    for (int i = 0; i < raw.length; i++) {
      String[] wrapped = wrapText(raw[i]);
      for (int j = 0; j < wrapped.length; j++) {
        vector.addElement(wrapped[j]);
      }
    }

    String[] result = new String[vector.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String)vector.elementAt(i);
    }

    return result;
  }

  /**
   * Special triggers need the confirm key and must not start while another script holds
   * walkBlocked.
   */
  private static boolean isSpecial(int value) {
    for (int i = 0; i < eventIds.length; i++) {
      if (eventIds[i] == value) {
        return true;
      }
    }

    return false;
  }


  /**
   * Returns how far the first needle at or after start lies from start, so adding it to the
   * program counter lands on that opcode. For example, start 10 with the needle at 14 gives 4. If
   * the needle is not found it returns 0.
   */
  private static int indexOf(short[] haystack, int start, int needle) {
    int index = 0;
    int pos = start;
    while (pos < haystack.length) {
      if (haystack[pos] == needle) {
        return index;
      }
      pos++;
      index++;
    }
    // 0 leaves the program counter where it is.
    return 0;
  }

  /**
   * In state 0 it waits for the leader to step in; a set bit flag for this frame number stops it
   * from running again. Once started, it runs opcodes from stepScript[delay] until one waits
   * (advance false, same opcode next frame) or yields (keep false after advancing). Each opcode
   * sets step to its length, opcode plus operands.
   */
  private void updateScript() {
    if (actionState == 0) {
      boolean allow = false;
      // Ordinary triggers fire on overlap; special ones also need the confirm key.
      if (Collision.overlaps(bounds, leader.cornersY)) {
        if (isSpecial(frameIndex) && FontHolder.isPressed(32772) && !walkBlocked) {
          allow = true;
        }
        if (!isSpecial(frameIndex)) {
          allow = true;
        }
      }

      if (!Collision.overlaps(bounds, leader.cornersY) || getFlag(frameIndex) || !allow) {
        return;
      } else {
        // Starting a script forces field mode and the world state.
        if (!GameUtil.fieldMode) {
          leader.setStatus(1);
          leader.engaged = true;
          GameUtil.fieldMode = true;
          GameState.setState(GameState.WORLD);
        }
        // attackTimer -1 makes the first opcode 1 reset its wait counter.
        actionState = 1;
        attackTimer = -1;
        walkBlocked = true;
        init();
      }
    }

    // 逐条执行脚本指令，直到某条指令要求等待或暂停
    boolean keep = true;
    // Starts at 1 and is overwritten by each opcode.
    int step = 1;
    while (keep) {
      // The script holds walking blocked on each pass, even after a nested action released it.
      if (!walkBlocked) {
        walkBlocked = true;
      }

      int opcode = stepScript[delay];
      boolean advance = true;
      switch (opcode) {
        default:
          break;
        // -1 ends the script: the trigger is removed and walking released. advance is false
        // because the trigger is gone.
        case -1:
          remove(false);
          walkBlocked = false;
          advance = false;
          break;
        // [actor, step, facing]: runs a step on the actor and sets its facing. Facings 20..27 on
        // actor 0 also put the leader in status 9, disengaged.
        case 0:
          Hero target;
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            int oldDirection = lowBits(target.frameIndex);
            target.runStep(stepScript[delay + 2]);

            if (stepScript[delay + 3] >= 0) {
              // Actor id 0 is the one checked against the leader's status here.
              if (stepScript[delay + 1] == 0 && stepScript[delay + 3] >= 20 && stepScript[delay + 3] <= 27) {
                leader.setStatus(9);
                leader.engaged = false;
              } else if (stepScript[delay + 1] == 0 && !leader.engaged) {
                leader.setStatus(1);
                leader.engaged = true;
              }

              target.setAnim(roundToGroup(target.frameIndex) + stepScript[delay + 3], 15);
            } else {
              // A negative facing keeps the facing the actor had before its step.
              target.setAnim(roundToGroup(target.frameIndex) + oldDirection, 15);
            }
          }
          step = 4;
          break;
        // [frames]: waits until idleTicks reaches the count. The counter is reset only when the
        // opcode run before was not this one.
        case 1:
          if (attackTimer != 1) {
            idleTicks = 0;
          }
          if (idleTicks < stepScript[delay + 1]) {
            advance = false;
          }
          step = 2;
          break;
        // [actor, x, y]: places the actor at once.
        case 3:
          target = (Hero)findById(stepScript[delay + 1]);
          if (target != null) {
            target.setPixelPosition(stepScript[delay + 2], stepScript[delay + 3], true);
          }
          step = 4;
          break;
        // [story]: starts a story sequence and yields the frame.
        case 5:
          GameState.startStory(stepScript[delay + 1]);
          keep = false;
          step = 2;
          break;
        // [index, value]: writes a plain byte into eventFlags, not a bit.
        case 6:
          eventFlags[stepScript[delay + 1]] = (byte)stepScript[delay + 2];
          step = 3;
          break;
        // [actor, unused, formation]: starts a battle with that actor and records the formation
        // for lineUpBattle.
        case 7:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.startBattle();
          }
          pendingFormation = stepScript[delay + 3];
          step = 4;
          break;
        // Waits while a message box or task display is open.
        case 8:
          if (GameState.boxOpen || GameState.shownTask >= 0) {
            advance = false;
          }
          step = 1;
          break;
        // [task]: logs and shows a task, then yields.
        case 9:
          addTask(stepScript[delay + 1], true);
          keep = false;
          step = 2;
          break;
        // [actor, x]: walks the actor horizontally. It snaps to x once within one frame's
        // movement, otherwise it starts walking (step 10) left or right and waits.
        case 10:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            if (Math.abs(target.pixelX - stepScript[delay + 2]) <= Math.abs(target.offsetXPixel)) {
              target.setPixelPosition(stepScript[delay + 2], target.pixelY, true);
            } else {
              // A zero offset means the walk has not started yet, so step 10 and the walk facing
              // are applied once.
              if (target.offsetXPixel == 0) {
                target.runStep(10);
                target.setAnim(target.frameIndex + ((target.pixelX > stepScript[delay + 2]) ? 0 : 1), 15);
              }
              advance = false;
            }
          }
          step = 3;
          break;
        // [actor, y]: vertical version of opcode 10, facing 3 when moving up and 2 when moving
        // down.
        case 11:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            if (Math.abs(target.pixelY - stepScript[delay + 2]) <= Math.abs(target.offsetYPixel)) {
              target.setPixelPosition(target.pixelX, stepScript[delay + 2], true);
            } else {
              if (target.offsetYPixel == 0) {
                target.runStep(10);
                target.setAnim(target.frameIndex + ((target.pixelY > stepScript[delay + 2]) ? 3 : 2), 15);
              }
              advance = false;
            }
          }
          step = 3;
          break;
        // [frames]: detaches the camera from its target and sets the scroll time.
        case 12:
          Battlefield.target = null;
          Battlefield.scrollDuration = stepScript[delay + 1];
          Battlefield.scrollTicks = stepScript[delay + 1];
          step = 2;
          break;
        // [x, y]: scrolls the camera and waits until scrollTicks reaches 0.
        case 13:
          Battlefield.scrollTo(stepScript[delay + 1], stepScript[delay + 2]);
          if (Battlefield.scrollTicks > 0) {
            advance = false;
          }
          step = 3;
          break;
        // [actor]: makes the camera follow the actor, or nothing if it is not found.
        case 14:
          target = (Hero)findById(stepScript[delay + 1]);
          Battlefield.target = target;
          step = 2;
          break;
        // [actor, side]: adds the actor to a side. A full side replaces members that are not kind
        // 0 or 1 and not the actor's own kind.
        case 15: {
          target = (Hero)findById(stepScript[delay + 1]);
          Hero[] targetParty = party[stepScript[delay + 2]];
          int count = 0;
          for (int i = 0; i < targetParty.length; i++) {
            if (targetParty[i] != null) {
              count++;
            }
          }

          // Counts filled places rather than reading partyCount.
          if (count < 3) {
            target.joinParty(stepScript[delay + 2]);
          } else if (count == 3) {
            // A full side has no free place, so a member is dropped first to make room.
            for (int i = 0; i < targetParty.length; i++) {
              if (targetParty[i].kind != 0 && targetParty[i].kind != 1 && targetParty[i].kind != target.kind) {
                targetParty[i].leaveParty(stepScript[delay + 2]);
                target.joinParty(stepScript[delay + 2]);
              }
            }
          }
          step = 3;
          break;
        }
        // [text]: shows a script text notice and yields.
        case 16:
          GameState.showNotice(GameUtil.scriptTexts[stepScript[delay + 1]]);
          keep = false;
          step = 2;
          break;
        // [actor]: fires the actor's portal logic as if the leader had stepped on it.
        case 17:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.usePortal();
          }
          step = 2;
          break;
        // [actor, side]: removes the actor from that side.
        case 18:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.leaveParty(stepScript[delay + 2]);
          }
          step = 3;
          break;
        // [mode]: switches the map mode.
        case 19:
          Battlefield.setMode(stepScript[delay + 1]);
          step = 2;
          break;
        // Saves the game, tasks, save time, main data and purchase state to store 3 at slot 2,
        // then yields with a notice.
        case 20:
          saveGame(GameState.saveStores[3], 2);
          saveTasks(GameState.saveStores[3]);
          GameUtil.saveTimes[3] = GameUtil.nowTime();
          GameUtil.storeSaveTimes();
          GameUtil.saveMain(GameState.saveStores[3]);
          SmsPurchaseMenu.save();
          GameState.showNotice("自动保存游戏完成");
          keep = false;
          step = 1;
          break;
        case 21:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            Battlefield.scrollTo(target.pixelX, target.pixelY);

            if (Battlefield.scrollTicks > 0) {
              advance = false;
            }
          }
          step = 2;
          break;
        // [actor]: scrolls to the actor and waits until scrolling ends.
        case 22:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.waitCount = stepScript[delay + 2];
          }
          step = 3;
          break;
        // [actor, four bound values]: sets the actor's bounds; the opcode is 6 shorts long.
        case 23:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.setBounds(stepScript[delay + 2], stepScript[delay + 3], stepScript[delay + 4], stepScript[delay + 5]);
          }
          step = 6;
          break;
        // [slot, amount]: slot 0 changes gold and any other slot changes that item count. A notice
        // reports the gain or loss, and the opcode yields.
        case 24:
          if (stepScript[delay + 1] == 0) {
            addGold(stepScript[delay + 2]);
            if (stepScript[delay + 2] > 0) {
              GameState.showNotice("获得" + stepScript[delay + 2] + "两");
            } else if (stepScript[delay + 2] < 0) {
              GameState.showNotice("失去" + (-stepScript[delay + 2]) + "两");
            }
          } else {
            // Item counts stay within 0..99 through setSlot.
            addSlot(stepScript[delay + 1], stepScript[delay + 2]);
            if (stepScript[delay + 2] > 0) {
              GameState.showNotice("获得" + GameState.itemName(stepScript[delay + 1] * 12) + "*" + stepScript[delay + 2]);
            } else if (stepScript[delay + 2] < 0) {
              GameState.showNotice("失去" + GameState.itemName(stepScript[delay + 1] * 12) + "*" + (-stepScript[delay + 2]));
            }
          }
          keep = false;
          step = 3;
          break;
        // [index, value]: sets or clears one bit flag.
        case 25:
          setFlag(stepScript[delay + 1], stepScript[delay + 2]);
          step = 3;
          break;
        // Returns the trigger to idle at its first opcode and releases walking, so it can fire
        // again unless its flag bit is set.
        case 26:
          actionState = 0;
          delay = 0;
          walkBlocked = false;
          advance = false;
          stepState = 0;
          break;
        // [actor, level]: reloads the actor's own stats row at the level's magnitude, so a
        // negative operand sets the same level as a positive one. The item list is updated for
        // units whose started flag is set.
        case 27:
          target = (Hero)findById(stepScript[delay + 1]);
          if (target != null) {
            int levelBefore = target.stats[0];
            if (stepScript[delay + 2] > 0) {
              target.loadStatsRow(target.stats[28], stepScript[delay + 2]);
              if (target.started) {
                target.updateLearned(stepScript[delay + 2], levelBefore);
              }
            } else {
              // A negative operand is made positive before use.
              int delta = -stepScript[delay + 2];
              target.loadStatsRow(target.stats[28], delta);
              if (target.started) {
                target.updateLearned(delta, levelBefore);
              }
            }
          }
          step = 3;
          break;
        // [actor, x, y, frames, anim]: glides the actor to (x, y) over the given frames. For
        // example, 40 px over 8 frames sets an offset of 1280 per frame.
        case 28:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null && stepScript[delay + 4] > 0) {
            // On the first visit it sets a fixed-point velocity with 8 fractional bits, so the
            // motion spreads evenly over the frames.
            if (waitSteps == 0) {
              waitSteps = stepScript[delay + 4];
              target.runStep(10);
              target.setAnim(stepScript[delay + 5], 15);
              target.setFixedOffsetX(((stepScript[delay + 2] - target.pixelX) << 8) / waitSteps);
              target.setFixedOffsetY(((stepScript[delay + 3] - target.pixelY) << 8) / waitSteps);
              advance = false;
            } else if (--waitSteps == 0) {
              target.setPixelPosition(stepScript[delay + 2], stepScript[delay + 3], true);
            } else {
              advance = false;
            }
          }
          step = 6;
          break;
        // [actor, item]: appends an item to the actor's list.
        case 29:
          (target = (Hero)findById(stepScript[delay + 1])).addItem(stepScript[delay + 2]);
          step = 3;
          break;
        // [actor, shown]: a positive operand shows the actor and anything else hides it.
        case 30:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.visible = (stepScript[delay + 2] > 0);
          }
          step = 3;
          break;
        // [actor, animation]: shows the overlay with that animation over nearestTarget, provided
        // both exist.
        case 31:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null && nearestTarget != null) {
            overlay.visible = true;
            overlay.setAnim(stepScript[delay + 2], 1024);
            overlay.setPixelPosition(nearestTarget.pixelX, nearestTarget.pixelY, false);
          }
          step = 3;
          break;
        // [image, text, length]: opens a dialog whose lines come from splitLines.
        case 32:
          GameState.dialogOpen = true;
          // An image index of -1 opens the dialog with no picture.
          GameState.dialogImage = (stepScript[delay + 1] != -1) ?
                  FontHolder.loadImage(cgImagePaths[stepScript[delay + 1]]) : null;
          GameState.dialogLength = stepScript[delay + 3];
          System.out.println(storyTexts[stepScript[delay + 2]]);
          GameState.dialogLines = splitLines(storyTexts[stepScript[delay + 2]]);
          GameState.dialogWidth = FontHolder.screenW;
          step = 4;
          break;
        // [item]: removes the first copy of an item from the leader's list, then packs the rest to
        // the front. For example, [3, 0, 7] becomes [3, 7, 0].
        case 34: {
          for (int i = 0; i < 24; i++) {
            if (stepScript[delay + 1] == leader.stats[30 + i]) {
              leader.stats[30 + i] = 0;
              leader.stats[29]--;
              break;
            }
          }
          // Gathers the non-zero items in order, clearing their slots.
          int[] array = new int[24];
          int count = 0;
          for (int i = 0; i < 24; i++) {
            if (leader.stats[30 + i] != 0) {
              array[count++] = leader.stats[30 + i];
              leader.stats[30 + i] = 0;
            }
          }
          if (count > 0) {
            for (int i = 0; i < 24; i++) {
              leader.stats[30 + i] = (short)array[i];
            }
          }
          step = 2;
          break;
        }
        // [value]: passes the value to markUnlock on the leader.
        case 35:
          leader.markUnlock(stepScript[delay + 1]);
          step = 3;
          break;
        // [mover, actor, dy]: walks the mover vertically to the actor's y plus dy, like opcode 11.
        case 36:
          Hero mover = (Hero)findById(stepScript[delay + 1]);
          target = (Hero)findById(stepScript[delay + 2]);
          int y = target.pixelY + stepScript[delay + 3];
          if (mover != null) {
            if (Math.abs(mover.pixelY - y) <= Math.abs(mover.offsetYPixel)) {
              mover.setPixelPosition(mover.pixelX, y, true);
            } else {
              if (mover.offsetYPixel == 0) {
                mover.runStep(10);
                mover.setAnim(mover.frameIndex + ((mover.pixelY > y) ? 3 : 2), 15);
              }
              advance = false;
            }
          }
          step = 4;
          break;
        // [mover, actor, dx]: horizontal version of opcode 36.
        case 37:
          mover = (Hero)findById(stepScript[delay + 1]);
          target = (Hero)findById(stepScript[delay + 2]);
          int x = target.pixelX + stepScript[delay + 3];
          if (mover != null) {
            if (Math.abs(mover.pixelX - x) <= Math.abs(mover.offsetXPixel)) {
              mover.setPixelPosition(x, mover.pixelY, true);
            } else {
              if (mover.offsetXPixel == 0) {
                mover.runStep(10);
                mover.setAnim(mover.frameIndex + ((mover.pixelX > x) ? 0 : 1), 15);
              }
              advance = false;
            }
          }
          step = 4;
          break;
        // [r, g, b]: flashes the packed colour and keeps it as Battlefield.lastColor.
        case 38:
          short r = stepScript[delay + 1];
          short g = stepScript[delay + 2];
          short b = stepScript[delay + 3];
          Battlefield.lastColor = packRgb(r, g, b);
          Battlefield.flash(packRgb(r, g, b));
          step = 4;
          break;
        // Opcodes 39 to 44 take no operands and toggle tint, flash, menu and fade states.
        case 39:
          Battlefield.clearTint();
          step = 1;
          break;
        case 40:
          Battlefield.applyTint();
          step = 1;
          break;
        case 41:
          Battlefield.clearFlash();
          step = 1;
          break;
        // [mode]: opens the menu state with menuMode set.
        case 42:
          GameState.setState(GameState.MENU);
          menuMode = stepScript[delay + 1];
          step = 2;
          break;
        case 43:
          Battlefield.fadeOut();
          step = 1;
          break;
        case 44:
          Battlefield.endFade();
          step = 1;
          break;
        // [slot, op, value]: runs the block up to the next 1003 only when the comparison holds. Op
        // 61 needs getSlot == value, 62 needs getSlot > value and 60 needs getSlot < value. When
        // it fails, step counts forward and lands on the 1003 marker.
        case 1001:
          step = 0;
          if (stepScript[delay + 2] == 61) {
            if (getSlot(stepScript[delay + 1]) != stepScript[delay + 3]) {
              for (int i = delay; stepScript[i] != 1003; i++) {
                step++;
              }
            } else {
              step = 4;
            }
          }
          // 62 skips the block when the count is at or below the value.
          if (stepScript[delay + 2] == 62) {
            if (getSlot(stepScript[delay + 1]) <= stepScript[delay + 3]) {
              for (int i = delay; stepScript[i] != 1003; i++) {
                step++;
              }
            } else {
              step = 4;
            }
          }
          // 60 skips the block when the count is at or above the value.
          if (stepScript[delay + 2] == 60) {
            if(getSlot(stepScript[delay + 1])>=stepScript[delay+3]){
              for (int i = delay; stepScript[i] != 1003; i++) {
                step++;
              }
            }else {
              step = 4;
            }
          }

          break;
        // [switch, op, value]: with op 61, runs the block up to the next 1004 only when the switch
        // equals the value.
        case 1002:
          step = 0;
          if (stepScript[delay + 2] == 61) {
            if (switches[stepScript[delay + 1]] != stepScript[delay + 3]) {
              for (int i = delay; stepScript[i] != 1004; i++) {
                step++;
              }
            } else {
              step = 4;
            }
          }
          break;
        // End markers are one short long, so execution continues past them.
        case 1003:
          step = 1;
          break;
        case 1004:
          step = 1;
          break;
        // 1005 and 1006 show and hide the message layer.
        case 1005:
          GameState.msgVisible = true;
          step = 1;
          break;
        case 1006:
          GameState.msgVisible = false;
          step = 1;
          break;
        // [switch, value]: stores a byte in switches.
        case 1007:
          setSwitch(stepScript[delay + 1], stepScript[delay + 2]);
          step = 3;
          break;
        // Same test as 1002, closing at the same 1004 marker.
        case 1008:
          step = 0;
          if (stepScript[delay + 2] == 61) {
            if (switches[stepScript[delay + 1]] != stepScript[delay + 3]) {
              for (int i = delay; stepScript[i] != 1004; i++) {
                step++;
              }
            } else {
              step = 4;
            }
          }
          break;
        case 1009:
          step = 1;
          break;
        // [prompt, option, option]: shows a choice and yields; opcode 1016 reads the answer.
        case 1010:
          GameState.showChoice(GameUtil.scriptTexts[stepScript[delay + 1]], GameUtil.scriptTexts[stepScript[delay + 2]], GameUtil.scriptTexts[stepScript[delay + 3]]);
          keep = false;
          step = 4;
          break;
        // [actor, other]: turns the actor to face the other.
        case 1011: {
          target = (Hero)findById(stepScript[delay + 1]);
          Hero other;
          if ((other = (Hero)findById(stepScript[delay + 2])) != null) {
            target.moveTo(other);
          }
          step = 3;
          break;
        }
        // [actor]: flips the actor's mirroring.
        case 1012:
          target = (Hero)findById(stepScript[delay + 1]);
          target.toggleMirror();
          step = 2;
          break;
        // [actor]: runs the block up to 1014 only when the actor is within distSq 50 of the
        // leader.
        case 1013: {
          step = 0;
          Hero near = (Hero)findById(stepScript[delay + 1]);
          if (Collision.distSq(near.pixelX - leader.pixelX, near.pixelY - leader.pixelY) < 50) {
            step = 2;
            break;
          }
          // Counts forward to the 1014 marker, so step lands on it.
          for (int i = delay; stepScript[i] != 1014; i++) {
            step++;
          }
          break;
        }
        case 1014:
          step = 1;
          break;
        case 1015:
          removeLog(stepScript[delay + 1]);
          step = 2;
          break;
        // If/else on the choice answer: 1016 [first] 1026 [second] 1027. Answer 0 enters the first
        // part; otherwise execution jumps to 1026.
        case 1016:
          if (GameState.answer == 0) {
            step = 1;
            jumpPending = true;
          } else {
            step = indexOf(stepScript, delay, 1026);
            jumpPending = false;
          }
          break;
        // 1017 to 1020 toggle the ripple effect and the text panel.
        case 1017:
          GameState.rippleOn = true;
          step = 1;
          break;
        case 1018:
          GameState.rippleOn = false;
          step = 1;
          break;
        case 1019:
          GameState.panelOpen = true;
          step = 1;
          break;
        case 1020:
          GameState.panelText = null;
          GameState.panelOpen = false;
          step = 1;
          break;
        // [exp]: gives experience to each present player-side member, shows the amount, and
        // yields.
        case 1021:
          GameState.showNotice("得到经验:" + stepScript[delay + 1]);
          for (int i = 0; i < party[0].length; i++) {
            if (party[0][i] != null)
              party[0][i].addExp(stepScript[delay + 1]);
          }
          step = 2;
          keep = false;
          break;
        // Refills both pools for the player side the same way endTurn does.
        case 1022:
          for (int i = 0; i < partyCount[0]; i++) {
            Hero temp;
            if ((temp = party[0][i]) != null) {
              temp.addStat(8, temp.getStat(9));
              temp.addStat(13, temp.getStat(14));
            }
          }
          step = 1;
          break;
        // [slot]: opens the purchase screen for a slot.
        case 1023:
          SmsPurchaseMenu.slot = stepScript[delay + 1];
          GameState.setState(GameState.SMS);
          step = 2;
          break;
        // Waits while the purchase screen is still up.
        case 1024:
          if (GameState.screen == GameState.SMS) {
            advance = false;
          }
          step = 1;
          break;
        // Like 1023 but reads the slot from the second operand, so it is 3 shorts long.
        case 1025:
          SmsPurchaseMenu.slot = stepScript[2 + delay];
          GameState.setState(GameState.SMS);
          step = 3;
          break;
        // Reached after the first branch: jumps to 1027, skipping the second branch. Reached by
        // the else jump: enters the second branch.
        case 1026:
          if (jumpPending) {
            jumpPending = false;
            step = indexOf(stepScript, delay, 1027);
          } else
            step = 1;
          break;
        // Closes the if/else and clears the branch state.
        case 1027:
          jumpPending = false;
          step= 1;
          break;
        // [from, to, value]: sets or clears bit flags from..to inclusive.
        case 1028:
          for (int i = stepScript[delay+1];i<=stepScript[delay+2];i++){
            setFlag(i,stepScript[delay+3]);
          }
          step=4;
          break;
        // If/else on SmsPurchaseMenu.completed: 1029 [done] 1030 [not done] 1031, where 1031
        // clears the flag.
        case 1029:
          if (SmsPurchaseMenu.completed) {
            step = 1;
          } else {
            step = indexOf(stepScript, delay, 1030);
          }
          break;
        // After the first branch it jumps to 1031; otherwise it enters the second branch.
        case 1030:
          if (SmsPurchaseMenu.completed) {
            step = indexOf(stepScript, delay, 1031);
          } else {
            step = 1;
          }
          break;
        // Clearing completed here lets the next purchase check start fresh.
        case 1031:
          SmsPurchaseMenu.completed = false;
          step = 1;
          break;
        // Doubles damage dealt by units whose started flag is set, from now on.
        case 1032:
          damageScale = 2;
          step = 1;
          break;
        // [op, amount]: gold check shaped as 1033 [first] 1034 [second] 1035. Ops 60 and 61 take
        // the first branch when gold < amount, and 62 when gold > amount.
        case 1033:
          switch (stepScript[delay + 1]) {
            case 60:
              if (gold < stepScript[delay + 2]) {
                step = 3;
                conditionFlag = true;
              } else {
                step = indexOf(stepScript, delay, 1034);
                conditionFlag = false;
              }break;
            case 61:

              if (gold < stepScript[delay + 2]) {
                step = 3;
                conditionFlag = true;
              } else {
                step = indexOf(stepScript, delay, 1034);
                conditionFlag = false;
              }break;
            case 62:

              if (gold > stepScript[delay + 2]) {
                step = 3;
                conditionFlag = true;
              } else {
                step = indexOf(stepScript, delay, 1034);
                conditionFlag = false;
              }break;
          }
          break;
        // After the first branch it jumps to 1035; otherwise it enters the second branch.
        case 1034:
          if (conditionFlag) {
            step = indexOf(stepScript, delay, 1035);
          } else {
            step = 1;
          }
          break;
        // Closes the gold check and clears its state.
        case 1035:
          conditionFlag = false;
          step = 1;
          break;
        // Moves a menuState of -1 to 0, then saves the purchase state.
        case 1036:
          if (GameState.menuState == -1) {
            GameState.menuState = 0;
          }
          SmsPurchaseMenu.save();
          step = 1;
          break;
        // [actor, stat, value]: sets one stat, then rebuilds the stats, refilling the pools.
        case 1037:
          target = (Hero)findById(stepScript[delay + 1]);
          target.setStatClamped(stepScript[delay + 2], stepScript[delay + 3]);
          target.recalcStats(false, true);
          step = 4;
          break;

        // [actor]: snapshots the actor's stats into savedStats, using the same operand as the
        // 1-based slot number.
        case 1038:
          target = (Hero)findById(stepScript[delay+1]);
          saveStats(stepScript[delay + 1], target.stats);
          step = 2;
          break;
        // [actor, slot]: restores a snapshot and rebuilds the stats, keeping the restored pool
        // values clamped to max.
        case 1039:
          target = (Hero)findById(stepScript[delay + 1]);
          target.loadStats(savedStats[stepScript[delay + 2] - 1]);
          target.recalcStats(true, true);
          step = 3;
          break;
        // Same as opcode 19.
        case 1040:

          Battlefield.setMode(stepScript[delay + 1]);
          step = 2;
          break;
        // If/else on GameState.menuState == 1: 1041 [yes] 1042 [no] 1043.
        case 1041:

          if (GameState.menuState==1){
            step = 1;
          }else {
            step = indexOf(stepScript,delay,1042);
          }
          break;
        // After the first branch it jumps to 1043; otherwise it enters the second branch.
        case 1042:

          if (GameState.menuState==1){
            step = indexOf(stepScript,delay,1043);
          }else {
            step = 1;
          }
          break;
        case 1043:
          step = 1;
          break;
        // [flag, value]: sets a purchase flag, true when the value is 0, and saves the purchase
        // state.
        case 1044:
          SmsPurchaseMenu.flags[stepScript[delay+1]] = (stepScript[delay+2] == 0?true:false);
          SmsPurchaseMenu.save();
          step = 3;
          break;
        // [flag]: If/else on a purchase flag: 1045 [set] 1046 [clear] 1047, with both tests taking
        // one operand.
        case 1045:
          if (SmsPurchaseMenu.flags[stepScript[delay+1]]){
            step = 2;
          }else {
            step = indexOf(stepScript,delay,1046);
          }
          break;
        // After the first branch it jumps to 1047; otherwise it steps over its own operand into
        // the second branch.
        case 1046:
          if (SmsPurchaseMenu.flags[stepScript[delay+1]]){
            step  = indexOf(stepScript,delay,1047);
          }else {
            step = 2;
          }
          break;
        case 1047:
          step = 1;
          break;

        // [opcode]: jumps forward to the next occurrence of the given opcode.
        case 1048:
          step = indexOf(stepScript,delay,stepScript[delay+1]);
          break;
        // Runs the block up to 1050 only while GameState.waitFlag is set.
        case 1049:
          step = GameState.waitFlag?1:indexOf(stepScript,delay,1050);
          break;
        case 1050:
          step = 1;
          break;
        // Same as opcode 7.
        case 1051:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.startBattle();
          }
          pendingFormation=stepScript[delay + 3];
          step = 4;
          break;

        // 1052 and 1053 turn direction-key walking on and off.
        case 1052:
          autoControl = true;
          step = 1;
          break;

        case 1053:
          autoControl = false;
          step = 1;
          break;

        // [text, speed]: starts a scrolling text sequence.
        case 1054:
          System.out.println("cgmovstaeta");
          GameState.cgMoving = true;
          GameState.dialogLines = splitLines(storyTexts[stepScript[delay + 1]]);
          GameState.cgSpeed = stepScript[delay + 2];
          step = 3;
          break;

        // Stops the scrolling text sequence and resets its offset and speed.
        case 1055:
          System.out.println("cgmoveenddddddddd");
          GameState.cgMoving = false;
          GameState.cgOffset = 0;
          GameState.cgSpeed = 1;
          step = 1;
          break;
        // [group, kind, param, x, y]: spawns a unit and tags it with a group; clearParty later
        // only deactivates grouped foes.
        case 1056:
          target = (Hero)spawn(stepScript[delay + 2], stepScript[delay + 3], stepScript[delay + 4], stepScript[delay + 5]);
          target.group = stepScript[delay + 1];
          step=6;
          break;
        // [actor]: removes the actor from the world.
        case 1057:
          if ((target = (Hero)findById(stepScript[delay + 1])) != null) {
            target.remove(false);
          }
          step = 2;
          break;
        // If/else on GameUtil.skipAll: 1058 [skip on] 1059 [skip off] 1060, where 1060 clears the
        // flag.
        case 1058:
          if (GameUtil.skipAll) {
            step = 1;
          } else {
            step = indexOf(stepScript, delay, 1059);
          }
          break;
        // After the first branch it jumps to 1060; otherwise it enters the second branch.
        case 1059:
          if (!GameUtil.skipAll) {
            step = 1;
          } else {
            step = indexOf(stepScript, delay, 1060);
          }
          break;
        // Clearing skipAll here limits a skip to one block.
        case 1060:
          GameUtil.skipAll =false;
          step =1;
          break;
      }

      // Stored even when waiting, so opcode 1 sees its own code on later frames.
      attackTimer = stepScript[delay];
      // Moving to a new opcode clears waitSteps so the next glide starts fresh.
      if (advance) {
        delay += step;
        waitSteps = 0;
      } else {
        // A waiting opcode ends the frame and runs again at the same counter.
        keep = false;
      }
    }
  }

  /**
   * eventFlags[127] counts added tasks as a byte.
   */
  private static void addTask(int param, boolean immediate) {
    // Byte 127 holds the task count, outside the range the treasure marks at 32+frame use for low
    // frames.
    eventFlags[127]++;
    taskLog.addElement(new Integer(param));
    if (immediate) {
      GameState.showTask(param);
    }
  }

  /**
   * Removes every log entry that matches the id.
   */
  private static void removeLog(int eventIndex) {
    for (int i = 0; i < taskLog.size(); i++) {
      if (eventIndex == Integer.parseInt(taskLog.elementAt(i).toString())) {
        // i is decremented after removal so the element that shifts into place is checked too.
        taskLog.removeElementAt(i--);
      }
    }
  }

  /**
   * Marks the treasure opened at 32+frame, which reset() checks later, and grants its codeTable
   * reward. A negative code gives gold of -code*5, so -4 gives 20; any other code adds one to that
   * item's count.
   */
  public static void giveReward(Hero target) {
    int index = target.frameIndex;
    eventFlags[32 + index] = 1;
    int itemCode = StoryData.codeTable[index];
    StringBuffer buffer;
    // Negative codes are gold amounts; zero and positive codes are item slots.
    if (itemCode < 0) {
      int gain = (-itemCode) * 5;
      gold += gain;
      buffer = new StringBuffer();
      buffer.append("获得:").append(gain).append("两");
    } else {
      addSlot(itemCode, 1);
      buffer = new StringBuffer();
      buffer.append("获得:").append(GameState.itemName(itemCode * 12));
    }
    GameState.showNotice(buffer.toString());
    // Frame 92 is what update() looks for to remove an opened treasure.
    target.setAnim(92, 0);
  }

  /**
   * Zeroes both the flag bytes and the switches, for example before a new game.
   */
  public static void clearEventFlags() {
    for (int i = 0; i < eventFlags.length; i++) {
      eventFlags[i] = 0;
    }
    for (int i = 0; i < switches.length; i++) {
      switches[i] = 0;
    }
  }

  /**
   * Bit index i maps to byte i>>3, bit i&7; for example, 21 maps to byte 2, bit 5. The bits share
   * eventFlags with its byte-valued uses.
   */
  private static void setFlag(int index, int value) {
    // Subtracting the low bits before shifting gives the same byte as i>>3.
    int mask = index & 7;
    int byteIndex = (index - mask) >> 3;
    int bit = 1 << mask;

    if (value == 0) {
      eventFlags[byteIndex] &= ~bit;
    } else {
      eventFlags[byteIndex] |= bit;
    }
  }

  /**
   * Reads the bit that setFlag writes.
   */
  private static boolean getFlag(int index) {
    int mask = index & 7;
    int byteIndex = (index - mask) >> 3;
    if ((eventFlags[byteIndex] & (1 << mask)) != 0) {
      return true;
    }

    return false;
  }

  /**
   * Each part is expected in 0..255; for example, 1, 2, 3 packs to 0x010203.
   */
  private static int packRgb(int r, int g, int b) {
    return r << 16 | g << 8 | b;
  }
}
