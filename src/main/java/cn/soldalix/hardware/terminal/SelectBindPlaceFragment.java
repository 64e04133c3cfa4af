/*
 * Lets the user pick a place and returns it under "place_name". The places come either from the
 * intent (startWithPlaces) or, when none were passed, from a server request by school id and type.
 * A fetched list has the ids listed in filter_ids removed on an io thread before it is shown.
 * Tapping a row finishes the screen with that Place as the result.
 */
package cn.soldalix.hardware.terminal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.transport.data.PlacesResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.concurrent.Callable;

@FragmentName("SelectBindPlaceFragment")
public class SelectBindPlaceFragment extends KvRecycleViewFragment<PlacesResp.Place> {

    private TerminalRequests presenter;

    @SimpleAutowire(value = "title")
    protected String mTitle;

    @SimpleAutowire(value = "type")
    private String mType;

    /**
     * When this is non-null at activity creation, no request is sent and the list is shown as
     * given.
     */
    @SimpleAutowire(value = "place_list")
    private ArrayList<PlacesResp.Place> mPlaces;

    /**
     * Each id is compared with String.valueOf(place.id), so filter ids must be strings of the same
     * form.
     */
    @SimpleAutowire(value = "filter_ids")
    private ArrayList<String> mFilterPlaceIds;

    @SimpleAutowire(value = "school_id")
    protected String mSchoolId;

    /**
     * Neither createIntent nor start sets a type or a place list, so the screen always fetches
     * places, with a null type.
     */
    public static Intent createIntent(Context context, String title, String schoolId, ArrayList<String> filterPlaceIds) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectBindPlaceFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("title", title);
        intent.putExtra("filter_ids", filterPlaceIds);
        return intent;
    }

    public static void start(Fragment fragment, String title,String schoolId,ArrayList<String> ids, int requestId) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SelectBindPlaceFragment.class);
        intent.putExtra("school_id", schoolId);
        intent.putExtra("title", title);
        intent.putExtra("filter_ids", ids);
        fragment.startActivityForResult(intent, requestId);
    }

    /**
     * places may be null; SelectCategoryListFragment passes null, which makes this screen fetch
     * places using the given type.
     */
    public static void startWithPlaces(Fragment fragment,String title,ArrayList<PlacesResp.Place> places,String type,String schoolId, int requestId) {
        Intent intent = TitleBarFragment.newNormalIntent(fragment.getActivity(), SelectBindPlaceFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("place_list", places);
        intent.putExtra("type", type);
        intent.putExtra("school_id", schoolId);
        fragment.startActivityForResult(intent, requestId);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holderWrapper, PlacesResp.Place place) {
        super.convertItem(holderWrapper,place);
        // Place name is shown as the key and its group name as the value; null fields show as
        // empty text.
        holderWrapper.setText(R.id.key, StringUtils.valueOrEmpty(place.name));
        holderWrapper.setText(R.id.value, StringUtils.valueOrEmpty(place.groupName));
    }

    @Override
    protected void onRequestResponse(Response response) {
        Request request = response.getRequestInfo();
        switch (request.getRequestId()){
            case 16393:{
                PlacesResp resp = (PlacesResp) response.getData();
                mPlaces = resp.places;
                // The filter runs only when both lists are non-empty; a list passed in the intent
                // never reaches this point, so it is never filtered.
                if(Utility.isNotEmpty(mFilterPlaceIds)&&Utility.isNotEmpty(mPlaces)){
                    loadPlaces();
                }else{
                    adapter.setNewData(mPlaces);
                }
            }
            break;
            default:
                super.onRequestResponse(response);
                break;
        }
    }

    /**
     * Example: places with ids 1, 2 and 3 and filter ids ["2"] show places 1 and 3. The work runs
     * on the io scheduler, gathers the kept places into a new list, and sets it on the main
     * thread.
     */
    private void loadPlaces() {
        addDisposable(Observable.fromIterable(mPlaces).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new io.reactivex.functions.Predicate<PlacesResp.Place>() {
                    @Override
                    public boolean test(PlacesResp.Place place) {
                        return !mFilterPlaceIds.contains(String.valueOf(place.id));
                    }
                }).collect(new Callable<ArrayList<PlacesResp.Place>>() {
            @Override
            public ArrayList<PlacesResp.Place> call() throws Exception {
                return new ArrayList<>();
            }
        }, new io.reactivex.functions.BiConsumer<ArrayList<PlacesResp.Place>, PlacesResp.Place>() {
            @Override
            public void accept(ArrayList<PlacesResp.Place> root, PlacesResp.Place place) {
                root.add(place);
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.BiConsumer<ArrayList<PlacesResp.Place>, Throwable>() {
            @Override
            public void accept(ArrayList<PlacesResp.Place> root, Throwable throwable) {
                // If the stream fails, root is null and is passed to setNewData as it is.
                SelectBindPlaceFragment.this.adapter.setNewData(root);
            }
        }));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(mPlaces==null){
            ensureHandler();
            presenter = new TerminalRequests(getAppContext());
            // 读取场所
            presenter.getPlaceList(mSchoolId,mType,new WeakRefResponseListener(SelectBindPlaceFragment.this));
        }else{
            adapter.setNewData(mPlaces);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // adapter holds the list actually shown, which may be filtered, so the position matches
        // the tapped row.
        PlacesResp.Place place = this.adapter.getData().get(position);
        Intent intent = new Intent();
        // The whole Place is returned; SelectCategoryListFragment reads it back with
        // getSerializableExtra under the same key.
        intent.putExtra("place_name",place);
        setResultAndFinish(intent);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(mTitle);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }
}
