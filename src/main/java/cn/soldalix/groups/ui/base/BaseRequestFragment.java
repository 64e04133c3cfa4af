package cn.soldalix.groups.ui.base;

import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;

/**
 * A screen with a title bar that sends requests for the signed-in user: its replies come back to
 * onResponse through a listener that does not keep the screen alive.
 */
public abstract class BaseRequestFragment extends TitleBarFragment {

    /** The signed-in user on this device. */
    protected String getLocalId() {
        return getCurrentUserId();
    }

    /** A listener that hands replies to this screen while it exists. */
    protected Response.ResponseListener getResponseListener() {
        return new WeakRefResponseListener<BaseRequestFragment>(this);
    }
}
