/*
 * Turns batches of server messages into status-bar notifications through one shared instance.
 * onMessagesReceived files each message into the chat or notice list, or removes entries on delete
 * commands. It then sorts both lists by time and picks the newest entry across them. That entry is
 * posted in one of three ways: alone under its numeric message ID, as a single-entry notification,
 * or as a grouped summary under ID 4097. Every posting path takes its text, ticker and tap target
 * from buildEntryNotification, applies sound and vibration unless silent, and on pre-Oreo
 * platforms restarts an LED reminder under ID 4100. The lists are only emptied by resetState,
 * which runs when the delete broadcast reaches a receiver registered through
 * registerDeleteReceiver.
 */
package cn.soldalix.groups.logic;

import android.app.Notification;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import cn.soldalix.architecture.clock.ClockDetailFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.reports.CommRankFragment;
import cn.soldalix.architecture.reports.CommonTableFragment;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ReportRequest;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewMessage;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.fragment.ClassAndGroupApplyDetailFragment;
import cn.soldalix.groups.ui.fragment.GroupAndClassApplyAuditResultFragment;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.utils.BadgeUtils;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Only getInstance creates an instance, so every caller shares the entry lists, lastTicker and the
 * sender-name map below.
 */
public class NotificationHelper {

	/**
	 * This is the context given to the first getInstance call. It is kept for the instance's whole
	 * life and used for every resource, service and intent lookup.
	 */
	private Context context;

	/**
	 * Each list is kept in ascending time order by sortEntries, so the last element is the newest.
	 * Notice entries come from type "3003" messages and store their subtype ("1008" or "1009") as
	 * their type.
	 */
	private ArrayList<NotificationEntry> chatEntries;
	private ArrayList<NotificationEntry> noticeEntries;
	/**
	 * These entries were posted on their own under their numeric message IDs by postNotification.
	 * cancelPostedNotifications uses them to cancel those notifications and then empties the list.
	 */
	private ArrayList<NotificationEntry> postedEntries;

	/**
	 * This is the ticker of the last posted notification. Silent updates reuse it, and
	 * appendTickerSpace compares a new ticker against it.
	 */
	private String lastTicker;

	/**
	 * Maps group numbers to the app names seen in type "1008" messages. It is created on first use
	 * and is never cleared by resetState.
	 */
	private HashMap<String, String> senderNames;

	/**
	 * Stays null until registerDeleteReceiver runs and goes back to null after
	 * unregisterDeleteReceiver, which keeps both calls idempotent.
	 */
	private DeleteReceiver deleteReceiver;
	private EntryTimeComparator entryComparator;

	/**
	 * showKickOutNotification reads this to skip posting when the callback state is 1.
	 */
	private CoreService.CallbackInvoker coreState;

	private NotificationManagerCompat notificationManager;
	/**
	 * Built from the package name and a fixed resource ID. It serves as the channel sound on Oreo+
	 * and as the per-notification sound on older platforms.
	 */
	private Uri soundUri;

	private static NotificationHelper instance;

	/**
	 * Private so that getInstance is the only way in. The channel is created here, once. On Oreo+
	 * the platform keeps a channel's sound, vibration and lights as first created, so changing
	 * them here has no effect on installs where the channel already exists.
	 */
	private NotificationHelper(Context context) {
		this.context = context;

		chatEntries = new ArrayList<>();
		noticeEntries = new ArrayList<>();
		postedEntries = new ArrayList<>();

		coreState = CoreService.getCallbackInvoker();

		notificationManager = NotificationManagerCompat.from(context);
		soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131623944");
		if (CommCheck.isOreoOrLater()) {
			NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel mChannel = new NotificationChannel("channel_vxiao", "vxiao_push", NotificationManager.IMPORTANCE_DEFAULT);
			mChannel.enableVibration(true);
			// The pattern is: no delay, vibrate 150 ms, pause 350 ms, vibrate 150 ms. It matches
			// the pattern in vibrate2, so vibration feels the same with or without channels.
			mChannel.setVibrationPattern(new long[]{0, 150, 350, 150});
			mChannel.enableLights(true);
			mChannel.setShowBadge(true);
			// Routing the channel sound to the ring stream matches the audioStreamType that the
			// posting methods set on older platforms.
			AudioAttributes audioAttributes = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).build();
			mChannel.setSound(soundUri, audioAttributes);
			if (mManager != null) {
				mManager.createNotificationChannel(mChannel);
			}
		}

	}

	/**
	 * 构造一个提示对象
	 *
	 * @param context The context to use to build the notification.
	 * @param tickerText The text to scroll across the screen when this item
	 *            is added to the status bar.
	 * @param smallIcon Not used; R.drawable.ic_notify is always shown.
	 * @param number An optional number that will be displayed in the
	 *      notification view.
	 * @param contentTitle The text to show in the notification
	 *  panel for the title.
	 * @param contentText The text to show in the notification
	 *  panel for the text.
	 * @param contentIntent The {@link android.app.PendingIntent} to launch when the
	 *            user clicks the notification.
	 * @param when The time to show in the time field. In the System
	 *            .currentTimeMillis
	 * @return the built notification
	 */
	private Notification buildNotification(Context context, CharSequence tickerText, int smallIcon, int number, CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent, PendingIntent deleteIntent, long when) {
		// On Oreo+ this builder gets auto-cancel from createBuilder. On older platforms the
		// callers add FLAG_AUTO_CANCEL themselves after building.
		NotificationCompat.Builder builder = createBuilder(context, "channel_vxiao");
		builder.setSmallIcon(R.drawable.ic_notify);
		builder.setTicker(tickerText);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		// The large icon and count are set only on Oreo+. A number of 0 or less leaves the count
		// unset, which is why postNotification and the kick-out path pass 0.
		if(CommCheck.isOreoOrLater()) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify);
			builder.setLargeIcon(bitmap);
			if (number > 0) {
				builder.setNumber(number);
			}
		}
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		// deleteIntent may be null; the kick-out notification passes null, so dismissing it sends
		// no reset broadcast.
		builder.setDeleteIntent(deleteIntent);
		builder.setWhen(when);
		return builder.build();
	}

	/**
	 * 创建一个提示对象
	 * */
	public static NotificationCompat.Builder createBuilder(Context mContext, String channelId) {
		// The channelId argument only chooses extra flags. On Oreo+ the builder is always bound to
		// "channel_vxiao". A download ID makes the builder ongoing and alert-once, the main ID
		// makes it auto-cancel, and any other ID gets neither.
		NotificationCompat.Builder builder;
		if(CommCheck.isOreoOrLater()){
			builder = new NotificationCompat.Builder(mContext, "channel_vxiao");
			builder.setDefaults(Notification.DEFAULT_ALL);
			if("channel_vxiao_download".equals(channelId)){
				builder.setOngoing(true).setOnlyAlertOnce(true);
			}else if("channel_vxiao".equals(channelId)){
				builder.setAutoCancel(true);
			}
		}else {
			// Below Oreo the channel-less constructor is used, with no defaults or flags applied
			// here.
			builder = new NotificationCompat.Builder(mContext);
		}
		return builder;
	}

	/**
	 * Fills in title, text, ticker and tap target according to the entry's type. A non-null cTitle
	 * replaces the computed title, and isGrouped adds the "latest" wrapping. For example, a type
	 * "1" entry with sender "S" and peerId "P", not grouped and not silent, gets title "SP", its
	 * summary as text and ticker "SP".
	 */
	private NotificationContent buildEntryNotification(NotificationEntry entry, boolean silent, String cTitle, boolean isGrouped, int unReadSize) {
		String type = entry.getType();

		// 静默更新时沿用上一次的滚动文字
		String tickerText = silent ? lastTicker : null;
		String contentTitle = null;
		String contentText = null;

		PendingIntent intent = null;
		if ("1".equals(type)) {
			String sender = StringUtils.nullToEmpty(entry.getSenderName());
			String peerId = StringUtils.nullToEmpty(entry.getPeerId());

			contentTitle = cTitle == null ? sender + peerId : cTitle;
			if (isGrouped) {
				contentText = sender + peerId;
			} else {
				contentText = entry.getSummary();
				// An empty summary becomes null, so the panel shows no text line instead of a
				// blank one.
				if (StringUtils.isEmpty(contentText)) {
					contentText = null;
				}
			}

			// 设置通知的滚动显示文字
			tickerText = silent ? tickerText : sender + peerId;

			// This may be null. The posting methods then fall back to the main-screen intent.
			intent = buildContentIntent(entry);
		} else if ("1008".equals(type)) {
			String sender = StringUtils.nullToEmpty(entry.getSenderName());
			// For subtype "1008" notices, peerId holds the group number (see onMessagesReceived),
			// so this looks up the app name recorded from type "1008" messages. It falls back to
			// "" when no name is known.
			String groupName = senderNames == null ? null : senderNames.get(entry.getPeerId());
			if (groupName == null) {
				groupName = "";
			}
			contentTitle = cTitle == null ? groupName : cTitle;
			// 设置通知的滚动显示文字
			tickerText = silent ? tickerText : context.getString(R.string.notification_im_ticker_text_single, groupName);

			// When the about-me flag is enabled for this message, the text says the sender
			// mentioned the user instead of showing a content preview.
			int isMeSetting = IMManager.getAboutMeFlag(context, entry.getPeerId(), UserInfo.getInstance().getUserId(), entry.getMessageId());
			if(isMeSetting == Constants.ToggleState.ENABLED.intValue()){
				contentText = String.format(context.getString(R.string.notification_im_about_me), sender);
			}else {
				contentText = String.format("%s:%s", sender, Utility.getMediaPreview(context, entry.getMediaUrl(), entry.getSummary(), 0).toString().toString());
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
			// replaces its extras rather than creating a new one.
			intent = PendingIntent.getActivity(context, 0, NormalActivity.newImNoticeIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
		} else if ("1009".equals(type)) {
			String senderName = entry.getSenderName();
			if (senderName == null) {
				senderName = "";
			}
			// For subtype "1009" there is no name lookup; the sender name serves as the group
			// name.
			String groupName = senderName;
			contentTitle = cTitle == null ? groupName : cTitle;

			intent = PendingIntent.getActivity(context, 0, NormalActivity.newImNoticeIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

			contentText = (String) Utility.getMediaPreview(context, entry.getMediaUrl(), entry.getSummary(), 0);
			tickerText = silent ? tickerText : context.getString(R.string.notification_im_ticker_text_single, groupName);
		} else {
			// Any other type gets only the caller's title, with no text, ticker or intent.
			contentTitle = cTitle;
		}
		if (isGrouped) {
			// Null becomes "" before formatting so the "latest" string never shows the word null.
			if (contentText == null) {
				contentText = "";
			}

			contentText = context.getString(R.string.notification_content_text_latest, contentText);
		}

		// Every entry notification shares this delete broadcast. Swiping one away makes a
		// registered DeleteReceiver clear all entry state.
		Intent deleteIntent = new Intent("cn.soldalix.classtree.action.DELETE_NOTIFICATION");
		PendingIntent deletePI = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = buildNotification(context, tickerText, R.drawable.ic_launcher, unReadSize, contentTitle, contentText, intent, deletePI, entry.getTime());
		// Only the notification and ticker are kept; the title and text setters discard their
		// values.
		NotificationContent notificationContent = new NotificationContent();
		notificationContent.setNotification(notification);
		notificationContent.setTicker(tickerText);
		notificationContent.setContentTitle(contentTitle);
		notificationContent.setContentText(contentText);
		return notificationContent;
	}

	/**
	 * Linear search that returns the first entry whose message ID equals id, or null. Every stored
	 * entry must have a non-null message ID because equals is called on it.
	 */
	private NotificationEntry findEntry(ArrayList<NotificationEntry> entries, String id) {
		for (NotificationEntry e : entries) {
			if (e.getMessageId().equals(id)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Cancels the summary under 4097, then the LED reminder and the per-message notifications. The
	 * broadcast then lets a registered DeleteReceiver clear the entry lists as well.
	 */
	public static void clearNotifications(Context context) {
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
		mNotificationManager.cancel(4097);

		cancelReminder(context);
		context.sendBroadcast(new Intent("cn.soldalix.classtree.action.DELETE_NOTIFICATION"));
	}

	/**
	 * Goes through getInstance, so it creates the instance with this context if none exists yet.
	 */
	public static void cancelPostedNotifications(Context context, NotificationManagerCompat notificationManager) {
		ArrayList<NotificationEntry> nes = getInstance(context).postedEntries;
		for (NotificationEntry e : nes) {
			try {
				// IDs that do not parse as int are logged and skipped. The list is still emptied
				// afterwards.
				notificationManager.cancel(Integer.parseInt(e.messageId));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}

		nes.clear();
	}

	/**
	 * On Oreo+ the channel already has lights enabled, so no separate reminder is posted. Below
	 * Oreo, an empty notification under 4100 carries only the LED settings: 200 ms on and 2000 ms
	 * off.
	 */
	private void showLedReminder(NotificationManagerCompat notificationManager) {
		if (CommCheck.isOreoOrLater()) {
			return;
		}
		Notification notification = createBuilder(context, "channel_vxiao").build();
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 200;
		notification.ledOffMS = 2000;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		notificationManager.notify(4100, notification);
	}

	/**
	 * This is the single-entry path. It replaces the summary under 4097 and passes unReadSize so
	 * the count appears on Oreo+.
	 */
	private void postEntryNotification(NotificationEntry entry, int unReadSize, boolean silent) {
		NotificationContent notificationContent = buildEntryNotification(entry, silent, null, false, unReadSize);
		Notification notification = notificationContent.getNotification();
		if (notification.contentIntent == null) {
		    notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getMainIntent(context, false), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String action = entry.getAction();
		if(entry != null && !StringUtils.isEmpty(action)){
			// Action "1004" always replaces the tap target with a chat intent, even when
			// buildContentIntent returned one.
			if("1004".equals(action)){
				notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getChatIntent(context, entry.senderName, null, entry.getBatchId()+""), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		String tickerText = notificationContent.getTicker();
		// The ticker is changed only when the notification is not silent, so two alerts in a row
		// with the same text still differ.
		if (!silent) {
			// 设置通知的滚动显示文字
			tickerText = appendTickerSpace(tickerText);
			notification.tickerText = tickerText;
		}
		// 供下次比较使用
		lastTicker = tickerText;

		// Sound and vibration follow the current user's preferences. Vibration goes straight
		// through Vibrator rather than through the notification.
		if (!silent) {
			//声音
			String userId = UserInfo.getInstance().getUserId();
			if (UserPrefsCache.isSoundOn(context, userId)) {
				notification.sound = soundUri;
				notification.audioStreamType = AudioManager.STREAM_RING;
			}
			if (UserPrefsCache.isVibrateOn(context, userId)) {
				vibrate2();
			}
		}

		// Posting under the fixed ID 4097 replaces whatever summary or single entry was there
		// before.
		notificationManager.notify(4097, notification);

		// Cancelling and re-posting the reminder restarts the LED blink for the new alert.
		if (!silent) {
			// 取消之前的提示
			notificationManager.cancel(4100);

			// 显示led闪烁提示
			showLedReminder(notificationManager);
		}
	}

	/**
	 * Posts the entry under its own message ID, so it is not replaced by the 4097 summary. The
	 * entry is added to postedEntries first so it can be cancelled later, and it is taken out
	 * again if the ID does not parse.
	 */
	private void postNotification(NotificationEntry entry, boolean silent) {
		postedEntries.add(entry);

		// Passing 0 leaves the count unset on the notification.
		NotificationContent notificationContent = buildEntryNotification(entry, silent, null, false, 0);
		Notification notification = notificationContent.getNotification();

		if (notification.contentIntent == null) {
		    notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getMainIntent(context, false), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String action = entry.getAction();
		if(entry != null && !StringUtils.isEmpty(action)){
			if("1004".equals(action)){
				notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getChatIntent(context, entry.senderName, null, entry.getBatchId()+""), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		String tickerText = notificationContent.getTicker();
		if (!silent) {
			// 设置通知的滚动显示文字
			tickerText = appendTickerSpace(tickerText);
			notification.tickerText = tickerText;
		}
		// 供下次比较使用
		lastTicker = tickerText;

		if (!silent) {
			//声音
			String userId = UserInfo.getInstance().getUserId();
			if (UserPrefsCache.isSoundOn(context, userId)) {
				notification.sound = soundUri;
				notification.audioStreamType = AudioManager.STREAM_RING;
			}
			if (UserPrefsCache.isVibrateOn(context, userId)) {
				vibrate2();
			}
		}

		try {
			notificationManager.notify(Integer.parseInt(entry.messageId), notification);
		} catch (NumberFormatException e) {
			e.printStackTrace();

			// Without this removal, cancelPostedNotifications would meet the same unparseable ID
			// again.
			postedEntries.remove(entry);
		}

		if (!silent) {
			// 取消之前的提示
			notificationManager.cancel(4100);

			// 显示led闪烁提示
			showLedReminder(notificationManager);
		}
	}


	/**
	 * Posts one summary under 4097 for all pending entries. Its title depends on which lists hold
	 * entries. For example, 2 chats and 3 notices give the combined title with 5 and a device
	 * count of 5. Only notices, all from one batch, give the single-app title with the app name
	 * and count.
	 */
	private void postGroupedNotification(ArrayList<NotificationEntry> chatEntries, int unReadSize, ArrayList<NotificationEntry> noticeEntries, NotificationEntry mostRecentEntry, boolean silent) {
		int miuiMessageCount = 0;
		String cTitle = null;
		if (noticeEntries == null || noticeEntries.isEmpty()) {
			int chatCount = chatEntries.size();
			miuiMessageCount = chatCount;
			cTitle = context.getString(R.string.notification_notify_content_title, chatCount);
		} else {
			if (chatEntries == null || chatEntries.isEmpty()) {
				//公众号数据都一样的时候 应该特殊处理
				boolean isSame = true;
				// Notice entries always carry a batch ID, because onMessagesReceived skips notices
				// without one. The first entry sets the reference value and the first mismatch
				// ends the loop.
				Long batchId = null;
				for (NotificationEntry entry : noticeEntries) {
					if (batchId == null) {
						batchId = entry.getBatchId();
					}else {
						if (batchId.equals(entry.getBatchId())) {
						} else {
							isSame = false;
							break;
						}
					}
				}
				if (isSame) {
					// The chat list is empty in this case, so mostRecentEntry is the newest
					// notice.
					String type = mostRecentEntry.getType();

					String appName = null;
					if ("1008".equals(type)) {
						appName = senderNames == null ? null : senderNames.get(mostRecentEntry.getPeerId());
					} else if ("1009".equals(type)) {
						String senderName = mostRecentEntry.getSenderName();
						if (senderName != null) {
							appName = senderName;
						}
					}
					if (appName == null) {
						appName = "";
					}
					miuiMessageCount = noticeEntries.size();
					cTitle = context.getString(R.string.notification_im_content_title_single, appName, noticeEntries.size());
				}else {
					int noticeCount = noticeEntries.size();
					// In the mixed-batch notice case miuiMessageCount stays 0.
					cTitle = context.getString(R.string.notification_content_title, noticeCount);
				}
			} else {
				int chatCount = chatEntries.size();
				int noticeCount = noticeEntries.size();
				miuiMessageCount = chatCount + noticeCount;
				cTitle = context.getString(R.string.notification_content_title, chatCount + noticeCount);
			}
		}
		// Grouped mode makes buildEntryNotification wrap the newest entry's text in the "latest"
		// string.
		NotificationContent notificationContent = buildEntryNotification(mostRecentEntry, silent, cTitle, true, unReadSize);
		Notification notification = notificationContent.getNotification();

		if (notification.contentIntent == null) {
			notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getMainIntent(context, false), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		String action = mostRecentEntry.getAction();
		if(mostRecentEntry != null && !StringUtils.isEmpty(action)){
			if("1004".equals(action)){
				notification.contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getChatIntent(context, mostRecentEntry.senderName, null, mostRecentEntry.getBatchId()+""), PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		String tickerText = notificationContent.getTicker();
		if (!silent) {
			// 设置通知的滚动显示文字
			tickerText = appendTickerSpace(tickerText);
			notification.tickerText = tickerText;
		}

		// 供下次比较使用
		lastTicker = tickerText;

		if (!silent) {
			//声音
			String userId = UserInfo.getInstance().getUserId();
			if (UserPrefsCache.isSoundOn(context, userId)) {
				notification.sound = soundUri;
				notification.audioStreamType = AudioManager.STREAM_RING;
			}
			if (UserPrefsCache.isVibrateOn(context, userId)) {
				vibrate2();
			}
		}

		//角标逻辑
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, miuiMessageCount);

                Field extraNotification = notification.getClass().getField("extraNotification");
                extraNotification.setAccessible(true);
                extraNotification.set(notification, miuiNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

		notificationManager.notify(4097, notification);

		if (!silent) {
			// 取消之前的提示
			notificationManager.cancel(4100);

			// 显示led闪烁提示
			showLedReminder(notificationManager);
		}
	}

	/**
	 * Uses double-checked locking around creation. The context from the first call is kept; later
	 * calls ignore theirs.
	 */
	public static NotificationHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (NotificationHelper.class) {
				if (instance == null) {
					instance = new NotificationHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Told by MGApp when a screen pauses. Notifications are posted whatever screen shows, so
	 * nothing changes here.
	 */
	public static void onPause(Activity activity) {
	}

	/**
	 * Cancels the LED reminder and every per-message notification, but not the summary under 4097.
	 */
	private static void cancelReminder(Context context) {
		NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
		mNotificationManager.cancel(4100);
		cancelPostedNotifications(context, mNotificationManager);
	}

	/**
	 * 在多条相同文字连续闪烁时, 需要在通知的内容后添加一个字符以便小图标能够闪烁.
	 *
	 * @param text 通知内容
	 */
	private String appendTickerSpace(String text) {
		// Toggles one trailing space when the new ticker equals the last one, so the status-bar
		// icon blinks again for repeated text. For example, last "S" and new "S" give "S ". A last
		// ticker ending in a space makes the new text lose its final character. A null or empty
		// lastTicker leaves the text unchanged.
		if (StringUtils.isEqual(lastTicker, text)) {
			if (lastTicker != null && lastTicker.length() > 0) {
				int lastIndex = lastTicker.length() - 1;
				char lastChar = lastTicker.charAt(lastIndex);
				if (lastChar == ' ') {
					text = text.substring(0, text.length() - 1);
				} else {
					text += " ";
				}
			}
		}

		return text;
	}

	/**
	 * Orders entries by ascending time. Explicit comparisons are used because subtracting two
	 * longs and casting to int could overflow and flip the sign.
	 */
	private class EntryTimeComparator implements Comparator<NotificationEntry> {

		@Override
		public int compare(NotificationEntry lhs, NotificationEntry rhs) {
			long leftTime = lhs.getTime();
			long rightTime = rhs.getTime();

			if (leftTime > rightTime) {
				return 1;
			} else if (leftTime < rightTime) {
				return -1;
			} else {
				return 0;
			}

		}
	}

	/**
	 * The comparator is created on first use. Collections.sort is stable, so entries with equal
	 * times keep their arrival order.
	 */
	private void sortEntries(ArrayList<NotificationEntry> entries) {
		if (entryComparator == null) {
			entryComparator = new EntryTimeComparator();
		}

		Collections.sort(entries, entryComparator);
	}

	/**
	 * Removes only the first entry with a matching ID. The boolean result tells onMessagesReceived
	 * whether anything changed and a repost is needed.
	 */
	private boolean removeEntry(ArrayList<NotificationEntry> entries, String id) {
		for (Iterator<NotificationEntry> iterator = entries.iterator(); iterator.hasNext();) {
			NotificationEntry e = iterator.next();
			if (e.getMessageId().equals(id)) {
				iterator.remove();
				return true;
			}
		}

		return false;
	}

	/**
	 * Carries a built notification and its ticker back to the posting methods, which still adjust
	 * intent, flags and sound.
	 */
	private class NotificationContent {

		private Notification notification;

		private String ticker;

		public Notification getNotification() {
			return notification;
		}

		public void setNotification(Notification notification) {
			this.notification = notification;
		}

		// 内容文字不保存
		public void setContentText(String contentText) {
		}

		public String getTicker() {
			return ticker;
		}

		// 标题不保存
		public void setContentTitle(String contentTitle) {
		}

		public void setTicker(String ticker) {
			this.ticker = ticker;
		}
	}

	/**
	 * Listens for the delete action that every entry notification sends when it is dismissed, and
	 * that clearNotifications broadcasts.
	 */
	private class DeleteReceiver extends BroadcastReceiver  {

		private Context context;

		public DeleteReceiver(Context context) {
			this.context = context;
		}

		public void register() {
			IntentFilter selfFilter = new IntentFilter("cn.soldalix.classtree.action.DELETE_NOTIFICATION");
			// The receiver must be unregistered on this same context. Unregistering a receiver
			// that is not registered throws, which the null check in unregisterDeleteReceiver
			// prevents.
			context.registerReceiver(this, selfFilter);
		}

		public void unregister() {
			context.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits the action; checking it again keeps other intents from
			// resetting state.
			if ("cn.soldalix.classtree.action.DELETE_NOTIFICATION".equals(intent.getAction())) {
				resetState();
			}
		}
	}

	/**
	 * Synchronized like onMessagesReceived and showKickOutNotification, so the lists are never
	 * cleared while a batch is being processed. senderNames is kept.
	 */
	private synchronized void resetState() {
		cancelReminder(context);

		chatEntries.clear();
		noticeEntries.clear();
		postedEntries.clear();
	}

	private void vibrate2() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		long[] pattern = {
				0, 150, 350, 150
		};

		// A repeat index of -1 plays the pattern once.
		vibrator.vibrate(pattern, -1);
	}


	/**
	 * Chooses the screen to open from the entry's action. It returns null when required data is
	 * missing or the group cannot be found. FLAG_CANCEL_CURRENT drops any earlier pending intent
	 * with request code 0 and a matching intent, so the extras are always fresh.
	 */
	public PendingIntent buildContentIntent(NotificationEntry entry) {
		if (entry == null) {
			return null;
		}
		Intent intent = null;
		String msgId = entry.getMessageId();
		String action = entry.getAction();
		String senderId = entry.senderId;
		String subType = entry.subType;
		String groupMsgId = entry.groupId;

		if ("audit".equals(action)) {
			intent = NormalActivity.newAuditIntent(context, entry.groupId, senderId);
		} else if ("approveCourse".equals(action)) {//申请课程
			// Course actions need subType as the course key; an empty one yields no tap target.
			if(StringUtils.isEmpty(subType)){return null;}
			intent = NormalActivity.newCourseDetailIntent(context, subType, senderId);
		} else if ("approveCourseResponse".equals(action)) {//审批课程教材后推了消息
			//在审核通过、退回中点击进入
			if(StringUtils.isEmpty(subType)){return null;}
			intent = NormalActivity.newCourseDetailIntent(context, subType, senderId);
			//当审核通过退回时传递个true标志
			intent.putExtra("view_course_detial_info_before_apply_success", true);
		} else if ("approveGroup".equals(action)) {
			if(StringUtils.isEmpty(subType)){return null;}
			String peerId = entry.getPeerId();
			// Only the text after the first full-width colon is passed on. For example, "X：Y"
			// becomes "Y"; text without the colon is kept whole.
			int index = peerId.indexOf('：');
			if (index > -1) {
				peerId = peerId.substring(index + 1);
			}
			intent = ClassAndGroupApplyDetailFragment.newIntent(context, subType, peerId, entry.getSummary());
		} else if ("approveGroupResponse".equals(action)) {//审批结果（班级邀请）
			// Audit results look the group up by number in the table behind MUris for the current
			// user. A missing group yields no intent.
			ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.MUris.mUri, groupMsgId, UserInfo.getInstance().getUserId());
			if(groupInfo == null)
				return null;
			// The detail screen shows peerId, a blank line and then the summary.
			String content = entry.getPeerId() + "\n\n" + StringUtils.nullToEmpty(entry.getSummary());
			intent = GroupAndClassApplyAuditResultFragment.newIntent(context, groupMsgId, groupInfo.getName(), content);
		} else if ("semiOpenApply".equals(action)) {
			intent = NormalActivity.newSemiOpenApplyIntent(context, groupMsgId, senderId, true);
		} else {// 按 subType 跳转
			ContentQueries.GroupInfo2 groupInfo;
			// Apart from "report", the remaining actions need the group row from the GUris table.
			// Its ID, number and name feed every destination below.
			if (!"report".equals(action)) {
				groupInfo = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupMsgId, UserInfo.getInstance().getUserId());
				if(groupInfo == null)
					return null;
				String rId = groupInfo.getGroupId();
				String rNumber = groupInfo.getNumber();
				String rName = groupInfo.getName();

				Uri msgUri = MessageManager.buildMessageUri(groupMsgId);
				// The destination is chosen by subType. Special notify types, form types plus the
				// four listed codes, "1173" and "1255" each have their own screen; every other
				// subType opens the message viewer.
				if (MessageManager.isSpecialNotifyType(subType)) {
					intent = ViewOfficalAccountMessage.newIntent(context, rId, groupMsgId, rNumber, rName, msgId, msgUri, false);
				} else if (Utility.isFormMessageType(subType) || "1157".equals(subType) || "1161".equals(subType) || "1159".equals(subType) || "1163".equals(subType)) {
					intent = NormalActivity.newApplyMessageIntent(context, rId, groupMsgId, rNumber, rName, msgId, false, MessageManager.buildMessageUri(groupMsgId), false);
				} else if ("1173".equals(subType)) {
					intent = NormalActivity.newTypedMessageIntent(context, rId, groupMsgId, rName, rNumber, "1132");
				} else if ("1255".equals(subType)) {
					intent = ClockDetailFragment.newIntentWithExtras(context, msgId, rId, groupMsgId, groupInfo.getGroupType(), rName);
				} else {
					intent = ViewMessage.newIntent(context, rId, groupMsgId, rNumber, rName, msgId);
					ViewMessage.putForceReload(intent, false);
				}
			}else {
				// For reports, subType holds JSON that is parsed into a ReportRequest. A null
				// parse result yields no intent.
				ReportRequest reportRequest = GsonUtil.getGson().fromJson(subType, ReportRequest.class);
				if(reportRequest == null) {
					return null;
				}
				groupInfo = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.MUris.mUri, groupMsgId, UserInfo.getInstance().getUserId());
				if(groupInfo == null)
					return null;
				//报表
				boolean isRank = "1".equals(reportRequest.reportType);
				if(isRank) {
					intent = CommRankFragment.newIntent(context, reportRequest.type, groupMsgId, subType, true, reportRequest.templetId, entry.getPeerId());
					intent.putExtra("title", entry.getPeerId());
				}else{
					intent = CommonTableFragment.buildIntent(context, reportRequest.type, groupMsgId, subType, true, reportRequest.templetId, groupInfo.getNumber(), groupInfo.getGroupId(), entry.getPeerId(), groupInfo.getName());
					intent.putExtra("school_has_bind_course", true);
				}
			}
		}

		if (intent != null) {
			return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return null;

	}

	/**
	 * Uses the same request code and flag as buildContentIntent, so it replaces that method's
	 * pending intent when the intents match.
	 */
	public PendingIntent toPendingIntent(Intent i) {
		if (i != null) {
			return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return null;
	}

	/**
	 * Safe to call repeatedly; it does nothing when no receiver is registered.
	 */
	public void unregisterDeleteReceiver() {
		if (deleteReceiver != null) {
			deleteReceiver.unregister();
			deleteReceiver = null;
		}
	}

	/**
	 * Creates and registers at most one receiver, so calling it twice does not register twice.
	 */
	public void registerDeleteReceiver() {
		if (deleteReceiver == null) {
			deleteReceiver = new DeleteReceiver(context);
			deleteReceiver.register();
		}
	}

	/**
	 * Holds one pending entry. Time is the parsed creation time in epoch milliseconds, and for
	 * notices type holds the message's subtype. The message ID must be set before findEntry or
	 * removeEntry sees the entry.
	 */
	class NotificationEntry {
		private String messageId;

		private String type;

		private String senderName;

		private String peerId;

		private Long batchId;

		private String mediaUrl;

		private long time;

		private String summary;

		private String action;

		public String groupId;
		public String senderId;
		public String subType;

		NotificationEntry() {
		}

		public String getSummary() {
			return summary;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public void setBatchId(Long batchId) {
			this.batchId = batchId;
		}

		public void setSummary(String summary) {
			this.summary = summary;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public String getMessageId() {
			return messageId;
		}

		public void setMessageId(String messageId) {
			this.messageId = messageId;
		}

		public String getMediaUrl() {
			return mediaUrl;
		}

		public void setMediaUrl(String mediaUrl) {
			this.mediaUrl = mediaUrl;
		}

		public Long getBatchId() {
			return batchId;
		}

		public void setPeerId(String peerId) {
			this.peerId = peerId;
		}

		public long getTime() {
			return time;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getPeerId() {
			return peerId;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Clears every other notification first, including the reset broadcast, and only then checks
	 * the callback state. A kick-out in state 1 therefore still clears existing notifications.
	 */
	public synchronized void showKickOutNotification(String text) {

		// 先清掉其他的通知
		clearNotifications(context);

		coreState.getCallbackState();
		if (coreState.getCallbackState() == 1) {
			return;
		}

		if (StringUtils.isEmpty(text)) {
			text = context.getString(R.string.notification_login_at_other_place);
		}

		// Tapping opens the login screen. A null delete intent means dismissing this notification
		// does not reset entry state.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, MGApp.getInstance().getLoginActivityIntent(context), PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = buildNotification(context, text, R.drawable.ic_launcher, 0, context.getString(R.string.notification_kick_out), text, contentIntent, null, System.currentTimeMillis());
		// The sound is set without checking the user's sound preference.
		notification.sound = soundUri;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// ID 4101 keeps this notification separate from the 4097 summary and the 4100 reminder.
		notificationManager.notify(4101, notification);

		showLedReminder(notificationManager);
	}

	/**
	 * Processes one batch: it updates the entry lists, then reposts or cancels notifications once
	 * for the whole batch. It is synchronized with resetState so a reset cannot interleave with
	 * the list updates.
	 */
	public synchronized void onMessagesReceived(ArrayList<Message> messages) {

		// 状态为 1 时不提醒
		int currentMode = MGApp.getActivityState();
		if (currentMode == 1) {
			return;
		}

		String myUserNumber = UserInfo.getInstance().getUserId();
		NotificationEntry mostRecentEntry = null;

		// 需要提示通知
		boolean needsNotify = false;

		boolean needSortChatList = false;
		boolean needSortNoticeList = false;

		boolean addNotice = false;
		boolean addChat = false;

		// 收到消息的ID
		String msgId = null;

		for (Message msg : messages) {
			// 消息类型
			String type = msg.getMsgType();

			{
				// msgId is declared outside the loop. A type "1000" message without an ID keeps
				// the previous message's value, which that branch does not use.
				Long severId_Long = msg.getId();
				if (severId_Long != null) {
					msgId = String.valueOf(severId_Long);
				} else if (!"1000".equals(type)) {// 无 ID 时只处理 1000 类型
					continue;
				}
			}

			String cmd = msg.getCommand();

			if ("1".equals(type)) {
				// 聊天消息
				if ("d".equals(cmd)) {
					// A "d" command removes the matching chat entry, and the summary is reposted
					// only when something was actually removed.
					if (removeEntry(chatEntries, msgId)) {
						needsNotify = true;
					}

					continue;
				}

				// A message already held in the list is ignored, so redelivery neither duplicates
				// it nor re-alerts.
				NotificationEntry entry = findEntry(chatEntries, msgId);
				if (entry != null) {
					continue;
				}

				// Entries need a time for sorting, so a message whose creation time does not parse
				// is dropped.
				Date sentDate = TimeFormatUtil.parseGmtTime(context, msg.getCreateTime());
				if (sentDate == null) {
					continue;
				}

				entry = new NotificationEntry();
				entry.setMessageId(msgId);
				entry.setType(type);
				entry.setSenderName(msg.getUserName());
				if (msg.getUserId() != null) {
					entry.senderId = String.valueOf(msg.getUserId());
				}
				entry.setPeerId(msg.getTitle());
				entry.setAction(msg.getAction());
				entry.subType = msg.getSubType();
				entry.groupId = msg.getGroupNumber();

				String summary = MentionUtils.toDisplayText(msg.getContent());
				if (summary != null) {
					summary = Utility.replaceEmojiTags(summary, context.getString(R.string.media_image));
				}

				entry.setSummary(summary);

				entry.setTime(sentDate.getTime());

				// New entries are appended and put in order after the loop, so each list is sorted
				// once per batch.
				chatEntries.add(entry);

				needSortChatList = true;
				addChat = true;

			} else if ("1008".equals(type)) {
				// 记录应用名称
				String groupMsgId = msg.getGroupNumber();
				String appName = msg.getGroupName();
				if (groupMsgId != null && appName != null) {
					if (senderNames == null) {
						senderNames = new HashMap<>();
					}

					senderNames.put(groupMsgId, appName);
				}

				continue;
			} else if ("3003".equals(type)) {
				// 不接收自己发送的消息
				Long sender = msg.getUserId();
				// The user's own notice messages are ignored.
				if (sender != null && myUserNumber.equals(String.valueOf(sender))) {
					continue;
				}
				if ("d".equals(cmd)) {
					if (removeEntry(noticeEntries, msgId)) {
						needsNotify = true;
					}

					continue;
				}

				String subType = msg.getSubType();
				if (!"1008".equals(subType) && !"1009".equals(subType)) {
					continue;
				}

				String peerId = null;
				// Subtype "1008" notices need a group number, which is stored as peerId for the
				// app-name lookup. Subtype "1009" notices keep a null peerId.
				if ("1008".equals(subType)) {
					peerId = msg.getGroupNumber();
					if (StringUtils.isEmpty(peerId)) {
						continue;
					}
				}

				// The batch ID is required because postGroupedNotification compares batches to
				// choose its title.
				Long msgBatchId = msg.getBatchId();
				if (msgBatchId == null) {
					continue;
				}

				NotificationEntry entry = findEntry(noticeEntries, msgId);
				if (entry != null) {
					continue;
				}

				Date sentDate = TimeFormatUtil.parseGmtTime(context, msg.getCreateTime());
				if (sentDate == null) {
					continue;
				}

				entry = new NotificationEntry();
				entry.setMessageId(msgId);
				entry.setBatchId(msgBatchId);
				entry.setType(subType);

				entry.setSenderName(msg.getUserName());
				entry.setPeerId(peerId);

				if (msg.getAction() != null) {
					entry.setAction(msg.getAction());
				}

				entry.setTime(sentDate.getTime());
				entry.setSummary(MentionUtils.toDisplayText(msg.getContent()));

				// Only the first media item's URL is kept; buildEntryNotification uses it for the
				// preview.
				List<Media> medias = msg.getMedias();
				if (medias != null && !medias.isEmpty()) {
					Media media = medias.get(0);
					if (media != null) {
						entry.setMediaUrl(media.getUrl());
					}
				}

				noticeEntries.add(entry);

				needSortNoticeList = true;
				addNotice = true;
			} else if ("1000".equals(type)) {
				// 批量删除：按 ID 列表移除已记录的通知
				String subType = msg.getSubType();
				if (!"1".equals(subType) && !"1008".equals(subType) && !"1009".equals(subType) && !"3003".equals(subType)) {
					continue;
				}

				ArrayList<NotificationEntry> entries = "1".equals(subType) ? chatEntries : noticeEntries;

				String deleteIdString = msg.getTitle();
				String contentIdString = msg.getContent();
				if (deleteIdString != null && deleteIdString.length() > 0) {
					String[] ids = deleteIdString.split(",");
					if (ids.length > 0) {
						for (String id : ids) {
							if (removeEntry(entries, id)) {
								needsNotify = true;
							}
						}
					}
				}

				if (contentIdString != null && contentIdString.length() > 0) {
					String[] ids = contentIdString.split(",");
					if (ids.length > 0) {
						for (String id : ids) {
							if (removeEntry(entries, id)) {
								needsNotify = true;
							}
						}
					}
				}

				continue;
			} else {
				continue;
			}

			// Only newly added type "1" and "3003" entries reach this line.
			needsNotify = true;
		}

		if (!needsNotify) {
			return;
		}

		if (needSortChatList && !chatEntries.isEmpty()) {
			sortEntries(chatEntries);
		}

		if (needSortNoticeList && !noticeEntries.isEmpty()) {
			sortEntries(noticeEntries);
		}

		int chatCount = chatEntries.size();
		int noticeCount = noticeEntries.size();

		// When both lists are empty, the summary and reminder are cancelled. Per-message
		// notifications are left in place.
		if (chatCount < 1 && noticeCount < 1) {
			notificationManager.cancel(4097);
			notificationManager.cancel(4100);
			return;
		}

		// 需要显示在通知栏上的是两者中最后一条
		if (chatCount > 0) {
			mostRecentEntry = chatEntries.get(chatCount - 1);
		}

		if (noticeCount > 0) {
			NotificationEntry noticeEntry = noticeEntries.get(noticeCount - 1);
			if (mostRecentEntry == null || noticeEntry.getTime() > mostRecentEntry.getTime()) {
				mostRecentEntry = noticeEntry;
			}
		}
		// The unread count is both list sizes added together.
		int unReadNum = chatCount + noticeCount;
		//公众号设置过滤
		if("1008".equals(mostRecentEntry.getType()) && Constants.ToggleState.ENABLED.equals(IMManager.getAboutMeFlag(context, mostRecentEntry.getPeerId(), myUserNumber, mostRecentEntry.getMessageId()))) {
			// The post is silent when the batch added nothing, for example when it held only
			// deletions, so the refreshed notification makes no sound, vibration or new ticker.
			postNotification(mostRecentEntry, addNotice || addChat ? false : true);
		}else{
			// With exactly one pending entry it is shown in full. With more, the grouped summary
			// is shown. Either way the badge is reset and then set to the total.
			if(unReadNum ==1){
				postEntryNotification(mostRecentEntry, unReadNum, addNotice || addChat ? false : true);
				BadgeUtils.resetBadge(context);
			} else {
				postGroupedNotification(chatEntries, unReadNum, noticeEntries, mostRecentEntry, addNotice || addChat ? false : true);
				BadgeUtils.resetBadge(context);
			}
			BadgeUtils.setBadgeCount(context, unReadNum);
		}
	}
}
