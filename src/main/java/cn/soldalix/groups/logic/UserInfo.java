/*
 * Holds the signed-in user's profile as one shared object: getInstance creates it lazily, and
 * unparcelling replaces it, because the parcel constructor stores the new object as the instance.
 * The avatar getters prefer a URL or URI held by UrlHolder over the stored one, and the two host
 * getters delegate to ApiUrls. Only the thirteen string fields cross a parcel; the role fields and
 * the public flags do not.
 */
package cn.soldalix.groups.logic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 用户信息，用于保存当前用户信息
 *
 */
public class UserInfo implements Parcelable {

	private static UserInfo instance;
	
	/**
	 * Public flag; resetChanged, clearChanged and clearChangedWith each only set it to false.
	 */
	public boolean changed;
	
	public boolean pending;
	
	/**
	 * A guest may only look: screens stop before acting for one. Set with the user.
	 */
	public boolean isGuest;
	
	/**
	 * 用户ID
	 */
	private String userId;
	
	/**
	 * 用户姓名
	 */
	private String userName;
	
	/**
	 * 用户手机号
	 */
	private String phone;
	
	/**
	 * 用户邮箱
	 */
	private String email;
	
	/**
	 * 学校
	 */
	private String school;

	/**
	 * 用户头像URL
	 */
	private String avatarUrl;

	/**
	 * Derived from avatarUrl by parseAvatarUri and never set directly.
	 */
	private Uri avatarUri;
	
	/**
	 * 签名
	 */
	private String signature;
	
	private String bindCode;
	
	private String qrCode;
	
	private String remarkText;
	
	/**
	 * 别名
	 */
	private String alias;
	
	private String departmentName;
	
	/** 角色类型码 */
	private String roleType;
	
	/** 角色名称 */
	private String roleName;
	
	private String linkColor;
	
	/**
	 * The private constructors leave getInstance and the parcel Creator as the only ways to obtain
	 * an object.
	 */
	private UserInfo() {
		// DO NOTHING
	}
	
	/**
	 * Construct
	 * @param source parcel to read from
	 */
	private UserInfo(Parcel source) {
		readFromParcel(source);
		// Every object created from a parcel becomes the instance getInstance returns, replacing
		// any earlier one.
		instance = this;
	}
	
	public static UserInfo getInstance() {
		if (instance == null) {
			synchronized (UserInfo.class) {
				if (instance == null) {
					instance = new UserInfo();
				}
			}
		}
		return instance;
	}

	public void resetChanged() {
		this.changed = false;
	}
	
	/**
	 * Must read the thirteen strings in the order writeToParcel writes them; avatarUri is not
	 * parcelled but rebuilt from avatarUrl right after it is read.
	 */
	protected void readFromParcel(Parcel in) {
		this.userId = in.readString();
		this.userName = in.readString();
		this.phone = in.readString();
		this.email = in.readString();
		this.avatarUrl = in.readString();
		parseAvatarUri();
		this.signature = in.readString();
		this.alias = in.readString();
		this.departmentName = in.readString();
		this.school = in.readString();
		this.linkColor = in.readString();
		this.bindCode = in.readString();
		this.qrCode = in.readString();
		this.remarkText = in.readString();
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getSignature() {
		return signature;
	}

	/**
	 * The app's own API host: the business server, else the configured host.
	 */
	public String getApiHost() {
		return cn.soldalix.groups.logic.endpoint.ApiUrls.getBaseUrl();
	}

	/**
	 * The host the app's H5 pages come from: the configured host.
	 */
	public String getH5Host() {
		return cn.soldalix.groups.logic.endpoint.ApiUrls.getHostUrl();
	}
	
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getLinkColor() {
		return linkColor;
	}

	public void setLinkColor(String linkColor) {
		this.linkColor = linkColor;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getAvatarUrl() {
		// A non-empty URL from UrlHolder overrides the stored avatarUrl, so this may differ from
		// the value last passed to setAvatarUrl.
		final String dl = UrlHolder.getInstance().getUrl();
		if (!StringUtils.isEmpty(dl)) {
			return dl;
		} else {
			return this.avatarUrl;
		}
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		parseAvatarUri();
	}

	/**
	 * Keeps avatarUri in step with avatarUrl: an empty URL or a parse failure leaves it null.
	 */
	private void parseAvatarUri() {
		if (!StringUtils.isEmpty(this.avatarUrl)) {
			try {
				this.avatarUri = Uri.parse(this.avatarUrl);
			} catch (Exception ignored) {
				this.avatarUri = null;
            }
		} else {
			this.avatarUri = null;
		}
	}

	public Uri getAvatarUri() {
		Uri uri = null;
		// Falls back to the stored avatarUri only when UrlHolder's URI is null.
		final Uri dl = UrlHolder.getInstance().getUri();
		if (dl != null) {
			uri = dl;
		}
		if (uri != null) {
			return uri;
		} else {
			return this.avatarUri;
		}
	}
		
	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	
	public String getQrCode() {
		return qrCode;
	}
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}
	
	public String getRoleName() {
		return roleName;
	}
	
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	
	public String getRoleType() {
		return roleType;
	}
	
	public void setBindCode(String bindCode) {
		this.bindCode = bindCode;
	}
	
	public String getBindCode() {
		return this.bindCode;
	}
	
	public void setRemarkText(String remarkText) {
		this.remarkText = remarkText;
	}

	public String getPhone() {
		return phone;
	}

	/** The tokenId the web pages take: the user's phone, as the other page links send it. */
	public String getToken() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSchool() {
		return school;
	}

	public void setSchool(String school) {
		this.school = school;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the read order in readFromParcel; a new field must take the same
		// position in both.
		dest.writeString(this.userId);
		dest.writeString(this.userName);
		dest.writeString(this.phone);
		dest.writeString(this.email);
		dest.writeString(this.avatarUrl);
		dest.writeString(this.signature);
		dest.writeString(this.alias);
		dest.writeString(this.departmentName);
		dest.writeString(this.school);
		dest.writeString(this.linkColor);
		dest.writeString(this.bindCode);
		dest.writeString(this.qrCode);
		dest.writeString(this.remarkText);
	}

	public String getDepartmentName() {
		return departmentName;
	}
	
	public int resolveLinkColor(Context context) {
		// An empty linkColor uses the link_text color resource; otherwise the string goes to
		// Color.parseColor, so "#FF0000" gives red and a string it cannot parse throws
		// IllegalArgumentException.
		return StringUtils.isEmpty(linkColor) ? context.getResources().getColor(R.color.link_text) : Color.parseColor(linkColor);
	}

	public void clearChangedWith(String s) {
		this.changed = false;
	}

	public void clearChanged() {
		this.changed = false;
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	public static boolean isGuest() {
		// Reads the flag from the shared instance, creating it if needed; a fresh instance reports
		// false.
		return getInstance().isGuest;
	}

	public static boolean isDefaultFlagEnabled() {
		return isDefaultFlag();
	}

	public static boolean isDefaultFlag() {
		// Always false, so isDefaultFlagEnabled is false as well.
		return false;
	}
}
