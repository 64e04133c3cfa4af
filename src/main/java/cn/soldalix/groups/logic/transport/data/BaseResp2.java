/*
 * Standalone response envelope with status code, message, optional sub-code and command, parsed
 * with the shared Gson instance.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;

public class BaseResp2 {
    /**
     * Success value of code.
     */
    public static final int CODE_SUCCESS = 1;
     /** 1成功 */
    public int code;

    public String msg;

    /**
     * Boxed, so it stays null when absent.
     */
    public Integer sub_code;

    public Integer cmd;

    public static BaseResp2 parseJson(String jsonString) {
        return GsonUtil.getGson().fromJson(jsonString, BaseResp2.class);
    }
}
