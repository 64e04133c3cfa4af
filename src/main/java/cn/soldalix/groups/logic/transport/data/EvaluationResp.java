/*
 * Evaluation response built from nested public records: EvaluationItem forms a tree through childs
 * and is reused for appraisals, teacher comments and per-subject result items, while LevelInfo
 * pairs a level category id with its name. The outer response carries a title, categories, a flat
 * item list, one SubjectResult, an auth flag and method metadata.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 得到评语 返回参数实体类<br>
 * <p>
 */

public class EvaluationResp extends BaseResp {

    public static class EvaluationItem{
        public Long id;
        public Integer sort;
        public Long categoryId;
        public Long parentId;
        public String name;
        public String groupId;
        public String type;
        public String userId;

        // 参评可编辑状态在这里改值
        public String value;

        // studentSubjectResults 特有字段
        public String score;   // 只有 studentSubjectResults 时才有score这个值
        public String teacherComments;

        public Long extension; // 类型
        public String remark;

        /**
         * Children are of the same type, so the tree can nest to any depth.
         */
        public List<EvaluationItem> childs;

        public String categoryJson;

        public Long levelCategoryId;  //学业表现中 层级标签id 需要根据这个id和userId找到层级标签并显示
    }

    public static class LevelInfo {
        public Long levelCategoryId;
        public String levelName;
    }

    public static class AppraisalInfo {
        public List<EvaluationItem> appraisals;
        public EvaluationItem comments;   //老师评语 和 老师读音（在items中）
    }

    public static class SubjectResult {
        public String subjectName;
        public String userId;
        public String userName;
        public String subjectId;
        public String teacherComments;

        public List<EvaluationItem> items;
    }


    public String title;
    public List<CategoryResp.Category> categorys;
    public List<EvaluationItem> items;
    public SubjectResult result;
    /**
     * Primitive boolean, so it defaults to false until set.
     */
    public boolean hasAuth;
    public MetaData methodMeta;

}
