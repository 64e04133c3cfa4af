/*
 * Sign-in response holding a list of records, each with sign-in and sign-out address and time as
 * strings. Everything is read through getters only.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SignInData extends BaseResp {

    private List<SignRecord> signs;

    public List<SignRecord> getSigns() {
        return signs;
    }

    /**
     * Non-static inner class, so building one in Java needs an enclosing SignInData.
     */
    public class SignRecord {
        private String signInAddress;
        private String signInTime;
        private String signOutAddress;
        private String signOutTime;

        public String getSignInAddress() {
            return signInAddress;
        }

        public String getSignInTime() {
            return signInTime;
        }

        public String getSignOutAddress() {
            return signOutAddress;
        }

        public String getSignOutTime() {
            return signOutTime;
        }
    }
}
