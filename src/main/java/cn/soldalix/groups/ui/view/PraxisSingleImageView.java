/*
 * Shows one question image and passes taps on it to an ImageClickListener along with the Question.
 * The view is hidden unless the question is non-null and its type is "13". setData chooses the URL
 * and whether to load a blurred or a plain image. The image view is found in onFinishInflate, so
 * setData must come after inflation.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

public class PraxisSingleImageView extends LinearLayout implements View.OnClickListener {

    public interface ImageClickListener {
        void onImageClick(Question question);
    }

    private ImageClickListener listener;
    private ScaleFixedImageView imageView;

    public PraxisSingleImageView(Context context) {
        super(context);
    }

    public PraxisSingleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisSingleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisSingleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setData(Question questionInfo, ImageClickListener listener, boolean isAnswerClicked, boolean blurred) {
        if (questionInfo == null || !"13".equals(questionInfo.getType())) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // The merge logo is preferred and the thumb logo is the fallback. Once the answer has been
        // clicked, the normal logo replaces both.
        String picUrl = questionInfo.getMergeLogo();
        if (StringUtils.isEmpty(picUrl)) {
            picUrl = questionInfo.getThumbLogo();
        }
        if (isAnswerClicked) {
            picUrl = questionInfo.getNormalLogo();
        }

        // A null listener leaves the earlier listener, tag and click wiring unchanged instead of
        // clearing them.
        if (listener != null) {
            this.listener = listener;
            imageView.setTag(questionInfo);
            imageView.setOnClickListener(this);
        }

        // Blurred loading needs all three conditions: the answer is not clicked, blurring was
        // requested, and isCorrent is not ENABLED. A null isCorrent is treated as DISABLED.
        if (!isAnswerClicked && blurred &&
                (questionInfo.getIsCorrent() == null ? Constants.ToggleFlag.DISABLED : questionInfo.getIsCorrent()).intValue() != Constants.ToggleFlag.ENABLED.intValue()) {
            ImageLoaderUtils.displayPraxisBlurImage(imageView, picUrl);
        } else {
            ImageLoaderUtils.displayPraxisSortImage(imageView, picUrl);
        }

    }

    @Override
    public void onClick(View v) {
        final int i = v.getId();
        if (i == R.id.single_image_view) {
            if (listener == null) {
                return;
            }
            // The tag is the Question stored by setData. A view that never got a listener through
            // setData has no tag.
            Question tag = (Question) v.getTag();
            if (tag == null) {
                return;
            }
            listener.onImageClick(tag);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ScaleFixedImageView) findViewById(R.id.single_image_view);
        // The scale is applied once at inflation, before any image is loaded.
        imageView.setHeightScale(0.515625f);

    }
}
