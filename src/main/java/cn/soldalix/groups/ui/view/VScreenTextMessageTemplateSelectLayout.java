/*
 * A checkable layout that keeps a remembered text size and pushes it into its child template
 * layout on each measure pass.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.soldalix.groups.R;
import cn.soldalix.ui.comm_view.CheckableRelativeLayout;

public class VScreenTextMessageTemplateSelectLayout extends CheckableRelativeLayout {

    private VScreenTextMessageTemplateLayout templateLayout;

    private int textSize;

    public VScreenTextMessageTemplateSelectLayout(Context context) {
        super(context);
    }

    public VScreenTextMessageTemplateSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VScreenTextMessageTemplateSelectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        templateLayout = findViewById(R.id.template_layout);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is pushed after the layout measures its children; a size of 0, the default,
        // means it is never applied. setTextSize does not request layout, so a new size only takes
        // effect on the next measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (templateLayout != null && textSize > 0) {
            templateLayout.applyTextSize(textSize);
        }
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
}
