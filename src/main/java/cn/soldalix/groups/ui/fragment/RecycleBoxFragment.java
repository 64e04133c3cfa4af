/*
 * Shows the user's recycle box as a paged list of files and opens a tapped file in a viewer chosen
 * by its type. onActivityCreated resets page to 0 and requests data through MessageManager. Each
 * response with request id 1099 updates hasMore and page, fills the adapter, and keeps or removes
 * the load-more listener. While hasMore is true, that listener calls loadPage again.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.FileListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewFile;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * 回收箱
 */


@FragmentName("RecycleBoxFragment")
public class RecycleBoxFragment extends KvRecycleViewFragment implements BaseQuickAdapter.RequestLoadMoreListener {

    public static Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, RecycleBoxFragment.class);
    }
    /**
     * Created on first use by getDataLoader.
     */
    private MessageManager dataLoader;
    private boolean hasMore = false;
    /**
     * Page number last reported by the server, or 0 before any response; loadPage sends it
     * unchanged.
     */
    private int page ;

    @Override
    protected int getItemLayout() {
        return R.layout.recycle_box_item;
    }

    /**
     * The second line shows the creation time, followed by the readable size when the item has
     * one.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper holder, Object item) {
        super.convertItem(holder, item);
        FileListResp.FileItem fileItem = (FileListResp.FileItem) item;
        holder.setImageResource(R.id.icon, Utility.getFileTypeIcon(fileItem.getExtension()));
        holder.setText(R.id.title, StringUtils.fromHtml(fileItem.getName()));
        holder.setText(R.id.content, fileItem.getSize()==null ? StringUtils.fromHtml(fileItem.getCreateTime())
                : StringUtils.fromHtml(fileItem.getCreateTime()) + Utility.bytesToSize(fileItem.getSize()));
    }

    @Override
    protected void onRequestResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1099) {
            FileListResp fileListResp = (FileListResp) response.getData();

            if (fileListResp == null || fileListResp.getCode() != 1) {
                handleError(response);
                return;
            }
                String hasNextPageString = fileListResp.getHasNextPage();
                String currentPageString = fileListResp.getCurrentPage();
                // Only "1" means another page exists; an empty or any other value ends paging.
                hasMore = StringUtils.isEmpty(hasNextPageString) ? false : "1".equals(hasNextPageString);
                // For example, previousPage 1 with currentPage "2" appends the data, while
                // currentPage "1" again replaces the list.
                int previousPage = page;
                // An empty currentPage leaves page unchanged, so the data replaces the list; a
                // non-numeric value makes parseInt throw NumberFormatException.
                if (!StringUtils.isEmpty(currentPageString)) {
                    page = Integer.parseInt(currentPageString);
                }

                List<FileListResp.FileItem> dataList = fileListResp.getDatas();
                // A later page is appended; any other response replaces the whole list.
                if (page > previousPage) {
                    getAdapter().addData(dataList);
                } else {
                    getAdapter().setNewData(dataList);
                }

                // only keep listening for load-more while the server reports another page
                if (hasMore) {
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(this, recyclerView);
                } else {
                    getAdapter().loadMoreComplete();
                    getAdapter().setOnLoadMoreListener(null, recyclerView);
                }
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this, R.string.recycle_box);
        getAdapter().setOnLoadMoreListener(this, recyclerView);
        page = 0;
        loadPage();
    }
    private void loadPage() {
        MessageManager loader = getDataLoader();
        loader.getRecycleBoxData2(page, getWeakListener());
    }

    private MessageManager getDataLoader() {
        if (dataLoader == null) {
            dataLoader = MessageManager.getInstance(getAppContext());
        }
        return dataLoader;
    }
    /**
     * Office and text files open as a web page from the server's file view URL, and audio and
     * video play in the video player. Everything else goes to the file viewer with download, which
     * gets size 0 when the item has none.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        FileListResp.FileItem item = (FileListResp.FileItem) adapter.getItem(position);
        if (item == null) {
            return;
        }
        String name = item.getName();
        Intent intent = null;
        String id = item.getFileId();
        item.getType();
        if (Utility.isOfficeOrTextFile(name)) {
            String url = UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", id);
            intent = ViewWebPage.newIntent(getActivity(), name, url);
        } else {
            String mineType = FileUtil.getMimeType(name);
            if (mineType != null && (mineType.startsWith("audio/") || mineType.startsWith("video/"))) {
                String url = UrlHelper.ApiUrls.getFullUrl(id);
                intent = VideoPlayer.newLocalIntent(getActivity(), url, name);
            } else {
                intent = ViewFile.newIntentWithDownload(getActivity(), null, null,
                        UrlHelper.ApiUrls.getFullUrl(id),
                        null, name, item.getSize() == null ? 0L : item.getSize().longValue());
            }
        }
        startActivity(intent);
    }

    /**
     * Ignores load-more requests once the server has reported no next page.
     */
    @Override
    public void onLoadMoreRequested() {
        if (hasMore ){
            loadPage();
        }
    }
}
