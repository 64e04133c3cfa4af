/*
 * Event carrying whether to show a picture; setShowPic returns this, so creating and setting the
 * event chain in one expression.
 */
package cn.soldalix.groups.logic.transport.data;

public class PurchaseStateEvent {

    private boolean isShowPic;

    public PurchaseStateEvent setShowPic(boolean isShowPic) {
        this.isShowPic = isShowPic;
        return this;
    }

    public boolean isShowPic() {
        return isShowPic;
    }

}
