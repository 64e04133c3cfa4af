/*
 * Wraps the CRM HTTP endpoints of CRMServer. Each public request method builds a Request tagged
 * with a numeric request ID, stores the parameters it will need later as the request's data, and
 * hands the Retrofit Call to the engine together with this manager and the caller's listener. When
 * a response arrives, onResponse switches on that ID and casts the stored data back to the holder
 * type its sender used. It then writes successful results to the local cache through Utility or
 * GroupManager, or sends a local broadcast, so the ID and the data type a sender sets must stay in
 * step with its case. The static helpers build cache keys and contacts table names and wrap
 * LocalBroadcastManager.
 */
package cn.soldalix.groups.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.CRMServer;
import cn.soldalix.groups.logic.transport.data.AgentSchoolResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.ClientSummaryResp;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.logic.transport.data.ContactListResp;
import cn.soldalix.groups.logic.transport.data.ContactsResp;
import cn.soldalix.groups.logic.transport.data.ContractDetail;
import cn.soldalix.groups.logic.transport.data.ContractResponse;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.MetaRelationsResp;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.transport.http.base.WrapperResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;

/**
 * Acts as its own response listener for every call it enqueues through engine, which is how the
 * caching in onResponse sees each result; the caller's listener is passed alongside it.
 */
public class CrmManager extends BaseLogic implements Response.ResponseListener {
    /**
     * Service proxy created once in the constructor from CRMServer; the request methods build
     * their Calls from it.
     */
    private CRMServer crmServer;

    public CrmManager(Context context) {
        super(context);
        crmServer = this.createServer(CRMServer.class);
    }

    /**
     * Names the contacts table for a user and group as "<userId>_<groupNumber>_contacts", so "7"
     * and "g1" give "7_g1_contacts", and String.format writes a null argument as the text null.
     * Case 3842 uses the result as its cache key for contact lists.
     */
    public static String getContactsTableName(String userId, String groupNumber) {
        return String.format("%s_%s_contacts", userId, groupNumber);
    }

    // Cache key made of the non-empty parts, each tagged with its own prefix.
    public static String buildCrmFileKey(String userID, String type, String groupNumber, String clientID, String channelID, String projectID, String productID) {
        // Parts are joined with no separator other than the prefixes, so userID "7" and
        // groupNumber "c1" give "crm_file_u_7t_c1", and with every argument empty the key is just
        // "crm_file_". Keys differ only by which slots are filled, so the callers in onResponse
        // must put the same values in the same slots for two requests to land on the same cache
        // entry.
        StringBuilder sb = new StringBuilder();
        sb.append("crm_file_");
        if (!StringUtils.isEmpty(userID)) {
            sb.append("u_").append(userID);
        }
        if (!StringUtils.isEmpty(type)) {
            sb.append("g_").append(type);
        }
        if (!StringUtils.isEmpty(groupNumber)) {
            sb.append("t_").append(groupNumber);
        }
        if (!StringUtils.isEmpty(clientID)) {
            sb.append("cl_").append(clientID);
        }
        if (!StringUtils.isEmpty(channelID)) {
            sb.append("ch_").append(channelID);
        }
        if (!StringUtils.isEmpty(projectID)) {
            sb.append("m_").append(projectID);
        }
        if (!StringUtils.isEmpty(productID)) {
            sb.append("p_").append(productID);
        }
        return sb.toString();
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Registers for in-process broadcasts only, such as the exit-client action sent from case
     * 3845; each registration needs a matching unregisterLocalReceiver call with the same receiver
     * instance to release it.
     */
    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Delivers the intent only to receivers registered through LocalBroadcastManager in this
     * process, not to other apps.
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Searches worksheets by keyword and page and returns the Call so the caller can cancel it.
     * The filter params are attached with valid set to false, and request ID 3868 has no case in
     * onResponse, so these results are not cached.
     */
    public Call<ClientResp> queryWorksheetListByKeyword(String userId, String keyword, String category, String groupNumber, String type, Integer pageIndex, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3868);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setUserId(userId);
        filterParams.setValid(false);
        filterParams.setType(type);
        filterParams.setGroupNumber(groupNumber);
        request.setData(filterParams);
        Call<ClientResp> call = crmServer.queryWorksheetListByKeyword(keyword, category, pageIndex);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * Delegates to GroupManager.addGroupInfo with request ID 3841, wrapping this manager and the
     * caller's listener in one WrapperResponseListener.
     */
    public void sendGroupInfo(GroupInfo groupInfo, String userId, Response.ResponseListener responseListener) {
        new GroupManager(getContext())
                .addGroupInfo(3841, groupInfo, userId, new WrapperResponseListener(this, responseListener));
    }

    /**
     * Shares request ID 3841 with sendGroupInfo. The request data is the requestUrl string, which
     * case 3841 casts back to String and uses as the name when it saves a successful GroupResp.
     */
    public void editClient(ContactsResp requests, String requestUrl, String flag, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3841);
        request.setData(requestUrl);
        engine.enqueue(crmServer.editClient(requests, flag), getContext(), request, this, listener);
    }

    public void editDefaultPerson(ClientResp clientResp, Response.ResponseListener listener) {
        Request request = new Request(3873);
        engine.enqueue(crmServer.editDefaultPerson(clientResp), getContext(), request, this, listener);
    }

    /**
     * Attaches userId as plain string data; case 3862 casts it back and saves a successful
     * GroupResp under that name with the root flag set.
     */
    public void getClientActiveList(String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3862);
        request.setData(userId);
        engine.enqueue(crmServer.getClientActiveList(userId), getContext(), request, this, listener);
    }

    public void getRenmeBexFeedbacks(String userId, WeakRefResponseListener networkRequestListener) {
        Request request = new Request();
        request.setRequestId(3875);
        engine.enqueue(crmServer.getRenmeBexFeelbacks(userId), getContext(), request, this, networkRequestListener);
    }

    /**
     * The page index is stored in the params' parentId field and the parentId argument in
     * groupNumber. Case 3846 reads both back: the page index to decide whether the saved page is
     * the root page, and the group number to store the page and its timestamp. Only userId and
     * pageIndex go to the server.
     */
    public void getClientListByGroupNumber(String userId, Long pageIndex, String parentId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3846);
        CrmQueryParams filterParams = new CrmQueryParams();
        filterParams.setGroupNumber(parentId);
        filterParams.setUserId(userId);
        filterParams.setParentId(pageIndex);
        request.setData(filterParams);
        engine.enqueue(crmServer.getClientListByGroupNumber(userId, pageIndex), getContext(), request, this, listener);
    }

    /**
     * Request data is the userId string, read back by case 3847; getClientInfoWithType sends the
     * same ID with a String client ID.
     */
    public void getClientInfo(String instanceId, String userId, long clientId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3847);
        request.setData(userId);
        engine.enqueue(crmServer.getClientInfo(instanceId, clientId), getContext(), request, this, responseListener);
    }

    /**
     * Marks the client deleted by sending a one-element client list whose status is "d". The ID
     * must parse as a long, otherwise Long.parseLong throws NumberFormatException before anything
     * is enqueued. Only userId goes into the params, so case 3848 saves with a null meta type and
     * group number.
     */
    public void deleteClient(String cliendId, String userId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3848);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        request.setData(params);
        ContactsResp requests = new ContactsResp();
        GroupInfo group = new GroupInfo();
        group.setId(Long.parseLong(cliendId));
        group.setStatus("d");
        ArrayList<GroupInfo> clients = new ArrayList<>(1);
        clients.add(group);
        requests.setClients(clients);
        engine.enqueue(crmServer.deleteClient(requests), getContext(), request, this, listener);
    }

    /**
     * Stores defaultType as the group number. Case 3849 builds its key with the group number in
     * the u_ slot and the user ID in the g_ slot, so userId "42" and defaultType "s" give
     * "crm_file_u_sg_42".
     */
    public void getSearchSchoolList(String userId, String defaultType, Long parentID, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(3849);
        CrmQueryParams params = new CrmQueryParams();
        params.setUserId(userId);
        params.setGroupNumber(defaultType);
        request.setData(params);
        engine.enqueue(crmServer.getSearchSchoolList(userId, parentID), getContext(), request, this, listener);
    }

    /**
     * Sends one relation with status "d" for the client and its group type. A client ID that does
     * not parse is logged, and the relation is then sent without its ID being set. On success,
     * case 3845 broadcasts EXIT_CLIENT with clientType as the group_number extra.
     */
    public void exitClient(String clientId, String clientType, String userId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3845);
        CrmFilterParams params = new CrmFilterParams();
        params.setGroupNumber(clientType);
        params.setUserId(userId);
        request.setData(params);
        ArrayList<GroupRelationInfo> infos = new ArrayList<>(1);
        GroupRelationInfo info = new GroupRelationInfo();
        info.setStatus("d");
        try {
            info.setId(Long.parseLong(clientId));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("CRMManager", "exitClient parseLong error", e);
        }
        info.setGroupId(clientType);
        infos.add(info);
        MetaRelationsResp requests = new MetaRelationsResp();
        requests.setRelations(infos);
        engine.enqueue(crmServer.updateRelations(requests), getContext(), request, this, responseListener);
    }

    /**
     * The product ID goes both to the server and into the params, where case 3860 adds it to the
     * cache key as the p_ part. That keeps per-product contract caches apart from the group-wide
     * list cached by case 3853. code becomes the valid flag, and false skips caching.
     */
    public void getCrmContractByUser(String userId, String productId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3860);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setGroupNumber(clientId);
        params.setProductId(productId);
        params.setType(channelId);
        params.setValid(code);
        request.setData(params);
        engine.enqueue(crmServer.getCrmContractByUser(productId, clientId), getContext(), request, this, responseListener);
    }

    /**
     * clientId is stored in the channel ID slot, not the group number. Case 3855 therefore builds
     * its key from the user, the type and a ch_ part, and its g_ part stays empty.
     */
    public void getCrmChannelContactByChannelId(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3855);
        CrmFilterParams params = new CrmFilterParams();
        params.setChannelId(clientId);
        params.setUserId(userId);
        params.setType(channelId);
        params.setValid(code);
        request.setData(params);
        engine.enqueue(crmServer.getCrmChannelContactByChannelId(clientId), getContext(), request, this, responseListener);
    }

    /**
     * isTask switches the request ID to 10497, which has no case in onResponse, so only non-task
     * lists (3856) are cached. The productId map is passed to the server unchanged and is not
     * stored in the params. The 3856 key therefore depends only on user ID and channelId: "7" and
     * "x" give "crm_file_u_7t_x".
     */
    public void getCrmProjectList(String userId, Map<String, String> productId, String channelId, boolean code, boolean isTask, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(isTask ? 10497 : 3856);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setType(channelId);
        params.setValid(code);
        request.setData(params);
        engine.enqueue(crmServer.getCrmProjectList(productId), getContext(), request, this, responseListener);
    }

    /**
     * tagName is stored as the group number and clientType as the user ID, while the contact list
     * itself goes to the server in a ContactsResp. This method shares ID 3843 with
     * updateMetaDatas, and here the meta type stays null when case 3843 saves.
     */
    public void updateClientContacts(ArrayList<ContactInfo> userId, String tagName, String clientType, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3843);
        CrmFilterParams params = new CrmFilterParams();
        params.setGroupNumber(tagName);
        params.setUserId(clientType);
        request.setData(params);
        ContactsResp requests = new ContactsResp();
        requests.setContacts(userId);
        engine.enqueue(crmServer.updateClientContacts(requests), getContext(), request, this, responseListener);
    }

    /**
     * Passes the token map straight through as the server query; no params are stored because ID
     * 3874 has no case in onResponse.
     */
    public void getPesSchools(Map<String, String> token, Response.ResponseListener responseListener) {
        Request request = new Request(3874);
        engine.enqueue(crmServer.getPesSchools(token), getContext(), request, this, responseListener);
    }

    public void getSchoolActive(String userId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3863);
        engine.enqueue(crmServer.getSchoolActive(userId), getContext(), request, this, responseListener);
    }

    public void getAppExecutePersonV2(String clientId, String userId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3876);
        engine.enqueue(crmServer.getAppExecutePersonV2(clientId, userId), getContext(), request, this, responseListener);
    }

    /**
     * Uses the same request ID and data layout as getClientInfo, so case 3847 caches both alike;
     * only the type of the client ID sent to the server differs.
     */
    public void getClientInfoWithType(String clientId, String instanceId, String userId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3847);
        request.setData(userId);
        engine.enqueue(crmServer.getClientInfo(instanceId, clientId), getContext(), request, this, responseListener);
    }

    /**
     * Stores clientId as the group number. Case 3852 keys by user, a g_ client part and a t_
     * channelId part, so "7", "c1" and "x" give "crm_file_u_7g_c1t_x".
     */
    public void getCrmChannelListByGroupNumber(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3852);
        CrmFilterParams fileterParams = new CrmFilterParams();
        fileterParams.setGroupNumber(clientId);
        fileterParams.setUserId(userId);
        fileterParams.setType(channelId);
        fileterParams.setValid(code);
        request.setData(fileterParams);
        engine.enqueue(crmServer.getCrmChannelListByGroupNumber(clientId), getContext(), request, this, responseListener);
    }

    /**
     * The list must hold at least one entry: the first item's meta type is copied into the params,
     * and an empty list throws IndexOutOfBoundsException before any call is made. clientId becomes
     * the group number and metaDataFrom the user ID, which case 3843 passes on when saving.
     */
    public void updateMetaDatas(ArrayList<MetaData> userId, String clientId, String metaDataFrom, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3843);
        CrmFilterParams fileterParams = new CrmFilterParams();
        fileterParams.setGroupNumber(clientId);
        fileterParams.setUserId(metaDataFrom);
        fileterParams.setMetaType(userId.get(0).getMetaType());
        request.setData(fileterParams);
        MetaRelationsResp requests = new MetaRelationsResp();
        requests.setMetaDatas(userId);
        engine.enqueue(crmServer.updateMetaDatas(requests), getContext(), request, this, responseListener);
    }

    public void getCRMGroupList(String userId, String clientId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3870);
        engine.enqueue(crmServer.getCRMGroupList(userId, clientId), getContext(), request, this, responseListener);
    }

    /**
     * Stores the contract ID as the user ID and mgtUserId as the group number. ID 3868 has no case
     * in onResponse, so nothing is cached from these params.
     */
    public void getContractModifyRecords(String contractId, String updateType, String mgtUserId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3868);
        CrmQueryParams params = new CrmQueryParams();
        params.setUserId(contractId);
        params.setGroupNumber(mgtUserId);
        request.setData(params);
        engine.enqueue(crmServer.getContractModifyRecoreds(updateType, contractId), getContext(), request, this, responseListener);
    }

    /**
     * clientId goes into the channel ID slot, so the shared summary case produces a key with a ch_
     * part, for example "crm_file_u_7t_xch_c1".
     */
    public void getCrmChannelSummary(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3859);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setUserId(userId);
        filterParams.setChannelId(clientId);
        filterParams.setType(channelId);
        filterParams.setValid(code);
        request.setData(filterParams);
        engine.enqueue(crmServer.getCrmChannelSummary(clientId), getContext(), request, this, responseListener);
    }

    /**
     * The relation list is kept in both the params and the request body; onResponse has no case
     * for 3844, so neither copy is read back there.
     */
    public void updateRelationList(ArrayList<GroupRelationInfo> userId, String tagName, String clientType, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3844);
        CrmFilterParams params = new CrmFilterParams();
        params.setGroupNumber(tagName);
        params.setUserId(clientType);
        params.setRelations(userId);
        request.setData(params);
        MetaRelationsResp requests = new MetaRelationsResp();
        requests.setRelations(userId);
        engine.enqueue(crmServer.updateRelations(requests), getContext(), request, this, responseListener);
    }

    /**
     * contractId is stored as the group number. Case 3866 puts it in the u_ key slot, with userId
     * in the g_ slot, and caches whatever response arrived without checking its code.
     */
    public void getCRMProducts(String userId, String contractId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3866);
        CrmQueryParams params = new CrmQueryParams();
        params.setUserId(userId);
        params.setGroupNumber(contractId);
        request.setData(params);
        engine.enqueue(crmServer.getCRMProducts(userId), getContext(), request, this, responseListener);
    }

    /**
     * valid is left at its default false, but case 3864 does not check it, so a successful
     * response is cached no matter what.
     */
    public void getInborrow(String userId, String clientId, String channelId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3864);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setGroupNumber(clientId);
        params.setType(channelId);
        request.setData(params);
        engine.enqueue(crmServer.getInborrow(clientId, userId), getContext(), request, this, responseListener);
    }

    /**
     * code decides caching, because case 3851 returns early when valid is false. The key puts
     * clientId in the g_ slot and channelId in the t_ slot.
     */
    public void getCrmClientListByGroupNumber(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3851);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setGroupNumber(clientId);
        params.setType(channelId);
        params.setValid(code);
        request.setData(params);
        engine.enqueue(crmServer.getCrmClientListByGroupNumber(clientId), getContext(), request, this, responseListener);
    }

    /**
     * The params hold userId as the group number and clientId as the user ID. Case 3842 reads them
     * back in that layout, so the contacts table is named "<clientId>_<userId>_contacts", and
     * clientId is also passed as the second argument of saveContentToCache.
     */
    public void getContactList(String userId, String clientId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3842);
        CrmFilterParams params = new CrmFilterParams();
        params.setGroupNumber(userId);
        params.setUserId(clientId);
        request.setData(params);
        engine.enqueue(crmServer.getContactList(userId), getContext(), request, this, responseListener);
    }

    /**
     * clientId is stored as the client ID, giving a cl_ part in the shared summary key: "7", "c9"
     * and "x" give "crm_file_u_7t_xcl_c9".
     */
    public void getCrmClientSummary(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3858);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setClientId(clientId);
        filterParams.setUserId(userId);
        filterParams.setType(channelId);
        filterParams.setValid(code);
        request.setData(filterParams);
        engine.enqueue(crmServer.getCrmClientSummary(clientId), getContext(), request, this, responseListener);
    }

    /**
     * Case 3867 builds the key with clientId in the u_ slot and userId in the g_ slot, so "7" and
     * "c1" give "crm_file_u_c1g_7". It caches without a null or code check.
     */
    public void getContractList(String userId, String clientId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3867);
        CrmQueryParams crmQueryParams = new CrmQueryParams();
        crmQueryParams.setUserId(userId);
        crmQueryParams.setGroupNumber(clientId);
        request.setData(crmQueryParams);
        engine.enqueue(crmServer.getContractList(userId), getContext(), request, this, responseListener);
    }

    public void getCrmContactByClientId(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3854);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setClientId(clientId);
        params.setType(channelId);
        params.setValid(code);
        request.setData(params);
        engine.enqueue(crmServer.getCrmContactByClientId(clientId), getContext(), request, this, responseListener);
    }

    /**
     * Attaches no params; ID 3872 has no case in onResponse, so only the caller's listener uses
     * the result.
     */
    public void getDefaultPersonList(String userId, String clientId, Response.ResponseListener responseListener) {
        Request request = new Request(3872);
        engine.enqueue(crmServer.getDefaultPersonList(userId, clientId), getContext(), request, this, responseListener);
    }

    /**
     * channelId is sent as the "type" query parameter only when it is non-empty; otherwise an
     * empty map is sent. The params carry no product ID, so case 3853 caches the group-wide list
     * under a key without a p_ part.
     */
    public void getCrmContractListByGroupNumber(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3853);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setUserId(userId);
        filterParams.setGroupNumber(clientId);
        filterParams.setType(channelId);
        filterParams.setValid(code);
        request.setData(filterParams);
        Map<String, String> params = new HashMap<>();
        if (!StringUtils.isEmpty(channelId)) {
            params.put("type", channelId);
        }
        engine.enqueue(crmServer.getCrmContractListByGroupNumber(clientId, params), getContext(), request, this, responseListener);
    }

    public void getProductComponents(String userId, String contractId, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3871);
        engine.enqueue(crmServer.getProductComponents(userId, contractId), getContext(), request, this, responseListener);
    }

    /**
     * The contract ID is stored as msgId and becomes the m_ part of the shared summary key, for
     * example "crm_file_u_7t_xm_k1".
     */
    public void getCrmContractSummary(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3861);
        CrmFilterParams params = new CrmFilterParams();
        params.setUserId(userId);
        params.setMsgId(clientId);
        params.setValid(code);
        params.setType(channelId);
        request.setData(params);
        engine.enqueue(crmServer.getCrmContractSummary(clientId), getContext(), request, this, responseListener);
    }

    /**
     * Shares ID 3857 and the same params layout with getCrmProjectDetailByMsgId, so both cache
     * under the same key for equal arguments even though they call different endpoints.
     */
    public void getCrmProjectDetailById(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3857);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setMsgId(clientId);
        filterParams.setUserId(userId);
        filterParams.setType(channelId);
        filterParams.setValid(code);
        request.setData(filterParams);
        engine.enqueue(crmServer.getCrmProjectDetailById(clientId), getContext(), request, this, responseListener);
    }

    public void getCrmProjectDetailByMsgId(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3857);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setMsgId(clientId);
        filterParams.setUserId(userId);
        filterParams.setType(channelId);
        filterParams.setValid(code);
        request.setData(filterParams);
        engine.enqueue(crmServer.getCrmProjectDetailByMsgId(clientId), getContext(), request, this, responseListener);
    }

    /**
     * Case 3865 puts clientId in the g_ slot and channelId in the t_ slot, the same layout that
     * case 3852 uses.
     */
    public void getCrmSummaryList(String userId, String clientId, String channelId, boolean code, Response.ResponseListener responseListener) {
        Request request = new Request();
        request.setRequestId(3865);
        CrmFilterParams filterParams = new CrmFilterParams();
        filterParams.setUserId(userId);
        filterParams.setValid(code);
        filterParams.setType(channelId);
        filterParams.setGroupNumber(clientId);
        request.setData(filterParams);
        engine.enqueue(crmServer.getCrmSummaryList(clientId), getContext(), request, this, responseListener);
    }

    // Stores successful responses in the local cache, keyed by the parameters of the originating request.
    @Override
    public void onResponse(Response response) {
        // The base class handles the response first; the switch below only adds caching and the
        // exit broadcast.
        super.onResponse(response);
        Request request = response.getRequestInfo();
        // Each case casts getData() to the holder type its senders stored; a sender attaching a
        // different type under the same ID would make the cast throw ClassCastException.
        switch (request.getRequestId()) {
            case 3840: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String resName = (String) request.getData();

                    // The fourth argument is true here and in case 3862 but false in case 3841,
                    // which is the only difference between these saves.
                    GroupManager.saveGroupResp(getContext(), resp, resName, true, false, 1);
                }
            }
            break;
            case 3841: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String resName = (String) request.getData();

                    GroupManager.saveGroupResp(getContext(), resp, resName, false, false, 1);
                }
            }
            break;
            case 3867: {
                ContractResponse resp = (ContractResponse) response.getData();
                // This case, 3866 and 3849 read CrmQueryParams and save whatever response arrived,
                // with no null or code check.
                CrmQueryParams filterParams = (CrmQueryParams) request.getData();
                String userID = filterParams.getUserId();
                String type = filterParams.getGroupNumber();
                // The group number fills the u_ slot and the user ID the g_ slot, and the group
                // number, not the user ID, is passed as the second argument of saveContentToCache.
                String key = buildCrmFileKey(type, userID, null, null, null, null, null);
                Utility.saveContentToCache(getContext(), type, key, resp);
            }
            break;
            case 3866: {
                ContractDetail resp = (ContractDetail) response.getData();
                CrmQueryParams filterParams = (CrmQueryParams) request.getData();
                String userID = filterParams.getUserId();
                String type = filterParams.getGroupNumber();
                String key = buildCrmFileKey(type, userID, null, null, null, null, null);
                Utility.saveContentToCache(getContext(), type, key, resp);
            }
            break;
            case 3843:
            case 3848: {
                // 3843 and 3848 share this save. Only updateMetaDatas sets a meta type, so contact
                // updates and deletions save with it null, and deletions also have a null group
                // number.
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                    String userID = filterParams.getUserId();
                    String type = filterParams.getMetaType();
                    String type2 = filterParams.getGroupNumber();
                    GroupManager.saveGroupResp(getContext(), null, resp, userID, false, false, 1, type, type2, null, null);
                }
            }
            break;
            case 3846: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    CrmQueryParams queryParams = (CrmQueryParams) request.getData();

                    Long pageIndex = queryParams.getParentId();
                    String groupNumber = queryParams.getGroupNumber();
                    // A null page index, or one below 1, counts as the root page: 0 gives true, 2
                    // gives false.
                    boolean isRoot = pageIndex == null || pageIndex < 1;
                    boolean ret = GroupManager.saveGroupResp(getContext(), resp, groupNumber, isRoot, false, 1);
                    // The timestamp is stored only when the save reports success, and a missing
                    // server timestamp is saved as 0.
                    if (ret) {
                        String userId = queryParams.getUserId();
                        Long time = resp.getTs();
                        CrmTimestampStore.saveTimestamp(getContext(), userId, groupNumber, time != null ? time : 0L);
                    }
                }
            }
            break;
            case 3842: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                    String userID = filterParams.getUserId();
                    String type = filterParams.getGroupNumber();
                    Context context = getContext();
                    String key = getContactsTableName(userID, type);
                    Utility.saveContentToCache(context, userID, key, resp);
                }
            }
            break;
            case 3847: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String resName = (String) request.getData();
                    // ":all" is passed in the slot where case 3843 passes the meta type, and the
                    // request data string is used as the name.
                    GroupManager.saveGroupResp(getContext(), null, resp, resName, false, false, 1, ":all", null, null, null);
                }
            }
            break;
            case 3845: {
                ClientResp resp = (ClientResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    // Only receivers whose IntentFilter matches this action string see the exit;
                    // they read the group number from the "group_number" extra.
                    Intent intent = new Intent("cn.soldalix.classtree.action.EXIT_CLIENT");
                    CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                    String type = filterParams.getGroupNumber();
                    intent.putExtra("group_number", type);
                    sendLocalBroadcast(getContext(), intent);
                }
            }
            break;
            case 3851: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                // A request sent with code false is not cached. Returning ends onResponse, which
                // here has the same effect as break because nothing follows the switch.
                if (!filterParams.isValid()) {
                    return;
                }
                CrmClientInfoResp resp = (CrmClientInfoResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String type = filterParams.getGroupNumber();
                    String type2 = filterParams.getType();
                    String key = buildCrmFileKey(userID, type, type2, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3859:
            case 3861:
            // The three summary requests share one key layout. Each sender fills a different one
            // of the client, channel or msgId slots, so their keys stay apart for the same user
            // and type.
            case 3858: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                ClientSummaryResp resp = (ClientSummaryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String type = filterParams.getType();
                    String clientId = filterParams.getClientId();
                    String channelId = filterParams.getChannelId();
                    String projectId = filterParams.getMsgId();
                    String key = buildCrmFileKey(userID, null, type, clientId, channelId, projectId, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3865: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                ClientSummaryResp resp = (ClientSummaryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String groupNumber = filterParams.getGroupNumber();
                    String type = filterParams.getType();
                    String key = buildCrmFileKey(userID, groupNumber, type, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3857:
            case 3856: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                // Only 3856 and 3857 reach here; task lists sent as 10497 do not. Project-detail
                // requests add an m_ part from msgId.
                if (!filterParams.isValid()) {
                    return;
                }
                ProjectListResp resp = (ProjectListResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String projectId = filterParams.getMsgId();
                    String type = filterParams.getType();
                    String clientId = filterParams.getClientId();
                    String key = buildCrmFileKey(userID, null, type, clientId, null, projectId, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3860:
            case 3853: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                ContractResponse resp = (ContractResponse) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String type = filterParams.getType();
                    String clientId = filterParams.getGroupNumber();
                    // productId is set only by getCrmContractByUser, so keys for 3853 have no p_
                    // part.
                    String contractID = filterParams.getProductId();
                    String key = buildCrmFileKey(userID, clientId, type, null, null, null, contractID);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3854: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                ContactListResp resp = (ContactListResp) response.getData();

                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String clientId = filterParams.getClientId();
                    String type = filterParams.getType();
                    String key = buildCrmFileKey(userID, null, type, clientId, null, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3852: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                AgentSchoolResp resp = (AgentSchoolResp) response.getData();

                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String clientId = filterParams.getGroupNumber();
                    String type = filterParams.getType();
                    String key = buildCrmFileKey(userID, clientId, type, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3855: {
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (!filterParams.isValid()) {
                    return;
                }
                AgentSchoolResp resp = (AgentSchoolResp) response.getData();

                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String clientId = filterParams.getGroupNumber();
                    String type = filterParams.getType();
                    // getCrmChannelContactByChannelId sets no group number, so clientId here is
                    // null and drops out of the key; the ch_ part tells contacts of different
                    // channels apart.
                    String channelId = filterParams.getChannelId();
                    String key = buildCrmFileKey(userID, clientId, type, null, channelId, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3864: {
                ContractDetail resp = (ContractDetail) response.getData();
                // Unlike its neighbouring filter cases, this one does not check valid before
                // caching.
                CrmFilterParams filterParams = (CrmFilterParams) request.getData();
                if (resp != null && resp.getCode() == 1) {
                    String userID = filterParams.getUserId();
                    String type = filterParams.getType();
                    String clientId = filterParams.getGroupNumber();
                    String key = buildCrmFileKey(userID, clientId, type, null, null, null, null);
                    Utility.saveContentToCache(getContext(), userID, key, resp);
                }
            }
            break;
            case 3862: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    String resName = (String) request.getData();

                    GroupManager.saveGroupResp(getContext(), resp, resName, true, false, 1);
                }
            }
            break;
            case 3849: {
                AgentSchoolResp resp = (AgentSchoolResp) response.getData();
                CrmQueryParams filterParams = (CrmQueryParams) request.getData();
                String userID = filterParams.getUserId();
                String type = filterParams.getGroupNumber();
                // Same slot layout as case 3867: the group number (defaultType) in u_, the user ID
                // in g_, and the group number passed to saveContentToCache.
                String key = buildCrmFileKey(type, userID, null, null, null, null, null);
                Utility.saveContentToCache(getContext(), type, key, resp);
            }
            break;
        }
    }

    /**
     * Holder for the paged and contract queries, stored as request data and read back by cases
     * 3846, 3849, 3866 and 3867. As a non-static inner class, each instance is tied to a
     * CrmManager.
     */
    public class CrmQueryParams {
        private String groupNumber;
        private String userId;
        /**
         * Carries the page index for getClientListByGroupNumber, where null or anything below 1
         * marks the root page.
         */
        private Long parentId;

        public String getUserId() {
            return userId;
        }

        public void setParentId(Long parendId) {
            this.parentId = parendId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupNumber() {
            return groupNumber;
        }
    }

    /**
     * Filter snapshot that travels with a request to onResponse. Which fields are set differs per
     * sender, so each case reads only the fields its senders fill, and the rest are null.
     */
    public class CrmFilterParams {
        private String userId;
        private String groupNumber;
        private String metaType;
        private String type;
        private String productId;
        /**
         * Carries the project or contract ID for requests 3857 and 3861 and becomes the m_ part of
         * their cache keys.
         */
        private String msgId;
        private String clientId;
        /**
         * Set by updateRelationList alongside the same list sent in the request body.
         */
        private ArrayList<GroupRelationInfo> relations;
        /**
         * Defaults to false; cases 3851 through 3861 and case 3865 skip caching while it is false.
         */
        private boolean valid;
        private String channelId;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public void setRelations(ArrayList<GroupRelationInfo> relations) {
            this.relations = relations;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getMetaType() {
            return metaType;
        }

        public void setMetaType(String metaType) {
            this.metaType = metaType;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String tagName) {
            this.groupNumber = tagName;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public ArrayList<GroupRelationInfo> getRelations() {
            return relations;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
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
