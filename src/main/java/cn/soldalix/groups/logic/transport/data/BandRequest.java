package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

public class BandRequest extends BaseResp {

    public String groupId;

    public CardInfo card;

    public static class CardInfo {

        public String id;

        public String status;
    }


    public static class SportRecord {

        public Long userId;

        public Integer step;

        public Double calorie;

        public String heartRate;

        public Double kilometre;
    }

    public static class BindResult implements Serializable, MultiItemEntity {

        public Long    id;

        public String  userBindId;

        public String  type;

        public String  name;

        public String  macAddress;

        public Long    schoolId;

        public String  descrition;

        public String  status;

        public String  cardType;

        public String  userType;

        public Long    userId; //终端绑定的用户的userId

        public String  studentNumber; //终端绑定的用户的学号

        public String  schoolName; //学校名称

        public String  version;  //当前版本

        public String  isUpdate; //是否有版本更新

        public BandUser info;  //用户信息

        public String  avatar;

        public Integer  count;

        public String  cardId;

        public Integer  itemType;

        /**
         * If you want {@link MultiItemEntity} working normally,
         * you need provide a field called itemType, and make sure it is not final!
         */


        @Override
        public int getItemType() {
            // A null itemType maps to view type 0.
            return itemType == null ? 0 : itemType;
        }

        public List<VPenBookData.VPenBook> vPenBooks;
    }

    public static class BandUser {

        public String id;

        public String  name;

        /**
         * Primitive int, so it reads 0 when absent, unlike the boxed fields around it.
         */
        public int age;

        public Integer sex;

        public String birthDay;

        public Integer weight;

        public Integer height;

        public List<GroupRelationInfo.School> schools;
    }

    public static class AppVersion {

        public Long id;

        public String projectName;

        public String currentVersion;

        public String buildCount;

        public String clientType;

        public String clientOSVersion;

        public String downLoadUrl;

        public String fileSize;

        /**
         * Boxed Boolean; null when absent.
         */
        public Boolean appStoreVersion;

    }


    public BindResult  vdevice;
    public List<SportRecord>  details;
    public AppVersion  version;
}
