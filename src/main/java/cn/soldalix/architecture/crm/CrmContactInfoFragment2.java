/*
 * Displays one CRM contact card built from a serialized contact string passed in the arguments.
 * onCreate copies the arguments into fields, onViewCreated binds the title bar and the row views,
 * and onActivityCreated then calls popFragment to fill them, so the views exist before popFragment
 * runs. The Edit button opens an editor for result with request code 1. A non-empty "text" coming
 * back replaces the stored string and refills the card. Tapping the mobile row hands the shown
 * number to a lazily created dial helper, which onDestroy dismisses.
 */
package cn.soldalix.architecture.crm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ContactInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.PhoneNumberActionHelper;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("CrmContactInfoFragment")
public class CrmContactInfoFragment2 extends BaseFragment implements View.OnClickListener {

    /**
     * Group name and number are only forwarded to the edit screen built in onClick.
     */
    private String groupName;
    private String groupNumber;

    private String contactName;
    private ImageView avatarView;
    private TextView nameView;
    private TextView jobView;
    private TextView mobileView;
    private TextView emailView;
    private TextView customerView;
    /**
     * Message id forwarded to the edit screen as "msg_id".
     */
    private String msgId;
    /**
     * Numeric string parsed with Long.parseLong in popFragment for the header's relative time; a
     * non-numeric value throws NumberFormatException there.
     */
    private String time;
    /**
     * Serialized contact read by ContactInfo.parse; replaced with the edited string when the
     * editor returns a result.
     */
    private String text;
    /**
     * Compared against "1087" to choose the agent name and phone fields over the client name and
     * mobile fields.
     */
    private String messageType;
    private TextView sectionTitleView;

    /**
     * Created on the first dial, reused afterwards, and released in onDestroy.
     */
    private PhoneNumberActionHelper dialer;

    /**
     * Ignores an empty number; otherwise shows the helper's action sheet for that number on the
     * host activity.
     */
    private void dialNumber(String phoneNumber) {
        // 检查手机号是否有效
        if (StringUtil.isEmpty(phoneNumber)) {
            return;
        }

        if (dialer == null) {
            dialer = new PhoneNumberActionHelper();
        }
        dialer.show(phoneNumber, getActivity());
    }


    /**
     * Fills the card from text. An empty text closes the screen, and missing arguments leave text
     * null, so they close it too. Text that cannot be parsed, or an absent root view, returns with
     * the rows unchanged.
     */
    private void popFragment() {
        if (StringUtil.isEmpty(text)) {
            finishCurrent();
            return;
        }

        ContactInfo ci = ContactInfo.parse(text);
        if (ci == null) {
            return;
        }
        View v = getView();
        if (v == null) {
            return;
        }

        ImageLoaderUtils.displayUserAvatar(avatarView, ci.getAvatar());
        nameView.setText(StringUtil.nullToEmpty(ci.getName()));
        if (StringUtil.isEmpty(ci.getJob())){
            v.findViewById(R.id.job_item).setVisibility(View.GONE);
        } else {
            jobView.setText(StringUtil.nullToEmpty(ci.getJob()));
            v.findViewById(R.id.job_item).setVisibility(View.VISIBLE);
        }
        // The customer row shows the agent name for "1087" and the client name otherwise;
        // onViewCreated relabels its key to match.
        customerView.setText(StringUtil.nullToEmpty("1087".equals(messageType)? ci.getAgentName() : ci.getClientName()));

        // For "1087" the phone field fills the mobile row, and the row gets this fragment as its
        // click listener so that onClick can dial.
        if("1087".equals(messageType)){
            if(!StringUtil.isEmpty(ci.getPhone())){
                mobileView.setText(StringUtil.nullToEmpty(ci.getPhone()));
                v.findViewById(R.id.mobile_item).setVisibility(View.VISIBLE);
                v.findViewById(R.id.mobile_item).setOnClickListener(this);
                // The name row drops its divider when the mobile row sits under it; the else
                // branch puts the divider back when mobile is hidden.
                UIAction.setBackgroundKeepPadding(v.findViewById(R.id.name_item), R.drawable.bg_pref_item_divider_none);
                LinearLayout mobileItem = (LinearLayout)v.findViewById(R.id.mobile_item);
                // With the job row gone, the mobile row sits right under the name row, so it gets
                // a top margin of pref_item_margin_v. The new LayoutParams replace the ones the
                // layout gave it, and its other margins become zero.
                if (v.findViewById(R.id.job_item).getVisibility() == View.GONE){
                    int s = getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = + s;
                    mobileItem.setLayoutParams(params);
                }
                // The mobile row keeps a divider only when an email row will follow it.
                if(StringUtil.isEmpty(ci.getEmail())){
                    UIAction.setBackgroundKeepPadding(mobileItem, R.drawable.bg_pref_item_divider_none);
                }else {
                    UIAction.setBackgroundKeepPadding(mobileItem, R.drawable.bg_pref_item_divider);
                }
            }else {
                v.findViewById(R.id.mobile_item).setVisibility(View.GONE);
                UIAction.setBackgroundKeepPadding(v.findViewById(R.id.name_item), R.drawable.bg_pref_item_divider);
            }
        }else {
            // Other types use the mobile field, and this branch sets no click listener on the row.
            if(!StringUtil.isEmpty(ci.getMobile())){
                mobileView.setText(StringUtil.nullToEmpty(ci.getMobile()));
                v.findViewById(R.id.mobile_item).setVisibility(View.VISIBLE);
                UIAction.setBackgroundKeepPadding(v.findViewById(R.id.name_item), R.drawable.bg_pref_item_divider_none);
            }else {
                v.findViewById(R.id.mobile_item).setVisibility(View.GONE);
                UIAction.setBackgroundKeepPadding(v.findViewById(R.id.name_item), R.drawable.bg_pref_item_divider);
            }
        }
        if(StringUtil.isEmpty(ci.getEmail())){
            v.findViewById(R.id.email_item).setVisibility(View.GONE);
        }else {
            emailView.setText(StringUtil.nullToEmpty(ci.getEmail()));
            v.findViewById(R.id.email_item).setVisibility(View.VISIBLE);
        }
        // Stays empty when no time was passed, so the header still formats with an empty time
        // part.
        CharSequence info = "";
        if (!StringUtil.isEmpty(time)) {
            info = TimeFormatUtil.formatRelativeDateTime(getActivity(), Long.parseLong(time));
        }
        if(StringUtil.isNotEmpty(ci.weixin)) {
            v.findViewById(R.id.wx_item).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.crm_contact_info_email_wx)).setText(ci.weixin);
        } else {
            v.findViewById(R.id.wx_item).setVisibility(View.GONE);
        }
        // The header combines the relative time with the contact name from the arguments, not with
        // the parsed name.
        sectionTitleView.setText(getString(R.string.crm_contact_info_create_fmt, info, contactName));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crm_contact_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        popFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because refilling needs
        // the views and resources.
        if (!isAdded()) {
            return;
        }

        // Cancelled results, and results without data, go to the base class untouched.
        if (Activity.RESULT_OK != resultCode || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 is the edit screen started in onClick; an empty returned text keeps
            // the current card.
            case 1:
                String text = data.getStringExtra("text");
                if (StringUtil.isEmpty(text)) {
                    return;
                }
                this.text = text;
                popFragment();
                break;
             default:
                 super.onActivityResult(requestCode, resultCode, data);
                 break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            Activity activity = getActivity();
            activity.onBackPressed();
        }else if(id == R.id.title_right_btn){
            // Passes the current text and message id so the editor starts from the card's values;
            // its result comes back through onActivityResult with code 1.
            Intent i = NormalActivity.createCrmContactEditIntent(getActivity(), groupNumber, groupName, messageType);
            i.putExtra("text", text);
            i.putExtra("msg_id", msgId);
            startActivityForResult(i, 1);
        }else if (id == R.id.mobile_item){
            if(mobileView==null) {
                return;
            }

            // The number is read back from the view, so it is whichever of phone or mobile
            // popFragment displayed.
            String phoneNumber = mobileView.getText().toString().trim();

            if(StringUtil.isEmpty(phoneNumber)) {
                return;
            }

            dialNumber(phoneNumber);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Without arguments every field stays null, and popFragment then closes the screen.
        if (data == null) {
            return;
        }
        groupName = data.getString("group_name");
        groupNumber = data.getString("group_number");
        data.getString("contact_id");
        contactName = data.getString("contact_name");
        msgId = data.getString("msg_id");
        time = data.getString("time");
        text = data.getString("text");
        messageType = data.getString("message_type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes any open action sheet and drops the helper; a later dialNumber would build a new
        // one.
        if (dialer != null) {
            dialer.dismissActionSheet();
            dialer = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The Back and Edit buttons both send their clicks to onClick.
        UIAction.setTitleRes(this, R.string.crm_contact_info_detail);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.edit, this);

        View avatar = view.findViewById(R.id.avatar);
        // The avatar row is display-only: its arrow is hidden and its key label is set to the card
        // caption.
        avatar.findViewById(R.id.arrow).setVisibility(View.GONE);

        TextView key = (TextView) avatar.findViewById(R.id.key);
        key.setText(R.string.crm_contact_info_card);
        avatarView = (ImageView) view.findViewById(R.id.icon);
        nameView = (TextView) view.findViewById(R.id.crm_contact_info_name);
        jobView = (TextView) view.findViewById(R.id.crm_contact_info_job);
        mobileView = (TextView) view.findViewById(R.id.crm_contact_info_mobile);
        emailView = (TextView) view.findViewById(R.id.crm_contact_info_email);
        customerView = (TextView) view.findViewById(R.id.crm_contact_info_customer);
        // Relabels the customer key to match the agent name that popFragment shows for this type.
        if ("1087".equals(messageType)) {
            key = (TextView) view.findViewById(R.id.crm_contact_info_customer_key);
            key.setText(R.string.crm_channel_relation);
        }
        sectionTitleView = (TextView) view.findViewById(R.id.section_title);
    }
}
