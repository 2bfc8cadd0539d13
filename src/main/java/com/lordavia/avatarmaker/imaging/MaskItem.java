package com.lordavia.avatarmaker.imaging;

/**
 * One choice of the mask grid: the overlay drawn over the photo, the face shape the cutout is cut
 * with, and the grid's thumbnail.
 */
public class MaskItem {
    /**
     * Resource ids, and none of them can change after construction.
     */
    private int maskRes;
    private int faceMaskRes;
    private int thumbRes;

    public MaskItem(int maskRes, int faceMaskRes, int thumbRes) {
        this.maskRes = maskRes;
        this.faceMaskRes = faceMaskRes;
        this.thumbRes = thumbRes;
    }

    public int getMaskRes() {
        return maskRes;
    }

    public int getFaceMaskRes() {
        return faceMaskRes;
    }

    public int getThumbRes() {
        return thumbRes;
    }
}
