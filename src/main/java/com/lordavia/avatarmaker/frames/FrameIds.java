package com.lordavia.avatarmaker.frames;

/**
 * The six choices of the mask grid as three parallel groups of drawable ids: the overlay drawn
 * over the photo, the face shape the cutout is cut with, and the grid's thumbnail. Indexes line up
 * across the groups.
 */
public class FrameIds {

    public static int[] maskIds = new int[]{
            2130837675, 2130837677, 2130837679,
            2130837681, 2130837683, 2130837685};
    public static int[] faceMaskIds = new
            int[]{2130837676, 2130837678,
            2130837680, 2130837682,
            2130837684, 2130837686};
    public static int[] thumbIds = new
            int[]{2130837687, 2130837688,
            2130837689, 2130837690,
            2130837691, 2130837692};

}
