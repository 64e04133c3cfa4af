/*
 * Loads the member lists of a message through ReadMemberServer and caches successful replies that
 * have members. The lists are readers, enrollees, notice-board readers and question participants.
 * Each load method tags its Request with an id and a ReadMemberParams holding msgId, userId and
 * readType. It then enqueues it with this service, a Response.ResponseListener, next to the
 * caller's listener. onResponse handles ids 1040, 1042, 1044 and 1064. For code 1 it takes the
 * root list for 1044 and the readed list otherwise, and it saves the whole reply only when that
 * list is non-empty.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ReadMemberServer;
import cn.soldalix.groups.logic.transport.data.ReadStatusResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 已读人员服务
 */
public class ReadMemberService extends BaseLogic implements Response.ResponseListener{

    /**
     * Proxy created once by createServer and used by every load method.
     */
    private ReadMemberServer readMemberServer;

    /**
     * Request context that onResponse reads to build the cache key. There is no enabled flag, so
     * every qualifying reply is cached.
     */
    public class ReadMemberParams {
        private String readType;
        private String msgId;
        private String userId;

        public String getReadType() {
            return readType;
        }

        public void setReadType(String readType) {
            this.readType = readType;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }

    public static String buildFileKey(String msgId, String userId, String readType) {
        // Every part is always included and separated by underscores, so a null part becomes the
        // text null. For example, msgId 3, userId 8 and readType a give
        // read_member_file_3_8_a_readMembers.
        return String.format("read_member_file_%1$s_%2$s_%3$s_readMembers", msgId, userId, readType);
    }

    public ReadMemberService(Context context) {
        super(context);
        readMemberServer = createServer(ReadMemberServer.class);
    }

    /**
     * 加载成员信息
     *
     * @param msgId    消息id
     * @param scrollId scrollId
     * @param response 回调接口
     */
    public void loadEnroolMembersByMsgId(String msgId, String userId, String readType, long scrollId, Response.ResponseListener response) {
        final Request<ReadMemberParams> r = new Request<ReadMemberParams>();
        r.setRequestId(1042);
        ReadMemberParams params = new ReadMemberParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setReadType(readType);
        r.setData(params);
        // readType is also sent to the server as the first argument here; the other loaders keep
        // it only for the cache key.
        engine.enqueue(readMemberServer.getEnroolMembersByMsgId(readType, msgId, scrollId), getContext(), r, this, response);
    }

    /**
     * 加载成员信息
     *
     * @param msgId    消息id
     * @param scrollId scrollId
     * @param response 回调接口
     */
    public void loadNewReadMembersByMsgId(String msgId, String userId, String readType,long scrollId, Response.ResponseListener response) {
        final Request<ReadMemberParams> r = new Request<ReadMemberParams>();
        // Shares id 1040 with loadReadMembersByMsgId, so for equal msgId, userId and readType both
        // replies are cached under the same key.
        r.setRequestId(1040);
        ReadMemberParams params = new ReadMemberParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setReadType(readType);
        r.setData(params);
        engine.enqueue(readMemberServer.getNewReadMembersByMsgId(msgId, scrollId), getContext(), r, this, response);
    }

    /**
     * 加载成员信息
     *
     * @param msgId    消息id
     * @param scrollId scrollId
     * @param response 回调接口
     */
    public void loadNoticeBoardReadMembers(String msgId, String userId, String readType,long scrollId, Response.ResponseListener response) {
        final Request<ReadMemberParams> r = new Request<ReadMemberParams>();
        // Id 1064 is handled like 1040 and 1042 in onResponse: members are taken from the readed
        // list.
        r.setRequestId(1064);
        ReadMemberParams params = new ReadMemberParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setReadType(readType);
        r.setData(params);
        engine.enqueue(readMemberServer.getNoticeBoardReadMembers(msgId, scrollId), getContext(), r, this, response);
    }

    /**
     * 加载成员信息
     *
     * @param msgId    消息id
     * @param scrollId scrollId
     * @param response 回调接口
     */
    public void loadQuestionJoinMembersByMsgId(String msgId, String userId, String readType,long scrollId, Response.ResponseListener response) {
        final Request<ReadMemberParams> r = new Request<ReadMemberParams>();
        // Id 1044 makes onResponse read the root list instead of readed.
        r.setRequestId(1044);
        ReadMemberParams params = new ReadMemberParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setReadType(readType);
        r.setData(params);
        engine.enqueue(readMemberServer.getQuestionJoinMembersByMsgId(msgId, scrollId), getContext(), r, this, response);
    }


    /**
     * 加载成员信息
     *
     * @param msgId    消息id
     * @param scrollId scrollId
     * @param response 回调接口
     */
    public void loadReadMembersByMsgId(String msgId, String userId, String readType, long scrollId, Response.ResponseListener response) {
        final Request<ReadMemberParams> r = new Request<ReadMemberParams>();
        r.setRequestId(1040);
        ReadMemberParams params = new ReadMemberParams();
        params.setUserId(userId);
        params.setMsgId(msgId);
        params.setReadType(readType);
        r.setData(params);
        engine.enqueue(readMemberServer.getReadMembersByMsgId(msgId, scrollId), getContext(), r, this, response);
    }

    @Override
    public void onResponse(Response response) {
        Request r = response.getRequestInfo();
        final int rId = r.getRequestId();
        switch (rId) {
            case 1042:
            case 1040:
            case 1044:
            case 1064: {
                ReadStatusResp resp = (ReadStatusResp) response.getData();
                if ((resp != null) && (resp.getCode() == 1)) {
                    ArrayList<ReadStatusResp.ReadStatusUser> readMembers;
                    // Question-join replies carry their members in root, and the other three kinds
                    // in readed.
                    if (rId == 1044) {
                        readMembers = resp.getRoot();
                    } else {
                        readMembers = resp.getReaded();
                    }
                    // A null or empty list causes no write, so a reply cached earlier under that
                    // key is not overwritten.
                    if (readMembers != null && !readMembers.isEmpty()) {
                        ReadMemberParams params = (ReadMemberParams) r.getData();
                        String msgId = params.getMsgId();
                        String userId = params.getUserId();
                        String readType = params.getReadType();
                        // The whole ReadStatusResp is saved, not just the member list, under the
                        // user's cache area.
                        Utility.saveContentToCache(getContext(), userId, buildFileKey(msgId, userId, readType), resp);
                    }
                }
                break;
            }
        }
    }
}
