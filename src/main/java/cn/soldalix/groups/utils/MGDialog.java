package cn.soldalix.groups.utils;

/**
 * A message dialog whose message can be given as a string resource.
 */
public interface MGDialog extends MessageDialog {

    default void setMessageRes(int resId) {
        setMaxProgress(resId);
    }
}
