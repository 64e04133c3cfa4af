package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message forwarded or shared into one or more groups. It is sent as a Message, with the
 * forward's own keys (link, target groups, source message) added.
 */
public class ForwardMessage extends Message {
    private String shareFlag;
    private String randomId;
    private Long sourceMsgId;
    private List<MsgTime> msgTimes;

    public void setShareFlag(String shareFlag) {
        this.shareFlag = shareFlag;
    }

    public void setRandomId(String randomId) {
        this.randomId = randomId;
    }

    public void setSourceMsgId(Long sourceMsgId) {
        this.sourceMsgId = sourceMsgId;
    }

    public void setMsgTimes(List<MsgTime> msgTimes) {
        this.msgTimes = msgTimes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The target group ids, stored in the message's own id list.
     */
    public void setGroupIds(String[] groupIds) {
        setGroupIds(groupIds == null ? null : new ArrayList<String>(Arrays.asList(groupIds)));
    }

    /**
     * The target group numbers, sent as one comma-separated value in the message's groupNumbers.
     */
    public void setGroupNumbers(String[] groupNumbers) {
        if (groupNumbers == null) {
            setGroupNumbers((String) null);
            return;
        }
        StringBuilder joined = new StringBuilder();
        for (String number : groupNumbers) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(number);
        }
        setGroupNumbers(joined.toString());
    }
}
