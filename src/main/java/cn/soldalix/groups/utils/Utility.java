/*
 * Static helpers shared across the app: text and HTML shaping for message previews, file-type
 * tests by extension, JSON cache files under the app's internal cache directory, copying fields
 * between Message, MessageDetail and attachment records, and turning a message link action into
 * the screen it opens. The methods keep no state of their own; they read the signed-in account
 * from UserInfo, app-wide directories and the client id from MGApp, and local group and app rows
 * through ContentQueries. Every cache helper resolves its path through getCacheDirectory, and
 * saveContentToCache writes a .tmp file and renames it so that readCacheFile sees whole files.
 * Logout runs its remote step on a LogoutThread, and LogoutTask posts the caller's callback back
 * through a Handler created on the calling thread. The nested filters and watcher limit what an
 * EditText accepts, and resetAllIllegalStates marks stuck send states as failed in one provider
 * batch.
 */
package cn.soldalix.groups.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.NotificationHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.model.MessageAction;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.TeacherManager.TeacherInfoParams;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.ChangePwd;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.view.ContactListView;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.TopicSpans;

import app.questionnaire.PublicQuestionnaireAnswerFragment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Holds only static methods and static nested classes, so callers use it without creating an
 * instance.
 */
public class Utility {

    /**
     * Translucent status bars exist from KitKat (API 19) on.
     */
    public static boolean supportsTranslucentStatus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * True only for the two listed type codes. The literal is the receiver of equals, so a null
     * type returns false instead of throwing.
     */
    public static boolean isSpecialGroupType(String type) {
        return "1244".equals(type) || "1242".equals(type);
    }

    /**
     * Membership test over six fixed codes, null-safe in the same way. checkModuleAvailable
     * includes this whole set in its allow list.
     */
    public static boolean isOnlineCourseCode(String code) {
        return "1112".equals(code)
                || "1113".equals(code)
                || "1114".equals(code)
                || "1115".equals(code)
                || "1116".equals(code)
                || "1121".equals(code);
    }

    public static String extractUrl(String text) {
        Matcher matcher = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Decided by extension alone through getFileExtension, ignoring case. A path without an
     * extension yields a null extension, which matches none of the three, so the result is false.
     */
    public static boolean isVideoFile(String path) {
        String ext = getFileExtension(path);
        return "3gp".equalsIgnoreCase(ext) || "mov".equalsIgnoreCase(ext) || "mp4".equalsIgnoreCase(ext);
    }

    /**
     * Builds <share dir>/<key>_share.png. getShareImagePath passes its file type as the key, so
     * each type maps to one fixed file that can be reused. Without a share directory the result is
     * empty, and getShareImagePath treats that as failure.
     */
    private static String buildSharePath(String path) {
        if (MGApp.getShareDir() == null) {
            return "";
        }
        return String.format("%s/%s_share.%s",
                MGApp.getShareDir().getPath(), path, "png");
    }

    /**
     * Strips any run of empty paragraphs (<p></p>, <p><br></p>, <p><br/></p>) and self-closing
     * <p/> or <br/> tags, allowing spaces before the slash, but only from the end of the text. For
     * example, "abc<p><br></p><br/>" becomes "abc". A bare <br> without a slash outside a
     * paragraph is kept, as is anything that is not at the end.
     */
    public static String removeTrailingEmptyParagraphs(String result) {
        return result.replaceAll("(<p>(<br/?>)?</p>|<(p|br)\\s*/>)+$", "");
    }

    /**
     * 去除Emoji标签
     * @param source 输入的原始字符串
     * @return 去除Emoji标签的字符串
     */
    public static String removeEmojiTags(String source) {
        // Delegates with an empty replacement, so both tag forms that replaceEmojiTags matches are
        // deleted outright.
        return replaceEmojiTags(source, "");
    }

    /**
     * Deletes every whitespace character, inner ones included, unlike collapseWhitespace, which
     * keeps single spaces. Null becomes an empty string.
     */
    public static String removeWhitespace(String content) {
        return content != null ? content.replaceAll("\\s+", "") : "";
    }

    /**
     * Removes each listed extension wherever it occurs in the name, not only at the end:
     * "a.png.bak" becomes "a.bak". Only these exact lower- and upper-case spellings are handled,
     * so ".Png" or ".jpeg" remain. Null or empty names come back unchanged.
     */
    public static String removeFileExtension(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        } else {
            if (fileName.contains(".png")) {
                fileName = fileName.replace(".png", "");
            }
            if (fileName.contains(".PNG")) {
                fileName = fileName.replace(".PNG", "");
            }
            if (fileName.contains(".jpg")) {
                fileName = fileName.replace(".jpg", "");
            }
            if (fileName.contains(".JPG")) {
                fileName = fileName.replace(".JPG", "");
            }
            // Testing .docx before .doc matters: "x.docx" becomes "x", whereas removing ".doc"
            // first would leave "xx".
            if (fileName.contains(".docx")) {
                fileName = fileName.replace(".docx", "");
            }
            if (fileName.contains(".doc")) {
                fileName = fileName.replace(".doc", "");
            }
            if (fileName.contains(".mp3")) {
                fileName = fileName.replace(".mp3", "");
            }
            return fileName;
        }
    }

    /**
     * 将连续空白合并为一个空格并去掉首尾空白
     */
    public static String collapseWhitespace(String content) {
        // Example: "  a \n\t b  " becomes "a b". Null becomes an empty string rather than
        // throwing.
        return content == null ? "" : content.replaceAll("\\s+", " ").trim();
    }

    /**
     * ASCII字符宽度为1，其他字符为2
     */
    public static int charWidth(char c) {
        // Only code points 1 to 126 count as narrow. Char 0, DEL (127) and everything above,
        // including accented Latin letters and CJK, count as 2. A character outside the BMP is two
        // chars here and so counts as 4.
        if (c > 0 && c < 127) {
            return 1;
        }
        return 2;
    }

    /**
     * Same sign contract as Integer.compare. Comparing instead of subtracting avoids overflow when
     * the operands have opposite signs near the int limits.
     */
    public static int compareInts(int left, int right) {
        return left < right ? -1 : left == right ? 0 : 1;
    }

    /**
     * 毫秒转换为秒，最少1秒，超出上限时取60
     */
    public static int durationToSeconds(long millis, int maxSeconds) {
        // Rounds to the nearest second in float arithmetic, half up: 1499 ms gives 1 and 1500 ms
        // gives 2.
        int seconds = Math.round(millis / 1000.0F);
        // Zero, negative and sub-half-second durations all report one second, so the result is at
        // least 1.
        if (seconds < 1) {
            seconds = 1;
        } else if (maxSeconds > 0 && seconds > maxSeconds) {
            seconds = 60;
        }
        return seconds;
    }

    /**
     * Returns the clockwise degrees by which the preview has to be rotated to look upright. It
     * combines the sensor's mounting angle from Camera.CameraInfo with the current display
     * rotation.
     */
    public static int getCameraDisplayOrientation(Activity activity, int cameraId, boolean mirror) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Display rotation arrives as Surface.ROTATION_0 to ROTATION_270, which are the ints 0 to
        // 3. They are mapped below to 0, 90, 180 and 270 degrees.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        if (rotation == 1) {
            degrees = 90;
        } else if (rotation == 2) {
            degrees = 180;
        } else if (rotation == 3) {
            degrees = 270;
        }
        int result;
        // facing 1 is CAMERA_FACING_FRONT. Example: a sensor at 270 with the display at 0 gives
        // 270; with mirror set it becomes (360 - 270) % 360 = 90, which undoes the horizontal flip
        // of a front preview. Without mirror the unflipped sum is returned.
        if (info.facing == 1) {
            result = (info.orientation + degrees) % 360;
            if (!mirror) {
                return result;
            }
            result = (360 - result) % 360;
        } else {
            // For the back camera: the sensor angle minus the display rotation, kept non-negative
            // by adding 360 before the modulo. A sensor at 90 with the display at rotation 1 (90
            // degrees) gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Measures width under the charWidth rule, not a real encoded byte count: "a中" gives 1 + 2 =
     * 3, while UTF-8 would need 4 bytes. ByteLengthFilter and truncateText measure with the same
     * rule. A null text throws.
     */
    public static int getByteLength(CharSequence text) {
        int length = text.length();
        int count = 0;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c > 0 && c < 127) {
                count++;
            } else {
                count += 2;
            }
        }
        return count;
    }

    /**
     * API 18 added the long-returning StatFs getters; older releases only have the int versions.
     * Multiply the result by getBlockSize to get bytes.
     */
    public static long getAvailableBlocks(StatFs fs) {
        long size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size = fs.getAvailableBlocksLong();
        } else {
            size = fs.getAvailableBlocks();
        }
        return size;
    }

    public static Bitmap compressBitmap(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        // Quality for the retry passes. It starts at 100 and drops by 10 after each pass.
        int options = 100;

        // length / 1024 is integer division, so the loop continues only while the output is 103424
        // bytes (101 KB) or more. An output of 103423 bytes already counts as 100 and stops it.
        while (baos.toByteArray().length / 1024 > 100) { // 压缩后图片大于100kb时继续压缩
            baos.reset(); // 重置baos即让下一次的写入覆盖之前的内容
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }

        // The final JPEG bytes are decoded into a new Bitmap. The input bitmap is not recycled, so
        // the caller still has to release it.
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 用草稿内容填充消息
     */
    public static Message fillMessageFromDraft(Message message, MessageDetail draft, String type,
                                               String groupNumber, String groupName) {
        message.setGroupNumber(groupNumber);
        message.setCategoryId(draft.getCategoryId());
        message.setType(type);
        // A group id is copied only for a draft that has no server message id yet. Going through
        // Long.parseLong turns text such as "007" into "7" and requires the id to be numeric.
        if (draft.getGroupId() != null && StringUtils.isEmpty(draft.getMsgId())) {
            message.setGroupId(String.valueOf(Long.parseLong(draft.getGroupId())));
        }
        message.setTitle(draft.getTitle());
        List<Media> medias = draft.getMedias();
        // An empty or missing media list leaves whatever medias the message already had.
        if (medias != null && !medias.isEmpty()) {
            message.setMedias(medias);
        }
        // Which body field gets filled depends on the type code. One type takes the draft's
        // extension as extra, two take its content, and one is built out as a full outgoing
        // message with sender, target, remark and a fresh local id from MessageManager.randomId.
        // Other types get only the common fields set above.
        if ("1072".equals(type)) {
            message.setExtra(draft.getExtension());
        } else if ("1047".equals(type) || "1069".equals(type)) {
            message.setContent(draft.getContent());
        } else if ("1002".equals(type)) {
            message.setSubType(draft.getSubType());
            message.setUserName(draft.getFromUserName());
            message.setTarget(draft.getTarget());
            message.setCode(draft.getSubType());
            message.setLocalId(MessageManager.randomId());
            message.setAvatar(draft.getFromUserAvatar());
            message.setGroupName(groupName);
            if (!StringUtils.isEmpty(draft.getRemark())) {
                message.setRemark(draft.getRemark());
            }
            if (!StringUtils.isEmpty(draft.getTitle())) {
                message.setTitle(draft.getTitle());
            }
            message.setDisplayName(draft.getDisplayName());
            // For this type, a category object, when present, replaces the categoryId copied at
            // the start.
            if (draft.getCategory() != null) {
                message.setCategoryId(draft.getCategory().getId());
            }
        }
        return message;
    }

    /**
     * Reads a JSON string extra and parses it with the caller's Gson. An absent key gives null. A
     * present but malformed value lets Gson's JsonSyntaxException propagate.
     */
    public static GroupSelection2 getExtraModel(Intent date, Gson gson, String key) {
        if (date.hasExtra(key)) {
            return gson.fromJson(date.getStringExtra(key), GroupSelection2.class);
        }
        return null;
    }

    /**
     * Builds two options: their keys are the FIRST and SECOND order-state values and their labels
     * are the sex_man and sex_woman strings. The listener is attached before the options are
     * added.
     */
    public static OptionPicker createOptionPicker(Context context, OptionPicker.OnOptionSelectedListener listener) {
        OptionPicker picker = new OptionPicker(context);
        picker.setOnOptionSelectedListener(listener);
        picker.addOption(Constants.OrderState.FIRST.intValue(), R.string.sex_man);
        picker.addOption(Constants.OrderState.SECOND.intValue(), R.string.sex_woman);
        return picker;
    }

    /**
     * 获取文本消息预览内容
     *
     * @param text 消息
     * @param limit 消息最大可以显示字符数的长度
     */
    public static CharSequence formatTextPreview(Context context, CharSequence text, int limit) {
        // The passes run from the inside out: EmojiSpanHelper truncates to limit first,
        // MentionUtils then parses mentions on the shortened text, and TopicSpans adds topic spans
        // last. formatTextPreviewWithTag and the two parseDisplayText variants use the same chain.
        return TopicSpans.applyTopicSpans(context,
                MentionUtils.parseMentions(context, EmojiSpanHelper.getInstance(context).truncate(text, 0, limit)));
    }

    /**
     * The message text with its faces at textSize, its mentions and its topics shown.
     */
    public static CharSequence parseDisplayText(Context context, CharSequence text, int textSize) {
        // Same chain as formatTextPreview, except that the emoji pass parses at textSize instead
        // of truncating, so the full text is kept.
        return TopicSpans.applyTopicSpans(context,
                MentionUtils.parseMentions(context, EmojiSpanHelper.getInstance(context).parse(text, 0, textSize)));
    }

    /**
     * As parseDisplayText, with the message id carried by the mention spans.
     */
    public static CharSequence parseDisplayTextForMessage(Context context, CharSequence text, String msgId, int textSize) {
        // The message id goes to the mention pass together with the text. The emoji and topic
        // passes are the same as in parseDisplayText.
        return TopicSpans.applyTopicSpans(context,
                MentionUtils.parseMentionsWithSpans(context, EmojiSpanHelper.getInstance(context).parse(text, 0, textSize), msgId, 0));
    }

    /**
     * 获取文本消息预览内容，带特殊数据提示
     * @param text 消息
     * @param tag 特殊数据标签
     * @param limit 消息最大可以显示字符数的长度
     */
    public static CharSequence formatTextPreviewWithTag(Context context, CharSequence text, String tag, int limit) {
        // Like formatTextPreview, except that tag goes to the mention pass as its extra data.
        return TopicSpans.applyTopicSpans(context,
                MentionUtils.parseMentionsWithSpans(context,
                        EmojiSpanHelper.getInstance(context).truncate(text, 0, limit), tag, 0));
    }

    /**
     * 获取文件消息预览内容
     * @param type 文件类型
     * @param text 消息
     * @param limit 消息最大可以显示字符数的长度
     */
    public static CharSequence getMediaPreview(Context context, String type, String text, int limit) {
        // Non-empty text wins over the type label. Mention markup is rewritten to its display form
        // only when the text contains an '@'. A limit of zero or less returns the text
        // untruncated.
        if (!StringUtils.isEmpty(text)) {
            if (text.indexOf('@') > -1) {
                text = MentionUtils.toDisplayText(text);
            }
            if (limit > 0) {
                return EmojiSpanHelper.getInstance(context).truncate(text, 0, limit);
            }
            return text;
        }
        // With no text, each media type gets a fixed label. Four known types have their own
        // string, any other non-empty type is shown as a file, and an empty or null type gives an
        // empty string.
        if ("audio".equals(type)) {
            return context.getString(R.string.media_audio);
        }
        if ("photo".equals(type)) {
            return context.getString(R.string.media_image);
        }
        if ("video".equals(type)) {
            return context.getString(R.string.media_video);
        }
        if ("url".equals(type)) {
            return context.getString(R.string.media_url);
        }
        if (!StringUtils.isEmpty(type)) {
            return context.getString(R.string.media_file);
        }
        return "";
    }

    /**
     * 从Json缓存文件中解析数据
     */
    public static <T> T readCache(Context context, String dir, Class<T> beanClass, String... columns) {
        // Builds the name cache_<c1>_<c2>…; for example, columns ("42", "list") give
        // "cache_42_list". A null array returns null without touching the disk.
        if (columns == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("cache_");
        for (String column : columns) {
            sb.append(column);
            sb.append("_");
        }
        // Drops the last underscore. With zero columns, that is the underscore of the prefix
        // itself, so the name is plain "cache".
        sb.deleteCharAt(sb.length() - 1);
        return readCacheFile(context, dir, sb.toString(), beanClass);
    }

    /**
     * 从Json缓存文件中解析数据，文件名已给出，同 {@link #readCacheFile(Context, String, String, Class)}
     */
    public static <T> T readCache(Context context, String dir, String name, Class<T> beanClass) {
        return readCacheFile(context, dir, name, beanClass);
    }

    /**
     * 获取缓存文件内容
     */
    public static <T> T readCacheFile(Context context, String dir, String name, Class<T> beanClass) {
        // Returns null when the file is missing or when opening or parsing fails; failures are
        // logged, not thrown. getCacheDirectory creates the directory as a side effect even when
        // nothing is read.
        T bean = null;
        File cacheDir = getCacheDirectory(context, dir);
        File result = new File(cacheDir, name);
        if (result.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(result);
                // Gson streams from the file instead of loading it into a String first.
                // InputStreamReader uses the platform default charset, which is UTF-8 on Android
                // and matches the FileWriter in saveContentToCache.
                bean = GsonUtil.getGson().fromJson(new JsonReader(new BufferedReader(new InputStreamReader(inputStream))), beanClass);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("Utility", "getContentFromCacheInJson error", e);
            } finally {
                // Closing the underlying stream in finally releases the file on every path, parse
                // errors included.
                FileUtil.closeQuietly(inputStream);
            }
        }
        return bean;
    }

    /**
     * The special-account check takes precedence over the OS-version check, so a special account
     * gets its own base address on every Android version.
     */
    public static String getServerUrl() {
        String url;
        if (CommCheck.isSpecialAccount()) {
            url = "http://papers.app.example/papers/download";
        } else if (CommCheck.isNougatOrLater()) {
            url = "http://www.partner.example";
        } else {
            url = "http://www.app.example";
        }
        return url;
    }

    /**
     * Turns whole seconds into a minutes-and-seconds marker string: 45 gives 45'' and 125 gives
     * 2'5''. Seconds are not zero-padded.
     */
    public static String formatDuration(int duration) {
        int minute = duration / 60;
        int second = duration % 60;
        if (minute < 1) {
            return String.format("%d''", second);
        } else {
            return String.format("%d'%d''", minute, second);
        }
    }

    // Convert to HEX String (###### default).
    public static String toHexColor(long color) {
        // Masking with 0xFFFFFF drops the alpha byte, along with any sign extension of an int
        // colour passed in as a long. Example: 0xFF00FF00 gives 65280, which is hex "ff00", padded
        // to "#00ff00".
        String temp = Long.toString(color & (long) 0x00FFFFFF, 16);
        if (temp.length() < 6) {
            int i = 6 - temp.length();
            String lo = "";
            for (int a = 0; a < i; a++) {
                lo += "0";
            }
            temp = lo + temp;
        }
        return "#" + temp.toLowerCase();
    }

    // 截屏成Base64
    public static String captureScreenBase64(Activity activity) {
        // Pipeline: take a window snapshot without the status bar, run it through compressBitmap,
        // then encode it as Base64. If either step returns null, the result is an empty string.
        Bitmap bitmap = captureWindowBitmap(activity);
        if (bitmap == null) {
            return "";
        }
        Bitmap result = Utility.compressBitmap(bitmap);
        if (result == null) {
            return "";
        }
        return Base64Utils.encodeBitmap(result);
    }

    /**
     * 保存view视图截图
     */
    public static String saveViewAsImage(Activity activity, View view) {
        // The drawing cache is copied with createBitmap before destroyDrawingCache, because
        // destroying the cache releases its bitmap.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        view.destroyDrawingCache();

        if (bitmap == null) {
            return "";
        }

        // Images go into a "hot" folder under the app's sd-card directory. Each is named by the
        // current time in milliseconds with a .png suffix.
        File mainDir = MGApp.getSdCardClassTreeDir();
        File hotDir = new File(mainDir, "hot");
        if (!hotDir.exists()) {
            hotDir.mkdirs();
        }
        String path = hotDir.getAbsolutePath();
        File imageFile = new File(path + "/" + System.currentTimeMillis() + ".png");
        // Together these two steps leave nothing at imageFile, whatever state it started in: a
        // missing path is created as a directory and then deleted, and an existing one is deleted.
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }
        if (imageFile.exists()) {
            imageFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // PNG is lossless, so Bitmap.compress ignores the quality value 40 for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 40, fos);
            fos.flush();
            fos.close();
            // The copy is recycled only on success. On an exception it is left to the garbage
            // collector and the method returns an empty string.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return imageFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    // 返回APK的SHA1
    public static String getApkSha1(Context context) {
        // Hashes the installed APK file at the package code path, reading 1 KB at a time. Any
        // exception, including a missing algorithm or an unreadable file, returns null.
        String packageName = context.getPackageCodePath();
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = new byte[1024];
            int byteCount;
            File file = new File(packageName);
            FileInputStream fis = new FileInputStream(file);
            while ((byteCount = fis.read(bytes)) != -1) {
                msgDigest.update(bytes, 0, byteCount);
            }
            // Signum 1 keeps the digest positive, but toString(16) drops leading zeros, so the hex
            // can be shorter than 40 characters. A digest starting with 0x0a… is written starting
            // from "a…".
            BigInteger bi = new BigInteger(1, msgDigest.digest());
            String sha1 = bi.toString(16);
            fis.close();
            return sha1;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取传递过来的文本内容，Key为"text"
     */
    public static String getTextExtra(Intent intent) {
        return intent.getStringExtra("text");
    }

    /*
        将JsonObject里的数据转换成query string
     */
    public static String buildQueryString(JsonObject json) {
        // Entries come out in the JsonObject's insertion order as key=value pairs joined by '&',
        // with '?' in front when anything was written: {"a":1,"b":"x"} gives "?a=1&b=x". Values
        // are not URL-encoded. getAsString throws for nested objects, arrays and JSON null, so
        // only primitive values are accepted. An empty object gives an empty string.
        if (json == null) {
            return "";
        }

        Set<Map.Entry<String, JsonElement>> entrys = json.entrySet();
        if (entrys != null) {
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, JsonElement> entry : entrys) {
                builder.append(entry.getKey()
                        + "="
                        + entry.getValue().getAsString());
                builder.append("&");
            }

            if (builder.toString().endsWith("&")) {
                builder.deleteCharAt(builder.length() - 1);
            }
            if (!StringUtils.isEmpty(builder.toString())) {
                builder.insert(0, "?");
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Resolves key to its stored app entry name for the current UserInfo user.
     */
    public static String getUserCacheValue(String key) {
        return ContentQueries.AppEntry.queryName(MGApp.getInstance(), key, UserInfo.getInstance().getUserId());
    }

    public static String truncateText(String text, int maxWidthPoint, int maxByteLength) {
        if (StringUtils.isEmpty(text)) {
            return text;
        }

        if (maxByteLength <= 0 || maxByteLength <= 0) {
            return text;
        }
        // Text whose charWidth total is below maxByteLength is returned unchanged.
        int byteLength = getByteLength(text);
        if (maxByteLength > byteLength) {
            return text;
        }
        int accumWidth = 0;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < maxByteLength; i++) {
            char c = text.charAt(i);
            int charWidth = Utility.charWidth(c);
            if (charWidth > 1) {
                maxByteLength--;
                accumWidth += 2;
            } else {
                accumWidth++;
            }

            if (accumWidth > maxWidthPoint) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * tokenId, userId and clientId are each added only when non-empty, the client id with an
     * "android" prefix. The map is a HashMap, so the order of the parameters in the URL is not
     * fixed. Values are not URL-encoded.
     */
    public static String appendUserParams(String url, Context context, UserInfo info) {
        String tokenId = info.getToken();
        String userId = info.getUserId();
        String clientId = MGApp.getClientId(context);
        Map<String, String> params = new HashMap<>();
        if (!StringUtils.isEmpty(tokenId)) {
            params.put("tokenId", tokenId);
        }
        if (!StringUtils.isEmpty(userId)) {
            params.put("userId", userId);
        }
        if (!StringUtils.isEmpty(clientId)) {
            params.put("clientId", "android" + clientId);
        }
        if (params.isEmpty()) {
            return url;
        }
        Set<Map.Entry<String, String>> sets = params.entrySet();
        if (sets == null) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // Trace: "page?a=1" with only a token becomes "page?a=1&tokenId=t". "page" becomes
        // "page?&tokenId=t", because an '&' is added whenever the url does not already end with
        // one.
        if (!url.contains("?")) {
            builder.append("?");
        }

        if (!url.endsWith("&")) {
            builder.append("&");
        }

        for (Map.Entry<String, String> set : sets) {
            builder.append(set.getKey()
                    + "="
                    + set.getValue());
            builder.append("&");
        }

        // The loop leaves one '&' after the last pair, and it is removed here.
        if (builder.toString().endsWith("&")) {
            builder.deleteCharAt(builder.length() - 1);
        }

        url = builder.toString();
        return url;
    }

    /**
     * 拼接位置信息
     * @param url url
     * @param data 位置信息
     * @return 带位置信息的url
     */
    public static String appendLocationParams(String url, LocationData data) {
        // Every parameter begins with '&', so url should already have a query part. Values are
        // appended unencoded.
        url += "&lng=" + data.getLongitude();
        url += "&lat=" + data.getLatitude();
        if (data != null) {
            url += "&address=" + data.getAddress();
            url += "&addressTitle=" + data.getAddress();
        }
        return url;
    }

    /**
     * The <style> rule only colours <p> elements, so text outside paragraphs keeps its default
     * colour. color is written as given, for example "#333333". Null html gives just the style
     * block.
     */
    public static String wrapHtmlWithColor(String html, String color) {
        StringBuilder builder = new StringBuilder();
        builder.append("<style>");
        builder.append("p{color:").append(color).append(";}");
        builder.append("</style>");

        builder.append(html != null ? html : "");
        return builder.toString();
    }

    /**
     * Returns target ids in list order, duplicates and nulls included. Empty or null input gives
     * an empty list rather than null.
     */
    public static ArrayList<String> extractGroupIds(List<GroupRelationInfo> relations) {
        ArrayList<String> groupIds = new ArrayList<>();
        if (isNotEmpty(relations)) {
            for (GroupRelationInfo info : relations) {
                groupIds.add(info.getTargetId());
            }
        }
        return groupIds;
    }

    /**
     * Gson needs the full generic type to build a LinkedList<T> with T elements. The element class
     * is known only at run time, which a TypeToken literal cannot express, so an anonymous
     * ParameterizedType supplies the raw type LinkedList with clazz as its argument. Any parse
     * error is logged under the class's simple name and the method returns null.
     */
    public static <T> LinkedList<T> parseLinkedList(String json, final Class<T> clazz) {
        try {
            ParameterizedType type = new ParameterizedType() {

                @Override
                public Type[] getActualTypeArguments() {
                    return new Type[] { clazz };
                }

                @Override
                public Type getOwnerType() {
                    return null;
                }

                @Override
                public Type getRawType() {
                    return LinkedList.class;
                }
            };
            return GsonUtil.getGson().fromJson(json, type);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(clazz.getSimpleName(), " fromJson error", e);
            return null;
        }
    }

    /**
     * Builds menu entries for eight fixed app types, always in the same order. With commonMenu
     * set, only the types the group actually has are listed. Without it, all eight are listed and
     * a missing type gets a null name. Null is returned when the group has no app rows, or when a
     * row has neither a type nor a name.
     */
    public static List<GroupRelationInfo> getGroupRelationList(Context context, String userId, String groupNumber, boolean commonMenu) {

        ArrayList<ContentQueries.GroupApp> groupApps = GroupManager.queryGroupAppList(context, userId, "1", groupNumber);
        if (groupApps == null || groupApps.isEmpty()) {
            return null;
        }

        Map<String, String> appMap = new HashMap<>();
        for (ContentQueries.GroupApp groupApp : groupApps) {
            if (groupApp.getAppType() == null && groupApp.getAppName() == null)
                return null;
            // A later row with the same type overwrites the earlier name.
            appMap.put(groupApp.getAppType(), groupApp.getAppName());
        }

        if (appMap.isEmpty()) {
            return null;
        }

        List<GroupRelationInfo> result = new ArrayList<>();

        if (!commonMenu || appMap.containsKey("1043")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1043");
            info.setType("1043");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1151")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1151");
            info.setType("1151");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1047")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1047");
            info.setType("1047");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1069")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1069");
            info.setType("1069");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1074")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1074");
            info.setType("1074");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1072")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1072");
            info.setType("1072");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1002")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1002");
            info.setType("1002");
            info.setName(name);
            result.add(info);
        }
        if (!commonMenu || appMap.containsKey("1156")) {
            GroupRelationInfo info = new GroupRelationInfo();
            String name = appMap.get("1156");
            info.setType("1156");
            info.setName(name);
            result.add(info);
        }
        return result;
    }

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * attachToRoot is false, so the list only supplies layout params, and addFooterView attaches
     * the row. Before KitKat, a footer has to be added before the adapter is set.
     */
    public static void addCourseCategoryFooter(Context context, ListView listView, View.OnClickListener listener) {
        View footer = LayoutInflater.from(context).inflate(R.layout.pref_item, listView, false);
        footer.setOnClickListener(listener);
        footer.setId(R.id.custom_id);
        ((TextView) footer.findViewById(R.id.key)).setText(R.string.add_category_course_title);
        listView.addFooterView(footer);
    }

    /**
     * A single relation shows its own name. More than one shows the tips string resource,
     * formatted with the count as its only argument. An empty or null list clears the text.
     */
    public static void setGroupNames(Context context, TextView textView, List<GroupRelationInfo> infos, int tips) {

        if (isEmpty(infos)) {
            textView.setText("");
            return;
        }

        int size = infos.size();
        String children;

        if (size == 1) {
            children = infos.get(0).getName();
        } else {
            children = context.getString(tips, size);
        }
        textView.setText(children);
    }

    /**
     * 复制消息内容到草稿中
     * @param message 消息内容
     */
    public static void fillDraftFromMessage(Context context, MessageDetail draft, Message message) {
        // Message ids are numbers while the draft stores strings, hence the String.valueOf
        // conversions. A null id leaves the draft's msgId untouched.
        if (message.getId() != null) {
            draft.setMsgId(String.valueOf(message.getId()));
        }

        draft.setGroupName(message.getGroupName());
        draft.setSummary(message.getSummary());
        draft.setTitle(message.getTitle());
        draft.setType(message.getType());
        draft.setDescription(message.getDescription());
        draft.setSubType(message.getSubType());
        // A null category stays null instead of becoming the text "null".
        draft.setCategoryId(message.getCategoryId() == null ? null : String.valueOf(message.getCategoryId()));
        draft.setGroupNumber(message.getGroupNumber());
        draft.setContent(message.getContent());

        if (!StringUtils.isEmpty(message.getType())) {
            draft.setType(message.getType());
        }

        if (!StringUtils.isEmpty(message.getRemark())) {
            draft.setRemark(message.getRemark());
        }

        if (message.getReplyCount() != null && !StringUtils.isEmpty(String.valueOf(message.getReplyCount()))) {
            draft.setReplyCount(String.valueOf(message.getReplyCount()));
        }

        if (!StringUtils.isEmpty(message.getLinkUrl())) {
            draft.setLinkUrl(message.getLinkUrl());
        }

        if (!StringUtils.isEmpty(message.getLocalId())) {
            draft.setLocalId(message.getLocalId());
        }

        if (message.getReadCount() != null && !StringUtils.isEmpty(String.valueOf(message.getReadCount()))) {
            draft.setReadCount(message.getReadCount());
        }

        if (!StringUtils.isEmpty(message.getExtra())) {
            draft.setExtra(message.getExtra());
        }

        if (message.getPosition() != null) {
            draft.setLocation(message.getPosition());
        }

        if (message.getGroupId() != null && !StringUtils.isEmpty(String.valueOf(message.getGroupId()))) {
            draft.setGroupId(String.valueOf(message.getGroupId()));
        }

        if (!StringUtils.isEmpty(String.valueOf(message.getPublisherId()))) {
            draft.setPublisherId(message.getPublisherId());
        }

        if (!StringUtils.isEmpty(String.valueOf(message.getCommentCount()))) {
            draft.setCommentCount(message.getCommentCount());
        }

        // Create time is parsed from the server's GMT text by TimeFormatUtil. A missing or
        // unparsable value stores -888, the same fallback fillMediaDraft uses for every absent
        // time, duration and size.
        String o = message.getCreateTime();
        if (o != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, o);
            if (date != null) {
                draft.setCreateTime(date.getTime());
            } else {
                draft.setCreateTime(-888L);
            }
        } else {
            draft.setCreateTime(-888L);
        }

        // A missing status is stored as "0".
        draft.setStatus(message.getStatus() != null ? message.getStatus() : "0");

        // The medias stay whole on the draft and are also split into three attachment lists:
        // audio, photo, and everything else, including video and null types. Each list is created
        // only when needed and set only when non-empty, so a draft with no audio keeps the audio
        // list it already had.
        List<Media> medias = message.getMedias();
        if (medias != null && !medias.isEmpty()) {
            draft.setMedias(message.getMedias());
            ArrayList<ContentQueries.Attachment> photos = null;
            ArrayList<ContentQueries.Attachment> audios = null;
            ArrayList<ContentQueries.Attachment> others = null;
            for (Media mMedia : medias) {
                String mediaType = mMedia.getType();
                // The attachment joins its list before fillMediaDraft fills it. It is the same
                // object, so the filled values show through the list.
                ContentQueries.Attachment media = new ContentQueries.Attachment();
                if ("audio".equals(mediaType)) {
                    if (audios == null) {
                        audios = new ArrayList<>();
                    }
                    audios.add(media);
                } else if ("photo".equals(mediaType)) {
                    if (photos == null) {
                        photos = new ArrayList<>();
                    }
                    photos.add(media);
                } else {
                    if (others == null) {
                        others = new ArrayList<>();
                    }
                    others.add(media);
                }
                fillMediaDraft(context, mMedia, media);
            }
            if (photos != null && !photos.isEmpty()) {
                draft.setPhotos(photos);
            }
            if (audios != null && !audios.isEmpty()) {
                draft.setAudios(audios);
            }
            if (others != null && !others.isEmpty()) {
                draft.setFiles(others);
            }
        }
    }

    /**
     * 复制消息中的附件内容到草稿中
     * @param media 消息内容的音视频内容
     */
    public static void fillMediaDraft(Context context, Media media, ContentQueries.Attachment attachment) {
        // Copies the media fields one to one, storing the id as text.
        attachment.setId(String.valueOf(media.getId()));
        attachment.setType(media.getType());
        attachment.setName(media.getFileName());
        attachment.setUrl(media.getUrl());
        attachment.setLocalPath(media.getLocalPath());
        attachment.setMimeType(media.getMimeType());
        attachment.setThumbnail(media.getThumbnail());
        attachment.setWidth(media.getWidth());
        attachment.setHeight(media.getHeight());

        // Each time field is parsed from GMT text and falls back to -888 when absent or
        // unparsable. The same value stands in for an absent duration or size.
        String time = media.getCreateTime();
        if (time != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                attachment.setCreateTime(date.getTime());
            } else {
                attachment.setCreateTime(-888L);
            }
        } else {
            attachment.setCreateTime(-888L);
        }

        time = media.getUpdateTime();
        if (time != null) {
            Date date = TimeFormatUtil.parseGmtTime(context, time);
            if (date != null) {
                attachment.setUpdateTime(date.getTime());
            } else {
                attachment.setUpdateTime(-888L);
            }
        } else {
            attachment.setUpdateTime(-888L);
        }

        Long timeLength = media.getDuration();
        if (timeLength != null) {
            attachment.setDuration(timeLength.longValue());
        } else {
            attachment.setDuration(-888L);
        }

        Long fileSize = media.getSize() == null ? null : Long.valueOf(media.getSize());
        if (fileSize != null) {
            attachment.setSize(fileSize.longValue());
        } else {
            attachment.setSize(-888L);
        }
    }

    /**
     * 用当前用户和本机填充消息的发送者信息：发送者 id、名字、头像和客户端 id
     */
    public static void fillSenderInfo(Message message) {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.getUserId() != null) {
            // The id must be numeric, since parseLong throws otherwise. A null id leaves the
            // from-user id as it was; name, avatar and client id are written in any case.
            message.setFromUserId(Long.valueOf(Long.parseLong(userInfo.getUserId())));
        }
        message.setFromUserName(userInfo.getUserName());
        message.setFromUserAvatar(userInfo.getAvatarUrl());
        message.setFromClientId(MGApp.getClientId(MGApp.getInstance()));
    }

    /**
     * 同 {@link #fillSenderInfo(Message)}，名字和头像取发送者在群里的成员记录（有记录时）
     */
    public static void fillSenderInfo(Context context, Message message, String groupNumber, String userId) {
        // Order matters: the account-wide fill runs first so the group member's name and avatar
        // can overwrite it. Without a member row, the account values stay.
        fillSenderInfo(message);
        ContentQueries.GroupMember user = ContentQueries.GroupMember.findLatestMember(context, groupNumber, userId, userId);
        if (user != null) {
            message.setFromUserName(user.getName());
            message.setFromUserAvatar(user.getAvatar());
        }
    }

    /**
     * Unlike fillSenderInfo, this writes the display name and avatar fields, not the from-user
     * fields. It changes nothing when the member row is missing.
     */
    public static void fillUserInfo(Context context, Message message, String groupNumber, String userId) {
        ContentQueries.GroupMember user = ContentQueries.GroupMember.findLatestMember(context, groupNumber, userId, userId);
        if (user != null) {
            message.setDisplayName(user.getName());
            message.setAvatar(user.getAvatar());
        }
    }

    /**
     * Full logout: user data and cache are cleared, there is no follow-up intent, and refresh is
     * on. The callback is delivered on the calling thread, which therefore needs a Looper.
     */
    public static void logout(Context context, LogoutCallback callback) {
        logoutInternal(context, true, true, null, callback, true);
    }

    @SuppressLint("NewApi")
    public static void copyToClipboard(Context context, CharSequence text) {
        // From API 11, the content ClipboardManager takes a plain-text clip with an empty label;
        // older releases only offer the text ClipboardManager. SuppressLint covers the API 11
        // classes used behind this check.
        int versionCode = Build.VERSION.SDK_INT;
        Object clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (versionCode >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cm = (ClipboardManager) clipboard;
            cm.setPrimaryClip(ClipData.newPlainText("", text));
        } else {
            android.text.ClipboardManager cm = (android.text.ClipboardManager) clipboard;
            cm.setText(text);
        }
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered with it in this process, not to
     * manifest receivers or Context receivers.
     */
    public static void sendLocalBroadcast(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * The flag is "1" when the target user is the current user and "0" otherwise;
     * StringUtils.isEqual decides whether they match.
     */
    public static void openUserProfile(Context context, String userId, String groupNumber, String currentUserId,
                                       String targetUserId, boolean showAction) {
        context.startActivity(NormalActivity.newUserProfileIntent(context, userId, groupNumber,
                StringUtils.isEqual(targetUserId, currentUserId) ? "1" : "0", showAction));
    }

    /*
     * 注销当前用户
     */
    public static void logoutInternal(Context context, boolean clearUserData, boolean clearCache,
                                      Intent intent, LogoutCallback logoutCallback, boolean refresh) {
        // Notifications are cleared right away on the calling thread. The remote step runs on a
        // new LogoutThread.
        FileLogger.info("Utility", "logoutInUI");
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // new Handler() binds to the calling thread's Looper and throws on a thread without one;
        // LogoutTask posts the caller's callback back through it. refresh is the flag that
        // LogoutThread hands to RemoteServiceHelper.queryRemoteFlag.
        Handler handler = new Handler();
        NotificationHelper.clearNotifications(context);
        new LogoutThread(new LogoutTask(
                handler,
                appContext,
                clearUserData,
                intent,
                context,
                clearCache,
                logoutCallback),
                refresh
        ).start();
    }

    /**
     * Only a RUNNING task is cancelled, with interruption allowed. A PENDING or FINISHED task is
     * left alone, so a queued task that has not started yet will still run.
     */
    public static void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    /**
     * 设置Tab两边间隔
     * @param tabLayout containe tab
     * @param leftDp 左右间隔dp值
     */
    public static void setTabPadding(final TabLayout tabLayout, final int leftDp) {
        // The bar is hidden until the posted resize runs, so the tabs are not first shown at their
        // default widths.
        tabLayout.setVisibility(View.INVISIBLE);
        // 在View绘制完成的回调中设置Tab宽度
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    tabLayout.setVisibility(View.VISIBLE);
                    // Relies on TabLayout's first child being the strip with one view per tab, and
                    // on each tab view declaring a private field named mTextView. If the field is
                    // missing, execution ends in the NoSuchFieldException handler with the bar
                    // already visible at its default widths.
                    LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                    int dp = KeyboardUtils.dpToPx(tabLayout.getContext(), (float) leftDp);
                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        // 通过反射拿到mTextView
                        Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                        mTextViewField.setAccessible(true);
                        TextView mTextView = (TextView) mTextViewField.get(tabView);
                        tabView.setPadding(0, 0, 0, 0);
                        // 字多宽tab就多宽
                        int width = mTextView.getWidth();
                        // A width of 0 means the label has not been laid out yet. measure(0, 0)
                        // passes UNSPECIFIED specs, so the measured width is the width the text
                        // wants.
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        params.width = width;
                        // The same margin on both sides puts neighbouring tabs 2 × leftDp apart.
                        params.leftMargin = dp;
                        params.rightMargin = dp;
                        tabView.setLayoutParams(params);
                        tabView.invalidate();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fragment类的切换功能
     */
    public static void switchFragment(Fragment from, Fragment to, FragmentManager fm) {
        // Uses commit() rather than commitAllowingStateLoss, so calling this after the activity
        // has saved its state throws IllegalStateException. The target is added to
        // R.id.content_frame the first time and only shown afterwards, so its view and state
        // survive switching away.
        FragmentTransaction ft = fm.beginTransaction();
        if (!to.isAdded()) { // 先判断是否被add过
            ft.hide(from).add(R.id.content_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
        } else {
            ft.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
        }
    }

    /**
     * 隐藏标题栏
     */
    /**
     * Opens the user's own cloud-class resources (MyVcResourceMessageListFragment) of the course
     * groupId, which the list also uses as the group of its category query.
     */
    public static void openVcLibrary(Context context, String groupNumber, String parentId, String groupId,
                                     String userId, boolean selected) {
        // groupId is sent under both group_id and course_number.
        Intent intent = NormalActivity.createIntent(context, cn.soldalix.groups.ui.fragment.MyVcResourceMessageListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("course_number", groupId);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("user_id", userId);
        intent.putExtra("is_selected", selected);
        context.startActivity(intent);
    }

    public static void prepareContext(Context context) {
        // Called only for its side effect of obtaining the MessageManager instance with this
        // context; the return value is discarded.
        MessageManager.getInstance(context);
    }

    /** Frees the decoded images a closed list held, as MGApp does on low memory. */
    public static void releaseResources(Context context) {
        // Glide expects clearMemory to be called on the main thread.
        com.bumptech.glide.Glide.get(context).clearMemory();
    }

    /**
     * Either view may be absent from a layout, and each is hidden only when found. A null activity
     * skips the soft-input change.
     */
    public static void hideTitleBar(View rootView, FragmentActivity activity) {
        View titleBar = rootView.findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
        View statusView = rootView.findViewById(R.id.status_view);
        if (statusView != null) {
            statusView.setVisibility(View.GONE);
        }
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Allows digits only, up to 11 characters. setFilters replaces any filters already on the
     * view, such as a maxLength set in XML.
     */
    public static void setPhoneInputFilter(TextView textView) {
        InputFilter[] filter = new InputFilter[2];
        filter[0] = new NumericInputFilter();
        filter[1] = new InputFilter.LengthFilter(11);
        textView.setFilters(filter);
    }

    /** The action item in a system message's action text (its JSON); null when the text is not one. */
    public static cn.soldalix.groups.logic.model.ActionItem parseAction(Context context, String text) {
        // Gson returns null for null or empty text. Malformed JSON is caught and also gives null.
        try {
            return GsonUtil.getGson().fromJson(text, cn.soldalix.groups.logic.model.ActionItem.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens an action item's target the way a message's link action is opened; its params are the action's data. */
    public static void handleAction(cn.soldalix.groups.logic.model.ActionItem item, Fragment fragment, String groupId,
                                    String groupNumber, String groupName, String groupType) {
        if (item == null) {
            return;
        }
        // The params text is parsed into a JsonElement so openLinkAction can read it as data.
        // Malformed params throw from JsonParser, since this call is outside any try. groupRole
        // goes through as null, and groupName is not passed on.
        MessageAction action = new MessageAction();
        action.setAction(item.getAction());
        action.setData(StringUtils.isEmpty(item.getParams()) ? null : new JsonParser().parse(item.getParams()));
        openLinkAction(action, fragment, null, groupId, groupNumber, groupType);
    }

    public static void openLinkAction(final MessageAction linkAction, final Fragment fragment,
                                      String groupRole, String groupId, String groupNumber, String groupType) {
        if (linkAction == null) {
            return;
        }

        // Action strings have the form scheme:payload, with three schemes: message: opens a
        // publisher for an app type, internal: opens a built-in screen chosen by a numeric code,
        // and url: opens a web page. A failed check or an unknown scheme returns without starting
        // anything.
        String action = linkAction.getAction();
        if (StringUtils.isEmpty(action)) {
            return;
        }
        Intent intent = null;

        // A message: action with an empty groupId skips this branch, matches neither of the
        // others, and ends in the final else.
        if (action.startsWith("message:") && !StringUtils.isEmpty(groupId)) {
            String type = action.substring("message:".length()); // 消息类型
            // This type needs data holding time and msgId as JSON primitives. time is GMT text
            // passed to the publisher, and when it parses, the title names the weekday.
            if ("1035".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                // 解析json参数, time是时间, msgId是原始消息的ID
                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("time")
                        || !dataValue.has("msgId")) {
                    return;
                }

                JsonElement time = dataValue.get("time");
                JsonElement msgId = dataValue.get("msgId");

                if (!time.isJsonPrimitive() || !msgId.isJsonPrimitive()) {
                    return;
                }

                Context context = fragment.getActivity();
                intent = PublishMessage.createIntentWithMessageType(fragment.getActivity(), groupRole, groupId, groupNumber, groupType, type);
                PublishMessage.putData(intent, time.getAsString());
                PublishMessage.putMsgId(intent, msgId.getAsString());
                Date date = TimeFormatUtil.parseGmtTime(context, time.getAsString());
                if (date != null) {
                    String[] weekArray = context.getResources().getStringArray(R.array.week_array);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 2 maps
                    // Monday to 0 and Saturday to 5. Sunday gives -1, fails the range check and
                    // leaves the title unset.
                    int pos = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                    if (pos >= 0 && pos < weekArray.length) {
                        PublishMessage.putTitle(intent,
                                context.getString(R.string.week_log_title_fmt, weekArray[pos]));
                    }
                }

            } else {
                if (StringUtils.isEmpty(type) || StringUtils.isEmpty(groupId)) {
                    return;
                }

                // Without a UserInfo instance, the lookups below run with an empty user id.
                String userId;
                if (UserInfo.getInstance() == null) {
                    userId = "";
                } else {
                    userId = UserInfo.getInstance().getUserId();
                }

                // There are two gates: the group must have this app type installed, and the user
                // must have an app entry for it.
                boolean existsApp = ContentQueries.GroupApp.existsByGroupAndType(fragment.getActivity(), groupId, type, userId);
                if (!existsApp) {
                    return;
                }

                ContentQueries.AppEntry app = ContentQueries.AppEntry.queryByType(fragment.getActivity(), userId, type);
                if (app == null) {
                    return;
                }

                String url = app.getUrl();
                // An app with no URL, or the one type that always uses the native screen, opens
                // the native publisher once checkModuleAvailable agrees. Any other app opens its
                // URL in a web page.
                if (StringUtils.isEmpty(url) || "1042".equals(type)) {
                    if (!checkModuleAvailable(fragment.getActivity(), type, true, fragment)) {
                        return;
                    }
                    JsonElement data = linkAction.getData();
                    String content = "";
                    if (data != null && data.isJsonObject()) {
                        JsonObject dataObject = data.getAsJsonObject();
                        if (dataObject.has("content")) {
                            JsonElement dataContent = dataObject.get("content");
                            // content must be a primitive, because getAsString throws for an
                            // object, an array or JSON null.
                            content = dataContent.getAsString();
                        }
                    }

                    intent = PublishMessage.createIntentWithMessageType(fragment.getActivity(), groupRole, groupId,
                            groupNumber, groupType, type);
                    if (content != null && content.length() > 0) {
                        PublishMessage.putText(intent, content);
                    }
                } else {
                    // appendGroupId turns a relative address into a full one and adds groupId.
                    // This path records the last app used and starts its page here, returning
                    // before the shared start at the end.
                    url = appendGroupId(url, groupId);
                    Intent publishWebPageIntent = ViewWebPage.newIntent(fragment.getActivity(), "", url);
                    ViewWebPage.putTakeToken(publishWebPageIntent);
                    ViewWebPage.putDisableCache(publishWebPageIntent);
                    ViewWebPage.putGroupNumber(publishWebPageIntent, groupId);
                    ViewWebPage.putGroupInfo(publishWebPageIntent, groupRole, groupId, groupNumber, groupType, type);

                    UserPrefsCache.saveLastPublishApp(fragment.getActivity(), userId, groupId, type);
                    fragment.startActivity(publishWebPageIntent);
                    return;
                }
            }

        } else if (action.startsWith("internal:")) {
            String type = action.substring("internal:".length());
            // Needs id, groupId and name as primitives; the groupId value is a group number. A
            // local record for that number supplies the name and type. Otherwise the name falls
            // back to the groupNumber argument, and then to the data's name.
            if ("10001".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                // 解析json参数
                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("id")
                        || !dataValue.has("groupId")
                        || !dataValue.has("name")) {
                    return;
                }

                JsonElement id = dataValue.get("id");
                JsonElement groupId_ = dataValue.get("groupId");
                JsonElement name = dataValue.get("name");

                if (!id.isJsonPrimitive() || !groupId_.isJsonPrimitive() || !name.isJsonPrimitive()) {
                    return;
                }

                String messageId = id.getAsString();
                String groupNumber_ = groupId_.getAsString();
                if (StringUtils.isEmpty(messageId) || StringUtils.isEmpty(groupNumber_)) {
                    return;
                }

                JsonElement groupType_ = dataValue.get("type");
                String groupNameStr;
                ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(fragment.getActivity(),
                        ClassTreeContract.GUris.gUri, groupNumber_, UserInfo.getInstance().getUserId());
                if (info != null) {
                    groupNameStr = info.getName();
                    groupType = info.getGroupType();
                } else {
                    groupNameStr = groupNumber;
                }

                if (StringUtils.isEmpty(groupNameStr)) {
                    groupNameStr = name.getAsString();
                }

                if (StringUtils.isEmpty(groupType) && groupType_.isJsonPrimitive()) {
                    groupType = groupType_.getAsString();
                }

                intent = NormalActivity.newInviteIntent(fragment.getActivity(), messageId, groupNumber_, groupNameStr, groupType, null);

            } else if ("10002".equals(type)) {
                intent = NormalActivity.newPersonalHomeIntent(fragment.getActivity());
            } else if ("10003".equals(type)) { // 修改密码
                intent = ChangePwd.newIntent(fragment.getActivity());

            } else if ("10004".equals(type)) {
                // 10004 and 10005 check the same keys and open the same user-detail screen with
                // only the user id. They differ only in passing empty strings or nulls as the two
                // middle arguments.
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("userId")
                        || !dataValue.has("groupId")
                        ) {
                    return;
                }

                JsonElement groupId_ = dataValue.get("groupId");
                JsonElement userId = dataValue.get("userId");

                if (!groupId_.isJsonPrimitive() || !userId.isJsonPrimitive()) {
                    return;
                }

                String userId_ = userId.getAsString();
                String groupNumber_ = groupId_.getAsString();
                if (StringUtils.isEmpty(groupNumber_) || StringUtils.isEmpty(userId_)) {
                    return;
                }

                intent = NormalActivity.newUserDetailIntent(fragment.getActivity(), userId_, "", "", String.valueOf(Constants.ToggleFlag.ENABLED));

            } else if ("10005".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("userId")
                        || !dataValue.has("groupId")
                        ) {
                    return;
                }

                JsonElement userId = dataValue.get("userId");
                JsonElement groupId_ = dataValue.get("groupId");

                if (!userId.isJsonPrimitive() || !groupId_.isJsonPrimitive()) {
                    return;
                }

                String userId_ = userId.getAsString();
                String groupNumber_ = groupId_.getAsString();
                if (StringUtils.isEmpty(groupNumber_) || StringUtils.isEmpty(userId_)) {
                    return;
                }

                intent = NormalActivity.newUserDetailIntent(fragment.getActivity(), userId_, null, null, String.valueOf(Constants.ToggleFlag.ENABLED));

            } else if ("10006".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("userId")
                        || !dataValue.has("groupId")
                        ) {
                    return;
                }

                JsonElement userId = dataValue.get("userId");
                JsonElement groupId_ = dataValue.get("groupId");

                if (!userId.isJsonPrimitive() || !groupId_.isJsonPrimitive()) {
                    return;
                }
                String userId_ = userId.getAsString();
                String groupNumber_ = groupId_.getAsString();
                if (StringUtils.isEmpty(groupNumber_) || StringUtils.isEmpty(userId_)) {
                    return;
                }
                // Opens a member chat with the user id and group number read from the data.
                intent = NormalActivity.newMemberChatIntent(fragment.getActivity(), userId_, groupNumber_, null, false);

            } else if ("10007".equals(type)) {
                // The screen depends on the current groupType: three types open the organisation
                // info, one opens the special school info, and anything else, null included, opens
                // the school info.
                if ("12".equals(groupType) || "13".equals(groupType) || "14".equals(groupType)) {
                    intent = NormalActivity.newOrgInfoIntent(fragment.getActivity(), groupRole, groupId, groupType);
                } else if ("16".equals(groupType)) {
                    intent = NormalActivity.newSpecialSchoolInfoIntent(fragment.getActivity(), groupRole, groupId);
                } else {
                    intent = NormalActivity.newSchoolInfoIntent(fragment.getActivity(), groupRole, groupId);
                }
            } else if ("10008".equals(type)) {
                intent = NormalActivity.newCreateGroupIntent(fragment.getActivity(), groupId, groupNumber, groupType);
            } else if ("10009".equals(type)) {
                // Needs id and name as non-empty primitives. avatar is optional and used only when
                // it is a primitive. The chat opens in the current groupId.
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }
                // 解析json参数, id是UserID
                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("id")
                        || !dataValue.has("name")) {
                    return;
                }
                JsonElement id = dataValue.get("id");
                JsonElement name = dataValue.get("name");

                if (!id.isJsonPrimitive() || !name.isJsonPrimitive()) {
                    return;
                }

                String userId = id.getAsString();
                String userName = name.getAsString();
                if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(userName)) {
                    return;
                }

                String userIcon = null;
                if (dataValue.has("avatar")) {
                    JsonElement icon = dataValue.get("avatar");
                    if (icon.isJsonPrimitive()) {
                        userIcon = icon.getAsString();
                    }
                }

                intent = Chat.newIntent(fragment.getActivity(), userId, "1", userName, userIcon, groupId, null, false);
            } else if ("10010".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }
                // 解析json参数, userId是UserID
                JsonObject dataValue = data.getAsJsonObject();
                if (!dataValue.has("userId")
                        || !dataValue.has("name")
                        || !dataValue.has("groupId")) {
                    return;
                }
                JsonElement userId = dataValue.get("userId");
                JsonElement name = dataValue.get("name");
                JsonElement groupId_ = dataValue.get("groupId");

                if (!userId.isJsonPrimitive() || !name.isJsonPrimitive() || !groupId_.isJsonPrimitive()) {
                    return;
                }

                String userId_ = userId.getAsString();
                String userName = name.getAsString();
                String groupNumber_ = groupId_.getAsString();

                if (StringUtils.isEmpty(userId_) || StringUtils.isEmpty(userName) || StringUtils.isEmpty(groupNumber_)) {
                    return;
                }

                // Member detail opens only when the group number is one of the current user's
                // local groups.
                if (!ContentQueries.GroupInfo2.hasNumber(fragment.getActivity(), ClassTreeContract.GUris.gUri,
                        groupNumber_, UserInfo.getInstance().getUserId())) {
                    return;
                }

                intent = NormalActivity.newMemberDetailIntent(fragment.getActivity(), userId_, userName, null, groupNumber_);
            } else if ("10011".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                JsonObject dataValue = data.getAsJsonObject();
                // getJsonString throws on an absent key, so groupId, groupName, userName, userId,
                // startDate, endDate and timeType must all be present. Mode, source, message type
                // and scope are fixed values.
                SearchMessageFragment.SearchOptions searchParams = new SearchMessageFragment.SearchOptions(null,
                        getJsonString(dataValue, "groupId"),
                        null, getJsonString(dataValue, "groupName"));
                searchParams.setSearchMode(2);
                searchParams.setSource("history");
                searchParams.setMessageType("1005");
                searchParams.setUserName(getJsonString(dataValue, "userName"));
                searchParams.setUserId(getJsonString(dataValue, "userId"));
                searchParams.setStartDate(getJsonString(dataValue, "startDate"));
                searchParams.setEndDate(getJsonString(dataValue, "endDate"));
                searchParams.setScope("5");
                searchParams.setTimeType(getJsonString(dataValue, "timeType"));
                intent = NormalActivity.newMessageSearchIntent(fragment.getActivity(), searchParams);
            } else if ("10012".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data == null || !data.isJsonObject()) {
                    return;
                }

                // extensionType must be present. fromUserId is joined with '&' onto whatever
                // ApiUrls.buildUrl returns.
                String url = ApiUrls.buildUrl(getJsonString(data.getAsJsonObject(), "extensionType"))
                        + "&fromUserId=" + UserInfo.getInstance().getUserId();
                intent = ViewWebPage.newIntent(fragment.getActivity(), "", url);

            } else if ("10012".equals(type)) {
                JsonElement data = linkAction.getData();
                if (data != null && data.isJsonObject()) {
                    String groupNum = getJsonString(data.getAsJsonObject(), "groupId");
                    if (StringUtils.isNotEmpty(groupNum)) {
                        Intent intentJump = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                        intentJump.putExtra("group_id", groupNum);
                        GroupManager.sendBroadcast2(fragment.getActivity(), intentJump);
                        return;
                    }
                }
                return;

            } else if ("10013".equals(type)) { // 切换群组
                JsonElement data = linkAction.getData();
                if (data != null && data.isJsonObject()) {
                    String groupNum = getJsonString(data.getAsJsonObject(), "groupId");
                    if (StringUtils.isNotEmpty(groupNum)) {
                        Intent intentJump = new Intent("cn.soldalix.classtree.action.ACTION_CHANGE_GROUP");
                        intentJump.putExtra("group_number", groupNum);
                        GroupManager.sendBroadcast2(fragment.getActivity(), intentJump);

                        // The fragment must be a BaseFragment here, because the cast throws
                        // ClassCastException for any other Fragment. After broadcasting the group
                        // switch, the fragment finishes with a result whose finish extra is true.
                        BaseFragment baseFragment = (BaseFragment) fragment;
                        Intent out = new Intent();
                        out.putExtra("finish", true);
                        baseFragment.setResultAndFinish(out);
                        return;
                    }
                }
                return;

            } else if ("10014".equals(type)) {
                // Only id is required. groupId and schoolId go to the questionnaire screen as
                // read, and may be null.
                JsonObject data = JsonUtil.toJsonObject(linkAction.getData());
                if (data == null) {
                    return;
                }

                String id = JsonUtil.getStringValue(data, "id", (String) null);
                String groupId_ = JsonUtil.getStringValue(data, "groupId", (String) null);
                String schoolId = JsonUtil.getStringValue(data, "schoolId", (String) null);

                if (!StringUtils.isNotEmpty(id)) {
                    return;
                }
                intent = PublicQuestionnaireAnswerFragment.newIntent(fragment.getActivity(), id, groupId_, schoolId);
            } else {
                return;
            }

        } else if (action.startsWith("url:")) {
            // The page gets isAuto=1 added to its query. For a special account, it is also marked
            // as opened from a third-party app.
            String url = H5PageUrls.appendQueryParam(action.substring("url:".length()), "isAuto", "1");
            intent = ViewWebPage.newIntent(fragment.getActivity(), null, url);
            if (CommCheck.isSpecialAccount()) {
                ViewWebPage.putFromThirdApp(intent, true);
            }
        } else {
            return;
        }
        // Common exit for every branch that built an intent without starting it itself.
        fragment.startActivity(intent);
    }

    /**
     * 填充消息的发送者信息
     */
    public static void fillMessageSender(Message message) {
        // Sets the owner fields userId and userName, not the from-user fields that fillSenderInfo
        // sets. A non-numeric id throws from parseLong.
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.getUserId() != null) {
            message.setUserId(Long.valueOf(Long.parseLong(userInfo.getUserId())));
        }
        message.setUserName(userInfo.getUserName());
    }

    /**
     * 用本地记录填充消息
     * @param source 消息来源
     */
    public static void fillSenderInfo(Message message, ContentQueries.ContentRecord source) {
        // The record's group id must be numeric, since it goes through Long.valueOf.
        message.setGroupId(String.valueOf(Long.valueOf(source.getGroupId())));
        message.setTitle(source.getTitle());
        message.setExtra(source.getExtra());
        message.setType(source.getType());
        message.setSubType(source.getSubType());
        message.setCategoryId(source.getCategoryId());
        message.setGroupNumber(source.getGroupNumber());
        message.setContent(source.getContent());

        if (!StringUtils.isEmpty(source.getType())) {
            message.setType(source.getType());
        }

        if (!StringUtils.isEmpty(source.getRemark())) {
            message.setRemark(source.getRemark());
        }

        // A category on the record replaces the categoryId copied above.
        if (source.getCategory() != null && !StringUtils.isEmpty(String.valueOf(source.getCategory()))) {
            message.setCategoryId(Long.valueOf(source.getCategory()));
        }

        if (!StringUtils.isEmpty(source.getCode())) {
            message.setCode(source.getCode());
        }

        if (!StringUtils.isEmpty(source.getDisplayName())) {
            message.setDisplayName(source.getDisplayName());
        }

        if (source.getUserId() != null && !StringUtils.isEmpty(String.valueOf(source.getUserId()))) {
            message.setUserId(Long.valueOf(source.getUserId()));
        }

        if (!StringUtils.isEmpty(source.getUserName())) {
            message.setUserName(source.getUserName());
        }

        if (!StringUtils.isEmpty(source.getLocalId())) {
            message.setLocalId(source.getLocalId());
        }

        if (source.getParentId() != null && !StringUtils.isEmpty(String.valueOf(source.getParentId()))) {
            message.setParentId(Long.valueOf(source.getParentId()));
        }

        if (!StringUtils.isEmpty(String.valueOf(source.getAvatar()))) {
            message.setAvatar(source.getAvatar());
        }
    }

    public static void fillGroupRelations(Message message, List<GroupRelationInfo> relations) {
        if (isEmpty(relations)) {
            return;
        }

        // Entries are appended to the message's existing praise list, or to a new list when it has
        // none, one per relation with kind "1". Each target id must be numeric.
        List<PraiseInfo> praiseInfos = message.getPraises();
        if (praiseInfos == null) {
            praiseInfos = new ArrayList<>();
        }

        for (GroupRelationInfo relation : relations) {
            PraiseInfo info = new PraiseInfo();
            info.setName(relation.getName());
            info.setRelationType(relation.getRelationType());
            info.setAvatar(relation.getAvatar());
            info.setKind("1");
            info.setTargetId(Long.valueOf(Long.parseLong(relation.getTargetId())));
            info.setCategory(relation.getCategory());
            praiseInfos.add(info);
        }
        message.setPraises(praiseInfos);
    }

    public static void fillGroupRelationsWithType(Message message, List<GroupRelationInfo> relations, String type) {
        if (isEmpty(relations)) {
            return;
        }

        List<PraiseInfo> praiseInfos = message.getPraises();
        if (praiseInfos == null) {
            praiseInfos = new ArrayList<>();
        }

        for (GroupRelationInfo relation : relations) {
            PraiseInfo info = new PraiseInfo();
            info.setName(relation.getName());
            // The only difference from fillGroupRelations: every entry takes the given type as its
            // relation type instead of the relation's own.
            info.setRelationType(type);
            info.setAvatar(relation.getAvatar());
            info.setKind("1");
            info.setTargetId(Long.valueOf(Long.parseLong(relation.getTargetId())));
            info.setCategory(relation.getCategory());
            praiseInfos.add(info);
        }
        message.setPraises(praiseInfos);
    }

    /**
     * 填充回复的发送者信息
     */
    public static void fillReplySender(Reply reply) {
        UserInfo userInfo = UserInfo.getInstance();
        // Unlike fillMessageSender, there is no null check here. A signed-in user with a numeric
        // id is required, or parseLong throws NumberFormatException.
        reply.setUserId(Long.valueOf(Long.parseLong(userInfo.getUserId())));
        reply.setUserName(userInfo.getUserName());
    }

    /**
     * Six types are searched under a different message type code. Any other type, null included,
     * is searched as itself.
     */
    public static void setTypeCode(SearchMessageFragment.SearchOptions searchParams, String type) {
        if ("1213".equals(type)) {
            searchParams.setMessageType("121301");
        } else if ("1201".equals(type)) {
            searchParams.setMessageType("120101");
        } else if ("1049".equals(type)) {
            searchParams.setMessageType("104901");
        } else if ("1158".equals(type)) {
            searchParams.setMessageType("1159");
        } else if ("1209".equals(type)) {
            searchParams.setMessageType("120901");
        } else if ("1143".equals(type)) {
            searchParams.setMessageType("114301");
        } else {
            searchParams.setMessageType(type);
        }
    }

    public static void enableAppCache(MGWebView webView) {
        WebSettings webSettings = webView.getSettings();
        // 48 × 1024 × 1024 = 50331648 bytes. getDir keeps the cache in a private app_cache
        // directory, and LOAD_DEFAULT follows the normal HTTP caching rules.
        webSettings.setAppCacheMaxSize(48 * 1024 * 1024);
        String appCacheDir = webView.getContext().getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public static void setupWebView(MGWebView webView, Context context) {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);// 不支持缩放
        settings.setUseWideViewPort(false);
        settings.setAllowFileAccess(true);
        enableAppCache(webView);
        // Images load automatically from KitKat on, and start switched off on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        webView.setWebViewClient(new MGWebView.ImageAutoLoadClient());

        // From API 21, mixed content runs in compatibility mode, so an https page may still load
        // some http content such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    public static void loadHtmlContent(MGWebView webView, String content) {
        // A null base URL loads the page at about:blank, so relative links and images in it do not
        // resolve. Null content loads an empty page.
        webView.loadDataWithBaseURL(null, content == null ? "" : content, "text/html", "utf-8", null);
    }

    public static void loadHtml(MGWebView webView, String data, String coding) {
        webView.loadDataWithBaseURL(null, data == null ? "" : data, "text/html", "utf-8", null);
    }

    /**
     * 检查缓存文件是否存在
     */
    public static boolean hasCacheFile(Context context, String dir, String name) {
        File cacheDir = getCacheDirectory(context, dir);
        File result = new File(cacheDir, name);
        // A zero-length file counts as absent, so an empty write result is not treated as a cached
        // value. deleteCacheFile relies on this test.
        return result.exists() && result.length() > 0;
    }

    /**
     * 保存内容到缓存
     */
    public static boolean saveContentToCache(Context context, String dir, String name, Object data) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        File cacheDir = getCacheDirectory(context, dir);
        File contentFile = new File(cacheDir, name);
        // JSON goes to name.tmp first and is then renamed over the real file, so readCacheFile
        // does not see a half-written file. A failed rename returns false and leaves the .tmp file
        // behind.
        File tempContentFile = new File(cacheDir, name + ".tmp");
        BufferedWriter writer = null;
        try {
            FileWriter f = new FileWriter(tempContentFile, false);
            writer = new BufferedWriter(f);
            GsonUtil.getGson().toJson(data, writer);
            writer.flush();
            writer.close();
            // The writer is closed before the rename so all bytes are written first. closeQuietly
            // in finally covers the exception paths.
            if (tempContentFile.renameTo(contentFile)) {
                return true;
            }
            FileLogger.warn("Utility", "saveContentToCacheInJson renameTo failed");
            return false;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Utility", "saveContentToCacheInJson error", e);
            return false;
        } finally {
            FileUtil.closeQuietly(writer);
        }
    }

    public static boolean checkModuleAvailable(Context context, String appCode, boolean showSetting, Fragment fragment) {
        boolean result = false;
        // Two codes are always refused with a toast. The toast helper is chosen by the context's
        // base class, with a plain Toast as the fallback.
        if ("1031".equals(appCode) || "1013".equals(appCode)) {
            if (context instanceof MGBaseFragmentActivity) {
                ((MGBaseFragmentActivity) context).showShortToast(R.string.course_new_msg_toast);
            } else if (context instanceof MGBaseActivity) {
                ((MGBaseActivity) context).showToast(R.string.course_new_msg_toast);
            } else {
                Toast.makeText(context, R.string.course_new_msg_toast, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        if (StringUtils.isEmpty(appCode) || "0".equals(appCode) || "10039".equals(appCode) || "10040".equals(appCode)
                || "1002".equals(appCode) || "1042".equals(appCode) || "1004".equals(appCode) || "1006".equals(appCode)
                || "1005".equals(appCode) || "1001".equals(appCode) || "1039".equals(appCode) || "1007".equals(appCode)
                || "1019".equals(appCode) || "1016".equals(appCode) || "1020".equals(appCode) || "1011".equals(appCode)
                || "1033".equals(appCode) || "1034".equals(appCode) || "1035".equals(appCode) || "1036".equals(appCode)
                || "1037".equals(appCode) || "1040".equals(appCode) || "1293".equals(appCode) || "1291".equals(appCode)
                || "1041".equals(appCode) || "1012".equals(appCode) || "1029".equals(appCode) || "1030".equals(appCode)
                || "1043".equals(appCode) || "1047".equals(appCode) || "1048".equals(appCode) || "1050".equals(appCode)
                || "1051".equals(appCode) || "1292".equals(appCode) || "1049".equals(appCode) || "1021".equals(appCode)
                || "1059".equals(appCode) || "1061".equals(appCode) || "106501".equals(appCode) || "1068".equals(appCode)
                || "1052".equals(appCode) || "1053".equals(appCode) || "1054".equals(appCode) || "1072".equals(appCode)
                || "1017".equals(appCode) || "1073".equals(appCode) || "1269".equals(appCode) || "1017".equals(appCode)
                || "1074".equals(appCode) || "1069".equals(appCode) || "1075".equals(appCode) || "1080".equals(appCode)
                || "1079".equals(appCode) || "1081".equals(appCode) || "1077".equals(appCode) || "1084".equals(appCode)
                || "1083".equals(appCode) || "1078".equals(appCode) || "108501".equals(appCode) || "1086".equals(appCode)
                || "1087".equals(appCode) || "1089".equals(appCode) || "1141".equals(appCode) || "1093".equals(appCode)
                || "1095".equals(appCode) || "1042".equals(appCode) || "1098".equals(appCode) || "1099".equals(appCode)
                || "1046".equals(appCode) || "1104".equals(appCode) || "1105".equals(appCode) || "1102".equals(appCode)
                || "1106".equals(appCode) || "1107".equals(appCode) || "1109".equals(appCode) || "1111".equals(appCode)
                || "1117".equals(appCode) || "1118".equals(appCode) || "1119".equals(appCode) || "1120".equals(appCode)
                || "1125".equals(appCode) || isOnlineCourseCode(appCode) || "1122".equals(appCode)
                || "1126".equals(appCode) || "1128".equals(appCode) || "1129".equals(appCode) || "1135".equals(appCode)
                || "1148".equals(appCode) || "1230".equals(appCode) || "1151".equals(appCode) || "1156".equals(appCode)
                || "1165".equals(appCode) || "1158".equals(appCode) || "1160".equals(appCode) || "1162".equals(appCode)
                || "1170".equals(appCode) || "1173".equals(appCode) || "1176".equals(appCode) || "1169".equals(appCode)
                || "1184".equals(appCode) || "1189".equals(appCode) || "1194".equals(appCode) || "1197".equals(appCode)
                || "1237".equals(appCode) || "1203".equals(appCode) || "1306".equals(appCode) || "1143".equals(appCode)
                || "114301".equals(appCode) || "115002".equals(appCode) || "1212".equals(appCode) || "1209".equals(appCode)
                || "1228".equals(appCode) || "1221".equals(appCode) || "1055".equals(appCode) || "1144".equals(appCode)
                || "114401".equals(appCode) || "1235".equals(appCode) || "1234".equals(appCode) || "1248".equals(appCode)
                || "1252".equals(appCode) || "1173".equals(appCode) || "1207".equals(appCode) || "1276".equals(appCode)
                || "1283".equals(appCode) || "1284".equals(appCode) || "1224".equals(appCode) || "1302".equals(appCode)
                || "1285".equals(appCode) || "1255".equals(appCode) || "1265".equals(appCode) || "1257".equals(appCode)
                || "1142".equals(appCode) || "1305".equals(appCode) || "1304".equals(appCode) || "1341".equals(appCode)
                || "1345".equals(appCode) || "1308".equals(appCode) || "1310".equals(appCode) || "1315".equals(appCode)
                || "1316".equals(appCode) || "1325".equals(appCode) || "1324".equals(appCode) || "1281".equals(appCode)
                || "1339".equals(appCode) || "1347".equals(appCode) || "IOT".equals(appCode)) {
            result = true;
        }

        // A code outside the allow list returns false. If showSetting is set and the module is not
        // enabled in AppConfig2.FeatureFlags, a settings dialog is shown as well. An empty code is
        // in the list and returns true.
        if (showSetting && !result && !AppConfig2.FeatureFlags.isEnabled(context, appCode)) {
            UIAction.createSettingsDialog(context, fragment).show();
        }
        return result;
    }

    public static boolean hasJsonKey(JsonObject json, String key) {
        return json.has(key);
    }

    public static boolean getBooleanOrDefault(Boolean value, boolean defaultValue) {
        return value != null ? value.booleanValue() : defaultValue;
    }

    /**
     * Ping远程服务器
     * @param ipAddress 远程服务器地址
     * @param pingTimes ping次数
     * @return true 地址可用
     */
    public static boolean pingHost(String ipAddress, int pingTimes) {
        boolean pingResult = false;
        if (!StringUtils.isEmpty(ipAddress)) {
            // Any port is cut off at the first colon: "host:8080" becomes "host".
            if (ipAddress.contains(":")) {
                ipAddress = ipAddress.split(":")[0];
            }
        }
        Process process = null;
        try {
            // Runs the system ping with pingTimes packets 0.5 seconds apart, waiting up to 1
            // second for each reply. The arguments are passed as an array, so no shell parses
            // them.
            process = Runtime.getRuntime().exec(new String[] {
                    "ping", "-c", String.valueOf(pingTimes), "-i", "0.5", "-W", "1", String.valueOf(ipAddress)});
            // waitFor blocks until ping exits, so calls belong off the main thread. Exit status 0
            // means replies came back; any other status, or an exception, counts as unreachable.
            int status = process.waitFor();
            if (status == 0) {
                pingResult = true;
            }
        } catch (IOException | InterruptedException e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        FileLogger.debug("ping", "ping:" + ipAddress + ",isSuccess:" + pingResult);
        return pingResult;
    }

    public static boolean checkPasswordValid(String password, BaseFragment fragment) {
        int message;
        // Rules are checked in order and only the first failure is shown: length 8 to 32, allowed
        // characters, no space, no character six times in a row, and not a run of ascending
        // digits.
        if (!(password.length() >= 8 && password.length() <= 32)) {
            message = R.string.password_legitimate;
        } else if (!isValidPasswordChars(password)) {
            message = R.string.password_unlegal_string;
        } else if (password.contains(" ")) {
            message = R.string.password_contain_space;
        } else if (hasRepeatedChars(password)) {
            message = R.string.password_contain_same_char;
        } else if (isSequentialDigits(password)) {
            message = R.string.password_common_password;
        } else {
            return true;
        }
        fragment.showMessage(message);
        return false;
    }

    public static boolean isNotEmpty(Collection collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isMapNotEmpty(Map map) {
        return map != null && !map.isEmpty();
    }

    public static int[] copyOfRange(int[] original, int start, int end) {
        // Same contract as Arrays.copyOfRange: end may lie past the end of the array, and the
        // extra slots stay 0.
        if (start > end) {
            throw new IllegalArgumentException();
        }
        int originalLength = original.length;
        if (start < 0 || start > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int resultLength = end - start;
        // Example: original [1, 2, 3] with start 1 and end 5 gives resultLength 4 and copyLength
        // min(4, 2) = 2, so the result is [2, 3, 0, 0].
        int copyLength = Math.min(resultLength, originalLength - start);
        int[] result = new int[resultLength];
        System.arraycopy(original, start, result, 0, copyLength);
        return result;
    }

    /**
     * 统计列表开头连续的类型为"2"的关系数
     */
    public static int countType2Relations(List relations) {
        if (Utility.isEmpty(relations)) {
            return 0;
        }
        int count = 0;
        // Counts only the leading run. The first GroupRelationInfo whose category is not "2" stops
        // the loop, while items of other classes are skipped without ending it. Categories 2, 2,
        // 1, 2 give 2.
        for (Object object : relations) {
            if (!(object instanceof GroupRelationInfo)) {
                continue;
            }
            String type = ((GroupRelationInfo) object).getCategory();
            if (!"2".equals(type)) {
                break;
            }
            count++;
        }
        return count;
    }

    public static long getBlockCount(StatFs fs) {
        long size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size = fs.getBlockCountLong();
        } else {
            size = fs.getBlockCount();
        }
        return size;
    }

    /**
     * Converts a byte count to a size string (B, K, M, G)
     *
     * @param size a byte count
     */
    public static String bytesToSize(long size) {
        // Uses binary steps of 1024: 1000 gives "1000B", 1536 gives "1.50K" and 2621440 gives
        // "2.50M".
        if (size < 1024) {
            return size + "B";
        }

        // "#.00" always shows two decimals. 1024 × 1024 × 1024 still fits in an int, so the
        // comparisons below do not overflow.
        DecimalFormat flow = new DecimalFormat("#.00");
        String temp;

        if (size < 1024 * 1024) {
            double num = (double) size / 1024;
            temp = flow.format(num) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            double num = (double) size / 1024 / 1024;
            temp = flow.format(num) + "M";
        } else {
            double num = (double) size / 1024 / 1024 / 1024;
            temp = flow.format(num) + "G";
        }
        return temp;
    }

    /**
     * 生成分享用的文件类型图标，返回图片路径
     */
    public static String getShareImagePath(Context context, String fileType) {
        // Each file type is rendered once to <share dir>/<type>_share.png, and later calls reuse
        // the existing file.
        String path = buildSharePath(fileType);
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        if (new File(path).exists()) {
            return path;
        }
        // "url" uses the launcher icon. Every other type goes through getFileTypeIcon, so an
        // unknown type gets the generic icon.
        int resId = "url".equals(fileType) ? R.drawable.ic_launcher : getFileTypeIcon(fileType);
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves memory per pixel and drops alpha, so the icon is saved fully opaque.
        // Write failures are only printed, and the path is returned either way.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId, options);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(fos);
        }
        return path;
    }

    public static String getJsonString(JsonObject data, String key) {
        // Throws NullPointerException for an absent key, and throws as well for a JSON null or an
        // object. Callers check has() first where a key is optional.
        return data.get(key).getAsString();
    }

    public static String appendGroupId(String url, String groupId) {
        if (!StringUtils.isEmpty(url)) {
            String trimmed = url.trim();
            String start = "http";
            // Anything that does not start with "http" in any case is treated as a relative path
            // and made absolute by ApiUrls.buildUrl. groupId is then added after '?' or '&',
            // depending on whether the address already has a query. "a/b" with id 7 becomes
            // buildUrl("a/b") plus ?groupId=7 or &groupId=7. An empty or null url comes back
            // unchanged.
            if (!start.equalsIgnoreCase(trimmed.substring(0, Math.min(4, trimmed.length())))) {
                trimmed = ApiUrls.buildUrl(trimmed);
            }
            return trimmed.contains("?") ? String.format("%s&groupId=%s", trimmed, groupId) : String.format("%s?groupId=%s", trimmed, groupId);
        }
        return url;
    }

    public static <T> List<T> parseArrayList(String json, final Class<T> clazz) {
        try {
            // Same technique as parseLinkedList, but it produces an ArrayList<T>. Errors are
            // logged and give null.
            ParameterizedType type = new ParameterizedType() {

                @Override
                public Type[] getActualTypeArguments() {
                    return new Type[] { clazz };
                }

                @Override
                public Type getOwnerType() {
                    return null;
                }

                @Override
                public Type getRawType() {
                    return ArrayList.class;
                }
            };
            return GsonUtil.getGson().fromJson(json, type);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(clazz.getSimpleName(), " fromJson error", e);
            return null;
        }
    }

    public static Map<String, String> jsonToMap(String json) {
        // Only a top-level object yields entries; an array or a primitive gives an empty map.
        // getAsString throws for nested objects and arrays, and malformed text throws from
        // JsonParser.
        Map<String, String> map = new HashMap<>();
        JsonElement element = new JsonParser().parse(json);
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null) {
                    continue;
                }
                map.put(entry.getKey(), value.getAsString());
            }
        }
        return map;
    }

    public static void enableHardwareAcceleration(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The flag only switches acceleration on. Failures are logged instead of thrown.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Utility", "enableHardwareAccelerated error", e);
        }
    }

    public static void grantUriRead(Intent intent) {
        // From API 24, the receiving app needs this temporary grant to read content URIs carried
        // by the intent, such as those from getFileUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Fills owner id, avatar, display name and user name from the current account, plus a fresh
     * local id, so each call gives the message a new local identity.
     */
    public static void fillMessageOwner(Message message) {
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo.getUserId() != null) {
            message.setUserId(Long.valueOf(Long.parseLong(userInfo.getUserId())));
        }
        message.setAvatar(userInfo.getAvatarUrl());
        message.setDisplayName(userInfo.getUserName());
        message.setUserName(userInfo.getUserName());
        message.setLocalId(MessageManager.randomId());
    }

    /**
     * 网络是否限制
     * @return true有网络限制
     */
    public static boolean isNetworkRestricted() {
        // Below KitKat the network is never treated as restricted. With AppConfig2.checkEnabled
        // off, it always is.
        int versionCode = Build.VERSION.SDK_INT;
        if (versionCode < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        if (!AppConfig2.checkEnabled) {
            return true;
        }

        // Otherwise, the network counts as restricted when MiuiUtil cannot read a version name or
        // when MiuiUtil.isMiuiVersion accepts it.
        String version = MiuiUtil.getMiuiVersionName();
        return version == null || MiuiUtil.isMiuiVersion(version);
    }

    public static boolean checkSdcardAvailable(Context context) {
        if (!FileUtil.isExternalStorageMounted()) {
            UIAction.makeToast(context, R.string.sdcard_not_found, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static boolean deleteCacheFile(Context context, String dir, String name) {
        // Returns true only when a non-empty file existed. The result of FileUtil.deleteFile is
        // not checked, and a zero-length file is neither deleted nor reported.
        if (hasCacheFile(context, dir, name)) {
            File cacheDir = getCacheDirectory(context, dir);
            FileUtil.deleteFile(new File(cacheDir, name));
            return true;
        }
        return false;
    }

    public static boolean isEmpty(Collection cs) {
        return cs == null || cs.isEmpty();
    }

    public static boolean isMapEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static long getBlockSize(StatFs fs) {
        long size;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            size = fs.getBlockSizeLong();
        } else {
            size = fs.getBlockSize();
        }
        return size;
    }

    /**
     * 捕获当前窗口的截图，去掉状态栏部分
     */
    public static Bitmap captureWindowBitmap(Activity activity) {
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        // 获取状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is the status bar height, so the crop starts just
        // below it.
        int statusBarHeight = frame.top;
        // 获取屏幕长和高
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // The crop is the display width by the display height minus the status bar. createBitmap
        // copies the pixels, so the drawing cache can be destroyed afterwards.
        Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width,
                height - statusBarHeight);
        view.destroyDrawingCache();
        return b;
    }

    /**
     * 群号对应的群 id（本地没有该群时为 null）
     */
    public static String getGroupId(Context context, String userId, String groupNumber) {
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, userId);
        return info != null ? info.getGroupId() : null;
    }

    public static ContentQueries.GroupInfo2 findParentGroup(Context context, String userId, String groupNumber) {
        // Makes two local lookups: first the group by number, then, via findByPIdUserType with
        // type "5", the group matching its parent id for this user. If either lookup finds
        // nothing, the result is null. getMediaUrl and getMediaTitle run the same pair and return
        // that group's number or parent id.
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, userId);
        if (info == null) {
            return null;
        }
        String mParentId = info != null ? info.getParentId() : null;
        ContentQueries.GroupInfo2 parentInfo = ContentQueries.GroupInfo2.findByPIdUserType(context,
                ClassTreeContract.GUris.gUri, mParentId, userId, "5");
        if (parentInfo == null) {
            return null;
        }
        return parentInfo;
    }

    /**
     * Returns a subfolder of the app's internal cache directory, created on first use; mkdirs
     * failures are not reported. The system may clear this space when storage runs low. A null
     * context falls back to the MGApp instance.
     */
    public static File getCacheDirectory(Context context, String dir) {
        if (dir == null) {
            return null;
        }
        if (context == null) {
            context = MGApp.getInstance();
        }
        File cacheDir = context.getCacheDir();
        File result = new File(cacheDir, dir);
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    /**
     * 时间格式化为 mm:ss
     */
    public static String formatTime(long ms) {
        if (ms <= 0) {
            return "00:00";
        }

        // The ms-to-seconds cast truncates, so 999 ms shows 00:00.
        int seconds = (int) (ms / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        // Minutes are not folded into hours: 65000 ms gives 01:05 and 3725000 ms gives 62:05.
        return String.format("%s:%s", minutes < 10 ? ("0" + minutes) : ("" + minutes),
                seconds < 10 ? ("0" + seconds) : (String.valueOf(seconds)));
    }

    public static ArrayList<String> extractGroupIdList(List<GroupInfo> groups) {
        // Empty or null input gives null rather than an empty list. Otherwise each id appears
        // once, in first-seen order. Calling contains on an ArrayList makes this quadratic in the
        // number of groups.
        ArrayList<String> groupIds = null;
        if (isNotEmpty(groups)) {
            groupIds = new ArrayList<>();
            for (GroupInfo group : groups) {
                String groupNumber = String.valueOf(group.getId());
                if (groupIds.contains(groupNumber)) {
                    continue;
                }
                groupIds.add(groupNumber);
            }
        }
        return groupIds;
    }

    public static Map<String, String> getAppVersionInfo(Context context) {
        try {
            // Keeps only what follows the last space of the version name: "beta 3.2.1" gives
            // "3.2.1", and trim removes the space that substring includes. Any failure, such as a
            // null version name, returns null.
            String project = context.getPackageName();
            // 当前应用的版本名称
            String fullCurrentVersion = context.getPackageManager().getPackageInfo(project, 0).versionName;
            // 去掉版本名中空格之前的前缀
            String currentVersion = fullCurrentVersion.contains(" ")
                    ? fullCurrentVersion.substring(fullCurrentVersion.lastIndexOf(" "), fullCurrentVersion.length()).trim()
                    : fullCurrentVersion;
            Map<String, String> map = new HashMap<String, String>();
            map.put("currentVersion", currentVersion);
            map.put("projectName", project);
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text with a colour span of linkColor over each of its click spans.
     */
    public static CharSequence applyLinkColor(Context context, CharSequence text, int linkColor) {
        android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(text);
        // Copying into a SpannableStringBuilder keeps the existing spans and leaves the input
        // untouched. The colour spans are exclusive, so text typed at their edges is not coloured.
        for (android.text.style.ClickableSpan span : ssb.getSpans(0, ssb.length(), android.text.style.ClickableSpan.class)) {
            ssb.setSpan(new android.text.style.ForegroundColorSpan(linkColor), ssb.getSpanStart(span), ssb.getSpanEnd(span),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * How many members of the list are teachers (user type "1"); other items are not counted.
     */
    public static int getTeacherCount(List<?> items) {
        int count = 0;
        if (items != null) {
            String teacherType = String.valueOf(Constants.ToggleFlag.ENABLED);
            for (Object item : items) {
                if (item instanceof GroupRelationInfo
                        && StringUtils.matches(teacherType, ((GroupRelationInfo) item).getUserType())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The members of the list that are not teachers, in their order.
     */
    public static List<GroupRelationInfo> extractStudents(List<?> items) {
        List<GroupRelationInfo> students = new ArrayList<GroupRelationInfo>();
        if (items != null) {
            String teacherType = String.valueOf(Constants.ToggleFlag.ENABLED);
            for (Object item : items) {
                if (item instanceof GroupRelationInfo
                        && !StringUtils.matches(teacherType, ((GroupRelationInfo) item).getUserType())) {
                    students.add((GroupRelationInfo) item);
                }
            }
        }
        return students;
    }

    /**
     * The show (card) messages, type 1135, whose categories are of category type 78.
     */
    public static boolean isVShowType(String type) {
        return "1135".equals(type);
    }

    public static boolean containsHtmlTag(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        // Any '<' followed by one or more non-'>' characters and then a '>' counts, so "a<b>c" and
        // even "1 < 2 > 0" are treated as HTML.
        String regEx = "<[^>]+>";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    public static boolean isOldVersion(String os, String version) {
        // An os value of "1" always counts as old.
        if ("1".equals(os)) {
            return true;
        }
        // The part after the last '_' must be an integer no greater than 30: "v_30" gives true and
        // "v_31" gives false. With no '_', the whole string is parsed, so "abc" fails to parse and
        // gives false.
        version = version.substring(version.lastIndexOf("_") + 1);
        int minVer = 30;
        if (StringUtils.isNotEmpty(version)) {
            try {
                if (Integer.parseInt(version) <= minVer) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // A network is returned only if it is both available and connected, so a null result
        // covers missing, unavailable and disconnected alike.
        if (info == null || !info.isAvailable() || !info.isConnected()) {
            info = null;
        }
        return info;
    }

    public static String getMediaUrl(Context context, String userId, String groupNumber) {
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, userId);
        // Uses the same two lookups as findParentGroup, except that a missing first group is
        // passed on as a null parent id instead of ending the call. The result is the second
        // group's number.
        String mParentId = info != null ? info.getParentId() : null;
        ContentQueries.GroupInfo2 parentInfo = ContentQueries.GroupInfo2.findByPIdUserType(context,
                ClassTreeContract.GUris.gUri, mParentId, userId, "5");
        if (parentInfo == null) {
            return null;
        }
        return parentInfo.getGroupNumber();
    }

    /**
     * 替换Emoji标签
     * @param source 输入的原始字符串
     * @param replacement 待替换的字符串
     * @return 替换Emoji标签的字符串
     */
    public static String replaceEmojiTags(String source, String replacement) {
        // Matches two tag forms, each ending at its first '}': {/i_ followed by letters and
        // digits}, and {/_l_i_ followed by non-space characters}. With an empty replacement,
        // "hi{/i_smile}!" becomes "hi!". replacement goes through replaceAll, so '$' and '\' in it
        // act as group references and escapes.
        return source.replaceAll("(\\{/i_[a-zA-Z0-9]+?\\})|(\\{/_l_i_\\S+?\\})", replacement);
    }

    public static List extractPendingGroups(List infos) {
        List out = new ArrayList();
        // Only GroupRelationInfo items of category "4" that have a group number are taken.
        for (Object object : infos) {
            if (!(object instanceof GroupRelationInfo)) {
                continue;
            }
            GroupRelationInfo info = (GroupRelationInfo) object;
            if (!"4".equals(info.getCategory())) {
                continue;
            }
            String groupNumber = info.getGroupNumber();
            if (StringUtils.isEmpty(groupNumber)) {
                continue;
            }

            out.add(info);
        }

        if (isNotEmpty(out)) {
            Collections.sort(out, new ContactListView.MemberIdComparator());
            // Moved items are removed from infos, which therefore has to be mutable. removeAll
            // uses equals, so any other element equal to a moved one is removed too. The returned
            // list is sorted by MemberIdComparator.
            infos.removeAll(out);
        }
        return out;
    }

    public static void sleepQuietly(long s) {
        try {
            // An interrupt ends the sleep early and is only printed; the thread's interrupted
            // status stays cleared afterwards.
            Thread.sleep(s);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSystemApp(Context context, String pkgName) {
        if (context == null) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        if (pm == null || pkgName == null || pkgName.length() == 0) {
            return false;
        }
        try {
            ApplicationInfo app = pm.getApplicationInfo(pkgName, 0);
            // FLAG_SYSTEM is set for apps on the system image, updated ones included. An unknown
            // package name gives false.
            if ((app != null) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isValidIdCard(String id) {
        // Accepts 15 digits, 18 digits, or 17 digits followed by X or x. Neither the checksum nor
        // the embedded date is checked. Null throws.
        String regEx = "^(\\d{15}$|^\\d{18}$|^\\d{17}(\\d|X|x))$";
        return Pattern.matches(regEx, id);
    }

    public static MessageAction parseBizModel(Context context, String content) {
        // content must be a JSON array of actions, and the first element is returned. An empty
        // array or null content gives null. A top-level object instead of an array throws
        // JsonSyntaxException.
        Type type = new TypeToken<List<MessageAction>>() {
        }.getType();
        List<MessageAction> models = GsonUtil.getGson().fromJson(content, type);
        if ((models != null && !models.isEmpty())) {
            return models.get(0);
        }
        return null;
    }

    public static CharSequence getAboutMeText(Context context) {
        SpannableString text = new SpannableString(context.getString(R.string.im_session_about_me));
        // INCLUSIVE_INCLUSIVE lets the colour extend to text inserted at either end of the string.
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_warn)), 0, text.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }

    public static String getMediaTitle(Context context, String userId, String groupNumber) {
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, userId);
        String mParentId = info != null ? info.getParentId() : null;
        ContentQueries.GroupInfo2 parentInfo = ContentQueries.GroupInfo2.findByPIdUserType(context,
                ClassTreeContract.GUris.gUri, mParentId, userId, "5");
        if (parentInfo == null) {
            return null;
        }
        return parentInfo.getParentId();
    }

    public static String extractPhoneNumber(String phone) {
        // Accepts an 11-digit number starting with 1, optionally preceded by 86, +86 or 0086. The
        // last 11 characters are returned, so the country prefix is dropped. Anything else gives
        // null.
        String regEx = "^((\\+|00)?86)?1[0-9]{10}$";
        if (Pattern.matches(regEx, phone)) {
            return phone.substring(phone.length() - 11);
        }
        return null;
    }

    /**
     * 以逗号连接整数列表
     */
    public static String joinIntegers(List<Integer> list) {
        if (list == null) {
            return "";
        }
        // [1, 2, 3] gives "1,2,3". A null element prints as "null", and an empty or null list
        // gives an empty string.
        Iterator<Integer> it = list.iterator();
        if (!it.hasNext()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        while (true) {
            sb.append(it.next());
            if (!it.hasNext()) {
                return sb.toString();
            }
            sb.append(',');
        }
    }

    public static long decodeBase64Long(String content) {
        // The Base64 text, decoded without line wrapping using the platform charset, must spell a
        // decimal long; anything else throws NumberFormatException.
        long l = Long.valueOf(new String(Base64.decode(content, Base64.NO_WRAP)));
        // XORs with a fixed constant; applying the same XOR again gives back the decoded number.
        l ^= 0x16D15E50686L;
        return l;
    }

    public static File getCacheFile(Context context, String dir, String name) {
        // Returns the same path that readCacheFile and saveContentToCache use for dir and name.
        // Existence is not checked, though the directory is created.
        File cacheDir = getCacheDirectory(context, dir);
        return new File(cacheDir, name);
    }

    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkAvailable = networkInfo != null && networkInfo.isAvailable()
                && networkInfo.isConnected(); // 判断是否有网络连接.
        if (!isNetworkAvailable) {
            return "un_known";
        }

        // Mobile is checked before Wi-Fi, so with both up the mobile label "gps" is returned.
        // CONNECTING counts as up for both.
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State gprs = mobileInfo == null ? null : mobileInfo.getState(); // 获取mobile数据状态.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState(); // 获取wifi数据状态.
        if (gprs == NetworkInfo.State.CONNECTED
                || gprs == NetworkInfo.State.CONNECTING) {
            return "gps";
        }
        if (wifi == NetworkInfo.State.CONNECTED
                || wifi == NetworkInfo.State.CONNECTING) {
            return "wifi";
        }
        return "un_known";
    }

    public static List<Message> convertMessagesForDisplay(List<Message> messages) {
        // Builds slim copies that hold only type, group number and category. Null or empty input
        // gives null.
        if (messages == null || messages.isEmpty()) {
            return null;
        }
        List<Message> newList = new ArrayList<>();
        for (Message msg : messages) {
            String type = msg.getType();
            Message newMessage = new Message();
            newMessage.setType(msg.getType());
            newMessage.setGroupNumber(msg.getGroupNumber());
            newMessage.setCategoryId(msg.getCategoryId());
            // For this type, only the question title, a countdown defaulting to "0" and points
            // defaulting to "1" survive, re-serialised as PushContent JSON. Empty content, or a
            // question without a title, drops the message from the result. Every other type keeps
            // its medias.
            if ("1047".equals(type)) {
                String json = msg.getContent();
                if (StringUtils.isEmpty(json)) {
                    continue;
                }
                Question question = Question.parse(json);
                if (question == null || question.getTitle() == null) {
                    continue;
                }
                PushContent pushContent = new PushContent();
                Question question_ = new Question();
                question_.setTitle(question.getTitle());
                question_.countdownTime = StringUtils.isNotEmpty(question.countdownTime) ? question.countdownTime : "0";
                question_.points = StringUtils.isNotEmpty(question.points) ? question.points : "1";
                List<Question> questions = new ArrayList<>();
                questions.add(question_);
                pushContent.setQuestions(questions);

                newMessage.setContent(pushContent.toJson());
            } else {
                newMessage.setMedias(msg.getMedias());
            }
            newList.add(newMessage);
        }
        return newList;
    }

    public static Uri getFileUri(String filePath) {
        Uri contentUri;
        if (CommCheck.isOreoOrLater()) {
            contentUri = FileProvider.getUriForFile(MGApp.getInstance(), "cn.soldalix.classtree.fileprovider", new File(filePath));
        } else {
            contentUri = Uri.fromFile(new File(filePath));
        }
        return contentUri;
    }

    /**
     * 创建用户信息
     */
    public static TeacherInfoParams createUserInfoBean(Context context) {
        TeacherInfoParams user = new TeacherInfoParams();
        AppPrefs.fillTeacherInfo(context, user);
        return user;
    }

    public static String ensureHttpPrefix(String url) {
        if (url != null) {
            url = url.trim();
            if (url.length() > 0 && !"http".equalsIgnoreCase(url.substring(0, Math.min(4, url.length())))) {
                url = String.format("http://%s", url);
            }
        }
        return url;
    }

    public static boolean isAppInForeground(Context context) {
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since API 21, getRunningTasks returns only the caller's own tasks and similar
        // non-sensitive entries. The check is whether the top task's activity class name starts
        // with the package name.
        List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
        String currentActivityName;
        if (isNotEmpty(taskInfos)) {
            currentActivityName = taskInfos.get(0).topActivity.getClassName();
        } else {
            currentActivityName = null;
        }
        return packageName != null && currentActivityName != null && currentActivityName.startsWith(packageName);
    }

    /**
     * Gets a file's extension, if any.
     *
     * @return {@code null} if there is no extension
     */
    public static String getFileExtension(String path) {
        String fileExt = null;
        if (path != null && path.length() > 0) {
            // The last '.' anywhere in the path is used, so a dot in a folder name counts:
            // "dir.v2/file" gives "v2/file".
            int index = path.lastIndexOf('.');
            // A trailing dot, as in "name.", gives null, just like no dot at all.
            if (index > -1 && index < path.length() - 1) {
                fileExt = path.substring(index + 1);
            }
        }
        return fileExt;
    }

    public static boolean isNetworkConnected(Context mContext) {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * 获取文件扩展名对应的图标
     */
    public static int getFileTypeIcon(String ext) {
        // Case-insensitive map from extension to a square icon, with the generic icon for unknown
        // or null extensions; getShareImagePath uses it for share images. getSquareFileIcon holds
        // the same table, so a change to one belongs in both.
        if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
            return R.drawable.ic_jpg_square;
        }
        if ("png".equalsIgnoreCase(ext)) {
            return R.drawable.ic_png_square;
        }
        if ("gif".equalsIgnoreCase(ext)) {
            return R.drawable.ic_gif_square;
        }
        if ("amr".equalsIgnoreCase(ext)) {
            return R.drawable.ic_amr_square;
        }
        if ("mp3".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp3_square;
        }
        if ("aac".equalsIgnoreCase(ext)) {
            return R.drawable.ic_aac_square;
        }
        if ("avi".equalsIgnoreCase(ext)) {
            return R.drawable.ic_avi_square;
        }
        if ("mp4".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp4_square;
        }
        if ("3gp".equalsIgnoreCase(ext)) {
            return R.drawable.ic_3gp_square;
        }
        if ("pdf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_pdf_square;
        }
        if ("txt".equalsIgnoreCase(ext)) {
            return R.drawable.ic_txt_square;
        }
        if ("rtf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rtf_square;
        }
        if ("doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_doc_square;
        }
        if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_xls_square;
        }
        if ("ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_ppt_square;
        }
        if ("zip".equalsIgnoreCase(ext)) {
            return R.drawable.ic_zip_square;
        }
        if ("rar".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rar_square;
        }
        if ("apk".equalsIgnoreCase(ext)) {
            return R.drawable.ic_apk_square;
        }
        return R.drawable.ic_other_square;
    }

    /**
     * 是否有wifi或以太网连接
     *
     * @return true如果已连接
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo info : netInfo) {
                    // Scans every network, not only the active one, so a connected Wi-Fi or
                    // Ethernet link counts even when another network carries the default route.
                    if (info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取文件扩展名对应的方形图标
     */
    public static int getSquareFileIcon(String ext) {
        // Same table as getFileTypeIcon.
        if ("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)) {
            return R.drawable.ic_jpg_square;
        }
        if ("png".equalsIgnoreCase(ext)) {
            return R.drawable.ic_png_square;
        }
        if ("gif".equalsIgnoreCase(ext)) {
            return R.drawable.ic_gif_square;
        }
        if ("amr".equalsIgnoreCase(ext)) {
            return R.drawable.ic_amr_square;
        }
        if ("mp3".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp3_square;
        }
        if ("aac".equalsIgnoreCase(ext)) {
            return R.drawable.ic_aac_square;
        }
        if ("avi".equalsIgnoreCase(ext)) {
            return R.drawable.ic_avi_square;
        }
        if ("mp4".equalsIgnoreCase(ext)) {
            return R.drawable.ic_mp4_square;
        }
        if ("3gp".equalsIgnoreCase(ext)) {
            return R.drawable.ic_3gp_square;
        }
        if ("pdf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_pdf_square;
        }
        if ("txt".equalsIgnoreCase(ext)) {
            return R.drawable.ic_txt_square;
        }
        if ("rtf".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rtf_square;
        }
        if ("doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_doc_square;
        }
        if ("xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_xls_square;
        }
        if ("ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)) {
            return R.drawable.ic_ppt_square;
        }
        if ("zip".equalsIgnoreCase(ext)) {
            return R.drawable.ic_zip_square;
        }
        if ("rar".equalsIgnoreCase(ext)) {
            return R.drawable.ic_rar_square;
        }
        if ("apk".equalsIgnoreCase(ext)) {
            return R.drawable.ic_apk_square;
        }
        return R.drawable.ic_other_square;
    }

    /**
     * 将发送中或等待中的附件和消息状态重置为失败
     */
    public static void resetAllIllegalStates(Context context) {
        // All updates go into one batch. Attachments in states 1 and 2 become -1, and message rows
        // in states -12 and -13 become -14, across the fixed tables and every per-id Message and
        // IMMsg table found in the provider.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        ContentValues values = new ContentValues();
        // One ContentValues object is reused. The Builder's withValues copies it into the
        // operation, so clearing and refilling it later leaves the earlier operations unchanged.
        values.put("ls", -1);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AttaUris.attaUri)
                .withValues(values)
                .withSelection("ls IN (?,?)"
                        , new String[] {String.valueOf(2), String.valueOf(1)})
                .build());

        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.AttaUris.iattaUri)
                .withValues(values)
                .withSelection("ls IN (?,?)"
                        , new String[] {String.valueOf(2), String.valueOf(1)})
                .build());

        values.clear();
        values.put("ls", -14);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.RUris.rUri)
                .withValues(values)
                .withSelection("ls IN (?,?)"
                        , new String[] {String.valueOf(-12), String.valueOf(-13)})
                .build());

        values.clear();
        values.put("ls", -14);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.MUris.mPsUri)
                .withValues(values)
                .withSelection("ls IN (?,?)"
                        , new String[] {String.valueOf(-12), String.valueOf(-13)})
                .build());

        // 重置所有消息表的消息状态
        Cursor cursor = null;
        ArrayList<String> messageTableIds = null;
        try {
            // Lists the provider's table names that start with Message; the first column holds the
            // name.
            cursor = context.getContentResolver().query(MGProvider.getTableNamesUri("Message"), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                messageTableIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // Names are "Message" plus an id. The seven-character prefix is cut off, and
                    // both Message_PS and names with nothing after the prefix are skipped.
                    if ("Message_PS".equals(name) || name == null || name.length() <= 7) {
                        continue;
                    }
                    messageTableIds.add(name.substring(7));
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Utility", "resetAllIllegalStates queryMessageTableNames error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Each id gets its own update through MessageManager.buildMessageUri, with the -14 values
        // still in place.
        if (messageTableIds != null && !messageTableIds.isEmpty()) {
            for (String messageTableId : messageTableIds) {
                Uri messageUri = MessageManager.buildMessageUri(messageTableId);
                operations.add(ContentProviderOperation.newUpdate(messageUri)
                        .withValues(values)
                        .withSelection("ls IN (?,?)"
                                , new String[] {String.valueOf(-12), String.valueOf(-13)})
                        .build());
            }
            messageTableIds.clear();
        }

        values.clear();
        values.put("ls", -14);
        operations.add(ContentProviderOperation.newUpdate(ClassTreeContract.ImUris.imUri)
                .withValues(values)
                .withSelection("ls IN (?,?)"
                        , new String[] {String.valueOf(-12), String.valueOf(-13)})
                .build());

        // 重置IM中所有消息表的消息状态
        try {
            // The cursor variable and the id list are reused from the Message pass. The list was
            // cleared there and is replaced when rows come back.
            cursor = context.getContentResolver().query(MGProvider.getTableNamesUri("IMMsg"), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                messageTableIds = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    // "IMMsg" is five characters, so the same trimming leaves each per-user table
                    // id for IMManager.getUriForUser.
                    if (name != null && name.length() > 5) {
                        messageTableIds.add(name.substring(5));
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Utility", "resetAllIllegalStates queryIMMsgTableNames error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (messageTableIds != null && !messageTableIds.isEmpty()) {
            for (String messageTableId : messageTableIds) {
                Uri messageUri = IMManager.getUriForUser(messageTableId);
                operations.add(ContentProviderOperation.newUpdate(messageUri)
                        .withValues(values)
                        .withSelection("ls IN (?,?)"
                                , new String[] {String.valueOf(-12), String.valueOf(-13)})
                        .build());
            }
            messageTableIds.clear();
        }
        try {
            // The authority here must match MGProvider's registered authority for the batch to
            // reach it.
            ContentProviderResult[] result = context.getContentResolver()
                    .applyBatch("cn.soldalix.classtree", operations);
            // A short result array, or any result that MGProvider.isBatchSuccessful rejects, is
            // only logged; nothing is retried here.
            if (result == null || result.length != operations.size() || !MGProvider.isBatchSuccessful(result)) {
                FileLogger.warn("Utility", "resetAllIllegalStates failed.");
            }
        } catch (Exception e) {
            FileLogger.errorWithThrowable("Utility", "resetAllIllegalStates error.", e);
        } finally {
            operations.clear();
        }
    }

    public static String extractParagraphText(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        // The match is non-greedy, so only the first paragraph's inner text is returned: "<p
        // class=x>Hi</p><p>2</p>" gives "Hi". '.' does not match line breaks, so a paragraph
        // spanning several lines is not found and the result is an empty string.
        String regex = "<p.*?>(.*?)</p>";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    public static void sendSearchChangedBroadcast(Context context) {
        Intent intent = new Intent("cn.soldalix.classtree.action.SEARCH_MESSAGE_CHANGE");
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    public static RequestBody createJsonRequestBody(String json) {
        // OkHttp encodes the string with the charset named in the media type, which is UTF-8 here.
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), json);
    }

    public static boolean isAudioFile(String path) {
        // Uses the same extension rule as the other file tests; amr and aac count alongside mp3
        // and wav.
        String ext = getFileExtension(path);
        return "mp3".equalsIgnoreCase(ext) || "wav".equalsIgnoreCase(ext)
                || "amr".equalsIgnoreCase(ext) || "aac".equalsIgnoreCase(ext);
    }

    public static boolean isLargeNumericId(String id) {
        boolean r = false;
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        try {
            // True for integers of 10000000 or more. A value beyond int range, such as
            // "3000000000", fails parseInt and gives false.
            if (Integer.parseInt(id) >= 10000000) {
                r = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return r;
    }

    public static boolean isSequentialDigits(String password) {
        String sequences = "01234567890";
        // True when the whole password is a substring of "01234567890": "12345678" and "34567890"
        // match, while "87654321" does not.
        return password != null && sequences.contains(password);
    }

    public static boolean isFormMessageType(String type) {
        // Membership test over a fixed set of type codes; null gives false.
        return "1046".equals(type) || "1062".equals(type) || "1088".equals(type) || "106501".equals(type)
                || "1078".equals(type) || "1079".equals(type) || "1081".equals(type) || "1082".equals(type)
                || "1083".equals(type) || "1084".equals(type) || "108501".equals(type) || "1086".equals(type)
                || "1087".equals(type) || "1088".equals(type) || "1093".equals(type) || "1094".equals(type)
                || "1095".equals(type) || "1102".equals(type) || "1104".equals(type) || "1105".equals(type)
                || "1211".equals(type) || "1224".equals(type) || "1225".equals(type) || "1118".equals(type)
                || "1117".equals(type) || "1098".equals(type) || "1119".equals(type) || "1099".equals(type);
    }

    public static boolean isDocumentFile(String path) {
        String ext = getFileExtension(path);
        // html and txt count, but rtf does not. isOfficeOrTextFile leaves out html, and
        // isOfficeFile takes a bare extension instead of a path.
        return "doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext)
                || "ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)
                || "pdf".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext)
                || "txt".equalsIgnoreCase(ext) || "html".equalsIgnoreCase(ext)
                || "xlsx".equalsIgnoreCase(ext);
    }

    public static boolean isImageFile(String path) {
        String ext = getFileExtension(path);
        // gif and bmp are not counted as images here.
        return "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext)
                || "png".equalsIgnoreCase(ext) || "webp".equalsIgnoreCase(ext);
    }

    public static boolean isValidPasswordChars(String password) {
        // String.matches requires the whole password to match, and the trailing * lets any length
        // through; checkPasswordValid tests the length first.
        return password.matches("[0-9a-zA-Z~`!@#$%^&*()_+-=;\\\\:\"|,.<>?\\[\\]{}]*");
    }

    public static boolean isAllDigits(String password) {
        // + needs at least one digit, so an empty string gives false.
        return password != null && password.matches("[0-9]+");
    }

    public static boolean isOfficeOrTextFile(String path) {
        String ext = getFileExtension(path);
        return "doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)
                || "pdf".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext) || "txt".equalsIgnoreCase(ext);
    }

    public static boolean isOfficeFile(String ext) {
        // Takes the extension itself rather than a path, and leaves txt out.
        return "doc".equalsIgnoreCase(ext) || "docx".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext)
                || "pdf".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext);
    }

    public static boolean hasRepeatedChars(String password) {
        // Matches one character followed by five more copies of it, six in a row: "aaaaaa" matches
        // and "aaaaa" does not.
        Pattern pattern = Pattern.compile("(.)\\1{5}");
        Matcher matcher = pattern.matcher(password);
        return matcher.find();
    }

    public static boolean isPdfFile(String path) {
        return "pdf".equalsIgnoreCase(getFileExtension(path));
    }

    public static boolean isTxtFile(String path) {
        return "txt".equalsIgnoreCase(getFileExtension(path));
    }

    public static boolean isPresentationFile(String path) {
        String ext = getFileExtension(path);
        // pdf counts as a presentation alongside ppt and pptx.
        return "ppt".equalsIgnoreCase(ext) || "pdf".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext);
    }

    /**
     * Opens the member picker of the class session for choosing who answers (students, user
     * type "1"); the picker replies to the activity with request code 3.
     */
    public static void selectAnswerPerson(Activity activity, String groupNumber, String parentId, String senderId,
                                          String userId, boolean multiSelect) {
        Intent intent = NormalActivity.newSelectAnswerPersonIntent(activity, groupNumber, parentId, "1", multiSelect);
        activity.startActivityForResult(intent, 3);
    }

    /**
     * 末尾5位内是否含有数字1
     */
    public static boolean hasOneInLastDigits(String password) {
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        // Walks back from the last character over at most five characters and returns true at the
        // first "1". "x10234" finds it in fifth place and gives true; "x123456" sees only 6, 5, 4,
        // 3 and 2 and gives false.
        for (int i = 0; i < password.length(); i++) {
            if (i < password.length()) {
                if (i >= 5) {
                    return false;
                }
                int c = password.length() - i - 1;
                if (c < 0) {
                    return false;
                }
                String last = password.substring(c, c + 1);
                // Each inspected character must be a digit, because Integer.valueOf throws
                // NumberFormatException otherwise.
                if (!StringUtils.isEmpty(last) && 1 == Integer.valueOf(last).intValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 监听购物车数量变化的广播
     */
    public static class CartCountReceiver extends BroadcastReceiver {
        private Handler handler;
        private int msgWhat;
        private BaseFragment fragment;

        /**
         * The fragment is kept only to check that it is still added. The handler receives msgWhat
         * for each cart-count broadcast while the fragment is added.
         */
        public CartCountReceiver(Handler handler, int msgWhat, BaseFragment fragment) {
            this.handler = handler;
            this.msgWhat = msgWhat;
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (fragment == null) {
                return;
            }
            // A detached fragment means the receiver has outlived its screen, and the broadcast is
            // dropped.
            if (fragment.isAdded()) {
                String action = intent.getAction();
                if ("cn.soldalix.classtree.action.CART_COUNT".equals(action)) {
                    handler.sendEmptyMessage(msgWhat);
                }
            }
        }
    }

    public static class DecimalInputWatcher extends SimpleTextWatcher {

        /**
         * Keeps the input a decimal with at most two fraction digits and tidies a leading '.' or
         * '0'. Each setText fires onTextChanged again, so every rule leaves text that passes on
         * the next round.
         */
        private EditText editText;

        public DecimalInputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //删除“.”后面超过2位后的数据
            if (s.toString().contains(".")) {
                // Fraction digits beyond two are cut: "12.345" has 6 - 1 - 2 = 3 fraction digits
                // and becomes "12.34".
                if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                    s = s.toString().subSequence(0,
                            s.toString().indexOf(".") + 3);
                    editText.setText(s);
                    editText.setSelection(s.length()); //光标移到最后
                }
            }
            //如果"."在起始位置,则起始位置自动补0
            if (s.toString().trim().equals(".")) {
                // "." becomes "0.", with the cursor placed after the dot.
                s = "0" + s;
                editText.setText(s);
                editText.setSelection(2);
            }

            //如果起始位置为0,且第二位跟的不是".",则去掉起始的0
            if (s.toString().startsWith("0")
                    && s.toString().trim().length() > 1) {
                // A leading 0 not followed by '.' is dropped: "05" becomes "5" and "00" becomes
                // "0", while "0.5" stays.
                if (!s.toString().substring(1, 2).equals(".")) {
                    editText.setText(s.toString().substring(1));
                    editText.setSelection(editText.getText().length());
                }
            }
        }
    }

    public static class LogoutThread extends Thread {
        private final LogoutCallback callback;
        private final boolean clearUserData;

        public LogoutThread(LogoutCallback callback, boolean clearUserData) {
            // clearUserData holds whatever flag the creator passes; logoutInternal passes its
            // refresh argument.
            this.callback = callback;
            this.clearUserData = clearUserData;
        }

        @Override
        public void run() {
            // Failures of the remote step are logged, and the callback still runs, on this
            // background thread.
            try {
                RemoteServiceHelper.queryRemoteFlag(clearUserData);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("Utility", "Service logout error.", e);
            }

            if (callback != null) {
                callback.onLogoutFinished();
            }
        }
    }

    public interface LogoutCallback {
        /**
         * Fired once when logout finishes. LogoutThread calls it on its own thread unless
         * LogoutTask wraps it.
         */
        void onLogoutFinished();
    }

    /**
     * 注销完成后在Handler所在线程通知回调
     */
    private static class LogoutTask implements LogoutCallback {
        private final Handler handler;
        private final Context appContext;
        private final boolean clearUserData;
        private final Intent intent;
        private final Context context;
        private final boolean clearCache;
        private final LogoutCallback callback;

        LogoutTask(Handler handler, Context appContext, boolean clearUserData, Intent intent,
                   Context context, boolean clearCache, LogoutCallback callback) {
            this.handler = handler;
            this.appContext = appContext;
            this.clearUserData = clearUserData;
            this.intent = intent;
            this.context = context;
            this.clearCache = clearCache;
            this.callback = callback;
        }

        @Override
        public void onLogoutFinished() {
            // Hops back to the Handler's thread, which is the thread that called logoutInternal,
            // before running the caller's callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onLogoutFinished();
                    }
                }
            });
        }
    }

    /**
     * 按字节长度过滤字符串
     */
    public static class ByteLengthFilter implements InputFilter {
        /**
         * One Toast is kept and its text updated, so repeated rejections do not stack up new
         * toasts.
         */
        private Toast toast;
        private String message;
        private Context context;
        /**
         * Stays 0 until set, and with 0 every insertion is rejected. The one-argument constructor
         * needs a setMaxLength call before use.
         */
        private int maxLength;

        public ByteLengthFilter(Context context) {
            this.context = context;
        }

        public ByteLengthFilter(Context context, int maxLength) {
            this.context = context;
            this.maxLength = maxLength;
        }

        private void showToast(Context context, String message) {
            if (toast == null) {
                toast = UIAction.makeToastText(context, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            toast.show();
        }

        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }

        public void setToastMessage(String message) {
            this.message = message;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source is a deletion and passes through unchanged.
            if (source.length() < 1)
                return source;

            int count = 0;
            int dcount = 0;

            // Only the text before the insertion point is counted; the text after the cursor and
            // the range being replaced are not.
            if (dstart > 0) {
                dcount += getByteLength(dest.subSequence(0, dstart));
            }

            int length = source.length();
            // Accepts characters while the running width stays within maxLength. With a maximum of
            // 10 and width 8 before the cursor, inserting "a中" keeps "a" (width 9) and drops "中"
            // (width 11).
            for (int i = 0; i < length; i++) {
                dcount += charWidth(source.charAt(i));
                if (dcount < maxLength) {
                    count++;
                } else {
                    if (dcount == maxLength) {
                        count++;
                    }
                    break;
                }
            }

            // A toast appears only when something was cut and a message has been set.
            if (count != length) {
                if (message != null) {
                    showToast(context, message);
                }
            }

            // Returning an empty string rejects the whole insertion; returning source unchanged
            // accepts it as typed.
            if (count < 1) {
                return "";
            }

            if (count == length) {
                return source;
            } else {
                return source.subSequence(0, count);
            }
        }
    }

    /**
     * 按字符个数过滤字符串
     */
    public static class CharLengthFilter implements InputFilter {
        private Toast toast;
        private String message;
        private Context context;
        private int maxLength;

        public CharLengthFilter(Context context) {
            this.context = context;
        }

        /**
         * Sets the limit after the shared constructor. With the one-argument constructor,
         * maxLength stays 0, which rejects every insertion.
         */
        public CharLengthFilter(Context context, int maxLength) {
            this(context);
            this.maxLength = maxLength;
        }

        private void showToast(Context context, String message) {
            if (toast == null) {
                toast = UIAction.makeToastText(context, message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            toast.show();
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dst, int dstart, int dend) {
            if (source.length() < 1)
                return source;

            int count = 0;
            int dcount = 0;

            // Works like ByteLengthFilter, but counts one unit per UTF-16 char; only the text
            // before the cursor is counted.
            if (dstart > 0) {
                dcount += dst.subSequence(0, dstart).length();
            }

            int length = source.length();
            for (int i = 0; i < length; i++) {
                // With a maximum of 5 and 3 chars before the cursor, pasting "abc" keeps "ab".
                dcount++;
                if (dcount < maxLength) {
                    count++;
                } else {
                    if (dcount == maxLength) {
                        count++;
                    }
                    break;
                }
            }

            if (count != length) {
                if (message != null) {
                    showToast(context, message);
                }
            }

            if (count < 1) {
                return "";
            }

            if (count == length) {
                return source;
            } else {
                return source.subSequence(0, count);
            }
        }
    }

    /**
     * Rejects the whole inserted chunk if any character in it is not an ASCII digit, so pasting
     * "12a" inserts nothing. A deletion's empty source matches the pattern and passes.
     */
    private static class NumericInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!Pattern.matches("[0-9]*", source.toString())) {
                return "";
            }
            return source;
        }

    }
}
