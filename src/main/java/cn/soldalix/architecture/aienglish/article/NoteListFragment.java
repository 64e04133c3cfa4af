/*
 * Lists the notes for one article page by page, with a text input as the list header for writing a
 * new note and a like button on each item. onActivityCreated creates the API manager, adds the
 * header and loads the first page. onLoadMoreRequested then asks for currentPage plus one, and
 * handleResponse appends each page, updates currentPage and ends paging when there is no next
 * page. A submitted note is inserted at the top. A like updates the item at once and its reply is
 * ignored.
 */
package cn.soldalix.architecture.aienglish.article;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AiEnglishManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.ArticleComment;
import cn.soldalix.groups.logic.transport.data.ArticleResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.LikePopup;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.ui.base.TitleBarFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

@FragmentName("NoteListFragment")
public class NoteListFragment extends BaseListFragment<ArticleComment> implements BaseQuickAdapter.RequestLoadMoreListener {

    @SimpleAutowire("id")
    public Long mArticleId;

    @SimpleAutowire("userId")
    public String mStudentId;

    private AiEnglishManager noteApi;

    /**
     * Passes the group number, article id and student id in that order to ArgumentInjector.
     */
    public static Intent newIntent(Context context, String groupNumber, long articleId, String studentId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, NoteListFragment.class);
        ArgumentInjector.injectIntent(intent, NoteListFragment.class, groupNumber, articleId, studentId);
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        noteApi = new AiEnglishManager(getActivity().getApplicationContext());
        setTitleText(R.string.note_title);

        // Inflated against recyclerView without attaching, so the parent's layout params apply.
        // Adding it as a header shifts adapter positions by the header count, which toggleLike
        // accounts for.
        headerInput = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.note_list_header_view, recyclerView, false);
        getAdapter().addHeaderView(headerInput);
        // Runs after the header is added, so loaded notes appear below the input.
        loadNotes(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        int padding = KeyboardUtils.dpToPx(getActivity(), 15.0F);
        recyclerView.setPadding(padding, 0, padding, 0);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Every item, the header included, gets a 15 dp gap above it, and the list is padded
            // 15 dp on each side.
            int spacing = KeyboardUtils.dpToPx(getActivity(), 15.0F);

            @Override
            public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
                outRect.set(0, spacing, 0, 0);
            }
        });
        getAdapter().setOnLoadMoreListener(this, recyclerView);
        getAdapter().openLoadAnimation();
    }

    /**
     * A first load always asks for page 1. Later loads ask for currentPage plus one: after a reply
     * that reports currentPage 2, the next request is for page 3.
     */
    public void loadNotes(boolean first) {
        int page = first ? 0 : currentPage;
        page ++;
        noteApi.getNoteList(mArticleId, mStudentId, page, new WeakRefResponseListener(this));
    }

    @Override
    public void onLoadMoreRequested() {
        loadNotes(false);
    }

    /**
     * Updated only from replies that carry a non-empty page, so an empty page leaves the next
     * request unchanged.
     */
    private int currentPage = 1;
    private boolean hasNextPage;

    /**
     * @return 返回子列表项布局ID
     */
    @Override
    protected int getItemLayout() {
        return R.layout.ai_english_article_notes_item;
    }

    /**
     * 刷新列表项视图内容
     *
     * @param holder 列表项视图持有者
     * @param item   数据对象
     */
    @Override
    public void convertItem(BaseRVHolderWrapper holder, ArticleComment item) {
        super.convertItem(holder, item);
        holder.setText(R.id.user_name, item.userName);
        // The create time is parsed as GMT and then shown relative to now.
        holder.setText(R.id.date, TimeFormatUtil.formatRelativeDateTime(getActivity(), TimeFormatUtil.parseGmtTime(getActivity(), item.getCreateTime()).getTime()));
        holder.setText(R.id.like_count, String.valueOf(item.likeCount));
        holder.setText(R.id.content, item.content);

        ImageView view = holder.getView(R.id.user_avatar);
        ImageLoaderUtils.displayAvatar(view, item.avatar);

        ImageButton likeButton = holder.getView(R.id.like);
        likeButton.setSelected(item.isLiked());
        // The count color follows the liked state, so it changes along with the button's selected
        // state.
        holder.setTextColor(R.id.like_count, getResources().getColor(item.isLiked() ? R.color.model_essay_tag_select_color : R.color.bg_praxis_item_color));

        // Routes taps on the like button to onItemChildClick.
        holder.addOnClickListener(R.id.like);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        ArticleResp resp = (ArticleResp) response.getData();
        BaseQuickAdapter adapter = getAdapter();
        switch (request.getRequestId()) {
            // 笔记列表
            case 15617: {
                // Called on every reply, failures included, so the load-more footer stops
                // spinning.
                adapter.loadMoreComplete();
                if (resp != null && resp.getCode() == 1) {
                    List<ArticleComment> list = resp.notes;
                    if (Utility.isNotEmpty(list)) {
                        adapter.addData(list);
                        currentPage = resp.currentPage;
                    }
                    // loadMoreEnd stops the adapter from asking for further pages.
                    hasNextPage = resp.hasNextPage == Constants.ToggleFlag.ENABLED.intValue();
                    if (!hasNextPage) {
                        adapter.loadMoreEnd();
                    }
                }
                break;
            }
            // 提交笔记
            case 15619: {
                // Note submission reply. The input is cleared and the returned note is put at data
                // index 0, which sits just below the header.
                dismissProgress();
                if (resp != null && resp.getCode() == 1) {
                    headerInput.setText("");
                    ArticleComment note = resp.note;
                    if (note != null) {
                        adapter.addData(0, note);
                    }
                }
                break;
            }
            // 点赞笔记，结果无需处理
            case 15618: {
                // The like state and count were already changed locally in toggleLike.
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    private EditText headerInput;

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemChildClick(adapter, view, position);
        ArticleComment item = (ArticleComment) adapter.getItem(position);
        if (R.id.like == view.getId()) {
            toggleLike(view, item, position);
        }
    }

    private LikePopup likeAnimator;

    /**
     * like is set to the opposite of isLiked(), and the count and button state are then derived
     * from isLiked() again. For an unliked note with 5 likes, that gives like "1", a count of 6
     * and the popup. The request is sent before the count changes and is not awaited.
     */
    private void toggleLike(View view, ArticleComment item, int position) {
        ArticleResp noteResp = new ArticleResp();
        noteResp.note = item;
        item.like = item.isLiked() ? "0" : "1";
        noteApi.likeNode(noteResp, new WeakRefResponseListener(this));
        item.likeCount = item.isLiked() ? (item.likeCount + 1) : (item.likeCount - 1);
        if (item.isLiked()) {
            view.setSelected(true);
            if (likeAnimator == null) {
                likeAnimator = new LikePopup(getActivity());
            }
            likeAnimator.show(getView(), view);
        } else {
            view.setSelected(false);
        }

        BaseQuickAdapter adapter = getAdapter();
        // position is a data index, so the header count is added to reach the adapter row.
        adapter.notifyItemChanged(adapter.getHeaderLayoutCount() + position);
    }

    @Override
    protected void onRightImageClicked(View view, int id) {
        super.onRightImageClicked(view, id);
        // An empty input only shows a toast. Otherwise the note is sent and the progress is
        // dismissed by reply 15619.
        String content = headerInput.getText().toString();
        if (StringUtils.isNotEmpty(content)) {
            submitNote(content);
        } else {
            showShortToast(R.string.principal_mail_box_content_empty);
        }
    }

    /**
     * The note carries only the user, the article and the text. The server's copy, returned in the
     * reply, is the one added to the list.
     */
    private void submitNote(String content) {
        ArticleComment note = new ArticleComment();
        note.userId = mStudentId;
        note.articleId = mArticleId;
        note.content = content;
        ArticleResp noteResp = new ArticleResp();
        noteResp.note = note;
        noteApi.submitNode(noteResp, new WeakRefResponseListener(this));
        showLoadingWithId(R.string.submitting_data, true);
    }
}
