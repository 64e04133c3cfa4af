package cn.soldalix.groups.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 系统功能封装工具类。
 *
 * 功能：
 * - 构造安装 APK 的 Intent
 * - 拨打电话
 * - 发送短信（单个/批量）
 * - 发送邮件
 *
 * 说明：
 * - 所有公开方法均为静态方法，便于直接调用。
 * - 出现异常时通过 {@link FileLogger} 记录日志，并以布尔值反映调用结果。
 */
public final class SystemIntents {
    /**
     * 构造安装指定 APK 的 Intent。
     *
     * @param uriFilePath APK 文件的路径
     * @return 可直接通过 startActivity 触发安装的 Intent
     */
    public static Intent getInstallIntent(String uriFilePath) {
        // This only builds the intent and the caller must start it. The package-archive MIME type
        // sends it to the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Utility.getFileUri(uriFilePath);
        Utility.grantUriRead(intent);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * 拨打电话（打开系统拨号盘）。
     *
     * @param context 上下文，用于 startActivity
     * @param number 要拨打的手机号或座机号
     * @return true 表示拨号 Intent 成功启动；false 表示出现异常
     */
    public static boolean dial(Context context, String number) {
        // ACTION_DIAL only fills in the dialer and places no call, so it needs no call permission.
        Uri uri = Uri.fromParts("tel", number, null);
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        try {
            // Catching Exception also covers the case where no app handles the intent; that case
            // returns false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SystemFunction", "toDial error", e);
            return false;
        }
    }

    /**
     * 发送短信（仅创建输入页，不直接发送）。
     *
     * @param context 上下文，用于 startActivity
     * @param addresses 收件人号码
     * @param body 预填的短信内容
     * @return true 表示短信编辑页已启动；false 表示出现异常
     */
    public static boolean sendSms(Context context, String addresses, String body) {
        // ACTION_SENDTO with an smsto URI limits the choice to messaging apps.
        Uri uri = Uri.fromParts("smsto", StringUtils.formatPhone(addresses), null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        if (body != null) {
            // A messaging app ignores any extra it doesn't read.
            intent.putExtra("sms_body",body);
            intent.putExtra("forwarded_message",true);
        }
        intent.putExtra("exit_on_sent", true);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SystemFunction", "toSendSMS error", e);
            return false;
        }
    }

    /**
     * 批量发送短信（仅创建输入页，不直接发送）。
     *
     * @param context 上下文，用于 startActivity
     * @param addresses 收件人号码列表
     * @param body 预填的短信内容
     * @return true 表示短信编辑页已启动；false 表示出现异常
     */
    public static boolean sendSmsToMany(Context context, String[] addresses, String body) {
        // All numbers go into one recipient string, so they share a single compose screen.
        return sendSms(context, StringUtils.join(addresses, ";"),body);
    }

    /**
     * 发送邮件。
     *
     * 触发系统邮箱应用进行邮件编辑。
     *
     * @param context 上下文，用于 startActivity
     * @param emails 收件人邮箱地址
     * @return true 表示邮件编辑页已启动；false 表示出现异常
     */
    public static boolean sendMail(Context context, String emails) {
        // The addresses are passed as a single mailto part, so several addresses must already be
        // joined in this string.
        Uri uri = Uri.fromParts("mailto", emails, null);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FileLogger.errorWithThrowable("SystemFunction", "toSendMail error", e);
            return false;
        }
    }
}
