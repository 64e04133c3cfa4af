/*
 * Shows a class's send-word text and lets group managers change it. onCreate reads the group id
 * and number from the arguments, and onViewCreated binds the views, hiding the confirm button and
 * the empty placeholder. onActivityCreated then uses GroupMember.isManager to choose between an
 * editable box and read-only text, and fills whichever is shown from the locally stored GroupInfo2
 * row. The confirm button sends changed text through GroupManager with a weak-reference listener,
 * and onResponse closes the screen once the server accepts it. onActivityCreated depends on
 * onViewCreated having bound every view field first.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ContentQueries.GroupInfo2;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.CountEditTextView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ClassSendWordFragment")
public class ClassSendWordFragment extends BaseFragment implements View.OnClickListener {

    private String groupId;
    private String groupNumber;

    private View itemView;
    private CountEditTextView editView;
    private TextView textView;
    private ImageButton rightButton;
    private View emptyView;
    private TextView emptyTextView;
    private ImageView emptyIconView;
    private TextView emptyTipView;
    /**
     * Row loaded in onActivityCreated; getEx() holds the current send-word. While it is null, the
     * confirm click does nothing, and an unchanged edit is detected by comparing against it.
     */
    private GroupInfo2 localWord;
    /**
     * Holds the result of the manager check, not whether a word exists: true selects edit mode
     * with the confirm button, false selects read-only mode.
     */
    private boolean hasLocalWord;


    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.class_send_word, root, false);
    }

    @Override
    public void onResponse(Response response) {
        // A response can arrive after the fragment is detached, when getActivity() would be null,
        // so it is dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 263 is handled here. The progress shown at submit is dismissed; a
        // missing body or a code other than 1 shows the server message and keeps the screen open
        // so the user can retry.
        if (requestId == 263) {
            dismissProgress();
            GroupResp groupResp = (GroupResp) response.getData();
            if (groupResp == null || groupResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            finishCurrent();
        } else {
            super.onResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The current user id is passed as both user arguments. The confirm button is only made
        // visible on the manager branch, so non-managers keep the hidden state set in
        // onViewCreated.
        hasLocalWord = GroupMember.isManager(getActivity(), groupNumber, userId, userId);
        if (hasLocalWord) {
            editView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            editView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);

        }
        // Without a stored group row there is nothing to show or edit, so the screen closes before
        // any view is filled.
        localWord = GroupInfo2.findByNumber(getActivity(), GUris.gUri, groupNumber, userId);
        if (localWord == null) {
            finishCurrent();
            return;
        }
        if (hasLocalWord) {
            // A null stored word becomes "", and the cursor is placed after the existing text so
            // typing appends to it.
            editView.getEditText().setText(StringUtils.nullToEmpty(localWord.getEx()));
            editView.getEditText().setSelection(editView.getEditText().getText().length());
        } else {
            // In read-only mode a blank word swaps the text view for the empty placeholder, which
            // gets its text, tip and icon here.
            if (!StringUtils.isEmpty(localWord.getEx())) {
                textView.setText(StringUtils.nullToEmpty(localWord.getEx()));
                textView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyTextView.setText(getString(R.string.empty_word_text));
                emptyTipView.setText(getString(R.string.empty_word_tip));
                emptyIconView.setImageResource(R.drawable.ico_sendword);
            }
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            if (localWord == null) {
                return;
            }
            String sendWord = editView.getEditText().getText().toString();
            // Blank input is rejected with a toast and no request is sent.
            if (StringUtils.isEmpty(sendWord)) {
                showShortToast(R.string.please_input_class_send_word);
                return;
            }
            // Text equal to the stored word closes the screen without a network call.
            if (StringUtils.isEqual(sendWord, localWord.getEx())) {
                finishCurrent();
                return;
            }

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            // Long.parseLong throws NumberFormatException if group_id is missing or not numeric.
            // The listener holds the fragment weakly, and the result comes back through
            // onResponse.
            new GroupManager(getActivity().getApplicationContext()).updateClassSendWord(Long.parseLong(groupId), sendWord, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        this.groupId = data.getString("group_id");
        this.groupNumber = data.getString("group_number");
        data.getString("group_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.class_send_word);
        itemView = view.findViewById(R.id.item);
        // The shared item row from the layout is not used on this screen and stays hidden.
        itemView.setVisibility(View.GONE);
        TextView txtView = view.findViewById(R.id.value);

        editView = view.findViewById(R.id.edit);
        // The editor is capped at 100 bytes through setMaxByteLength, shown as a five-line box
        // with a hint.
        editView.setMaxByteLength(100);
        editView.setLines(5);
        editView.setHint(getString(R.string.class_send_word_hint));
        textView = view.findViewById(R.id.text);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        rightButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Hidden until onActivityCreated confirms the user is a manager.
        rightButton.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.empty_view);
        emptyTextView = view.findViewById(R.id.empty_text);
        emptyIconView = view.findViewById(R.id.empty_icon);
        emptyTipView = view.findViewById(R.id.empty_tip);
        emptyView.setVisibility(View.GONE);
    }
}
