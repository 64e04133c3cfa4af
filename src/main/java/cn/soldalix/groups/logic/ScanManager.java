/*
 * Sends scan, QR-code, venue and electronic-lock requests through ScanServer, each tagged with a
 * request id. Most calls pass this object plus the caller's listener to engine.enqueue. The two
 * lock calls go through enqueue2 with no request data. onResponse handles only scan-info results:
 * when loadScanInfo asked to cache, a successful SurfaceResp is saved under a key from
 * buildScanFileKey.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.ScanServer;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.logic.transport.data.SignStateResp;
import cn.soldalix.groups.logic.transport.data.SurfaceResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.CallWrapper;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

public class ScanManager extends BaseManager implements Response.ResponseListener {
	private ScanServer mScanServer;
	public ScanManager(Context context) {
		super(context);
		mScanServer = createServer(ScanServer.class);
	}

	public CallWrapper fetchQrCodeInfo(String id, String userId, long count, Response.ResponseListener listener) {
		// Only a non-empty id and userId go into the query map, and count travels as request data.
		// The returned CallWrapper wraps the same Call that was enqueued.
		Map<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(id)) {
			params.put("id", id);
		}
		if (!StringUtils.isEmpty(userId)) {
			params.put("userId", userId);
		}
		Request request = new Request();
		request.setRequestId(10756);
		request.setData(count);
		Call<ScreenLoginData> call = mScanServer.getQRCodeInfo(params);
		engine.enqueue(call, getContext(), request, this, listener);
		return new CallWrapper(call);
	}

	/**
	 * 绑定大屏与场地
	 */
	public void bindVScreenPlace(ScreenLoginData data, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10761);
		engine.enqueue(mScanServer.bindVScreenPlace(data), getContext(), request, this, listener);
	}

	/**
	 * 获取场馆管理密码
	 */
	public void loadManagerPassword(Object data, String schoolId, String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setData(data);
		request.setRequestId(10762);
		// Unlike the other calls here, the caller's listener is wrapped in WeakRefResponseListener
		// before enqueueing.
		engine.enqueue(mScanServer.getManagerPassword(schoolId, userId), getContext(), request, this,
				new WeakRefResponseListener(listener));
	}

	/**
	 * 开启场馆电子锁
	 */
	public void openVPosDoor(Object data, String auth, String userId, String vPosId, Response.ResponseListener listener) {
		// The data argument is not used; enqueue2 receives null as request data.
		enqueue2(mScanServer.openVPosDoor(auth, userId, vPosId), 10764, null,
				listener);
	}

	/**
	 * 判断是否有电子锁开启权限
	 */
	public void checkVPosAuth(Object data, String auth, String userId, String clientId, String signTime, boolean v3, Response.ResponseListener listener) {
		SignStateResp.SignRecord signRecord = new SignStateResp.SignRecord();
		signRecord.clientId = clientId;
		signRecord.userId = userId;
		signRecord.signTime = signTime;
		ScanServer service = mScanServer;
		// v3 selects which endpoint checks the same SignRecord.
		Call call = v3 ? service.checkVPosAuthOpenV3(auth, signRecord) : service.checkVPosAuthOpen(auth, signRecord);

		enqueue2(call, 10763, null, listener);
	}

	/**
	 * 加载场馆分类
	 */
	public void loadVScreenCategories(String userId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10759);
		engine.enqueue(mScanServer.getVScreenCategoryList(userId), getContext(), request, this, listener);
	}

	/**
	 * 确认扫描
	 */
	public void confirmScan(String clientId, String scanId, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10755);
		// scanId is kept as request data while only clientId goes to the server; 10755 has no
		// branch in onResponse.
		request.setData(scanId);
		engine.enqueue(mScanServer.confirmScan(clientId), getContext(), request, this, listener);
	}

	/**
	 * 扫描结果数据
	 */
	public void loadScanInfo(String clientId, String scanID, boolean needCache, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10753);
		// Only clientId is sent. ScanInfoParams keeps scanID, clientId and the cache flag so
		// onResponse can decide whether and where to save.
		ScanInfoParams params = new ScanInfoParams();
		params.setScanId(scanID);
		params.setUserId(clientId);
		params.setVerified(needCache);
		request.setData(params);
		engine.enqueue(mScanServer.getScanInfo(clientId), getContext(), request, this, listener);
	}

	/**
	 * 获取扫描信息
	 */
	public void loadScanDetail(String data, boolean flag, Response.ResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(data)) {
			params.put("id", data);
		}
		// With flag false the map has no flag entry at all, rather than a disabled value.
		if (flag) {
			params.put("flag", String.valueOf(Constants.ToggleFlag.ENABLED));
		}
		Request request = new Request();
		request.setRequestId(10757);
		engine.enqueue(mScanServer.getScankInfo(params), getContext(), request, this, listener);
	}

	/**
	 * 获取扫码权限
	 */
	public void requestScanAuthority(String type, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10758);
		engine.enqueue(mScanServer.scanAuthority(type), getContext(), request, this, listener);
	}

	public void loadPlaceList(String schoolId, String isShowTypeName, Response.ResponseListener listener) {
		Request request = new Request();
		request.setRequestId(10760);
		// An empty schoolId or isShowTypeName is left out of the query map.
		Map<String, String> params = new HashMap<String, String>();
		if (!StringUtils.isEmpty(schoolId)) {
			params.put("schoolId", schoolId);
		}
		if (!StringUtils.isEmpty(isShowTypeName)) {
			params.put("isShowTypeName", isShowTypeName);
		}
		engine.enqueue(mScanServer.getPlaceList(params), getContext(), request, this, listener);
	}

	@Override
	public void onResponse(Response response) {
		Request request = response.getRequestInfo();
		switch (request.getRequestId()){
			case 10753:
				ScanInfoParams params = (ScanInfoParams) request.getData();
				// verified holds loadScanInfo's needCache flag; when it is false nothing is
				// cached.
				if (params.verified) {
					SurfaceResp resp = (SurfaceResp) response.getData();
					// Returning on a null response or a code other than 1 keeps any earlier cached
					// result in place.
					if (resp == null || resp.getCode() != 1) {
						return;
					}
					// This is the scanID given to loadScanInfo. It is both the second argument to
					// saveContentToCache and the first key part, and getUserId supplies the
					// clientId as the second part.
					String clientId = params.getScanId();
					Utility.saveContentToCache(getContext(), clientId, buildScanFileKey(clientId, params.getUserId()), resp);
				}
				break;
		}
	}

	/**
	 * Appends each non-empty part with its prefix and no separator. ("a","b") gives
	 * "scan_file_u_af_b" and ("a","") gives "scan_file_u_a".
	 */
	public static String buildScanFileKey(String userId, String clientId) {
		StringBuilder sb = new StringBuilder();
		sb.append("scan_file_");
		if (!StringUtils.isEmpty(userId)) {
			sb.append("u_");
			sb.append(userId);
		}
		if (!StringUtils.isEmpty(clientId)) {
			sb.append("f_");
			sb.append(clientId);
		}
		return sb.toString();
	}

	/**
	 * Carries loadScanInfo's values to onResponse, which reads verified directly as the enclosing
	 * class may.
	 */
	public class ScanInfoParams {
		private String scanId;
		private String userId;
		private boolean verified;

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public void setVerified(boolean verified) {
			this.verified = verified;
		}

		public String getScanId() {
			return scanId;
		}

		public void setScanId(String scanId) {
			this.scanId = scanId;
		}
	}
}
