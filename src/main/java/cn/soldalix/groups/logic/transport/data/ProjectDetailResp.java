/*
 * Project detail response with single and list forms of projects, items and item answers, plus an
 * editable flag. Items nest their options and the filled-in answer, and answers are also returned
 * flat in results. All fields are public with no methods.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class ProjectDetailResp extends BaseResp {

    /**
     * Singular and list fields sit side by side, so a response may fill one form, the other or
     * both; callers must check which is non-null.
     */
    public Project project;

    public List<Project> projects;

    public ProjectItem item;

    public List<ProjectItem> items;

    public List<ItemAnswer> results;

    /**
     * Boolean wrapper, so a missing value is null and must be checked before unboxing.
     */
    public Boolean editAble;

    /**
     * Identifiers mix types: id is an Integer while schoolId and childCount are Strings.
     */
    public static class Project {

        //标题
        public String name;

        //描述
        public String description;

        //状态
        public String status;

        //创建时间
        public String createTime;

        //修改时间
        public String modifyTime;

        //项目ID
        public Integer id;

        //学校ID
        public String schoolId;

        //核验人数
        public String childCount;
    }

    /**
     * One question in a project. isRequired and projectId are primitives, so an absent value reads
     * as 0.
     */
    public static class ProjectItem {

        //题目内容
        public String name;

        //题目描述
        public String description;

        //题目状态
        public String status;

        //题目类型
        public String type;

        //题目类型中文
        public String typeName;

        //题目创建时间
        public String createTime;

        //题目修改时间
        public String modifyTime;

        //题目备注
        public String remark;

        //题目ID
        public Long id;

        //是否必填
        public int isRequired;

        //题目所属的核验项目ID
        public int projectId;

        //题目选择项列表
        public List<ItemOption> options;

        //填写答案
        public ItemResult result;

        /**
         * Option ids are Long while itemId and projectId are Integer, so comparing them with
         * ProjectItem ids needs a widening conversion.
         */
        public static class ItemOption {

            //选择项状态
            public String status;

            //选择项内容
            public String content;

            //选择项创建时间
            public String createTime;

            //选择项修改时间
            public String modifyTime;

            //选择项ID
            public Long id;

            //问题ID
            public Integer itemId;

            //选择项所属的项目ID
            public Integer projectId;
        }

        /**
         * The recorded answer for an item; optionId points to a chosen option and content holds
         * free text. Here schoolId is an Integer, while Project holds it as a String.
         */
        public static class ItemResult {

            //答案内容
            public String content;

            //创建时间
            public String createTime;

            //修改时间
            public String modifyTime;

            //答案ID
            public Long id;

            //问题ID
            public Integer itemId;

            //选择项ID
            public Long optionId;

            //项目ID
            public Integer projectId;

            //学校ID
            public Integer schoolId;
        }

    }

    /**
     * Flat answer record linking project, item type, item and option by id, with any free-text
     * content and the school id as a String.
     */
    public static class ItemAnswer {

        //结果ID
        public Long id;

        //项目ID
        public Integer projectId;

        //题目类型
        public String itemType;

        //题目ID
        public Long itemId;

        //选择项ID
        public Long optionId;

        //内容记录
        public String content;

        //学校ID
        public String schoolId;

    }

}
