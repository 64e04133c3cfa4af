/*
 * Response describing terminal devices. TerminalInfo records appear in fields for a single
 * terminal, a screen, a vBox and a vPos, and in lists of screens and terminals. Callers read the
 * field they need, and the others stay null unless set.
 */
package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 终端查询
 */
public class TerminalResp extends BaseResp {
    public TerminalInfo terminal;
    /**
     * screens is an ArrayList while terminals is a List, so only screens can be passed where an
     * ArrayList is required.
     */
    public ArrayList<TerminalInfo> screens;

    public List<TerminalInfo> terminals;

    public TerminalInfo screen;
    public TerminalInfo vBox;
    public TerminalInfo vPos;

    /**
     * Serializable device record. Almost all flags and codes are strings such as "1"/"2" or
     * "true"/"false", so compare them as text rather than as numbers or booleans.
     */
    public static class TerminalInfo implements Serializable {
        public String serialNumber;//":"12",
        public String type;//":"5",              //终端类型
        public String typeName;//":"智能宣传屏",
        public String modelType;//":"1",        //型号类型
        public String modelName;//":"51/65",
        public String residentPlaceName;//"轮椅体验区",//详情
        public String isAutoIp;//":"1",//是否自动获取IP 默认1 1是 2否
        public String dns1;//":"8.8.4.4",//首选DNS服务器
        public String dns2;//":"8.8.8.8",//备用DNS服务器
        public String ipAddress;//":"0.0.0.0",//ip地址
        public String netmask;//":"111.222.333.456",//子网掩码
        public String gateway;//":"0.0.0.0",//网关
        public String orientation;//":"1",       //横竖屏显示 1 横屏 2竖屏
        public String bluetooth;//":"1",        //蓝牙开关
        public String version;//":"3.4",        //版本
        public String code;//":"LR22RR233332",//设备编码//
        public String isFaceDetect;//":"1",//是否开启人脸检测功能1是 2否
        public String name;


        public Long placeId;//":45,
        public Long schoolId;//":716,             //学校id
        public String categoryId;//":"3005",    //商户id
        public String categoryName;//商户名称
        public String status;//": 2,            //状态 1 正常，2禁用， 3删除
        public String createTime;//":1521626289619,//
        public String modifyTime;//":1521626289619,//
        public String openDoorUser;//":"1,2,3",//给他人开门权限用户ID集合
        public String openDoorUserName;//":"张三,李四",//给他人开门权限用户昵称
        public String extension;//":"{}"
        public String uuid;//":"xx_xx_xx_xx",//终端唯一标识
        public String macAddress;//":"mac地址"
        public String isTakeMealModel;//":true//是否开启了取餐模式 false:关闭,true:开启
        public String attendanceTakePhoto;//":false//是否需要拍照 false:关闭,true:开启
        public String isOnline;//":true//是否在线

        public String isAttendance;//是否唯一允许考勤机,是：true,否：false
        public Long id;

        public TerminalInfo() {

        }
        /**
         * Builds a record with only the id set, leaving every other field null.
         */
        public TerminalInfo(Long id) {

            this.id = id;
        }

    }
}
