/*
 * Two nested parameter holders hang off a response object that extends BaseResp, and each is
 * filled only through setters. The enclosing class stores one OpenParams and one AllotParams, and
 * nothing in this file reads any field back.
 */
package cn.soldalix.groups.logic.transport.data;

public class AllotData extends BaseResp {
    /**
     * Set through setOpen. The code here never reads it.
     */
    private OpenParams open;
    private AllotParams userAllot;

    public void setOpen(OpenParams open) {
        this.open = open;
    }

    public void setUserAllot(AllotParams userAllot) {
        this.userAllot = userAllot;
    }

    /**
     * Seven string fields, all set one at a time. The identifier keys are spelled in lower case
     * (schoolid, groupid, userid), while AllotParams uses camel case for similar keys.
     */
    public static class OpenParams {
        private String begin;
        private String end;
        private String schoolid;
        private String groupid;
        private String userid;
        private String helpid;
        private String witnessid;

        public void setBegin(String begin) {
            this.begin = begin;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public void setGroupid(String groupid) {
            this.groupid = groupid;
        }

        public void setHelpid(String helpid) {
            this.helpid = helpid;
        }

        public void setSchoolid(String schoolid) {
            this.schoolid = schoolid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setWitnessid(String witnessid) {
            this.witnessid = witnessid;
        }
    }

    /**
     * Spells its keys groupId and userId in camel case and adds id and msgid. Any serializer that
     * works by field name emits these exact spellings.
     */
    public static class AllotParams {
        private String groupId;
        private String id;
        private String msgid;
        private String userId;

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setMsgid(String msgid) {
            this.msgid = msgid;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }


    }

}
