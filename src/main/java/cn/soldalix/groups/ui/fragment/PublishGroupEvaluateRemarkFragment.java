/*
 * Compose screen for a group evaluation remark, built on BaseContentFragment, with two modes
 * chosen by the "point" ratingType. In point mode the user picks a score with OblaNoPointPicker.
 * The score and category name travel as JSON in the message, and a local broadcast follows the
 * send. Otherwise the select row opens a class or category chooser, chosen by rating_by, whose
 * result comes back through onActivityResult. buildMessage refuses to send until the selection
 * exists, and after a send the user is moved on to a rating screen. The arguments read in onCreate
 * drive the labels set in onActivityCreated and the branches of every later callback.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.picker.OblaNoPointPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

@FragmentName("PublishGroupEvaluateRemarkFragment")
public class PublishGroupEvaluateRemarkFragment extends BaseContentFragment implements PickerBase.PickerListener {

    private OblaNoPointPicker pointPicker;
    private TextView keyView;
    private TextView valueView;
    private String parentGroupNumber;
    private String categoryId;
    private String categoryName;

    /**
     * Compared against "point" in most callbacks to switch between the score mode and the
     * selection mode.
     */
    private String ratingType;
    /**
     * 2 selects a class; 3 opens the category chooser with every type and keeps the base class's
     * after-send behaviour; any other value selects a category.
     */
    private int ratingBy = 1;
    /**
     * Set only when the picker is confirmed; the picker reopens at this value, and buildMessage
     * sends it.
     */
    private float score;
    private List<GroupRelationInfo> groupRelations;
    /**
     * Bounds handed to the picker; arguments may override them, and without arguments they stay 10
     * and 0.
     */
    private int maxScore = 10;
    private int minScore;
    /**
     * When not empty, it is attached to the point message as its extension.
     */
    private String time;

    @Override
    public boolean onBackPressed() {
        // Back closes an open picker first and consumes the press.
        if (pointPicker != null && pointPicker.isShowing()) {
            pointPicker.hide();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return "point".equals(ratingType);
    }

    @Override
    protected boolean isAdjustResize() {
        return !"point".equals(ratingType);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_group_evaluate_remark;
    }

    @Override
    protected int getTitleRes() {
        if ("point".equals(ratingType)) {
            return R.string.publish_group_evaluate_remark_point_title;
        }
        return R.string.publish_group_evaluate_remark_title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getHintRes() {
        return R.string.publish_group_evaluate_remark_hint;
    }

    @Override
    protected boolean shouldSaveLocally() {
        return false;
    }

    /**
     * Formats the picked score with an explicit sign and drops ".0" for whole numbers: 3.0 gives
     * "+3", -2.0 gives "-2", 2.5 gives "+2.5", -1.5 gives "-1.5" and 0 gives "0". This display
     * uses the default locale, while buildMessage formats with Locale.US.
     */
    @Override
    public void onConfirm() {
        score = pointPicker.getValue();
        String data;
        if (score == 0) {
            data = "0";
        } else if (score % 1 == 0) {
            if (score > 0) {
                data = "+" + ((int) score);
            } else {
                data = String.valueOf((int) score);
            }
        } else {
            if (score > 0) {
                data = String.format("+%.1f", score);
            } else {
                data = String.format("%.1f", score);
            }
        }
        valueView.setText(getString(R.string.publish_group_evaluate_remark_score_fmt, data));
        pointPicker.hide();
    }

    @Override
    protected void onMessageDone(Message message) {
        // Point mode announces the save through a local broadcast and then finishes through the
        // base class. The other modes open a rating screen that replaces this one.
        if ("point".equals(ratingType)) {
            Intent intent = new Intent("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else {
            Intent intent;

            // Class mode opens the rating of the parent group for the chosen category.
            if (ratingBy == 2) {
                intent = NormalActivity.getRatingIntent(getActivity(), parentGroupNumber, groupName, String.valueOf(categoryId), categoryName, parentGroupNumber, 2);
                intent.putExtra("from_where", "1");
            } else if (3 == ratingBy) {
                super.onMessageDone(message);
                return;
            } else {
                // Category mode opens this group's own rating.
                intent = NormalActivity.getRatingIntent(getActivity(), groupNumber, groupName, null, null, groupNumber, 1);
                intent.putExtra("from_where", "1");
            }
            startActivityAndFinish(intent);
            return;
        }
        super.onMessageDone(message);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight) {
        super.onKeyboardShown(keyboardHeight);
        // The picker is dismissed whenever the soft keyboard appears.
        pointPicker.dismiss();
    }

    /**
     * Returning null stops the send after a toast explains what is missing; the checks run only
     * when addToAttach is true.
     */
    @Override
    protected Message buildMessage(boolean addToAttach) {
        Message m = super.buildMessage(addToAttach);
        if (addToAttach && m != null) {
            if ("point".equals(ratingType)) {
                JsonObject o = new JsonObject();
                // Locale.US keeps a dot as the separator: 3 is sent as "3.0" and 2.5 as "2.5".
                o.addProperty("score", String.format(Locale.US, "%.1f", score));
                o.addProperty("type", categoryName);
                m.setMsgJson(o.toString());
                if (!StringUtils.isEmpty(time)) {
                    m.setExtension(time);
                }
                if (Utility.isNotEmpty(groupRelations)) {
                    Utility.fillGroupRelations(m, groupRelations);
                }
            } else {
                if (ratingBy == 2) {
                    // groupNumber is set by the class chooser result (request code 1).
                    if (StringUtils.isEmpty(groupNumber)) {
                        showLongToast(R.string.publish_group_evaluate_remark_err_empty_class);
                        return null;
                    }
                    // onMessageDone opens the category's rating screen, which needs the id.
                    if (StringUtils.isEmpty(categoryId)) {
                        showLongToast(R.string.publish_group_evaluate_remark_err_empty_category);
                        return null;
                    }
                } else {
                    if (StringUtils.isEmpty(categoryId)) {
                        showLongToast(R.string.publish_group_evaluate_remark_err_empty_category);
                        return null;
                    }
                }
            }

            // Only point mode reaches this line without a checked categoryId; without one the
            // message goes without a category.
            m.setCategoryId(categoryId);
        }
        return m;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Point mode starts with "0" shown and opens the picker at once, with the range passed
        // maximum first.
        super.onActivityCreated(savedInstanceState);
        if ("point".equals(ratingType)) {
            keyView.setText(R.string.publish_group_evaluate_remark_point);
            valueView.setText(getString(R.string.publish_group_evaluate_remark_score_fmt, "0"));
            pointPicker.setRange(maxScore, minScore);
            pointPicker.show();
        } else {
            // The label matches the chooser the select row will open.
            if (ratingBy == 2) {
                keyView.setText(R.string.publish_group_evaluate_remark_class);
            } else {
                keyView.setText(R.string.publish_group_evaluate_remark_category);
            }
        }
    }

    /**
     * Request code 1 carries the chosen class and code 2 the chosen category. A cancelled result
     * or one without data goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1:
                    groupNumber = data.getStringExtra("group_number");
                    valueView.setText(StringUtils.emptyIfNull(data.getStringExtra("group_name")));
                    return;

                case 2:
                    // The id arrives as a long and is stored as a string. An absent extra becomes
                    // "0", which still passes the empty checks in buildMessage.
                    categoryId = String.valueOf(data.getLongExtra("category_id_long", 0));
                    valueView.setText(StringUtils.emptyIfNull(data.getStringExtra("category_name")));
                    return;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        pointPicker.hide();
    }

    /**
     * The select row reopens the picker at the last confirmed score in point mode. In the other
     * modes it starts a chooser whose request code matches a case in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select) {
            if ("point".equals(ratingType)) {
                if (!pointPicker.isShowing()) {
                    pointPicker.setValue(score);
                    pointPicker.show();
                }
            } else {
                int requestCode;
                Intent intent;
                if (ratingBy == 2) {
                    requestCode = 1;
                    intent = NormalActivity.getSelectGroupIntent(getActivity(), parentGroupNumber, getGroupName());
                } else {
                    requestCode = 2;
                    intent = NormalActivity.getSelectCategoryIntent(getActivity(), parentGroupNumber, getGroupName());
                    if (ratingBy == 3) {
                        intent.putExtra("select_type", OblaNoSelectCategoryFragment.TYPE_ALL);
                    }
                }
                startActivityForResult(intent, requestCode);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field keeps its default, so the mode is not point and ratingBy
        // is 1.
        Bundle args = getArguments();
        if (args != null) {
            ratingType = args.getString("ratingType");
            ratingBy = args.getInt("rating_by", 1);
            categoryId = args.getString("category_id");
            // Opened from the group's app list, no parent is given: the group itself is the rated one, as in
            // NormalActivity.getRatingIntent for rating_by 1.
            parentGroupNumber = args.getString("parent_group_number", groupNumber);
            maxScore = args.getInt("max", 10);
            minScore = args.getInt("min", 0);
            categoryName = args.getString("category_name");
            time = args.getString("time");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These compose controls are hidden, leaving the text input and the select row.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);

        View select = view.findViewById(R.id.select);
        select.setOnClickListener(this);
        keyView = (TextView) select.findViewById(R.id.key);
        valueView = (TextView) select.findViewById(R.id.value);
        pointPicker = (OblaNoPointPicker) view.findViewById(R.id.point_picker);
        // Picker confirm and cancel come back to onConfirm and onCancel.
        pointPicker.setPickerEventListener(this);
    }
}
