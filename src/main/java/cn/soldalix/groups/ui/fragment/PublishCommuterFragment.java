/*
 * Lets a group member publish a commuter record by choosing a position and a sign-in or sign-out
 * option for one category, then sending a Message. onCreate reads the group arguments, and
 * onViewCreated builds the title bar, the record tip, the position row and the category list.
 * onActivityCreated asks for location permission, shows any cached category list, and requests a
 * fresh list and today's record. The click handlers store the choice in position,
 * selectedOptionId, selectedOptionValue, categoryId, categoryName and categoryValue, and submit
 * reads all of them. Replies arrive in handleResponse by request id. The position comes either
 * from the picker result or from onLocationData.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.data.RecordResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送通勤
 */
@FragmentName("PublishCommuterFragment")
public class PublishCommuterFragment extends BaseFragment
        implements View.OnClickListener, LocationInfoCallback, Selectable, AdapterView.OnItemClickListener {

    /**
     * Value of the chosen category, set through setCategoryValue. When it is "8", submit skips the
     * position check, and submit also sends it as the punch clock type.
     */
    protected String categoryValue;
    /**
     * The last non-empty list, from the cache or the server. The sign-in and sign-out handlers
     * walk this list to mark the chosen row.
     */
    protected List<CategoryResp.Category> categories;
    /**
     * Taken from the "group_number" argument. It is used for the cache file name, both requests,
     * and the message's group id.
     */
    protected String groupNumber;

    /**
     * 群名称
     */
    private String groupName;

    /**
     * Taken from the "message_type" argument and set as the Message type in submit.
     */
    private String messageType;
    private Long categoryId;

    private TextView tipText;
    private View tipView;

    private TextView positionText;

    /**
     * Created by popFragment and shared by the ListView and every list refresh.
     */
    private CategoryAdapter adapter;

    protected String categoryName;
    /**
     * -1 or null means no sign option has been chosen yet; hasSelection and submit both test for
     * this.
     */
    protected Integer selectedOptionId = -1;
    protected String selectedOptionValue;

    private CategoryRequestManager messageSender;

    private LocationHelper locationHelper;

    /**
     * Filled by the picker result or by onLocationData; null means no position yet.
     */
    private Position position;

    /**
     * Kept so that onDestroyView can dismiss the dialog if it is still showing.
     */
    private MessageDialog cancelDialog;

    /**
     * Makes onResume ignore the first resume after the fragment is created.
     */
    private boolean skipFirstResume = true;
    /**
     * Set when the position picker returns, so the next onResume does not restart locating.
     */
    private boolean locationChanged;

    /**
     * uptimeMillis value from the last onPause, which onResume compares against.
     */
    private long pauseTime;

    private ListView listView;

    private CategoryRequestManager getMessageSender() {
        // Created on first use with the application context and reused for later requests.
        if (messageSender == null) {
            messageSender = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return messageSender;
    }

    private boolean hasSelection() {
        // True once a position exists or a sign option is chosen; either one makes leaving the
        // screen need confirmation.
        return position != null || (selectedOptionId != null && selectedOptionId != -1);
    }

    @Override
    public boolean onBackPressed() {
        // When there is a selection, the cancel dialog is shown and true consumes the back press;
        // otherwise false lets the default handling continue.
        if (hasSelection()) {
            cancelDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            cancelDialog.show();
            return true;
        }
        return false;
    }

    private void startLocating() {
        // Each call builds a new helper with this fragment as the callback, so fixes arrive in
        // onLocationData. The field keeps the latest helper for onResume and onDestroyView.
        locationHelper = new LocationHelper(getActivity(), false, this);
        locationHelper.registerListener();
        locationHelper.start();
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_commuter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PermissionManager pm = PermissionManager.getInstance();
        // The manager is set to finish on cancel before fine and coarse location are requested.
        pm.setFinishOnCancel(true);
        pm.requestPermissionsFragment(this, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        final String userId = getCurrentUserId();
        ensureHandler();
        // The cache file name is built with flag "98", the same flag that loadSignList requests
        // with.
        String filename = formatTitle(userId, groupNumber);
        CategoryResp categoryResp = Utility.readCacheFile(getActivity(), userId,
                filename, CategoryResp.class);
        // ts stays 0 when there is no cache or the cache has no ts. A non-empty cached list is
        // shown at once, before any network reply.
        long timeStamp = 0;
        if (categoryResp != null) {
            ArrayList<CategoryResp.Category> list = categoryResp.getCategorys();
            if (categoryResp.getTs() != null) {
                timeStamp = categoryResp.getTs();
            }
            if (list != null && !list.isEmpty()) {
                showCategories(list);
            }
        }
        // Both requests are sent even when the cache was used, and their replies come back to
        // handleResponse.
        loadSignList(userId, timeStamp, groupNumber);
        requestMessageDetail(userId, groupNumber);
    }

    protected void loadSignList(String uid, long ts, String spec) {
        getMessageSender().getCategoryListByGroupAndFlag(uid, ts,
                "98", spec, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        startLocating();
    }

    protected void requestMessageDetail(String uid, String spec) {
        MessageManager.getInstance(getActivity().getApplicationContext()).getCommuterRecord2(spec, uid, new WeakRefResponseListener(this));
    }

    protected String formatTitle(String uid, String groupNumber) {
        return CategoryRequestManager.buildFileName(uid, groupNumber, null, "98", null, null, null, null);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Object o = response.getData();
        int requestId = response.getRequestInfo().getRequestId();
        // Each handled case returns on code 1. Any failure breaks out to the shared error message
        // at the end, while unknown ids go to the superclass.
        switch (requestId) {
            case 1280:
                // Category list reply: a good list replaces the adapter items. An empty list keeps
                // the items already shown, because showCategories ignores empty lists.
                CategoryResp categoryResp = (CategoryResp)response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    showCategories(categoryResp.getCategorys());
                    return;
                }
                break;
            case 1026:
                // Save reply: the progress that submit opened is closed whether or not the save
                // worked. On success the screen finishes with an empty result Intent.
                dismissProgress();
                BaseResp msgResp = (MessageResp) o;
                if (msgResp != null && msgResp.getCode() == 1) {
                    Intent data = new Intent();
                    setResultAndFinish(data);
                    return;
                }
                break;
            case 1062:
                RecordResp resp = (RecordResp) o;
                if (resp != null && resp.getCode() == 1) {
                    String record = resp.getRecord();
                    // Record reply: getRecord is preferred, and getRecords is used only when
                    // getRecord is empty.
                    if (StringUtils.isEmpty(record) && !StringUtils.isEmpty(resp.getRecords())) {
                        record = resp.getRecords();
                    }
                    // An empty record, or one equal to the fixed marker string, hides the tip.
                    // Otherwise a single trailing newline is dropped, so "a\nb\n" shows as "a\nb".
                    if (StringUtils.isEmpty(record) || "\u65e0".equals(record)) {
                        tipView.setVisibility(View.GONE);
                    } else {
                        if (record.endsWith("\n")) {
                            record = record.substring(0, record.length() - 1);
                        }
                        tipText.setText(record);
                        tipView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    private void showCategories(List<CategoryResp.Category> list) {
        // Null or empty lists are ignored, so a failed or empty reply never clears a list that is
        // already shown.
        if (list == null || list.isEmpty()) {
            return;
        }
        categories = list;
        // popFragment() returns the same adapter that is set on the ListView, so
        // notifyDataSetChanged refreshes the visible list.
        CategoryAdapter listAdapter = popFragment();
        listAdapter.setItems(list);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Results that are not OK, and any request code other than the picker's, go to the
        // superclass.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 0x08001:
                // Location picker result: a missing Intent is ignored, and missing coordinate
                // extras default to 0.
                if (data == null) {
                    return;
                }
                // This flag makes the next onResume skip restarting the locator. A fresh fix would
                // otherwise overwrite the place just picked.
                locationChanged = true;
                double longitude = data.getDoubleExtra("longitude", 0);
                double latitude = data.getDoubleExtra("latitude", 0);
                String address = data.getStringExtra("address");
                positionText.setText(StringUtils.nullToEmpty(address));
                if (position == null) {
                    position = new Position();
                }
                position.setLongitude(String.valueOf(longitude));
                position.setLatitude(String.valueOf(latitude));
                // Coordinate type "1" is the same value that onLocationData sets.
                position.setCoordinateType("1");
                position.setName(address);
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
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.position_item) {
            Intent intent = BaseSearchLocation.newIntent(getActivity());
            // The picker title uses the same string resource as the position row label.
            intent.putExtra("title", getString(finishActivity()));
            startActivityForResult(intent, 0x08001);
        } else if (id == R.id.sign_in_item) {
            // The tag is the Category set in getItemView. Matching by id puts the selection on the
            // instance held in categories.
            CategoryResp.Category c = (CategoryResp.Category) v.getTag();
            int count = 0;
            for (CategoryResp.Category category:categories){
                CategoryResp.Category n;
                if(category.getId().equals(c.getId())){
                    n = category;
                    // The matching row gets count 0, which getItemView shows as a checked sign-in
                    // box. Every other row gets null and shows both boxes cleared.
                    count = 0;

                    String ext = n.getExtension();
                    // The first key of the extension JSON, parsed as an int, becomes
                    // selectedOptionId, and its value becomes selectedOptionValue; for example,
                    // {"3":"A","4":"B"} gives 3 and "A". A JSONException leaves the earlier values
                    // unchanged.
                    try {
                        JSONObject jo = new JSONObject(ext);
                        Iterator<String> k=jo.keys();
                        while (k.hasNext()) {
                            String next = k.next();
                            selectedOptionId = Integer.parseInt(next);
                            selectedOptionValue = (String) jo.get(next);
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    categoryName = n.getName();
                    categoryId = n.getId();
                    setCategoryValue(n.getValue());
                    n.setCount(count);
                } else{
                    category.setCount(null);
                }
            }
            CategoryAdapter listAdapter = popFragment();
            listAdapter.setItems(categories);
            listAdapter.notifyDataSetChanged();
        } else if (id == R.id.sign_out_item) {
            // Preset to 1, so if the extension has fewer than two keys the id stays 1 and
            // selectedOptionValue keeps its earlier value.
            selectedOptionId = 1;
            CategoryResp.Category c = (CategoryResp.Category) v.getTag();
            int count = 0;
            for (CategoryResp.Category category:categories){
                CategoryResp.Category n;
                if(category.getId().equals(c.getId())){
                    n = category;
                    count = 1;
                    String ext = n.getExtension();
                    try {
                        JSONObject jo = new JSONObject(ext);
                        Iterator<String> k=jo.keys();
                        int i=0;
                        while (k.hasNext()) {
                            String next = k.next();
                            // Takes the second key, the same one that getItemView labels as
                            // sign-out. With {"3":"A","4":"B"} this gives 4 and "B".
                            if (i++==1) {
                                selectedOptionId = Integer.parseInt(next);
                                selectedOptionValue = (String) jo.get(next);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    categoryName = n.getName();
                    categoryId = n.getId();
                    setCategoryValue(n.getValue());
                    // Count 1 shows this row's sign-out box as checked; all other rows were
                    // cleared to null.
                    n.setCount(count);
                } else{
                    category.setCount(null);
                }
            }
            CategoryAdapter listAdapter = popFragment();
            listAdapter.setItems(categories);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * String resource for the position label. It is also used for the picker title and for the
     * toast shown when no position is chosen.
     */
    protected int finishActivity() {
        return R.string.commuter_position;
    }

    protected void attachPosition(Message message) {
        // Wraps the current position in a one-element list on the message.
        List<Position> list = new ArrayList<>();
        list.add(position);
        message.setPositions(list);
    }

    /**
     * Empty hook that submit calls just before sending.
     */
    protected void prepareMessage(Message message) {
    }

    public void setCategoryValue(String categoryValue) {
        this.categoryValue = categoryValue;
    }

    protected ActivityData buildSignRequest(String name, String groups, String where, String interest) {
        // name is not used. With option 4 "B" and category value "2" from submit, the result has
        // name "B", punchClockType "2" and type "4". String.valueOf turns a null interest into
        // "null".
        ActivityData data = new ActivityData();
        data.setName(String.valueOf(interest));
        data.setPunchClockType(groups);
        data.setType(where);
        return data;
    }

    @Override
    public void onLocationData(int response, LocationData data) {
        if (!isAdded()) {
            return;
        }
        // Skipped when there is no data or positionText is not yet set. A new fix overwrites any
        // earlier position, including one picked by hand.
        if (data == null || positionText == null) {
            return;
        }
        if (position == null) {
            position = new Position();
        }
        position.setLatitude(String.valueOf(data.getLatitude()));
        position.setLongitude(String.valueOf(data.getLongitude()));
        position.setName(data.getAddress());
        position.setCoordinateType("1");
        positionText.setText(StringUtils.nullToEmpty(position.getName()));
    }

    protected CategoryAdapter popFragment() {
        // Created once with this fragment as the click listener, so row taps reach onClick.
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity(), this);
        }
        return adapter;
    }

    public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> {

        private View.OnClickListener itemClickListener;
        public CategoryAdapter(Context context, View.OnClickListener itemClickListener) {
            super(context);
            this.itemClickListener = itemClickListener;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when there is none to recycle; otherwise its views come
            // back through the ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getInflater().inflate(R.layout.list_clock_item, parent, false);

                holder.option = (TextView) convertView.findViewById(R.id.option);
                holder.signInCheck = (CheckBox) convertView.findViewById(R.id.result_sign_in);
                holder.signOutCheck = (CheckBox) convertView.findViewById(R.id.result_sign_out);
                holder.signInText = (TextView) convertView.findViewById(R.id.sign_in);
                holder.signOutText = (TextView) convertView.findViewById(R.id.sign_out);

                // The boxes ignore taps, so clicks go to the sign-in and sign-out rows, which
                // carry the item tag.
                holder.signInCheck.setClickable(false);
                holder.signOutCheck.setClickable(false);

                holder.signInItem = convertView.findViewById(R.id.sign_in_item);
                holder.signInItem.setOnClickListener(itemClickListener);
                holder.signOutItem = convertView.findViewById(R.id.sign_out_item);
                holder.signOutItem.setOnClickListener(itemClickListener);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CategoryResp.Category item = getItem(position);
            holder.option.setText(item.getName());
            String ext = item.getExtension();
            try {
                // The first extension value labels sign-in and every later value labels sign-out,
                // so a third key overwrites the second label. A JSONException leaves the labels
                // from the recycled view.
                JSONObject jo = new JSONObject(ext);
                Iterator<String> k=jo.keys();
                int i = 0;
                while (k.hasNext()) {
                    String key = k.next();
                    String value = jo.getString(key);
                    TextView text = (i++ == 0)?holder.signInText:holder.signOutText;
                    text.setText(value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Both rows carry the item so that onClick can find the category by id.
            holder.signInItem.setTag(item);
            holder.signOutItem.setTag(item);

            // null clears both boxes, 0 checks sign-in and 1 checks sign-out. Any other value
            // leaves the boxes as the recycled view had them.
            Integer count = item.getCount();
            if (count == null) {
                holder.signInCheck.setChecked(false);
                holder.signOutCheck.setChecked(false);
            } else if (count == 0) {
                holder.signInCheck.setChecked(true);
                holder.signOutCheck.setChecked(false);
            } else if (count == 1) {
                holder.signInCheck.setChecked(false);
                holder.signOutCheck.setChecked(true);
            }
            return convertView;
        }

        class ViewHolder {
            TextView option;
            CheckBox signInCheck;
            CheckBox signOutCheck;
            TextView signInText;
            TextView signOutText;
            View signInItem;
            View signOutItem;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set. Only group_number, group_name and message_type are stored in
        // fields.
        Bundle data = getArguments();
        data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");
        data.getString("group_type");
        messageType = data.getString("message_type");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The locator is released and any showing cancel dialog is dismissed, so neither one
        // outlives the view.
        if (locationHelper != null) {
            locationHelper.release();
        }
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        }
    }

    protected int getTypeTitleRes() {
        return R.string.commuter_type;
    }

    private void submit() {
        // A position is required unless categoryValue is "8" (compared case-insensitively). A sign
        // option is required in every case.
        if (!"8".equalsIgnoreCase(categoryValue)) {
            if (position == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, finishActivity()));
                return;
            }
        }
        if (selectedOptionId == null || selectedOptionId == -1) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, getTypeTitleRes()));
            return;
        }

        Message message = new Message();
        Utility.fillSenderInfo(message);
        message.setType(messageType);
        // Each message gets a new random ref id.
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupNumber);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        attachPosition(message);
        message.setCategoryName(categoryName);
        message.setCategoryId(categoryId);
        // Argument order maps categoryValue to the punch clock type, the option id to the type and
        // the option value to the name.
        ActivityData data = buildSignRequest(categoryName, categoryValue, String.valueOf(selectedOptionId), selectedOptionValue);
        message.setMsgJson(data.toJson());
        ensureHandler();
        prepareMessage(message);
        // The progress cannot be cancelled; handleResponse closes it when the save reply arrives.
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).saveMessage(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    protected int getRecordTitleRes() {
        return R.string.today_commuter_record;
    }

    protected int getTitleRes() {
        return R.string.publish_commuter_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, getTitleRes());
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // The record tip starts hidden and appears only when handleResponse receives a usable
        // record. Its text is multi-line and left aligned.
        tipView = view.findViewById(R.id.tip_item);
        TextView text = (TextView) view.findViewById(R.id.section_title);
        text.setText(getRecordTitleRes());
        tipText = (TextView) tipView.findViewById(R.id.key);
        tipText.setGravity(Gravity.LEFT);
        tipText.setSingleLine(false);
        tipView.setVisibility(View.GONE);

        View positionItem = view.findViewById(R.id.position_item);
        UIAction.setKeyTextRes(positionItem, finishActivity());
        positionText = (TextView) positionItem.findViewById(R.id.value);
        UIAction.setValueHintRes(positionItem, R.string.hint_should);
        positionItem.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The same adapter that showCategories and the click handlers refresh.
        CategoryAdapter listAdapter = popFragment();
        listView.setAdapter(listAdapter);
        listView.setItemsCanFocus(true);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after creation is skipped, and so is the one right after the picker
        // returns.
        if (skipFirstResume) {
            skipFirstResume = false;
            return;
        }
        if (locationChanged) {
            locationChanged = false;
            return;
        }
        // Locating restarts only after a pause longer than 300000 ms. For example, a 6-minute
        // pause (360000 ms) restarts it, while a 4-minute pause does not. Nothing starts if no
        // helper was ever created.
        if (SystemClock.uptimeMillis() - pauseTime <= 300000) {
            return;
        }
        if (locationHelper != null) {
            locationHelper.start();
        }
    }
}
