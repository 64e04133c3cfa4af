package cn.soldalix.oem.acvtivity;

import cn.soldalix.groups.ui.Main;

/**
 * The home screen in the operator's new style: the main screen, whose pages (apps, members,
 * notifications) go back to the group menu on the left instead of closing.
 */
public class CMCCNewStyleActivity extends Main {

    /**
     * Opens the left menu with the groups.
     */
    public void openLeftMenu() {
        enableNfcForeground();
    }
}
