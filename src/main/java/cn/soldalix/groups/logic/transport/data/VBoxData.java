/*
 * Response grouping terminals two ways, by box type and by position category, each group with a
 * name, a count and a TerminalInfo list.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class VBoxData extends BaseResp {
    public List<VBoxType> typeVBoxes;
    public List<PosCategory> posCategories;

    public static class VBoxType {
        public String type;
        public String typeName;
        /**
         * count arrives separately from the list; nothing here checks it against the list size.
         */
        public int count;
        public List<TerminalResp.TerminalInfo> vBoxes;
    }

    public static class PosCategory {
        public String categoryId;
        public String categoryName;
        public int count;
        public List<TerminalResp.TerminalInfo> vPos;
    }
}
