/**
 * 故事资源数据常量
 */
public interface StoryData {

    /**
     * Holds 47 distinct values in strictly ascending order, with gaps such as 39 to 41 missing
     * after 38.
     */
    public static final int[] eventIds = {
        19,20,21,22,23,24,25,26,27,28,
        29,30,31,32,33,34,35,36,37,38,
        42,43,44,45,47,50,52,56,57,58,
        59,60,65,68,75,77,80,81,82,83,
        84,85,86,87,88,89,90
    };
    /** CG图片资源路径 */
    public static final String[] cgImagePaths = {
        "/res/cg1.png", "/res/cg2.png", "/res/cg3.png"
    };
    /** 故事片段文字（用+分隔） */
    public static final String[] storyTexts = {
        "+宋朝微宗年间+昏君不顾政事+生活奢靡荒淫++朝中奸佞当道+世间百姓涂炭+中央集权四分五裂+",
        "+ ++社会矛盾蓄积重重++ ++ +朝中士兵四处烧杀抢掠++搜刮金银++无恶不作++",
        "+宋朝兵部尚书+也是四大名捕的师傅-诸葛神候+向自己的徒弟诉说目前大宋的情况+希望他们尽最大的努力+阻止这场翻天覆地的阴谋++四大名捕四处与人交谈+希望获得一些有用的情报++一场惊心动魄的阴谋破坏行动即将开始+",
        "+ +",
        "+一个神秘的组织意欲谋权篡位++招揽刺客,日月训练++用以威胁朝廷命官+企图兵不血刃的瓦解大宋政权",
        "+大宋恢复了以往的和平 ++追命和李师师一起踏上了归隐的旅途 ++他们厌倦了京城的生活++此时此刻++他们更需要一份宁静++一份安心++从此京城四大名捕只余其三+",
        "+叛贼黄玄被宋微宗判了死刑 ++追命等有功之臣得到了宋微宗的封赏 ++追命被封为镇南大将军 ++但追命经过此次事件已经身心俱疲++谢绝皇上的封赏后++追命打算与李师师一起归隐田间+",
        "+ +",
        "+ +",
        "+ +"
    };
    /**
     * Filled once, when the interface is initialized, by the static builder below; final fixes
     * only the reference, so the rows themselves stay writable by any caller.
     */
    public static final int[][] rangeTable = buildRangeTable();
    /**
     * As an interface member this static method is implicitly public, and it allocates a new table
     * on every call, separate from the one held by rangeTable.
     */
    static int[][] buildRangeTable() {
        // Always 44 rows of exactly three ints; rows 0 to 23 set only the first value and leave
        // the other two at 0.
        int[][] rt = new int[44][];
        rt[0]  = new int[]{106, 0,0};
        rt[1]  = new int[]{13, 0,0};
        rt[2]  = new int[]{108, 0,0};
        rt[3]  = new int[]{9, 0,0};
        rt[4]  = new int[]{6, 0,0};
        rt[5]  = new int[]{109, 0,0};
        rt[6]  = new int[]{11, 0,0};
        rt[7]  = new int[]{107, 0,0};
        rt[8]  = new int[]{7, 0,0};
        rt[9]  = new int[]{110, 0,0};
        rt[10] = new int[]{111, 0,0};
        rt[11] = new int[]{10, 0,0};
        rt[12] = new int[]{8, 0,0};
        rt[13] = new int[]{5, 0,0};
        rt[14] = new int[]{70, 0,0};
        rt[15] = new int[]{71, 0,0};
        rt[16] = new int[]{67, 0,0};
        rt[17] = new int[]{68, 0,0};
        rt[18] = new int[]{52, 0,0};
        rt[19] = new int[]{53, 0,0};
        rt[20] = new int[]{54, 0,0};
        rt[21] = new int[]{112, 0,0};
        rt[22] = new int[]{113, 0,0};
        rt[23] = new int[]{116, 0,0};
        // From row 24 on, the second value equals the first or exceeds it by one, as in row 26
        // with 129 and 130, and the third value is 3.
        rt[24] = new int[]{127, 127,3};
        rt[25] = new int[]{128, 128,3};
        rt[26] = new int[]{129, 130,3};
        rt[27] = new int[]{131, 132,3};
        rt[28] = new int[]{133, 133,3};
        rt[29] = new int[]{134, 135,3};
        // Rows 30 and 31 break the pattern: their third value is 1, and their first values run 137
        // then 136, the reverse of the ascending order around them.
        rt[30] = new int[]{137, 137,1};
        rt[31] = new int[]{136, 136,1};
        rt[32] = new int[]{140, 140,3};
        rt[33] = new int[]{141, 142,3};
        rt[34] = new int[]{143, 144,3};
        rt[35] = new int[]{145, 146,3};
        rt[36] = new int[]{147, 148,3};
        rt[37] = new int[]{149, 150,3};
        rt[38] = new int[]{152, 153,3};
        rt[39] = new int[]{156, 157,3};
        rt[40] = new int[]{158, 159,3};
        rt[41] = new int[]{160, 161,3};
        rt[42] = new int[]{162, 163,3};
        rt[43] = new int[]{164, 165,3};
        return rt;
    }

    /**
     * 52 entries mixing negative values, all multiples of ten except -13, with positive values
     * between 42 and 93.
     */
    public static final short[] codeTable = {-20, 42, 46, 42, 42, -30, -13, 44, -40, -50, 46, -60, 46, 43, 46, -70, -80, 43, 46, 43, 92, 93, 91, 43, -90, 48, 44, 44, 48, -100, 44, -120, -40, 43, -50, 47, -70, -40, -80, -60, 51, 50, -70, 50, 51, -90, 49, 86, 50, 87, 51, 88};
    public static final short[] npcSteps = buildNpcSteps();
    static short[] buildNpcSteps() {
        // Index 0 is never assigned, so it keeps Java's default 0; six slots hold -1 and the rest
        // small positive values, giving the same 13-entry length as playerSteps.
        final short[] table = new short[13];
        table[1] = -1;
        table[2] = -1;
        table[3] = 1;
        table[4] = 3;
        table[5] = 4;
        table[6] = -1;
        table[7] = -1;
        table[8] = -1;
        table[9] = -1;
        // Indices 10 to 12 hold values that are each exactly four less than their index.
        table[10] = 6;
        table[11] = 7;
        table[12] = 8;
        return table;
    }

    public static final short[] npcStates = buildNpcStates();
    static short[] buildNpcStates() {
        // Nine rows of five shorts; only offsets 0 to 2 of a row are ever set, so offsets 3 and 4
        // always read 0, as does any skipped slot such as index 17, making row 3 {4, 11, 0, 0, 0}.
        final short[] table = new short[45];
        table[0] = 2;
        table[1] = 8;
        table[2] = -1;
        table[5] = 3;
        table[6] = 9;
        table[7] = 2;
        table[10] = 3;
        table[11] = 8;
        table[12] = -1;
        table[15] = 4;
        table[16] = 11;
        table[20] = 5;
        table[21] = 13;
        table[22] = 5;
        table[25] = 5;
        table[26] = 14;
        table[27] = -1;
        table[30] = 27;
        table[31] = 4;
        table[32] = -1;
        table[35] = 27;
        table[37] = -1;
        table[40] = 27;
        table[41] = 8;
        table[42] = -1;
        return table;
    }

    /**
     * 13 entries, the same length as npcSteps; 4097 is the only value outside the small range.
     */
    public static final short[] playerSteps = {2, 3, 4, 5, 6, 7, 1, 10, 4097, 11, 12, 13, 14};
    public static final short[] playerStates = buildPlayerStates();
    static short[] buildPlayerStates() {
        // Same 5-short row layout as npcStates but with 15 rows; its last three rows
        // (offsets 60-74) repeat the last three rows of npcStates exactly.
        final short[] table = new short[75];
        // Rows 0 and 1 keep most slots at the default: row 0 is {1, 0, -1, 0, 0} and row 1 is {0,
        // 0, -1, 0, 0}, because index 7 is the only slot set for it.
        table[0] = 1;
        table[2] = -1;
        table[7] = -1;
        // Offsets 3 and 4 of every row are never assigned here either, and the first values of the
        // 15 rows lie between 0 and 27.
        table[10] = 2;
        table[11] = 8;
        table[12] = -1;
        table[15] = 4;
        table[16] = 14;
        table[17] = 9;
        table[20] = 3;
        table[21] = 10;
        table[22] = 8;
        table[25] = 3;
        table[26] = 9;
        table[27] = 8;
        table[30] = 17;
        table[31] = 11;
        table[32] = 2;
        table[35] = 26;
        table[36] = 13;
        table[37] = -1;
        table[40] = 3;
        table[41] = 8;
        table[42] = -1;
        table[45] = 4;
        table[46] = 8;
        table[47] = -1;
        table[50] = 5;
        table[51] = 14;
        table[52] = 2;
        table[55] = 17;
        table[56] = 12;
        table[57] = 2;
        table[60] = 27;
        table[61] = 4;
        table[62] = -1;
        table[65] = 27;
        table[67] = -1;
        table[70] = 27;
        table[71] = 8;
        table[72] = -1;
        return table;
    }
}
