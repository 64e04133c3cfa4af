/*
 * Shows the record of a scanned QR result, passed as JSON in the "text" argument. onCreate parses
 * it and closes the page when the text, the parsed data or its record is missing. onViewCreated
 * binds the views and sets the title, and onActivityCreated runs afterwards to fill in the avatar,
 * name and message, so the views are always bound before they are filled.
 */
package cn.soldalix.architecture.scancode;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ScreenLoginData;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

/**
 * QrCode扫描显示结果
 */
@FragmentName("ScanResultFragment")
public class ScanResultFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays null whenever parsing failed. Each later lifecycle step checks it and does nothing in
     * that case.
     */
    private ScreenLoginData.ScreenRecord mResult;
    private ImageView mIconView;
    private TextView mNameView;
    private TextView mNumberView;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qr_code_detail, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        String text = bundle.getString("text");
        // Each of the three missing cases closes the page and stops before mResult is set.
        if (StringUtil.isEmpty(text)) {
            finishCurrent();
            return;
        }

        ScreenLoginData data = ScreenLoginData.parseJson(text);
        if (data == null) {
            finishCurrent();
            return;
        }

        ScreenLoginData.ScreenRecord tempRecord = data.getRecord();
        if (tempRecord == null) {
            finishCurrent();
            return;
        }

        mResult = tempRecord;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mResult == null) {
            return;
        }
        // The name and message views are hidden when their text is empty, rather than shown blank.
        ImageLoaderUtils.displayAvatar(mIconView, mResult.getUserAvatar());
        if (!StringUtil.isEmpty(mResult.getUserName())) {
            mNameView.setVisibility(View.VISIBLE);
            mNameView.setText(StringUtil.safeString(mResult.getUserName()));
        } else {
            mNameView.setVisibility(View.GONE);
        }
        if (!StringUtil.isEmpty(mResult.getMessage())) {
            mNumberView.setVisibility(View.VISIBLE);
            mNumberView.setText(StringUtil.safeString(mResult.getMessage()));
        } else {
            mNumberView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The title is set only when a record was parsed, so a failed parse leaves the default
        // title.
        if (mResult != null) {
            UIAction.setTitleText(this, StringUtil.safeString(mResult.getTitle()));
        }

        mIconView = (ImageView) view.findViewById(R.id.icon);
        mNameView = (TextView) view.findViewById(R.id.name);
        mNumberView = (TextView) view.findViewById(R.id.number);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }
}
