/*
 * Wraps a cloud handwriting engine: callers append stroke data to the public buffer, and
 * recognize() sends its text with fixed arguments and returns the engine's reply as is, while
 * decodeCodes turns comma-separated decimal character codes into text.
 */
package app.handwriting;

import android.content.Context;

public final class HandwritingRecognizer {
    private final com.hanvon.HWCloudManager engine;

    public StringBuilder buffer = new StringBuilder();

    public HandwritingRecognizer(Context context) {
        engine = new com.hanvon.HWCloudManager(context, "YOUR_HANVON_APP_KEY");
    }

    public String recognize() {
        String ret = engine.handLineLanguage("1", "chns", buffer.toString());

        return ret;
    }

    public String decodeCodes(String codes) {
        String[] codesArray = codes.split(",");
        char[] buffer = new char[codesArray.length];
        int i = 0;
        for (String code : codesArray) {
            if ("0".equals(code)) {
                buffer[i++] = ' ';
            } else {
                buffer[i++] = (char) Integer.parseInt(code);
            }
        }

        // Only the first decoded character is returned: "65,0" gives "A", and "0" alone gives a
        // space.
        return buffer.length > 0 ? String.valueOf(buffer[0]) : null;
    }
}
