/*
 * Shows a web page with disagree and agree buttons beneath it. Either button returns a boolean
 * under "result_operate_type" (true for agree, false for disagree) through the base result intent
 * and finishes the page. Any other click is left to the WebPageFragment handler. newIntent builds
 * the launch intent with the title, the URL and an "info" flag.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ViewUserAgreementFragment")
public class UserAgreementFragment extends WebPageFragment {


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, pageTitle);
        View disagree = view.findViewById(R.id.disagree_btn);
        // Both buttons share this fragment's onClick, which tells them apart by view id.
        disagree.setOnClickListener(this);
        View agree = view.findViewById(R.id.agree);
        agree.setOnClickListener(this);
        titleText.setTag(Boolean.TRUE);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.view_user_agreement_layout;
    }

    @Override
    public void onClick(View v) {
        // Both button cases overwrite this value, and the default case returns before it is read.
        boolean operateType = false;
        switch (v.getId()) {
        case R.id.disagree_btn:
            operateType = false;
            break;

        case R.id.agree:
            operateType = true;
            break;

        default:
            // Clicks that are not one of the two buttons keep the base page behaviour and return
            // no result.
            super.onClick(v);
            return;
        }
        setFullscreenFlag(operateType);
    }



    /**
     * Puts the choice into the base result intent and finishes, so the launching screen reads it
     * from the returned intent.
     */
    private void setFullscreenFlag(boolean operateType) {
        Intent intent = createResultIntent();
        intent.putExtra("result_operate_type", operateType);
        setResultAndFinish(intent);

    }


    /**
     * The page title and URL travel as the "page_title" and "page_url" extras.
     */
    public static Intent newIntent(Context context, String pageTitle, String address) {
        return NormalActivityIntents.createIntent(context, UserAgreementFragment.class)
                .putExtra("page_title", pageTitle)
                .putExtra("page_url", address)
                .putExtra("info", true);
    }
}
