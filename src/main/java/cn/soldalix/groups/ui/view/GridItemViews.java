package cn.soldalix.groups.ui.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;

/**
 * The view holders of the project's list and grid rows. Each holder finds its views by the
 * shared row ids (icon, title, key, value, arrow, checkbox, delete, …) in {@link BaseViewHolder2#bind};
 * a row that lacks one of them leaves that field null. Screens may also set the fields
 * themselves.
 */
public class GridItemViews {

    public static class BaseViewHolder2 {
        public View itemView;
        public View rootView;
        public ImageView icon;
        public ImageView iconView;
        public ImageView avatar;
        public ImageView avatarView;
        public ImageView userFlag;
        public View iconMaskView;
        public View iconMask;
        public ImageView teamIcon;
        public TextView title;
        public TextView titleView;
        public TextView titleText;
        public TextView scoreText;
        public TextView key;
        public TextView keyView;
        public TextView keyText;
        public TextView value;
        public TextView valueView;
        public TextView valueText;
        public TextView name;
        public TextView nameView;
        public TextView nameText;
        public TextView mobile;
        public TextView mobileNum;
        public TextView subjects;
        public TextView summary;
        public TextView summaryView;
        public TextView subtitleView;
        public TextView subtitleText;
        public TextView phoneView;
        public TextView subInfoView;
        public TextView time;
        public TextView timeView;
        public TextView content;
        public TextView contentView;
        public TextView statusView;
        public TextView remark;
        public CompoundButton switchOn;
        public View itemGroup;
        public TextView textView;
        public TextView text;
        public TextView descView;
        public View arrow;
        public View arrowView;
        public View headTeacher;
        public View indicatorView;
        public CompoundButton checkBox;
        public CompoundButton checkView;
        public ImageView checkbox;
        public ImageView delete;
        public ImageView deleteIcon;
        public View deleteView;
        public EditText input;
        public RatingBar ratingBar;
        public View group;
        public View groupView;
        public Object item;

        public BaseViewHolder2() {
        }

        public BaseViewHolder2(View view) {
            bind(view);
        }

        /**
         * Finds the row's views. The aliases of a view (key, keyView, keyText …) all point at it.
         */
        public void bind(View view) {
            itemView = view;
            rootView = view;
            icon = find(view, R.id.icon, ImageView.class);
            iconView = icon;
            avatar = find(view, R.id.avatar, ImageView.class);
            if (avatar == null) {
                avatar = icon;
            }
            avatarView = avatar;
            userFlag = find(view, R.id.user_flag, ImageView.class);
            iconMask = view.findViewById(R.id.icon_mask);
            iconMaskView = iconMask;
            teamIcon = find(view, R.id.team_icon, ImageView.class);
            title = find(view, R.id.title, TextView.class);
            if (title == null) {
                title = find(view, R.id.section_title, TextView.class);
            }
            titleView = title;
            titleText = title;
            scoreText = find(view, R.id.score, TextView.class);
            key = find(view, R.id.key, TextView.class);
            keyView = key;
            keyText = key;
            if (title == null) {
                // a row without a title is titled by its key
                title = key;
                titleView = key;
                titleText = key;
            }
            value = find(view, R.id.value, TextView.class);
            valueView = value;
            valueText = value;
            name = find(view, R.id.name, TextView.class);
            nameView = name;
            nameText = name;
            mobile = find(view, R.id.mobile, TextView.class);
            mobileNum = mobile;
            phoneView = mobile;
            time = find(view, R.id.time, TextView.class);
            content = find(view, R.id.content, TextView.class);
            timeView = time;
            contentView = content;
            statusView = find(view, R.id.status, TextView.class);
            remark = find(view, R.id.remark, TextView.class);
            subInfoView = find(view, R.id.desc, TextView.class);
            subtitleText = subInfoView;
            subtitleView = subInfoView;
            View switchView = view.findViewById(R.id.switch_on);
            switchOn = switchView instanceof CompoundButton ? (CompoundButton) switchView : null;
            subjects = find(view, R.id.subjects, TextView.class);
            summary = find(view, R.id.summary, TextView.class);
            summaryView = summary;
            textView = find(view, R.id.text, TextView.class);
            if (textView == null) {
                textView = find(view, R.id.section_title, TextView.class);
            }
            if (textView == null) {
                // a row without a text line shows its text in its key
                textView = key;
            }
            text = textView;
            descView = subInfoView;
            arrow = view.findViewById(R.id.arrow);
            arrowView = arrow;
            headTeacher = view.findViewById(R.id.head_teacher);
            View check = view.findViewById(R.id.checkbox);
            checkBox = check instanceof CompoundButton ? (CompoundButton) check : null;
            checkView = checkBox;
            checkbox = check instanceof ImageView && !(check instanceof CompoundButton) ? (ImageView) check : null;
            delete = find(view, R.id.delete, ImageView.class);
            deleteIcon = delete;
            deleteView = view.findViewById(R.id.delete);
            ratingBar = find(view, R.id.rating_bar, RatingBar.class);
            group = view.findViewById(R.id.group);
            groupView = group;
            itemGroup = group;
        }

        public void findViews(View view) {
            bind(view);
        }

        public void init(View view) {
            bind(view);
        }

        public void initViews(View view) {
            bind(view);
        }

        public void bindView(View view) {
            bind(view);
        }

        public void bindViews(View view) {
            bind(view);
        }

        private static <V extends View> V find(View root, int id, Class<V> type) {
            View v = root.findViewById(id);
            return type.isInstance(v) ? type.cast(v) : null;
        }
    }

    public static class ItemViewHolder extends BaseViewHolder2 {
    }

    public static class ItemViewHolder2 extends BaseViewHolder2 {
    }

    public static class SectionViewHolder extends BaseViewHolder2 {
    }

    public static class SectionHolder extends BaseViewHolder2 {
    }

    public static class MemberViewHolder extends BaseViewHolder2 {
        /** A member row (group_member_list_item) holds its mobile as mobile_num and its sub info as subjects. */
        @Override
        public void bind(View view) {
            super.bind(view);
            if (mobile == null) {
                mobile = BaseViewHolder2.find(view, R.id.mobile_num, TextView.class);
                mobileNum = mobile;
                phoneView = mobile;
            }
            if (subInfoView == null) {
                subInfoView = subjects;
                descView = subjects;
            }
        }
    }

    public static class MemberViewHolder2 extends BaseViewHolder2 {
    }

    public static class CategoryViewHolder extends BaseViewHolder2 {
    }

    public static class GridItemHolder extends BaseViewHolder2 {
    }

    public static class AddressViewHolder extends BaseViewHolder2 {
    }

    public static class ViewHolder extends BaseViewHolder2 {
    }

    /**
     * A questionnaire row: the question's media and the row showing the own result.
     */
    public static class StaticItemHolder {
        public QuestionnaireMediaView mediaView;
        public QuestionnaireMediaView questionnaireMediaView;
        public View selfResultItem;
        public TextView selfResultText;
    }

    public static class SingleItemHolder extends StaticItemHolder {
        public QuestionnaireOptionSelectView optionSelectView;
        public View optionSelfResultItem;
        public TextView optionSelfResultText;
    }

    public static class ScoreViewHolder extends SingleItemHolder {
        public QuestionSingleSelectScoreView scoreSelectView;
    }

    public static class ScoreItemHolder extends StaticItemHolder {
        public QuestionScoreGridView scoreGridView;
    }

    public static class RemarkViewHolder extends StaticItemHolder {
        public QuestionStaticRemarkInputView remarkInputView;
        public QuestionStaticInputView staticInputView;
    }

    /**
     * Its mediaView is the view of the question's option media; the question's own media view
     * is the inherited one, reached through StaticItemHolder.
     */
    public static class EssayItemHolder extends StaticItemHolder {
        public QuestionnaireEssayInputView essayInputView;
        public QuestionMediaView mediaView;
    }

    public static class MapItemHolder extends StaticItemHolder {
        public LinearLayout itemLayout;
        public TextView keyView;
    }
}
