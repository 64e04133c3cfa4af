/*
 * Row of four fixed option slots for a weekly review. setOptions binds a list of rating options to
 * them: it shows each option's logo and highlights the icon background when the option is selected
 * in the current user's role. It also toggles the home marker from the parent selection and the
 * school marker from the teacher selection. Clicks are passed to the listener with the whole list
 * and the clicked option, both read back from the slot's tags.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.OblaNoData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 周评价 选项列表 view
 */
public class WeeklyReviewOptionView<T> extends LinearLayout implements View.OnClickListener {
    List<View> optionViews = new ArrayList<>();

    public WeeklyReviewOptionView(Context context) {
        super(context);
    }

    public WeeklyReviewOptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WeeklyReviewOptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean teacherMode;

    @Override
    public void onClick(View v) {
        if (null != optionClickListener) {
            // Tags set in setOptions supply the list and the option; the option is cast unchecked
            // to T.
            optionClickListener.onOptionClick(this, v, (List) v.getTag(R.id.container), (T) v.getTag());
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setGravity(Gravity.RIGHT);
        setOrientation(HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The role is read once, from the user's latest type in the current group, when the view
        // is inflated; later role changes are not picked up.
        String selfUserId = UserInfo.getInstance().getUserId();
        String userType = ContentQueries.GroupMember.getLatestUserType(getContext(), GroupSessionFacade.getGroupNumber(), selfUserId, selfUserId);
        teacherMode = CommCheck.isTypeTwo2(userType);
        // Exactly four slots exist; setOptions takes them by index, so a list must hold at most
        // four options.
        for (int i = 0; i < 4; i++) {
            View view = inflater.inflate(R.layout.weekly_review_option_inner, this, false);
            // Child views are stored on the slot's own tags so setOptions can reach them without
            // another lookup.
            view.setTag(R.id.icon, view.findViewById(R.id.icon));
            view.setTag(R.id.home, view.findViewById(R.id.home));
            view.setTag(R.id.school, view.findViewById(R.id.school));
            addView(view);
            optionViews.add(view);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    public interface OptionClickListener<T> {
        void onOptionClick(View container, View option, List<T> optionList, T currentOption);
    }

    OptionClickListener<T> optionClickListener;

    public void setOptionClickListener(OptionClickListener<T> optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    public void setOptions(List<OblaNoData.RatingOption> list) {
        // All slots are hidden first, so slots left over from a longer earlier list do not stay
        // visible.
        for (View option : optionViews) {
            option.setVisibility(GONE);
        }
        if (Utility.isEmpty(list)) {
            return;
        }
        int i = 0;
        for (OblaNoData.RatingOption ratingOption : list) {
            View view = optionViews.get(i++);
            view.setTag(ratingOption);
            view.setTag(R.id.container, list);
            view.setVisibility(VISIBLE);
            view.setOnClickListener(this);
            @SuppressWarnings("all")
            ImageView iconImageView = ((ImageView) view.getTag(R.id.icon));
            int drawableRes = R.drawable.bg_white_radius;
            // A teacher sees blue for teacherSelected, and anyone else sees green for
            // parentSelected. A null flag counts as false and leaves the white background.
            if (teacherMode) {
                if (NullSafe.nullToFalse(ratingOption.teacherSelected)) {
                    drawableRes = R.drawable.bg_white_blue;
                }
            } else {
                if (NullSafe.nullToFalse(ratingOption.parentSelected)) {
                    drawableRes = R.drawable.bg_white_green;
                }
            }
            iconImageView.setBackgroundResource(drawableRes);
            ImageLoader.displayImage(getContext(), ratingOption.logo, iconImageView, R.drawable.white);
            View homeView = ((View) view.getTag(R.id.home));
            // Both markers follow their own flags in either role.
            homeView.setVisibility(NullSafe.nullToFalse(ratingOption.parentSelected)?VISIBLE:GONE);
            View schoolView = ((View) view.getTag(R.id.school));
            schoolView.setVisibility(NullSafe.nullToFalse(ratingOption.teacherSelected)?VISIBLE:GONE);
        }
    }
}
