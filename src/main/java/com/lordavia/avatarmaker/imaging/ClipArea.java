/*
 * Holds a clip region as a bounding rectangle plus a path; ImageTransform clips to the path and
 * pivots its transforms on the rectangle's center.
 */
package com.lordavia.avatarmaker.imaging;

import android.graphics.Path;
import android.graphics.RectF;

public class ClipArea {
    private RectF rect;
    private Path path;
    public ClipArea(){}
    public ClipArea(RectF rect,Path path){
        this.rect=rect;
        this.path=path;
    }
    public float getCenterX(){
        return rect.centerX();
    }
    public float getCenterY(){
        return rect.centerY();
    }
    public RectF getRect(){
        return rect;
    }
    public Path getPath(){
        return path;
    }

}
