/*
 * Boolean flag object for full-screen state; the setter returns the same instance so it can be
 * created and set in one expression.
 */
package cn.soldalix.groups.logic.transport.data;

public class FullScreenFlag {
    private boolean isFullScreen;

    /**
     * Returns this, so new FullScreenFlag().setFullScreen(true) yields the configured flag
     * directly.
     */
    public FullScreenFlag setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        return this;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }
}
