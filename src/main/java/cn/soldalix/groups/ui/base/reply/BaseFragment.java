/*
 * Paged list of replies, each row showing author, date, like state, text and an image grid. The
 * page field is the only paging state. The first request is made in onActivityCreated, and every
 * load-more call requests getPage() again, so subclasses must advance the page with setPage inside
 * requestPage. Taps on a row's like button go to onLikeClicked, and taps on an image open the
 * image viewer. onViewCreated adds a fixed gap above each row and hooks load-more to the list.
 */
package cn.soldalix.groups.ui.base.reply;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.ninegrid.NineGridLayout;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment<T extends Reply> extends BaseListFragment<T>
        implements BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Starts at 0, so the first request is requestPage(0); only setPage or a direct write changes
     * it.
     */
    public int page = 0;

    public abstract void requestPage(int page);

    public abstract void onLikeClicked(int position);

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.ai_english_article_notes_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, T item) {
        super.convertItem(helper, item);
        String title = item.getTitle();
        // setGone receives whether the title is non-empty, so the title view's visibility follows
        // its text; nullToEmpty keeps setText from getting null.
        helper.setGone(R.id.title, StringUtil.isNotEmpty(title));
        helper.setText(R.id.title, StringUtil.nullToEmpty(title));
        helper.setText(R.id.user_name, item.getFromUserName());
        //时间
        helper.setText(R.id.date, TimeFormatUtil.formatMonthDayWeek(
                getActivity(), TimeFormatUtil.parseGmtTime(getActivity(), item.getCreateTime())));

        // A missing praise count is shown as 0: null gives "0" and 12 gives "12".
        Integer count = item.getPraiseCount();
        helper.setText(R.id.like_count, String.valueOf(count == null ? 0 : count));
        helper.setText(R.id.content, StringUtil.nullToEmpty(item.getContent()));
        helper.setGone(R.id.content, StringUtil.isNotEmpty(item.getContent()));
        ImageLoaderUtils.displayAvatar((ImageView) helper.getView(R.id.user_avatar), item.getFromUserAvatar());
        final ImageButton likeButton = (ImageButton) helper.getView(R.id.like);
        // Liked only when getIsPraise equals the ENABLED flag; the selected state and the count
        // colour both follow that one value.
        final boolean liked = Constants.ToggleFlag.ENABLED.equals(item.getIsPraise());
        likeButton.setSelected(liked);
        helper.setTextColor(R.id.like_count, getResources().getColor(liked ? R.color.model_essay_tag_select_color : R.color.bg_praxis_item_color));
        // Registers the like button as a child-click view, so taps reach onItemChildClick, which
        // calls onLikeClicked with the row position.
        helper.addOnClickListener(R.id.like);

        NineGridLayout images = (NineGridLayout) helper.getView(R.id.images);
        List<Media> media = item.getMedias();
        helper.setGone(R.id.images, Utility.isNotEmpty(media));
        // Every grid shares the single itemClickListener field declared below.
        images.setItemClickListener(itemClickListener);
        images.setMedia(media);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the stored page once the activity exists.
        requestPage(getPage());
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        int viewId = view.getId();
        if (viewId == R.id.like) {
            onLikeClicked(position);
        } else {
            super.onItemChildClick(adapter, view, position);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
    }

    /**
     * Final, so load-more always goes through requestPage with the stored page; if requestPage
     * never calls setPage, the same page is fetched again.
     */
    @Override
    public final void onLoadMoreRequested() {
        requestPage(getPage());
    }


    /**
     * Opens the image viewer on the tapped index of the grid's images, with saving enabled.
     */
    public NineGridLayout.OnItemClickListener itemClickListener = new NineGridLayout.OnItemClickListener() {
        @Override
        public void onItemClick(int position, ArrayList<ViewImage> viewImages) {
            Intent intent = ViewImages.newIntentForImages(getActivity(), viewImages, position);
            ViewImages.putSaveEnabled(intent, true);
            startActivity(intent);
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //recyclerView,item之间的距离
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // 15dp is converted to pixels once, when the decoration is created.
            int space = KeyboardUtils.dp2px(getActivity(), 15.0F);

            @Override
            public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
                // Position is ignored, so every item gets the gap on top only, while left, right
                // and bottom stay 0.
                outRect.set(0, space, 0, 0);
            }
        });

        // Ties load-more to this recycler view, so scrolling to the end calls onLoadMoreRequested.
        getAdapter().setOnLoadMoreListener(this, recyclerView);
        getAdapter().openLoadAnimation();
    }
}
