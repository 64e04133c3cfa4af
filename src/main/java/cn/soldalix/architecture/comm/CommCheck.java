/*
 * Static predicates that classify server string codes (receive, message, group and identity types,
 * plus system and refund codes), report which Android release the device runs, and tell which
 * edition the global AppConfig.settings object belongs to. Every code test calls equals on the
 * string literal, so a null argument yields false instead of throwing. The class has no fields.
 * resolveUri is the only method that takes a Context, and it uses it to pick between two content
 * URIs.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.logic.AppSettings;
import cn.soldalix.groups.logic.DefaultAppConfig;
import cn.soldalix.groups.logic.SchoolEdition;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.StringUtil;

public class CommCheck {

    /**
     * True only when recvType is one of the six listed codes and the message reports
     * isInterface(). Because && short-circuits, msg is touched only after recvType matches, so a
     * null msg passes for any other receive type but throws for a listed one.
     */
    public static boolean isEditableMessage(String recvType, MessageDetail msg) {
        return ("1177".equals(recvType) || "1228".equals(recvType)
                || "121601".equals(recvType) || "1058".equals(recvType)
                || "104901".equals(recvType) ||
                "1161".equals(recvType)) && msg.isInterface();
    }

    /**
     * Each isTypeN helper compares against one literal code, so a null or differently formatted
     * string such as " 3" returns false.
     */
    public static boolean isType23(String msgType) {
        return "23".equals(msgType);
    }
    public static boolean isType3(String msgType) {
        return "3".equals(msgType);
    }

    public static boolean isType4(String msgType) {
        return "4".equals(msgType);
    }

    public static boolean isType1(String msgType) {
        return "1".equals(msgType);
    }
    public static boolean isType11(String msgType) {
        return "11".equals(msgType);
    }
    public static boolean isType5(String msgType) {
        return "5".equals(msgType);
    }

    /** Leave asked in a function group ("1", then approved through the rules) or a school ("5"). */
    public static boolean isSchoolLeave(String groupType) {
        return isType1(groupType) || isType5(groupType);
    }

    /** Member identity "3" is a parent (see SelectIdentityFragment: 2 teacher, 3 parent, 4 student). */
    public static boolean isParent(String identity) {
        return "3".equals(identity);
    }

    public static boolean isStudent(String identity) {
        return "4".equals(identity);
    }

    /**
     * Picks one of three id lists by message type. "5", "8" and "9" share the first list, "22"
     * gets the second, and every other value, null included, falls to the last. A fresh array is
     * built on each call, so a caller that edits the result does not change later results.
     */
    public static String[] getCategoryIds(String msgType) {
        if ("5".equals(msgType) || "8".equals(msgType) || "9".equals(msgType)) {
            return new String[]{
                    "1019", "1035", "1023", "1024", "1025", "1026", "1027", "1028", "1041", "8000", "1060",
                    "1182", "1187", "120801", "1193", "1076", "1067", "1090", "1091", "1130", "1132", "1168", "1171",
                    "120601", "120602", "1191", "115001", "122102", "122103", "121602", "128301", "122104",
            };
        } else if ("22".equals(msgType)) {
            return new String[]{
                    "1035", "1023", "1024", "1025", "1026", "1027", "1028", "1041", "8000", "1060",
                    "1182", "1187", "120801", "1193", "1076", "1108", "1067", "1090", "1091", "1130", "1168",
                    "1132", "120601", "120602", "1191", "128301", "115001",
            };
        } else {
            return new String[]{
                    "1035", "1023", "1024", "1025", "1026", "1027", "1028", "1041", "8000", "1060", "1182",
                    "1187", "120801", "1193", "1076", "1108", "1067", "1090", "1091", "1130", "1157", "1168", "1132",
                    "1194", "1191", "120601", "120602", "1198", "115001", "125501", "128301", "125701", "129001",
            };
        }
    }

    /**
     * 是否Nougat或者以上
     *
     * @return true or false
     */
    public static boolean isNougatOrLater() {
        // The five version checks compare the running SDK_INT to a platform constant with >=, so
        // the named release itself counts. For example, a device on API 26 passes isOreoOrLater
        // and isNougatOrLater but fails isPieOrLater.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * 是否Oreo或者以上
     *
     * @return true or false
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 是否Lollipop或者以上
     *
     * @return true or false
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 是否Marshmallow或者以上
     *
     * @return true or false
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 是否Pie或者以上
     *
     * @return true or false
     */
    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isValidNumber(String text) {
        return StringUtil.isMatch(String.valueOf(100000), text);
    }

    public static boolean isTypeTwo(String msgType) {
        return "2".equals(msgType);
    }

    public static boolean isTypeTwo2(String msgType) {
        return "2".equals(msgType);
    }

    /**
     * Exactly four codes count as system codes, and a null code returns false.
     */
    public static boolean isSystemCode(String code){
        return "1051".equals(code)||"1011".equals(code)||"1292".equals(code)||"1016".equals(code);
    }

    // 始终关闭
    public static boolean isChatFeatureOn() {
        AppSettings settings = AppConfig.settings;
        return false;
    }

    public static boolean isSpecialAccount() {
        // instanceof also accepts subclasses of DefaultAppConfig, and it is false when
        // AppConfig.settings is null.
        return AppConfig.settings instanceof DefaultAppConfig;
    }

    /**
     * Course groups are type "23"; the sub type does not change that.
     */
    public static boolean isCourseGroup(String groupType, String subType) {
        return "23".equals(groupType);
    }

    // 始终关闭
    public static boolean isGroupFeatureOn() {
        AppSettings settings = AppConfig.settings;
        return false;
    }

    // 始终关闭
    public static boolean isNoticeFeatureOn() {
        AppSettings settings = AppConfig.settings;
        return false;
    }

    /**
     * The course search sends the typed id, so an empty keyword is refused.
     */
    public static boolean requiresSearchKeyword() {
        return true;
    }

    public static boolean isSchoolApp() {
        // Like isSpecialAccount, this is an instanceof test on the shared settings object, so a
        // subclass of SchoolEdition counts and null does not.
        return AppConfig.settings instanceof SchoolEdition;
    }

    /**
     * This build has no office or parent edition, so both are false.
     */
    public static boolean isOfficeApp() {
        return false;
    }

    public static boolean isParentApp() {
        return false;
    }

    public static boolean isRefundCode(String code) {
        // Matches four refund codes. 115001 also appears in the category id lists above, so one
        // code can pass both checks.
        return "115002".equals(code)||"115006".equals(code)||"115001".equals(code)||"115007".equals(code);
    }

    public static boolean isSpecialType(String type, String dataType) {

        // The group type "23" alone is enough; otherwise the data type must be "3" or "4". Either
        // argument may be null.
        return "23".equals(type) || "3".equals(dataType) || "4".equals(dataType);

    }

    public static Uri resolveUri(Context context, String refType) {
        // When UserPrefsCache.isEduManager answers true for this refType, the result is ogUri; in
        // every other case it is gUri.
        if ( UserPrefsCache.isEduManager(context,refType)) {
            return ClassTreeContract.GUris.ogUri;
        } else {
            return ClassTreeContract.GUris.gUri;
        }

    }
}
