/*
 * Adds or removes a tinted overlay on an Activity's content view according to the user's eye-care
 * setting. showMask reads the setting from the user preferences cache and passes it to updateMask,
 * which can also be called directly with a known value. The overlay is found again by its fixed
 * view id, so repeated calls are idempotent: it is added only when missing and removed only when
 * present.
 */
package cn.soldalix.groups.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;

public class MaskManager {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile MaskManager instance;

    private MaskManager() {

    }

    public static MaskManager getInstance() {
        if (instance == null) {
            synchronized (MaskManager.class) {
                if (instance == null) {
                    instance = new MaskManager();
                }
            }
        }
        return instance;
    }

    public void showMask(Context context, String userId) {
        Boolean isEyeCare = UserPrefsCache.isEyeCare(context, userId);
        updateMask(context, userId, isEyeCare);
    }

    /**
     * 修改遮罩层
     * @param isEyeCare 当前是否是护眼模式
     */
    public void updateMask(Context context, String userId, final boolean isEyeCare) {
        // Only an Activity has a view tree to attach the overlay to; other contexts are ignored.
        if (context instanceof Activity) {
            ViewGroup decorView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (ViewUtil.isNull(decorView)) {
                return;
            }
            // 查看是否包含遮罩层
            View mask = decorView.findViewById(R.id.id_mask);
            if (ViewUtil.isNull(mask) && isEyeCare) {
                // 不包含，护眼模式为开时添加
                LinearLayout maskView = new LinearLayout(context);
                maskView.setId(R.id.id_mask);
                maskView.setBackgroundColor(context.getResources().getColor(R.color.eye_care_mode_mask));
                // Added as the last child so it draws above the existing content.
                decorView.addView(maskView);
            } else {
                if (ViewUtil.isNotNull(mask) && !isEyeCare) {
                    // 包含，护眼模式为关时移除
                    decorView.removeView(mask);
                }
            }
        }
    }
}
