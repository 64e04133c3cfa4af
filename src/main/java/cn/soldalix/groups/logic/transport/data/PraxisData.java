/*
 * Response carrying one Praxis with an id, description, remark and a list of untyped items.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraxisData extends BaseResp {

    private Praxis praxis;

    public static class Praxis {
        private Long id;
        private String describe;
        private String remark;

        /**
         * Gson fills Object elements with its generic maps, lists, strings and numbers.
         */
        private List<Object> datas;
    }
}
