package cn.soldalix.groups.utils;

/**
 * The converter used on older systems; it splits text the same way as {@link TextConverter}.
 */
public class LegacyTextConverter extends TextConverter {

    private static LegacyTextConverter instance;

    public static synchronized LegacyTextConverter getInstance() {
        if (instance == null) {
            instance = new LegacyTextConverter();
        }
        return instance;
    }
}
