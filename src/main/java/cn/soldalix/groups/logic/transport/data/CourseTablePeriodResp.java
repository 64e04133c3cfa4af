package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseTablePeriodResp extends BaseResp {
    public ArrayList<Data> datas;

    public static class Data implements Serializable {
        public String count;
        public String endTime;
        public String name;
        public String startTime;
    }
}
