package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.logic.model.Location;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.ViewLocationsFragment;

/**
 * 查看位置
 */
public class ViewLocations extends MGBaseFragmentActivity {

    /**
     * Construct a intent for {@link ViewLocations}
     *
     * @param context from
     * @param locations the locations to display
     * @return an intent sent to {@link ViewLocations}
     */
    public static Intent newIntent(Context context, Location[] locations) {
        // Readers must fetch the array under the same "locations" key.
        return new Intent(context, ViewLocations.class)
                .putExtra("locations", locations);
    }

    /**
     * 设置消息 extra
     *
     * @param intent The base intent
     * @param messageType message type
     * @param msgId message id
     * @param contactName contact person's name
     * @param time time
     * @return An intent with the message extras set
     */
    public static Intent putMessageExtras(Intent intent, String messageType, String msgId, String contactName, long time) {
        // Returns the same intent it was given, so it can be chained onto newIntent. "msg_id" is
        // the same key ViewMessage uses for the message id.
        return intent.putExtra("msg_id", msgId)
                .putExtra("contact_name", contactName)
                .putExtra("time", time)
                .putExtra("message_type", messageType);
    }

    /**
     * 从 Intent 里面获取 ViewLocationsFragment
     *
     * @param intent {@link ViewLocations} 的参数
     * @return {@link ViewLocationsFragment}
     */
    public static ViewLocationsFragment getFragment(Intent intent) {
        return getFragmentFromIntent(ViewLocationsFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        // The fragment is built from this activity's own launching intent, so extras set by the
        // static helpers above reach it.
        return getFragment(getIntent());
    }
}
