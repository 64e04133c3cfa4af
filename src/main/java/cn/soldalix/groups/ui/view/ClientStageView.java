/*
 * Shows and edits a client's stage, scale, address, category and custom fields as rows filled from
 * MessageExt records of the bound group and user. bind stores the ids, wires the row clicks, loads
 * the rows once and registers a content observer so later store changes reload them through the
 * handler. Row clicks start editor screens for a result, and handleActivityResult maps each
 * request code back to its row. That method either re-reads the store or, for the address, sends
 * an update whose reply comes back through onResponse and the handler to handleResponse.
 * onFinishInflate must run before bind, because it looks up the value views that refreshItems
 * writes, and the owner calls unregisterObserver to stop reloads.
 */
package cn.soldalix.groups.ui.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.region.model.RegionData;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract.MdUris;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CRMEditClientInfoField;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 客户的阶段、规模、地址和分类等。
 */
public class ClientStageView extends LinearLayout implements View.OnClickListener, Response.ResponseListener {

    /**
     * Host fragment set by bind; the handler and handleResponse dereference it, so bind must run
     * before any message is handled.
     */
    private BaseFragment fragment;
    /**
     * When true, refreshItems caps the custom rows at two and leaves the last-row backgrounds as
     * they are; bind sets it from its editable argument.
     */
    private boolean readOnly;
    /**
     * When true, custom rows get this view as click listener and show their arrow; otherwise they
     * are made non-clickable with the arrow gone.
     */
    private boolean editable;

    private String clientId;
    private String groupId;
    private String userId;
    private HandlerContentObserver contentObserver;
    private TextView scopeView;
    private LinearLayout customContainer;
    private View categoryItem;
    private TextView categoryView;
    /**
     * Current category from the store or from the picker result, passed back to the picker in
     * onClick so it can preselect.
     */
    private String categoryId;
    private String categoryName;
    private TextView addressView;
    private TextView stageView;
    /**
     * Parsed from the stage record's CId; null when no stage record exists, and left unchanged
     * when CId is not a number.
     */
    private Long stageId;

    public ClientStageView(Context context) {
        super(context);
    }

    public ClientStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClientStageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ClientStageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Drops messages once the fragment is detached, so no view or fragment call runs after
            // it leaves.
            if (!fragment.isAdded()) {
                return false;
            }
            // The value 1 is the one given to HandlerContentObserver in bind and means reload; any
            // other value carries a Response posted by onResponse.
            if (msg.what == 1) {
                refreshItems();
            } else {
                Response response = (Response) msg.obj;
                handleResponse(response);
            }
            return false;
        }
    });

    /**
     * Reads all five meta types for the group and user in one query and fills each fixed row from
     * its record, while every m_custom record becomes an inflated row below the category row. A
     * type with no record leaves its row's text as it was.
     */
    private void refreshItems() {
        Context context = getContext();
        String groupId = this.groupId;
        ArrayList<MessageExt> ext = MessageExt.queryByArgs(context, groupId, new String[] {
                "m_stage", "m_scale", "m_address", "m_category", "m_custom"
        }, userId);
        ArrayList<MessageExt> customItems = new ArrayList<>();
        if (ext != null && !ext.isEmpty()) {
            for (MessageExt messageExt : ext) {
                String mt = messageExt.getMT();
                if ("m_stage".equals(mt)) {
                    String s = messageExt.getObj();
                    stageView.setText(s == null ? "" : s);

                    try {
                        // Long.parseLong throws NumberFormatException for a null or non-numeric
                        // CId, such as "abc"; the catch keeps the previous stageId.
                        stageId = Long.parseLong(messageExt.getCId());
                    } catch (NumberFormatException nfe) {
                        // ignored
                    }
                    continue;
                }
                if ("m_scale".equals(mt)) {
                    String scale = messageExt.getObj();
                    scopeView.setText(scale == null ? "" : scale);
                    continue;
                }
                if ("m_address".equals(mt)) {
                    String address = messageExt.getObj();
                    addressView.setText(StringUtil.nullToEmpty(address));
                    continue;
                }
                if ("m_category".equals(mt)) {
                    String category = messageExt.getObj();
                    categoryView.setText(StringUtil.nullToEmpty(category));
                    categoryName = category;
                    categoryId = messageExt.getCId();
                    continue;
                }
                if ("m_custom".equals(mt)) {
                    customItems.add(messageExt);
                }
            }
            ext.clear();
        }
        if (!customItems.isEmpty()) {
            // With custom rows below it, the category row gets the divider background; without
            // them it gets the no-divider one as the last row.
            UIAction.setBackgroundKeepPadding(categoryItem, R.drawable.bg_pref_item_divider);
            // Clears the custom rows of an earlier load so a reload does not add them twice.
            customContainer.removeAllViews();
            customContainer.setVisibility(VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // k is the 1-based position of the current custom record.
            int k = 1;
            for (MessageExt messageExt : customItems) {
                View v = inflater.inflate(R.layout.pref_item_a, customContainer, false);
                TextView key = (TextView) v.findViewById(R.id.key);
                TextView value = (TextView) v.findViewById(R.id.value);
                ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
                if (editable) {
                    v.findViewById(R.id.item).setOnClickListener(this);
                    arrow.setVisibility(VISIBLE);
                } else {
                    v.findViewById(R.id.item).setClickable(false);
                    arrow.setVisibility(GONE);
                }
                key.setText(StringUtil.nullToEmpty(messageExt.getKey()));
                value.setText(StringUtil.nullToEmpty(messageExt.getObj()));
                // The record rides along as the tag so onClick can open its editor by MId.
                v.setTag(messageExt);
                // The last custom row drops its divider unless read-only.
                if (k == customItems.size()) {
                    if (!readOnly) {
                        UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
                    }
                }
                // 只读时最多显示两个自定义项
                if (readOnly && k > 2) {
                    return;
                }
                ++k;
                customContainer.addView(v);
            }

        } else {
            if (!readOnly) {
                UIAction.setBackgroundKeepPadding(categoryItem, R.drawable.bg_pref_item_divider_none);
            }
            customContainer.setVisibility(GONE);
        }
    }

    /**
     * Does nothing when no observer is registered; nulling the field lets a later bind register a
     * new one.
     */
    public void unregisterObserver() {
        if (contentObserver != null) {
            ContentResolver resolver = getContext().getContentResolver();
            resolver.unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing. The codes match those sent from onClick: 36864 scale,
        // 36865 stage, 36866 address, 36867 category.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Context context = getContext();
        switch (requestCode) {
            case 36864:
                // The new scale is read back from the store rather than from the result intent.
                String scale = MessageExt.queryValue(context, userId, "m_scale", groupId);
                scopeView.setText(scale == null ? "" : scale);
                break;

            case 36865:
                MessageExt stage = MessageExt.queryByKey(context, groupId, "m_stage", userId);
                String s = null;
                if (stage != null) {
                    s = stage.getObj();
                    try {
                        stageId = Long.parseLong(stage.getCId());
                    } catch (NumberFormatException nfe) {
                        // ignore;
                    }
                } else {
                    // Without a stage record stageId is cleared, so the stage picker opens with no
                    // preselected id.
                    stageId = null;
                }
                stageView.setText(s == null ? "" : s);
                break;

            case 36866: {
                // Empty text, unparsable text or an area without a name leaves the row unchanged
                // and sends nothing.
                String text = data.getStringExtra("text");
                if (StringUtil.isEmpty(text)) {
                    return;
                }
                RegionData.Area area = RegionData.Area.parse(text);
                if (area == null || StringUtil.isEmpty(area.getArea())) {
                    return;
                }
                // The row shows the new area before the server replies.
                addressView.setText(area.getArea());
                MetaData addressData = new MetaData();
                addressData.setMetaType("m_address");
                // Long.valueOf throws NumberFormatException if groupId is not numeric.
                addressData.setGroupId(Long.valueOf(groupId));
                addressData.setObj(area.getArea());
                ArrayList<MetaData> metaDatas = new ArrayList<>(1);
                metaDatas.add(addressData);
                CrmManager crmManager = new CrmManager(context.getApplicationContext());
                // The listener wraps this view, whose onResponse posts the reply to the handler
                // for handleResponse.
                crmManager.updateMetaDatas(metaDatas, groupId, userId, new WeakRefResponseListener(this));
                break;
            }

            case 36867:
                if (data == null) {
                    return;
                }
                // The category comes from the result extras without a store read; a missing extra
                // sets the field to null and the row to empty text.
                categoryId = data.getStringExtra("category_id");
                categoryName = data.getStringExtra("category_name");
                categoryView.setText(StringUtil.nullToEmpty(categoryName));
                break;
        }
    }

    /**
     * Only the reply with request id 3843 is handled: it closes the progress dialog, stays silent
     * when the ClientResp code is 1, and otherwise shows the response message. Replies with other
     * ids are ignored.
     */
    protected void handleResponse(Response response) {
        if (!fragment.isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 3843) {
            fragment.dismissProgress();
            ClientResp resp = (ClientResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                // 上传成功
                return;
            }
            UIAction.showResponseMessage(fragment, getContext(), response, 0);
        }
    }

    /**
     * 绑定要显示的数据
     *
     * @param fragment  所在的 fragment
     * @param clientId  客户id
     * @param groupId   群组id
     * @param userId    用户id
     * @param editable  为 true 时最多显示两个自定义项
     */
    public void bind(BaseFragment fragment, String clientId, String groupId, String userId, boolean editable) {
        this.fragment = fragment;
        this.clientId = clientId;
        this.groupId = groupId;
        this.readOnly = editable;
        this.userId = userId;
        this.editable = true;

        if (this.editable) {
            View view = this.fragment.getView();
            if (view != null) {
                // These clicks reach onClick, which starts each row's editor with the request code
                // that handleActivityResult reads.
                view.findViewById(R.id.stage).setOnClickListener(this);
                view.findViewById(R.id.scope).setOnClickListener(this);
                view.findViewById(R.id.address).setOnClickListener(this);
                view.findViewById(R.id.category).setOnClickListener(this);
            }
        } else {
            View view = this.fragment.getView();
            if (view != null) {
                // Hides each fixed row's arrow so the rows do not look openable.
                view.findViewById(R.id.stage).findViewById(R.id.arrow).setVisibility(GONE);
                view.findViewById(R.id.scope).findViewById(R.id.arrow).setVisibility(GONE);
                view.findViewById(R.id.address).findViewById(R.id.arrow).setVisibility(GONE);
                view.findViewById(R.id.category).findViewById(R.id.arrow).setVisibility(GONE);
            }
        }

        // Loads once now. After that the observer triggers a reload on every change under
        // MdUris.contentUri, including descendant URIs.
        refreshItems();
        // The null check keeps repeated bind calls from registering a second observer.
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler, 1);
            ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(MdUris.contentUri, true, contentObserver);
        }
    }

    @Override
    public void onClick(View v) {
        // Fixed rows start editors through the fragment, so results arrive at the fragment and
        // must be handed on to handleActivityResult.
        Intent intent;
        final int id = v.getId();
        Context context = getContext();
        if (id == R.id.scope) {
            intent = CRMEditClientInfoField.newScopeIntent(getContext(), clientId, groupId);
            final String title = context.getString(R.string.crm_client_info_scope);
            // The row's current text seeds the single-text editor along with its title and hint.
            EditSingleText.putTextExtras(intent, title, scopeView.getText().toString(),
                    context.getString(R.string.hint_input_what, title), 0, null, 1, false, 20);
            fragment.startActivityForResult(intent, 36864);
            return;

        } else if (id == R.id.stage) {
            intent = CRMEditClientInfoField.newStageIntent(getContext(), groupId, 1);
            if (stageId != null) {
                // The id extra is only sent when known, so after a clear or a failed parse the
                // picker gets just the name.
                intent.putExtra("selected_category_id", stageId);
            }
            intent.putExtra("selected_category_name", stageView.getText().toString());
            fragment.startActivityForResult(intent, 36865);
            return;

        } else if (id == R.id.address) {
            fragment.startActivityForResult(NormalActivity.newSelectAreaIntent(context, "1", null,
                    context.getString(R.string.select_province)), 36866);
            return;

        } else if (id == R.id.category) {
            fragment.startActivityForResult(NormalActivity.newSelectCategoryIntent(context, groupId, categoryId, categoryName),
                    36867);
            return;

        } else if (id == R.id.item) {
            // Custom rows carry the MessageExt set as tag in refreshItems; no result code is used,
            // and store changes reach the view through the content observer.
            MessageExt messageExt = (MessageExt) v.getTag();
            if (messageExt == null) {
                return;
            }
            intent = NormalActivity.newEditCustomFieldIntent(context, groupId, messageExt.getMId());
            EditSingleText.putTextExtras(intent, messageExt.getKey(), messageExt.getObj(),
                    context.getString(R.string.publish_message_text_hint),
                    R.string.publish_message_text_hint, context.getString(R.string.publish_message_text_hint),
                    1, true, 20);
            fragment.startActivity(intent);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looks up the four fixed rows, sets their labels and keeps their value views; each row
        // layout must contain key and value children.
        View item = findViewById(R.id.scope);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.crm_client_info_scope);
        scopeView = (TextView) item.findViewById(R.id.value);

        item = findViewById(R.id.stage);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.crm_client_info_stage);
        stageView = (TextView) item.findViewById(R.id.value);

        item = findViewById(R.id.address);
        ((TextView) item.findViewById(R.id.key)).setText(R.string.crm_client_info_address);
        addressView = (TextView) item.findViewById(R.id.value);

        categoryItem = findViewById(R.id.category);
        ((TextView) categoryItem.findViewById(R.id.key)).setText(R.string.crm_client_info_category);
        categoryView = (TextView) categoryItem.findViewById(R.id.value);

        customContainer = (LinearLayout) findViewById(R.id.custom_item);
    }

    @Override
    public void onResponse(Response response) {
        if (handler != null) {
            // Uses what 0, so the handler takes the response branch, and handleResponse runs on
            // the handler's thread.
            handler.obtainMessage(0, response).sendToTarget();
        }
    }
}
