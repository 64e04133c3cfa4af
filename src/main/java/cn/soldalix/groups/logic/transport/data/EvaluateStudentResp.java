/*
 * Response payload for a student evaluation query. It holds a list of StudentInfo rows read
 * through getDatas, plus public lists of summary rows and metadata entries.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class EvaluateStudentResp extends BaseResp {
    private List<StudentInfo> datas;
    public List<StudentInfo> summarys;
    public List<MetaData> metaDatas;

    public List<StudentInfo> getDatas() {
        return this.datas;
    }
    public static class StudentInfo extends BaseData{
        private String avatar;
        private String name;
        private String type;
        /**
         * Boxed Long, so getUserId returns null rather than zero when no id is present.
         */
        private Long userId;
        private String groupId;
        /**
         * Public and boxed, so it is null when the payload omits it, and callers must check before
         * unboxing.
         */
        public Integer count;
        private String data;
        private String status;

        public String getStatus() {
            return status;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getType() {
            return type;
        }

        public Long getUserId() {
            return userId;
        }

        public void setName(String name){
            this.name=name;
        }
        public String getName(){
            return this.name;
        }
    }

}
