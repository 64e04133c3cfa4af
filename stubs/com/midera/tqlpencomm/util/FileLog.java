// Stand-in for the pen SDK's FileLog (com.midera.tqlpencomm.util), which no registry serves: appends
// a line of text to a file in a folder; a file that cannot be written is skipped.
package com.midera.tqlpencomm.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileLog {
    public static void write(String text, String dir, String fileName) {
        File file = new File(dir, fileName);
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(text);
            writer.write('\n');
        } catch (IOException e) {
            Log.w("FileLog", "cannot write " + file + ": " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
