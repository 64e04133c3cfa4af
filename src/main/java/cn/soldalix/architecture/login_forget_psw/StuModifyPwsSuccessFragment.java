/*
 * Shows the password-changed screen; its single button closes it. newIntent puts the user name
 * under "text" and sets the "info" flag. onCreate reads "text" from the fragment arguments into a
 * local.
 */
package cn.soldalix.architecture.login_forget_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 忘记密码 --- 修改密码成功
 */
@FragmentName("StuModifyPwsSuccessFragment")
public class StuModifyPwsSuccessFragment extends TitleBarFragment {


    /**
     * The extras are placed on the hosting intent, not on the fragment's arguments bundle.
     */
    public static Intent newIntent(Context context, String userName) {
        Intent intent = TitleBarFragment.newNormalIntent(context, StuModifyPwsSuccessFragment.class);
        intent.putExtra("text", userName);
        intent.putExtra("info", true);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // A tap on btn finishes the current screen; every other click goes to the base class.
        if (v.getId() == R.id.btn) {
            finishCurrent();
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String userName = bundle.getString("text");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from the success string, and btn is wired to onClick.
        UIAction.setTitleRes(this, R.string.success);
        view.findViewById(R.id.btn).setOnClickListener(this);
    }

    @Override
    protected int popFragment() {
        return R.layout.sut_modify_success;
    }
}
