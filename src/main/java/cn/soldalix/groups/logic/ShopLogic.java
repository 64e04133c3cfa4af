/*
 * Issues the shop's HTTP calls and caches selected replies per user. Each request method fills a
 * Request with a numeric id and, for most calls, a RequestParams that carries the user id, type
 * and other keys plus a flag. It then hands the ShopServer call to the shared engine with both
 * this object and the caller's listener attached. When a reply arrives, onResponse switches on
 * that id. For the ids it handles, it may send a local broadcast, store a red-dot value in
 * AppPrefs, or save a reply whose code is 1 to the cache under a name from buildShopFileName.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.ShopServer;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupPurchaseResp;
import cn.soldalix.groups.logic.transport.data.ShopData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.Date;

public class ShopLogic extends BaseLogic implements Response.ResponseListener{

    /**
     * Built once per instance in the constructor; every request method creates its call from it.
     */
    private ShopServer shopServer;

    public ShopLogic(Context context) {
        super(context);
        // The service is created here, after BaseLogic's constructor has run, so it can use
        // whatever the base class set up.
        shopServer = createServer(ShopServer.class);
    }

    /**
     * 生成商城缓存文件名
     */
    public static String buildShopFileName(String userId, String type, String classId, String model) {
        // Appends each non-empty part with its own prefix and no separator, always in the order
        // user, type, classId, model. For example, userId "7", type "list", classId null and model
        // "3" give "shop_file_u_7t_lists_3", and all-empty parts give just "shop_file_".
        // onResponse passes a group id in the classId slot and an order id in the model slot, so
        // one slot can hold different keys for different requests.
        StringBuilder sb = new StringBuilder();
        sb.append("shop_file_");
        if (!StringUtil.isEmpty(userId)) {
            sb.append("u_");
            sb.append(userId);
        }
        if (!StringUtil.isEmpty(type)) {
            sb.append("t_");
            sb.append(type);
        }
        if (!StringUtil.isEmpty(classId)) {
            sb.append("m_");
            sb.append(classId);
        }
        if (!StringUtil.isEmpty(model)) {
            sb.append("s_");
            sb.append(model);
        }
        return sb.toString();
    }

    /**
     * 请求普通商品列表接口
     *
     * @param userId        用户id
     * @param currentPage   当前页面
     * @param type          类型
     * @param flag          是否继续缓存数据
     */
    public void requestGoodsList(String userId, long currentPage, String type, boolean flag, Response.ResponseListener callerListener) {
        // currentPage goes only into the server call and not into RequestParams, so onResponse
        // caches every page under the same file name, built from userId and type with model left
        // null.
        Request request = new Request();
        // onResponse switches on this id; 8192 shares its caching branch with 8193, 8194 and 8196.
        request.setRequestId(8192);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        engine.enqueue(shopServer.getGoodsList(currentPage), getContext(), request, this, callerListener);
    }


    /**
     * 添加购物车
     *
     * @param serverId 服务器id
     * @param shopData 购物车数据
     */
    public void requestAddCart(String serverId, ShopData shopData, Response.ResponseListener callerListener) {
        // The request data here is the bare serverId string, not a RequestParams, and onResponse
        // has no case for 8197, so this class neither caches nor broadcasts the reply.
        Request request = new Request();
        request.setRequestId(8197);
        request.setData(serverId);
        engine.enqueue(shopServer.addCartInfo(shopData), getContext(), request, this, callerListener);
    }


    /**
     * 请求订单列表
     *
     * @param userId        用户ID
     * @param type          请求类型
     * @param state         状态
     * @param currentPage   当前页面
     */
    public void requestOrderInfoList(String userId, String type, int state, long currentPage, Response.ResponseListener callerListener) {
        // state and currentPage go only into the server call, flag is never set so it stays false,
        // and onResponse has no case for 8200, so this list is not cached here.
        Request request = new Request();
        request.setRequestId(8200);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        requestParams.setType(type);
        request.setData(requestParams);
        engine.enqueue(shopServer.getOrderInfoList(state, currentPage), getContext(), request, this, callerListener);
    }

    /**
     * 请求商品类型列表
     *
     * @param userId    用户id
     * @param model     商品类型参数
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestGoodsTypeList(String userId, String model, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8193);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        // model is sent to the server and also kept here, because onResponse uses it as the model
        // part of the cache file name.
        requestParams.setModel(model);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        engine.enqueue(shopServer.getGoodsTypeList(model), getContext(), request, this, callerListener);
    }

    /**
     * 请求购物车列表
     *
     * @param serverId  服务器id
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestCardInfoList(String serverId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8198);
        RequestParams requestParams = new RequestParams();
        // The serverId is stored as the user id, so the cached cart list is keyed by it.
        requestParams.setUserId(serverId);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        // On a successful reply, onResponse broadcasts the cart-count action even when flag is
        // false; the flag only controls caching.
        engine.enqueue(shopServer.getCardInfoList(), getContext(), request, this, callerListener);
    }

    /**
     * 请求新增地址
     *
     * @param serverId  用户id
     * @param shopData  数据
     */
    public void requestAddDeliverInfo(String serverId, ShopData shopData, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8195);
        // As in requestAddCart, the data is the bare serverId and 8195 has no case in onResponse.
        request.setData(serverId);
        engine.enqueue(shopServer.addDeliverInfo(shopData), getContext(), request, this, callerListener);
    }

    /**
     * 请求团购列表
     *
     * @param userId    用户id
     * @param groupId   群组id
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestGroupPurchaseList(String userId, String groupId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8203);
        RequestParams requestParams = new RequestParams();
        // groupId is kept so onResponse can put it in the classId slot of the cache file name,
        // which gives one cache file per group.
        requestParams.setGroupId(groupId);
        requestParams.setType(type);
        requestParams.setUserId(userId);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        engine.enqueue(shopServer.getGroupPurchaseList(groupId), getContext(), request, this, callerListener);
    }

    /**
     * 获取当前购物车的商品数量
     *
     * @param userId    用户id
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestCartCount(String userId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8196);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        // userId is both sent in the call and stored for the cache key; the reply is cached in the
        // same branch as goods lists.
        engine.enqueue(shopServer.getCartCount(userId), getContext(), request, this, callerListener);
    }


    /**
     * 新增订单
     *
     * @param serverId  用户id
     * @param shopData  数据
     */
    public void requestAddOrderInfo(String serverId, ShopData shopData, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8199);
        // Only the user id is stored, and 8199 has no case in onResponse, so nothing in this class
        // reacts to the new order's reply.
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(serverId);
        request.setData(requestParams);
        engine.enqueue(shopServer.addOrderInfo(shopData), getContext(), request, this, callerListener);
    }


    /**
     * 获取订单详情
     *
     * @param userId    用户id
     * @param orderId   订单id
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestOrderInfo(String userId, String orderId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8201);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        // The order id travels as subType and ends up in the model slot of the cache file name, so
        // each order gets its own file; for example, user "7", type "order" and order "99" give
        // "shop_file_u_7t_orders_99".
        requestParams.setSubType(orderId);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        engine.enqueue(shopServer.getOrderInfo(orderId), getContext(), request, this, callerListener);
    }


    /**
     * 获取送货地址
     * @param userId    用户id
     * @param type      类型
     * @param flag      是否继续视图缓存
     */
    public void requestDeliveryInfo(String userId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8194);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        requestParams.setType(type);
        requestParams.setFlag(flag);
        request.setData(requestParams);
        // Handled by the shared branch for 8194; model is unset, so the file name uses only userId
        // and type.
        engine.enqueue(shopServer.getDeliveryInfo(userId), getContext(), request, this, callerListener);
    }

    /**
     * 获取未完成订单红点
     *
     * @param userId    用户id
     * @param type      类型
     * @param flag      是否继续缓存
     */
    public void requestUnfinishedOrderRedot(String userId, String type, boolean flag, Response.ResponseListener callerListener) {
        Request request = new Request();
        request.setRequestId(8205);
        RequestParams requestParams = new RequestParams();
        requestParams.setUserId(userId);
        requestParams.setFlag(flag);
        requestParams.setType(type);
        request.setData(requestParams);
        // The user id is stored only for the cache key and is not passed to this server call.
        engine.enqueue(shopServer.getUnfinshedOrderRedot(), getContext(), request, this, callerListener);
    }

    @Override
    public void onResponse(Response response) {
        // Ids with no case fall out of the switch with no effect. Each branch that reads request
        // data casts it to RequestParams, so it relies on the request method having stored one.
        Request request = response.getRequestInfo();
        String userId = null;
        int id = request.getRequestId();
        BaseResp resp = null;
        RequestParams requestParams = null;
        switch (id) {
            // 商品列表、商品类型、送货地址、购物车数量
            case 8192:
            case 8193:
            case 8194:
            case 8196:
                // The flag is checked before the reply is read, so with flag false these four ids
                // do nothing at all.
                requestParams = (RequestParams) request.getData();
                if(!requestParams.isFlag())
                    return;
                String type = requestParams.getType();
                String model = requestParams.getModel();
                // All four ids are read as ShopData, and only code 1 is cached, under a name built
                // from userId, type and model with classId null.
                resp = (ShopData) response.getData();
                if(resp!=null&&resp.getCode()==1) {
                    userId = requestParams.getUserId();
                    String filename = buildShopFileName(userId, type, null, model);
                    // The cache write is scoped by user id, which is passed separately even though
                    // the file name also contains it.
                    Utility.saveContentToCache(getContext(), userId, filename, resp);
                }
                break;
            // 购物车列表
            case 8198:
                resp = (ShopData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // The cart-count broadcast is sent before the flag check, so listeners hear
                    // about every successful reply while caching stays optional.
                    Intent intent = new Intent("cn.soldalix.classtree.action.CART_COUNT");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    requestParams = (RequestParams) request.getData();
                    if(!requestParams.isFlag())
                        return;
                    userId = requestParams.getUserId();
                    String filename = buildShopFileName(userId, requestParams.getType(), null, null);
                    Utility.saveContentToCache(getContext(), userId,filename, resp);
                }
                break;
            // 团购列表
            case 8203:
                requestParams = (RequestParams) request.getData();
                if(!requestParams.isFlag())
                    return;
                // The code is checked on the base type first, and the body is read again as
                // GroupPurchaseResp only after success.
                resp = (BaseResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    resp = (GroupPurchaseResp) response.getData();
                    userId = requestParams.getUserId();
                    String groupId = requestParams.getGroupId();
                    // The group id fills the classId slot and adds an "m_" part to the file name.
                    String filename = buildShopFileName(userId, requestParams.getType(), groupId, null);
                    Utility.saveContentToCache(getContext(), userId, filename, resp);
                }
                break;
            // 订单详情
            case 8201:
                resp = (ShopData) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Order details also trigger the cart-count broadcast, before the flag is
                    // checked and regardless of its value.
                    Intent intent = new Intent("cn.soldalix.classtree.action.CART_COUNT");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    requestParams = (RequestParams) request.getData();
                    if(!requestParams.isFlag())
                        return;
                    userId = requestParams.getUserId();
                    String subType = requestParams.getSubType();
                    // subType, which holds the order id, fills the model slot.
                    String filename = buildShopFileName(userId, requestParams.getType(), null, subType);
                    Utility.saveContentToCache(getContext(), userId,filename, resp);
                }
                break;
            // 未完成订单红点
            case 8205:
                ShopData data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    // A null increment counts as 0. Any positive count is stored as -1 and
                    // anything else as 0, so an increment of 5 saves -1 and an increment of 0
                    // saves 0; the exact count is not kept.
                    int fin = data.getIncrement() == null ? 0 : data.getIncrement();
                    // 将最新的增量设置起来
                    if (fin > 0) {
                        fin = -1;
                    } else {
                        fin =0;
                    }
                    // The preference is written before the broadcast, so any receiver that reads
                    // it afterwards sees the new value.
                    AppPrefs.setUnfilledOrders(getContext(), fin);

                    Intent intent = new Intent("cn.soldalix.classtree.action.UNFINSHED_ORDER_REDOT");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                    // Only caching depends on the flag; the preference and broadcast above happen
                    // on every successful reply.
                    requestParams = (RequestParams) request.getData();
                    if (!requestParams.isFlag()) {
                        return;
                    }
                    userId = requestParams.getUserId();
                    String filename = buildShopFileName(userId, requestParams.getType(), null, null);
                    Utility.saveContentToCache(getContext(), userId, filename, data);
                }
                break;
            // 商城红点
            case 8202:
                data = (ShopData) response.getData();
                if (data != null && data.getCode() == 1) {
                    requestParams = (RequestParams) request.getData();
                    // Uses the same mapping as 8205: a positive increment becomes -1, and null or
                    // non-positive becomes 0.
                    int increment = data.getIncrement() == null ? 0 : data.getIncrement();
                    if (increment > 0) {
                        increment = -1;
                    } else {
                        increment = 0;
                    }
                    AppPrefs.setShopRedot(getContext(), increment);
                    // The current time is stored alongside the red-dot value.
                    AppPrefs.setShopRedotTime(getContext(), new Date());
                    Intent intent = new Intent("cn.soldalix.classtree.action.SHOP_REDOT");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    // Here the flag check wraps only the caching step instead of returning early;
                    // the result is the same, since nothing follows it.
                    if (requestParams.isFlag()) {
                        userId = requestParams.getUserId();
                        String filename = buildShopFileName(userId, requestParams.getType(), null, null);
                        Utility.saveContentToCache(getContext(), userId,filename, data);
                    }
                }
                break;
        }

    }

    /**
     * Holds the keys attached to a Request so onResponse can decide whether to cache a reply and
     * rebuild its cache file name. flag defaults to false, which turns caching off for any request
     * that does not set it.
     */
    public static class RequestParams {
        private String userId;
        private String type;
        private String model;
        private boolean flag;
        private String subType;
        private String groupId;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public String getSubType() {
            return subType;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
