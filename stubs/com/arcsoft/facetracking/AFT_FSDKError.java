// Stand-in for ArcSoft face tracking's AFT_FSDKError (com.arcsoft.facetracking), which no registry
// serves: a result code, 0 meaning success.
package com.arcsoft.facetracking;

public class AFT_FSDKError {
    public static final int MOK = 0;
    /** The code the stand-in reports: there is no face engine here. */
    public static final int MERR_NO_ENGINE = 0x7001;

    private final int code;

    public AFT_FSDKError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
