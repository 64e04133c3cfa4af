/*
 * Sends group evaluation and rating requests through GroupEvaluateServer and post-processes two
 * kinds of reply. Request methods attach a small data object to the Request, so that onResponse,
 * which switches on the request id, can recover the arguments of the call it is answering. A
 * successful rating-category list is written to the content cache under a key built by
 * ratingCategoryKey, and a successful save of group evaluations is announced with a local
 * broadcast. All other ids reach only BaseLogic's handling and the caller's listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.GroupEvaluateServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingData;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

public class GroupEvaluateManager extends BaseLogic implements Response.ResponseListener {

	private GroupEvaluateServer server;

	public GroupEvaluateManager(Context context) {
		super(context);
		server = createServer(GroupEvaluateServer.class);
	}

    /**
     * Builds the cache key from two parts, e.g. "s1" and "g2" give "s1_g2_rating_category";
     * onResponse fills it with the source id and type stored by getRatingCategoryList.
     */
    public static String ratingCategoryKey(String schoolId,String groupNumber){
        return String.format("%1$s_%2$s_rating_category", schoolId,groupNumber);
    }


	public void saveGroupEvaluates(RatingResp entity,int evaluateType,Response.ResponseListener l) {
		Request r = new Request();
        r.setRequestId(4867);
		EvaluateData rd = new EvaluateData();
		rd.setEvaluateType(evaluateType);
		r.setData(rd);
		engine.enqueue(server.saveGroupEvaluates(entity), getContext(), r, this,l);
	}

    public void submitRatting(RatingData entity,Response.ResponseListener l){
        // Goes through BaseLogic.enqueue2 with id 4872 and no cache key, so no Request is built
        // here.
        enqueue2(server.submitRatting(entity), 4872,null,l);
    }


	public void getGroupEvaluateByType(Long categoryId, String groupNumber,int evaluateType,Response.ResponseListener l) {
		Request r = new Request();
		r.setRequestId(4866);
		EvaluateQueryData rd = new EvaluateQueryData();
		rd.setCategoryId(categoryId);
		rd.setEvaluateType(evaluateType);
		r.setData(rd);
        Map<String, String> params = new HashMap<String, String>();
        // categoryId must be non-null, because toString is called on it to fill the query map sent
        // with the group number.
        params.put("categoryId",categoryId.toString());
		engine.enqueue(server.getGroupEvaluateByType(groupNumber,params), getContext(), r, this,l);
	}

	public void getGroupEvaluateByGroupNumber(String groupNumber,int evaluateType,String userId,Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(4865);
        EvaluateQueryData rd = new EvaluateQueryData();
        rd.setGroupNumber(groupNumber);
        rd.setEvaluateType(evaluateType);
        r.setData(rd);
        engine.enqueue(server.getGroupEvaluateByGroupNumber(groupNumber,userId), getContext(), r, this, l);

	}



    public void getRatingCategoryList(String groupNumber,String source, Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(4868);
        RatingCategoryData rd = new RatingCategoryData();
        // The group number is stored as sourceId and source as type; case 4868 reads them back, so
        // for group "g2" and source "s1" the list is cached as "g2_s1_rating_category" in the "g2"
        // namespace.
        rd.setSourceId(groupNumber);
        rd.setType(source);
        r.setData(rd);
        engine.enqueue(server.getRatingCategoryList(source), getContext(), r, this,l);
    }




    public void getSchoolAffairsResult(String schoolId, String accountId,String groupNumer,Response.ResponseListener l) {
        int requestId = 4871 ;
        // The cache key combines the group number, the school id and the request id as text, and
        // goes to enqueue2 along with id 4871.
        enqueue2(server.getSchoolAffairsResult(schoolId,accountId), requestId, buildCacheKey(groupNumer, schoolId, String.valueOf(requestId)),l);
    }



    public void getRattingItems(String source,String categoryId,Response.ResponseListener l) {
        Request r = new Request();
        r.setRequestId(4870);
        // Reuses RatingCategoryData with source as sourceId and categoryId as type; id 4870 has no
        // case in onResponse, so nothing is cached from this reply.
        RatingCategoryData rd = new RatingCategoryData();
        rd.setSourceId(source);
        rd.setType(categoryId);
        r.setData(rd);
        engine.enqueue(server.getRattingItems(categoryId), getContext(), r, this,l);

    }

	@SuppressWarnings("unchecked")
	@Override
	public void onResponse(Response response) {
		super.onResponse(response);
		Request r =  response.getRequestInfo();
		int rid = r.getRequestId();

		switch (rid) {
            case 4868: {
                CategoryResp resp = (CategoryResp) response.getData();
                // Caches only a non-null reply with code 1; the cast of r.getData() relies on
                // getRatingCategoryList having attached a RatingCategoryData.
                if(resp!=null&&resp.getCode()==1){
                    RatingCategoryData rd = (RatingCategoryData) r.getData();
                    String sourceId  = rd.getSourceId();
                    String key = ratingCategoryKey(sourceId, rd.getType());
                    Utility.saveContentToCache(getContext(), sourceId, key, resp);
                }

            }break;
			case 4867:{
				BaseResp data = (BaseResp) response.getData();
				if(data != null&&data.getCode()==1){
                    // LocalBroadcastManager delivers this only to receivers registered inside the
                    // app process.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES"));
                }
			}break;
			default:
				break;
		}
	}



    public class EvaluateData{

        public void setEvaluateType(int evaluateType) {

        }
    }

    public class EvaluateQueryData extends EvaluateData{

        public void setCategoryId(Long categoryId) {

        }

        public void setGroupNumber(String groupNumber) {

        }
    }

    public class RatingCategoryData{
        private String sourceId;
        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }
    }

}
