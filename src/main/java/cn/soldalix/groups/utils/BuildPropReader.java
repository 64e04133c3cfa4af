/*
 * Loads build.prop from the system root directory into a Properties table and answers lookups with
 * a caller-supplied default. Each getInstance call opens and parses the file again, and nothing is
 * cached.
 */
package cn.soldalix.groups.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取build.prop文件
 */
public class BuildPropReader {

    private final Properties props;

    /**
     * A failure to open or parse the file propagates as IOException. An error while closing is
     * ignored.
     */
    private BuildPropReader() throws IOException {
        props = new Properties();
        InputStream is = null;
        try {
            is = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
            props.load(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }
    }

    public static BuildPropReader getInstance() throws IOException {
        return new BuildPropReader();
    }

    public String getProperty(String name, String defaultValue) {
        return props.getProperty(name, defaultValue);
    }
}
