/*
 * Lists one group's cards, one row per user, for two message types: "1131" loads a virtual card
 * list, "1243" an answer card list, and any other type sends no request. Typing in the search bar
 * filters the loaded list locally unless the screen was opened for search. An explicit search
 * always asks the server by keyword. Clearing restores the full list, or hands setData2 null when
 * opened for search. Tapping a row opens either a card list screen or a single card screen, and
 * returning from either with RESULT_OK reloads. requestSender is created in onActivityCreated, so
 * loading and server search only work after that.
 */
package cn.soldalix.hardware.terminal.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.VCardsResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@FragmentName("VCardsDetailFragment")
public class VCardsDetailFragment extends KvRecycleViewFragment<VCardsResp.Card>
        implements SearchBar.SearchListener, SearchBar.OnUserSearchListener {

    @SimpleAutowire("group_id")
    private String mGroupId;
    @SimpleAutowire("group_name")
    private String mGroupName;

    @SimpleAutowire("parent_id")
    private String mParentId;

    @SimpleAutowire("message_type")
    private String mMessageType;

    @SimpleAutowire("flag")
    private boolean mIsEvaluationCard;

    @SimpleAutowire("is_from_search")
    private boolean mIsFromSearch;

    private TerminalRequests requestSender;
    private SearchBar searchBar;
    private List<VCardsResp.Card> allCards;
    private List<VCardsResp.Card> searchResults;
    private String keyword;
    private Disposable filterDisposable;

    /**
     * Both replies are handled as card lists in onRequestResponse.
     */
    private void loadData() {
        showLoadingWithId(R.string.loading_data, true);
        ensureHandler();
        if (isCardMessageType()) {
            requestSender.getVCardsDetail(mGroupId, new WeakRefResponseListener(this));
        } else if (isPaymentMessageType()) {
            requestSender.getAnswerCardList(mGroupId, new WeakRefResponseListener(this));
        }
    }

    private boolean isPaymentMessageType() {
        return "1243".equals(mMessageType);
    }

    private boolean isCardMessageType() {
        return "1131".equals(mMessageType);
    }

    /**
     * Same as the full overload with isFromSearch set to false.
     */
    public static void start(Context context, String groupId, String groupName,
                             String messageType,
                             String schoolId,
                             boolean flag) {
        start(context, groupId, groupName, messageType, schoolId, flag, false);
    }

    public static void start(Context context, String groupId, String groupName,
                             String messageType,
                             String schoolId,
                             boolean flag, boolean isFromSearch) {
        Intent intent = TitleBarFragment.newNormalIntent(context, VCardsDetailFragment.class);
        // The values are handed to ArgumentInjector in this order. The activity is started without
        // a request code, so no result returns to the caller.
        ArgumentInjector.injectIntent(intent, VCardsDetailFragment.class, groupId, groupName, messageType, schoolId, flag, isFromSearch);
        context.startActivity(intent);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, VCardsResp.Card item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, StringUtil.nullToEmpty(item.getUserName()));
        // For the virtual card type, one card shows its decimal id, three cards show the count
        // string formatted with 3, and no cards show the item's own decimal id only when
        // mIsEvaluationCard is set. The answer type shows the card id. Other types leave the value
        // view untouched.
        String value = "";
        if (isCardMessageType()) {
            List<VCardsResp.Card> cards = item.getCards();
            if (Utility.isNotEmpty(cards)) {
                int count = cards.size();
                value = count == 1 ? cards.get(0).decimalCardId : getString(R.string.vcard_money_count_fmt, count);
            } else {
                value = mIsEvaluationCard ? StringUtil.nullToEmpty(item.decimalCardId) : "";
            }
        } else if (isPaymentMessageType()) {
            value = StringUtil.nullToEmpty(item.getCardId());
        } else {
            return;
        }
        holder.setText(R.id.value, value);
    }

    @Override
    protected int popFragment() {
        return R.layout.search_recycler_view_layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleText(mGroupName);

        // Only evaluation-card screens get the add button, which opens the card screen with a new
        // card.
        if (mIsEvaluationCard) {
            UIAction.setRightImageButton(view, R.drawable.icon_title_bar_add, this);
        }

        searchBar = view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
        searchBar.setUserSearchListener(this);
    }

    @Override
    public void onSearchCleared(SearchBar bar) {
        setData2(mIsFromSearch ? null : allCards);
    }

    @Override
    public void onSearchTextChanged(SearchBar bar, String content) {
        this.keyword = content;
        // The keyword is stored either way so a later load response can apply it.
        if (!mIsFromSearch) {
            filterCards();
        }
    }

    private void filterCards() {
        if (Utility.isEmpty(allCards)) {
            return;
        }

        // An earlier filter subscription is disposed first so it cannot deliver after this one.
        if (filterDisposable != null && !filterDisposable.isDisposed()) {
            filterDisposable.dispose();
            filterDisposable = null;
        }
        // With no scheduler this runs synchronously. The matches are collected into a new list and
        // stored in searchResults before filterCards returns. Matching is a case-sensitive
        // substring test, so user names "ab", "cab" and "xy" with keyword "ab" keep the first two.
        filterDisposable = Observable.fromIterable(allCards)
                .filter(new Predicate<VCardsResp.Card>() {
                    @Override
                    public boolean test(VCardsResp.Card card) {
                        // Cards without a user name never match. Requires a keyword. Callers only
                        // run this with a keyword set.
                        return card.getUserName() != null && card.getUserName().contains(keyword);
                    }
                }).collect(new Callable<List<VCardsResp.Card>>() {
                    @Override
                    public List<VCardsResp.Card> call() {
                        return new ArrayList<>();
                    }
                }, new BiConsumer<List<VCardsResp.Card>, VCardsResp.Card>() {
                    @Override
                    public void accept(List<VCardsResp.Card> cards, VCardsResp.Card card) {
                        cards.add(card);
                    }
                }).subscribe(new BiConsumer<List<VCardsResp.Card>, Throwable>() {
                    @Override
                    public void accept(List<VCardsResp.Card> cards, Throwable throwable) {
                        searchResults = cards;
                        setData2(searchResults);
                    }
                });
    }

    @Override
    public void onUserSearch(SearchBar bar, String content) {
        this.keyword = content;
        // Sent whatever mIsFromSearch is, scoped by mParentId. The reply is handled like a normal
        // load.
        showLoadingRes(R.string.loading_data);
        requestSender.searchSchoolCardListByKey(mParentId, keyword, new WeakRefResponseListener(this));
    }

    @Override
    protected void onRightImageClicked(View view, int index) {
        super.onRightImageClicked(view, index);
        VCardsResp.Card card = new VCardsResp.Card();
        // mParentId must parse as a long, otherwise Long.valueOf throws. The new card carries only
        // this school id.
        card.setSchoolId(Long.valueOf(mParentId));
        VCardFragment.start(this, mMessageType, mGroupId, card, mIsEvaluationCard, 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestSender = new TerminalRequests(getActivity().getApplicationContext());
        loadData();
    }

    @Override
    public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        super.onItemClick(quickAdapter, view, position);
        // The card is taken from the adapter's current data at that position and gets the school
        // id set before it is handed on.
        VCardsResp.Card card = adapter.getData().get(position);
        card.setSchoolId(Long.valueOf(mParentId));
        // Rows with cards open the list screen with request code 2, the others open the single
        // card screen with code 1. onActivityResult reloads on both codes.
        if (Utility.isNotEmpty(card.getCards())) { // 有卡片
            VCardListFragment.start(this, mParentId, mGroupId, card, 2);
        } else {
            VCardFragment.start(this, mMessageType, mGroupId, card, mIsEvaluationCard, 1);
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        BaseResp resp = (BaseResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        int requestId = request.getRequestId();
        // All three request ids carry a card list. A stored keyword is reapplied, so text typed
        // before the reply still filters it. That is skipped when the screen was opened for search
        // or the list is empty.
        if (requestId == 16641 || requestId == 16897 || requestId == 17169) {
            dismissProgress();
            allCards = ((VCardsResp) resp).getCards();
            if (StringUtil.isNotEmpty(keyword) && !mIsFromSearch && Utility.isNotEmpty(allCards)) {
                filterCards();
            } else {
                adapter.setNewData(allCards);
            }
            return;
        }
        super.onRequestResponse(response);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                loadData();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
