/*
 * Lets the user pick a card template for a commend message that arrives as JSON in the fragment
 * arguments, then saves or sends that message with the chosen template's logo. onCreate parses the
 * message, and onActivityCreated reshapes its recipient list with prepareList. It then shows any
 * cached category list through bindCategories and asks CategoryRequestManager for fresh templates,
 * whose reply reaches handleResponse and is bound the same way. Each card in the single-choice
 * list shows the same header, built from recipient names and the message content. The confirm
 * button runs submitSelection, which writes the checked card's logo into the message JSON and
 * finishes the fragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.ClickSpan;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 选择点评模板fragment
 *
 */
@FragmentName("SelectCommendTemplateFragment")
public class SelectCommendTemplateFragment extends PrefListFragment implements
        AdapterView.OnItemClickListener, ClickSpan.OnSpanClickListener, View.OnClickListener {

    /**
     * The commend being edited: prepareList and bindCategories rewrite its recipient list and
     * counts, and submitSelection writes the chosen logo into its message JSON.
     */
    private Message message;
    private String groupName;
    private String groupType;
    /**
     * Value stored under "t_commend_single_user". When it equals defaultValue, bindCategories
     * stops after the first recipient, so the header names only one.
     */
    private String commendCache;
    private TemplateAdapter adapter;
    private String groupNumber;
    /**
     * Checked and set inside submitSelection's synchronized block, so a repeated tap on the
     * confirm button returns before the message is sent or saved a second time.
     */
    private boolean submitting;

    // 分类logo
    private String logo;

    //分类id
    private long categoryId;

    // 与点评缓存比较的值
    private static String defaultValue = "1";

    /**
     * Reads the group name, number and type and the message JSON. If the arguments are missing or
     * no Message results, the fragment finishes at once, and the later callbacks also test message
     * for null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            groupName = args.getString("group_name");
            groupNumber = args.getString("group_number");
            groupType = args.getString("group_type");
            message = Message.fromJsonString(args.getString("json_string"));
        }

        if (message == null) {
            finishCurrent();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_commend_template_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.select_commend_template_title);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView = (ListView) view.findViewById(R.id.list);
        // Row clicks are not routed through the ListView. The adapter wires each card's content
        // view to onClick, which checks the row itself.
        listView.setOnItemClickListener(null);

        // Single choice lets submitSelection read the selection back through
        // getCheckedItemPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (message == null) {
            return;
        }

        // Read before any binding, because bindCategories tests commendCache while it builds the
        // header.
        commendCache = ContentQueries.MessageExt.getValueByType(getActivity(),
                getCurrentUserId(), "t_commend_single_user");
        // Must run before bindCategories: the header's totals rely on the type "2" entries and the
        // counts that prepareList stores on them.
        prepareList();

        final String userId = getCurrentUserId();
        final String muid = null;
        final String mGroupNumber = null;
        final String requestType = "94";
        final String clerkJson = null;
        final String mStartDate = null;
        final String mEndDate = null;
        final String planId = null;

        // Only the user id and request type feed the cache file name; the other parts are passed
        // as null.
        final String fileName = CategoryRequestManager.buildFileName(userId, muid, mGroupNumber, requestType, clerkJson,
                mStartDate, mEndDate, planId);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), userId,
                fileName, CategoryResp.class);

        // The cached timestamp goes with the request, or 0 when there is no cache or it has no ts.
        // The cached categories are shown at once so the list is not empty while the request runs.
        long ts = 0;
        if (categoryResp != null) {
            if (categoryResp.getTs() != null) {
                ts = categoryResp.getTs();
            }
            bindCategories(categoryResp);
        }

        showProgressDialog();

        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        // The reply comes back through handleResponse.
        manager.getCommendTemplate(groupNumber, "1048",
                userId, ts, new WeakRefResponseListener(this));
    }

    /**
     * On the first non-empty list, this builds the header text and the adapter and checks row 0.
     * Later calls only replace the items, so the header and date stay as first built. A null or
     * empty list returns early, so an empty fresh reply leaves the cached cards showing.
     */
    @SuppressWarnings("unchecked")
    private void bindCategories(CategoryResp resp) {
        List<CategoryResp.Category> categories = resp.getCategorys();
        if (categories == null || categories.isEmpty()) {
            return;
        }

        if (adapter == null) {
            CharSequence headerText;
            List<PraiseInfo> toUsers = message.getToUsers();
            if (toUsers != null && !toUsers.isEmpty()) {
                int size = toUsers.size();
                StringBuilder builder = new StringBuilder();
                String symbol = getString(R.string.symbol_stop);
                boolean etc = false;
                int commendTotalCount = 0;
                int classGroupCount = 0;
                boolean isClass = true;
                // First pass: counts "class" and "group" entries. isClass stays true only when
                // every recipient is one of those two types.
                for (PraiseInfo user : toUsers) {
                    if ("class".equals(user.getType()) || "group".equals(user.getType())) {
                        classGroupCount += 1;
                    } else {
                        isClass = false;
                    }
                }
                // Second pass: adds up the counts of type "2" entries and clears each count. It
                // joins names while the total stays within 20 chars. For example, with builder
                // length 14, a one-char symbol and a six-char name, 14+6+1=21>20, so that name is
                // dropped and etc is set. A shorter later name may still fit.
                for (PraiseInfo user : toUsers) {
                    if ("2".equals(user.getType())) {
                        try {
                            // A count that does not parse as an int is skipped and adds nothing to
                            // the total.
                            commendTotalCount += Integer.parseInt(String.valueOf(user.getCount()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    user.setCount(null);
                    if (builder.length() + user.getName().length() + symbol.length() > 20) {
                        etc = true;
                    } else {
                        builder.append(symbol).append(user.getName());
                    }
                    if (StringUtils.isEmpty(commendCache) || !defaultValue.equals(commendCache)) {
                        continue;
                    }
                    break;
                }
                // Strips the leading separator. When no name fit, the builder is empty and the
                // delete removes nothing.
                builder.delete(0, symbol.length());
                String etcStr = null;
                int etcPos = 0;
                // etcPos marks where the count phrase begins, which is where the click span
                // starts. For example, entries [type "2" with count 4, one user] and no class or
                // group entries give 2+4-0=6.
                if (etc) {
                    builder.append("...");
                    etcPos = builder.length();
                    if (isClass) {
                        etcStr = getString(R.string.card_message_list_commend_etc_fmt_class, String.valueOf(size));
                    } else {
                        etcStr = getString(R.string.card_message_list_commend_etc_fmt, String.valueOf(size + commendTotalCount - classGroupCount));
                    }
                    builder.append(etcStr);
                }
                // Stores the same total whether or not names were dropped, so it reflects every
                // recipient and not only the names shown.
                message.setExtensionType(String.valueOf(size + commendTotalCount - classGroupCount));
                String content = message.getContent();
                if (!StringUtils.isEmpty(content)) {
                    builder.append(' ').append(content);
                }

                CharSequence spannable = builder.toString();
                // Only the count phrase gets a ClickSpan, coloured with the user's link colour
                // when a UserInfo instance exists. Tapping it reaches onSpanClick through the span
                // listener set on the adapter.
                if (etcStr != null) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(spannable);
                    ClickSpan clickSpan = new ClickSpan();
                    int textColor = getResources().getColor(R.color.link_text);
                    UserInfo userInfo = UserInfo.getInstance();
                    if (userInfo != null) {
                        textColor = userInfo.resolveLinkColor(getActivity());
                    }
                    clickSpan.setColor(textColor);
                    sb.setSpan(clickSpan, etcPos, etcPos + etcStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable = sb;
                }
                // Runs the text through the emoji parser, so the header can carry emoji spans as
                // well as the click span.
                headerText = Utility.formatTextPreview(getActivity(), spannable, EmojiSpanHelper.FaceParserFactory.getParser(getActivity()));
            } else {
                headerText = message.getContent();
            }
            // Today's date as year.month.day. It is shared by every card.
            String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
            adapter = new TemplateAdapter(getActivity());
            adapter.setSpanListener(this);
            adapter.setItemClickListener(this);
            adapter.setHeaderText(headerText);
            adapter.setTitle(groupName);
            adapter.setDate(date);
            adapter.setItems(resp.getCategorys());
            listView.setAdapter(adapter);
            // Row 0 starts checked, so confirming without a tap uses the first template.
            listView.setItemChecked(0, true);
        } else {
            adapter.setItems(resp.getCategorys());
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        Object data = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A code of 1 means the reply is bound. Any other code, or a null body, shows the
            // response message instead. Other request ids go to the base class.
            case 1304:
                CategoryResp resp = (CategoryResp) data;
                if (resp != null && resp.getCode() == 1) {
                    bindCategories(resp);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }

                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    /**
     * Passing the widget to onClick checks the tapped card's row. It then collects the recipients
     * whose toType is "to" and opens the receiver list for them, doing nothing if there are none.
     */
    @Override
    public void onSpanClick(Object dataObject, View widget, ClickSpan classSpan) {
        onClick(widget);
        List<PraiseInfo> toUsers = message.getToUsers();
        ArrayList toUserList = null;
        if (toUsers != null && !toUsers.isEmpty()) {
            for (PraiseInfo user : toUsers) {
                if (user != null) {
                    if ("to".equals(user.getToType())) {
                        if (toUserList == null) {
                            toUserList = new ArrayList();
                        }
                        toUserList.add(user);
                    }
                }
            }
        }
        if (toUserList == null || toUserList.isEmpty()) {
            return;
        }
        startActivity(NormalActivity.getReceiverListIntent(getActivity(), toUserList, groupNumber));
    }

    /**
     * Only group types "5" and "2" change the list; any other type leaves it as received.
     */
    protected void prepareList() {
        List<PraiseInfo> toUsers = message.getToUsers();
        if (toUsers == null || toUsers.isEmpty()) {
            return;
        }

        if ("5".equals(groupType)) {
            // Type "5": each type "2" entry removes every entry with the same groupId, itself
            // included, and keeps that number minus one as its count; the type "2" entries then go
            // back at the front. For example, [G(7), A(7), B(7), C(9)] becomes [G count 2, C].
            List<PraiseInfo> groupList = new ArrayList<PraiseInfo>();
            for (PraiseInfo to : toUsers) {
                if (to == null || !"2".equals(to.getType())) {
                    continue;
                }
                groupList.add(to);
            }

            // groupList is a separate list, so removing from toUsers through the iterator does not
            // disturb this outer loop.
            for (PraiseInfo group : groupList) {
                String groupId = group.getGroupId();
                int childCount = 0;
                for (Iterator<PraiseInfo> it = toUsers.iterator(); it.hasNext(); ) {
                    PraiseInfo child = it.next();
                    if (StringUtils.isEqual(groupId, child.getGroupId())) {
                        childCount++;
                        it.remove();
                    }
                }
                group.setCount(childCount - 1);
            }
            toUsers.addAll(0, groupList);
        } else if ("2".equals(groupType)) {
            // Type "2": type "2" entries are removed, and the others stay in their order.
            for (Iterator<PraiseInfo> it = toUsers.iterator(); it.hasNext(); ) {
                PraiseInfo user = it.next();
                if ("2".equals(user.getType())) {
                    it.remove();
                }
            }
        } else {
            return;
        }
        message.setToUsers(toUsers);
    }

    /**
     * Does nothing unless the category has an id and a non-empty logo. Otherwise it records both
     * and redraws the list.
     */
    private void selectCategory(CategoryResp.Category category) {
        if (category == null || category.getId() == null) {
            return;
        }
        final String logo = category.getLogo();
        if (StringUtils.isEmpty(logo)) {
            return;
        }

        categoryId = category.getId();
        this.logo = logo;
        adapter.setCategoryId(categoryId);
        adapter.notifyDataSetChanged();
    }

    private void submitSelection() {
        // logo is cleared first, so only the checked row decides what is submitted. A logo left
        // over from selectCategory does not carry through.
        logo = null;
        int position = listView.getCheckedItemPosition();
        if (position >= 0 && position < listView.getCount()) {
            CategoryResp.Category category = (CategoryResp.Category) listView.getItemAtPosition(position);
            if (category != null) {
                logo = category.getLogo();
            }
        }

        // No checked row, or a row without a logo, gives a toast and keeps the screen open.
        if (StringUtils.isEmpty(logo)) {
            showShortToast(R.string.select_commend_template_err_empty_selection);
            return;
        }

        if (message == null) {
            return;
        }


        String json = message.getMsgJson();
        // A message without JSON, or JSON that ActivityData cannot parse, ends the submit quietly.
        if (StringUtils.isEmpty(json)) {
            return;
        }
        ActivityData data = ActivityData.parse(json);
        if (data == null) {
            return;
        }

        synchronized (this) {
            if (submitting) {
                return;
            }
            submitting = true;
            // The logo goes into the message JSON before either path, so both the send and the
            // save carry the chosen template.
            data.setLogo(logo);
            message.setMsgJson(data.toJson());

            Context context = getActivity().getApplicationContext();
            MessageManager mng = MessageManager.getInstance(context);

            boolean sendMsg = false;

            // 带附件的消息走发送流程
            List<?> messageFiles = message.getMedias();
            // With media attached, the message is sent by id through SendMessageProcess. Without
            // media, the sender name and avatar are cleared and the message is saved through
            // MessageManager.
            if (messageFiles != null && !messageFiles.isEmpty()) {
                sendMsg = true;
            }

            if (sendMsg) {
                SendMessageProcess processor = SendMessageProcess.getInstance(getActivity());
                processor.sendMessageAsync(String.valueOf(message.getId()), groupNumber, getCurrentUserId());
            } else {
                message.setFromUserName(null);
                message.setFromUserAvatar(null);
                mng.saveMessage(message, getCurrentUserId(), null);
            }

            // The fragment finishes with no result data in both cases.
            setResultAndFinish(null);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the clicked position to its category and records it through selectCategory.
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        selectCategory(category);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.content:
                // For a content view, the tag holds the row's root view, set in getItemView. The
                // ListView needs that root view to find the position, and the row is checked only
                // when the position is in range.
                view = (View) view.getTag();
                if (view == null) {
                    return;
                }

                int position = listView.getPositionForView(view);
                if (position < 0 || position >= listView.getCount()) {
                    return;
                }
                listView.setItemChecked(position, true);
                break;
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                submitSelection();
                break;
        }
    }

    /**
     * Wraps the text in the two_chinese_space string, then copies the original spans to the offset
     * where the text landed. For example, with start 2, a span over 5..9 moves to 7..11. Plain
     * text, or text not found in the result, returns the formatted string without spans.
     */
    private CharSequence indentHeader(CharSequence text) {
        String s = getString(R.string.two_chinese_space, text);
        int start = s.indexOf(text.toString());
        if (!(text instanceof Spanned) || start < 0) {
            return s;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        TextUtils.copySpansFrom((Spanned) text, 0, text.length(), null, sb, start);
        return sb;
    }

    /**
     * One card per category: a logo image behind the shared header, title and date, plus a
     * checkbox for the single choice.
     */
    private class TemplateAdapter extends BaseListAdapter2<CategoryResp.Category> {

        private View.OnClickListener itemClickListener;
        private ClickSpan.OnSpanClickListener spanListener;
        private CharSequence headerText;
        // 点评时间
        private String date;
        // 班级名称
        private String title;

        /**
         * Inflated views keep a ViewHolder in their tag. The content view's tag holds the row root
         * for onClick, and tag_obj holds the current category.
         */
        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = getInflater().inflate(R.layout.item_select_commend_template, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.background = (ScaleFixedImageView) view.findViewById(R.id.background);
                holder.background.setHeightScale(0.6f);
                holder.content = (TextView) view.findViewById(R.id.content);
                // The span listener and movement method are set only when a listener was given, so
                // span taps reach onSpanClick.
                ClickSpan.OnSpanClickListener l = spanListener;
                if (l != null) {
                    holder.content.setTag(R.id.tag_on_span_click_listener, l);
                    holder.content.setMovementMethod(LinkMovementMethod.getInstance());
                }
                holder.content.setOnClickListener(itemClickListener);
                holder.content.setTag(view);

                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.timeView = (TextView) view.findViewById(R.id.time);

                holder.checkBox = (CheckBox) view.findViewById(R.id.check);
                // The cast requires the item layout's root to implement CheckableChild; the row's
                // checkbox is handed to it.
                CheckBoxView.CheckableChild child = (CheckBoxView.CheckableChild) view;
                child.setCheckableChild(holder.checkBox);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            CategoryResp.Category item = getItem(position);
            CharSequence headerText = this.headerText;
            if (headerText != null) {
                holder.content.setText(headerText);
                final ViewHolder fh = holder;
                // One line of header text is centered. Longer text is re-set through
                // R.string.two_chinese_space and left-aligned. The listener is added on every
                // bind and removes itself once it has run.
                holder.content.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first, because the setText in the else branch causes
                                // another layout; the listener must not run again on it.
                                fh.content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                if (fh.content.getLineCount() == 1) {
                                    fh.content.setGravity(Gravity.CENTER);
                                } else {
                                    fh.content.setText(indentHeader(TemplateAdapter.this.headerText));
                                    fh.content.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                                }
                            }
                        });
            } else {
                holder.content.setText("");
            }
            // Set on every bind because rows are recycled and the category changes with the
            // position.
            holder.content.setTag(R.id.tag_obj, item);

            holder.titleView.setText(StringUtils.nullToEmpty(title));
            holder.timeView.setText(StringUtils.nullToEmpty(date));

            String s = null;
            if (item != null) {
                s = item.getLogo();
            }
            // The logo may be null when the item is null, and that value is still passed through
            // getFullUrl.
            ImageLoaderUtils.displayImageWithOptions(holder.background, ApiUrls.getFullUrl(s), ImageLoaderUtils.commendCardOptions);

            return view;
        }

        public void setCategoryId(long categoryId) {
        }

        public void setItemClickListener(View.OnClickListener listener) {
            itemClickListener = listener;
        }

        public void setSpanListener(ClickSpan.OnSpanClickListener listener) {
            spanListener = listener;
        }

        class ViewHolder {
            public ScaleFixedImageView background;
            public TextView content;
            public TextView titleView;
            public TextView timeView;

            public CheckBox checkBox;
        }

        public TemplateAdapter(Context context) {
            super(context);
        }

        public void setHeaderText(CharSequence headerText) {
            this.headerText = headerText;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
