/*
 * Publishes a cloud print job using BaseContentFragment's hooks for layout, title and flags.
 * buildMessage adds a printer id and a copy count to the message the base class builds. The
 * printer is chosen in PrintAbleListFragment, opened with request code 1; its JSON result is
 * parsed into selectedPrint and its name is shown. buildMessage checks the printer, then a
 * positive count, then runs the base build, then requires at least one attached media. Each failed
 * check here shows a toast and returns null.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PrintListData;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 发布 云打印
 */
@FragmentName("PublishCloudPrintFragment")
public class PublishCloudPrintFragment extends BaseContentFragment {

    private TextView printItemText;
    private EditText countEdit;

    /**
     * Null until a printer is picked; buildMessage refuses to build without it.
     */
    private PrintListData.PrintDevice selectedPrint;

    /**
     * 获取资源id
     *
     * @return 资源id
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.publish_cloud_print;
    }

    /**
     * 获取标题资源id
     *
     * @return 标题资源id
     */
    @Override
    protected int getTitleRes() {
        return R.string.cloud_print_title;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * 是否显示章节信息
     */
    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected Message buildMessage(boolean saveToLocal) {
        if (selectedPrint == null) {
            showShortToast(getString(R.string.please_select_fmt, getString(R.string.cloud_print_item_title)));
            return null;
        }
        String text = countEdit.getText().toString().trim();
        if (StringUtils.isEmpty(text)) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.cloud_print_count)));
            return null;
        }
        int copyCount;
        try {
            // Non-numeric or overflowing text such as "abc" or "99999999999" throws and becomes 0,
            // so it is rejected by the same check as "0"; "3" gives 3 copies.
            copyCount = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            copyCount = 0;
        }
        if (copyCount <= 0) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.cloud_print_count)));
            return null;
        }
        // The base build runs only after the printer and count pass, so its own checks come after
        // these.
        Message message = super.buildMessage(saveToLocal);
        if (message == null) {
            return null;
        }

        List<Media> media = message.getMedias();
        // The base message can be valid without attachments, but a print job needs at least one
        // file.
        if (media == null || media.isEmpty()) {
            showShortToast(R.string.please_colud_print_file);
            return null;
        }
        Message.PrinterCopy pc = new Message.PrinterCopy();
        pc.setPrinterId(selectedPrint.getId());
        // The count was parsed and checked to be positive above.
        pc.setCopyCount(copyCount);
        // The printer id and copy count travel as a JSON string in the message's msgJson.
        message.setMsgJson(pc.toJsonString());
        return message;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.bindRightAlignedClickItem(view, R.id.print_item, R.string.cloud_print_item_title, this);
        printItemText = UIAction.setValueHintRes(view.findViewById(R.id.print_item), R.string.hint_should);

        View countItem = view.findViewById(R.id.print_count_item);
        ((TextView) countItem.findViewById(R.id.key)).setText(R.string.cloud_print_count);
        countEdit = (EditText) countItem.findViewById(R.id.value);
        // The numeric keyboard limits input to digits; parsing still guards against empty or
        // overflowing text.
        countEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        countEdit.setHint(R.string.hint_should);

        //隐藏不用的视图
        view.findViewById(R.id.face).setVisibility(View.GONE);
        // Hides the face, mention, tag, voice input and record controls that this screen does not
        // use.
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.voice_input).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.print_item) {
            Intent intent = PrintAbleListFragment.newIntent(getActivity(), groupNumber);
            // Request code 1 is the one onActivityResult handles as a printer choice.
            startActivityForResult(intent, 1);
        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go straight to the base class for any request code.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 1) {
            String jsonText = data.getStringExtra("text");
            // Missing or unparsable JSON keeps the previous printer selection.
            if (StringUtils.isEmpty(jsonText)) {
                return;
            }
            PrintListData.PrintDevice device = PrintListData.PrintDevice.fromJson(jsonText);
            if (device == null) {
                return;
            }
            selectedPrint = device;
            printItemText.setText(StringUtils.nullToEmpty(selectedPrint.getName()));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
