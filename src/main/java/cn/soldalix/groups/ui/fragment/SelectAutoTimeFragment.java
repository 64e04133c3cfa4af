/*
 * Lists recording time slots for automatic recording in two levels and lets the user turn a slot
 * into a message. onActivityCreated resolves a cache key from the current user and group number
 * and requests the top list. handleResponse handles three request ids: 77828 fills the top list,
 * 77829 appends sub items to parentItem and expands it, and 77830 attaches a generated recording
 * to selectedItem and opens PublishAutoMessageFragment. parentItem, parentPosition and
 * selectedItem carry the tapped row across these asynchronous replies. A successful publish
 * finishes this page with OK.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AutoRecordService;
import cn.soldalix.groups.logic.transport.data.RecordingListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * 选择录制时间，在线课或在线考
 */
@FragmentName("SelectAutoTimeFragment")
public class SelectAutoTimeFragment extends TitleBarFragment implements BaseQuickAdapter.OnItemClickListener{

    @SimpleAutowire("group_number")
    String mGroupNumber;
    @SimpleAutowire("category_id")
    String mCategoryId;
    @SimpleAutowire("placeId")
    String mPlaceId;
    @SimpleAutowire("title")
    String mTitle;
    @SimpleAutowire("message_type")
    String mMessageType;
    @SimpleAutowire("place_name")
    String mPlaceName;

    /**
     * 其它实例或者组件
     */
    private AutoRecordService autoRecordLogic;
    /**
     * Group id resolved for the current user and group number. Every service call uses it, and the
     * page closes at once when it is empty.
     */
    private String cacheKey;

    private RecyclerView recyclerView;

    /**
     * Last tapped parent row and its adapter position. The 77829 reply adds sub items to this row
     * and expands this position, so both must still refer to the same row when the reply arrives.
     */
    private AutoRecordItem parentItem;
    /**
     * Last tapped slot row; the 77830 reply writes the recording into its entry.
     */
    private AutoRecordItem selectedItem;

    private AutoRecordMultiAdapter autoRecordAdapter;
    private int parentPosition;

    private AutoRecordService getAutoRecordLogic() {
        if(autoRecordLogic == null){
            autoRecordLogic = new AutoRecordService(getActivity().getApplicationContext());
        }
        return autoRecordLogic;
    }

    @Override
    protected int popFragment() {
        return R.layout.recycler_view_with_sub_title;
    }

    public static Intent createIntent(Context context,String title, String groupNumber, String categoryId,String placeId,String messageType,String placeName) {
        Intent intent = newNormalIntent(context, SelectAutoTimeFragment.class);
        ArgumentInjector.injectIntent(intent, SelectAutoTimeFragment.class, title, groupNumber,categoryId,placeId,messageType,placeName);
        return intent;
    }

    private AutoRecordMultiAdapter getAutoRecordAdapter(){
        if(autoRecordAdapter == null){
            // Captures mCategoryId and mPlaceId on the first call; later changes to those fields
            // do not reach the adapter.
            autoRecordAdapter = new AutoRecordMultiAdapter(null,mCategoryId,mPlaceId);
            autoRecordAdapter.setOnItemClickListener(this);
        }
        return autoRecordAdapter;
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 77828 :{
                RecordingListResp resp = (RecordingListResp) response.getData();
                // On failure the error handler runs and the list stays unchanged.
                if(resp == null || resp.getCode() != 1){
                    handleError(response);
                    break;
                }
                List<RecordingListResp.RecordingEntry> entries = resp.getDatas();
                // An empty first list returns without touching the adapter, so the page keeps
                // showing no rows.
                if(entries == null || entries.isEmpty()){
                    return;
                }
                List<AutoRecordItem> datas = new ArrayList<>();
                for(RecordingListResp.RecordingEntry entry:entries){
                    AutoRecordItem group = new AutoRecordItem(entry);
                    datas.add(group);
                }
                getAutoRecordAdapter().setNewData(datas);
                getAutoRecordAdapter().notifyDataSetChanged();
            }
            break;
            case 77829: {
                // Dismissed before any check, so the progress shown by the tap in onItemClick also
                // closes on error and on empty replies.
                dismissProgress();
                RecordingListResp resp = (RecordingListResp) response.getData();
                if(resp == null || resp.getCode() != 1){
                    handleError(response);
                    return;
                }
                List<RecordingListResp.RecordingEntry> entries = resp.getDatas();
                if(entries == null || entries.isEmpty()){
                    return;
                }
                // Sub items are appended. A parent whose reply had entries is not fetched again,
                // because onItemClick only requests when the sub list is empty.
                for(RecordingListResp.RecordingEntry entry:entries){
                    AutoRecordItem item =new AutoRecordItem(entry);
                    parentItem.addSubItem(item);
                }
                // Expands only when something arrived; an empty reply has already returned above
                // and leaves the row collapsed.
                if(Utility.isNotEmpty(parentItem.getSubItems())){
                    getAutoRecordAdapter().expand(parentPosition,true);
                }
            }
            break;
            case 77830: {
                dismissProgress();
                RecordingListResp resp = (RecordingListResp) response.getData();
                if(resp == null || resp.getCode() != 1){
                    handleError(response);
                    return;
                }
                String watchUrl = resp.getWatchUrl();
                Long recordingId = resp.getRecordingId();
                // A reply without a watch URL, or with a recording id that is null or 0, is
                // ignored without opening anything.
                if(StringUtils.isEmpty(watchUrl) || recordingId == null || recordingId.longValue() == 0){
                    return;
                }
                if(selectedItem != null){
                    // The recording is stored as JSON with status "0" inside the slot's entry, and
                    // the whole entry goes to the publish page as JSON. Request code 1 is checked
                    // in onActivityResult.
                    RecordingListResp.RecordingItem recordingItem  = new RecordingListResp.RecordingItem();
                    recordingItem.setWatchUrl(watchUrl);
                    recordingItem.setStatus("0");
                    recordingItem.setRecordingId(recordingId);
                    selectedItem.entry.setMsgJson(recordingItem.toJsonString());
                    Intent intent = PublishAutoMessageFragment.createIntent(getActivity(),mGroupNumber,mMessageType,selectedItem.entry.toJsonString());
                    startActivityForResult(intent,1);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty key means no group could be resolved, so the page closes without loading.
        cacheKey = Utility.getGroupId(getActivity(), getCurrentUserId(),mGroupNumber);
        if(!StringUtils.isEmpty(cacheKey)){
            // Empty place and category ids are sent as null, not as empty strings.
            getAutoRecordLogic().loadOnLineAutoRecordTimeTable(cacheKey,mMessageType,StringUtils.isEmpty(mPlaceId)?null:mPlaceId,StringUtils.isEmpty(mCategoryId)?null:mCategoryId,getWeakListener());
        }else{
            finishCurrent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:{
                // A successful publish also finishes this page with OK, passing the result back to
                // the page that opened it.
                setResultAndFinish(new Intent());
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The view type follows AutoRecordItem.getItemType: 0 is a slot row and 1 is an expandable
        // parent.
        int itemViewType = adapter.getItemViewType(position);
        switch (itemViewType){
            case 0:{
                AutoRecordItem entry = (AutoRecordItem) adapter.getItem(position);
                if(entry == null){
                    return;
                }
                // Remembered before any request, so the 77830 branch of handleResponse knows which
                // slot to update.
                selectedItem = entry;
                //未生成，点击生成
                if ("0".equals(entry.entry.getStatus())) {
                    // Only the id, place id, start time and end time are copied, and the page's
                    // message type is set as the app type.
                    RecordingListResp.RecordingEntry categroy = new RecordingListResp.RecordingEntry();
                    categroy.setId(entry.entry.getId());
                    categroy.setPlaceId(entry.entry.getPlaceId());
                    categroy.setStartTime(entry.entry.getStartTime());
                    categroy.setEndTime(entry.entry.getEndTime());
                    categroy.setAppType(mMessageType);
                    showLoadingRes(R.string.loading_data);
                    getAutoRecordLogic().pushStreamVBox(categroy, getWeakListener());
                } else { //已经生成，跳转发表页面
                    String msgJson = entry.entry.getMsgJson();
                    if (StringUtils.isEmpty(msgJson)) {
                        return;
                    }
                    // The stored JSON must parse into a recording item; otherwise nothing opens.
                    RecordingListResp.RecordingItem recordingItem = RecordingListResp.RecordingItem.parse(msgJson);
                    if (recordingItem == null) {
                        return;
                    }
                    Intent intent = PublishAutoMessageFragment.createIntent(getActivity(),mGroupNumber,mMessageType,entry.entry.toJsonString());
                    startActivityForResult(intent,1);
                }
            }
            break;
            case 1:{
                AutoRecordItem entry = (AutoRecordItem) adapter.getItem(position);
                if(entry == null){
                    return;
                }
                // Stored before the request so the 77829 reply can find the row and its position.
                parentItem = entry;
                parentPosition = position;
                List<AutoRecordItem>  subItem = entry.getSubItems();
                // A tap on an expanded parent collapses it. A collapsed parent with loaded sub
                // items expands without a new request, and only an empty one triggers a fetch.
                if(entry.isExpanded()){
                    adapter.collapse(position,true);
                }else{
                    if(Utility.isNotEmpty(subItem)){
                        adapter.expand(position,true);
                    }else{
                        showLoadingRes(R.string.please_wait);
                        // The entry's place id and category id are passed as strings in that
                        // order, or as null when absent, together with the entry's value.
                        Long categroyId = parentItem.entry.getPlaceId();
                        Long count = parentItem.entry.getCategoryId();
                        getAutoRecordLogic().loadOnLineAutoRecordTimeTableByDate(cacheKey,mMessageType,categroyId==null?null:String.valueOf(categroyId),count==null?null:String.valueOf(count),parentItem.entry.getValue(),getWeakListener());
                    }
                }
            }
            break;
        }
    }

    /**
     * Wraps one RecordingEntry as a row, and the entry's value decides the row kind. getLevel
     * returns 0 for every item, sub items included.
     */
    public class AutoRecordItem extends AbstractExpandableItem<AutoRecordItem> implements MultiItemEntity{

        private RecordingListResp.RecordingEntry entry;

        public AutoRecordItem(RecordingListResp.RecordingEntry entry){
            this.entry = entry;
        }

        @Override
        public int getLevel() {
            return 0;
        }

        @Override
        public int getItemType() {
            // Example: an entry with an empty value is a slot row of type 0; any non-empty value
            // makes it a parent of type 1.
            return StringUtils.isEmpty(entry.getValue())?0:1;
        }
    }
    /**
     * 分组及录制时间列表的适配器
     * @param <T>
     */
    public class AutoRecordMultiAdapter<T extends com.chad.library.adapter.base.entity.MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseViewHolder> {

        /**
         * Filter ids given at creation. They decide which name convert shows for slot rows.
         */
        private String categoryId;
        private String placeId;

        public AutoRecordMultiAdapter(List<T> data,String categoryId,String placeId) {
            super(data);
            // Both types use the same row layout. They differ only in what convert writes, and
            // type 1 also sets the arrow image.
            addItemType(1, R.layout.pref_item_a);
            addItemType(0, R.layout.pref_item_a);
            this.categoryId = categoryId;
            this.placeId = placeId;
        }

        @Override
        protected void convert(BaseViewHolder helper, T item) {
            int itemType = item.getItemType();
            AutoRecordItem entry = (AutoRecordItem)item;
            switch (itemType) {
                case 0:
                    // The key is built as "start-end" from the formatted dates. A missing or
                    // unparsable start drops both the start and the dash. A missing end leaves,
                    // for example, "start-".
                    String startTime = entry.entry.getStartTime();
                    String endTime = entry.entry.getEndTime();
                    StringBuilder stringBuilder = new StringBuilder();
                    Date date;
                    if(!StringUtils.isEmpty(startTime)){
                        date = TimeFormatUtil.parseDate(getActivity(),startTime);
                        if(date != null){
                            stringBuilder.append(TimeFormatUtil.formatDate(getActivity(), date));
                            stringBuilder.append("-");
                        }
                    }
                    if(!StringUtils.isEmpty(endTime)){
                        date = TimeFormatUtil.parseDate(getActivity(),endTime);
                        if(date != null){
                            stringBuilder.append(TimeFormatUtil.formatDate(getActivity(), date));
                        }
                    }
                    String key = stringBuilder.toString();
                    key = StringUtils.nullToEmpty(key);
                    // The category name is used when placeId is set, and the group name wins when
                    // categoryId is set. A user name is prefixed with a comma; with neither id set
                    // only the user name is shown.
                    String value = null;
                    if(!StringUtils.isEmpty(placeId)){
                        value = entry.entry.getCategoryName();
                    }
                    if(!StringUtils.isEmpty(categoryId)){
                        value = entry.entry.getGroupName();
                    }
                    String userName = entry.entry.getUserName();
                    if(!StringUtils.isEmpty(userName)){
                        // Example: user name "A" with group name "B" gives "A,B"; with no other
                        // name the value is just "A".
                        value = StringUtils.isEmpty(value) ? userName : userName+","+value;
                    }
                    helper.setText(R.id.key, key);
                    helper.setText(R.id.value, value);
                    break;
                case 1:
                    helper.setText(R.id.key, StringUtils.nullToEmpty(entry.entry.getName()));
                    // A null count is shown as 0.
                    helper.setText(R.id.value, String.valueOf(entry.entry.getCount()==null?0:entry.entry.getCount()));
                    helper.setImageResource(R.id.arrow, entry.isExpanded() ? R.drawable.ic_bottom_arrow : R.drawable.ic_up_arrow);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A title passed in wins. Otherwise message type "1316" or "1315" picks a default title,
        // and any other type leaves the title empty.
        if(StringUtils.isEmpty(mTitle)){
            if("1316".equals(mMessageType)) {
                mTitle = getString(R.string.online_exam_tile);
            }else if("1315".equals(mMessageType)){
                mTitle = getString(R.string.online_course_title);
            }
        }
        UIAction.setTitleText(this, StringUtils.nullToEmpty(mTitle));
        UIAction.setSubTitleText(this,StringUtils.nullToEmpty(mPlaceName));
        // recycle_view must exist in the recycler_view_with_sub_title layout returned by
        // popFragment.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(getAutoRecordAdapter());
    }

}
