/*
 * Shows a group signature under a message: the group name on one line and the message's formatted
 * creation time on the next. onFinishInflate sets a vertical orientation and finds the text view,
 * so setSignature must run after inflation.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.TimeFormatUtil;

public class SignatureView extends LinearLayout {
    private TextView signatureText;
    public SignatureView(Context context) {
        super(context);
    }

    public SignatureView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SignatureView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOrientation(LinearLayout.VERTICAL);
        signatureText = (TextView) findViewById(R.id.signature_tv);
    }

    public void setSignature(MessageDetail message) {
        ActivityData transmitData = message.getMsgJsonObject();
        // Visibility is reset to VISIBLE on every call, then set to GONE when there is no activity
        // data or no signature.
        setVisibility(VISIBLE);
        if(transmitData == null || transmitData.signature == null){
            setVisibility(GONE);
            return;
        }
        ActivityData.GroupSignature signature = transmitData.signature;
        StringBuilders.ChainStringBuilder builder = StringBuilders.newBuilder();
        builder.append(signature.groupName);
        builder.append("\n");
        // The group name, a line break, then the creation time as formatted by formatSmartDate.
        builder.append(TimeFormatUtil.formatSmartDate(message.getCreateTime()));
        String signatureContent = builder.build();
        signatureText.setText(signatureContent);
    }
}
