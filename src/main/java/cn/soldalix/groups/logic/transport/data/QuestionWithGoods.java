/*
 * Extends a question with a url and an untyped list of linked goods.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class QuestionWithGoods extends QuestionInfo {
    public String url;
    /**
     * 关联的商品
     */
    public List<Object> goods;
}
