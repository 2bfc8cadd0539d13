/*
 * Holds a photo path and an enabled flag; the path can be set but has no getter.
 */
package com.lordavia.avatarmaker.imaging;

public class PhotoInfo {
    private String path;
    private boolean enabled;
    public void setPath(String path){
        this.path=path;
    }
    public void setEnabled(boolean enabled){
        this.enabled=enabled;
    }
    public boolean isEnabled(){
        return enabled;
    }
}
