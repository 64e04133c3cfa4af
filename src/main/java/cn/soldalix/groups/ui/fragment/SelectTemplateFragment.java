/*
 * Lets the user pick a background template for a text message and set its font colour, size and
 * alignment, then passes the styled message to the next screen. onCreate reads the message from
 * the arguments, and onViewCreated builds the colour swatches and size buttons and selects their
 * defaults. onActivityCreated shows any cached category list and asks the server for a fresh one,
 * which arrives through onResponse. Both paths go through showCategories, which builds the grid
 * adapter on first use. The colour, size and alignment fields feed both the adapter's previews
 * and, on "next", the style JSON written back into the message.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.VScreenTextMessageTemplateLayout;
import cn.soldalix.groups.ui.view.VScreenTextMessageTemplateSelectLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.List;

/**
 * 选择模板
 *
 */
@FragmentName("VScreenTextMessageSelectTemplateFragment")
public class SelectTemplateFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    // 颜色
    private static final int[] COLORS = {
            0xff000000, // 黑 ff000000
            0xffbeff97, // 绿 ffbeff97
            0xfffff001, // 黄 fffff001
            0xff2857c1, // 蓝 ff2857c1
            0xffffffff, // 白 ffffffff
    };

    // 字号
    private static final int[] TEXT_SIZES = {
            26, 24, 22, 20, 18, 16
    };

    /**
     * Grid of template previews; from Honeycomb on it holds the single checked item itself, and on
     * older versions the adapter tracks the selection instead.
     */
    private GridView mGridView;
    private LinearLayout mColorsLayout;
    private LinearLayout mSizesLayout;
    /**
     * Radio group for text alignment; each change is routed through onCheckedChanged to
     * setTextAlign.
     */
    private RadioGroup mAlignGroup;

    // 默认颜色和默认样式
    private int mSelectedColor;
    /**
     * Stays 0 until onViewCreated programmatically clicks the s_40 button, which stores the
     * matching TEXT_SIZES entry.
     */
    private int mSelectedSize;
    /**
     * Starts at 1, the value onCheckedChanged gives the centre button, so previews are centred
     * before the user touches the radio group.
     */
    private int mTextAlign = 1;

    /**
     * Null until showCategories first gets a non-empty list; every use checks for null except
     * onItemClick, which only fires once the grid has items.
     */
    private TemplateAdapter mAdapter;

    /**
     * Message being styled, parsed from the arguments; if it is missing, onActivityCreated
     * finishes the screen before anything reads it.
     */
    private Message mMessage;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vscreen_text_message_select_template, container, false);
    }

    /**
     * The value is stored even with no adapter yet, so an adapter created later by showCategories
     * starts with the current alignment.
     */
    private void setTextAlign(int textAlign) {
        mTextAlign = textAlign;
        TemplateAdapter adapter = mAdapter;
        if (adapter != null) {
            adapter.setGravity(textAlign);
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only the category-list request (id 1280) is handled here; every other response goes to
        // the base class.
        if (response.getRequestInfo().getRequestId() == 1280) {
            CategoryResp resp = (CategoryResp) response.getData();
            // Code 1 marks success; an empty or null list on success leaves the grid as it is,
            // while any failure shows the response's own message.
            if (resp != null && resp.getCode() == 1) {
                List<CategoryResp.Category> list = resp.getCategorys();
                if (list != null && !list.isEmpty()) {
                    showCategories(list);
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            return;
        }
        super.onResponse(response);
    }

    /**
     * Shared by the cached path in onActivityCreated and the network path in onResponse, so a
     * fresh server list replaces cached items in the same adapter.
     */
    private void showCategories(List<CategoryResp.Category> list) {
        TemplateAdapter adapter = mAdapter;
        if (adapter == null) {
            // The message content becomes the sample text in every preview cell, and the currently
            // chosen colour, size and alignment are copied in so the first render matches the
            // controls.
            mAdapter = new TemplateAdapter(getActivity(), mMessage.getContent());
            mAdapter.setTextColor(mSelectedColor);
            mAdapter.setTextSize(mSelectedSize);
            mAdapter.setGravity(mTextAlign);
            mAdapter.setItems(list);
            mGridView.setAdapter(mAdapter);
        } else {
            adapter.setItems(list);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a message there is nothing to style, so the screen closes before any request is
        // sent.
        final Message message = mMessage;
        if (message == null) {
            finishCurrent();
            return;
        }

        String currentUserId = getCurrentUserId();
        // The cache file name is built with the same category type, "126", that the network
        // request below uses, so the cached copy matches that request.
        String fname = CategoryRequestManager.buildFileName(currentUserId, null, null, "126", null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), currentUserId, fname, CategoryResp.class);
        Long ts = null;
        if (resp != null && resp.getCode() == 1) {
            // The cached timestamp is kept so the server request can ask only for changes since
            // then.
            ts = resp.getTs();
            List<CategoryResp.Category> list = resp.getCategorys();
            if (list != null && !list.isEmpty()) {
                showCategories(list);
            }
        }

        // The first template is preselected only when the cache already filled the grid; a list
        // that arrives later from the network starts with nothing checked.
        TemplateAdapter adapter = mAdapter;
        if (adapter != null && adapter.getCount() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mGridView.setItemChecked(0, true);
            } else {
                adapter.setSelectedPosition(0);
                adapter.notifyDataSetChanged();
            }
        }

        ensureHandler();
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        // With no usable cache the timestamp is 0. The weak-reference listener lets the response
        // reach onResponse without the request holding on to this fragment.
        requestManager.getCategoryListByTs(currentUserId, ts == null ? 0 : ts, "126", true, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Request 2 is the message screen opened by "next"; its OK result is passed straight up as
        // this screen's result, closing it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2:
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int textAlign;
        // Left maps to 0, centre to 1 and right to 2; any other id, including the -1 a cleared
        // group reports, maps to 3.
        if (R.id.rb_text_align_left == checkedId) {
            textAlign = 0;
        } else if (R.id.rb_text_align_center == checkedId) {
            textAlign = 1;
        } else if (R.id.rb_text_align_right == checkedId) {
            textAlign = 2;
        } else {
            textAlign = 3;
        }
        setTextAlign(textAlign);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            // Both the swatch's inner image and its whole row view can be clicked, and either
            // carries the colour tag that selectColor reads.
            case R.id.color:
            case R.id.color_item:
                selectColor(v);
                break;

            case R.id.s_50:
            case R.id.s_46:
            case R.id.s_40:
            case R.id.s_36:
            case R.id.s_30:
            case R.id.s_26: {
                // The size comes from the button's position among the layout's children, not from
                // its id, so the order of children in the layout must match the order of
                // TEXT_SIZES.
                final int index = mSizesLayout.indexOfChild(v);
                mSelectedSize = TEXT_SIZES[index];
                int count = mSizesLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = mSizesLayout.getChildAt(i);
                    // Only the clicked button stays selected; this also clears the old highlight.
                    view.setSelected(view == v);
                }

                TemplateAdapter adapter = mAdapter;
                if (adapter != null) {
                    adapter.setTextSize(mSelectedSize);
                    adapter.notifyDataSetChanged();
                }
            }
                break;

            case R.id.title_right_img_btn:
            case R.id.title_right_btn: {
                // 下一步
                int position = -1;
                // The checked position is read from the grid or from the adapter, matching where
                // it was stored for the running version; -1 means nothing is chosen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    position = mGridView.getCheckedItemPosition();
                } else {
                    TemplateAdapter adapter = mAdapter;
                    if (adapter != null) {
                        position = adapter.getSelectedPosition();
                    }
                }
                if (position < 0) {
                    showShortToast(R.string.vscreen_text_message_select_template_err_empty_select);
                    return;
                }

                CategoryResp.Category item = (CategoryResp.Category) mGridView.getItemAtPosition(position);
                if (item == null || item.getId() == null) {
                    showShortToast(R.string.vscreen_text_message_select_template_err_empty_select);
                    return;
                }

                // Any style JSON already on the message is parsed and updated in place, so fields
                // this screen doesn't set are kept; a missing or unparsable JSON starts from an
                // empty ActivityData.
                String json = mMessage.getMsgJson();
                ActivityData activityData = null;
                if (!StringUtils.isEmpty(json)) {
                    activityData = ActivityData.parse(json);
                }
                if (activityData == null) {
                    activityData = new ActivityData();
                }

                // The template supplies both its logo and its colour value, so the receiver gets
                // the image and the colour fallback that the preview cell also uses.
                activityData.setBackgroundImg(item.getLogo());
                activityData.setBackgroundColor(item.getValue());
                // The int colour is widened to long before conversion, which keeps its sign, so
                // opaque colours such as 0xff000000 arrive as negative values.
                activityData.setFontColor(Utility.toHexColor((long) mSelectedColor));
                activityData.setFontSize(String.valueOf(mSelectedSize));
                activityData.setTextAlign(mTextAlign);


                mMessage.setMsgJson(activityData.toJson());
                // The updated message goes to the next screen under request code 2, which
                // onActivityResult watches for.
                startActivityForResult(NormalActivity.createMessageIntent(getActivity(), mMessage), 2);
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            String json = data.getString("json_string");
            if (!StringUtils.isEmpty(json)) {
                // The message arrives as a JSON string under "json_string"; if it is absent or
                // empty, mMessage stays null.
                mMessage = Message.fromJsonString(json);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.vscreen_text_message_select_template_title);
        UIAction.setRightTitleButton(view, R.string.next_step, this);

        mGridView = (GridView) view.findViewById(R.id.grid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Single choice mode lets the grid track the checked template itself; older versions
            // lack setItemChecked, so the adapter does it.
            mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }

        mAlignGroup = (RadioGroup) view.findViewById(R.id.rg_text_align);
        mAlignGroup.setOnCheckedChangeListener(this);

        mGridView.setOnItemClickListener(this);

        mColorsLayout = (LinearLayout) view.findViewById(R.id.colors_layout);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final int colorLength = COLORS.length;
        // One swatch is inflated per entry in COLORS, in order, so a swatch's index in
        // mColorsLayout matches its index in COLORS.
        for (int i = 0; i < colorLength; i++) {
            View item = inflater.inflate(R.layout.vscreen_text_message_select_template_color_item, mColorsLayout, false);
            ImageView colorView = (ImageView) item.findViewById(R.id.color);

            item.setOnClickListener(this);

            // Every colour but the last is drawn by tinting a shared shape; the last one, white,
            // uses its own drawable instead.
            if (i != colorLength - 1) {
                // 赋值，设置颜色
                Drawable drawable = getResources().getDrawable(R.drawable.vscreen_text_message_select_template_color_item_color);
                // mutate gives this swatch its own drawable state, so the colour filter doesn't
                // spread to other users of the same resource drawable.
                Drawable newDrawable = drawable.mutate();
                newDrawable.setColorFilter(COLORS[i], PorterDuff.Mode.SRC_IN);

                colorView.setImageDrawable(newDrawable);
            } else {
                // 赋值，白色特殊边框处理
                colorView.setImageResource(R.drawable.vscreen_text_message_template_white_color);
            }

            mColorsLayout.addView(item);
            // The colour is stored as a tag on the row view, which is what selectColor reads
            // whether the row or its image is clicked.
            item.setTag(R.id.tag_obj, COLORS[i]);
        }
        // mSelectedColor starts at 0 and COLORS[0] is 0xff000000, not 0, so this passes
        // selectColor's early return and marks the first swatch selected.
        selectColor(mColorsLayout.getChildAt(0));

        mSizesLayout = (LinearLayout) view.findViewById(R.id.sizes_layout);
        view.findViewById(R.id.s_50).setOnClickListener(this);
        view.findViewById(R.id.s_46).setOnClickListener(this);
        view.findViewById(R.id.s_40).setOnClickListener(this);
        view.findViewById(R.id.s_36).setOnClickListener(this);
        view.findViewById(R.id.s_30).setOnClickListener(this);
        view.findViewById(R.id.s_26).setOnClickListener(this);
        // A programmatic click runs the normal size handler, which sets both the default size and
        // its highlight.
        view.findViewById(R.id.s_40).performClick();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TemplateAdapter adapter = mAdapter;
        // Clicking the item that is already selected is ignored, which avoids a needless refresh.
        if (position == adapter.getSelectedPosition()) {
            return;
        }
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    private void selectColor(View v) {
        // Reads the colour from the tag, so it works only for views that carry tag_obj; picking
        // the current colour again does nothing.
        int color = (Integer) v.getTag(R.id.tag_obj);
        if (color == mSelectedColor) {
            return;
        }
        mSelectedColor = color;

        int count = mColorsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = mColorsLayout.getChildAt(i);
            view.setSelected(view == v);
        }

        TemplateAdapter adapter = mAdapter;
        if (adapter != null) {
            adapter.setTextColor(color);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders each template category as a preview of the message text over the category's image or
     * colour, using the fragment's current colour, size and alignment.
     */
    private class TemplateAdapter extends BaseListAdapter2<CategoryResp.Category> {
        private String text;
        /**
         * -1 means the adapter has no selection of its own and leaves each cell's checked state
         * alone.
         */
        private int selectedPosition = -1;
        private int gravity;
        private int textColor;
        private int textSize;

        public TemplateAdapter(Context context, String text) {
            super(context);
            this.text = text;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                final LayoutInflater inflater = getInflater();
                convertView = inflater.inflate(R.layout.vscreen_text_message_select_template_item, parent, false);

                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.backgroundView = (ImageView) convertView.findViewById(R.id.background);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                // The sample text never changes for this adapter, so it is set once when a cell is
                // created rather than on every bind.
                holder.textView.setText(text);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.templateLayout = (VScreenTextMessageTemplateLayout) convertView.findViewById(R.id.template_layout);
                // 0.5625 is 9/16.
                holder.templateLayout.setAspect(0.5625F);

                // The item layout's root must be a CheckableChild and a
                // VScreenTextMessageTemplateSelectLayout, since both casts here and below depend
                // on it; the inner check widget is linked so that checking the root updates it.
                CheckBoxView.CheckableChild view = (CheckBoxView.CheckableChild) convertView;
                Checkable checkable = (Checkable) convertView.findViewById(R.id.check);
                view.setCheckableChild(checkable);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CategoryResp.Category category = getItem(position);
            if (category != null) {
                holder.nameView.setText(StringUtils.emptyIfNull(category.getName()));


                String logoUrl = category.getLogo();
                // The background drawable is cleared first so a colour left by a recycled cell
                // doesn't show behind the loaded thumbnail.
                if (!StringUtils.isEmpty(logoUrl)) {
                    holder.backgroundView.setBackgroundDrawable(null);
                    ImageLoaderUtils.displayImageWithoutOptions(holder.backgroundView, UrlHelper.ApiUrls.getThumbUrl(logoUrl));
                } else {
                    // Cancelling any pending image load keeps a load started for this view's
                    // earlier item from landing after the colour is set.
                    ImageLoaderUtils.cancelDisplayTask(holder.backgroundView);

                    int color = 0xffffffff;

                    String colorValue = category.getValue();
                    if (!StringUtils.isEmpty(colorValue)) {
                        try {
                            // A missing or unparsable colour value falls back to white; for
                            // example "#3366cc" gives 0xff3366cc, while "blue2" throws and leaves
                            // white.
                            color = Color.parseColor(colorValue);
                        } catch (Exception ignored) {
                        }
                    }

                    holder.backgroundView.setImageDrawable(null);
                    holder.backgroundView.setBackgroundColor(color);
                }
            }

            // Colour, alignment and size are applied on every bind, so a notifyDataSetChanged
            // restyles all visible cells.
            holder.textView.setTextColor(textColor);
            holder.textView.setGravity(UIAction.toOrientation(gravity));
            ((VScreenTextMessageTemplateSelectLayout) convertView).setTextSize(textSize);

            int selectedPosition = this.selectedPosition;
            // Once a selection exists, every cell is re-checked so that only the selected position
            // shows checked and recycled cells don't keep an old check.
            if (selectedPosition != -1) {
                ((CheckBoxView.CheckableChild) convertView).setChecked(selectedPosition == position);
            }

            return convertView;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Only this setter refreshes the grid itself; after setTextColor or setTextSize, callers
         * must call notifyDataSetChanged.
         */
        public void setGravity(int gravity) {
            this.gravity = gravity;
            notifyDataSetChanged();
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        public class ViewHolder {
            public VScreenTextMessageTemplateLayout templateLayout;
            public ImageView backgroundView;
            public TextView textView;
            public TextView nameView;
        }
    }
}
