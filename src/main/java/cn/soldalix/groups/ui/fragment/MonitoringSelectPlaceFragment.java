/*
 * Lets the user pick several places from the list that SelectPlaceFragment shows, starting from
 * the ids passed to newIntent, and returns the chosen Place objects. Two lists are kept:
 * selectedIds, string ids that decide which checkbox is checked, and selectedPlaces, the Place
 * objects to return. onPlaceSelected toggles both. convertItem brings selectedPlaces in line with
 * selectedIds whenever a row is bound, so a preselected place becomes a Place object only once its
 * row has been bound. The right image returns "place_list" only when at least one place is held.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.streaming_console.SelectPlaceFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.ButtonDrawableCenterCheckbox;

import java.util.ArrayList;

@FragmentName("MonitoringSelectPlaceFragment")
public class MonitoringSelectPlaceFragment extends SelectPlaceFragment {

    private ArrayList<String> selectedIds;
    private ArrayList<EvroVexResp.Place> selectedPlaces;

    /**
     * onCreate reads the preselected ids back from the arguments under the same "selected_ids"
     * key.
     */
    public static Intent newIntent(Context context, String schoolId, String groupNumber, ArrayList<String> selectedPlaceIds) {
        Intent intent = TitleBarFragment.newNormalIntent(context, MonitoringSelectPlaceFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("selected_ids", selectedPlaceIds);
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.check_pref_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, EvroVexResp.Place place) {
        super.convertItem(holderWrapper, place);
        ButtonDrawableCenterCheckbox view = (ButtonDrawableCenterCheckbox) holderWrapper.getView(R.id.checkbox);
        // The checkbox takes no clicks or focus, so its state is set only here.
        view.setClickable(false);
        view.setFocusable(false);
        // Ids are compared as strings. For example, placeId 12 matches the entry "12".
        String placeId = String.valueOf(place.placeId);
        if (selectedIds != null && selectedIds.contains(placeId)) {
            view.setChecked(true);
            if (selectedPlaces == null) {
                selectedPlaces = new ArrayList<>();
            }

            // Rebinding the same row must not add the place twice. contains relies on
            // Place.equals.
            if (selectedPlaces.contains(place)) {
                return;
            }
            selectedPlaces.add(place);
        } else {
            view.setChecked(false);
            if (selectedPlaces == null) {
                selectedPlaces = new ArrayList<>();
            }
            // A bound row whose id is no longer selected drops its Place from the result.
            if (selectedPlaces.contains(place)) {
                selectedPlaces.remove(place);
            }
        }

    }

    @Override
    protected void onPlaceSelected(EvroVexResp.Place place) {
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        if (selectedPlaces == null) {
            selectedPlaces = new ArrayList<>();
        }

        String placeId = String.valueOf(place.placeId);
        // Tapping toggles the id and the Place object separately, so both lists flip together.
        if (selectedIds.contains(placeId)) {
            selectedIds.remove(placeId);
        } else {
            selectedIds.add(placeId);
        }
        if (selectedPlaces.contains(place)) {
            selectedPlaces.remove(place);
        } else {
            selectedPlaces.add(place);
        }
        // Redraws the rows so convertItem updates the checkboxes to the new selection.
        getAdapter().notifyDataSetChanged();
    }


    @Override
    protected int getTitleResId() {
        return R.string.title_select_place;
    }

    @Override
    protected void onRightImageClicked(View v, int titleId) {
        if (selectedPlaces != null && !selectedPlaces.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("place_list", selectedPlaces);
            setResultAndFinish(intent);
        } else {
            showShortToast(getString(getTitleResId()));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle.containsKey("selected_ids")) {
            selectedIds = bundle.getStringArrayList("selected_ids");
        }
        // Keeps selectedIds non-null when the argument is missing or null.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
