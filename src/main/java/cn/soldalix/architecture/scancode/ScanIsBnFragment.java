/*
 * Uses the ScanCaptureFragment base to scan a code, then looks up the scanned text as a book.
 * handleScanResult keeps the text, shows a loading dialog and requests the book detail.
 * handleResponse then closes the page on any failure. On success it stamps the scanned text as the
 * ISBN and opens the book-info screen with the group fields, closing itself.
 */
package cn.soldalix.architecture.scancode;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

/**
 * 扫描ISBN信息
 */
@FragmentName("ScanIsBnFragment")
public class ScanIsBnFragment extends ScanCaptureFragment {

    /**
     * Read from the "group_id" argument. groupNumber, groupName and messageType come from the base
     * class and are forwarded alongside it.
     */
    protected String mGroupId;
    /**
     * The scanned text, kept until the detail reply arrives. It is overwritten on every scan, so
     * the ISBN set is always that of the latest scan.
     */
    private String mPendingText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mGroupId = bundle.getString("group_id");
    }

    @Override
    protected String getScanTipText() {
        // Empty tip and scan texts leave those labels blank on the capture screen.
        return "";
    }

    @Override
    protected String getScanText() {
        return "";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_isbn_code;
    }

    @Override
    protected int getTitleResId() {
        // A messageType equal to "115006" selects the warehousing title. Any other value,
        // including null, selects the book title, because equals is called on the literal.
        if ("115006".equals(messageType)) {
            return R.string.warehousing_title;
        } else {
            return R.string.alms_book_title;
        }
    }

    @Override
    protected void handleScanResult(final String text) {
        mPendingText = text;
        showLoadingWithId(R.string.loading_data, false);
        ensureHandler();
        BookManager logic = new BookManager(getActivity().getApplicationContext());
        logic.loadBookDetail(text, new WeakRefResponseListener(this));

    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            case 7944:

                // Closes the loading dialog opened in handleScanResult before either branch runs.
                dismissProgress();

                BookData book = (BookData) response.getData();
                // Any failure closes the scanner instead of letting the user scan again.
                if (book == null || book.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    finishCurrent();
                    return;
                }

                BookData.Book bookInfo = book.getBook();
                if (bookInfo == null) {
                    finishCurrent();
                    return;
                }

                // The ISBN stored on the book is the scanned text, not a value taken from the
                // reply.
                bookInfo.setIsbn(mPendingText);

                Intent intent = NormalActivity.newScanBookInfoIntent(getActivity(), bookInfo.toJsonString(), mGroupId, groupNumber, groupName,
                        messageType);
                startActivityAndFinish(intent);

                break;

            default:
                super.handleResponse(response);
                break;

        }
    }

}
