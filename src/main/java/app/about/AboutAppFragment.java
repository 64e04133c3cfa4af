package app.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries.AppEntry;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

/**
 * Read-only "about" page of an app entry of a group: the app's name as title and the stored
 * description of the entry with that name (or that category name).
 */
@FragmentName("AboutAppFragment")
public class AboutAppFragment extends TitleBarFragment {

    private TextView contentView;

    @SimpleAutowire("app_name")
    String appName;

    @SimpleAutowire("group_number")
    String groupNumber;

    public static Intent newIntent(Context context, String appName, String groupNumber) {
        Intent intent = newNormalIntent(context, AboutAppFragment.class);
        ArgumentInjector.injectIntent(intent, AboutAppFragment.class, appName, groupNumber);
        return intent;
    }

    @Override
    protected int popFragment() {
        return R.layout.group_desc;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String desc = null;
        for (AppEntry entry : AppEntry.queryAll(getActivity(), getCurrentUserId())) {
            if (StringUtils.isEqual(appName, entry.getName()) || StringUtils.isEqual(appName, entry.getAppCaName())) {
                desc = !StringUtils.isEmpty(entry.getDesc()) ? entry.getDesc() : entry.getInfo();
                break;
            }
        }
        contentView.setText(StringUtils.nullToEmpty(desc));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(appName));
        contentView = (TextView) view.findViewById(R.id.key);
    }
}
