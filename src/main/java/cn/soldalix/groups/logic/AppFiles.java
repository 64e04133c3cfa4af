/*
 * Builds File handles by name: dataFile resolves under MGApp.getAudioDir() and cacheFile under
 * MGApp.getWelcomeCoverDir(); nothing is created on disk.
 */
package cn.soldalix.groups.logic;

import cn.soldalix.groups.MGApp;

import java.io.File;

public class AppFiles {

    public static File dataFile(String name) {
        return new File(MGApp.getAudioDir(), name);
    }

    public static File cacheFile(String name) {
        return new File(MGApp.getWelcomeCoverDir(), name);
    }
}
