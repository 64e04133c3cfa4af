/*
 * Lists per-category wiped amounts with a title and a type. categoryId has no getter, and
 * wipedAmount is boxed, so readers get null when the key is absent.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class WipePoolResp extends BaseResp {
    public static class WipePool {
        private Long categoryId;
        private String categoryName;
        private Double wipedAmount;

        public String getCategoryName() {
            return categoryName;
        }

        public Double getWipedAmount() {
            return wipedAmount;
        }
    }

    private List<WipePool> pools;
    private String title;
    private String type;

    public List<WipePool> getPools() {
        return pools;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}
