/*
 * Response listing members in named, typed groups: datas holds MemberGroup entries and each
 * MemberGroup holds its own datas list of Member entries, giving a two-level list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GroupMemberData extends BaseResp {

    private List<MemberGroup> datas;

    public List<MemberGroup> getDatas() {
        return datas;
    }


    public class MemberGroup {
        private String name;
        private String type;
        private List<Member> datas;

        public List<Member> getDatas() {
            return datas;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * userId and groupId are filled from JSON but not exposed by getters.
     */
    public class Member {
        private Long userId;
        private String name;
        private String avatar;
        private String groupId;
        /**
         * A free-form string per member, returned as is by getData.
         */
        private String data;

        public String getAvatar() {
            return avatar;
        }

        public String getData() {
            return data;
        }

        public String getName() {
            return name;
        }
    }
}
