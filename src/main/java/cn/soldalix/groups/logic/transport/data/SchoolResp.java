package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class SchoolResp extends BaseResp {
    public static class Item implements Serializable {
        private Long id;
        private String name;
        private String type;

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

    }
}
