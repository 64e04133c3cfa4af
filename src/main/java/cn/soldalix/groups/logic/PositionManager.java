/*
 * Fetches a position list for a user and class and caches every successful reply.
 * requestPositionList stores the user, class and target ids in a PositionParams on a Request with
 * id 10240 and enqueues the server call with this manager as a listener; onResponse matches that
 * id and, when the reply code is 1, writes the DataListResp to a file named by
 * buildPositionFileName.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.PositionServer;
import cn.soldalix.groups.logic.transport.data.DataListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.Response.ResponseListener;
import cn.soldalix.groups.utils.Utility;

/**
 * 职位业务逻辑类
 */
public class PositionManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Built in the constructor and used only by requestPositionList.
     */
    private PositionServer positionServer;
    
    public PositionManager(Context context) {
        super(context);
        positionServer = createServer(PositionServer.class);
    }

    /**
     * 用于构建数据文件缓冲名
     * 
     * @param userId 用户ID
     * @param groupId 圈子ID
     * @param subGroupId 班级ID
     * @param skipSubGroupId 目标ID
     * @return 相应条件的缓冲名
     */
    public static final String buildPositionFileName(String userId,
                                                      String groupId,
                                                      String subGroupId,
                                                      String skipSubGroupId) {
        // String.format writes a null argument as "null", so onResponse, which passes null for
        // groupId, gets for example "position_file_7_null_21_30" from user "7", class "21" and
        // target "30".
        return String.format("position_file_%s_%s_%s_%s", userId, groupId, subGroupId, skipSubGroupId);
    }
    /**
     * 查询职位列表
     * 
     * @param userId 用户ID
     * @param subGroupId 班级ID
     * @param skipSubGroupId 目标ID，用于缓存
     * @param listener 接收网络返回事件的侦听器
     */
    public void requestPositionList(String userId, String subGroupId, String skipSubGroupId, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(10240);
        PositionParams params = new PositionParams();
        params.setUserId(userId);
        params.setClassId(subGroupId);
        // The target id is not sent to the server; it only names the cache file and is the key
        // passed to saveContentToCache.
        params.setTargetId(skipSubGroupId);
        request.setData(params);
        engine.enqueue(positionServer.getPositionList(userId, subGroupId), getContext(), request, this, listener);
    }
    
    @Override
    public void onResponse(Response response) {
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 10240: {
                DataListResp data = (DataListResp) response.getData();
                // There is no enable flag here: every reply with code 1 is cached, and the data is
                // checked before the params are read.
                if (data == null || data.getCode() != 1) {
                    return;
                }
                PositionParams p = (PositionParams) request.getData();
                String userId = p.getUserId();
                String classId = p.getClassId();
                String skip = p.getTargetId();
                String fileName = buildPositionFileName(userId, null, classId, skip);
                // The target id, not the user id, is passed as the second argument of
                // saveContentToCache.
                Utility.saveContentToCache(getContext(), skip, fileName, data);
                break;
            }
            
        }
    }
    /**
     * A non-static inner class, so each instance needs an enclosing PositionManager, which
     * requestPositionList supplies.
     */
    public class PositionParams {
        // 用户id
        private String userId;
        // 班级id
        private String classId;
        
        private String targetId;
        
        public String getClassId() {
            return classId;
        }
        
        public void setClassId(String classId) {
            this.classId = classId;
        }
        
        public String getUserId() {
            return userId;
        }
        
        public void setUserId(String userId) {
            this.userId = userId;
        }
        
        public String getTargetId() {
            return targetId;
        }
        
        public void setTargetId(String targetId) {
            this.targetId = targetId;
        }
        
        
    }

}
