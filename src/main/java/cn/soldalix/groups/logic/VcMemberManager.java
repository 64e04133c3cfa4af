/*
 * Loads and edits virtual-community data such as member lists, pictures and settings through
 * VcServer. Each request is tagged with an id and enqueued with this object as internal listener.
 * onResponse caches a successful member list under a key built from the group id, and stores each
 * settings metadata entry through ContentQueries for the current user. Picture, team-info and
 * settings-edit results go only to the caller's listener.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.VcServer;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClassroomResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.Collection;
import java.util.List;

/**
 * 虚拟社区成员管理类
 */

public class VcMemberManager extends BaseManager implements Response.ResponseListener{

	private VcServer mVcServer;
	public VcMemberManager(Context context) {
		super(context);
		mVcServer = createServer(VcServer.class);
	}

	public void loadVcPictureList(String userId, String groupNumber, Response.ResponseListener listener){
		Request request = new Request();
		request.setRequestId(7430);
		// userId is kept as request data; id 7430 has no branch in onResponse.
		request.setData(userId);
		engine.enqueue(mVcServer.getVcPictureList(groupNumber), getContext(), request,this, listener);
	}

	/**
	 * 获取虚拟社区成员列表
	 *
	 * @param userId      用户id
	 * @param groupNumber 社区群号
	 * @param listener    侦听器
	 */
	public void loadVcMembers(String userId, String groupNumber, Object extraData, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7431);
		// Keeps userId, group number and the caller's extra object so onResponse can build the
		// cache key and pass the userId.
		VcMembersParams data = new VcMembersParams();
		data.setUserId(userId);
		data.setGroupId(groupNumber);
		data.setExtra(extraData);
		request.setData(data);
		engine.enqueue(mVcServer.getVcMembers(groupNumber), getContext(), request, this, listener);
	}

	/**
	 * 获取设置信息
	 */
	public void loadSettings(String groupNumber, String[] names, Response.ResponseListener listener) {
		// Joins names through StringUtils.join with a comma separator and sends the result with
		// the group number; the reply is handled under 7433.
		String replaceComma = StringUtils.join(names, ",");
		Request request = new Request();
		request.setRequestId(7433);
		engine.enqueue(mVcServer.getSettings(replaceComma, groupNumber), getContext(), request, this, listener);
	}

	/**
	 * 设置团队信息
	 */
	public void setTeamInfo(ClassroomResp resp, Response.ResponseListener listener) {
		// Uses the constructor that takes the request id directly, and sets no request data.
		Request request = new Request(7435);
		engine.enqueue(mVcServer.setTeamInfo(resp), getContext(), request, this, listener);
	}

	/**
	 * 修改社区设置信息
	 */
	public void editSettings(CategoryResp resp, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(7434);
		// resp is attached as request data, but 7434 has no branch in onResponse, so it is not
		// read back here.
		request.setData(resp);
		engine.enqueue(mVcServer.editSettings(resp), getContext(), request, this, listener);
	}

	@Override
	public void onResponse(Response response) {
		Request request = response.getRequestInfo();
		switch (request.getRequestId()){
			case 7431:
				GroupResp groupResp = (GroupResp) response.getData();
				// A null response or any code other than 1 ends onResponse without caching.
				if (groupResp == null || groupResp.getCode() != 1) {
					return;
				}
				VcMembersParams params = (VcMembersParams) request.getData();
				// Key is "vc_members_<groupId>", so group "1001" gives "vc_members_1001". The
				// requesting userId is the second argument to saveContentToCache.
				String key = buildVcMembersKey(params.getGroupId());
				Utility.saveContentToCache(getContext(), params.getUserId(), key, groupResp);
				break;
			case 7433:
				CategoryResp resp = (CategoryResp) response.getData();
				if (resp != null && resp.getCode() == 1) {
					List<MetaData> metas = resp.getMetaDataList();
					// Each MetaData is saved under the userId UserInfo holds when the response
					// arrives, not one stored with the request.
					if (Utility.isNotEmpty((Collection) metas)) {
						for (MetaData meta : metas) {
							// 缓存meta
							ContentQueries.MessageExt.save(getContext(), meta, UserInfo.getInstance().getUserId());
						}
					}
				}
				break;
		}
	}

	public static String buildVcMembersKey(String groupId) {
		return String.format("vc_members_%s", groupId);
	}

	/**
	 * Carries loadVcMembers's values to onResponse; extra is stored but not read anywhere in this
	 * class.
	 */
	public class VcMembersParams {
		private String userId;
		private String groupId;
		private Object extra;

		public Object getExtra() {
			return extra;
		}

		public void setExtra(Object extra) {
			this.extra = extra;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public String getGroupId() {
			return groupId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getUserId() {
			return userId;
		}
	}
}
