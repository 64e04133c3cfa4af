/*
 * Routes batches of JSON messages taken from the MQTT cache to the app's stores, broadcasts and
 * notifications. handleMessages walks each entry: a top-level type triggers an immediate action or
 * yields a chat message, while a content array is split into chat, group, notice, praxis and
 * general buckets. After each content array the filled buckets are saved through the stores
 * fetched in the constructor, media may be prefetched, live or voice calls are started or
 * reported, and the collected notifiable messages plus chat messages go to NotificationHelper.
 * setListener supplies the callback used for group-list and current-question refreshes; until it
 * is called those callbacks are skipped.
 */
package cn.soldalix.groups.logic;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.NoticeInfo;
import cn.soldalix.groups.logic.transport.mqtt.MqttManager;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageDispatcher extends BaseLogic {

    /**
     * Created on the first audio prefetch and kept for later batches.
     */
    private FileTransferManager audioTask;
    private MessageManager messageStore;
    private IMManager groupMessageStore;
    private SysMessageManager noticeStore;
    private SysMessageManager2 praxisStore;
    /**
     * Set through setListener; every use checks it for null, so callbacks are simply skipped until
     * it is set.
     */
    private CoreService.CallbackInvoker listener2;

    public MessageDispatcher(Context context) {
        super(context);
        // The four stores are fetched through getInstance once here and reused for every batch.
        messageStore = MessageManager.getInstance(context);
        groupMessageStore = IMManager.getInstance(context);
        noticeStore = SysMessageManager.getInstance(context);
        praxisStore = SysMessageManager2.getInstance(context);
    }

    /**
     * For a group message sent by user 0 with extension "1307", adds a synthetic type "1009"
     * message from the current user and links the original to it through parentId. The synthetic
     * id is that of the work-unit record for user "0", or 0 when no record exists. Messages with a
     * null sender are left alone.
     */
    private void addSystemMessage(ArrayList<Message> groupMessages, Message message) {
        Long messageId = message.getFromUserId();
        if (messageId == null) {
            return;
        }
        if ("0".equals(String.valueOf(messageId))) {
            String extension = message.getExtension();
            if ("1307".equals(extension)) {
                ContentQueries.WorkUnitRecord record = ContentQueries.WorkUnitRecord.findByUserId(MGApp.getInstance(), "0");
                UserInfo ui = UserInfo.getInstance();
                String accountId = ui.getUserId();
                Message message1 = new Message();
                message1.setRefId(MessageManager.randomId());
                message1.setUserIdAlias(0L);
                // Long.parseLong throws NumberFormatException if the current user id is null or
                // not numeric.
                message1.setFromUserId(Long.parseLong(accountId));
                message1.setFromUserName(ui.getRoleName());
                message1.setFromUserAvatar(ui.getDepartmentName());
                message1.setMsgFlag("1");
                message1.setType("1009");
                message1.setCreateTime(message.getCreateTime());
                message1.setModifyTime(message.getCreateTime());
                message1.setId(record != null ? record.getId() : 0L);
                message1.setUserAvatar(message.getFromUserAvatar());
                message1.setUserNameAlias(message.getFromUserName());
                // The caller adds the original message to the same list right after this call, so
                // it follows the synthetic one.
                message.setParentId(message1.getId());
                groupMessages.add(message1);
            }
        }
    }

    /**
     * Returns whether a chat message is kept. Extension types "1" and "2" are decided by
     * MessageManager.checkMessage, "1008", "1009" and "3003" are kept unless IMManager.shouldSkip
     * says otherwise, and any other type, null included, is dropped.
     */
    private boolean filterMessage(Message message, String accountId) {
        String type = message.getExtensionType();
        if ("1".equals(type)
                || "2".equals(type)) {
            return messageStore.checkMessage(message, accountId);
        } else if ("1008".equals(type)
                || "1009".equals(type)
                || "3003".equals(type)) {
            return !groupMessageStore.shouldSkip(message, accountId);
        }
        return false;
    }

    //点亮屏幕
    private void wakeUpScreen() {
        // ACQUIRE_CAUSES_WAKEUP makes acquiring the dim lock turn the screen on; the lock is
        // released right after acquire, so it does not keep the screen on afterwards.
        int screen = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK;
        Context context = getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeUpScreen = powerManager.newWakeLock(screen, "SimpleTimer");
        wakeUpScreen.acquire();
        wakeUpScreen.release();
        //解锁
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("");
        // Disabling the keyguard lets the video chat activity started right after this call appear
        // without the lock screen in front.
        kl.disableKeyguard();
    }

    public void setListener(CoreService.CallbackInvoker listener) {
        listener2 = listener;
    }

    /**
     * Entries are processed in order. Chat messages and notifyMessages accumulate across entries,
     * while the group, general, notice and praxis buckets are saved and cleared after each entry's
     * content array. Entries whose element is null or not an object are ignored.
     */
    public void handleMessages(ArrayList<MqttManager.CacheEntry> entries, String accountId) {

        ArrayList<Message> chatMessages = null;
        ArrayList<Message> groupMessages = null;
        ArrayList<Message> notifyMessages = null;
        ArrayList<NoticeInfo> notices = null;
        ArrayList<Message> praxisMessages = null;
        ArrayList<Message> messageList = null;

        for (MqttManager.CacheEntry c : entries) {
            JsonElement element = c.getElement();
            if (element != null && element.isJsonObject()) {
                JsonObject jo = element.getAsJsonObject();
                // A recognised top-level type is handled here and ends the entry with continue; an
                // unrecognised or non-primitive type falls through to the content check below.
                if (jo.has("type")) {
                    JsonElement e = jo.get("type");
                    if (e.isJsonPrimitive()) {
                        // The type is read as text, so a numeric 1000 and a string "1000" match
                        // alike.
                        String type = e.getAsString();
                        if ("1000".equals(type)) {
                            // A top-level "1000" entry is a chat message; only those kept by
                            // filterMessage are gathered for notification.
                            Message m = Message.fromJsonElement((JsonElement) jo);
                            if (filterMessage(m, accountId)) {
                                if (chatMessages == null) {
                                    chatMessages = new ArrayList<Message>();
                                }
                                chatMessages.add(m);
                            }
                            continue;
                        } else if ("12".equals(type)) {
                            // The listener gets code 259 only when a group-list query timestamp
                            // was saved before, that is when ts is above zero.
                            long ts = UserPrefsCache.loadQueryGroupListTs(getContext(), accountId);
                            if (ts > 0) {
                                if (listener2 != null) {
                                    listener2.notifyResult(accountId, 259, null,false);
                                }
                            }
                            continue;
                        } else if ("14".equals(type)) {//接收到消息自动清空
                            // A new GroupManager is made for each such entry, and clearGroupNotify
                            // is called for the whole account with a null second argument.
                            GroupManager manager = new GroupManager(getContext());
                            manager.clearGroupNotify(accountId,null);
                            continue;
                        } else if ("15".equals(type)) {
                            // Messages that fail to parse or lack an id are skipped; otherwise the
                            // id is broadcast as text under "msg_id".
                            Message m = Message.fromJsonElement((JsonElement) jo);
                            if (m == null) {
                                continue;
                            }
                            Long id = m.getId();
                            if (id == null) {
                                continue;
                            }
                            Intent intent = new Intent();
                            intent.setAction("cn.soldalix.classtree.action.PRAXIS_ANSER");
                            intent.putExtra("msg_id",String.valueOf(id));
                            getContext().sendBroadcast(intent);
                            continue;
                        } else if ("18".equals(type) || "20".equals(type) || "21".equals(type)) {
                            Message m = Message.fromJsonElement((JsonElement) jo);
                            if (m == null) {
                                continue;
                            }
                            Long id = m.getId();
                            if (id == null) {
                                continue;
                            }
                            // The whole message goes out as JSON in "text" along with its type, so
                            // receivers can tell "18", "20" and "21" apart.
                            String msgJson = m.toJsonString();
                            Intent intent = new Intent();
                            intent.setAction("cn.soldalix.classtree.action.VC_MEDAL_NOTIFY");
                            intent.putExtra("text",msgJson);
                            intent.putExtra("message_type",type);
                            getContext().sendBroadcast(intent);
                            continue;
                        }
                    }
                }

                if (jo.has("content")) {
                        JsonElement e = jo.get("content");
                        if (e.isJsonArray()) {
                            JsonArray ja = e.getAsJsonArray();
                            int size = ja.size();
                            // An empty content array ends this entry without running the save
                            // step.
                            if (size < 1) {
                                continue;
                            }
                            for (int i = 0; i < size; ++i) {
                                JsonElement ele = ja.get(i);
                                if (ele.isJsonObject()) {
                                    JsonObject j = ele.getAsJsonObject();
                                    // Items without a primitive type keep type null and therefore
                                    // land in the general bucket below.
                                    String type = null;
                                    if (j.has("type")) {
                                        JsonElement e1 = j.get("type");
                                        if (e1.isJsonPrimitive()) {
                                            type = e1.getAsString();
                                        }
                                    }
                                    if ("1000".equals(type)) {
                                        Message m = Message.fromJsonElement((JsonElement) j);
                                        if (filterMessage(m, accountId)) {
                                            if (chatMessages == null) {
                                                chatMessages = new ArrayList<Message>();
                                            }
                                            chatMessages.add(m);
                                        }
                                    }else if ("1009".equals(type)
                                            || "1008".equals(type)
                                            || "1038".equals(type)
                                            || "3004".equals(type)
                                            || "3003".equals(type)) {
                                        // Group bucket for "1009", "1008", "1038", "3004" and
                                        // "3003"; these are not filtered here, and
                                        // addSystemMessage may insert a synthetic message just
                                        // before each one.
                                        Message groupMessage = Message.fromJsonElement((JsonElement) j);
                                        if(groupMessages == null){
                                            groupMessages = new ArrayList<Message>();
                                        }
                                        addSystemMessage(groupMessages, groupMessage);
                                        groupMessages.add(groupMessage);

                                    }else if ("4".equals(type)) {
                                        // Same group-list refresh rule as the top-level "12" type:
                                        // callback 259 only when ts is above zero.
                                        long ts = UserPrefsCache.loadQueryGroupListTs(getContext(), accountId);
                                        if (ts > 0) {
                                            if (listener2 != null) {
                                                listener2.notifyResult(accountId, 259, null,false);
                                            }
                                        }
                                    }else if ("9000".equals(type) || "28".equals(type)) {
                                        // "9000" and "28" items become NoticeInfo objects for
                                        // SysMessageManager.
                                        NoticeInfo notice = NoticeInfo.fromJsonElement(j);
                                        if (notices == null) {
                                            notices = new ArrayList<NoticeInfo>();
                                        }
                                        if ("28".equals(type)) {
                                            //实时通知接收时间以本地时间为准
                                            notice.createTime = TimeFormatUtil.formatGmtMillis(null, System.currentTimeMillis());
                                        }
                                        notices.add(notice);
                                    }
                                    else if ("3_1".equals(type) || "3".equals(type)) {
                                        Message praxis = Message.fromJsonElement((JsonElement) j);
                                        // Praxis items need a group alias, a parent id and an
                                        // original id; any item lacking one is dropped without
                                        // notice.
                                        if(praxis == null || StringUtil.isEmpty(praxis.getGroupIdAlias())
                                                || praxis.getParentId() == null|| praxis.getOriginalId() == null)
                                            continue;
                                        if (praxisMessages == null) {
                                            praxisMessages = new ArrayList<Message>();
                                        }
                                        praxisMessages.add(praxis);
                                    }
                                    else {
                                        // Every other type goes to the general list, parse results
                                        // of null included; nulls are skipped when that list is
                                        // processed.
                                        Message m = Message.fromJsonElement((JsonElement) j);
                                        if (messageList == null) {
                                            messageList = new ArrayList<>();
                                        }
                                        messageList.add(m);
                                    }
                                }
                            }
                    }else{
                            continue;
                        }
                    // The save step runs only when one of these four buckets has items;
                    // chatMessages and notifyMessages are not part of the test, so chat messages
                    // stay queued until an entry fills one of these buckets.
                    if(groupMessages != null && !groupMessages.isEmpty()
                            || messageList != null && !messageList.isEmpty()
                            || notices != null && !notices.isEmpty()
                            || praxisMessages != null && !praxisMessages.isEmpty()){

                        if (messageList != null && !messageList.isEmpty()) {
                            for (Message m : messageList) {
                                if (m == null)
                                    continue;
                                Long id = m.getId();
                                if (id != null) {
                                    // Each general message's record status is set to 0 before the
                                    // batch is saved.
                                    ContentQueries.MessageRecordUpdate.updateStatus(getContext(), accountId, String.valueOf(id), 0);
                                }
                            }
                            // Saved with most options null or false; the follow-up steps run only
                            // when the returned result reports isEnabled.
                            if (messageStore.saveMessages(messageList, accountId, null, null, null, null, null, false, false,
                                    false, true, null).isEnabled()) {
                                // The last viewed group number decides which open question, if
                                // any, is told to refresh.
                                String gid = UserPrefsCache.loadLastViewGroupNumber(getContext(), accountId);
                                // 刷新当前提问
                                for (Message m : messageList) {
                                    if (m == null)
                                        continue;
                                    if (!"1".equals(m.getType())) {
                                        continue;
                                    }
                                    Long parentId = m.getParentId();
                                    String groupId = m.getGroupIdAlias();
                                    // Callback 1034 fires only for type "1" messages with an id
                                    // and parent id whose group equals the last viewed one; e.g. a
                                    // reply in group "g7" while "g7" was last viewed sends
                                    // parent_id and group_number in the bundle.
                                    if (m.getId() != null && parentId != null && !StringUtil.isEmpty(groupId) && StringUtil.isEqual(gid, groupId)) {
                                        if (listener2 != null) {
                                            Bundle b = new Bundle(2);
                                            b.putString("parent_id", String.valueOf(parentId));
                                            b.putString("group_number", groupId);
                                            listener2.notifyResult(accountId, 1034, b,true);
                                        }
                                    }
                                    String extension = m.getExtension();
                                    // This filter runs after the refresh check, so a message can
                                    // trigger callback 1034 yet not be notified; only extensions
                                    // "1" and "report" reach notifyMessages.
                                    if (!"1".equals(extension) && !"report".equals(extension)) {
                                        continue;
                                    }
                                    if (notifyMessages == null) {
                                        notifyMessages = new ArrayList<Message>();
                                    }
                                    notifyMessages.add(m);
                                }
                            }
                            // Cleared so the next entry starts from an empty general bucket.
                            messageList.clear();
                        }

                        if (groupMessages != null && !groupMessages.isEmpty()) {
                            // Notification and media prefetch depend on a successful save; the
                            // live and voice handling after this block does not.
                            if (groupMessageStore.saveMessages(groupMessages, accountId, null, null).isSuccess()) {
                                if (notifyMessages == null) {
                                    notifyMessages = new ArrayList<Message>();
                                }
                                List<String> l = null;
                                for (Message message : groupMessages) {

                                    String t = message.getExtensionType();

                                    // A "1008" message with an empty group number is dropped. If
                                    // its notify list names the current user it is notified at
                                    // once, whatever the do-not-disturb settings; otherwise it is
                                    // dropped when the local m_disturb_on value is "TRUE", the
                                    // group is unknown or the group has isChat 0, and a survivor
                                    // goes on to the checks below.
                                    if("1008".equals(t)){
                                        String groupNumber = message.getGroupIdAlias();
                                        if (StringUtil.isEmpty(groupNumber))
                                            continue;
                                        List<String> notifys = message.getNotify();
                                        if (notifys == null || notifys.isEmpty() || !notifys.contains(accountId)) {
                                            ContentQueries.GroupInfo2 groups = ContentQueries.GroupInfo2.findByNumber(getContext(),
                                                    ClassTreeContract.GUris.gUri, groupNumber, accountId);
                                            String refuseList = ContentQueries.MessageExt.getValueByCid(getContext(),
                                                    accountId,"m_disturb_on",accountId,groupNumber);
                                            //1.判断客户端免打扰设置中是否打开 2.判断服务器免打扰设置中是否打开
                                            if ("TRUE".equalsIgnoreCase(refuseList) || groups == null || groups.getIsChat() == 0)
                                                continue;
                                        } else {
                                            // 通知列表包含当前用户时直接提醒
                                            notifyMessages.add(message);
                                            continue;
                                        }
                                    }

                                    // "1038" and "1022" messages are stored but never notified.
                                    if("1038".equals(t) || "1022".equals(t)){
                                        continue;
                                    }
                                    // Extension "1307" messages with a JSON body are collected to
                                    // be marked read, and are still notified.
                                    if ("1307".equals(message.getExtension())) {
                                        if (l == null) {
                                            l = new ArrayList<String>();
                                        }
                                        if (StringUtil.isNotEmpty(message.getMsgJson())) {
                                            l.add(message.getMsgJson());
                                        }
                                    }
                                    notifyMessages.add(message);
                                }
                                // Marks the collected "1307" messages read in one call.
                                if(Utility.isNotEmpty((Collection) l)){
                                    MessageManager.getInstance(getContext()).markMessagesRead(l);
                                }
                                NetworkInfo ni = Utility.getActiveNetworkInfo(getContext());
                                // Prefetch needs an active network and mounted external storage;
                                // photo and audio prefetch both further require Wi-Fi.
                                if (ni != null && FileUtil.isExternalStorageMounted()) {
                                    // Wi-Fi is detected from the type name of the active network.
                                    boolean isWifi = "WIFI".equalsIgnoreCase(ni.getTypeName());
                                    for (Message m : groupMessages) {
                                        List<Media> medias = m.getMedias();
                                        if (medias == null || medias.isEmpty()) {
                                            continue;
                                        }
                                        Long senderId = m.getFromUserId();
                                        Media media = medias.get(0);
                                        // Only the first media item is considered, and messages
                                        // sent by the current user are skipped.
                                        if (media == null || accountId.equals(String.valueOf(senderId))) {
                                            continue;
                                        }
                                        String actionType = media.getType();
                                        if ("photo".equals(actionType) && isWifi) {//预加载图片
                                            String fileId = media.getFileId();
                                            if (!StringUtil.isEmpty(fileId)) {
                                                // Photos are prefetched as thumbnails through the
                                                // image loader.
                                                String thumbUrl = UrlHelper.ApiUrls.getThumbUrl(fileId);
                                                ImageLoaderUtils.preloadImage(thumbUrl);
                                            }
                                        } else if ("audio".equals(actionType) && isWifi) {
                                            String fileId = media.getFileId();
                                            Long id = media.getId();
                                            if (StringUtil.isEmpty(fileId) || id == null) {
                                                continue;
                                            }
                                            if (audioTask == null) {
                                                audioTask = FileTransferManager.getInstance(getContext());
                                            }
                                            // Audio is downloaded resumably into an .amr file in
                                            // the app data folder; the media id goes into
                                            // setAccountId and the current account into setUserId.
                                            FileTransferManager.DownloadParams dp = new FileTransferManager.DownloadParams();
                                            dp.setUrl(UrlHelper.ApiUrls.getFullUrl(fileId));
                                            dp.setUri(ClassTreeContract.AttaUris.iattaUri);
                                            dp.setAccountId(String.valueOf(id));
                                            dp.setUserId(accountId);
                                            dp.setResumable(true);
                                            dp.setTargetPath(AppFiles.dataFile(FileTransferManager.buildFileName(fileId, "amr")).getPath());
                                            audioTask.download(dp, null, null, null);
                                        }
                                    }
                                }
                            }

                            // Runs for every group message in the batch, also when the save above
                            // failed. LIVE or VOICE extensions on channel "1" with id, sender,
                            // user id and JSON all present wake the screen and open the video
                            // chat; channels "2", "3" and "4" with the same fields only report
                            // status through IMManager.
                            for (Message m : groupMessages) {
                                String extension = m.getExtension();
                                if ("LIVE".equalsIgnoreCase(extension)
                                        || "VOICE".equalsIgnoreCase(extension)) {
                                    String channelType = m.getChannelType();
                                    if ("1".equals(channelType) && m.getId() != null && m.getFromUserId() != null && m.getUserId() != null && m.getMsgJson() != null) {
                                        wakeUpScreen();
                                        Intent intent = MGApp.getInstance().getVideoChatIntent(getContext(), m);
                                        getContext().startActivity(intent);
                                        continue;
                                    }
                                    if ("3".equals(channelType)
                                            || "4".equals(channelType)
                                            || "2".equals(channelType)) {
                                        if (m.getId() == null || m.getFromUserId() == null || m.getUserId() == null || m.getMsgJson() == null) {
                                            continue;
                                        }
                                        IMManager.sendVideoChatStatus(getContext(), m);
                                    }
                                }
                            }
                            // Cleared so the next entry starts with an empty group bucket.
                            groupMessages.clear();
                        }

                        if (notices != null && !notices.isEmpty()) {
                            // Notices and praxis items go to their stores without a result check,
                            // then the buckets are cleared.
                            noticeStore.saveSysMessages(notices, accountId);
                            notices.clear();
                        }
                        if(praxisMessages != null && !praxisMessages.isEmpty()) {
                            praxisStore.saveNotifyMessages(praxisMessages,accountId);
                            praxisMessages.clear();
                        }


                        if ((notifyMessages != null && !notifyMessages.isEmpty())
                                || (chatMessages != null && !chatMessages.isEmpty())) {
                            // Notifiable stored messages come first in the combined list, then
                            // chat messages; both sources are cleared so nothing is notified twice
                            // on a later entry.
                            ArrayList<Message> all = new ArrayList<Message>();
                            if (notifyMessages != null) {
                                all.addAll(notifyMessages);
                                notifyMessages.clear();
                            }
                            if (chatMessages != null) {
                                all.addAll(chatMessages);
                                chatMessages.clear();
                            }
                            NotificationHelper.getInstance(getContext()).onMessagesReceived(all);
                        }
                    }

                }
            }
        }
    }


}
