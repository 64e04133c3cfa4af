/*
 * Builds the addresses the app requests from. Three host bases are fixed when the class loads,
 * each replaced by a system property or environment variable when one is set. URL helpers prefer
 * per-user bases from UserInfo: getSignature for buildUrl and getBaseUrl, and getAvatarUrl for the
 * file helpers, with the MGApp region or the built-in hosts as fallback. Constants such as fileUrl
 * and uploadUrl are joined from hostUrl once during static initialization. A later setHostUrl
 * therefore changes only the methods that read hostUrl on each call.
 */
package cn.soldalix.groups.logic.endpoint;

import android.net.Uri;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtil;

public class ApiUrls {

    /**
     * The server address setting, read once when this class loads: the system property
     * "app.server.url", else the environment variable APP_SERVER_URL (e.g. http://127.0.0.1:8089).
     * When set, it replaces all three hosts below; when unset, the built-in hosts stay.
     */
    public static final String SERVER_URL_PROPERTY = "app.server.url";

    /**
     * Static fields initialize in source order, so hostUrl is set here before the constants below
     * read it through getHostUrl.
     */
    public static String hostUrl=serverSetting("https://m.campus-app.example");
    public static String authBaseUrl=serverSetting("https://m.edu-portal.example")+"/auth/";
    public static String openApiUrl=serverSetting("https://m.edu-portal.example")+"/openapi/";

    private static String serverSetting(String builtIn) {
        String url = System.getProperty(SERVER_URL_PROPERTY);
        if (url == null || url.trim().length() == 0) {
            url = System.getenv("APP_SERVER_URL");
        }
        if (url == null || url.trim().length() == 0) {
            return builtIn;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     *  认证地址
     */
	public static String getAuthUrl() {
		return authBaseUrl;
	}

    /**
     * 更改主机地址
     */
    public static synchronized void setHostUrl(String currentTag) {
        hostUrl = currentTag;
    }
    /**
     *  获取主机地址
     */
    public static synchronized String getHostUrl() {
        return hostUrl;
    }
    /**
     * 隐私协议地址
     */
    public static String getPrivacyUrl() {
        if (CommCheck.isGroupFeatureOn()) {
            return "https://www.campus-app.example/m/privacyzyd.html";
        }else {
            return "https://www.campus-app.example/m/privacy.html";
        }

    }
    /**
     *  认证 Json 地址
     */
	public static final String authJsonUrl = getHostUrl() + "/base/aas/auth.json";

	/**
	 *  用户协议
     * */
	public static final String agreementUrl=getHostUrl()+"/html5/register/vx_agreement.html";
	
	public static final String fileUrl = getHostUrl() + "/commons/file";
	
	private static final String uploadUrl = getHostUrl() + "/commons/file/upload.json";

    private static final String importDownloadUrl = getHostUrl() + "/business/resource/import/download/%1$s/%2$s";
	
	/**
	 * Chosen once at class load by the chat feature flag, unlike getPrivacyUrl, which reads its
	 * flag on every call; it holds a path with no host.
	 */
	public static final String yearbookUrl = CommCheck.isChatFeatureOn() ? "/weixin/#/growthPortfolio": "/business/yearbook/query";

	/**
	 * The base is the user's avatar URL, else the app region, else the built-in upload address; a
	 * non-empty base is joined with "/upload.json".
	 */
	public static String getUploadUrl() {
        String baseUrl = UserInfo.getInstance().getAvatarUrl();
        if (StringUtil.isEmpty(baseUrl)) {
            baseUrl = MGApp.getInstance().getRegion();
        }
        return StringUtil.isEmpty(baseUrl) ? uploadUrl : StringUtil.join(baseUrl, "/upload.json");
	}

	public static String getOpenApiUrl() {
		return openApiUrl;
	}

	private static Uri cachedUri;

	/**
	 * 是否与文件地址同一域名且路径前缀相同
	 */
	public static boolean isSameHost(String url) {
		if (StringUtil.isEmpty(url)) {
			return false;
		}

		Uri myUri = UserInfo.getInstance().getAvatarUri();
		// The lock and the second null check stop two threads from both parsing; if parsing
		// throws, cachedUri stays null and a later call tries again.
		if (myUri == null && cachedUri == null) {
			synchronized (ApiUrls.class) {
				if (cachedUri == null) {
					try {
						cachedUri = Uri.parse(ApiUrls.fileUrl);
					} catch (Exception e) {
					}
				}
			}
		}

		// Without the user's avatar Uri, the file server Uri is used instead.
		if (myUri == null) {
			myUri = cachedUri;
		}
		if (myUri == null) {
			return false;
		}

		try {
			Uri uri = Uri.parse(url);
			// Root domains must match and url's path must start with the base path; any
			// exception yields false.
			return StringUtil.equals(DomainUtils.getRootDomain(uri.getHost()), DomainUtils.getRootDomain(myUri.getHost())) && uri.getPath().startsWith(myUri.getPath());
		} catch (Exception e) {
		}
		return false;
	}

	public static String getIntroUrl(String code) {
        StringBuilders.ChainStringBuilder b = StringBuilders.newBuilder();
        b.append("http://h5.edu-portal.example/appintrod/#/?type=");
        b.append(code);
        return b.build();
    }

	/**
	 * 获取首页 Url
	 * @return Url
	 */
	public static String getHomeUrl() {
		return getWeixinUrl();
	}

	public static String getWeixinUrl() {
		StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
		builder.append(getBaseUrl());
		builder.append("/weixin/#");
		return builder.build();
	}

	/**
	 * 拼接基础地址与路径
	 * @param path 路径
	 * @return 完整url
	 */
	public static String buildUrl(String path) {
		String baseUrl = UserInfo.getInstance().getSignature();
		return StringUtil.join(StringUtil.isEmpty(baseUrl) ? getHostUrl() : baseUrl, path);
	}
	
	/**
	 * 格式化
	 */
	public static String formatUrl(String path,Object... objects){
		// The joined base and path form the whole format string, e.g. "/user/%1$s.json" with 7
		// gives base + "/user/7.json", so a '%' in the base is read as a placeholder too.
		return String.format(buildUrl(path), objects);
	}

	/**
	 * 获取下载地址
	 * @param webDir 服务器文件夹
	 * @param fileName 文件名称
	 * @return 下载url
	 */
	public static String getDownloadUrl(String webDir, String fileName) {
		// Either part empty yields "". A webDir starting with "http" (which covers "https") is
		// returned alone, ignoring fileName. Otherwise "exports" and "a.xls" give the load-time
		// host + "/business/resource/import/download/exports/a.xls".
		if (StringUtil.isEmpty(webDir) || StringUtil.isEmpty(fileName)) {
			return "";
		}

		if (webDir.startsWith("http")) {
			return webDir;
		}

		return String.format(importDownloadUrl, webDir, fileName);
	}

	public static String getBaseUrl() {
		String baseUrl = UserInfo.getInstance().getSignature();
		return StringUtil.isEmpty(baseUrl) ? getHostUrl() : baseUrl;
	}

	/**
	 * Empty input gives "" and an absolute URL passes through; otherwise "abc" becomes
	 * getFileBaseUrl() + "/abc?thumb".
	 */
	public static String getThumbUrl(String hash) {

		if (StringUtil.isEmpty(hash)) {
			return "";
		}

		if (hash.startsWith("http")) {
			return hash;
		}

		return String.format("%1$s/%2$s?thumb", getFileBaseUrl(), hash);
	}

	public static String getPraxisCssUrl() {
		// https 地址时改用 http 地址
		String baseUrl = getBaseUrl();
		if (baseUrl.startsWith("https://")) {
			baseUrl = baseUrl.replace("https", "http");
			if (!StringUtil.isEmpty(baseUrl)) {
				return StringUtil.join(baseUrl, "/css/praxis.css");
			}
		}
		return buildUrl("/css/praxis.css");
	}

	/**
	 * 获取带域名完整的Url
	 *
	 * @param url 相对于域名的 Url
	 * @return 完整的Url
	 */
	public static String getFullUrl(String url) {
		if (StringUtil.isEmpty(url)) {
			return "";
		}

		// 本身含有完整的Url
		if (url.startsWith("http") || url.startsWith("https")) {
			return url;
		}

		return StringUtil.join(getFileBaseUrl(), "/", url);
	}

	public static String getFileBaseUrl() {
		String baseUrl = UserInfo.getInstance().getAvatarUrl();

		if (StringUtil.isEmpty(baseUrl)) {
			baseUrl = MGApp.getInstance().getRegion();
		}

		return StringUtil.isEmpty(baseUrl) ? fileUrl : baseUrl;
	}

	/**
	 * Unlike getFileBaseUrl this skips the app region, falling back straight from the avatar URL
	 * to fileUrl.
	 */
	public static String getFileUrl(String path) {
		String baseUrl = UserInfo.getInstance().getAvatarUrl();

		return StringUtil.join(StringUtil.isEmpty(baseUrl) ? fileUrl : baseUrl, path);
	}

	/**
	 * The file-server addresses under the names some callers use, e.g. ApiUrls.Media.getFullUrl.
	 */
	public static class Media extends ApiUrls {
	}

	public static class FileUrls extends ApiUrls {
	}
}
