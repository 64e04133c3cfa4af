/*
 * Sends topic searches through TopicServer. searchTopic attaches a TopicSearchParams with keyword,
 * page number and page size to the Request as its data. It sends a separate TopicPageReq to the
 * server, enqueues with this manager and the caller's listener, and returns the Call. onResponse
 * here is empty, so this class takes no action on the result.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.TopicServer;
import cn.soldalix.groups.logic.transport.data.TopicPageReq;
import cn.soldalix.groups.logic.transport.data.TopicResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;

import retrofit2.Call;

public class TopicManager extends BaseLogic implements Response.ResponseListener {
    private TopicServer topicServer;
    /**
     * 构造方法
     *
     * @param context
     */
    public TopicManager(Context context) {
        super(context);
        this.topicServer = createServer(TopicServer.class);

    }

    public Call<TopicResp> searchTopic(String topic, String groupId, int page, int pageSize, Response.ResponseListener listener){
        Call<TopicResp> call = null;
        Request requestInfo = new Request();
        requestInfo.setRequestId(1536);
        // This object stays on the client side inside the Request. This class's onResponse does
        // not read it.
        TopicSearchParams data = new TopicSearchParams();
        data.setKeyword(topic);
        data.setPageNum(page);
        data.setPageSize(pageSize);
        requestInfo.setData(data);
        // The server receives the group id and topic through this request object.
        TopicPageReq req = new TopicPageReq();
        req.setGroupId(groupId);
        req.setTopic(topic);
        req.setPage(pageSize);
        call = topicServer.searchTopic(req);
        engine.enqueue(call, getContext(), requestInfo, this, listener);
        return call;

    }

    @Override
    public void onResponse(Response response) {

    }

    /**
     * Plain holder for the search keyword and paging values stored on the Request.
     */
    public class TopicSearchParams{
        private int pageNum;
        private int pageSize;
        private String keyword;

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public String getKeyword() {
            return keyword;
        }
    }


}
