/*
 * Response that carries a list of places, a single place, or both, each a plain Place record with
 * public fields and no logic.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 场馆
 */
public class PlacesResp extends BaseResp {
    public static class Place implements Serializable {
        public Long id;
        public String groupId;
        public String groupName;//: 群名
        public String name;//:地址名称
        public String type;//: 类型
        public String status;//:状态
        public Long cid;//: 课群id
        public String cname;//:课群名称
        public Long schoolId;
        public String createTime;//: 创建时间
        public String modifyTime;// : 修改时间
        public String floorName;
    }

    /**
     * places and place are independent; nothing here ties one to the other or requires either to
     * be filled.
     */
    public ArrayList<Place> places;

    public Place place;
}
