/*
 * Shows a message list filtered by a chosen set of groups, with the parent message pinned in a
 * header above it. For search type 7, initListHeaders adds the header and a spacer and calls
 * bindHeader. bindHeader reads the parent message from local storage, or fetches it and binds
 * again when the request id 1034 reply succeeds. The title button opens SelectNoticeGroup; its
 * result updates the group numbers that fillNewerOptions and fillOlderOptions send, clears cached
 * rows and refreshes. When the pinned message has status "1" and an image, the footer is shown and
 * onScroll hides it while scrolling down and restores it while scrolling up.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectNoticeGroup;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SiteShareMessageListFragment")
public class SiteShareMessageListFragment extends SearchMessageFragment {

    /**
     * Parent message id, taken from the search options in initListHeaders; only set for type 7.
     */
    private String parentId;
    private View headerView;
    /**
     * Parent message last bound into the header; null until bindHeader finds it locally. The new
     * message button and the footer checks depend on it.
     */
    private MessageDetail messageDetail;

    private List<GroupInfo> selectedGroups;
    /**
     * Group ids sent as the list filter. Stays null until a filter result without select-all
     * arrives, and is emptied again when select-all is chosen.
     */
    private ArrayList<String> selectedGroupNumbers;
    // 是否允许滚动隐藏
    private boolean scrollHideEnabled = false;
    /**
     * Starts true, so the first filter screen opens with everything selected; afterwards it
     * mirrors the "select_all" extra of the last result.
     */
    private boolean selectAll = true;
    /**
     * First visible row from the previous onScroll; only updated while scrollHideEnabled is true.
     */
    private int lastFirstVisibleItem;

    /**
     * If the parent message is not stored locally, the header is hidden and a fetch starts; a
     * successful reply calls this method again. Otherwise the header shows the title, the style
     * image and the content. A stored positive byte count splits the content directly. Without
     * one, the split happens after layout, and the byte count is saved for later binds.
     */
    private void bindHeader() {
        View v = headerView;
        if (v == null) {
            return;
        }
        SearchOptions params = options;
        if (params == null) {
            v.setVisibility(View.GONE);
            return;
        }
        String gn = params.getGroupNumber();
        MessageDetail md = MessageQueries.queryMessageDetail(getActivity(), null, parentId, gn, getCurrentUserId());
        if (md == null) {
            headerView.setVisibility(View.GONE);
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .getMessageById2(parentId, groupNumber, getCurrentUserId(), new WeakRefResponseListener(SiteShareMessageListFragment.this));
            return;
        }
        headerView.setVisibility(View.VISIBLE);

        ArrayList<MessageDetail> list = new ArrayList<>();
        list.add(md);
        String[] msgIds = new String[]{md.getMsgId()};
        MessageQueries.fillAttachments(getActivity(), ClassTreeContract.AttaUris.attaUri, msgIds, getCurrentUserId(), list, null);
        // Assigned before bindStyleIcon runs, because that method reads messageDetail's status to
        // decide on the footer.
        messageDetail = md;

        TextView T = (TextView) headerView.findViewById(R.id.business_name);
        T.setText(StringUtils.nullToEmpty(messageDetail.getTitle()));
        final TextView content = (TextView) headerView.findViewById(R.id.style_content);
        final TextView multiText = (TextView) headerView.findViewById(R.id.multi_text);
        bindStyleIcon(md);
        if (content == null) {
            return;
        }
        int maxCount = UserPrefsCache.loadSiteCharSingleLineCount(getActivity(), getCurrentUserId());
        String text = StringUtils.nullToEmpty(md.getContent());
        if (maxCount > 0) {
            if (StringUtils.isBlank(text)) {
                content.setText("");
                multiText.setVisibility(View.GONE);
            } else {
                // With a cached count of 120 bytes, a 200-byte text goes to truncateText(text, 0,
                // 120) for the main view and truncateText(text, 121, 200) for the overflow view. A
                // text under 120 bytes is shown whole with the overflow view hidden.
                if (Utility.getByteLength(text) < maxCount) {
                    content.setText(text);
                    multiText.setVisibility(View.GONE);
                } else {
                    content.setText(Utility.truncateText(text, 0, maxCount));
                    // Reached only when the byte length is at least maxCount, so equal lengths
                    // skip the overflow view.
                    if (maxCount < Utility.getByteLength(text)) {
                        String subText = Utility.truncateText(text, maxCount + 1, Utility.getByteLength(text));
                        if (!StringUtils.isBlank(subText)) {
                            multiText.setText(subText);
                            multiText.setVisibility(View.VISIBLE);
                        } else {
                            multiText.setVisibility(View.GONE);
                        }
                    } else {
                        multiText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            content.setText(text);
            if (content.getViewTreeObserver() != null) {
                content.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // getLineStart(7) is the start of the eighth line, so the main
                                // view keeps seven lines and the remainder goes to the overflow
                                // view. The byte length of those seven lines is cached as the
                                // per-user count used on later binds.
                                if (content.getLineCount() > 7) {
                                    int lineEndIndex = content.getLayout().getLineStart(7);
                                    String text = content.getText().toString();
                                    CharSequence dd = text.substring(0, lineEndIndex);
                                    content.setText(dd);
                                    int lenght = Utility.getByteLength(content.getText());
                                    UserPrefsCache.saveSiteCharSingleLineCount(getActivity(), getCurrentUserId(), lenght);
                                    if (lineEndIndex < text.length()) {
                                        String rest = text.substring(lineEndIndex);
                                        if (!StringUtils.isBlank(rest)) {
                                            multiText.setText(rest);
                                            multiText.setVisibility(View.VISIBLE);
                                        } else {
                                            multiText.setVisibility(View.GONE);
                                        }
                                    } else {
                                        multiText.setVisibility(View.GONE);
                                    }
                                } else if (multiText != null) {
                                    multiText.setVisibility(View.GONE);
                                }
                                // Removed after the first pass so the listener does not run again
                                // when setText above triggers another layout.
                                content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                );
            }
        }
    }

    /**
     * Shows the last image attachment, with relative remote paths turned into full URLs. A message
     * with no images, or a null last entry, hides the icon and leaves the footer untouched. With
     * an image and a status "1" message, the footer is shown and scroll hiding is switched on.
     */
    private void bindStyleIcon(MessageDetail detail) {
        ImageView styleIcon = (ImageView) headerView.findViewById(R.id.style_icon);
        List<ContentQueries.Attachment> list = detail.getImages();
        if (list == null || list.isEmpty()) {
            styleIcon.setVisibility(View.GONE);
        } else {
            ContentQueries.Attachment attachment = list.get(list.size() - 1);
            if (attachment == null) {
                styleIcon.setVisibility(View.GONE);
                return;
            }

            String url = attachment.getRemoteUri();
            if (!StringUtils.isBlank(url)) {
                url = UrlHelper.ApiUrls.getFullUrl(url);
            }
            styleIcon.setVisibility(View.VISIBLE);
            ImageLoaderUtils.displayImageWithoutOptions(styleIcon, url);
            if (messageDetail != null && "1".equals(messageDetail.getStatus())) {
                if (footerContainer != null) {
                    footerContainer.setVisibility(View.VISIBLE);
                    scrollHideEnabled = true;
                }
            }
        }
    }

    /**
     * Only search type 7 gets the pinned header. The header and the spacer are both added as
     * non-selectable rows. headerView is assigned before bindHeader because bindHeader returns at
     * once while it is null.
     */
    @Override
    protected void initListHeaders() {
        SearchOptions params = options;
        int type = params != null ? params.getType() : 0;
        if (7 == type) {
            parentId = options.getParentId();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.site_messsage_header_view, getListView(), false);
            getListView().addHeaderView(v, getListView(), false);

            View vdivider = new View(getActivity());
            int height = getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height);
            vdivider.setMinimumHeight(height);
            getListView().addHeaderView(vdivider, null, false);

            headerView = v;
            bindHeader();
        }
    }

    @Override
    protected boolean hasCustomHeader() {
        return true;
    }

    @Override
    protected boolean isShowGroupName() {
        return false;
    }

    /**
     * The receivers view is hidden both for the empty state and after each load; a null view is
     * ignored.
     */
    @Override
    protected void setupEmptyView(View receivers) {
        if (receivers == null) {
            return;
        }

        receivers.setVisibility(View.GONE);
    }

    @Override
    protected void onListLoaded(ArrayList<MessageDetail> list, View receivers) {
        if (receivers == null) {
            return;
        }

        receivers.setVisibility(View.GONE);

    }

    /**
     * Both the newer and the older page requests carry the same group filter, which is null or
     * empty when no specific groups are chosen.
     */
    @Override
    protected void fillNewerOptions(GetMessageListOptions gmlo) {
        super.fillNewerOptions(gmlo);
        gmlo.setGroupIds(selectedGroupNumbers);
    }

    @Override
    protected void fillOlderOptions(GetMessageListOptions gmlo) {
        super.fillOlderOptions(gmlo);
        gmlo.setGroupIds(selectedGroupNumbers);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Request id 1034 is the parent message fetch started in bindHeader. Only a code 1 reply
        // rebinds the header; failures are ignored silently.
        if (requestId != 1034) {
            super.handleResponse(response);
        } else {
            MessageResp resp = (MessageResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                bindHeader();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (footerContainer == null) {
            return;
        }
        if (messageDetail != null && "1".equals(messageDetail.getStatus())) {
            footerContainer.setVisibility(View.VISIBLE);
            scrollHideEnabled = true;
        }
    }

    /**
     * For request code 36865 the list is simply refreshed. For 36965 the "text" extra is parsed as
     * a GroupResp; a blank or unparsable value returns without refreshing. Non-OK results, a null
     * intent and unknown codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String json = null;
        switch (requestCode) {
            case 36865:
                break;
            case 36965:
                json = data.getStringExtra("text");
                if (StringUtils.isBlank(json)) {
                    return;
                }
                GroupResp resp = GroupResp.fromJson(json);
                if (resp == null) {
                    return;
                }

                selectedGroups = resp.getGroups();
                selectAll = data.getBooleanExtra("select_all", false);
                if (selectAll) {
                    if (selectedGroupNumbers != null) {
                        selectedGroupNumbers.clear();
                    }
                } else {
                    // Groups whose type is "3" or "4" are left out of the filter. If the result
                    // has no groups, the previous numbers are kept.
                    if (selectedGroups != null && !selectedGroups.isEmpty()) {
                        if (selectedGroupNumbers == null) {
                            selectedGroupNumbers = new ArrayList<>();
                        }
                        selectedGroupNumbers.clear();
                        for (GroupInfo info : selectedGroups) {
                            String type = info.getType();
                            if (!"3".equals(type) && !"4".equals(type)) {
                                selectedGroupNumbers.add(info.getGroupId());
                            }
                        }
                    }
                }

                // Joins the ids with commas and drops the trailing one, so ["a", "b"] becomes
                // "a,b"; an empty or null list gives an empty tip.
                if (selectedGroupNumbers != null && !selectedGroupNumbers.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String gn : selectedGroupNumbers) {
                        sb.append(gn).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    options.setTipText(sb.toString());
                } else {
                    options.setTipText("");
                }
                // Cached rows are deleted so that the refresh below reloads them under the new
                // filter.
                getActivity().getContentResolver().delete(getContentUri(), null, null);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        refresh();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        switch (id) {
            case R.id.new_msg:
                if (messageDetail == null) {
                    return;
                }
                // Opens the publisher linked to the pinned message's id, so this does nothing
                // until bindHeader has found the message.
                intent = NormalActivity.createPublishIntent(getActivity(), groupId, groupNumber,
                        groupName, groupType, messageDetail.getMsgId(), "1171");
                startActivityForResult(intent, 36865);
                break;
            case R.id.title_right_btn:
                if (options == null) {
                    return;
                }
                ArrayList<String> ids = null;
                // Passes the current selection, with duplicate group ids dropped, so the filter
                // screen opens with them checked; null when nothing has been chosen yet.
                if (selectedGroups != null) {
                    ids = new ArrayList<>();
                    for (GroupInfo info : selectedGroups) {
                        String id1 = info.getGroupId();
                        if (ids.contains(id1)) {
                            continue;
                        }
                        ids.add(id1);
                    }
                }
                intent = SelectNoticeGroup.createIntent(getActivity(),
                        options.getOrgId(), options.getClassId(), options.getMessageType(), ids, selectAll);
                SelectNoticeGroup.setHeaderView(intent, true);
                SelectNoticeGroup.setTitle(intent, getString(R.string.filter_site_rang_title));
                SelectNoticeGroup.setExToast(intent, getString(R.string.please_select_filter_site_rang));
                startActivityForResult(intent, 36965);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The id is read before the base call, and load-more is switched on for loader 1 only when
        // it produced at least one item.
        int loaderId = loader.getId();
        super.onLoadFinished(loader, data);
        if (loaderId == 1) {
            refreshListView.setCanLoadMore(items != null && !items.isEmpty());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Rows moving up, so a larger first visible index, hide the footer; a smaller index shows
        // it again at full opacity. An equal index changes nothing.
        if (scrollHideEnabled) {
            if (firstVisibleItem > lastFirstVisibleItem) {
                if (footerContainer != null) {
                    footerContainer.clearAnimation();
                    footerContainer.setVisibility(View.GONE);
                }
            } else if (firstVisibleItem < lastFirstVisibleItem) {
                if (footerContainer != null) {
                    footerContainer.clearAnimation();
                    footerContainer.setAlpha(1.0f);
                    footerContainer.setVisibility(View.VISIBLE);
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
        }
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view, R.string.filter_site_title, this);
        ViewUtil.hideIfVisible(vcTipView);
    }
}
