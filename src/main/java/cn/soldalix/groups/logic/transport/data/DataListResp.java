/*
 * Response body holding a list of generic data items, each with id, name, title, value, type,
 * extension, modify time and a selection marker.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DataListResp extends BaseResp {

    /**
     * Public as well as exposed by getDatas, so callers may replace or read the list either way.
     */
    public List<DataItem> datas;

    public List<DataItem> getDatas() {
        return datas;
    }

    /**
     * name, type and isSelect are public and writable; the other fields have getters only, so they
     * change only through reflection such as deserialization.
     */
    public static class DataItem {
        private String extension;
        private Long id;
        private String modifyTime;
        public String name;
        private String title;
        private String value;
        public String type;
        /**
         * Integer rather than int, so an absent value stays null and unboxing it without a check
         * throws NullPointerException.
         */
        public Integer isSelect;

        public String getExtension() {
            return extension;
        }

        public Long getId() {
            return id;
        }

        public String getModifyTime() {
            return modifyTime;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }
    }
}
