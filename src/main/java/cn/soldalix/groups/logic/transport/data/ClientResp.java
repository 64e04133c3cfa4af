/*
 * Response that adds client, contact and activity-ratio data to a group response, and lets the
 * client list take the place of the inherited group list when it is present.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class ClientResp extends GroupResp {
    private List<GroupInfo> clients;
    private List<ContactInfo> contacts;
    private ActivityRatio activityRatio;

    @Override
    public List<GroupInfo> getGroups() {
        // Only a null clients list falls back to the inherited groups; an empty list is returned
        // as is, so an empty clients array hides any groups.
        return clients == null ? super.getGroups() : clients;
    }

    public ActivityRatio getActivityRatio() {
        return activityRatio;
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing ClientResp; activation has
     * no getter and is read by no method here.
     */
    public class ActivityRatio {
        private String allActive;
        private String lastWeekActive;
        private String activation;

        public String getAllActive() {
            return allActive;
        }

        public String getLastWeekActive() {
            return lastWeekActive;
        }
    }

}
