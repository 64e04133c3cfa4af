/*
 * Sends food requests (placing an order, the menu list, the food list) through the shared engine
 * and also registers itself as a listener on each one. onResponse switches on the request id and
 * uses the FoodFileParams request data to decide whether to cache a successful reply and under
 * which name. buildFoodFileName builds that name from the user, menu and group ids.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.FoodServer;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CookbookData;
import cn.soldalix.groups.logic.transport.data.OrderReq;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

public class FoodManager extends BaseLogic implements Response.ResponseListener {

    private FoodServer foodServer;

    public FoodManager(Context context) {
        super(context);

        foodServer = createServer(FoodServer.class);
    }
    /**
     * 点餐
     *
     * @param userId
     * @param orderReq 点餐请求数据
     * @param l
     */
    public void orderFood(String userId, OrderReq orderReq, Response.ResponseListener l) {

        Request request = new Request();
        request.setRequestId(6145);

        request.setData(userId);

        // The request data is just the userId; onResponse has no branch for 6145, so only l
        // handles the result.
        engine.enqueue(foodServer.orderFood(orderReq), getContext(), request, this, l);
    }

    /**
     * 获取指定群组的菜谱信息
     *  @param userId  用户Id
     * @param groupId 群组Id
     * @param l
     */
    public void getMenuList(String userId, String groupId, WeakRefResponseListener l) {

        Request request = new Request();
        request.setRequestId(6148);

        // No request data is set, and onResponse does not cache id 6148.
        engine.enqueue(foodServer.getMenuList(groupId, userId), getContext(), request, this, l);
    }

    /*获取班级份餐列表 */
    public void getFoodList(String userId, String groupId, String month, boolean valid, Response.ResponseListener l) {

        Request request = new Request();
        request.setRequestId(6147);

        // A valid value of false makes onResponse skip caching this reply.
        FoodFileParams params = new FoodFileParams();
        params.setUserId(userId);
        params.setGroupId(groupId);
        params.setValid(valid);
        request.setData(params);

        engine.enqueue(foodServer.getFoodList(groupId, month, userId), getContext(), request, this, l);
    }

    @Override
    public void onResponse(Response response) {
        String fileId;
        String userId;
        Request request = response.getRequestInfo();
        switch (request.getRequestId()) {
            case 6144:
                FoodFileParams tempParams = (FoodFileParams) request.getData();
                if (!tempParams.isValid()) {
                    return;
                }

                CookbookData cookbookData = (CookbookData) response.getData();
                if (cookbookData != null && cookbookData.getCode() == 1) {
                    fileId = tempParams.getMenuId();
                    userId = tempParams.getUserId();
                    // Example: userId "7" and menuId "9" give "food_file_u_7m_9".
                    fileId = buildFoodFileName(userId, fileId, null);
                    Utility.saveContentToCache(getContext(), userId, fileId, cookbookData);
                }
                break;
            case 6147:
                tempParams = (FoodFileParams) request.getData();
                if (!tempParams.isValid()) {
                    return;
                }
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    userId = tempParams.getUserId();
                    // The name uses only the user and group, for example "food_file_u_7c_3", so
                    // the month does not change it.
                    fileId = buildFoodFileName(userId, null, tempParams.getGroupId());
                    Utility.saveContentToCache(getContext(), userId, fileId, categoryResp);
                }
                break;
        }
    }

    /**
     * Parts are added with no separator between them, and empty ids are skipped; with every id
     * empty the result is "food_file_".
     */
    public static String buildFoodFileName(String userId, String menuId, String groupId) {
        StringBuilder builder = new StringBuilder();
        builder.append("food_file_");
        if (!StringUtil.isEmpty(userId)) {
            builder.append("u_").append(userId);
        }
        if (!StringUtil.isEmpty(menuId)) {
            builder.append("m_").append(menuId);
        }
        if (!StringUtil.isEmpty(groupId)) {
            builder.append("c_").append(groupId);
        }
        return builder.toString();
    }


    public static class FoodFileParams {
        private String menuId;
        private String userId;
        private String groupId;
        private boolean valid;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getMenuId() {
            return menuId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isValid() {
            return valid;
        }
    }

}
