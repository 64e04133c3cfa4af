/*
 * Collects app-wide constants as implicitly public static final fields: string flags, a page size
 * of 20, avatar output size, cover-image aspect ratios, and nested interfaces that group integer
 * codes for order, toggle, selection, role and notification values.
 */
package cn.soldalix.groups.logic;

import android.support.annotation.Keep;

/**
 * 常量定义
 * 
 */
@Keep
public interface Constants {

	String MESSAGE_IS_PRIVATE = "1";
	
	String MESSAGE_REDO = "redo";
	
	int PAGE_COUNT = 20;
	
	interface OrderState {
		Integer FIRST = 1;
		Integer SECOND = 2;
 	}
	
	interface ToggleState {
		Integer ENABLED = 1;
		Integer DISABLED = 0;
	}
	
	/**
	 * 选择模式
	 */
	interface SelectionMode {
		/**
		 * 未选择
		 */
		Integer NONE = 0;
		/**
		 * 单选
		 */
		Integer SINGLE = 1;
		/**
		 * 多选
		 */
		Integer MULTIPLE = 2;
 	}

	/** Chat types: "1" a private chat, "2" a group chat. */
	interface ChatTypes {
	}

	interface NotifyType {
		/** 练习 */
		Integer PRAXIS = 1047;
	}

	/** 群内角色：1 管理员，0 普通成员 */
	interface Role {
		Integer MEMBER = 0;
		Integer MANAGER = 1;
	}

	interface ToggleFlag {
		/**
		 * 开启
		 */
		Integer ENABLED = 1;
		/**
		 * 关闭
		 */
		Integer DISABLED = 0;
	}

	int AVATAR_OUT_WIDTH = 640;
	
	int AVATAR_OUT_HEIGHT = 640;

	int DEFAULT_STAR_NUMBER = 5;
	
	float COMMEND_TEMPLATE_HEIGHT_SCALE = 0.6f;
	
	/** 联系人群发用户信息: ID */
	String CONTACT_STUFF_USER_ID = "0";
	
	/** 联系人群发用户信息: 头像 */
	String CONTACT_STUFF_USER_AVATAR = "f0dbvdof0rnrbhjffb23qif6";

	interface PathProvider {
	}

	/**
	 * 标识接口
	 */
	interface MarkerInterface {
	}
	
	/** 主页封面图预置比例-宽 */
	int SHOW_COVER_PAGE_ASPECT_X = 16;
	
	/** 主页封面图预置比例-高 */
	int SHOW_COVER_PAGE_ASPECT_Y = 10;

	/** 主页封面图剪切比例-宽 */
	int CROP_COVER_PAGE_ASPECT_X = 64;
	
	/** 主页封面图剪切比例-高 */
	int CROP_COVER_PAGE_ASPECT_Y = 45;
	
	String CODE_AUTOMATIC_PUSH = "101";

	/**
	 * Unlike the other fields this is not a compile-time constant: it is computed by a method call
	 * once, when the interface is first initialized, and keeps that value afterwards.
	 */
	String PRAXIS_CLASS_PATH = UrlHelper.ApiUrls.getPraxisCssUrl();
}
