/*
 * Lists the default day periods with a checkbox each and writes the checked ones back into a
 * VscreenSets as a sorted, comma-joined list of day indexes. The type extra chooses which field is
 * read and written: bright days or power-off days. In onActivityCreated the existing field is
 * parsed to mark periods as checked, then the list is sorted and handed to the adapter. Tapping a
 * row toggles both the box and the item. On confirm, bright mode returns the sets to the caller
 * with no request, while power-off mode submits the whole sets and returns them only after the
 * server reports success.
 */
package cn.soldalix.hardware.terminal.vscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.VScreenCategorySetsResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.ui.base.TitleBarFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@FragmentName("VScreenPeriodsSettingsFragment")
public class VScreenPeriodsSettingsFragment extends BaseListFragment<VScreenCategorySetsResp.DefaultPeriod> {

    /**
     * Boxed Integers compared with equals against mType, so a null type matches neither and no
     * field is read or written.
     */
    public static final Integer TYPE_BRIGHT = 1;
    public static final Integer TYPE_POWER_OFF = 2;

    @SimpleAutowire("datas")
    private ArrayList<VScreenCategorySetsResp.DefaultPeriod> mDefaultPeriods;

    @SimpleAutowire("type")
    private Integer mType;

    @SimpleAutowire("data")
    private VScreenCategorySetsResp.VscreenSets mVscreenSets;

    private TerminalRequests requester;

    public static void openForResult(Fragment fragment, ArrayList<VScreenCategorySetsResp.DefaultPeriod> datas,
                                     int type, VScreenCategorySetsResp.VscreenSets data, int reqCode) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), VScreenPeriodsSettingsFragment.class);
        intent.putExtra("datas", datas);
        intent.putExtra("data", data);
        intent.putExtra("type", type);
        fragment.startActivityForResult(intent, reqCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_with_check;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertItem(BaseRVHolderWrapper holder, VScreenCategorySetsResp.DefaultPeriod item) {
        // The checkbox is set from the item on every bind, so recycled rows show the item's state
        // rather than a previous row's.
        super.convertItem(holder, item);

        holder.setText(R.id.key, item.getDayName());
        ((CheckBox)holder.getView(R.id.checkbox)).setChecked(item.isCheck());
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        final int requestId = response.getRequestInfo().getRequestId();
        BaseResp resp = (BaseResp) response.getData();
        if (resp != null && resp.getCode() == 1) {
            switch (requestId) {
                // modify category sets request
                case 17159:
                    dismissProgress();
                    Intent intent = new Intent();
                    intent.putExtra("data", mVscreenSets);
                    setResultAndFinish(intent);
                    break;
                default:
                    super.onResponse(response);
                    break;
            }
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);

        // Collects the day index of each checked item and sorts it; checking 5, then 1, then 3
        // gives [1, 3, 5], which is stored in the comma-separated form that onActivityCreated
        // splits.
        List<VScreenCategorySetsResp.DefaultPeriod> data = adapter.getData();
        List<Integer> selected = new ArrayList<>();
        for (VScreenCategorySetsResp.DefaultPeriod item : data) {
            if (item.isCheck()) {
                selected.add(item.getDayIndex());
            }
        }
        Collections.sort(selected);

        if (mVscreenSets != null) {
            // The wrapper holds the same sets object, so days written into mVscreenSets below are
            // still carried by the request.
            VScreenCategorySetsResp resp = new VScreenCategorySetsResp();
            resp.setVscreenSets(mVscreenSets);
            // In bright mode an empty selection is refused with a toast. Otherwise the days are
            // stored and the sets are returned at once with no request; the bright screen sends
            // them later from its own confirm.
            if (TYPE_BRIGHT.equals(mType)) {
                if (selected.isEmpty()) {
                    showLongToast(R.string.smart_terminal_vscreen_select_periods_empty);
                    return;
                }
                mVscreenSets.setBrightDays(Utility.joinIntegers(selected));

                Intent intent = new Intent();
                intent.putExtra("data", mVscreenSets);
                setResultAndFinish(intent);
                return;
            } else if (TYPE_POWER_OFF.equals(mType)) {
                // In power-off mode an empty selection is allowed and stored as the join of an
                // empty list.
                mVscreenSets.setPowerOffDays(Utility.joinIntegers(selected));
            }
            // The requester and handler are set up here, right before their only use.
            requester = new TerminalRequests(getAppContext());
            ensureHandler();

            showLoadingRes(R.string.submitting_data);
            // The result is sent back only from onResponse, after a success.
            requester.modifyVScreenCategorySets(resp, new WeakRefResponseListener(this));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both the sets and the default periods are needed; without either, the list stays empty.
        if (mVscreenSets != null && mDefaultPeriods != null) {
            String selectPeriods = null;
            if (TYPE_BRIGHT.equals(mType)) {
                selectPeriods = mVscreenSets.getBrightDays();
            } else if (TYPE_POWER_OFF.equals(mType)) {
                selectPeriods = mVscreenSets.getPowerOffDays();
            }
            List<Integer> indexes = new ArrayList<>();
            if (StringUtils.isNotEmpty(selectPeriods)) {
                // For example, "2,4" gives [2, 4]. A piece that is not a whole number makes
                // Integer.valueOf throw NumberFormatException.
                String[] periods = selectPeriods.split(",");
                for (String period : periods) {
                    indexes.add(Integer.valueOf(period));
                }
            }

            if (Utility.isNotEmpty(mDefaultPeriods) && !indexes.isEmpty()) {
                for (VScreenCategorySetsResp.DefaultPeriod i : mDefaultPeriods) {
                    // This only sets items to checked; an item that arrives already checked stays
                    // checked even if its index is absent.
                    if (indexes.contains(i.getDayIndex())) {
                        i.setCheck(true);
                    }
                }
            }
            // Sorted by DefaultPeriod's own natural ordering, so the list order does not depend on
            // the order of the extra.
            Collections.sort(mDefaultPeriods);
            adapter.setNewData(mDefaultPeriods);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        super.onItemClick(baseQuickAdapter, view, i);

        // The row's box is toggled and its new state copied into the item, which is what
        // onRightImageClicked reads.
        VScreenCategorySetsResp.DefaultPeriod item = adapter.getData().get(i);
        CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.toggle();
        item.setCheck(checkBox.isChecked());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.smart_terminal_vscreen_select_periods);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

}
