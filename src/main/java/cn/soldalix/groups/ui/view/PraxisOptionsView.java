/*
 * Renders a question's answer options as one row per option id, and caches the rows so that
 * rebinding the same ids reuses them. setOptions removes every child row and binds each non-null
 * option in turn. Each row shows either text or HTML content, a serial-number title and, depending
 * on the fromVc, joinFlag and teacher flags and on optionSelectMap, a selection background, result
 * colouring and a count/rate line. A tap on a row's select area either goes to
 * AnswerDetailListener or toggles that option in optionSelectMap; in the toggle case the
 * backgrounds are restyled and the new list is reported. Flags, listeners and the map are read
 * while binding, so set them before calling setOptions.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PraxisOptionsView extends LinearLayout implements View.OnClickListener {

    private List<AnswerItem> options;
    /**
     * Maps an option id to its inflated row. The map outlives removeOptionViews, so a later
     * setOptions with the same ids re-adds the same row views; only clearItemViews empties it.
     */
    private HashMap<Long, View> itemViews;
    /**
     * Starts true. It is read only when teacher rows are bound outside VC mode, and
     * setProportionVisible changes it.
     */
    private boolean proportionVisible = true;
    private LayoutInflater inflater;
    private OptionSelectListener optionSelectListener;
    /**
     * Maps a question id (as a string) to the options chosen for it. onClick changes the caller's
     * map and lists in place, and matching compares only option ids.
     */
    private HashMap<String, List<AnswerItem>> optionSelectMap;
    /**
     * Question type "6" or "14" makes onClick clear the question's list before toggling, so at
     * most one option stays chosen.
     */
    private String questionType;
    private boolean fromVc;

    /**
     * Assigned in setOptions before any row is bound; the teacher branch of bindOptionView reads
     * it for the warning colour.
     */
    private Resources resources;
    private boolean teacher;

    private boolean joinFlag;
    private AnswerDetailListener answerDetailListener;

    public PraxisOptionsView(Context context) {
        super(context);
    }

    public PraxisOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Level 2 gives link_text and level 1 gives text_warn; any other level, such as 3, falls back
     * to the default item colour. Title and value always get the same colour.
     */
    private void applyLevelTextColor(TextView titleView, TextView text, int level){
        int textColorId = R.color.bg_praxis_item_color;
        if (level == 2) {
            textColorId = R.color.link_text;
        } else if (level == 1) {
            textColorId = R.color.text_warn;
        }
        titleView.setTextColor(getResources().getColor(textColorId));
        text.setTextColor(getResources().getColor(textColorId));
    }

    /**
     * Options with a null id are skipped. index is the 1-based position counted by setOptions; it
     * is stored on the select area and later handed to AnswerDetailListener.
     */
    private void bindOptionView(AnswerItem answerItem, int index, boolean lastItem) {
        if (answerItem.getId() == null) {
            return;
        }
        if (inflater == null) {
            inflater = LayoutInflater.from(getContext());
        }
        View view = null;
        // Reuses the cached row for this id if there is one; otherwise it inflates a detached row
        // and caches it under the id.
        if (itemViews != null && itemViews.containsKey(answerItem.getId())) {
            view = itemViews.get(answerItem.getId());
        }
        if (view == null) {
            if (itemViews == null) {
                itemViews = new HashMap<>();
            }
            view = inflater.inflate(R.layout.praxis_option_item, this, false);
            itemViews.put(answerItem.getId(), view);
        }
        // A cached row may still be attached when it is rebound. addView throws for a child that
        // already has a parent, so the row is added only when it is detached.
        if (view.getParent() == null) {
            addView(view);
        }
        View proportionView = view.findViewById(R.id.proportion_view);
        TextView proportionTV = (TextView) view.findViewById(R.id.proportion);
        TextView proportionLeftTV = (TextView) view.findViewById(R.id.proportion_left);
        ViewStub webStub = (ViewStub) view.findViewById(R.id.web_view_stub);
        TextView valueTV = (TextView) view.findViewById(R.id.praxis_option_value);
        String displayContent = answerItem.getDisplayContent();

        // Uses the extracted paragraph text when there is any; otherwise the raw display content
        // stays.
        String text = Utility.extractParagraphText(displayContent);
        if (!StringUtils.isEmpty(text)) {
            displayContent = text;
        }

        String html = displayContent;
        // Content without HTML tags goes into the TextView, passed through Html.fromHtml unless it
        // is empty, and the web area is hidden. After its first inflate a ViewStub leaves the
        // hierarchy, so on later binds the inflated web area is reached through the row tag.
        if (!Utility.containsHtmlTag(html)) {
            CharSequence cs = displayContent;
            if (!StringUtils.isEmpty(displayContent)) {
                cs = Html.fromHtml(displayContent);
            }
            valueTV.setText(cs);
            valueTV.setVisibility(VISIBLE);
            if (webStub != null)
                webStub.setVisibility(GONE);
            else if (view.getTag(R.id.web_view_stub) instanceof View)
                ((View) view.getTag(R.id.web_view_stub)).setVisibility(GONE);
        } else {
            // The stub is inflated once per row, and the result is stored under the web_view_stub
            // tag so that rebinding finds it again.
            View v = null;
            if (webStub != null) {
                v = webStub.inflate();
                view.setTag(R.id.web_view_stub, v);
            } else if (view.getTag(R.id.web_view_stub) instanceof View) {
                v = (View) view.getTag(R.id.web_view_stub);
            }
            if (v != null) {
                MGWebView webView = (MGWebView) v.findViewById(R.id.webview);
                if (fromVc) {
                    v.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                    webView.setBackgroundColor(getResources().getColor(R.color.transparent));
                }
                loadWebContent(webView, answerItem);
                v.setVisibility(VISIBLE);
            }
            valueTV.setVisibility(GONE);
            proportionView.setVisibility(GONE);
        }
        View optionSelectItem = view.findViewById(R.id.option_item_selected);
        // The select area is shown and clickable only when at least one listener is set. Its tags
        // carry the item and its index for onClick.
        if (this.optionSelectListener == null && answerDetailListener == null) {
            optionSelectItem.setVisibility(View.GONE);
        } else {
            optionSelectItem.setTag(answerItem);
            optionSelectItem.setTag(R.id.tag_id, index);
            optionSelectItem.setOnClickListener(this);
            optionSelectItem.setVisibility(View.VISIBLE);
        }
        View backGround = view.findViewById(R.id.option_webview_item);
        if (fromVc) {
            backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
        }
        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTextColor(getResources().getColor(R.color.bg_praxis_item_color));
        // An empty serial number makes the title INVISIBLE, so its space is kept. Otherwise a dot
        // is appended if missing: "B" becomes "B." and "B." stays as it is.
        if (StringUtils.isEmpty(answerItem.getSerialNumber())) {
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setVisibility(VISIBLE);
            String title = answerItem.getSerialNumber().contains(".") ?
                    answerItem.getSerialNumber() : answerItem.getSerialNumber() + ".";
            titleView.setText(title);
        }


        // Ids are compared as strings, which is how optionSelectMap is keyed; a null question id
        // becomes "null".
        String questionId = String.valueOf(answerItem.getQuestionId());
        String optionId = String.valueOf(answerItem.getId());
        proportionView.setVisibility(GONE);

        //编辑已选
        if (optionSelectListener != null && optionSelectMap != null && optionSelectMap.containsKey(questionId)) {
            boolean isSelected = false;
            List<AnswerItem> options = optionSelectMap.get(questionId);
            for (AnswerItem option : options) {
                if (StringUtils.isEqual(String.valueOf(option.getId()), optionId)) {
                    isSelected = true;
                    break;
                }
            }
            if (isSelected) {
                if (fromVc) {
                    backGround.setBackgroundResource(R.drawable.pref_vc_praxis_full_diver);
                } else {
                    backGround.setBackgroundResource(R.drawable.pref_praxis_full_diver);
                }
                backGround.setSelected(true);
            } else {
                if (fromVc) {
                    backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                } else {
                    backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                }
                backGround.setSelected(false);
            }
        } else if (optionSelectListener != null) {
            if (fromVc) {
                backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
            } else {
                backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
            }
            backGround.setSelected(false);
        }

        // In result mode this runs after the edit-mode branch and overrides its background.
        // Correct options (ENABLED) get level 2 colouring whether chosen or not; a chosen wrong
        // option gets level 1 and an unchosen wrong option gets level 3. The proportion views are
        // hidden.
        if (joinFlag) {
            if (answerItem.isSelected()) {
                if (fromVc) {
                    backGround.setBackgroundResource(R.drawable.pref_vc_praxis_full_diver);
                } else {
                    backGround.setBackgroundResource(R.drawable.pref_praxis_full_diver);
                }
                backGround.setSelected(true);
                if (answerItem.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(answerItem.getIsCorrent())){
                    applyLevelTextColor(titleView, valueTV, 2);
                } else {
                    applyLevelTextColor(titleView, valueTV, 1);
                }
            } else {
                if (fromVc) {
                    backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                } else {
                    backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                }
                backGround.setSelected(false);
                if (answerItem.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(answerItem.getIsCorrent())){
                    applyLevelTextColor(titleView, valueTV, 2);
                } else {
                    applyLevelTextColor(titleView, valueTV, 3);
                }
            }
            proportionTV.setVisibility(GONE);
            proportionView.setVisibility(GONE);
        }
        // In teacher mode the user's link colour replaces link_text when one is set. A null
        // proportion or join count counts as 0. The label reads "count人,rate", or
        // "count人,proportion%" when the rate is empty; for example 12 joined, proportion 40 and no
        // rate gives "12人,40%". Correct options use the link colour and the rest use text_warn.
        if (teacher) {
            int textColor = getContext().getResources().getColor(R.color.link_text);
            UserInfo ui = UserInfo.getInstance();
            if (ui != null && !StringUtils.isEmpty(ui.getLinkColor())) {
                textColor = ui.resolveLinkColor(getContext());
            }
            int proportion = answerItem.getProportion() == null ? 0 : answerItem.getProportion();
            int joinCount = answerItem.getJoinCount() == null ? 0 : answerItem.getJoinCount();
            // In VC mode the label goes in proportion_left. Otherwise it goes in proportion, the
            // arrow is hidden and proportionVisible decides whether the label shows.
            if (fromVc) {
                proportionView.setVisibility(GONE);
                proportionTV.setVisibility(GONE);
                proportionLeftTV.setVisibility(VISIBLE);
                proportionLeftTV.setText(StringUtils.isEmpty(answerItem.getRate()) ?
                        joinCount + "人" + "," + proportion + "%" : joinCount + "人" + "," + answerItem.getRate());
                if (answerItem.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(answerItem.getIsCorrent())) {
                    proportionLeftTV.setTextColor(textColor);
                } else {
                    proportionLeftTV.setTextColor(resources.getColor(R.color.text_warn));
                }
            } else {
                proportionView.setVisibility(GONE);

                proportionView.setVisibility(VISIBLE);
                proportionTV.setVisibility(VISIBLE);
                proportionTV.setText(StringUtils.isEmpty(answerItem.getRate()) ?
                        joinCount + "人" + "," + proportion + "%" : joinCount + "人" + "," + answerItem.getRate());

                view.findViewById(R.id.arrow).setVisibility(GONE);
                proportionTV.setVisibility(proportionVisible ? VISIBLE : GONE);
                if (answerItem.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(answerItem.getIsCorrent())) {
                    proportionTV.setTextColor(textColor);
                } else {
                    proportionTV.setTextColor(resources.getColor(R.color.text_warn));
                }
            }
        }

    }

    /**
     * In result mode the HTML is wrapped in a colour that follows the same three cases as
     * applyLevelTextColor: correct, chosen wrong, and unchosen wrong. The web view is then set up
     * and the content is loaded against the praxis base path.
     */
    private void loadWebContent(MGWebView webView, AnswerItem item){
        String content = item.getDisplayContent();
        if (joinFlag) {
            String colorAdd = "#2DBE60";
            if (item.isSelected()) {
                if (item.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsCorrent())){
                    colorAdd = "#2DBE60";
                } else {
                    colorAdd = "#EA3C00";
                }
            } else {
                if (item.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsCorrent())){
                    colorAdd = "#2DBE60";
                } else {
                    colorAdd = "#222222";
                }
            }
            content = Utility.wrapHtmlWithColor(content, colorAdd);
        }
        Utility.setupWebView(webView, webView.getContext());
        Utility.loadHtml(webView, content, Constants.PRAXIS_CLASS_PATH);
        webView.setVisibility(VISIBLE);
    }

    /**
     * Removes children from the front until none remain. The rows stay in itemViews, so they can
     * be re-added.
     */
    private void removeOptionViews() {
        while (getChildCount() > 0) {
            getChildAt(0);
            removeViewAt(0);
        }
    }

    /**
     * Restyles row backgrounds after a tap without rebinding content. Options are paired with
     * children through a running index that null entries do not advance. optionSelectMap must be
     * non-null when this runs.
     */
    private void refreshOptionSelection() {
        int index = 0;
        for (AnswerItem answerItem : options) {
            if (answerItem == null || answerItem.getId() == null) {
                continue;
            }
            View view = getChildAt(index);
            if(view == null) {
                continue;
            }
            int count = options.size();
            boolean lastItem = index == count - 1;
            View backGround = view.findViewById(R.id.option_webview_item);
            if (backGround == null) {
                continue;
            }
            if (fromVc) {
                backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
            }
            String optionId = String.valueOf(answerItem.getId());
            String questionId = String.valueOf(answerItem.getQuestionId());
            // The selection test is the same as in bindOptionView: the row is selected when its id
            // appears in the list mapped to its question.
            if (optionSelectMap.containsKey(questionId)){
                List<AnswerItem> options = optionSelectMap.get(questionId);
                if (options != null) {
                    boolean isSelected = false;
                    for (AnswerItem option : options) {
                        if (StringUtils.isEqual(String.valueOf(option.getId()), optionId)) {
                            isSelected = true;
                            break;
                        }
                    }
                    if (isSelected) {
                        if (fromVc) {
                            backGround.setBackgroundResource(R.drawable.pref_vc_praxis_full_diver);
                        } else {
                        backGround.setBackgroundResource(R.drawable.pref_praxis_full_diver);
                        }
                        backGround.setSelected(true);
                    } else {
                        if (fromVc) {
                            backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                        } else {
                            backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                        }
                        backGround.setSelected(false);
                    }
                } else {
                    if (fromVc) {
                        backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                    } else {
                        backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                    }
                    backGround.setSelected(false);
                }
            } else {
                if (fromVc) {
                    backGround.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                } else {
                    backGround.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                }
                backGround.setSelected(false);
                continue;
            }
            index++;
        }
    }

    /**
     * Drops the row cache, so the next setOptions inflates fresh rows. Rows currently attached are
     * not removed.
     */
    public void clearItemViews() {
        if (itemViews != null) {
            itemViews.clear();
        }
        itemViews = null;
    }

    /**
     * Stores the type and the list, removes all rows and binds each non-null item with a 1-based
     * index; for example [A, null, B] binds A as 1 and B as 2. A null or empty list hides the
     * whole view.
     */
    public void setOptions(List<AnswerItem> options, String questionType) {
        resources = getContext().getResources();
        this.questionType = questionType;
        this.options = options;
        removeOptionViews();
        if (options != null && !options.isEmpty()) {
            setVisibility(VISIBLE);
            int index = 0;
            for (AnswerItem answerItem : options) {
                if (answerItem == null) {
                    continue;
                }
                index++;
                bindOptionView(answerItem, index, index == options.size());
            }
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Does nothing unless the value changes. With animate true the labels of the existing rows are
     * updated now; otherwise the new value applies from the next bind.
     */
    public void setProportionVisible(boolean visible, boolean animate) {
        if (proportionVisible != visible) {
            proportionVisible = visible;
            if (animate) {
                int count = getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View view = getChildAt(i);
                        TextView textView = ((TextView) view.findViewById(R.id.proportion));
                        textView.setVisibility(visible ? VISIBLE : GONE);
                    }
                }
            }
        }
    }

    public void setIsTeacher(boolean teacher) {
        this.teacher = teacher;
    }

    public void setOptionSelectListener(OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }

    public void setOptionSelectMap(HashMap<String, List<AnswerItem>> optionsMap) {
        this.optionSelectMap = optionsMap;
    }

    /**
     * A set AnswerDetailListener takes precedence: it receives the row index and option id, and
     * the map is left unchanged. Otherwise this path needs optionSelectMap and
     * optionSelectListener to be non-null.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.option_item_selected) {
            if (this.optionSelectListener == null && answerDetailListener == null) {
                return;
            }
            AnswerItem item = (AnswerItem) v.getTag();
            if (item == null) {
                return;
            }
            String questionId = String.valueOf(item.getQuestionId());
            String optionId = String.valueOf(item.getId());
            if (answerDetailListener != null) {
                int index = (int)v.getTag(R.id.tag_id);
                answerDetailListener.onItemDetailClick(index, optionId);
                return;
            }
            List<AnswerItem> options = null;
            // Creates an empty list for a question seen for the first time, so the toggle below
            // always has a list.
            if (!optionSelectMap.containsKey(questionId)) {
                options = new ArrayList<>();
                optionSelectMap.put(questionId, options);
            }
            options = optionSelectMap.get(questionId);
            // For types "6" and "14" the list is cleared first. Tapping an option that was already
            // chosen is therefore not found and is re-added, so it stays selected instead of being
            // toggled off.
            if ("6".equals(questionType) || "14".equals(questionType)) {
                options.clear();
            }

            AnswerItem removeItem = null;
            boolean remove = false;
            for (AnswerItem option : options) {
                if (StringUtils.isEqual(String.valueOf(option.getId()), optionId)) {
                    removeItem = option;
                    remove = true;
                    break;
                }
            }

            // Toggles the option: a matching id is removed; otherwise a new AnswerItem carrying
            // only the id is added.
            if (remove) {
                options.remove(removeItem);
            } else {
                removeItem = new AnswerItem();
                removeItem.setId(Long.parseLong(optionId));
                options.add(removeItem);
            }

            // Backgrounds are restyled before the listener is told. The listener receives the live
            // list held in the map.
            refreshOptionSelection();
            optionSelectListener.onOptionsChanged(questionId, options);
        }
    }

    /**
     * Only onOptionsChanged is called from this class.
     */
    public interface OptionSelectListener{

        /**
         * 通知选中发生变化
         */
        void onOptionChecked(String questionId, int position);

        /**
         * 通知选中发生变化
         */
        void onOptionsChanged(String questionId, List<AnswerItem> options);
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }

    public void setJoinFlag(boolean joinFlag) {
        this.joinFlag = joinFlag;
    }

    public void setAnserDetailListener(AnswerDetailListener answerDetailListener) {
        this.answerDetailListener = answerDetailListener;
    }

    /**
     * When set, select-area taps report the row index and option id here instead of toggling the
     * selection.
     */
    public interface AnswerDetailListener{
        void onItemDetailClick(int index, String optionId);
    }
}
