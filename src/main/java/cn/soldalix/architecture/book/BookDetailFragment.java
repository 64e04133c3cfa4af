/*
 * Shows one book report table in a spreadsheet, either embedded as a tab page or as a standalone
 * screen. lazyLoad turns the JSON query text into a parameter map and requests the table with type
 * code "1150". The reply with request id 10515 is kept in bookDetail and drawn; other replies go
 * to the parent class. Tapping a row whose data carries params opens another standalone copy of
 * this screen for those params, so drill-down can repeat level after level.
 */
package cn.soldalix.architecture.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.AbsSpreadSheetFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.JsonObject;
import com.soldalix.SimpleAutowire;

import java.util.Map;

@FragmentName("BookDetailFragment")
public class BookDetailFragment extends AbsSpreadSheetFragment {

    /**
     * Title for the standalone screen; when it is empty, the fixed book-reading string resource is
     * used instead.
     */
    @SimpleAutowire("title")
    String title;

    /**
     * Query parameters as JSON object text, read from the "queryType" argument; empty text means
     * lazyLoad sends no request.
     */
    @SimpleAutowire("queryType")
    String json;

    /**
     * Bound to the "book_id" argument and false when that is absent, as with newInstance, so the
     * page hides the title bar as an embedded page.
     */
    @SimpleAutowire("book_id")
    boolean single;

    /**
     * Table from the last 10515 reply; it stays null until then, and onItemSelected ignores taps
     * while it is null.
     */
    private ReportResp.TableData bookDetail;

    public static Intent newIntent(Context context, String params, boolean forwardSingle) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BookDetailFragment.class);
        ArgumentInjector.injectIntent(intent, BookDetailFragment.class, params, forwardSingle);
        return intent;
    }


    /**
     * Builds the embedded form used as a tab page; only "queryType" is set, so single keeps its
     * default of false.
     */
    public static BookDetailFragment newInstance(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("queryType", json);
        BookDetailFragment fragment = new BookDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onItemSelected(int row, Object data) {
        super.onItemSelected(row, data);
        // Rows are expected to be TableRow2; a row without params, or a tap before any table has
        // loaded, does nothing.
        ReportResp.TableData.TableRow2 data2= ((ReportResp.TableData.TableRow2) data);
        if (data2 == null || bookDetail == null) {
            return;
        }
        JsonObject jsonObject = data2.getParams();
        if (jsonObject == null) {
            return;
        }
        openBookDetail(getActivity(), jsonObject, true,data2);
    }

    protected void openBookDetail(Context context, JsonObject jsonObject, boolean forwardSingle, ReportResp.TableData.TableRow2 rowData) {
        // Starts a new standalone screen, passing the row params as JSON text with the standalone
        // flag set.
        startActivity(BookDetailFragment.newIntent(getActivity(), jsonObject.toString(), true));
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request 10515 carries the book table; every other id keeps the parent's handling.
        if (response.getRequestInfo().getRequestId() != 10515) {
            super.handleResponse(response);
        } else {
            bookDetail = ((ReportResp) response.getData()).getTable();
            showSheetData(bookDetail);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Embedded pages hide the title bar; a standalone screen sets its title and marks itself
        // visible to the user.
        if (!single) {
            Utility.hideTitleBar(view, getActivity());
        } else {
            if (StringUtils.isEmpty(title)) {
                UIAction.setTitleRes(this, R.string.book_read_track);
            } else {
                UIAction.setTitleText(this, title);
            }
            setUserVisibleHint(true);
        }
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }


    @Override
    protected void lazyLoad() {
        ensureHandler();
        SummaryLogic summaryLogic = new SummaryLogic(getActivity().getApplicationContext());

        // Utility.jsonToMap flattens the stored JSON into string pairs that are sent as request
        // parameters.
        if (StringUtils.isNotEmpty(json)) {
            Map<String, String> params = Utility.jsonToMap(json);

            summaryLogic.loadBookTableDetails(getCurrentUserId(), checkLazyLoad(), params,
                    new WeakRefResponseListener(this));

        }
    }

    /**
     * Type code sent with the table request; subclasses may override it.
     */
    protected String checkLazyLoad() {
        return "1150";
    }


}
