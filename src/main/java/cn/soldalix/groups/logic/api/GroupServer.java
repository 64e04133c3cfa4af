/*
 * Declares the Retrofit HTTP endpoints the client uses for groups, schools, members, apps and
 * metadata, along with assorted business queries such as seating, supervision and punch cards.
 * Each abstract method maps to one GET or POST. Path arguments fill the braces in the annotated
 * URL, query arguments are appended after the path, and a body argument is passed through the
 * configured converter. Calling a method sends nothing: the returned Call makes the request only
 * when execute or enqueue runs it. A Call can run once, so a repeat needs clone. The interface
 * keeps no state and imposes no call order.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.AppInfos;
import cn.soldalix.groups.logic.transport.data.AppSummaryResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GraduateList;
import cn.soldalix.groups.logic.transport.data.GroupListData;
import cn.soldalix.groups.logic.transport.data.UserStatResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationData;
import cn.soldalix.groups.logic.transport.data.GroupRelationList;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupStatsResp;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.RelationResult;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.data.SeatTableData;
import cn.soldalix.groups.logic.transport.data.UrlData;
import cn.soldalix.groups.logic.transport.data.UserListResp3;
import cn.soldalix.groups.logic.transport.data.UserNicknameRequest;
import cn.soldalix.groups.logic.transport.data.UserNicknameResp;
import cn.soldalix.groups.logic.transport.data.UserRelationRequest;
import cn.soldalix.groups.logic.transport.data.VisitorDataResp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface GroupServer
{
	/**
	 * 查询应用中心列表
	 * @param schoolId 学校id
	 */
	@GET("/base/app/center/{parentId}.json")
	Call<GroupResp> getSchoolAppList(@Path("parentId") String schoolId);
	/**
	 * 查询未关闭的应用列表
	 * @param schoolId 学校id
	 */
	@GET("/rest/app/query/org/{parentId}.json?isAll=0")
	Call<GroupResp> getSchoolUncloseAppList(@Path("parentId") String schoolId);
	/**
	 * 设置学校app应用
	 * @param schoolId 学校id
	 * @param appId app id
	 * @param type 是否开启
	 */
	@POST("/base/app/center/{parentId}/{appId}/{isOpen}.json")
	Call<BaseResp> setSchoolApp(@Path("parentId") String schoolId,@Path("appId") String appId,@Path("isOpen") int type);
	
	/** 查询 appUrl
	 * @param appName appName
	 * @return appUrl
	 */
	@GET("/base/app/query/appurl/{type}")
	Call<GroupResp> getAppUrl(@Path("type") String appName);

	/** 查询 加入学校信息
	 * @param rootId 学校id
	 */
	@GET("/base/institution/belong/summary")
	Call<GroupResp> getInstituInfo(@Query("rootId") String rootId);

	/**
	 * 查找群分组 (学校、班级、个人)
	 * @param group_number 群组id
	 */
	@GET("/base/group/{groupId}.json")
	Call<GroupResp> findGroupByGroupId(@Path("groupId") String group_number);

	/** 修改群应用
	 * @param groupResp 群分组
	 */
	@POST("/base/group/app.json")
	Call<GroupResp> editGroupApp(@Body GroupResp groupResp);
	
    /** 加入群组
     * @param groupResp 群组关联
     */
    @POST("/base/group/relation.json")
    Call<GroupResp> joinGroup(@Body GroupRelationList groupResp);



    /** 申请关联机构、学校
	 * @param schoolResponse  申请关联机构、学校
	 */
	@POST("/base/school/belong/apply")
	Call<BaseResp> applyBelong(@Body SchoolResponse schoolResponse);

    
    /**申请机构、学校关联认证
     * @param schoolResponse 申请机构、学校关联认证
     */
    @POST("/base/school/belong/approve")
    Call<BaseResp> applyBelongAuth(@Body SchoolResponse schoolResponse);
	
    /**多学校排序
     * @param group 排序列表
     */
    @POST("/base/group/user/order.json")
    Call<GroupResp> updateGroupSort(@Body GroupListData group);
    
    /**创建群组
     */
    @POST("/base/group/add.json")
    Call<GroupResp> addGroup(@Body GroupListData group);

    /**获取群组列表
     * @param ts 时间戳
     */
    @GET("/base/group/v2/query.json")
    Call<GroupResp> getGroupList(@Query("ts") long ts);

	
	/**从服务器下载该群组的管理者列表
	 * @param group_number 群组号
	 * @param ts 时间戳  （从该时间后）
	 */
	@GET("/base/group/admin/{group_number}.json")
	Call<GroupResp> getGroupManagers(@Path("group_number") String group_number,@Query("ts") long ts);

	/**
	 * 学校、班级申请列表
	 * @param group_number 学校id
	 */
	@GET("/base/group/query/apply/{group_number}.json")
	Call<MessageResp> getGroupApplyList(@Path("group_number") String group_number);

	/**
	 * 同意或拒接学校、班级申请
	 * @param group 申请列表
	 */
	@POST("/base/group/approve")
	Call<GroupResp> approveGroupAndClass(@Body GroupResp group);

	/** 审核半开放群组的加入申请
	 * @param group 群
	 */
	@POST("/base/group/audit/join/semiOpen")
	Call<GroupResp> approveSemiOpen(@Body GroupResp group);
	
	/** 更新群组元数据
	 * @param group 群
	 */
	@POST("/base/group/metadata.json")
	Call<GroupResp> addGroupMetaData(@Body GroupResp group);
	
	/** 查询群信息
	 * @param groupId 群id
	 */
	@GET("/base/group/query/{groupId}.json")
	Call<GroupResp> getGroupInfoByGroupId(@Path("groupId") String groupId);
	
	/** 获取群班成员
	 * @param classId 群id
	 * @param ts 时间
	 */
	@GET("/base/group/user/{group_number}.json")
	Call<GroupResp> getMembers(@Path("group_number") String classId, @Query("ts") long ts);
	
	/**查询用户群组关联
	 * @param groupId 群id
	 * @param userId 用户id
	 * @return 用户群组关联
	 */
	@GET("/base/group/query/user/{groupId}/{userId}.json")
	Call<GroupResp> queryUserRelation(@Path("groupId") String groupId, @Path("userId") String userId, @QueryMap HashMap<String, String> params);
	
	/**按类型查询群信息
	 * @param params 查询参数
	 */
	@GET("/base/group/queryByType")
	Call<GroupResp> getGroupInfoByType(@QueryMap Map<String, String> params);
	
	/**查询禁止聊天的元数据
	 * @param params 查询参数
	 */
	@GET("/rest/metadata/query.json")
	Call<GroupResp> getForbidImData(@QueryMap Map<String, String> params);
	
	/**学校用户管理列表
	 * @param groupId 群id
	 */
	@GET("/base/group/styleUser/{groupId}.json")
	Call<GroupResp> getGroupUserInfos(@Path("groupId") String groupId, @QueryMap Map<String, String> params);

	/**查询群组的所有用户
	 * @param groupId 群id
	 * @param userType 类型
	 */
	@GET("/base/group/user/{groupId}.json")
	Call<GroupResp> getStyleUserInfos(@Path("groupId") String groupId, @Query("userType") String userType);

	/** 查询场所列表
	 */
	@GET("/base/place/list.json")
	Call<GroupResp> getSchoolGroupList(@QueryMap Map<String, String> params);
	
	/** 保存元数据
	 */
	@POST("/rest/metadata/add.json")
	Call<GroupResp> updateMetaDatas(@Body ArrayList<MetaData> metaDatas);
	
	/**查询微门户首页
	 */
	@GET("/business/portal/query/index/{groupId}")
	Call<UrlData> queryMicroProtal(@Path("groupId") String appType);
	
	/**新增/刪除学校管理员
	 */
	@POST("/base/group/admin.json")
	Call<GroupResp> setSchoolManager(@Body GroupRelationList list);

	/**新增学校
	 */
	@POST("/base/school/add")
	Call<GroupResp> addSchool(@Body GroupResp list);
	
	/** 查询分组成员
	 */
	@GET("/base/group/user/{group_number}.json")
	Call<GroupResp> getMembers(@Path("group_number") String groupId, @QueryMap Map<String, String> params);

	/** 查询学校用户信息
	 * @param schoolId 学校id
	 */
	@GET("/rest/user/detail/{group_number}/{personId}.json")
	Call<UserListResp3> getSchoolPersonInfo(@Path("group_number") String schoolId,@Path("personId") String groupId);

	/** 群组申请认证
	 * @param group 群组认证
	 * @return 返回值
	 */
	@POST("/base/group/apply/certification.json")
	Call<BaseResp> applyAuth(@Body GroupResp group);

	/** 查询学校信息
	 */
	@GET("/base/school/{group_number}.json")
	Call<SchoolResponse> getSchoolInfoByGroupId(@Path("group_number") String groupId, @Query("ts") long ts);
	
	/** 查询学校信息
	 */
	@GET("/base/school/{group_number}.json")
	Call<SchoolResponse> getSchoolInfoByGroupIdParentId(@Path("group_number") String groupId, @QueryMap Map<String, String> params);
	
	/**机构查询学校 用于机构添加学校，显示被其他机构添加的状态
	 * @param schoolId 学校id
	 */
	@GET("/base/school/belong/list/{schoolId}")
	Call<SchoolResponse> querySchoolList(@Path("schoolId") String schoolId);

    /** 查询用户所在的行政班
	 * @param schoolId 学校id
	 */
    @GET("/base/user/query/adminclass/{userId}")
	Call<GroupResp> getSchoolStudentList(@Path("userId") String userId, @Query("schoolId") String schoolId);

    /**
     * 查询学校是否有该应用
     * @param schoolId 学校id
     * @param appType app 类型
     */
    @GET("/base/app/query/hasApp")
    Call<Object> hasApp(@Query("schoolId") String schoolId, @Query("appType") String appType);

	/**
	 * 获取群对应的教育ID
	 * @param parentId 父group id
	 * @return 教育id
	 */
    @GET("/base/school/group/all/{parentId}.json")
    Call<GroupResp> getSchoolBasicInfo(@Path("parentId") String parentId, @Query("educationId") String educationId);
    
    /**查询学校归属信息
     * @param schoolId 学校id
     */
    @GET("/base/school/belong")
    Call<SchoolResponse> getSchoolBelongInfo(@Query("schoolId") String schoolId); 

    /** 根据卡号查询用户id
	 * @param schoolId 群组id
	 */
	@GET("/base/group/card/{groupId}.json")
	Call<GroupResp> getUserIdByCardId(@Path("groupId") String schoolId, @Query("cardId") String cardId);

	/**批量操作选座成员管理
	 */
	@POST("/rest/seating/add.json")
	Call<BaseResp> operationSeat(@Body SeatTableData seatTable);

	/**按类型查询学校群组
	 * @param schoolId
	 */
	@GET("/base/school/groups")
	Call<GroupResp> getSchoolInfoByType(@Query("schoolId") String schoolId, @Query("type") String type);

	/**查询校区班级列表
	 * @param schoolId
	 */
	@GET("/base/school/campus/class/{schoolId}")
	Call<GroupResp> getSchoolClassList(@Path("schoolId") String schoolId);

	/**查询班级树
	 * @param schoolId
	 */
	@GET("/base/school/class/tree")
	Call<GroupResp> getTreeGroups(@Query("schoolId") String schoolId);

	/**查询学段成员
	 * @param schoolId
	 */
	@GET("/base/school/phase/members/list/{schoolId}")
	Call<GroupResp> getPhaseMembersList(@Path("schoolId") String schoolId, @QueryMap Map<String, String> params);

	/**
	 * 查询学校所有班级（分学段年级）
	 * @param schoolId
	 */
	@GET("/base/school/treeGroups/")
	Call<GroupResp> getTreeGroup(@Query("schoolId") String schoolId, @Query("rootId") String rootId);

	/**查询学校成员列表
	 * @param schoolId
	 */
	@GET("/base/school/members/list/{schoolId}")
	Call<GroupResp> getSchoolMembersList(@Path("schoolId") String schoolId);

	/**查询管理员所管理的年级和班级信息
	 */
	@GET(" /base/group/first/adminClass/{userId}")
	Call<GroupResp> queryUserRelation(@Path("userId") String schoolId);


	/**查询学校群组
	 */
	@GET("/base/school/group/{group_number}.json")
	Call<GroupResp> getSchoolClassByGroupId(@Path("group_number") String groupId, @QueryMap Map<String, String> params);

	/**查询学校所有群组
	 */
	@GET("/base/school/group/all/{parentId}.json")
	Call<GroupResp> getSchoolAllGroup(@Path("parentId") String parentId);

	/**查询可发布消息范围
	 */
	@GET("/business/common/group/list.json")
	Call<GroupResp> queryPublishGroups(@QueryMap Map<String, String> params);

	/**按关键字查询群组
	 */
	@GET("/base/school/query/keywords")
	Call<GroupResp> queryGroupByKeywords(@QueryMap Map<String, String> params);

	/**根据groupId查询app列表
	 * @param groupId
	 */
	@GET("/base/group/query/app/{groupId}.json")
	Call<GroupResp> getOnlineAppList(@Path("groupId") String groupId);

	/**查询所有子群组
	 * @param parentId
	 */
	@GET("/base/group/all/groups/{parentId}")
	Call<GroupResp> getAllGroupsByParentId(@Path("parentId") String parentId);

	/**查询学校所有学生群组
	 * @param schoolId
	 */
	@GET("/base/aas/listStudentGroup/{schoolId}")
	Call<GroupResp> getAllGroupsBySchoolId(@Path("schoolId") String schoolId);

	/**查询所有老师
	 * @param schoolId
	 */
	@GET("/base/group/teachers/{schoolId}")
	Call<GroupResp> queryAllTeacher(@Path("schoolId") String schoolId);

	/**查询学校的行政班列表
	 * @param schoolId
	 */
	@GET("/base/group/list/administrativeClasses")
	Call<GroupResp> queryBelongtoSchoolsClass(@Query("schoolId") String schoolId);

	/**根据groupId查询群组申请详情
	 * @param groupId
	 */
	@GET("/base/group/application/query/{groupId}")
	Call<GroupResp> getApplyDetail(@Path("groupId") String groupId);

	/**新增课程群组
	 */
	@POST("/business/course/add.json")
	Call<GroupResp> addCourseGroup(@Body CourseSubscribeResp response);

	/**获取毕业群组列表
	 * @param params 查询参数
	 */
	@GET("/base/group/graduated.json")
	Call<GraduateList> getGraduateList(@QueryMap Map<String, String> params);

	/**审核入群申请
	 */
	@POST("/base/group/audit/join.json")
    Call<BaseResp> updateGroupApply(@Body GroupResp response);

	/**入班申请，
	 */
	@POST("base/group/apply/join.json")
	Call<BaseResp> classTreeJoinGroup(@Body UserRelationRequest request);

	/**查询课堂人员信息
	 */
	@GET("/business/classroom/person/{schoolId}/{msgId}")
	Call<GroupResp> getPersonInfo(@Path("schoolId") String schoolId,@Path("msgId") String msgId);

	/**查询投屏群组
	 */
	@GET("/rest/vscreen/groups.json")
	Call<GroupResp> getVScreenGroup(@Query("schoolId") String schoolId);

	/**查询投屏发布设置
	 */
	@GET("/business/vscreen/publish/setting/{groupId}")
	Call<GroupResp> getVScreenPublishSetting(@Path("groupId") String groupId);

	/**
	 * 查询待认证群组
	 * @param parentId 父group id
	 */
	@GET("/base/school/group/uncertified/{parentId}.json")
	Call<GroupResp> getWaitAuthList(@Path("parentId") String parentId);

	/**查询课堂在线学生
	 */
	@GET("/business/classroom/query/attend/student.json")
	Call<GroupResp> getVCOnlineMembers(@QueryMap Map<String, String> groupId);

	/**查询课堂在线学生
	 */
	@POST("/rest/vke/query/attend/students")
	Call<GroupResp> getVCOnlineMembers(@Body Message groupId);

	/**查询打卡学生列表
	 */
	@GET("/business/punchcard/students/list")
	Call<GroupResp> getPunchCardStudentList(@Query("msgId") String msgId, @Query("sdate") String sdate);

	/**查询打卡孩子列表
	 */
	@GET("/business/punchcard/childrens/list")
	Call<GroupResp> queryPunchcardChildren(@Query("msgId") String msgId, @Query("sdate") String sdate);

	/**
	 * The argument is named msgId in Java, but it is sent as the groupId query parameter, because
	 * Retrofit takes the wire name only from the annotation. So queryDepotManages("42") requests
	 * /business/assemanage/depotmanage/list?groupId=42, and passing null sends the bare path with
	 * no query.
	 */
	@GET("/business/assemanage/depotmanage/list")
	Call<GroupResp> queryDepotManages(@Query("groupId") String msgId);


	/**查询宿舍评比场所列表
	 */
	@GET("/business/dormitoryrating/list/rating/place/{groupId}")
	Call<GroupResp> getDormRattingGroups(@Path("groupId") String groupId, @Query("sdate") String sdate);

    /**查询评价学生列表
    */
    @GET("/business/evaluation/list/studentList/{groupId}")
    Call<GroupResp> getStudentList(@Path("groupId") String groupId);

	/**
	 * 获取提醒设置
	 * @param schoolId 学校id
	 * @param appType 应用分类
	 * @return server返回的时间提醒设置
	 */
	@GET("/base/app/remindSets")
	Call<RemindPayload> getRemindSets(@Query("schoolId") String schoolId, @Query("appType") String appType);

	/**
	 * 提交提醒时间设置
	 * @param payload 提醒时间设置
	 */
	@POST("/base/app/remindSets/modify")
	Call<RemindPayload> submitRemindSetting(@Body RemindPayload payload);

	/**查询是否有应用管理员管理权限
	 */
	@GET("/base/app/admin/{groupId}/{type}.json")
	Call<GroupResp> getIsAppManager(@Path("groupId") String groupId, @Path("type") String type, @QueryMap Map<String, String> params);

	/**查询可以选择的应用管理员
	 */
	@GET("/base/app/admin/{schoolId}/{type}.json")
	Call<GroupResp> getAppManager(@Path("schoolId") String schoolId, @Path("type") String appType, @QueryMap Map<String, String> params);

	/**设置应用管理员
	 */
	@POST("/base/app/admin.json")
	Call<GroupResp> setAppManager(@Body AppInfos appInfos);

	/**查询已加入的学校
	 */
	@GET("/base/school/joined.json")
	Call<SchoolResponse> getAllSchoolList(@QueryMap Map<String, String> params);

	/**
	 * Takes no arguments, so every call issues the same GET /base/media/list/school/cover. The
	 * response body is converted into MediaResp2 rather than the GroupResp that most lookups in
	 * this interface use.
	 */
	@GET("/base/media/list/school/cover")
	Call<MediaResp2> getAllSchoolConver();

	/**
	 * 查询个人备注
	 */
	@GET("/im/query/nickname/{userId}.json")
	Call<UserNicknameResp> getPersonMemoName(@Path("userId") String userId);

	/**
	 * 修改个人备注
	 */
	@POST("/im/modify/nickname.json")
	Call<BaseResp> modifyPersonMemoName(@Body UserNicknameRequest userNicknameRequest);

	/**
	 * 获取推荐学生
	 */
	@GET("/business/commend/user/{groupId}")
	Call<GroupResp> getCommendStudent(@Path("groupId") String groupId);

	/**
	 * 查询岗位人员列表
	 */
	@GET("/business/handover/getPostsUser.json")
	Call<GroupResp> getIncludingPeopleList(@Query("groupId") String groupId,@Query("categoryId") String categoryId);

	/**
	 * 查询活动成员
	 */
	@GET("/rest/activity/query/member/{group_number}.json?clientType=client")
	Call<GroupResp> getActivityMembersList(@Path("group_number") String activityId);

	/***
	 * 查询未登录访客数据
	 */
	@GET("/business/course/find/unlogin/datas")
	Call<VisitorDataResp> queryVisitorDatas();

	/***
	 * 查询微首页配置
	 */
	@GET("/base/group/query/welcomepage/app")
	Call<GroupResp> queryWelcomeApp();

	/**查询评比群组列表
	 */
	@GET("/business/rating/list/rating/groups/{groupId}")
	Call<GroupResp> getRattingGroups(@Path("groupId") String groupId, @Query("sdate") String sdate);

	/**
	 * 查询监督小组下面的教室列表
	 */
	@GET("/business/supervisor/list/user/group/{parentId}.json")
	Call<GroupStatsResp> getSupervisorList(@Path("parentId") String parentId);

    /**
     * 查询监督项目下面的教室列表
     */
    @GET("/business/supervisor/list/user/item/{parentId}.json")
    Call<GroupStatsResp> getSupervisorListByProject(@Path("parentId") String parentId);

	/**
	 * 查询监督小组下教室的轮比
	 */
	@GET("/business/supervisor/list/group/result/{parentId}/{groupId}")
	Call<GroupStatsResp> getSupervisorDetail(@Path("parentId") String parentId, @Path("groupId") String groupId);

    /**
     * 查询监督项目下教室的轮比
     */
    @GET("/business/supervisor/list/item/result/{parentId}/{categoryId}")
    Call<GroupStatsResp> getSupervisorDetailByProject(@Path("parentId") String parentId, @Path("categoryId") String categoryId);
	/**
	 * 查询学校值周班级评比
	 */
	@GET("/rest/schoolduty/rating/school.json")
	Call<GroupResp> getSchoolDutyOblaNo();

    /**
     * 查询考勤班级群组
     */
    @GET("/thirdparty/leYaAttendance/group/queryUserClassGroups")
    Call<GroupResp> queryLyAttandanceGroups();

    /**
     * 已加入学校认证列表查询接口
     * @param groupId 学校id
     */
    @GET("/base/school/belong/apply/list")
    Call<SchoolResponse> getSchoolWaitToAuthList(@Query("schoolId") String groupId);


	/**
	 * 查询座位学生列表
	 */
	@GET("/business/seating/list/user/{groupId}")
	Call<GroupRelationData> getUserList(@Path("groupId") String groupId);

	/**
	 * 邀请成员或者群主查询群成员或者管理员信息
	 */
	@GET("/base/group/user/{groupId}.json")
	Call<GroupResp> getUserListByType(@Path("groupId") String groupId, @Query("userType") int userType);

	/**
     * 获取与当前用户共同所属的群组
	 * /base/group/same/{personId}
	 */
	@GET("/base/group/same/{personId}.json")
	Call<RelationResult> getCommonRelationsByPersonId(@Path("personId") String personId);

	/**
	 * 查询应用数量统计
	 */
	@GET("/report/business/app/count")
	Call<AppSummaryResp> getAppCount(@Query("groupId") String groupId);

	/**
	 * 查询应用汇总统计
	 */
	@GET("/report/business/app/summarys")
	Call<AppSummaryResp> getAppsSummarys(@Query("groupId") String groupId);

	/**
	 * 查询群组孩子列表
	 */
	@GET("/base/group/user/children/{group_number}.json")
	Call<GroupResp> getChildList(@Path("group_number") String groupId, @Query("ts") long ts);

	/**
	 * 查询群组账号列表
	 */
	@GET("/base/group/account/{group_number}.json")
	Call<GroupResp> getGroupAccountList(@Path("group_number") String groupId, @QueryMap Map<String, String> params);

	/**
	 * 查询群组应用关联
	 */
	@GET("/base/group/app/{groupId}.json")
	Call<GroupResp> getGroupAppRelations(@Path("groupId") String groupId, @Query("ts") long ts);

	/**
	 * 查询入群申请详情
	 */
	@GET("/base/group/query/apply/detail/{group_number}/{personId}.json")
	Call<GroupResp> getGroupApplyDetail(@Path("group_number") String groupId, @Path("personId") String personId);

	/**
	 * 查询群组审批人
	 */
	@GET("/base/group/approveUser/{group_number}.json")
	Call<GroupResp> getGroupApprovals(@Path("group_number") String groupId, @Query("ts") long ts);

	/**
	 * 查询群组成员数量
	 */
	@GET("/base/group/user/amout/{group_number}.json")
	Call<UserStatResp> getGroupMemberCount(@Path("group_number") String groupId);

	/**
	 * 查询工单委托人
	 */
	@GET("/rest/workorder/query/delegater.json")
	Call<GroupResp> getGroupWorks(@Query("groupId") String groupId, @Query("ts") long ts);

	/**
	 * 查询选座学生列表
	 */
	@GET("/rest/seating/query/student/{groupId}.json ")
	Call<GroupResp> getSelectSeatUserList(@Path("groupId") String groupId);

	/**
	 * 查询教师评价孩子列表
	 */
	@GET("/business/teacherappraisal/list/childs/{msgId}")
	Call<GroupResp> getTeacherAppraisalChildList(@Path("msgId") String msgId);

	/**
	 * 查询未激活成员
	 */
	@GET("/base/group/user/unActive/{group_number}.json")
	Call<GroupResp> getUnActiveMember(@Path("group_number") String groupId);

	/**
	 * 移除关联学校
	 */
	@POST("/base/school/belong/remove")
	Call<BaseResp> removeBelongSchool(@Body SchoolResponse schoolResponse);

	/**
	 * 按关键字搜索群组成员
	 */
	@GET("/base/group/user/search")
	Call<GroupResp> searchGroupUserByKeyword(@Query("groupId") String groupId, @Query("keyword") String keyword, @Query("currentPage") int currentPage);

	/**
	 * 按关键字搜索用户
	 */
	@GET("/base/group/im/user/search")
	Call<GroupResp> searchUserByKeyWord(@Query("keyword") String keyword, @Query("currentPage") int currentPage);

	/**
	 * 设置工单工时
	 */
	@POST("/rest/workorder/setManHaur.json")
	Call<GroupResp> setManHaur(@Body MetaData metaData);

	/**
	 * 修改课程开放范围
	 */
	@POST("/rest/course/modify/isOpen")
	Call<GroupResp> updataCourseOpenRange(@Body GroupResp group);
}
