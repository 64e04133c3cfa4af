/*
 * Keeps the current group context in one GroupSession singleton: ids, name, type, org type,
 * manager and commend flags, logo and view type. Every static method forwards to the instance
 * returned by getInstance, so writers and readers anywhere in the process see the same values.
 * setGroupInfo replaces all nine context fields at once, while setCommend changes only the commend
 * flag.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.ui.base.GroupSessionHolder;

public class GroupSessionFacade {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private GroupSessionFacade() {
    }

    /**
     * Private nested implementation; outside code reaches it only as a GroupSessionHolder through
     * getInstance.
     */
    private static class GroupSession implements GroupSessionHolder {

        /**
         * Created when GroupSession is initialized, which the JVM does once, on the first
         * getInstance call. This gives a single instance without explicit locking.
         */
        private static final GroupSessionHolder sInstance = new GroupSession();

        /** 上级Id */
        private String parentId;

        /** 群组号 */
        private String groupNumber;

        /** 群组类型 */
        private String groupType;

        /** 群组名称 */
        private String groupName;

        //群组id
        private String groupId;

        /** 组织类型 */
        private String orgType;

        /** 是否是管理员 */
        private boolean isManager;

        /**
         * logo and viewType are written by setGroupInfo, but this class has no getter for either.
         */
        private String logo;

        /**
         * Kept apart from setGroupInfo, so a new setGroupInfo call leaves the previous commend
         * value in place.
         */
        private boolean isCommend;

        private String viewType;

        @Override
        public String getParentId() {
            return parentId;
        }

        @Override
        public String getGroupType() {
            return groupType;
        }

        @Override
        public String getGroupName() {
            return groupName;
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public String getGroupNumber() {
            return groupNumber;
        }

        @Override
        public String getOrgType() {
            return orgType;
        }

        @Override
        public boolean isManager() {
            return isManager;
        }

        /**
         * Overwrites every one of the nine fields. A null argument therefore clears that field
         * rather than keeping its old value, and isCommend is left untouched.
         */
        @Override
        public void setGroupInfo(String parentId, String groupNumber, String groupType,
                                 String groupName, String groupId, String orgType, String viewType,
                                 String logo, boolean isManager) {
            this.parentId = parentId;
            this.groupNumber = groupNumber;
            this.groupType = groupType;
            this.groupName = groupName;
            this.groupId = groupId;
            this.orgType = orgType;
            this.viewType = viewType;
            this.logo = logo;
            this.isManager = isManager;
        }

        @Override
        public boolean isCommend() {
            return isCommend;
        }

        @Override
        public void setCommend(boolean isCommend) {
            this.isCommend = isCommend;
        }
    }

    public static String getParentId() {
        return getInstance().getParentId();
    }


    public static String getGroupType() {
        return getInstance().getGroupType();
    }

    public static String getGroupName() {
        return getInstance().getGroupName();
    }

    public static String getGroupId() {
        return getInstance().getGroupId();
    }

    public static String getGroupNumber() {
        return getInstance().getGroupNumber();
    }

    public static String getOrgType() {
        return getInstance().getOrgType();
    }

    public static  boolean isManager() {
        return getInstance().isManager();
    }

    public static void setGroupInfo(String parentId, String groupNumber, String groupType,
                                    String groupName, String groupId, String orgType, String viewType,
                                    String logo, boolean isManager) {
        getInstance().setGroupInfo(parentId, groupNumber, groupType, groupName, groupId, orgType, viewType,
                logo, isManager);
    }

    public static void setCommend(boolean isCommend) {
        getInstance().setCommend(isCommend);
    }

    public static boolean isCommend() {
        return getInstance().isCommend();
    }

    /**
     * Returns the same holder on every call, so state written through it is what the static
     * getters read.
     */
    public static GroupSessionHolder getInstance() {
        return GroupSession.sInstance;
    }
}
