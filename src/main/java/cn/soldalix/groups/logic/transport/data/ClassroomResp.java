/*
 * Response with one classroom entry: a msgId and a teamMap from string keys to Integer values.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.Map;

public class ClassroomResp extends BaseResp {

    public ClassroomInfo classroom;


    public static class ClassroomInfo {
        public String msgId;
        public Map<String, Integer> teamMap;
    }
}
