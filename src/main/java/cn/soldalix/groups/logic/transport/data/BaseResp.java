package cn.soldalix.groups.logic.transport.data;

/**
 * 服务器响应基类: the envelope every reply carries, {"code":1,"msg":"..."}. code 1 means success;
 * msg is the server's text for the user.
 */
public class BaseResp {

    public static final int CODE_SUCCESS = 1;

    private int code;

    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
