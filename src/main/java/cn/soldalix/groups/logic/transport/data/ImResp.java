package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class ImResp extends BaseResp {
    public List<Faq> faqs;
    private Message messageInfo;

    public Message getMessageInfo() {
        return messageInfo;
    }

    public static class Faq implements Serializable {
        public Long id;
        public String title;
    }
}
