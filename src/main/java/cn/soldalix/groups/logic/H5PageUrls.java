/*
 * Builds the URLs of H5 report and app pages. Most methods fill a path-and-query format with
 * String.format and pass the result to UrlHelper.ApiUrls.buildUrl. appendParams instead builds a
 * report-detail URL by hand from the host URL, parameters chosen by app type, the current user id,
 * and every non-null field of a TableItemParams read by reflection. Several methods put the
 * current user's phone from UserInfo into the tokenId slot, and buildClientUrl also adds the app's
 * client id.
 */
package cn.soldalix.groups.logic;

import android.content.Context;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.api.CommonH5TableApi;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * One shared instance, created when getInstance first loads SingletonHolder; the private
 * constructor blocks creating others.
 */
public class H5PageUrls implements CommonH5TableApi {

    public static class SingletonHolder {
        private static final H5PageUrls instance = new H5PageUrls();
    }

    private H5PageUrls() {
    }

    public static H5PageUrls getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * %1$s fills both the path segment and appType, so appType must be the first argument.
     */
    public static String reportUrlFormat =
            "/html5/pages/%1$s/report?appType=%1$s&groupId=%2$s&startDate=%3$s&endDate=%4$s&templetType=%5$s&timeType=%6$s&tokenId=%7$s&clientId=%8$s";

    public static String appCreateUrlFormat = "/html5/pages/%1$s/appCreate?schoolId=%2$s&isEducation=%3$s";

    /**
     * @param args 0->appType 1->groupId 2->startDate 3->endDate 4->templetType 5->timeType 6->tokenId 7->clientId
     */
    public static String buildReportUrl(String... args) {
        // Each element of args becomes one format argument, in order. Fewer than eight makes
        // String.format throw MissingFormatArgumentException; extra ones are ignored.
        String urlFormat = String.format(reportUrlFormat, Arrays.asList(args).toArray());
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public String reportSetupUrlFormat = "/html5/pages/report/setup?groupId=%1$s&appType=%2$s&clientId=%3$s&tokenId=%4$s";

    /**
     * 定制应用
     */
    public String appSetupUrlFormat = "/html5/pages/app/setup?groupId=%1$s&appType=%2$s&clientId=%3$s&tokenId=%4$s";

    /**
     * 报表配置的集合
     */
    public String reportSetupListUrlFormat = "/html5/pages/report/setup/list?groupId=%1$s&appType=%2$s&clientId=%3$s&tokenId=%4$s";

    public String buildTokenUrl(Context context, String format, String groupId) {
        // The format receives groupId and then the user's phone, so its placeholders must take
        // them in that order.
        String urlFormat = String.format(format, groupId, UserInfo.getInstance().getPhone());
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public String buildClientUrl(Context context, String format, String args, String arg) {
        // Fills four placeholders in this order: args, arg, client id, phone. That matches
        // groupId, appType, clientId and tokenId in the three setup formats. Example:
        // appSetupUrlFormat with "g1" and "7" gives
        // "/html5/pages/app/setup?groupId=g1&appType=7&clientId=" plus the client id and
        // "&tokenId=" plus the phone.
        String urlFormat = String.format(format, args, arg, MGApp.getClientId(context), UserInfo.getInstance().getPhone());
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public String buildFormattedUrl(Context context, String format, String chartModel, String templetType, String templetRole, String valueType, String type, String groupId, String startDate, String endDate, String activeTab) {
        String urlFormat = String.format(format, chartModel, templetType, templetRole, valueType, type, groupId, startDate, endDate, activeTab);
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public String buildDetailUrl(String appType, String userId, String evId) {
        String urlFormat = String.format("/html5/pages/%1$s/detail?userId=%2$s&evId=%3$s", appType, userId, evId);
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public String buildReportChartDetailUrl(String groupId, String reportType, String queryType, String startDate, String endDate, String level, String type, String tokenId, String clientId) {
        // The arguments are reordered to fit reportChartDetailUrlFormat. type fills %1$s, groupId
        // fills %2$s, then come the dates, reportType, queryType, level, tokenId and clientId.
        String urlFormat = String.format(reportChartDetailUrlFormat, type, groupId, startDate, endDate, reportType, queryType, level, tokenId, clientId);
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    /**
     * Built on the Weixin base URL with the user's phone as tokenId, isAuto=1 and the user id;
     * appIds is appended unchanged as the redirectUri value.
     */
    public String buildSkipPageUrl(String appIds) {
        StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
        builder.append(UrlHelper.ApiUrls.getWeixinUrl());
        builder.append("skipPage?");
        builder.append("tokenId=");
        builder.append(UserInfo.getInstance().getPhone());
        builder.append("&");
        builder.append("isAuto=1");
        builder.append("&");
        builder.append("userId=");
        builder.append(UserInfo.getInstance().getUserId());
        builder.append("&");
        builder.append("redirectUri=");
        builder.append(appIds);
        return builder.build();
    }


    /**
     * Appends "&name=value" for each field declared directly on the runtime class of the params,
     * using the value's string form. Null fields and serialVersionUID are skipped, and a field
     * that cannot be read has its stack trace printed and is skipped. getDeclaredFields returns
     * fields in no particular order, so the parameter order can vary.
     */
    private void appendExtraFields(StringBuilder sb, TableResp.TableData.TableItem.TableItemParams tableItemParams) {
        Field[] fields = tableItemParams.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                String name = field.getName();
                Object obj = field.get(tableItemParams);
                if (null == obj) {
                    continue;
                }
                if ("serialVersionUID".equals(name)) {
                    continue;
                }
                sb.append("&");
                sb.append(name);
                sb.append("=");
                sb.append(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构造请求的Url
     *
     * @param sb
     * @param name
     * @param value
     */
    private void appendParam(StringBuilder sb, String name, String value) {
        // Adds '&' unless the builder ends with '?', so the first parameter after '?' gets no
        // separator. Example: "detail/9?" plus startDate gives "detail/9?startDate=x", and endDate
        // then adds "&endDate=y".
        if (sb.lastIndexOf("?") != sb.length() - 1) {
            sb.append("&");
        }
        sb.append(name);
        sb.append("=");
        sb.append(value);
    }

    /**
     * Appends the text with no separator check; appendParams uses it to add the '?'.
     */
    protected void appendRaw(StringBuilder sb, String value) {
        sb.append(value);
    }

    /**
     * 填入额外的参数字段
     *
     * @param sb        装载字段的载体
     * @param appType   应用类型
     */
    private void appendUserAndAppType(StringBuilder sb, String appType) {
        // Same separator rule as appendParam, then adds the current user id as fromUserId followed
        // by appType.
        if (sb.lastIndexOf("?") != sb.length() - 1) {
            sb.append("&");
        }
        sb.append("fromUserId");
        sb.append("=");
        sb.append(UserInfo.getInstance().getUserId());
        sb.append("&");
        sb.append("appType");
        sb.append("=");
        sb.append(appType);
    }

    @Override
    public String appendParams(String reportId, String appType, TableResp.TableData.TableItem.TableItemParams tableItemParams) {
        // Example for appType "1005" and reportId "9": the host plus
        // "/html5/pages/report/detail/9?startDate=...&endDate=...&timeType=...&fromUserId=...&appType=1005",
        // then the extra fields. "1142" gets the dates but no timeType. Any other appType skips
        // all three, so fromUserId follows '?' directly.
        StringBuilder sb = new StringBuilder();
        sb.append(UrlHelper.ApiUrls.getHostUrl());
        sb.append(String.format("/html5/pages/report/detail/%s", reportId));
        appendRaw(sb, "?");
        if ("1142".equals(appType)) {
            appendParam(sb, "startDate", tableItemParams.getStartDate());
            appendParam(sb, "endDate", tableItemParams.getEndDate());
        } else if ("1005".equals(appType)) {
            appendParam(sb, "startDate", tableItemParams.getStartDate());
            appendParam(sb, "endDate", tableItemParams.getEndDate());
            appendParam(sb, "timeType", tableItemParams.timeType);
        }
        appendUserAndAppType(sb, appType);
        appendExtraFields(sb, tableItemParams);
        return sb.toString();
    }

    public static String buildAppCreateUrl(String... args) {
        String urlFormat = String.format(appCreateUrlFormat, Arrays.asList(args).toArray());
        return UrlHelper.ApiUrls.buildUrl(urlFormat);
    }

    public static String appendQueryParam(String url, String key, String value) {
        // Returns url unchanged when it is empty or when key already occurs anywhere in it. The
        // check is a plain substring test, so key "id" counts as present in a url containing
        // "userId". Otherwise key=value is joined after '?' if the url has none yet, or after '&'
        // if it has one.
        if (StringUtils.isNotEmpty(url) && !url.contains(key)) {
            if (!url.contains("?")) {
                StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                builder.append(url);
                builder.append("?");
                builder.append(key);
                builder.append("=");
                builder.append(value);
                url = builder.build();
            } else {
                StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
                builder.append(url);
                builder.append("&");
                builder.append(key);
                builder.append("=");
                builder.append(value);
                url = builder.build();
            }
        }
        return url;
    }

    /**
     * 应用报表查看详情URL地址及参数格式
     */
    public String reportChartUrlFormat = "/html5/pages/report/chart/%1$s?groupId=%1$s&fromUserId=%2$s&startDate=%3$s&endDate=%4$s&timeType=%5$s&templetId=%6$s&appType=%7$s&tokenId=%8$s&clientId=%9$s";

    /**
     * %1$s fills both the path segment and type=, and %2$s fills both the path and groupId=;
     * version=2 and noTempletReport=1 are always included.
     */
    public String reportChartDetailUrlFormat = "/html5/pages/%1$s/report/chart/%2$s?groupId=%2$s&type=%1$s&startDate=%3$s&endDate=%4$s&reportType=%5$s&queryType=%6$s&level=%7$s&version=2&noTempletReport=1&tokenId=%8$s&clientId=%9$s";
}
