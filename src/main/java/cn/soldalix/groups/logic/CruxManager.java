/*
 * Sends two crux requests through the inherited engine and caches one kind of reply. Each request
 * method tags a Request with a fixed id and passes this manager together with the caller's
 * listener to engine.enqueue, so onResponse here also sees the reply. Only relation replies (id
 * 11264) are cached, under the relation key and a file name from relationFileName.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.logic.api.CruxServer;
import cn.soldalix.groups.logic.transport.data.SummaryListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.Response.ResponseListener;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class CruxManager extends BaseLogic implements ResponseListener {
    private CruxServer server;
    /**
     * 关注域管理
     * @param context
     */
    public CruxManager(Context context) {
        super(context);
        server = createServer(CruxServer.class);
    }

    /**
     * 核心成员获取
     * @param key
     * @param gNO
     * @param userId
     * @param season
     * @param listener
     */
    public void requestCruxSummary(String key, String gNO, String userId, String season, ResponseListener listener) {
        Request request = new Request();
        // The key rides along as request data, but onResponse only handles id 11264, so the
        // summary reply is not cached by this class.
        request.setData(key);
        request.setRequestId(11265);

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        params.put("groupId", gNO);
        // Only season is URL-encoded with Uri.encode; userId and groupId go into the query map as
        // given.
        params.put("season", Uri.encode(season));
        engine.enqueue(server.getCruxSummary(params), getContext(), request, this, listener);
    }

    /**
     * 核心关系获取
     * @param key
     * @param season
     * @param listener
     */
    public void requestCruxRelation(String key, String season, ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(11264);

        // Key and season travel with the request so onResponse can rebuild the cache file name
        // when the reply arrives.
        CruxRequestData data = new CruxRequestData();
        data.setRelationKey(key);
        data.setSeason(season);
        request.setData(data);
        engine.enqueue(server.getCruxRelation(season), getContext(), request, this, listener);
    }

    /**
     * For key "k1" and season "s2" this gives "crux_relation_file_k1_s2"; a null argument is
     * formatted as "null".
     */
    public static String relationFileName(String key, String season) {
        return String.format("crux_relation_file_%s_%s", key, season);
    }
    @Override
    public void onResponse(Response response) {
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        if (requestId == 11264) {
            SummaryListResp summaryListResp = (SummaryListResp) response.getData();
            // A missing body or any code other than 1 leaves the cache untouched.
            if (summaryListResp == null || summaryListResp.getCode() != 1) {
                return;
            }

            CruxRequestData data = (CruxRequestData) requestInfo.getData();
            if (data == null) {
                return;
            }
            String key = data.getRelationKey();
            String fileName = relationFileName(key, data.getSeason());
            Utility.saveContentToCache(getContext(), key, fileName, summaryListResp);
        }
    }

    /**
     * Holds what onResponse needs to name the relation cache file; getSeason is private, but the
     * outer class can still call it.
     */
    public static class CruxRequestData {
        private String relationKey;
        private String season;

        private String getSeason() {
            return season;
        }

        public String getRelationKey() {
            return relationKey;
        }

        public void setSeason(String season) {
            this.season = season;
        }

        public void setRelationKey(String relationKey) {
            this.relationKey = relationKey;
        }
    }
}
