// Stand-in for the Hanvon handwriting cloud SDK's HWCloudManager (com.hanvon), which no registry
// serves. No recognition service is here: every request answers with a failure code and no result,
// in the JSON form the callers read ({"code": ..., "result": ...}).
package com.hanvon;

import android.content.Context;

public class HWCloudManager {
    /** The code answered: the recognition service is not available. */
    public static final String CODE_NOT_AVAILABLE = "-1";

    private final String appKey;

    public HWCloudManager(Context context, String appKey) {
        this.appKey = appKey;
    }

    /** Recognises a line of handwriting (type, language, stroke points); here always fails. */
    public String handLineLanguage(String type, String language, String strokes) {
        return "{\"code\":\"" + CODE_NOT_AVAILABLE + "\",\"result\":\"\"}";
    }
}
