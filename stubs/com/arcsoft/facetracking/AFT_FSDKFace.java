// Stand-in for ArcSoft face tracking's AFT_FSDKFace (com.arcsoft.facetracking): a tracked face's box.
package com.arcsoft.facetracking;

import android.graphics.Rect;

public class AFT_FSDKFace {
    private final Rect rect;
    private final int degree;

    public AFT_FSDKFace(Rect rect, int degree) {
        this.rect = rect;
        this.degree = degree;
    }

    public Rect getRect() {
        return rect;
    }

    public int getDegree() {
        return degree;
    }
}
