package com.lordavia.avatarmaker.imaging;

/**
 * One entry of the picture list: a saved picture's path, or an ad row.
 */
public class PicItem {
    private String path;
    private boolean ad;

    /**
     * Leaves path null and ad false; setAd(true) marks an ad row.
     */
    public PicItem() {
    }

    public PicItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }
}
