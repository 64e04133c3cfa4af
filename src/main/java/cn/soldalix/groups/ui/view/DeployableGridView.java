/*
 * Lays out a collapsible section: a header row with a coloured bar, a title and an arrow, sitting
 * above a grid of categories. onFinishInflate finds the section, section_title and grid children
 * in the inflated layout, decorates the header, and stores the grid and the arrow as tags on the
 * header. Clicking the header reads those tags and, based on the grid's visibility, expands or
 * collapses the grid with a 200 ms height-and-alpha animation while rotating the arrow between 0
 * and 90 degrees. bind sets the title (hiding the header when the title is empty) and fills the
 * grid through a new EvaluateGridAdapter.
 */
package cn.soldalix.groups.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.EvaluateGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class DeployableGridView extends LinearLayout implements View.OnClickListener {
    /**
     * The header row. It carries the grid as its default tag, the arrow under icon_arrow, and the
     * bound grid index under custom_id.
     */
    private ViewGroup sectionView;
    private TextView titleView;
    private MemberGridExtGridView gridView;
    private ImageView arrowView;

    public DeployableGridView(Context context) {
        super(context);
    }

    public DeployableGridView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DeployableGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DeployableGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs the height animation (from the current height down to 0) and a 1-to-0 alpha fade
     * together for 200 ms. VisibilityListener sets GONE at the end, so a 300 px grid shrinks to
     * height 0 and is then hidden.
     */
    private void collapse(final View v) {
        ValueAnimator animator = ValueAnimator.ofFloat(v.getHeight(), 0);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new HeightUpdateListener(v));
        animator.addListener(new VisibilityListener(v, false));
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(v, "alpha", 1f, 0f).setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, animator);
        set.start();
    }

    /**
     * Grows the layout height from 0 to the view's measured full height, measured when the animator
     * is created, while fading in. VISIBLE is set only when the animation ends.
     */
    private void expand(final View v) {
        // This acts on the gridView field; onSectionClick passes the same grid as v, because it
        // reads it from the header tag set in onFinishInflate.
        gridView.prepareForExpand();
        // The width is fixed at this view's width minus its horizontal padding. The height is
        // AT_MOST a large bound that still fits in the MeasureSpec size bits, so the grid reports
        // its full content height.
        v.measure(View.MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
        ValueAnimator animator = ValueAnimator.ofFloat(0f, v.getMeasuredHeight());
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new HeightUpdateListener(v));
        animator.addListener(new VisibilityListener(v, true));
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f).setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleAnimator, animator);
        set.start();
    }

    /**
     * Writes each animated float into the view's layout height. The cast requires the view's
     * layout params to be LinearLayout.LayoutParams.
     */
    public static class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private View view;

        public HeightUpdateListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // intValue truncates, so an animated value of 149.7 becomes a height of 149.
            params.height = value.intValue();
            view.setLayoutParams(params);
            view.invalidate();
        }
    }

    /**
     * Applies the final visibility in onAnimationEnd, which Android also calls after a cancel, so
     * a cancelled animation still ends VISIBLE or GONE.
     */
    public static class VisibilityListener extends AnimatorListenerAdapter {
        private View view;
        private boolean visibleAtEnd;

        public VisibilityListener(View view, boolean visibleAtEnd) {
            this.view = view;
            this.visibleAtEnd = visibleAtEnd;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            view.setVisibility(visibleAtEnd ? VISIBLE : GONE);
        }
    }

    private void onSectionClick(View view) {
        Integer pos = (Integer) view.getTag(R.id.custom_id);
        ViewGroup parentView = (ViewGroup) getParent();
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View deployableView = parentView.getChildAt(i);
            Integer deployableGridViewPos = (Integer) ((ViewGroup) ((ViewGroup) deployableView).getChildAt(0)).getTag(R.id.custom_id);

        }
        // Both values come from the header's tags set in onFinishInflate: the default tag holds
        // the grid, and icon_arrow holds the arrow.
        GridView gridView = (MemberGridExtGridView) view.getTag();
        ImageView imageView = (ImageView) view.getTag(R.id.icon_arrow);
        gridView.clearAnimation();
        // GONE is treated as collapsed, so it expands and rotates the arrow to 90; any other
        // visibility collapses and rotates it back to 0. Both rotations start from fixed angles,
        // so the arrow jumps to the start angle first.
        if (gridView.getVisibility() == GONE) {
            expand(gridView);
            rotateArrowForward(imageView);
        } else {
            collapse(gridView);
            rotateArrowBack(imageView);
        }
    }

    private void rotateArrowBack(View arrowView) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(arrowView, "rotation", 90f, 0).setDuration(200);
        rotate.setInterpolator(new AccelerateInterpolator());
        rotate.start();
    }

    private void rotateArrowForward(View arrowView) {
        ObjectAnimator rotate = ObjectAnimator.ofFloat(arrowView, "rotation", 0, 90f).setDuration(200);
        rotate.setInterpolator(new AccelerateInterpolator());
        rotate.start();
    }

    /**
     * The header is hidden when the title is empty, and gridIndex is stored on it under custom_id.
     */
    public void bind(MemberGridView.OnGridItemClickListener itemClickListener, List<CategoryResp.Category> gridData, String title, int gridIndex) {
        sectionView.setVisibility(StringUtils.isEmpty(title) ? GONE : VISIBLE);
        sectionView.setTag(R.id.custom_id, gridIndex);
        titleView.setText(StringUtils.defaultString(title));

        gridView.setOnGridItemClickListener(itemClickListener);
        // A new adapter is built on every bind and is also kept as the grid's own tag.
        final EvaluateGridAdapter adapter = new EvaluateGridAdapter(getContext(), null);
        adapter.setItems(gridData);
        gridView.setMembers(adapter);
        gridView.setTag(adapter);
        // The arrow is rotated forward on every bind, whatever the grid's current visibility.
        rotateArrowForward(arrowView);
    }

    public MemberGridExtGridView getGridView() {
        return gridView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.section: {
                onSectionClick(view);
                break;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Resources res = getResources();
        int index = res.getDimensionPixelSize(R.dimen.vc_paint_big_size);
        sectionView = (ViewGroup) findViewById(R.id.section);
        sectionView.setBackgroundResource(R.drawable.bg_pref_item_divider_none);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sectionView.getLayoutParams();
        // The header's bottom margin comes from the vc_paint_big_size dimension.
        params.bottomMargin = index;
        sectionView.setLayoutParams(params);
        sectionView.setOnClickListener(this);
        int margin = res.getDimensionPixelSize(R.dimen.map_view_rounded);
        // A bar as wide as the map_view_rounded dimension, coloured with the user's link colour
        // when set or the link_text resource otherwise. It is inserted at index 0 so it sits left
        // of the title.
        View centerDraw = new View(getContext());
        int draw = getContext().getResources().getColor(R.color.link_text);
        UserInfo userInfo = UserInfo.getInstance();
        if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
            draw = userInfo.resolveLinkColor(getContext());
        }
        centerDraw.setBackgroundColor(draw);
        params = new LayoutParams(margin, LayoutParams.WRAP_CONTENT);
        params.rightMargin = margin;
        centerDraw.setLayoutParams(params);
        sectionView.addView(centerDraw, 0);
        titleView = (TextView) findViewById(R.id.section_title);
        params = (LayoutParams) titleView.getLayoutParams();
        // Zero width with weight 1 makes the title fill the space between the bar and the arrow.
        params.width = 0;
        params.weight = 1;
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.ts_32));
        titleView.setLayoutParams(params);
        titleView.setTextColor(res.getColor(R.color.first_text_color));

        int padding = res.getDimensionPixelSize(R.dimen.vc_paint_size);
        arrowView = new ImageView(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.rightMargin = padding;
        arrowView.setLayoutParams(params);
        arrowView.setImageResource(R.drawable.ic_right_arrow);
        // The arrow is added last so that it sits at the right end of the header.
        sectionView.addView(arrowView);
        sectionView.setTag(R.id.icon_arrow, arrowView);
        View view = new View(getContext());
        int viewHeight = res.getDimensionPixelSize(R.dimen.card_message_list_item_more_margin_top);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, viewHeight);
        view.setLayoutParams(params);
        view.setBackgroundColor(res.getColor(R.color.white));
        // A white spacer, as tall as the card_message_list_item_more_margin_top dimension, is
        // inserted as this view's child at index 1.
        addView(view, 1);
        gridView = (MemberGridExtGridView) findViewById(R.id.grid);
        // onSectionClick reads the grid back from this header tag.
        sectionView.setTag(gridView);
        // Marks the grid as being inside a scrolling container, a hint the framework uses when
        // deciding whether to pan or resize for the soft keyboard.
        gridView.setInScrollContainer(true);
    }
}
