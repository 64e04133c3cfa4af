package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.ui.comm_view.FixedAspectRelativeLayout;

/**
 * One page of a picture-and-text message as the screen device shows it: a box of the screen's
 * aspect (height / width) holding the picture and its text.
 */
public class VScreenPicTextMessageTemplateLayout extends FixedAspectRelativeLayout {

    public VScreenPicTextMessageTemplateLayout(Context context) {
        super(context);
    }

    public VScreenPicTextMessageTemplateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
