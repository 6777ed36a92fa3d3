/*
 * Runs the SMS purchase screen as a small state machine: update() steps it and paint() draws it,
 * and both branch on the static state and slot fields. In state 0 the prompt for slot is shown,
 * and a key press moves to state 1 and creates a DialogScreen. In state 3 one sent message is
 * counted in GameTables2.levels[slot], and the slot's reward is applied once that count reaches
 * GameTables2.weights[slot]. State 4 then either starts the next message or returns to
 * GameState.homeScreen, and state 2 offers a retry. Purchase progress and unlocked features
 * persist through one RMS record, and save() and load() must share its field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SmsPurchaseMenu {

    /**
     * Level stat of party[0][0] before a slot 1 purchase; it is passed with selectedValue to
     * collectLevels.
     */
    public static int backupValue;
    /**
     * Level stat after a slot 1 purchase: either the old stat plus 3 or the clamp value 98.
     */
    public static int selectedValue;
    /**
     * Index of the purchase on offer; it selects the entry in messages and in GameTables2.levels
     * and weights, and picks the reward in update().
     */
    public static int slot;
    /**
     * Set to true after a slot 1 purchase changes the level; nothing in this class clears it.
     */
    public static boolean dirty;
    /**
     * Set when a purchase's required count is reached; cleared on the cancel paths and by the
     * per-slot resets.
     */
    public static boolean completed;
    /**
     * Menu step: 0 prompt, 1 waiting after a send starts, 2 send failed, 3 count a sent message, 4
     * result.
     */
    public static int state;
    /**
     * Persisted switches; save() writes every entry, so the array length is part of the record
     * layout.
     */
    public static boolean[] flags;

    /** Message shown per shop slot (index matches slot). */
    public static String[] messages = {
        "点击“确定”，可购买游戏币10000两。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 0
        "点击“确定”，可购买等级卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 1
        "点击“确定”，可购买三倍金钱卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 2
        "点击“确定”，可购买双倍经验卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 3
        "您已达到等级上限，点击“确定”，可购买解除等级上限（特殊功能），本游戏仅此一个等级限制。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 4
        "点击“确定”，可购买开启飞行模式(特殊功能)。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 5
        "点击“确定”，可购买打折卡（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 6
        "游戏币不够，点击“确定”，可购买游戏币10000两。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 7
        "点击“确定”，可让他原地复活继续战斗（特殊道具）。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 8
        "游戏币不够，点击“确定”，可购买游戏币10000两。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 9
        "点击“确定”，可购买解除等级上限（特殊功能），本游戏仅此一个等级限制。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 10
        "", // 11
        "", // 12
        "点击“确定”，可开启后续所有剧情(本游戏仅此一个剧情计费点)。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）", // 13
        "", // 14
        "", // 15
        "点击“确定”，可购买此次战斗敌人全灭功能。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）",// 16
        "点击“确定”，可购买开启飞行模式(特殊功能)。信息费2元/条（共1条，合计2元），不含通信费。客服电话：01000000000转0000（另附赠游戏币2000两）"  // 17
    };

    static {
        // Unused lookup tables.
        String[] labels = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15", "16", "17"};
        int[] pairs = {5,0,14,1,13,2,12,3,10,4,16,5,16,6,5,7,1,8,5,9,10,10,16,11,16,12,0,13,16,14,16,15,16,16,16,17};
        int[] weights = {2,4,4,4,5,5,4,2,4,2,5,5,5,1,5,5,3,5};
        // With 21 entries, save() writes and load() reads exactly 21 booleans between maxLevel and
        // the level counters, and a different length shifts every counter that follows.
        flags = new boolean[21];
    }

    /**
     * Advances the menu by one step per call according to state; states 0, 3 and 4 may change slot
     * counters and call save(), and leaving the menu is done by setting GameState.screen.
     */
    public static void update() {
        switch (state) {
            case 0: {
                // The purchase is offered only while fewer messages have been counted than the
                // slot requires; otherwise it is already finished and is reset below.
                if (GameTables2.levels[slot] < GameTables2.weights[slot]) {
                    if (FontHolder.isPressed(16389)) {
                        // Slot 1 adds 3 to the level stat, so it cannot start when that would pass
                        // Hero.maxLevel; e.g. stat 96 with maxLevel 98 gives 99 > 98, and the key
                        // does nothing.
                        if (slot == 1 && Hero.party[0][0].stats[0] + 3 > Hero.maxLevel) {
                            return;
                        }
                        state = 1;
                        // Setting state 1 before creating the DialogScreen leaves update() idle
                        // until state changes again.
                        new DialogScreen();
                    }

                    if (FontHolder.isPressed(16390)) {
                        completed = false;
                        // Cancelling slot 8 restores the party, sets battlefield mode -2 and
                        // switches to screen 11 with returnToTitle set, instead of returning home.
                        if (slot == 8) {
                            Hero.restoreParty(true);
                            Battlefield.setMode(-2);
                            GameState.screen = 11;
                            GameState.returnToTitle = true;
                            return;
                        }
                        // Cancelling slot 16 also clears the menu cursor and resets the battle
                        // before going home.
                        if (slot == 16) {
                            GameState.menuCursor = 0;
                            Battlefield.resetBattle();
                            GameState.screen = GameState.homeScreen;
                        } else {
                            GameState.screen = GameState.homeScreen;
                        }
                    }
                } else {
                    GameState.screen = GameState.homeScreen;
                    // Per-slot reset after a finished purchase: slots 0 and 1 zero their counter
                    // and fall through to clear completed, slot 7 zeroes its counter without
                    // clearing completed, and slots 5 and 17 copy their counter onto each other so
                    // both keep equal progress.
                    switch (slot) {
                        case 0:
                        case 1:
                            GameTables2.levels[slot] = 0;
                        case 3:
                        case 4:
                        case 6:
                        case 10:
                            completed = false;
                            break;
                        case 5:
                            GameTables2.levels[17] = GameTables2.levels[slot];
                            break;
                        case 7:
                            GameTables2.levels[slot] = 0;
                            break;
                        case 2:
                            completed = false;
                            break;
                        case 8:
                            completed = false;
                            GameTables2.levels[slot] = 0;
                            break;
                        case 9: {
                            GameTables2.levels[slot] = 0;
                            completed = false;
                            break;
                        }
                        case 14:
                        case 15:
                        case 16:
                            GameTables2.levels[slot] = 0;
                            completed = false;
                            break;
                        case 17: {
                            completed = false;
                            GameTables2.levels[5] = GameTables2.levels[slot];
                            break;
                        }
                    }
                    // Persists the reset so the cleared counters survive a restart.
                    save();
                }
            } break;
            case 1: {
                // Nothing happens here; state stays 1 until code outside update() changes it.
                break;
            }
            // After a failed send, the same two keys as in state 0 retry or cancel, but without
            // the count check.
            case 2: {
                if (FontHolder.isPressed(16389)) {
                    if (slot == 1 && Hero.party[0][0].stats[0] + 3 > Hero.maxLevel) {
                        return;
                    }
                    state = 1;
                    new DialogScreen();
                }

                if (!FontHolder.isPressed(16390)) break;
                completed = false;
                if (slot == 8) {
                    Hero.restoreParty(true);
                    Battlefield.setMode(-2);
                    GameState.screen = 11;
                    GameState.returnToTitle = true;
                    return;
                }
                if (slot == 16) {
                    GameState.menuCursor = 0;
                    Battlefield.resetBattle();
                    GameState.screen = GameState.homeScreen;
                } else {
                    GameState.screen = GameState.homeScreen;
                }
            } break;
            case 3: {
                // Each pass through state 3 counts one sent message; it runs only once per send
                // because state becomes 4 below.
                GameTables2.levels[slot]++;
                // The reward is given only when the count reaches the slot's requirement; e.g.
                // with weights[slot] of 2, the first pass only saves progress and the second
                // grants the reward.
                if (GameTables2.weights[slot] <= GameTables2.levels[slot]) {
                    if (!completed) {
                        completed = true;
                    }
                    switch (slot) {
                        case 0: {
                            // Slots 0 and 7 add 12000 gold; the other rewarding slots add 2000.
                            Hero.gold += 12000;
                            break;
                        }
                        case 1: {
                            // At stat 98 or above the level gain is skipped, but the 2000 gold is
                            // still added.
                            if (Hero.party[0][0].getStat(0) < 98) {
                                backupValue = Hero.party[0][0].getStat(0);
                                // Clamp example: stat 96 gives 96 + 3 = 99, so the stat is set to
                                // 98 directly; stat 50 goes through addStat(0, 3) and becomes 53.
                                if (Hero.party[0][0].getStat(0) + 3 >= 99) {
                                    Hero.party[0][0].stats[0] = 98;
                                    selectedValue = 98;
                                } else {
                                    // Level cap still active: no level-up and no bonus gold
                                    if (!Hero.maxLevelLifted && Hero.party[0][0].stats[0] + 3 > Hero.maxLevel) {
                                        // This break leaves the switch, so no gold is added and
                                        // collectLevels is not called.
                                        break;
                                    }
                                    Hero.party[0][0].addStat(0, 3);
                                    selectedValue = Hero.party[0][0].stats[0];
                                }
                                dirty = true;
                                // The old and new levels are handed to the party member, and its
                                // stats are then recalculated.
                                Hero.party[0][0].collectLevels(backupValue, selectedValue);
                                Hero.party[0][0].recalcStats(false, true);
                            }
                            Hero.gold += 2000;
                            break;
                        }
                        case 2: {
                            GameState.smsLevel = 3;
                            Hero.gold += 2000;
                            break;
                        }
                        case 3: {
                            GameState.smsStage = 2;
                            Hero.gold += 2000;
                            break;
                        }
                        case 4: {
                            // Slots 4 and 10 lift the level cap the same way; only slot 4 also
                            // calls setCursor(0, 0).
                            Hero.maxLevelLifted = true;
                            GameState.setCursor(0, 0);
                            Hero.maxLevel = 98;
                            Hero.levelCapped = false;
                            Hero.gold += 2000;
                            break;
                        }
                        case 5:
                        case 17: {
                            // Slots 5 and 17 unlock the same feature and set flags[0], which
                            // save() persists.
                            GameState.smsItem = 1;
                            flags[0] = true;
                            Hero.gold += 2000;
                            break;
                        }
                        case 6: {
                            GameState.smsUnlock = true;
                            Hero.gold += 2000;
                            break;
                        }
                        case 7: {
                            Hero.gold += 12000;
                            break;
                        }
                        case 8: {
                            Hero.endTurn();
                            Hero.gold += 2000;
                            break;
                        }
                        case 9: {
                            // Slots 9 and 16 grant nothing at this point.
                            break;
                        }
                        case 10: {
                            Hero.maxLevelLifted = true;
                            Hero.maxLevel = 98;
                            Hero.levelCapped = false;
                            Hero.gold += 2000;
                            break;
                        }
                        case 16: {
                            break;
                        }
                        default: {
                            // Reached by slots 11 to 15, which add 2000 gold.
                            Hero.gold = (Hero.gold + 2000);
                            break;
                        }
                    }
                } else {
                    // Before the requirement is met, slots 5 and 17 still mirror their counters,
                    // so partial progress through either slot is seen by the other.
                    if (slot == 5) {
                        GameTables2.levels[17] = GameTables2.levels[slot];
                    } else if (slot == 17) {
                        GameTables2.levels[5] = GameTables2.levels[slot];
                    }
                }
                // Saved on every pass, so a counted message is stored before the result screen is
                // handled.
                save();
                state = 4;
            } break;
            case 4: {
                if (FontHolder.isPressed(16389)) {
                    // If more messages are still needed, the next send starts. Otherwise the same
                    // per-slot reset as in state 0 runs, except that slot 8 here clears completed
                    // without zeroing its counter.
                    if (GameTables2.levels[slot] < GameTables2.weights[slot]) {
                        state = 1;
                        new DialogScreen();
                    } else {
                        GameState.screen = GameState.homeScreen;
                        switch (slot) {
                            case 0:
                            case 1:
                                GameTables2.levels[slot] = 0;
                            case 3:
                            case 4:
                            case 6:
                            case 8:
                            case 10:
                                completed = false;
                                break;
                            case 5:
                                GameTables2.levels[17] = GameTables2.levels[slot];
                                break;
                            case 7:
                                GameTables2.levels[slot] = 0;
                                break;
                            case 2:
                                completed = false;
                                break;
                            case 9: {
                                GameTables2.levels[slot] = 0;
                                completed = false;
                                break;
                            }
                            case 14:
                            case 15:
                            case 16:
                                GameTables2.levels[slot] = 0;
                                completed = false;
                                break;
                            case 17: {
                                completed = false;
                                GameTables2.levels[5] = GameTables2.levels[slot];
                                break;
                            }
                        }
                        save();
                    }
                }
                // Reached on every call while in state 4, whether or not a key is pressed.
                save();
            } break;
        }
    }

    /**
     * Serialises the purchase state into record 1 of the "sms" store, creating the store if
     * needed. The order is smsStage, smsLevel, maxLevelLifted, smsItem, smsUnlock, maxLevel, then
     * each flag as one byte and each level counter as a 4-byte int; load() must read in that
     * order. write() keeps only the low 8 bits, so smsStage, smsLevel and maxLevel must stay in 0
     * to 255 (maxLevel 98 fits). An IOException is printed and the partial buffer is still stored;
     * record-store errors other than a full store are dropped silently.
     */
    public static void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms",  true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.write(GameState.smsStage);
                dos.write(GameState.smsLevel);
                dos.writeBoolean(Hero.maxLevelLifted);
                dos.writeByte(GameState.smsItem);
                dos.writeBoolean(GameState.smsUnlock);
                dos.write(Hero.maxLevel);
                for (int k = 0; k < flags.length; k++) {
                    dos.writeBoolean(flags[k]);
                }
                for (int k = 0; k < GameTables2.levels.length; k++) {
                    dos.writeInt(GameTables2.levels[k]);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            byte[] data = baos.toByteArray();
            // The first save adds the record, which gets ID 1 in a new store; later saves
            // overwrite ID 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * Restores the fields written by save() from record 1, in the same order; read() yields 0 to
     * 255 and readByte a signed value. An empty store leaves every field unchanged. Any exception
     * while reading is swallowed, so fields read before the failure keep their new values and the
     * rest keep their old ones. For example, a record holding fewer counters than
     * GameTables2.levels.length fails at the first missing int.
     */
    public static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms",  true);
            if (store.getNumRecords() == 0) {
                return;
            }
            try {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                GameState.smsStage = dis.read();
                GameState.smsLevel = dis.read();
                Hero.maxLevelLifted = dis.readBoolean();
                GameState.smsItem = dis.readByte();
                GameState.smsUnlock = dis.readBoolean();
                Hero.maxLevel = dis.read();
                for (int k = 0; k < flags.length; k++) {
                    flags[k] = dis.readBoolean();
                }
                for (int k = 0; k < GameTables2.levels.length; k++) {
                    GameTables2.levels[k] = dis.readInt();
                }
            }
            catch (Exception e) {}
            store.closeRecordStore();
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the screen to black and draws the current state in white unless changed. Softkey
     * labels use anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), centred lines use 33
     * (BOTTOM|HCENTER), and wrapped characters use 20 (TOP|LEFT).
     */
    public static void paint(Graphics g) {
        g.setClip(0, 0, FontHolder.screenW, FontHolder.screenH);
        g.setColor(0);
        g.fillRect(0, 0, FontHolder.screenW, FontHolder.screenH);
        g.setColor(0xFFFFFF);
        switch (state) {
            case 0: {
                int a;
                // Characters per line, taking every character as wide as the measured glyph; e.g.
                // a 176-pixel screen with 12-pixel glyphs gives (176 - 4) / 12 = 14.
                int width = (FontHolder.screenW - 4) / FontHolder.font.charWidth('\u60c5');
                int line = 0;
                // The slot's full prompt is shown until a message is counted; after that, a fixed
                // follow-up text replaces it.
                String message = GameTables2.levels[slot] == 0 ? messages[slot] : "\u53d1\u9001\u7b2c2\u6761\u3002(\u5df2\u53d1\u90011\u6761,\u51712\u6761,1\u5143/\u6761,\u5408\u8ba12\u5143.)";
                int startColorIndex = 0;
                int endColorIndex = 0;
                switch (GameTables2.state) {
                    case 1: 
                    case 3: {
                        if (GameTables2.levels[slot] != 0) break;
                        message = new StringBuffer(String.valueOf(message.substring(0, message.indexOf("\u53ef")))).append("\u77ed\u4fe1\u70b9\u64ad\u770b\u6e38\u620f\u79d8\u6280,").append(message.substring(message.indexOf("\u53ef"))).toString();
                        startColorIndex = message.indexOf("\u77ed");
                        // The end index is one before the marker, which is the last character of
                        // the inserted phrase, so the highlight range includes both ends.
                        endColorIndex = message.indexOf("\u53ef") - 1;
                    } break;
                }
                // For slot 1 when the level cap is in the way, a fixed notice replaces the prompt
                // and only the right softkey is drawn, since update() refuses the send in that
                // case.
                if (Hero.party[0][0].stats[0] + 3 > Hero.maxLevel && slot == 1) {
                    message = "\u5373\u5c06\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff0c\u65e0\u6cd5\u8d2d\u4e70\u7b49\u7ea7,\u8bf7\u5148\u5230\u5546\u57ce\u4e2d\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650\u3002";
                    for (a = 0; a < message.length(); ++a) {
                        // A new line starts at every multiple of width after the first character,
                        // and each line sits the font height plus 1 pixel lower.
                        if (a % width == 0 && a != 0) {
                            ++line;
                        }
                        g.drawChar(message.charAt(a), 2 + a % width * FontHolder.font.charWidth('\u60c5'), 1 + line * (FontHolder.font.getHeight() + 1), 20);
                    }
                    g.drawString("\u8fd4\u56de", FontHolder.screenW, FontHolder.screenH, 40);
                    break;
                }
                for (a = 0; a < message.length(); ++a) {
                    if (a % width == 0 && a != 0) {
                        ++line;
                    }
                    if (GameTables2.state == 1 || GameTables2.state == 3) {
                        if (GameTables2.levels[slot] == 0) {
                            // The colour is chosen for each character, so only indices
                            // startColorIndex through endColorIndex are red.
                            g.setColor(a >= startColorIndex && a <= endColorIndex ? 0xFF0000 : 0xFFFFFF);
                        }
                    }
                    g.drawChar(message.charAt(a), 2 + a % width * FontHolder.font.charWidth('\u60c5'), 1 + line * (FontHolder.font.getHeight() + 1), 20);
                }
                g.drawString("\u786e\u5b9a", 0, FontHolder.screenH, 36);
                g.drawString("\u53d6\u6d88", FontHolder.screenW, FontHolder.screenH, 40);
            } break;
            case 1: {
                g.drawString("\u53d1\u9001\u4e2d.....", FontHolder.screenW / 2, FontHolder.screenH / 2, 33);
                break;
            }
            case 2: {
                g.drawString("\u53d1\u9001\u5931\u8d25!\u8bf7\u91cd\u8bd5!", FontHolder.screenW / 2, FontHolder.screenH / 2, 33);
                g.drawString("\u91cd\u8bd5", 0, FontHolder.screenH, 36);
                g.drawString("\u8fd4\u56de", FontHolder.screenW, FontHolder.screenH, 40);
                break;
            }
            case 4: {
                // While more messages are needed, a progress text and only the left softkey are
                // drawn; update() in state 4 then starts the next send on key 16389.
                if (GameTables2.weights[slot] > GameTables2.levels[slot]) {
                    g.setColor(0xFFFFFF);
                    g.drawString("\u53d1\u9001\u6210\u529f,\u8fd8\u97001\u6761!", FontHolder.screenW / 2, FontHolder.screenH / 2, 33);
                    g.drawString("\u786e\u5b9a\u952e\u53d1\u9001!", FontHolder.screenW / 2, FontHolder.screenH / 2 + 25, 33);
                    g.drawString("\u7ee7\u7eed", 0, FontHolder.screenH, 36);
                    break;
                }
                g.setColor(0xFFFFFF);
                g.drawString("\u8d2d\u4e70\u6210\u529f!", FontHolder.screenW / 2, FontHolder.screenH / 2, 33);
                g.drawString("\u786e\u5b9a\u952e\u7ee7\u7eed\u6e38\u620f!", FontHolder.screenW / 2, FontHolder.screenH / 2 + 25, 33);
                g.drawString("\u7ee7\u7eed", 0, FontHolder.screenH, 36);
                g.setColor(0xFF0000);
                g.drawString("\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f!", FontHolder.screenW / 2, FontHolder.screenH / 2 + 50, 33);
            }
        }
    }
}
