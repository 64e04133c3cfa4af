package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class VLockerBoxAllotsResp extends BaseResp {
    private List<Allot> allots;
    private VLockerBoxsResp.Box box;
    public Allot storageDepositAllot;
    public List<Allot> storageDepositAllots;
    public Allot storageEquipmentAllot;
    public List<Allot> storageEquipmentAllots;

    public List<Allot> getAllots() {
        return allots;
    }

    public VLockerBoxsResp.Box getBox() {
        return box;
    }

    public void setAllots(List<Allot> allots) {
        this.allots = allots;
    }

    public static class Allot implements Serializable {
        public String boxStatus;
        public String boxcode;
        public Integer boxnum;
        public Long categoryId;
        private String gname;
        private String groupId;
        public Long id;
        public String name;
        public Boolean readonly;
        private Long schoolId;
        private String status;
        private String uname;
        private Long userId;
        public String value;

        public Integer getBoxnum() {
            return boxnum;
        }

        public String getGname() {
            return gname;
        }

        public String getUname() {
            return uname;
        }

        public Long getUserId() {
            return userId;
        }

        public void setBoxcode(String boxcode) {
            this.boxcode = boxcode;
        }

        public void setBoxnum(Integer boxnum) {
            this.boxnum = boxnum;
        }

        public void setGname(String gname) {
            this.gname = gname;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setSchoolId(Long schoolId) {
            this.schoolId = schoolId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setUname(String uname) {
            this.uname = uname;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

    }
}
