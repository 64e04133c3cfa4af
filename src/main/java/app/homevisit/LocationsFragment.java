/*
 * Shows on a Baidu map where home visits took place: one marker for the school and one for each
 * participant whose answer holds a location. onCreate reads the ids and titles, onViewCreated sets
 * up the map and its callbacks, and onActivityCreated requests the location data. onResponse turns
 * the reply into mapInfos, and addMarkers draws them, storing each entry on its marker.
 * onMarkerClick then uses that entry to show the person's name, address and avatar in the panel.
 * The MapView's pause, resume and destroy follow the fragment's lifecycle.
 */
package app.homevisit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ImageLoader;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@FragmentName("LocationsFragment")
public class LocationsFragment extends TitleBarFragment
        implements View.OnClickListener, BaiduMap.OnMapLoadedCallback, BaiduMap.OnMarkerClickListener {
    private String title;
    private String subTitle;
    private LinearLayout userContentArea;
    private ImageView     avatarView;
    private TextView      contentView;
    private MapView mapView;
    private BaiduMap baiduMap;

    private String msgId;
    private String questionId;
    private String userId;

    /**
     * Entries to draw. They are first filled from the "position" argument in onCreate and replaced
     * wholesale by each successful reply.
     */
    private ArrayList<QuestionInfo.MapInfo> mapInfos;
    /**
     * Markers added by addMarkers, in mapInfos order; fitMapToMarkers reads them to set the view.
     */
    private List<Overlay> overlays;
    private HashMap<QuestionInfo.MapInfo, InfoWindow> infoWindows;

    /**
     * Entry currently shown in the panel, used by onMarkerClick to skip redrawing the same person.
     */
    private QuestionInfo.MapInfo selectedInfo;

    /**
     * The extras use the keys onCreate reads back; the user id goes under "userId" while the
     * others use snake case.
     */
    public static final Intent createIntent(Context context, String title, String subTitle,
                                            String msgId, String questionId,String userId) {

        Intent intent = TitleBarFragment.newNormalIntent(context, LocationsFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("sub_title", subTitle);
        intent.putExtra("userId", userId);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("question_id", questionId);
        return intent;
    }
            
    /**
     * Returns early until onViewCreated has obtained the map.
     */
    protected void fitMapToMarkers() {
        if (baiduMap == null) {
            return;
        }

        // With no markers the view stays where it is, and one marker recentres the map on it at
        // the current zoom. Two or more markers frame a box around all their positions; for
        // example, markers at two houses give bounds just covering both.
        if (overlays == null || overlays.isEmpty()) {
        } else if (overlays.size() == 1) {
            Marker m = (Marker) overlays.get(0);
            MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newLatLng(m.getPosition());
            baiduMap.setMapStatus(mapUpdate);

        } else if (overlays != null && overlays.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Overlay o : overlays) {
                if (o instanceof Marker) {
                    Marker m = (Marker) o;
                    builder.include(m.getPosition());
                }
            }

            MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newLatLngBounds(builder.build());
            baiduMap.setMapStatus(mapUpdate);
        }
    }

    protected void showUserInfo(QuestionInfo.MapInfo info) {
        // School entries, marked by isSchool, never fill the panel, so tapping the school marker
        // leaves the current person shown.
        Boolean b = info.isSchool;
        if (b != null && b) {
            return;
        }

        selectedInfo = info;

        // The text is the user name, plus a second line of title and address only when the address
        // is non-empty. For example, name "A", title "Home" and address "1 Road" give "A", then
        // "Home 1 Road".
        StringBuilder builder = new StringBuilder();
        builder.append(info.userName);
        if (StringUtils.isNotEmpty(info.address)) {
            builder.append("\n");
            builder.append(info.title);
            builder.append(" ");
            builder.append(info.address);
        }
        contentView.setText(builder.toString());
        // A null avatar is handed to the loader as an empty string.
        ImageLoader.loadAvatar(getActivity(), info.avatar==null?"":info.avatar, avatarView);

        userContentArea.setVisibility(View.VISIBLE);
    }

    //获取 家访所有人的位置信息
    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Reply to the request sent in onActivityCreated. The progress is dismissed first, so
            // it also clears on failure.
            case 4378:
                dismissProgress();
                Object r = response.getData();
                QuestionnaireResp tokenData = (QuestionnaireResp) r;
                if (tokenData == null || tokenData.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, Toast.LENGTH_SHORT);
                    return;
                }

                // A fresh list is built each time, so entries from the arguments or from an
                // earlier reply are dropped.
                mapInfos=new ArrayList<>();

                // 学校位置
                QuestionInfo.MapInfo info = QuestionnaireResp.LocationInfo.toMapInfo(tokenData.extension);
                // The school entry is added first, so it is index 0 whenever the reply carries it.
                if (info != null) {
                    info.isSchool = true;
                    mapInfos.add(info);
                }

                List<QuestionnaireResp.Participant> participants = tokenData.getParticipants();
                if (Utility.isNotEmpty(participants)) {
                    for (QuestionnaireResp.Participant p : participants) {
                        String content = p.getContent();
                        // Participants whose content is empty, or cannot be turned into an entry
                        // by fromJson, are skipped. The rest get the participant's name and avatar
                        // copied on.
                        if (StringUtils.isNotEmpty(content)) {
                            info = QuestionInfo.MapInfo.fromJson(content);
                            if (info != null) {
                                info.userName = p.getUserName();
                                info.avatar = p.avatar;
                                mapInfos.add(info);
                            }
                        }
                    }
                }
                addMarkers();

                return;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The handler must exist before the request so the reply can be delivered, and the loading
        // text stays until onResponse.
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        PraxisRequestService service = new PraxisRequestService(getAppContext());
        service.getMapInfo(msgId, questionId, userId, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The map SDK is set up here, before onViewCreated looks up the MapView.
        MGApp.initMapSdk(getActivity());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getParcelableArrayList returns null when no "position" list was passed.
            mapInfos = arguments.getParcelableArrayList("position");
            title = arguments.getString("title");
            subTitle = arguments.getString("sub_title");
            msgId = arguments.getString("msg_id");
            questionId = arguments.getString("question_id");
            userId = arguments.getString("userId");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of these is null-checked because the view, and with it the map, may never have been
        // created.
        if (baiduMap != null) {
            baiduMap.clear();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        if (infoWindows != null) {
            infoWindows.clear();
        }
    }

    @Override
    public void onMapLoaded() {
        // Frames whatever markers exist when the map finishes loading. addMarkers also frames
        // them, so the view ends up right whichever of the two happens last.
        fitMapToMarkers();

        // When a school location was returned, the first entry is the school, which showUserInfo
        // ignores, so the panel is then filled only by a later marker tap.
        if (mapInfos != null && mapInfos.size() > 0) {
            showUserInfo(mapInfos.get(0));
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) {
            return false;
        }

        // The entry comes from the bundle that addMarkers attached under "location"; a marker
        // without it changes nothing.
        Bundle extraInfo = marker.getExtraInfo();
        QuestionInfo.MapInfo info = null;
        if (extraInfo != null && extraInfo.containsKey("location")) {
            info = extraInfo.getParcelable("location");
        }
        if (info != null) {
            if (!info.equals(selectedInfo)) {
                showUserInfo(info);
            }

        }

        // Returning true consumes the tap, whether or not the panel changed.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            // MapView needs lifecycle calls from its host, so pause and resume are forwarded here.
            mapView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));

        userContentArea= (LinearLayout) view.findViewById(R.id.user_content_area);
        avatarView = (ImageView) view.findViewById(R.id.icon);
        contentView = (TextView) view.findViewById(R.id.content);

        mapView = (MapView) view.findViewById(R.id.map);
        baiduMap = mapView.getMap();
        // Listeners are set before any reply arrives so that load and tap callbacks reach this
        // fragment. The zoom starts at 18 and is limited to the range 3 to 19.
        baiduMap.setOnMapLoadedCallback(this);
        baiduMap.setOnMarkerClickListener(this);
        baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(18.0f));
        baiduMap.setMaxAndMinZoomLevel(19, 3);
        baiduMap.setBuildingsEnabled(false);
        UiSettings uiSettings = baiduMap.getUiSettings();
        uiSettings.setScrollGesturesEnabled(true);

        // The map starts empty; markers appear only once addMarkers runs.
        baiduMap.clear();
    }

    @Override
    protected int popFragment() {
        return R.layout.view_locations;
    }

    protected void addMarkers() {
        // Earlier markers are removed before drawing, and an empty or null mapInfos leaves the map
        // blank.
        baiduMap.clear();

        if (mapInfos == null || mapInfos.size() < 1) {
            return;
        }

        // Two icons: the school one for entries whose isSchool is true, and the point icon for all
        // others, including those whose isSchool is null.
        BitmapDescriptor bitmap1 = BitmapDescriptorFactory.fromResource(R.drawable.ico_point_small);
        BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromResource(R.drawable.icon_school_locate);
        for (QuestionInfo.MapInfo info : mapInfos) {
            MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(info.point.lat, info.point.lng));
            Boolean b = info.isSchool;
            markerOptions.icon((b != null && b) ? bitmap2 : bitmap1);
            // The marker's LatLng is stored back on the entry before the entry is put into the
            // marker bundle.
            info.setPosition(markerOptions.getPosition());
            Marker o = (Marker) baiduMap.addOverlay(markerOptions);
            // The list is created on first use, sized to the number of entries.
            if (overlays == null) {
                overlays = new ArrayList<Overlay>(mapInfos.size());
            }
            overlays.add(o);

            Bundle bundle = new Bundle(1);
            bundle.putParcelable("location", info);
            o.setExtraInfo(bundle);
        }
        fitMapToMarkers();
    }
}
