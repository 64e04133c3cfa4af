/*
 * Lets the user scan a tag code for a book passed in as JSON under the "text" argument, then hands
 * that book on to the next-step screen. A scan of at least 24 characters is stored as the book's
 * target code before moving on, while the title's right button moves on with the book unchanged.
 * Both paths parse the stored JSON again and pass along the inherited group id, number, name and
 * message type.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

/**
 * 标签码
 */
@FragmentName("ScanTagCodeFragment")
public class ScanTagCodeFragment extends ScanIsBnFragment {

    /**
     * Book JSON from the "text" argument, kept as a string and parsed again on each use.
     */
    private String scanText;

    @Override
    protected void handleScanResult(String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }

        // Codes shorter than 24 characters are rejected and the screen closes; a 20-character
        // scan, for example, shows the error toast and does not wait for another scan.
        if (text.length() < 24) {
            showShortToast(R.string.tag_code_error);
            finishCurrent();
            return;
        }

        // The book comes from the argument JSON, not from the scan, so an unparsable argument
        // silently drops the scan.
        BookData.Book book = BookData.Book.parseJson(scanText);
        if (book == null) {
            return;
        }
        book.setTargetCode(text);
        // 下一步
        Intent intent = NormalActivity.newBookNextStepIntent(getActivity(), book.toJsonString(), mGroupId, groupNumber, groupName, messageType);
        startActivityAndFinish(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.title_right_btn) {
            BookData.Book book = BookData.Book.parseJson(scanText);
            if (book == null) {
                return;
            }

            Intent intent = NormalActivity.newBookNextStepIntent(getActivity(), book.toJsonString(), mGroupId, groupNumber, groupName, messageType);
            startActivityAndFinish(intent);

        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty argument closes the screen, since both ways forward need this JSON.
        scanText = getArguments().getString("text");
        if (StringUtil.isEmpty(scanText)) {
            finishCurrent();
        }
    }

    @Override
    protected String getScanText() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_tag_code;
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        UIAction.setRightTitleButton(v, R.string.next_step, this);
        v.findViewById(R.id.title_right_img_btn).setVisibility(View.GONE);
    }
}
