/*
 * Wraps one PraiseInfo under the praise field, set through setPraise.
 */
package cn.soldalix.groups.logic.transport.data;

public class PraiseRequest {

    private PraiseInfo praise;

    public void setPraise(PraiseInfo praise) {
        this.praise = praise;
    }
}
