/*
 * Shows a group's images in a pull-to-refresh grid, split into months by date header cells.
 * Pulling down asks for the first page, and pulling up asks for the page after cursor. Each reply
 * to request 1025 is merged into mediaList, copied, given Calendar headers by addDateHeaders, and
 * handed to the adapter as dateItems, a mixed list of Media and Calendar objects. Grid positions
 * therefore index dateItems, so item clicks skip headers when building the list for the image
 * viewer. The add buttons open an image picker with request code 0, and its result opens the
 * publish screen for this group.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageManager.BadgeItem;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.MediaPageData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

/**
 * 图片列表
 */
@FragmentName("GroupImagesFragment")
public class GroupImagesFragment extends BaseFragment implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2, AdapterView.OnItemClickListener {

    private PullToRefreshGridView gridView;

    /**
     * Raw Media gathered across pages, without headers; each new dateItems list is rebuilt from a
     * copy of it.
     */
    private ArrayList<Media> mediaList;

    /**
     * Adapter data: Media entries with a Calendar header inserted where each month starts, so grid
     * positions index this list.
     */
    private ArrayList dateItems;

    private MediaGridAdapter mediaAdapter;

    private View emptyView;

    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    /**
     * Page value from the last successful reply, or 0 when the reply had none; pull-up passes it
     * back to fetch the following page.
     */
    private Integer cursor;
    /**
     * Next-page flag from the last reply; pull-up loads more only when it equals
     * Constants.ToggleFlag.ENABLED.
     */
    private Integer cursorType;
    private MessageManager groupLogic;

    /**
     * Latest request sent, cancelled in onDestroyView; each new pull replaces it.
     */
    private Call<MediaPageData> pendingCall;
    /**
     * 在列表中插入日期项
     *
     * @param context    上下文
     * @param itemList   添加日期的列表
     * @param addToFront 是否在第一张图片前添加日期
     * @return 插入日期后的列表
     */
    private ArrayList addDateHeaders(Context context, ArrayList itemList, boolean addToFront) {
        // Null or empty input is returned unchanged.
        if (itemList == null || itemList.isEmpty()) {
            return itemList;
        }
        // Keys are positions in the final list, in ascending order, because pos counts both the
        // media seen and every header already planned. LinkedHashMap keeps that order, so each
        // later insert lands at its key.
        Map<Integer/* date index */, Calendar> map = null;
        String prev = null;
        int pos = -1;
        Date date = null;
        String ct = null;
        int length = 0;
        for (Iterator iterator = itemList.iterator(); iterator.hasNext(); ) {
            Object o = iterator.next();
            Media media;

            // Nulls are removed before pos advances, so they take no slot.
            if (o == null) {
                iterator.remove();
                continue;
            }

            // Every non-null element must be a Media, so a list that already holds Calendar
            // headers would fail this cast; callers pass a fresh copy of mediaList.
            media = (Media) o;

            pos++;

            // Media without a creation time get no header and leave prev unchanged, so the next
            // dated item is compared with the last dated one.
            if ((ct = media.getCreateTime()) == null || (length = ct.length()) < 1) {
                continue;
            }
            // 取前7位作为分组依据
            String current = ct.substring(0, Math.min(7, length));

            Calendar calendar = null;
            // The first dated item gets a header only when addToFront is set; otherwise it just
            // seeds prev.
            if (prev == null && addToFront) {
                if ((date = TimeFormatUtil.parseGmtTime(context, ct)) != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    if (map == null) {
                        map = new LinkedHashMap<Integer, Calendar>();
                    }
                    // The pos++ after the put reserves the header's slot, which shifts this
                    // media's own index up by one.
                    map.put(pos++, calendar);
                }
            } else if (prev != null && !prev.equals(current)) {
                // A header is added when the seven-character prefix differs from the previous
                // dated item. If the time cannot be parsed, no header is added but prev still
                // moves on.
                if ((date = TimeFormatUtil.parseGmtTime(context, ct)) != null) {
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    if (map == null) {
                        map = new LinkedHashMap<Integer, Calendar>();
                    }
                    map.put(pos++, calendar);
                }
            }

            prev = current;
        }
        // Worked example with addToFront set and media A, B, C, where only C has a new prefix. A
        // takes pos 0 and a header at 0, so A moves to 1 and B is at 2. C is at 3, with a header
        // at 3. Inserting at 0 and then at 3 yields [H, A, B, H, C].
        if (map != null && !map.isEmpty()) {
            Set<Map.Entry<Integer, Calendar>> es = map.entrySet();
            for (Map.Entry<Integer, Calendar> entry : es) {
                int index = entry.getKey();
                Calendar value = entry.getValue();
                itemList.add(index, value);
            }
            map.clear();
        }
        return itemList;
    }

    /**
     * 更新列表适配器
     */
    private void updateAdapter(ArrayList itemList) {
        // The adapter is created and attached to the grid once per view. Later updates reuse it.
        if (mediaAdapter == null) {
            mediaAdapter = new MediaGridAdapter(getActivity());
            mediaAdapter.setData(itemList);
            gridView.setAdapter(mediaAdapter);
        } else {
            mediaAdapter.setData(itemList);
            mediaAdapter.notifyDataSetChanged();
        }

        // emptyView is null when the layout has no R.id.empty_view, and the grid then has no
        // placeholder.
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(itemList == null || itemList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_images, container, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // cursor is unboxed here, so it must already be set; the grid only allows pulling from the
        // end after onRequestResponse has assigned it. When there is no next page, no request is
        // sent, so the pull-up animation is closed at once.
        if ((cursor > 0) && (cursorType != null && cursorType.equals(Constants.ToggleFlag.ENABLED))) {
            pendingCall = groupLogic.getGroupImages2(groupId, groupNumber, cursor, new WeakRefResponseListener(this));
        } else {
            if (gridView.isRefreshing()) {
                gridView.onRefreshComplete();
            }
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A null cursor asks for the first page.
        pendingCall = groupLogic.getGroupImages2(groupId, groupNumber, null, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, since the code below
        // touches the grid and getActivity().
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();

        if (r.getRequestId() == 1025) {
            MediaPageData data = (MediaPageData) response.getData();
            // A missing body or a code other than 1 is shown as an error and ends the refresh
            // animation, leaving the current list as it was.
            if (data == null || data.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                if (gridView.isRefreshing()) {
                    gridView.onRefreshComplete();
                }
                return;
            }
            // The request carries a BadgeItem; a null or non-positive badge makes this reply
            // replace the gathered media instead of appending to it.
            BadgeItem baseCount = (BadgeItem) r.getData();
            List<Media> newList = data.getMedias();
            if (baseCount.getBadge() == null || baseCount.getBadge() <= 0) {
                if (mediaList != null) {
                    mediaList.clear();
                }
            }
            // items starts as the current dateItems and is swapped for a freshly built copy only
            // when the reply has media.
            ArrayList items = dateItems;
            if (newList != null) {
                if (!newList.isEmpty()) {
                    if (mediaList == null) {
                        mediaList = new ArrayList<Media>();
                    }
                    mediaList.addAll(newList);
                    items = new ArrayList<Media>();
                    items.addAll(mediaList);
                    addDateHeaders(getActivity(), items, true);
                }
            }

            // Case trace with badge 0 and no media: items still aliases dateItems, so this clear
            // empties the grid. With new media and any badge, the old list is cleared and the new
            // copy is used. With a positive badge and no media, the grid keeps its contents.
            if (baseCount.getBadge() == null || baseCount.getBadge() <= 0 || (newList != null && !newList.isEmpty())) {
                if (dateItems != null) {
                    dateItems.clear();
                }
            }
            dateItems = items;
            updateAdapter(dateItems);

            // A missing page number becomes 0, which stops further pull-up loads.
            cursor = data.getCurrentPage() == null ? 0 : data.getCurrentPage();
            cursorType = data.getHasNextPage();

            if (gridView.isRefreshing()) {
                gridView.onRefreshComplete();
            }
            // Pull-up is offered only once some media are shown; with none, only pull-down is
            // allowed.
            if (mediaList == null || mediaList.isEmpty()) {
                if (gridView.getMode() != PullToRefreshBase.Mode.PULL_FROM_START) {
                    gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

            } else {
                if (gridView.getMode() != PullToRefreshBase.Mode.BOTH) {
                    gridView.setMode(PullToRefreshBase.Mode.BOTH);
                }

            }
        } else {
            super.onRequestResponse(response);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // groupLogic must be set before onPullDownToRefresh uses it. gridView already exists
        // because onViewCreated runs before onActivityCreated.
        groupLogic = MessageManager.getInstance(getActivity().getApplicationContext());
        // The first page is requested at once, and the refresh indicator is shown while it loads.
        onPullDownToRefresh(gridView);
        gridView.setRefreshing();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Cancelled or failed results go to the superclass, so no publish screen is opened.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }

            // Request 0 comes from the picker opened in onClick. A camera capture is used only if
            // its file exists; otherwise a non-empty selection is used; anything else starts
            // nothing.
            case 0: {
                if (data == null) {
                    break;
                }

                Intent intent;
                if (data.hasExtra("capture_path")) {
                    final String path = data.getStringExtra("capture_path");
                    if (StringUtils.isEmpty(path) || !(new File(path).exists())) {
                        break;
                    }

                    // The publish screen gets this group's fields as read from the arguments in
                    // onCreate.
                    intent = PublishMessage.createIntent(getActivity(), groupId, groupNumber,
                            groupName, groupType);
                    PublishMessage.putImages(intent, new String[]{path});

                } else if (data.hasExtra("selected_paths")) {
                    final String[] paths = data.getStringArrayExtra("selected_paths");
                    if (paths == null || paths.length <= 0) {
                        break;
                    }
                    intent = PublishMessage.createIntent(getActivity(), groupId, groupNumber,
                            groupName, groupType);
                    PublishMessage.putImages(intent, paths);
                } else {
                    break;
                }

                startActivity(intent);

                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The add view in the layout and the title's right button both open the picker with
        // capture allowed, under request code 0, which onActivityResult handles.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.add || id == R.id.title_right_img_btn) {
            Intent intent = SelectImages.createIntentWithPaths(getActivity(), null);
            SelectImages.setCaptureEnabled(intent, true);
            startActivityForResult(intent, 0);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle bundle = getArguments();
        // Without arguments, all four group fields stay null.
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            groupName = bundle.getString("group_name");
            groupType = bundle.getString("group_type");
        }
    }

    @Override
    public void onDestroyView() {
        // The lists are cleared and the adapter dropped, so that a rebuilt view gets a new adapter
        // attached to its new grid by updateAdapter instead of only a notify. The pending request
        // is cancelled because the grid it would fill is gone.
        super.onDestroyView();
        if (mediaList != null) {
            mediaList.clear();
        }
        if (dateItems != null) {
            dateItems.clear();
        }
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        mediaAdapter = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (dateItems == null || dateItems.isEmpty()) {
            return;
        }
        // position indexes dateItems, headers included, while the viewer gets only images; the
        // loop maps one to the other. Example: for [H, A, B, H, C], a tap at 4 gives images [A, B,
        // C] and currentIndex 2. Any exception here is swallowed, and the tap then does nothing.
        try {
            int i = -1;
            ArrayList<ViewImage> images = new ArrayList<ViewImage>();
            int currentIndex = 0;
            for (Object aDateItems : dateItems) {
                i++;

                if (!(aDateItems instanceof Media)) {
                    continue;
                }

                Media image = (Media) aDateItems;
                ViewImage viewImage = new ViewImage();
                viewImage.setFileId(image.getFileId());
                images.add(viewImage);
                if (i == position) {
                    currentIndex = images.size() - 1;
                }
            }

            Intent intent = ViewImages.newIntentForImages(getActivity(), images, currentIndex);
            ViewImages.putSaveEnabled(intent, true);
            startActivity(intent);
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.group_images_title);
        if (groupName != null) {
            UIAction.setSubTitleText(this, groupName);
        }

        gridView = (PullToRefreshGridView) view.findViewById(R.id.grid);
        gridView.setOnRefreshListener(this);
        gridView.setShowIndicator(false);
        gridView.setPullToRefreshOverScrollEnabled(false);
        // Pull-up stays off until a reply with media switches the grid to both directions.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        gridView.setOnItemClickListener(this);

        // Only group types "1" and "2" get the add view and the title's add icon; for other types
        // the add view is hidden and no right button is set.
        if ("1".equals(groupType)
                || "2".equals(groupType)) {
            view.findViewById(R.id.add).setOnClickListener(this);
            UIAction.setRightImageButton(view, R.drawable.ic_add, this);
        } else {
            view.findViewById(R.id.add).setVisibility(View.GONE);
        }

        // The empty view is optional in the layout, so its setup is skipped when it is absent.
        emptyView = view.findViewById(R.id.empty_view);
        if (emptyView != null) {
            UIAction.setEmptyIcon(emptyView, R.drawable.ico_pic);
            UIAction.setEmptyTextRes(emptyView, R.string.empty_image_text);
        }
    }

    /**
     * Adapter over dateItems with two cell kinds: type 0 for Media thumbnails and type 1 for
     * Calendar month headers.
     */
    private class MediaGridAdapter extends BaseListAdapter2 {

        /**
         * 构造图片列表适配器
         *
         * @param context 上下文
         */
        public MediaGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {

            // Each branch reuses convertView only as its own type. Because getViewTypeCount
            // returns 2, the grid recycles views per type and the holder cast matches.
            int type = getItemViewType(position);
            if (type == 0) {
                ImageHolder holder;
                if (convertView == null) {
                    convertView = getInflater().inflate(R.layout.group_images_grid_image_item, parent, false);
                    holder = new ImageHolder();
                    convertView.setTag(holder);
                    holder.imageView = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    holder.imageView.setHeightScale(1.0f);
                } else {
                    holder = (ImageHolder) convertView.getTag();
                }

                Media e = (Media) getItem(position);
                // A null item leaves the recycled cell as it was.
                if (e == null) {
                    return convertView;
                }

                String fileId = e.getFileId();
                // Without a file id, no thumbnail URL is set for this item and the image view's
                // load is cancelled instead.
                if (fileId != null) {
                    holder.imageView.setImageUri(UrlHelper.ApiUrls.getThumbUrl(fileId));
                } else {
                    holder.imageView.cancelLoad();
                }
            } else if (type == 1) {
                DateHolder holder;
                if (convertView == null) {
                    convertView = getInflater().inflate(R.layout.group_images_grid_date_item, parent, false);
                    holder = new DateHolder();
                    convertView.setTag(holder);
                    holder.yearView = (TextView) convertView.findViewById(R.id.year);
                    holder.monthView = (TextView) convertView.findViewById(R.id.month);
                } else {
                    holder = (DateHolder) convertView.getTag();
                }
                Calendar e = (Calendar) getItem(position);
                if (e != null) {
                    holder.yearView.setText(String.valueOf(e.get(Calendar.YEAR)));
                    // Calendar.MONTH counts from 0, so 1 is added before formatting.
                    holder.monthView.setText(getString(R.string.date_fmt_mm, e.get(Calendar.MONTH) + 1));
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            Object e = getItem(position);
            // Anything that is not a Calendar, including null, is treated as an image cell.
            if (e instanceof Calendar) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells are disabled, so only image taps reach onItemClick.
            return getItemViewType(position) == 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values returned by getItemViewType.
            return 2;
        }

        class ImageHolder {
            AdapterOptimizedImageView imageView;
        }

        class DateHolder {
            TextView yearView;
            TextView monthView;
        }
    }
}
