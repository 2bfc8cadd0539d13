package com.lordavia.avatarmaker.frames;

/**
 * Three parallel groups of six integer ids; indexes line up across the groups.
 */
public class FrameIds {

    public static int[] frameIdsFirst = new int[]{
            2130837675, 2130837677, 2130837679,
            2130837681, 2130837683, 2130837685};
    public static int[] frameIdsSecond = new
            int[]{2130837676, 2130837678,
            2130837680, 2130837682,
            2130837684, 2130837686};
    public static int[] frameIdsThird = new
            int[]{2130837687, 2130837688,
            2130837689, 2130837690,
            2130837691, 2130837692};

}
