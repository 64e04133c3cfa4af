/*
 * Declares the Retrofit endpoints for approval and work-order audit settings and for document
 * categories, default document approvers and default readers. Most calls exchange ApprovalResp,
 * the document calls use ApprovalListResp, and the two document additions return BaseResp. Related
 * actions sit under different roots: for example, addWorkOrderPricipal posts to /rest while
 * editWorkOrderAudit posts to /business.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.ApprovalListResp;
import cn.soldalix.groups.logic.transport.data.ApprovalRequest;
import cn.soldalix.groups.logic.transport.data.ApprovalResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApprovalServer {

    /**
     * 工单管理的待办事宜
     */
    @GET("/business/workorder/treatDetails.json")
    Call<ApprovalResp> getWorkOrderAudit(@Query("groupId") String groupId, @Query("type") String type);


    /**
     * This overload hits the same endpoint as the one above but sends no type. Passing a null type
     * to the two-argument version gives the same URL, because Retrofit omits null query values.
     */
    @GET("/business/workorder/treatDetails.json")
    Call<ApprovalResp> getWorkOrderAudit(@Query("groupId") String groupId);


    /**
     * 首页 (待办事宜，已处理两个)审批
     */
    @GET("/business/approve/treatDetails.json")
    Call<ApprovalResp> getApprovalPerson(@QueryMap Map<String, String> paramsMap);


    /**
     * 首页审批管理员列表
     */
    @GET("/rest/approve/approveManage.json")
    Call<ApprovalResp> getApprovalManagerList(@Query("groupId") String groupId);


    /**
     * 工单名称列表及名称下的负责人
     */
    @GET("/business/workorder/treatDetails.json")
    Call<ApprovalResp> getWorkOrderPricipalList(@QueryMap Map<String, String> paramsMap);


    /**
     * 添加工单负责人
     */
    @POST("/rest/workorder/add/audit.json")
    Call<ApprovalResp> addWorkOrderPricipal(@Body ApprovalResp resp);


    /**
     * 添加审批人
     */
    @POST("/business/approve/audit.json")
    Call<ApprovalResp> addApprovalPerson(@Query("groupId") String groupId, @Body ApprovalResp resp);


    //工单应用审批之修改
    @POST("/business/workorder/add/audit.json")
    Call<ApprovalResp> editWorkOrderAudit(@Body ApprovalRequest request);


    //获取签名设置权限
    @GET("/business/approve/metaData/{appType}/{schoolId}")
    Call<ApprovalResp> getApproveSignSetting(@Path("appType") String appType, @Path("schoolId") String schoolId);

    /**
     * 文档分类
     */
    @GET("/business/document/list/item/{schoolId}")
    Call<ApprovalListResp> getDocumentType(@Path("schoolId") String schoolId, @Query("groupId") String engineId);


    /**
     * 获取默认审批人
     */
    @GET("/business/document/getUsers/{msgId}")
    Call<ApprovalListResp> getDocumentApprovers(@Path("msgId") String msgId);


    /**
     * 添加默认审批人
     */
    @POST("/business/document/add/user")
    Call<BaseResp> addDocumentApprovers(@Body ApprovalListResp.ApprovalItem item);


    /**
     * 添加默认文档查阅人
     */
    @POST("/business/document/add/LookuUser")
    Call<BaseResp> addLookuUser(@Body ApprovalListResp resp);

}
