/*
 * Composes a rating remark message in one of two modes chosen by the ratingType argument. In
 * "point" mode a score picker sets the score, which is sent as JSON with the category name and
 * place id, plus an optional time and recipient groups, and completion broadcasts a save action.
 * Otherwise the select row opens a place list (ratingBy 2, request 1) or a project list (request
 * 2). Their results fill the place, or the category and score, which buildMessage checks and packs
 * into the message. Completion then opens the remark list, except for ratingBy 3.
 */
package app.oblano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.OblaNoPointPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

/**
 * 添加评语
 */
@FragmentName("PublishDormRatingRemarkFragment")
public class PublishDormRatingRemarkFragment extends BaseContentFragment implements PickerBase.PickerListener {

    /**
     * Outside point mode, 1 (default) picks a project, 2 picks a place, and 3 ends without opening
     * the remark list; onCreate may replace it from the rating_by argument.
     */
    private int ratingBy = 1;
    private String ratingType;
    private String ratingNumber;
    private String categoryName;
    private String categoryId;
    private TextView keyView;
    private TextView valueView;
    private String ratingTime;
    /**
     * Set only by the place-list result; buildMessage refuses to send without it when ratingBy is
     * not 1.
     */
    private DormRatingData.Place place;
    //年级班级Id集合
    private List<GroupRelationInfo> relationInfos;
    /**
     * Written by the picker confirm and by the project result, and read by buildMessage: whichever
     * ran last decides the score that is sent.
     */
    private float score;
    private OblaNoPointPicker pointPicker;
    /**
     * Picker bounds, replaced in onCreate by the max and min arguments (defaults 10 and 0).
     */
    private int maxScore = 10;
    private int minScore;
    private String parentGroupNumber;
    private String placeId;
    private RatingRecord dormitoryRating;

    @Override
    protected int getHintRes() {
        return R.string.publish_group_evaluate_remark_hint;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open score picker and is consumed; only a press with the picker
        // closed reaches the base class.
        if (pointPicker != null && pointPicker.isPickerShowing()) {
            pointPicker.hidePicker();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_group_evaluate_remark;
    }

    @Override
    protected int getTitleRes() {
        return "point".equals(ratingType) ? R.string.publish_group_evaluate_remark_point_title : R.string.publish_group_evaluate_remark_title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean shouldSaveLocally() {
        return false;
    }

    @Override
    protected boolean isAdjustResize() {
        return !("point".equals(ratingType));
    }

    @Override
    public void onConfirm() {
        score = pointPicker.getValue();
        String text;
        // Whole scores drop the decimal and positives get a sign: 3.0 gives "+3", -2.0 gives "-2",
        // 1.5 gives "+1.5", -0.5 gives "-0.5", and 0 gives "0"; score % 1 == 0 is the whole-number
        // test.
        if (score == 0) {
            text = "0";
        } else {
            if (score % 1 == 0) {
                if (score > 0) {
                    text = "+" + (int) score;
                } else {
                    text = String.valueOf((int) score);
                }
            } else {
                if (score > 0) {
                    // This format uses the default locale, so the displayed decimal separator can
                    // differ from the dot that buildMessage sends with Locale.US.
                    text = String.format("+%.1f", score);
                } else {
                    text = String.format("%.1f", score);
                }
            }
        }
        valueView.setText(getString(R.string.publish_group_evaluate_remark_score_fmt, text));
        pointPicker.hidePicker();
    }

    @Override
    public void onCancel() {
        pointPicker.hidePicker();
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return "point".equals(ratingType);
    }

    @Override
    protected void onMessageDone(Message msg) {
        // Point mode broadcasts the SAVE_GROUP_EVALUATES action inside the app and then hands over
        // to the base class.
        if ("point".equals(ratingType)) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES"));
            super.onMessageDone(msg);
        } else {
            Intent intent = null;
            // ratingBy 2 opens the remark list for the parent group and chosen category, 3
            // finishes the way the base class does, and any other value opens the list for
            // groupNumber; both opened lists get from_where "1", and this screen finishes.
            if (ratingBy == 2) {
                intent = RemarkListFragment.newIntent(getActivity(), parentGroupNumber, groupName, String.valueOf(categoryId), categoryName, parentGroupNumber, 2);
            } else if (3 == ratingBy) {
                super.onMessageDone(msg);
                return;
            } else {
                intent = RemarkListFragment.newIntent(getActivity(), groupNumber, categoryName, null, null, parentGroupNumber, 1);
            }
            intent.putExtra("from_where", "1");
            startActivityAndFinish(intent);
        }
    }


    @Override
    public void onKeyboardShown(int keyboardHeightInPx) {
        super.onKeyboardShown(keyboardHeightInPx);
        // The picker is hidden whenever the keyboard appears, so the keyboard is the only input
        // showing at that moment.
        pointPicker.hidePicker();
    }

    @Override
    protected Message buildMessage(boolean save) {
        Message msg = super.buildMessage(save);
        // Checks and JSON fields apply only when saving; an unsaved message gets only the
        // extension type below.
        if (save && msg != null) {
            if ("point".equals(ratingType)) {
                // Without a category_id argument the message goes without a category.
                msg.setCategoryId(categoryId);
                JsonObject json = new JsonObject();
                // Locale.US keeps a dot as the decimal separator, so 2.5 is sent as "2.5" whatever
                // the device locale.
                json.addProperty("score", String.format(Locale.US, "%.1f", score));
                json.addProperty("type", categoryName);
                json.addProperty("placeId", placeId);
                msg.setMsgJson(json.toString());
                if (!StringUtils.isEmpty(ratingTime)) {
                    msg.setExtension(ratingTime);//时间
                }
                if (Utility.isNotEmpty(relationInfos)) {
                    Utility.fillGroupRelations(msg, relationInfos);//接收人group
                }
            } else {
                // Project mode needs a category that was picked or passed in; categoryId must then
                // parse as a long, otherwise Long.parseLong throws.
                if (ratingBy == 1) {
                    if (StringUtils.isEmpty(categoryId)) {
                        showLongToast(R.string.publish_group_evaluate_remark_err_empty_category);
                        return null;
                    }
                    JsonObject json = new JsonObject();
                    msg.setCategoryId(Long.parseLong(categoryId));
                    json.addProperty("placeId", placeId);
                    json.addProperty("score", String.format(Locale.US, "%.1f", score));
                    json.addProperty("type", categoryName);
                    msg.setMsgJson(json.toString());
                } else {
                    // Place mode needs a place from the place-list result, which also sets
                    // groupNumber; the place's name is sent as the type.
                    if (StringUtils.isEmpty(groupNumber) || place == null) {
                        showLongToast(R.string.publish_dorm_rating_remark_err_empty_dorm);
                        return null;
                    }
                    JsonObject json = new JsonObject();
                    json.addProperty("type", place.name);
                    msg.setMsgJson(json.toString());
                    msg.setCategoryId(categoryId);
                    msg.setCategoryName(categoryName);
                }
            }
        }

        if (msg != null) {
            // Runs for every non-null message, saved or not, so the place id goes into the
            // extension type in each mode.
            msg.setExtensionType(placeId);
        }
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Point mode starts with the picker open on the max/min range and the value row showing 0;
        // the other modes only relabel the key row.
        if ("point".equals(ratingType)) {
            keyView.setText(R.string.publish_group_evaluate_remark_point);
            valueView.setText(getString(R.string.publish_group_evaluate_remark_score_fmt, "0"));
            pointPicker.setRange(maxScore, minScore);
            pointPicker.showPicker();
        } else {
            if (ratingBy == 2) {
                keyView.setText(R.string.dormitory_title);
            } else {
                keyView.setText(R.string.publish_group_evaluate_remark_category);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the fragment is detached is dropped before any view is
        // touched.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    // Request 1 comes from the place list: it sets place, groupNumber and placeId,
                    // which buildMessage needs when ratingBy is not 1.
                    place = data.getParcelableExtra("data");
                    groupNumber = place.groupId;
                    placeId = place.id;
                    valueView.setText(StringUtils.emptyIfNull(place.name));
                    break;
                }
                case 2: {
                    // Request 2 comes from the project list: the record supplies categoryId and
                    // categoryName, and supplies the score only when it has a dormitoryRating;
                    // otherwise the earlier score stays.
                    dormitoryRating = RatingRecord.fromJson(data.getStringExtra("data"));
                    categoryId = String.valueOf(dormitoryRating.id);
                    categoryName = dormitoryRating.getName();
                    valueView.setText(StringUtils.emptyIfNull(dormitoryRating.getName()));
                    if (dormitoryRating.dormitoryRating != null)
                        score = dormitoryRating.dormitoryRating.getScoreValue();
                    break;
                }
                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
            // Every OK result with data returns here, so the base class sees those only for
            // request codes other than 1 and 2, plus every result that is not OK or has no data.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.select) {
            Intent intent;
            if ("point".equals(ratingType)) {
                // The picker reopens at the current score; a tap while it is already showing does
                // nothing.
                if (!pointPicker.isPickerShowing()) {
                    pointPicker.setValue(score);
                    pointPicker.showPicker();
                }
            } else {
                // The request code also names the result type: 1 for the place list when ratingBy
                // is 2, otherwise 2 for the project list, which also receives ratingNumber and
                // placeId.
                int type = 1;
                if (ratingBy == 2) {
                    type = 1;
                    intent = PlaceListFragment.newIntent(getActivity(), parentGroupNumber);
                } else {
                    type = 2;
                    intent = ProjectListFragment.newIntent(getActivity(), parentGroupNumber);
                    intent.putExtra("ratingNumber", ratingNumber);
                    intent.putExtra("placeId", placeId);
                }
                startActivityForResult(intent, type);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before the view exists, so onActivityCreated, onClick and
        // buildMessage see the final mode; without arguments the field defaults stand.
        Bundle b = getArguments();
        if (b != null) {
            ratingType = b.getString("ratingType");
            ratingNumber = b.getString("ratingNumber");
            ratingBy = b.getInt("rating_by", 1);
            categoryId = b.getString("category_id");
            parentGroupNumber = b.getString("parent_group_number");
            maxScore = b.getInt("max", 10);
            minScore = b.getInt("min", 0);
            categoryName = b.getString("category_name");
            ratingTime = b.getString("time");
            placeId = b.getString("placeId");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base layout's attachment and visibility controls are hidden on this screen.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.apps).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);

        View v = view.findViewById(R.id.select);
        v.setOnClickListener(this);
        // key and value sit inside the select row; onActivityCreated, onConfirm and
        // onActivityResult write the label and the current choice into them.
        keyView = (TextView) v.findViewById(R.id.key);
        valueView = (TextView) v.findViewById(R.id.value);

        pointPicker = (OblaNoPointPicker) view.findViewById(R.id.point_picker);
        // The picker reports to this fragment's onConfirm and onCancel.
        pointPicker.setPickerEventListener(this);
    }
}
