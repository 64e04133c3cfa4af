package cn.soldalix.groups.utils;

import android.view.View;

import cn.soldalix.groups.R;

/**
 * 快速点击（防抖）工具类
 *
 * 功能：
 * - 判断在间隔内是否快速连续点击（同一 View 的上一次点击距离现在小于等于间隔则视为快速）
 *
 * 说明：
 * - 使用 View 的 tag 存储上一次点击时间戳
 * - 需要 R.id.tag_click_ts 标签 ID 支持
 */
public class ClickThrottleUtil {

    /**
     * 判断给定 View 是否在间隔内发生快速点击
     *
     * 使用示例：
     * if (ClickThrottleUtil.isRapidClick(view, 600)) { return; }
     *
     * @param v 被点击的 View（必须非空，否则返回 false）
     * @param intervalMs 最小间隔（毫秒），不大于 0 时使用 1000
     * @return true 表示在间隔内快速点击；false 表示安全点击
     */
    public static boolean isRapidClick(View v, int intervalMs) {
        if (v == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        Object tag = v.getTag(R.id.tag_click_ts);
        boolean rapid = false;
        // 1. 若存在上次点击时间戳，则与当前时间做差
        if (tag != null) {
            // A non-Long tag under this key is left in place, so this view never counts as a rapid
            // click.
            if (!(tag instanceof Long)) {
                return false;
            }
            long last = (Long) tag;
            long diff = now - last;
            // The bound is inclusive: with 600 ms, a click exactly 600 ms later still counts as
            // rapid.
            int threshold = intervalMs > 0 ? intervalMs : 1000;
            rapid = diff <= threshold;
        }
        // 2. 更新本次点击时间戳（即便判定为快速点击也记录）
        v.setTag(R.id.tag_click_ts, now);
        return rapid;
    }
}
