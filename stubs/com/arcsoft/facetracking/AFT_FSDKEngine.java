// Stand-in for ArcSoft face tracking's AFT_FSDKEngine (com.arcsoft.facetracking), which no registry
// serves (its engine is native and licensed). Initialising always fails with MERR_NO_ENGINE, so the
// callers drop it and use the camera's own face detection; detection finds no face.
package com.arcsoft.facetracking;

import java.util.List;

public class AFT_FSDKEngine {
    public static final int CP_PAF_NV21 = 0x802;
    public static final int AFT_OPF_0_HIGHER_EXT = 5;

    public AFT_FSDKError AFT_FSDK_InitialFaceEngine(String appId, String sdkKey, int orientPriority, int scale, int maxFaceNum) {
        return new AFT_FSDKError(AFT_FSDKError.MERR_NO_ENGINE);
    }

    public AFT_FSDKError AFT_FSDK_FaceFeatureDetect(byte[] data, int width, int height, int format, List<AFT_FSDKFace> faces) {
        return new AFT_FSDKError(AFT_FSDKError.MERR_NO_ENGINE);
    }

    public AFT_FSDKError AFT_FSDK_UninitialFaceEngine() {
        return new AFT_FSDKError(AFT_FSDKError.MOK);
    }
}
