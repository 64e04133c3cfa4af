/*
 * Sends subscriber-account requests (search, list, add, subscribe or leave) through the shared
 * engine and saves successful list and add replies as group data. Each Request carries its own
 * data: the user id string for 3584, a SubscriberInfo for 3585, search params for 3586. onResponse
 * reads that data back by request id. When a user id is present and the reply code is 1, it
 * repackages the reply as a GroupResp for GroupManager.saveGroupResp.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.logic.api.SubscriberServer;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SubscriberResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class SubscriberManager extends BaseManager implements Response.ResponseListener {

    private SubscriberServer subscriberServer;

    public SubscriberManager(Context context) {
        super(context);
        subscriberServer = createServer(SubscriberServer.class);
    }

    /**
     * Only keyword and pageNo go to the server; pageSize is kept only in the request's params.
     * Request id 3586 falls to the default branch of onResponse, so nothing is stored here.
     */
    public void searchSubscribers(String keyword, int pageNo, int pageSize, Response.ResponseListener l) {
        Request req = new Request();
        SubscriberSearchParams ps = new SubscriberSearchParams();
        ps.setKeyword(keyword);
        ps.setPageNo(pageNo);
        ps.setPageSize(pageSize);
        req.setData(ps);
        req.setRequestId(3586);
        engine.enqueue(subscriberServer.searchSubscriberList(keyword, pageNo), getContext(), req, this, l);
    }

    public void fetchSubscriberList(String userId, Response.ResponseListener l) {
        Request req = new Request();
        req.setRequestId(3584);
        // The user id is the request data, and onResponse saves the reply for that user only when
        // it is non-empty.
        req.setData(userId);
        engine.enqueue(subscriberServer.getSubscriberList(), getContext(), req, this, l);
    }

    /**
     * Leaves the info's user id unset. onResponse saves a 3585 reply only when that user id is
     * non-empty. The same info is the single element of the list sent to the server.
     */
    public void addSubscriber(String phone, String userName, String invitationContent, Response.ResponseListener l) {
        Request req = new Request();
        SubscriberResp.SubscriberInfo info = new SubscriberResp.SubscriberInfo();
        info.setName(userName);
        info.setPhone(phone);
        info.setInvitationContent(invitationContent);
        req.setRequestId(3585);
        req.setData(info);

        ArrayList<SubscriberResp.SubscriberInfo> infos = new ArrayList<SubscriberResp.SubscriberInfo>();
        infos.add(info);
        engine.enqueue(subscriberServer.addSubscriber(infos), getContext(), req, this, l);
    }

    /**
     * Subscribes to (status "1") or leaves (status "d") the account with the group number. The
     * reply comes under request id 3585, like addSubscriber.
     */
    public void updateSubscription(String groupNumber, String userId, String status, Response.ResponseListener l) {
        Request req = new Request();
        SubscriberResp.SubscriberInfo info = new SubscriberResp.SubscriberInfo();
        info.setNumber(groupNumber);
        info.setUserId(userId);
        info.setStatus(status);
        req.setRequestId(3585);
        req.setData(info);
        ArrayList<SubscriberResp.SubscriberInfo> infos = new ArrayList<SubscriberResp.SubscriberInfo>();
        infos.add(info);
        engine.enqueue(subscriberServer.addSubscriber(infos), getContext(), req, this, l);
    }

    @Override
    public void onResponse(final Response response) {
        Request req = response.getRequestInfo();
        // A request id other than 3584 or 3585, an empty user id, a null reply or a code other
        // than 1 each end the method without saving.
        int id = req.getRequestId();
        String userId;
        SubscriberResp resp;
        switch (id) {
            case 3584: {
                userId = (String) req.getData();
                if (StringUtils.isEmpty(userId)) {
                    return;
                }
                resp = (SubscriberResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                break;

            }
            case 3585: {
                SubscriberResp.SubscriberInfo info = (SubscriberResp.SubscriberInfo) req.getData();
                userId = info.getUserId();
                if (StringUtils.isEmpty(userId)) {
                    return;
                }
                resp = (SubscriberResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        handleSubscriberResult(getContext(), resp, userId);
    }


    private void handleSubscriberResult(final Context context, SubscriberResp response,
                                        String userId) {
        // Copies the subscribes into the group list along with the app relations and relations,
        // then saves them under the given user id.
        GroupResp resp = new GroupResp();
        resp.setGroups(response.getSubscribes());
        resp.setAppRelations(response.getAppRelations());
        resp.setRelations(response.getRelations());
        GroupManager.saveGroupResp(getContext(), resp, userId, false, false, 0);

    }

    /**
     * Holds the search inputs on the Request; searchSubscribers does not send pageSize to the
     * server.
     */
    public class SubscriberSearchParams {
        private String keyword;
        private int pageNo;
        private int pageSize;

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public int getPageNo() {
            return pageNo;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public String getKeyword() {
            return keyword;
        }
    }
}
