/*
 * Declares the Retrofit endpoints for CRM data, covering clients, contacts, contracts, projects,
 * products, activity statistics and responsible persons. It also reaches channels, partner schools
 * and key-task feedback. Endpoints sit under the /business, /rest and /base roots. Related reads
 * and writes often use different roots: contacts are listed under /business but modified through
 * /rest. ClientResp is the most common response type and is also the request body for
 * editDefaultPerson. Many Java parameter names differ from the names sent, so go by the
 * annotation: getContractList, for example, sends groupNumber as clientId.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ContactListResp;
import cn.soldalix.groups.logic.transport.data.ContactsResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.CriticalMissionResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaRelationsResp;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * getClientListByGroupNumber's URL ends with '?', and Retrofit appends ts after it. getContactList
 * fixes userType=5 in its URL. updateClientContacts, updateMetaDatas and deleteClient all POST to
 * /rest/crm/modify/client.json and differ only in body type. getClientInfo is overloaded: the
 * (String, long) form sends clientId and ts as query values under /rest. The (String, String) form
 * puts clientId in a /business path and adds groupId. A primitive long ts is always sent. A null
 * Long in getSearchSchoolList and a null Integer page in queryWorksheetListByKeyword are dropped.
 */
public interface CRMServer {

    /**
     * 获取微校的机构列表
     */
    @GET("/rest/crm/query/client/list/{group_number}.json?")
    Call<ClientResp> getClientListByGroupNumber(@Path("group_number") String groupNumber, @Query("ts") long timestamp);


    //查询客户列表
    @GET("/business/crm/query/client.json")
    Call<ClientResp> getClientList();


    //查询合同列表
    @GET("/business/crm/list/contract")
    Call<ContractResponse> getContractList(@Query("clientId") String groupNumber);


    /**
     * Without a leading slash, this path resolves relative to the base URL's path instead of the
     * host root. type comes first and contractId second, so type A and contractId 7 give
     * business/crm/list/modifyRecord/A/7. As path values, neither may be null, and a '/' inside
     * either is encoded.
     */
    @GET("business/crm/list/modifyRecord/{type}/{contractId}")
    Call<ContractResponse> getContractModifyRecoreds(@Path("type") String type, @Path("contractId") String contractId);


    /**
     * 查询项目列表(CRM项目列表)
     */
    @GET("/business/crm/project/list.json")
    Call<ProjectListResp> getCrmProjectList(@QueryMap Map<String, String> paramsMap);



    /**
     * Posts a ClientResp and gets one back. The matching read, getDefaultPersonList, takes
     * {appType}/{groupId} path segments in that order under the same /business/crm/defaultperson
     * prefix.
     */
    @POST("/business/crm/defaultperson/add")
    Call<ClientResp> editDefaultPerson(@Body ClientResp resp);

    //获取应用中心的负责人列表
    @GET("/business/worksheet/query/responsible/detail/V3")
    Call<GroupResp> getAppExecutePersonV2(@Query("groupId") String groupNumber, @Query("appCategoryId") String appNameId);

    /**
     * This V2 call and the V3 detail call above both return GroupResp and both send groupNumber as
     * groupId, but they query differently. Here orgId goes out as clientTypeCategoryIds, and the
     * Long appNameId goes out as workSheetAppId, which is dropped when null. The V3 call sends
     * appNameId as the string appCategoryId.
     */
    @GET("/business/worksheet/query/responsible/V2")
    Call<GroupResp> getAppExecutePerson(@Query("groupId") String groupNumber, @Query("clientTypeCategoryIds") String orgId, @Query("workSheetAppId") Long appNameId);


    //查询项目详情(CRM)
    @GET("/rest/project/detail.json")
    Call<ProjectListResp> getCrmProjectDetailById(@Query("id") String id);


    //查询项目详情(CRM)
    @GET("/business/crm/project/detail.json")
    Call<ProjectListResp> getCrmProjectDetailByMsgId(@Query("msgId") String msgId);


    /**
     * 查询该微校的历史合同
     */
    @GET("/business/crm/query/contract/{group_number}")
    Call<ContractResponse> getCrmContractListByGroupNumber(@Path("group_number") String groupNumber, @QueryMap Map<String, String> paramsMap);


    //查询合同详情
    @GET("/business/crm/contract/{contractId}.json")
    Call<MessageResp> getCrmContractDetail(@Path("contractId") String contractId);


    /**
     * 查询该微校的联系人列表
     */
    @GET("/business/crm/query/client")
    Call<CrmClientInfoResp> getCrmClientListByGroupNumber(@Query("groupId") String groupId);


    //云平台的查询联系人信息列表
    @GET("/business/crm/client/contact/list")
    Call<ContactListResp> getCrmContactByClientId(@Query("clientId") String clientId);


    //云平台的查询当前用户相关的合同列表
    @GET("/rest/contract/query/user/{personId}.json")
    Call<ContractResponse> getCrmContractByUser(@Path("personId") String personId, @Query("groupId") String groupId);


    //云平台的查询当前用户详情信息
    @GET("/rest/crm/query/client/detail.json")
    Call<ClientResp> getClientInfo(@Query("clientId") String clientId, @Query("ts") long timeStamp);



    //根据clientId查询客户信息
    @GET("/business/crm/query/client/{clientId}.json")
    Call<ClientResp> getClientInfo(@Path("clientId") String clientId, @Query("groupId") String groupId);


    //修改联系人列表
    @POST("/rest/crm/modify/client.json")
    Call<ClientResp> updateClientContacts(@Body ContactsResp resp);

    //修改元数据
    @POST("/rest/crm/modify/client.json")
    Call<ClientResp> updateMetaDatas(@Body MetaRelationsResp resp);


    //添加合作校信息
    @POST("/rest/crm/add/client/member.json")
    Call<ClientResp> updateRelations(@Body MetaRelationsResp resp);


    //删除联系人
    @POST("/rest/crm/modify/client.json")
    Call<ClientResp> deleteClient(@Body ContactsResp resp);


    //添加联系人信息
    @POST("/business/crm/add/client.json")
    Call<ClientResp> editClient(@Body ContactsResp resp, @Query("msgId") String msgId);


   //查询师生活跃度
    @GET("/rest/statistics/teacterStudentActive/{userId}.json")
    Call<ClientResp> getClientActiveList(@Path("userId") String userId);


    //获取学校用户的活跃度
    @GET("/rest/statistics/queryUserActivePercent/{schoolId}.json")
    Call<CrmClientInfoResp> getSchoolActive(@Path("schoolId") String schoolId );


    //获取服务校列表
    @GET("/base/school/query/{groupId}")
    Call<AgentSchoolResp> getSearchSchoolList(@Path("groupId") String parentId, @Query("ts") Long timeStamp);

    //获取本地联系人列表
    @GET("/base/group/user/{group_number}.json?userType=5")
    Call<ClientResp> getContactList(@Path("group_number") String orgId);


    //获取渠道汇总信息
    @GET("/rest/agent/query/detail/{channelId}.json")
    Call<ClientSummaryResp> getCrmChannelSummary(@Path("channelId") String channelId);


    //获取客户汇总信息
    @GET("/business/crm/client/app/statistics")
    Call<ClientSummaryResp> getCrmClientSummary(@Query("clientId") String clientId);


    //获取合同汇总信息
    @GET("/business/crm/contract/summary")
    Call<ClientSummaryResp> getCrmContractSummary(@Query("msgId") String msgId);


    //获取汇总信息
    @GET("/business/crm/app/summary.json")
    Call<ClientSummaryResp> getCrmSummaryList(@Query("groupId") String groupId);


    //查询渠道列表
    @GET("/business/crm/agent/list")
    Call<AgentSchoolResp> getCrmChannelListByGroupNumber(@Query("groupId") String parentId);


    //根据渠道查询渠道联系人信息列表
    @GET("/business/crm/agent/contacts/{channelId}")
    Call<AgentSchoolResp> getCrmChannelContactByChannelId(@Path("channelId") String channelId);

    //获取默认负责人列表
    @GET("/business/crm/defaultperson/{appType}/{groupId}")
    Call<ClientResp> getDefaultPersonList(@Path("appType") String appType, @Path("groupId") String groupId);

    //查询学校列表
    @GET("/business/crm/peschools")
    Call<GroupResp> getPesSchools(@QueryMap Map<String, String> paramMaps);


    //查询产品组件
    @GET("/business/crm/list/product/component.json")
    Call<ContractDetail> getProductComponents(@Query("schoolId") String schoolId, @Query("productId") String productId);


    //查询产品管理列表
    @GET("/business/crm/list/product/manage/{groupId}.json")
    Call<ContractDetail> getCRMProducts(@Path("groupId") String schoolId);


    //查询借用中的产品
    @GET("/business/crm/product/inBorrow.json")
    Call<ContractDetail> getInborrow(@Query("groupId") String schoolId, @Query("userId") String userId);

    //根据重点任务反馈服务校列表
    @GET("/business/crm/criticalmission/{msgId}")
    Call<CriticalMissionResp> getRenmeBexFeelbacks(@Path("msgId") String msgId);

    //查询应用群组列表
    @GET("/base/group/list/appGroup.json")
    Call<GroupResp> getCRMGroupList(@Query("schoolId") String schoolId, @Query("type") String type);


    //按关键字查询客户列表
    @GET("/business/worksheet/query/client/list")
    Call<ClientResp> queryWorksheetListByKeyword(@Query("schoolId") String schoolId, @Query("name") String keyWord,
                                                 @Query("currentPage") Integer pageIndex);

}
