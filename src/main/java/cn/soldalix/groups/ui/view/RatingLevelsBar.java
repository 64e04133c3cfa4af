package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A star bar for rating by level. A level picked by the user is told to the callback with its
 * index (0 for the first star) and the rating.
 */
public class RatingLevelsBar extends RatingBar implements RatingBar.OnRatingBarChangeListener {

    public interface RatingLevelsCallback {
        void onLevelRatingChanged(RatingLevelsBar ratingBar, int index, float rating);
    }

    private RatingLevelsCallback callback;
    private OnRatingBarChangeListener outerListener;

    public RatingLevelsBar(Context context) {
        super(context);
        super.setOnRatingBarChangeListener(this);
    }

    public RatingLevelsBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnRatingBarChangeListener(this);
    }

    public RatingLevelsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnRatingBarChangeListener(this);
    }

    public void setCallback(RatingLevelsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.outerListener = listener;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        if (outerListener != null) {
            outerListener.onRatingChanged(ratingBar, rating, fromUser);
        }
        if (fromUser && callback != null) {
            callback.onLevelRatingChanged(this, (int) Math.ceil(rating) - 1, rating);
        }
    }
}
