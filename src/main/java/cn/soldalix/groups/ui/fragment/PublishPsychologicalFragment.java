/*
 * Configures the publishing screen from BaseContentFragment for a mood diary entry by supplying
 * its own layout, title, hint and empty-content error text, and it turns chapter info on. After
 * the base class sets up the view, it restyles the psy_item row so its value text is right-aligned
 * and black, and it sets that row's key label. Message building is left entirely to the base
 * class.
 */
package cn.soldalix.groups.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 心情日记
 */
@SuppressWarnings("unused")
@FragmentName("PublishPsychologicalFragment")
public class PublishPsychologicalFragment extends BaseContentFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.psy_layout;
    }

    @Override
    protected int getTitleRes() {
        return R.string.psy_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.psy_title_hint_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.psy_hint;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }


    @Override
    protected Message buildMessage(boolean isSendDirect) {
        // Returns exactly what the base class builds for the same isSendDirect flag.
        return super.buildMessage(isSendDirect);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The row is looked up in the view passed in, so the layout returned by getLayoutRes must
        // contain psy_item with value and key children.
        View v = view.findViewById(R.id.psy_item);//心情
        final TextView valueView = ((TextView) v.findViewById(R.id.value));
        valueView.setGravity(Gravity.RIGHT);
        valueView.setText(R.string.psy_who);
        valueView.setTextColor(Color.BLACK);
        UIAction.setKeyTextRes(v, R.string.psy_to);
    }
}
