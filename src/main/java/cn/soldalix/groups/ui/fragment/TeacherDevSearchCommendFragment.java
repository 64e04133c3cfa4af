/*
 * Lists the current teacher's commendation messages as cards. onActivityCreated takes the user id
 * and name from the stored user-info bean, shows a progress bar, and queries messages of type
 * "1048" for that user through MessageManager. handleResponse converts each returned Message into
 * a MessageDetail for CommendAdapter when request 1024 succeeds. The adapter builds each card's
 * text once, from recipient names and the message content, and caches it on the MessageDetail.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.view.CommendTemplateLayout;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

@FragmentName("TeacherDevSearchCommend")
public class TeacherDevSearchCommendFragment extends PrefListFragment{

    /**
     * userId is parsed as a long when the query is built, so it must hold a numeric id.
     */
    private String userId;
    private CommendAdapter adapter;
    private ProgressBar progressBar;
    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.teacher_development_archive_honor;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        // On failure the server message is shown, and the progress bar stays visible because it is
        // only hidden on success.
        if (response.getRequestInfo().getRequestId() == 1024) {
            MessageResp resp = (MessageResp) response.getData();
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            progressBar.setVisibility(View.GONE);
            List<Message> messages = resp.getMessages();
            if(messages == null || messages.isEmpty()){
                return;
            }
            // Utility.fillDraftFromMessage copies each Message into a new MessageDetail, since the
            // adapter works only with MessageDetail.
            List<MessageDetail> messageDetails = new LinkedList<MessageDetail>();
            for (Message m : messages){
                MessageDetail messageDetail = new MessageDetail();
                Utility.fillDraftFromMessage(getActivity(), messageDetail, m);
                messageDetails.add(messageDetail);
            }
            adapter.setData(messageDetails);
            adapter.notifyDataSetChanged();
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TeacherManager.TeacherInfoParams headerParams = Utility.createUserInfoBean(getActivity());
        userId = headerParams.id;
        UIAction.setSubTitleText(this, StringUtils.nonNull(headerParams.name));
        progressBar = (ProgressBar) getView().findViewById(R.id.search_progress);
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is attached before the request is sent, so handleResponse can fill it
        // without checking for null.
        adapter = new CommendAdapter();
        listView.setAdapter(adapter);
        Message searchMessage = new Message();
        searchMessage.setFromClientId(UserInfo.getInstance().getAlias());
        searchMessage.setRefId(MessageManager.randomId());
        searchMessage.setType("1048");
        searchMessage.setExtension("type");
        searchMessage.setSearchType("1");
        searchMessage.setUserIdAlias(Long.parseLong(userId));
        searchMessage.setGroupId("-1");
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .queryMessagesByDefault(searchMessage, userId, 0, 3, ClassTreeContract.McUris.mcSUri, new WeakRefResponseListener(this));
    }


    private class CommendAdapter extends BaseListAdapter3<MessageDetail> {

        /**
         * Row views are reused through a CommendViewHolder kept in the view tag. Text is rebuilt
         * only when the item has no cached parsed content.
         */
        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            final CommendViewHolder holder;
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.commend_item, parent, false);
                holder = new CommendViewHolder();
                holder.bindViews(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CommendViewHolder) view.getTag();
            }

            Context context = getActivity();
            MessageDetail md = getItem(position);
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(md.getCreateTime());
            holder.time.setText(TimeFormatUtil.formatDate(context, time.getTime()));

            String title = null;
            String logo = null;
            ActivityData obj = md.getMsgJsonObject();
            if (obj != null) {
                title = obj.getGroupName();
                logo = obj.getLogo();
            }
            // The title comes from the message's activity JSON and falls back to the message's own
            // group name when that is empty.
            if (StringUtils.isEmpty(title)) {
                title = md.getGroupName();
            }
            holder.title.setText(StringUtils.nonNull(title));

            String url = UrlHelper.ApiUrls.getFullUrl(logo);
            ImageLoaderUtils.displayImageOrPlaceholder(holder.image,
                    url,
                    ImageLoaderUtils.commendCardOptions, null,
                    R.drawable.bg_card_message_list_item_commend);

            // The parsed text is stored on the MessageDetail after the first bind, so later binds,
            // for example while scrolling, reuse it without rebuilding spans.
            CharSequence content = md.getParsedContent();
            if (content == null) {
                StringBuilder sb = new StringBuilder();

                List<MessageDetail.ApprovalItem> approvals = md.getApproval();
                List<MessageDetail.ApprovalItem> toSomeApprovals = null;
                int start = 0;
                // Only approval items of type "to", the recipients, go into the name prefix.
                if (Utility.isNotEmpty(approvals)) {
                    toSomeApprovals = new ArrayList<MessageDetail.ApprovalItem>();
                    for (MessageDetail.ApprovalItem approval : approvals) {
                        if ("to".equals(approval.getType())) {
                            toSomeApprovals.add(approval);
                        }
                    }
                }
                String otherStr = null;
                if (toSomeApprovals != null && !toSomeApprovals.isEmpty()) {
                    int allCount = toSomeApprovals.size();
                    String s = context.getString(R.string.symbol_stop);
                    boolean showEtc = false;
                    // allClass stays true only if every recipient has person type "2". classNum
                    // counts those that do.
                    boolean allClass = true;
                    int classNum = 0;
                    for (MessageDetail.ApprovalItem approval : toSomeApprovals) {
                        String personType = approval.getPersonType();
                        if (!"2".equals(personType)){
                            allClass = false;
                        }else {
                            classNum = classNum + 1;
                        }
                    }
                    int studentCount = 0;
                    for (MessageDetail.ApprovalItem approval : toSomeApprovals) {
                        if ("2".equals(approval.getPersonType())) {
                            try {
                                studentCount += Integer.parseInt(approval.getPersonType());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        // Names are joined with the symbol_stop separator while the joined length,
                        // counting the separator before each name, stays at or below 20
                        // characters. Any name that would pass the limit is skipped and sets
                        // showEtc. For example, with a one-character separator, ten names of four
                        // characters each fit four names (length 20), and the rest are skipped.
                        if ((sb.length() + approval.getPersonName().length() + s.length()) <= 20) {
                            sb.append(s).append(approval.getPersonName());
                        } else {
                            showEtc = true;
                        }
                    }
                    // Drops the separator in front of the first name. If no name fitted, this
                    // deletes nothing because sb is still empty.
                    sb.delete(0, s.length());
                    if (showEtc) {
                        sb.append("...");
                        // start marks where otherStr begins, which is right after "...". The click
                        // span below covers exactly that appended suffix.
                        start = sb.length();
                        if (StringUtils.isEmpty(md.getExtensionType())) {
                            // The count is written only when the detail has none. For example, 3
                            // recipients with one of person type "2" give allCount 3, classNum 1
                            // and studentCount 2, which stores "4".
                            md.setExtensionType(String.valueOf(allCount + studentCount - classNum));
                        }
                        if(allClass){
                            otherStr = context.getString(R.string.card_message_list_commend_etc_fmt_class, md.getExtensionType());
                        }else{
                            otherStr = context.getString(R.string.card_message_list_commend_etc_fmt, md.getExtensionType());
                        }

                        sb.append(otherStr);
                    }
                }

                String text = md.getContent();
                if (!StringUtils.isEmpty(text)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(text);
                }

                text = sb.toString();
                // When the suffix exists, the text becomes a SpannableStringBuilder with a
                // ClickSpan over the suffix. The link color comes from UserInfo, or from
                // R.color.link_text when there is no instance. text is nulled so that the spanned
                // version is the one passed on.
                if (otherStr != null) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                    ClickSpan cs = new ClickSpan(md);
                    int defaultColor = getResources().getColor(R.color.link_text);
                    UserInfo userInfo = UserInfo.getInstance();
                    cs.setColor(userInfo != null ? userInfo.resolveLinkColor(getActivity()) : defaultColor);
                    ssb.setSpan(cs, start, start + otherStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text = null;
                    content = ssb;
                }

                // formatTextPreview receives the spanned content when a suffix exists and the
                // plain string otherwise, and applies the emoji face parser.
                content = Utility.formatTextPreview(context, content != null ? content : text,
                        EmojiSpanHelper.FaceParserFactory.getParser(context));
                md.setParsedContent(content);
            }
            holder.content.setText(content);
            // The text's line count is known only after layout, so a one-shot listener removes
            // itself on the first callback. It then centers single-line text and left-aligns
            // longer text. Each bind adds a new listener.
            holder.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (holder.content.getLineCount() == 1) {
                        holder.content.setGravity(Gravity.CENTER);
                    } else {
                        holder.content.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                }
            });
            return view;
        }
    }

    private class CommendViewHolder {
        public ScaleFixedImageView image;
        public TextView time;
        public TextView title;
        public TextView content;

        public void bindViews(View view) {
            if (view == null) {
                return;
            }

            CommendTemplateLayout commendTemplateLayout = (CommendTemplateLayout) view.findViewById(R.id.commend_template);
            image = (ScaleFixedImageView) view.findViewById(R.id.background);
            // The background image is kept at 0.6 times its width in height.
            image.setHeightScale(0.6F);
            time = (TextView) view.findViewById(R.id.time);
            title = (TextView) view.findViewById(R.id.title);
            content = (TextView) view.findViewById(R.id.content);
        }
    }


}
