/*
 * Shows a list of items to rate and sends each rating to the server, with the input style chosen
 * by ratingType. onCreate reads the group, category and place arguments, onViewCreated builds the
 * list with its footer and score picker, and onActivityCreated normalizes ratingType and wires
 * item clicks. A tap opens the score picker for "score", the child-category dialog for "self", or
 * defers to onPointItemClick for "point"; star rows rate inline, and levels rows report through
 * onLevelRatingChanged. Every path ends in submitRating, which builds a DormRatingData from the
 * shared fields ratingItem, score and isDeleteFlag and sends it through DormRatingRequests. This
 * class only reads ratingItem, so it must be non-null before the pickers and dialogs run.
 */
package app.oblano;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.RatingChildsBar;
import cn.soldalix.groups.ui.view.RatingLevelsBar;
import cn.soldalix.groups.ui.view.picker.OblaNoScorePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**宿舍评分 基类
 */
public abstract class BaseRatingFragment extends BaseFragment implements PickerBase.PickerListener,
        View.OnClickListener,Selectable,AdapterView.OnItemClickListener,RatingBar.OnRatingBarChangeListener,
        RatingLevelsBar.RatingLevelsCallback{

    /**
     * When true, fillRatingData marks the outgoing record with isDelete "1" and sends no score.
     * onRatingChanged sets it for a zero rating, and onLevelRatingChanged sets it when the item
     * already has a score.
     */
    private boolean isDeleteFlag;
    protected String groupNumber;
    protected String categoryId;//宿舍的cid
    protected String categoryName;
    protected String parentId;//宿舍的父id
    /**
     * Read only in onActivityCreated: for a "self:" type, the value "1" turns multiSelect off.
     */
    private String extensionJson;
    /**
     * Copied into every record that fillRatingData and fillSelfRating build.
     */
    public String placeId;

    /**
     * Decides whether a stored ratingJson is split on commas or taken as one id. It is also handed
     * to childsBar, but only when the dialog is first built.
     */
    protected boolean multiSelect;

    /**
     * onActivityCreated strips "self:" and "point:" prefixes, so the comparisons elsewhere see the
     * bare word.
     */
    protected String ratingType;// 评分方式 self、score、rank、point、star
    /**
     * Set from the "ratingNumber" argument, falling back to 5, or by applyRatingRule.
     * RatingAdapter copies it once at construction, so later changes do not reach an existing
     * adapter.
     */
    protected int ratingCount;// 评星总数 ratingType=star的时候有效
    /**
     * Never assigned in this class. fillRatingData falls back to the fragment arguments when it is
     * null, but the dialogs, picker and fillSelfRating dereference it.
     */
    protected RatingRecord ratingItem;// 正在评分的条目
    /**
     * Written by onConfirm, onRatingChanged and onLevelRatingChanged just before submitRating,
     * which reads it through fillRatingData.
     */
    protected float score;// 当前评分


    /**
     * This is the add_remark row inside the list footer, not the whole footer; onActivityCreated
     * shows or hides it by rating type.
     */
    protected View footerView;//底部
    protected ListView listView;
    protected RatingAdapter ratingAdapter;
    /**
     * Looked up in onViewCreated. onBackPressed, onCancel and onConfirm use it directly, so they
     * rely on the view already existing.
     */
    protected OblaNoScorePicker scorePicker;
    /**
     * childsBar, childsTitle and childsDialog are built together on the first showChildsDialog
     * call. fillSelfRating reads childsBar, so that dialog must have been shown first.
     */
    protected RatingChildsBar childsBar;
    protected TextView childsTitle;
    protected Dialog childsDialog;
    /**
     * Built lazily by showRatingDialog and reused. The levelsBar field below is then pointed at
     * the dialog's bar.
     */
    private Dialog ratingDialog;
    private TextView titleView;
    protected RatingLevelsBar levelsBar;
    private DormRatingRequests submitter;

    /**关闭弹出的选择窗
     */
    private void dismissScorePicker() {
        // Reads the field into a local before the null check. This is a no-op when the view has
        // not set up the picker.
        PickerBase picker = scorePicker;
        if (picker != null) {
            picker.hide();
        }
    }

    /**
     * Builds the dialog once and reuses it for later items. Both its cancel and ok buttons only
     * dismiss it; neither calls submitRating.
     */
    private synchronized void showRatingDialog() {
        if (ratingDialog == null) {
            ratingDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.rating_rank_dialog, null);
            titleView = (TextView) view.findViewById(R.id.title);
            levelsBar = (RatingLevelsBar) view.findViewById(R.id.levels);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ratingDialog != null && ratingDialog.isShowing()) {
                        ratingDialog.dismiss();
                    }
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ratingDialog != null && ratingDialog.isShowing()) {
                        ratingDialog.dismiss();
                    }
                }
            });
            ratingDialog.setContentView(view);
        }
        // The title and rating are refreshed on every show because the same dialog serves
        // whichever item ratingItem points to.
        titleView.setText(StringUtils.emptyIfNull(getItemTitle(ratingItem)));
        levelsBar.setRating(ratingItem.getScoreValue());
        ratingDialog.show();
    }

    /**
     * Returns true when there is nothing to submit, and submitRating then stops. "star", "point"
     * and "rank" accept any score, including 0, and "score" accepts 0 and above. Other types need
     * a score above 0. For example, "score" with score -1 fails every branch and returns true. A
     * levels-type score of 0 also returns true.
     */
    private boolean fillRatingData(DormRatingData data) {
        float finalScore = 0;

        if("star".equals(ratingType)){
            finalScore = score;
        }else  if ("score".equals(ratingType) && score >= 0) {
            finalScore = score;
        } else if ("point".equals(ratingType) || "rank".equals(ratingType)) {
            finalScore = score;
        } else if(score > 0) {
            finalScore = score;
        } else {
            return true;
        }
        RatingRecord ratingBaseItem = ratingItem;
        String fatherId;
        String groupId;
        Long typeId;
        String type;

        // With no current item, the record describes the category from the fragment arguments.
        // categoryId must then be a numeric string, since Long.valueOf throws on null or
        // non-numeric text.
        if(ratingBaseItem == null) {
            fatherId = parentId;
            typeId = Long.valueOf(categoryId);
            type = categoryName;
            groupId = groupNumber;
        } else {
            fatherId = String.valueOf(ratingBaseItem.getParentId());
            typeId = ratingBaseItem.id;
            type = ratingBaseItem.getName();
            groupId = groupNumber;
        }
        RatingRecord ratingRecord = new RatingRecord();
        ratingRecord.setTypeId(typeId);
        ratingRecord.setType(type);
        ratingRecord.setGroupId(groupId);
        // parentId is left unset on the record when no parent id is known.
        if (fatherId != null) {
            ratingRecord.parentId = Long.valueOf(fatherId);
        }
        ratingRecord.method = ratingType;
        ratingRecord.userId = getCurrentUserId();
        ratingRecord.placeId = placeId;
        data.dormitoryRating = ratingRecord;

        // A delete request carries isDelete "1" and no score; otherwise the score chosen above is
        // stored.
        if(isDeleteFlag){
            ratingRecord.isDelete = "1";
        }else{
            ratingRecord.setScore(finalScore);
        }
        return false;
    }

    /**
     * Rebuilds the chosen child categories from the stored ratingJson. In multi-select mode "3,7"
     * yields ids 3 and 7; otherwise the whole string is one id. Each match in item's child list is
     * flagged selected in place and added in ratingJson order. The result is null when there is no
     * record, no ratingJson or no children, and an empty list when no id matches.
     */
    protected List<CategoryResp.Category> getSelectedCategories(RatingRecord item) {
        RatingRecord record = item.dormitoryRating;
        if (record == null || StringUtils.isEmpty(record.ratingJson)) {
            return null;
        }

        String[] selectedIds = multiSelect ? record.ratingJson.split(",") : new String[]{record.ratingJson};

        List<CategoryResp.Category> childs = item.getChilds();
        List<CategoryResp.Category> selected = new ArrayList<>();
        if (Utility.isNotEmpty((Collection<?>) childs)) {
            for (String sid : selectedIds) {
                for (CategoryResp.Category category : childs) {
                    if (sid.equals(String.valueOf(category.getId()))) {
                        category.setIsSelect(1);
                        selected.add(category);
                    }
                }
            }
            return selected;
        }
        return null;
    }

    /**
     * Returns early when the current item has no children. The dialog is built once; its ok button
     * dismisses it and then passes the ok view to this fragment's onClick, which submits.
     */
    protected synchronized void showChildsDialog(int pos) {
        List<CategoryResp.Category> childs = ratingItem.getChilds();
        if (childs == null || childs.isEmpty()) {
            return;
        }
        if (childsDialog == null) {
            childsDialog = new Dialog(getActivity(), R.style.dialog);
            View view =  LayoutInflater.from(getActivity())
                    .inflate(R.layout.rating_childs_dialog, null);
            childsTitle = (TextView) view.findViewById(R.id.title);
            childsBar = (RatingChildsBar) view.findViewById(R.id.childs);
            childsBar.setMultiSelect(multiSelect);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }

                    BaseRatingFragment.this.onClick(view);
                }
            });
            childsDialog.setContentView(view);
        }
        childsTitle.setText(StringUtils.emptyIfNull(getItemTitle(ratingItem)));
        // Shows fresh copies of the children, so toggles in the dialog do not change ratingItem's
        // list. fillSelfRating later reads the selection back from childsBar.
        List<CategoryResp.Category> beans = new ArrayList<>(childs.size());
        for (CategoryResp.Category c : childs) {
            CategoryResp.Category bean = new CategoryResp.Category();
            bean.setId(c.getId());
            bean.setName(c.getName());
            bean.setIsSelect(c.getIsSelect());
            bean.setExtension(c.getExtension());
            beans.add(bean);
        }
        childsBar.setChilds(beans);
        childsDialog.show();
    }


    /**更新listview的分数
     */
    protected void setAdapterData(List items) {
        // The first call creates the adapter with the current ratingType and ratingCount. Later
        // calls only swap the items and refresh, so a changed type or star count is not picked up.
        // Only star mode gets this fragment as the bar listener.
        if (ratingAdapter == null) {
            ratingAdapter = new RatingAdapter(getActivity(), ratingType, ratingCount);
            ratingAdapter.setLevelsCallback(this);
            if("star".equals(ratingType)){
                ratingAdapter.setRatingListener(this);
            }
            ratingAdapter.setItems(items);
            listView.setAdapter(ratingAdapter);
        } else {
            ratingAdapter.setItems(items);
            ratingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Consumes the back press only to close a visible score picker.
     */
    @Override
    public boolean onBackPressed() {
        if (scorePicker.isShowing()) {
            scorePicker.hide();
            return true;
        }
        return false;
    }

    protected void checkMaxPoint(RatingRecord item) {
        if ("point".equals(ratingType)) {
            Integer mp = item.maxPoint;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout; onViewCreated then looks up the list, picker and footer in it.
        return inflater.inflate(R.layout.class_rating, container, false);
    }

    /**
     * Applies the items' rule: for star rating its maxScore is the number of stars shown.
     */
    protected void applyRatingRule(RatingRecord rule) {
        // Only star mode uses the rule, and only adapters created after this call see the new
        // count.
        if (rule != null && rule.maxScore != null && "star".equals(ratingType)) {
            ratingCount = rule.maxScore;
        }
    }

    protected abstract String getItemTitle(RatingRecord item); //子类的标题

    protected abstract void finishActivity();


    /**
     * Supplies the score picker's upper bound from ratingItem.rule.maxScore. showScorePicker
     * unboxes the result, so rule and maxScore must be non-null.
     */
    protected Integer popFragment(){
        //评分上限
        return ratingItem.rule.maxScore;
    }

    /**按条目评分时显示分数选择器
     */
    protected synchronized void showScorePicker(final int pos) {
        // The initial value is the stored score clamped to 0..end, or end when there is none. With
        // end 10: a stored 12.7 becomes 12 and then 10; -2 becomes 0; 7.9 becomes 7; no score
        // gives 10.
        scorePicker.setTitleText(StringUtils.emptyIfNull(getItemTitle(ratingItem)));
        Integer end = popFragment();
        scorePicker.setEnd(end);
        Float sv = ratingItem.getScoreValue();
        int score = end;
        if (sv != null) {
            score = sv.intValue();
            if (score > end) {
                score = end.intValue();
            }
            if(score < 0){
                score = 0;
            }
        }
        scorePicker.setScore(score);
        scorePicker.show();

        // Runs 50 ms after the picker is shown. It is skipped if the fragment has been detached in
        // the meantime.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                int vp = pos;
                // 条目在可见区域底部或以下时滚动到可见
                if (vp >= listView.getLastVisiblePosition()) {
                    listView.setSelectionFromTop(vp, listView.getMeasuredHeight() - listView.getChildAt(0).getMeasuredHeight());
                }
            }
        }, 50);
    }

    /**
     * Builds a "self" record from ratingItem and the dialog's child selection. Ids of the selected
     * children are joined with commas, and the score is the sum of their extension values parsed
     * as integers. For example, ids 3 (extension "2") and 7 (extension "5") give ratingJson "3,7"
     * and score 7. Children with no id are skipped, and a non-numeric extension throws
     * NumberFormatException.
     */
    protected void fillSelfRating(DormRatingData data) {
        RatingRecord ratingBase = new RatingRecord();
        data.dormitoryRating = ratingBase;

        RatingRecord item = ratingItem;
        ratingBase.setType(item.getName());
        ratingBase.setTypeId(item.id);
        ratingBase.setGroupId(groupNumber);
        ratingBase.userId = getCurrentUserId();
        ratingBase.parentId = item.getParentId();
        ratingBase.method = ratingType;

        List<CategoryResp.Category> childs = childsBar.getChilds();
        StringBuilder sb = new StringBuilder();
        BigDecimal score = new BigDecimal(0);
        for (CategoryResp.Category category : childs) {
            Long id = category.getId();
            if (id == null) {
                continue;
            }
            Integer selected = category.getIsSelect();
            if (selected != null && 1 == selected) {
                sb.append(id).append(",");
                score = score.add(new BigDecimal(Integer.parseInt(category.getExtension())));
            }
        }

        // placeId is set before the empty check, so a delete record carries it too.
        ratingBase.placeId = placeId;
        // With nothing selected, the record becomes a delete request with no score or ratingJson.
        if (sb.length() < 1) {
            ratingBase.isDelete = "1";
            return;
        }
        ratingBase.setScore(score.floatValue());
        // Drops the trailing comma left by the loop.
        ratingBase.ratingJson = sb.substring(0, sb.length() - 1);
    }


    // listview提交评分
    protected boolean submitRating() {
        // Returns false only when fillRatingData finds nothing to send; "self" always submits,
        // even as a delete.
        DormRatingData data = new DormRatingData();

        if ("self".equals(ratingType)) {
            fillSelfRating(data);
        } else if(fillRatingData(data)){
            return false;
        }

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        if (submitter == null) {
            // Created once, with the application context rather than the activity. The response is
            // delivered to this fragment through WeakRefResponseListener.
            submitter = new DormRatingRequests(getActivity().getApplicationContext());
        }
        submitter.saveRating(data, new WeakRefResponseListener(this));

        return true;
    }

    protected abstract void onPointItemClick(RatingRecord item);

    protected abstract void onViewRemarks();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Normalizes prefixed types. For example, "self:..." with extensionJson "1" becomes
        // single-select "self", any other extension gives multi-select, and "point:..." becomes
        // "point".
        String type = ratingType;
        if (type != null) {
            if (type.startsWith("self:")) {
                multiSelect = !"1".equals(extensionJson);
                ratingType = "self";
            } else if (type.startsWith("point:")) {
                ratingType = "point";
            }
        }
        // Only these types react to row taps. Star and levels rows take input through their own
        // bars.
        if ("self".equals(ratingType) || "score".equals(ratingType) || "point".equals(ratingType)) {
            listView.setOnItemClickListener(this);
        }
        // Point mode hides the add-remark row. Otherwise its clicks go to onClick under the
        // add_remark id, which leads to finishActivity.
        if ("point".equals(ratingType)) {
            footerView.setVisibility(View.GONE);
        } else {
            footerView.setVisibility(View.VISIBLE);
            footerView.setOnClickListener(this);
            TextView keyView = (TextView) footerView.findViewById(R.id.key);
            keyView.setText(R.string.class_rating_add_remark);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
            lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
            UIAction.setBackgroundKeepPadding(footerView, R.drawable.bg_pref_item_divider_none);
        }
    }

    @Override
    public void onCancel() {
        // Cancelling the picker only hides it; no score is stored.
        scorePicker.hide();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. R.id.ok also arrives from the children dialog's ok button.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            finishCurrent();
        } else if (id == R.id.ok) {
            submitRating();
        } else if (id == R.id.add_remark) {
            dismissScorePicker();
            finishActivity();
        } else if (id == R.id.view_remarks) {
            dismissScorePicker();
            onViewRemarks();
        }
    }

    @Override
    public void onConfirm() {
        // Submits only while the picker is visible and an item is selected, copying the picker
        // value into score first. The picker is hidden in every case.
        RatingRecord item = ratingItem;
        if (item != null && scorePicker.isShowing()) {
            score = scorePicker.getScore();
            submitRating();
        }
        scorePicker.hide();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here.
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        categoryId = bundle.getString("category_id");
        categoryName = bundle.getString("category_name");
        parentId = bundle.getString("parent_id");
        extensionJson = bundle.getString("extension_json");
        placeId = bundle.getString("placeId");
        // An empty or non-numeric "ratingNumber" falls back to 5. When the key is absent,
        // ratingCount keeps its current value, and the adapter then draws 5 stars for any count of
        // 0 or less.
        if(bundle.containsKey("ratingNumber")){
            String ratingCounts = bundle.getString("ratingNumber");
            if(!StringUtils.isEmpty(ratingCounts)){
                try {
                    ratingCount = Integer.parseInt(ratingCounts);
                }catch (NumberFormatException ex){
                    ratingCount = 5;
                }

            }else{
                //default
                ratingCount = 5;
            }

        }
    }


    @Override
    public void onDestroyView() {
        // Closes any open dialog along with the view. The dialog objects stay in their fields and
        // are reused later.
        super.onDestroyView();
        if (childsDialog != null && childsDialog.isShowing()) {
            childsDialog.dismiss();
        }
        if (ratingDialog != null && ratingDialog.isShowing()) {
            ratingDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions that fall inside the list headers are ignored. For example, with one header,
        // position 0 gives -1 and returns.
        if (parent instanceof ListView
                && position - ((ListView) parent).getHeaderViewsCount() < 0) { //header
            return;
        }
        if ("self".equals(ratingType)) {
            // The raw list position is passed on, which matches the positions showScorePicker uses
            // for scrolling.
            showChildsDialog(position);
        } else if ("score".equals(ratingType)) {
            showScorePicker(position);
        } else if("point".equals(ratingType)) {
            dismissScorePicker();
            onPointItemClick((RatingRecord) parent.getItemAtPosition(position));
        } else {
            showRatingDialog();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Ignores changes made in code, such as setRating in the adapter, so redrawing does not
        // resubmit. Dropping the bar to 0 turns the submission into a delete.
        if(fromUser){
            score = rating;
            isDeleteFlag = 0 == rating;
            submitRating();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks up the list and picker here; onActivityCreated and the adapter rely on these
        // fields.
        listView = (ListView) view.findViewById(R.id.list);

        scorePicker = (OblaNoScorePicker) view.findViewById(R.id.score_picker);
        // The picker starts at 0; the end is set per item from popFragment.
        scorePicker.setStart(0);
        scorePicker.setPickerEventListener(this);

        // Moves the footer out of the layout into the list as a non-selectable footer view, with
        // list-compatible layout params.
        View footer = view.findViewById(R.id.footer);
        ((ViewGroup) footer.getParent()).removeView(footer);
        footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addFooterView(footer, null, false);
        UIAction.addListFooterSpace(listView);
        // footerView is the add-remark row; the view-remarks row is wired here because it is shown
        // for every rating type.
        footerView = footer.findViewById(R.id.add_remark);

        View viewRemarks = footer.findViewById(R.id.view_remarks);
        viewRemarks.setOnClickListener(this);
        TextView keyView = (TextView) viewRemarks.findViewById(R.id.key);
        keyView.setText(R.string.class_rating_view_remarks);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewRemarks.getLayoutParams();
        lp.topMargin = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
        UIAction.setBackgroundKeepPadding(viewRemarks, R.drawable.bg_pref_item_divider_none);
    }

    /**
     * Renders two row kinds: Category items become section titles and RatingRecord items become
     * rating rows. Each rating row shows the controls for the adapter's fixed rating type and
     * hides the rest.
     */
    public class RatingAdapter extends DividerListAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String ratingType;
        private RatingBar.OnRatingBarChangeListener ratingListener;
        private RatingLevelsBar.RatingLevelsCallback levelsCallback;
        private int maxStars;


        public RatingAdapter(Context context, String ratingType, int ratingCount) {
            this.context = context;
            this.ratingType = ratingType;
            inflater = LayoutInflater.from(context);
            maxStars = ratingCount;
        }

        @Override
        protected int getDividerRes(int position, boolean child) {
            // The last row gets the background without a divider.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return super.getDividerRes(position, child);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent, int type) {
            // Type 0 is a section header built from a Category; a null category gives an empty
            // title.
            if (type == 0) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_section_item, parent, false);
                }

                CategoryResp.Category category = (CategoryResp.Category) getItem(position);

                TextView ratingTitle = (TextView) convertView.findViewById(R.id.section_title);
                String itemTitle = "";
                if(category != null){
                    itemTitle = StringUtils.emptyIfNull(category.getName());
                }

                ratingTitle.setText(itemTitle);

                return convertView;
            }

            // The holder is created once per inflated row and kept as the view's tag for reuse.
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_rating_bar, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
                holder.levelsBar = (RatingLevelsBar) convertView.findViewById(R.id.levels);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
                holder.childsBar = (RatingChildsBar) convertView.findViewById(R.id.childs);
                holder.childsBar.setItemLayoutResId(R.layout.rating_childs_bar_display_item);
                holder.childsBar.setShowOnlySelected(true);
                holder.childsBar.setItemClickable(false);
                holder.scoreView = (TextView) convertView.findViewById(R.id.score);

                // The star listener and star count are set only when a row is inflated, because
                // the adapter's rating type never changes.
                if("star".equals(ratingType)){
                    holder.ratingBar.setOnRatingBarChangeListener(ratingListener);
                    holder.ratingBar.setNumStars(maxStars <= 0 ? 5: maxStars);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RatingRecord item = (RatingRecord) getItem(position);
            if (item == null) {
                return convertView;
            }
            holder.keyView.setText(StringUtils.emptyIfNull(getItemTitle(item)));
            RatingRecord record = item.dormitoryRating;

            // Shows the rater's name and the record's creation time when a rating exists. An
            // unparseable time leaves the time part empty.
            if(record != null) {
                Date date = TimeFormatUtil.parseDate(context, record.getCreateTime());
                String t = null;
                if (date != null) {
                    t = TimeFormatUtil.formatDate(context, date);
                }
                holder.valueView.setVisibility(View.VISIBLE);
                holder.valueView.setText(getString(R.string.rating_person_fmt, StringUtils.emptyIfNull(item.dormitoryRating.getName()), StringUtils.emptyIfNull(t)));
            }else{
                holder.valueView.setVisibility(View.GONE);
            }

            if("star".equals(ratingType)){
                holder.ratingBar.setVisibility(View.VISIBLE);

                float rating = 0;
                if(record != null) {
                    rating = item.dormitoryRating.getScoreValue();

                }

                holder.ratingBar.setTag(item);
                if (rating > 5) {
                    rating = 5;
                }
                holder.ratingBar.setRating(rating);

                holder.childsBar.setVisibility(View.GONE);
                holder.levelsBar.setVisibility(View.GONE);
                holder.scoreView.setVisibility(View.GONE);
                holder.arrowView.setVisibility(View.GONE);

            }else {
                if ("self".equals(ratingType)) {
                    holder.childsBar.setVisibility(View.VISIBLE);
                    List<CategoryResp.Category> selected = getSelectedCategories(item);
                    if (Utility.isNotEmpty(selected)) {
                        holder.childsBar.setChilds(selected);
                    } else {
                        holder.childsBar.setVisibility(View.GONE);
                    }
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.levelsBar.setVisibility(View.GONE);
                    holder.scoreView.setVisibility(View.GONE);
                    holder.arrowView.setVisibility(View.GONE);
                    // The arrow appears when the child bar shows nothing selected: it has no
                    // children, or its first child is hidden.
                    if (holder.childsBar.getChildCount() < 1
                            || holder.childsBar.getChildAt(0).getVisibility() != View.VISIBLE) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    }
                } else if ("score".equals(ratingType)) {
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.childsBar.setVisibility(View.GONE);
                    holder.levelsBar.setVisibility(View.GONE);
                    holder.scoreView.setVisibility(View.VISIBLE);
                    holder.arrowView.setVisibility(View.VISIBLE);
                    // Rows with no record, or a record without a name, show the "add" prompt
                    // instead of the integer score.
                    if (record == null || StringUtils.isEmpty(record.getName())) {
                        holder.scoreView.setText(R.string.class_rating_point_add);
                    } else {
                        holder.scoreView.setText(context.getString(R.string.class_rating_score_fmt, record.getScore().intValue()));
                    }
                } else if("point".equals(ratingType)) {
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.childsBar.setVisibility(View.GONE);
                    holder.levelsBar.setVisibility(View.GONE);
                    holder.scoreView.setVisibility(View.VISIBLE);
                    holder.arrowView.setVisibility(View.VISIBLE);
                    if (record == null || StringUtils.isEmpty(record.getName())) {
                        holder.scoreView.setText(R.string.class_rating_point_add);
                    } else {
                        holder.scoreView.setText(context.getString(R.string.class_rating_score_fmt, record.getScore().intValue()));
                    }
                } else {
                    holder.levelsBar.setVisibility(View.VISIBLE);
                    holder.levelsBar.setCallback(levelsCallback);
                    holder.arrowView.setVisibility(View.GONE);
                    // The levels bar is tagged with its row's record and reports changes to
                    // levelsCallback, which is the fragment.
                    if (record != null) {
                        holder.levelsBar.setRating(record.getScoreValue());
                    }
                    holder.levelsBar.setTag(item);

                    holder.ratingBar.setVisibility(View.GONE);
                    holder.childsBar.setVisibility(View.GONE);
                    holder.scoreView.setVisibility(View.GONE);
                }
            }

            return convertView;

        }

        public void setRatingListener(RatingBar.OnRatingBarChangeListener listener) {
            this.ratingListener = listener;
        }

        public void setLevelsCallback(RatingLevelsBar.RatingLevelsCallback levelsCallback) {
            this.levelsCallback = levelsCallback;
        }

        @Override
        public int getItemViewType(int position) {
            // Category items are type 0 and everything else is type 1, matching the branch in
            // getItemView.
            Object item = getItem(position);
            if(item instanceof CategoryResp.Category) {
                return 0;
            }
            return 1;
        }

        /**
         * Caches one rating row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView keyView;
            TextView valueView;
            RatingBar ratingBar;
            ImageView arrowView;
            RatingChildsBar childsBar;
            TextView scoreView;
            RatingLevelsBar levelsBar;
        }
    }

    @Override
    public void onLevelRatingChanged(RatingLevelsBar ratingBar, int item, float rating) {
        // A level tap on an unrated item, score 0, submits the chosen level. A tap on an item that
        // already has a score is sent as a delete instead. For example, tapping level 3 on an
        // unrated item sends score 3, and tapping again clears it. ratingItem must be non-null
        // here.
        if(ratingItem.getScoreValue() == 0){
            isDeleteFlag = false;
            score = rating;
        }else{
            isDeleteFlag = true;
        }

        submitRating();
    }
}
