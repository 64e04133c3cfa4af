/*
 * Builds a hand-over post for a group from four pickers and a text editor. onClick opens a post
 * list, a member picker for included people, a member picker for inheritors, or the local
 * condition picker, using request codes 0, 1 and 2 for the screens it starts. onActivityResult
 * reads each choice back from the JSON "text" extra into fields that buildMessage later validates
 * and packs into the message. The condition picker is filled from the category list requested in
 * onActivityCreated. The typed content is stored through AppPrefs on every build and read back
 * into the editor when the activity is created.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DiaryPost;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishHandOverFragment")
public class PublishHandOverFragment extends BaseContentFragment implements OptionPicker.OnOptionSelectedListener {

    private TextView postText;
    private TextView includingPeopleText;
    private TextView inheritorPeopleText;
    private TextView handOverConditionText;
    /**
     * Created lazily by getDialog and cleared in onDestroyView; use getDialog rather than the
     * field, since it also registers this fragment as the selection listener.
     */
    private OptionPicker dialog;
    private Context context;
    private FaceEditText contentEdit;
    private String groupId;
    private String messageType;
    /**
     * postName and postId are set together when a post comes back with request code 0. onClick
     * treats both null as no post chosen yet, and buildMessage copies them into the DiaryPost.
     */
    private String postName;
    private String postId;
    private CategoryRequestManager groupRelationService;
    /**
     * Filled by the pickers for request codes 1 and 2; either may stay null, which buildMessage
     * skips.
     */
    private ArrayList<GroupRelationInfo> includingPeople;
    private ArrayList<GroupRelationInfo> inheritorPeople;
    /**
     * The chosen hand-over condition. It is preset from the category whose name equals the
     * student_weight_2 string when the list arrives, then overwritten by each picker selection.
     */
    private String selectedId;
    private String selectedName;
    private View rootView;


    /**
     * Creates the picker on first use, bound to the current activity; because onDestroyView clears
     * the field, a recreated view gets a fresh picker.
     */
    private OptionPicker getDialog() {
        if (dialog == null) {
            dialog = new OptionPicker(getActivity());
            dialog.setOnOptionSelectedListener(this);
        }
        return dialog;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_hand_over_content_hint;
    }

    /**
     * Unchecked cast to whatever view type the caller assigns to, so a wrong type fails with
     * ClassCastException at the call site; needs rootView from onViewCreated.
     */
    public <T extends View> T findViewById2(int id) {
        return (T) rootView.findViewById(id);
    }

    /**
     * Registers this fragment as the click listener so the view reaches onClick; returns null
     * while rootView is unset, and the id must exist in the layout.
     */
    public View bindClickView(int id) {
        View view = null;
        if (rootView != null) {
            view = rootView.findViewById(id);
            view.setOnClickListener(this);
        }
        return view;
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.publish_hand_over;
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_hand_over_title;
    }

    /**
     * A field counts as edited once its text differs from its placeholder: the post line from
     * hint_should, the inheritor line from hint_optional and the condition line from
     * student_weight_2. Non-blank content also counts, so picking any condition whose text differs
     * from student_weight_2 already returns true.
     */
    @Override
    protected boolean hasContent() {
        String should = getString(R.string.hint_should);
        String optional = getString(R.string.hint_optional);
        String weight = getString(R.string.student_weight_2);
        return !should.equals(postText.getText().toString())
                || !optional.equals(inheritorPeopleText.getText().toString())
                || !weight.equals(handOverConditionText.getText().toString())
                || !contentEdit.getText().toString().trim().isEmpty();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // The id is stored as a string, e.g. id 5 becomes "5", for buildMessage to copy into the
        // DiaryPost.
        selectedName = item.getText().toString();
        selectedId = String.valueOf(item.getId());
        handOverConditionText.setText(selectedName);
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1280) {
            ArrayList<CategoryResp.Category> respData = ((CategoryResp) response.getData()).getCategorys();
            ArrayList<OptionPicker.OptionItem> items = new ArrayList<>();
            if (respData == null || respData.isEmpty()) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            } else {
                // If several categories match the student_weight_2 name, the last one wins.
                for (CategoryResp.Category category : respData) {
                    if (getString(R.string.student_weight_2).equals(category.getName())) {
                        selectedId = String.valueOf(category.getId());
                        selectedName = category.getName();
                    }
                }
                // Every category becomes a picker item, with the category id as the item id that
                // onOptionSelected reads back.
                for(CategoryResp.Category category : respData) {
                    items.add(OptionPicker.newItem(getDialog(), 0, category.getName(), category.getId()));
                }
                getDialog().setItems(items);
                return;
            }
        }
        super.onRequestResponse(response);
    }

    @Override
    protected Message buildMessage(boolean save) {
        String should = getString(R.string.hint_should);
        String optional = getString(R.string.hint_optional);
        if (should.equals(postText.getText().toString())) {
            showShortToast(getString(R.string.publish_hand_over_chose_post));
            return null;
        }
        if (optional.equals(includingPeopleText.getText().toString())
                && optional.equals(inheritorPeopleText.getText().toString())) {
            showShortToast(getString(R.string.publish_hand_over_must_chose_one));
            return null;
        }
        Message message = super.buildMessage(save);
        if (message == null) {
            return null;
        }
        Utility.fillSenderInfo(message);
        Utility.fillUserInfo(getActivity(), message, groupId, getCurrentUserId());
        message.setType(messageType);
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupId);

        // Both member lists are flattened into one, with included members tagged type "0" and
        // inheritors type "1", and each picked entry's id is copied into userId. For example, two
        // included members and one inheritor give three entries in that order, serialized as a
        // JSON array into the extension.
        List<GroupRelationInfo> list = new ArrayList<>();
        if (includingPeople != null) {
            for (GroupRelationInfo info : includingPeople) {
                GroupRelationInfo infos = new GroupRelationInfo();
                infos.setUserId(String.valueOf(info.getId()));
                infos.setType("0");
                infos.setUserName(info.getName());
                list.add(infos);
            }
        }
        if (inheritorPeople != null) {
            for (GroupRelationInfo info : inheritorPeople) {
                GroupRelationInfo infos = new GroupRelationInfo();
                infos.setUserId(String.valueOf(info.getId()));
                infos.setType("1");
                infos.setUserName(info.getName());
                list.add(infos);
            }
        }
        // The TypeToken keeps the generic element type for Gson serialization of the list.
        Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
        }.getType();
        message.setExtension(GsonUtil.getGson().toJson(list, type));

        DiaryPost post = new DiaryPost();
        post.setPostCategoryId(postId);
        post.setPostCategoryName(postName);
        // selectedId and selectedName stay null if the category list never arrived and nothing was
        // picked.
        post.setCategoryId(selectedId);
        post.setCategoryName(selectedName);
        String contentString = contentEdit.getText().toString();
        post.setDiary(contentString);
        message.setMsgJson(post.toJson());
        // Stored on every build so onActivityCreated can put the text back into the editor next
        // time.
        AppPrefs.setDiary(context, contentString);
        return message;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        groupId = getGroupId();
        messageType = getMessageType();
        String diary = AppPrefs.getDiary(context);
        contentEdit.setText(diary);
        groupRelationService = new CategoryRequestManager(getActivity().getApplicationContext());
        ensureHandler();
        groupRelationService.getCategoryListDefault(getCurrentUserId(), 0L, "115", new WeakRefResponseListener(this));

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String text = null;
        if (data != null) {
            text = data.getStringExtra("text");
        }
        Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {
        }.getType();
        switch (requestCode) {
            // Cases 0 and 1 return without reaching super; only case 2 and unknown codes are
            // passed to the base class.
            case 0: {
                CategoryResp.Category category = CategoryResp.Category.fromJson(text);
                if (category == null) {
                    return;
                }
                postName = category.getName();
                postId = String.valueOf(category.getId());
                postText.setText(category.getName());
                return;
            }
            case 1: {
                // JSON that cannot be parsed is logged, and includingPeople keeps its previous
                // value.
                try {
                    includingPeople = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(text, type);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PublishHandOverFragment", " fromJson error", e);
                }
                if (includingPeople == null) {
                    return;
                }
                // One member shows that member's name; any other count shows the formatted count,
                // e.g. 3 members give publish_notice_members_fmt with 3.
                includingPeopleText.setText(includingPeople.size() == 1 ? includingPeople.get(0).getName() :
                        getString(R.string.publish_notice_members_fmt, includingPeople.size()));
                return;
            }

            // Same display rule as case 1, but this case breaks out and still reaches
            // super.onActivityResult.
            case 2:
                inheritorPeople = (ArrayList<GroupRelationInfo>) GsonUtil.getGson().fromJson(text, type);
                if (inheritorPeople == null) {
                    break;
                }

                inheritorPeopleText.setText(inheritorPeople.size() == 1 ? inheritorPeople.get(0).getName() :
                        getString(R.string.publish_notice_members_fmt, inheritorPeople.size()));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.post_view: {
                Intent in = NormalActivity.newPostListIntent(getActivity(), groupId, messageType);
                startActivityForResult(in, 0);
                return;
            }
            case R.id.including_people_view: {
                // The included-people picker is scoped to the chosen post id, so a post must be
                // picked first.
                if (postName == null && postId == null) {
                    showShortToast(getString(R.string.publish_hand_over_chose_post_first));
                    return;
                }
                Intent in = GroupMembers.
                        newCategoryIntent(context, groupId, postId, true);
                startActivityForResult(in, 1);
                return;
            }
            case R.id.inheritor_people_view: {
                Intent in = GroupMembers.
                        newPickerIntent(context, null,
                                groupId, groupName,true, null, null);
                GroupMembers.putSelectType(in, 12);
                startActivityForResult(in, 2);
                return;
            }
            case R.id.hand_over_condition_view:
                getDialog().show();
                return;

        }
        super.onClick(v);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        context = getActivity();
        bindClickView(R.id.post_view);
        bindClickView(R.id.including_people_view);
        bindClickView(R.id.inheritor_people_view);
        bindClickView(R.id.hand_over_condition_view);
        postText = findViewById2(R.id.tv_post);
        includingPeopleText = findViewById2(R.id.tv_including_people);
        inheritorPeopleText = findViewById2(R.id.tv_inheritor_people);
        handOverConditionText = findViewById2(R.id.tv_hand_over_condition);
        contentEdit = findViewById2(R.id.text);
    }
}
