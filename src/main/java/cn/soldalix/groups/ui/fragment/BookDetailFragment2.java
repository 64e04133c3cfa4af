/*
 * Shows one book's details, parsed from a JSON argument, in a list header, with a footer entry
 * whose label and target depend on whether the book has comment messages. onCreate reads the group
 * fields, the book JSON and an optional message type from the arguments. onActivityCreated parses
 * the JSON, finishes the screen if it is blank or has no id, and fills the header. Each onResume
 * clears the rows under the content URI and requests the book's messages again; both the server
 * response and the loader then set the footer label. The right title button starts a publish
 * screen for a result, and a successful result is passed back before this screen finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

@FragmentName("BookDetailFragment")
public class BookDetailFragment2 extends SearchMessageFragment implements View.OnClickListener {
    /**
     * Request code for the publish screen started from the right title button; onActivityResult
     * acts only on this code with RESULT_OK.
     */
    private static final int REQUEST_PUBLISH_READ_TASK = 49152;

    /**
     * Filled in onActivityCreated from the parsed book id and used by the message request and by
     * every intent built in onClick; it is null before that.
     */
    private String bookId;
    private ScaleFixedImageView coverImageView;
    private TextView bookNameView;
    private TextView bookAuthorView;
    private TextView pageCountView;
    private TextView publishHouseView;
    private TextView publishDateView;
    private TextView bookInfoView;
    /**
     * Raw book JSON from the "text" argument; it is parsed once and also passed unchanged to the
     * publish intent.
     */
    private String bookJson;
    /**
     * Footer label that switches between the publish-comment string and the view-more string as
     * messages appear or disappear.
     */
    private TextView commentTitleView;
    /**
     * Comes from the "message_type" argument; a non-blank value is what adds the right title
     * button in onViewCreated.
     */
    private String messageType11;

    // Adds the footer entry that opens or publishes the book's comments.
    private void unregisterReceivers() {
        final ListView listView = getListView();
        // Inflated with the list as parent but not attached, so it gets the list's layout params;
        // addFooterView below is what adds it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item_key_a, listView, false);
        commentTitleView = (TextView) view.findViewById(R.id.key);
        commentTitleView.setText(R.string.publish_book_comment_title);
        view.findViewById(R.id.item).setOnClickListener(this);
        // Added as not selectable, so taps are handled by the click listener on R.id.item and
        // reach onClick.
        listView.addFooterView(view, listView, false);
    }

    private MessageManager bookLogic;

    /**
     * Created on first use from the application context rather than the activity, and then reused
     * for every request.
     */
    private MessageManager getMessageLogic() {
        if (bookLogic == null) {
            bookLogic = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        return bookLogic;
    }

    // Requests the messages of this book from the server.
    private void registerReceivers2() {
        ensureHandler();
        MessageManager logic = getMessageLogic();
        // Each call takes a new requestSerial value. The answer comes back through handleResponse.
        logic.getHotBookComment2(groupNumber, getCurrentUserId(), requestSerial++, getListType(), getContentUri(), bookId,
                new WeakRefResponseListener(this));
    }

    @Override
    protected void initHeaderView() {
        // The header is built before the footer; both must exist before onActivityCreated fills
        // the header and before any response sets the footer label.
        mapSearchType();
        unregisterReceivers();
    }

    /**
     * Left empty, so no further page is requested for this list.
     */
    @Override
    protected void loadMoreMessages() {
    }

    /**
     * Deletes every row under the content URI before requesting, so the list is rebuilt from the
     * new answer instead of adding to old rows.
     */
    protected void reloadData2() {
        getActivity().getContentResolver().delete(getContentUri(), null, null);
        registerReceivers2();
    }

    protected void onBookChanged(String bookId, String bookName, String bookAuthor, String house, String date, String count, String txt) {
    }

    @Override
    protected void adjustNotchMargin() {
    }

    // Inflates the header showing the book's details.
    private void mapSearchType() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.book_detail_header, getListView(), false);
        coverImageView = (ScaleFixedImageView) view.findViewById(R.id.icon);
        // Cover height is scaled by the ratio that the application instance holds.
        coverImageView.setHeightScale(MGApp.getInstance().getCacheRatio());
        bookNameView = (TextView) view.findViewById(R.id.book_name);
        bookAuthorView = (TextView) view.findViewById(R.id.book_author);
        publishHouseView = (TextView) view.findViewById(R.id.book_publish_house);
        publishDateView = (TextView) view.findViewById(R.id.book_publish_date);
        pageCountView = (TextView) view.findViewById(R.id.book_page_count);
        bookInfoView = (TextView) view.findViewById(R.id.book_info);
        // Header added as not selectable, like the footer.
        getListView().addHeaderView(view, getListView(), false);
    }

    /**
     * Ignores the items and only hides the bottom layout, so no empty state is shown below the
     * book.
     */
    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> items, View bottomLayout) {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponse(Response response) {
        // A response can arrive after the fragment is detached; without this check getString and
        // the views below would be used on a gone fragment.
        if (!isAdded()) {
            return;
        }

        // Only responses with this request id touch the loader and the footer label; every
        // response still reaches the superclass at the end.
        if (response.getRequestInfo().getRequestId() == 1024) {
            if (commentLoader != null){
                // Tells the loader that the content URI changed, so it reloads the rows the
                // request stored.
                commentLoader.onContentChanged();
            }
            MessageResp resp = (MessageResp) response.getData();
            if (resp != null) {
                List<Message> messages = resp.getMessages();
                // An empty message list gives the publish label, and a list with at least one
                // message gives the view-more label.
                commentTitleView.setText(Utility.isEmpty(messages) ? R.string.publish_book_comment_title : R.string.view_more_book_comment);
            }
        }
        super.handleResponse(response);
    }

    private MessageListLoader2.LastCountMessageListLoader commentLoader;

    /**
     * The loader reads the same content URI that reloadData2 clears, and it is kept in
     * commentLoader so handleResponse can signal a change; all three callbacks go to this
     * fragment.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        commentLoader = new MessageListLoader2.LastCountMessageListLoader(getActivity(), groupId, groupNumber, getCurrentUserId(),
                false, true, false, false, getContentUri());
        commentLoader.setLoadAll(canLoadLocal());
        commentLoader.setResultCallback(this);
        commentLoader.setProgressCallback(this);
        commentLoader.setErrorCallback(this);
        commentLoader.setGroupMode(groupMode);
        commentLoader.setLastCountOrder(true);
        return commentLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int loaderId = loader.getId();
        super.onLoadFinished(loader,data);
        // Only loader id 1 updates the label, which follows messageItems as it stands after the
        // superclass has handled the load.
        if (loaderId == 1){
            if (messageItems != null && !messageItems.isEmpty()){
                commentTitleView.setText(R.string.view_more_book_comment);
            }else {
                commentTitleView.setText(R.string.publish_book_comment_title);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without book JSON there is nothing to show, so the screen closes before any view is
        // filled.
        if (StringUtils.isBlank(bookJson)) {
            finishCurrent();
            return;
        }
        BookData.Book bookInfo = BookData.Book.parseJson(bookJson);
        // A failed parse or a book without an id also closes the screen, since bookId is needed
        // for the request and the intents.
        if (bookInfo == null || bookInfo.getId() == null) {
            finishCurrent();
            return;
        }
        this.bookInfo = bookInfo;
        // The id is stored as text, e.g. an id of 42 becomes "42".
        this.bookId = String.valueOf(bookInfo.getId());
        ImageLoaderUtils.displayReadCover(coverImageView, bookInfo.getLogo());
        if (!StringUtils.isBlank(this.bookInfo.getBookName())) {
            bookNameView.setText(getString(R.string.book_name_fmt, bookInfo.getBookName()));
            bookNameView.setVisibility(View.VISIBLE);
        }else {
            bookNameView.setVisibility(View.GONE);
        }
        bookAuthorView.setText(getString(R.string.book_author_fmt, StringUtils.orEmpty(bookInfo.getAuthor())));
        // A missing page count is shown as 0.
        pageCountView.setText(getString(R.string.book_total_page_fmt, bookInfo.getPageCount() == null ? 0 : bookInfo.getPageCount()));
        publishHouseView.setText(getString(R.string.book_publish_house_fmt, StringUtils.orEmpty(bookInfo.getBookConcern())));
        publishDateView.setText(getString(R.string.book_publish_date_fmt, StringUtils.orEmpty(bookInfo.getPublishingYear())));
        // A blank description hides the view instead of leaving an empty line.
        if (StringUtils.isBlank(bookInfo.getDescription())) {
            bookInfoView.setVisibility(View.GONE);
        } else {
            bookInfoView.setText(StringUtils.orEmpty(bookInfo.getDescription()));
            bookInfoView.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            adapter.setSimpleMode(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Any result other than RESULT_OK goes to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch(requestCode) {
            case REQUEST_PUBLISH_READ_TASK:
                // A successful publish hands its data back to the caller and closes this screen.
                setResultAndFinish(data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Set only after a successful parse in onActivityCreated; the footer click reads its book
     * name.
     */
    private BookData.Book bookInfo;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.title_left_img_btn == id) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            Intent intent = NormalActivity.getPublishReadTaskIntent(getActivity(), this.groupId, this.groupNumber, this.groupName, this.groupType, bookId, messageType11, bookJson);
            startActivityForResult(intent, REQUEST_PUBLISH_READ_TASK);
        } else if (R.id.item == id) {
            // With no messages the footer opens the publish-comment screen; with one or more it
            // opens the comment list for this book.
            startActivity(messageItems == null || messageItems.isEmpty()
                    ? NormalActivity.getPublishBookCommentIntent(getActivity(), bookId, bookInfo.getBookName(), groupId, groupNumber, groupName, groupType)
                    : NormalActivity.getBookCommentListIntent(getActivity(), groupId, groupNumber, groupName, groupType, bookId, bookInfo.getBookName()));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // All values come from the fragment arguments, which must be present.
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        bookJson = args.getString("text");
        messageType11 = args.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.book_detail_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // The right title button is added only when a message type was passed.
        if (!StringUtils.isBlank(messageType11)) {
            UIAction.setRightTitleButton(view, R.string.publish_read_task, this);
            ViewUtil.hideIfVisible(rightBtn);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the publish or comment screens refreshes the
        // footer label.
        reloadData2();
    }

    /**
     * Left empty, so taps on list rows do nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
