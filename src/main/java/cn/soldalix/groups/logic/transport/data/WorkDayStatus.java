package cn.soldalix.groups.logic.transport.data;

/**
 * 工作日志返回参数实体类
 */
@SuppressWarnings("all")
public class WorkDayStatus extends BaseResp {

    public String workDate; // 密文
    public String localPrincipalName;
    public String principalName;
    public String principalPhone;
    public String localPrincipalPhone;

    public String evaluateStr; // 评论 需要解密
    public String status;    // 1: 还未填写 等待老师点评中...（灰）   2：老师 已点评  (绿)

    /**
     * Every code field here is a String, so compare against "0" or "2", not against ints.
     */
    public String dayCode;  //是否是工作日的状态状态码  0未点评  1未点评职工请假  2已点评  3已点评职工请假 4 学校无服务人员工作5学校无服务人员工作奖励6教育局调休 （status和code同）

    public String refuseCode; // 不更改评价代码
    public String starLevel;  // 星级 显示值 0 1 2 3 4 5
    public String evaluateStr2by; //拒绝理由
    public String starLevel2by;

    public String remarks;// 备注
    public String description;
    public String orderType;

    /**
     * flag can be negative, such as "-1", so do not parse it as an unsigned value.
     */
    public String flag; // 0请求成功，-1仅限服务人员，-2不允许，-3未开通

}
