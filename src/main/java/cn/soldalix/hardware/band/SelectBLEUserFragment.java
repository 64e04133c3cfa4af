/*
 * Lists the current user and related users with their band binding entries, and sends a tap to the
 * next step. Cached user info is shown first, then getMyselfInfo2 is requested. Responses with
 * request id 11 pass to handleUserData, which rebuilds bindResults (one BindResult per user id,
 * from the user's own card, the students and the relations) and feeds the adapter. The broadcasts
 * "base_info_chang" and "action_conn_succ" trigger another fetch. A row with a MAC queues the band
 * on BLEServices and opens the sport data page; without one, a bound school leads to
 * InputBaseInfoFragment and no school to a toast.
 */
package cn.soldalix.hardware.band;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.services.BLEServices;
import cn.soldalix.groups.logic.transport.data.BLEDevice;
import cn.soldalix.groups.logic.transport.data.BandRequest;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Description:检查到选择用户后的流程：
 * 1.如果用户mac为空且无学校信息，提示绑定学校
 * 2.如果用户mac为空但是有学校信息后页面跳到基本信息录入页面
 * 3.如果用户mac已经有数据后，直接跳转到运动数据查看页面
 */
@FragmentName("SelectBLEUserFragment")
public class SelectBLEUserFragment extends PrefListFragment{

    private MGReceiver receiver;
    private BandUserAdapter adapter;
    /**
     * Read from the "cancle_ble_connect" argument with a default of true; it is passed on as a
     * flag extra to the web page or to InputBaseInfoFragment.
     */
    private boolean cancelBleConnect;
    private boolean fromEverySport;
    /**
     * Keyed by user id as a string and rebuilt on every handleUserData; the first entry stored for
     * a key wins over later sources.
     */
    private HashMap<String, BandRequest.BindResult> bindResults;
    /**
     * Renders the cached response at once, before the network request, so the list has content
     * while waiting.
     */
    private void loadUserInfo(){
        UserBaseInfoResp resp = Utility.readCache(getActivity(), getCurrentUserId(),
                UserBaseInfoResp.class, getCurrentUserId(), String.valueOf(16));
        if (resp != null) {
            handleResponse(resp);
        }
    }
    public static Intent createIntent(Context context){
        return NormalActivity.newIntent(context,SelectBLEUserFragment.class);
    }
    /**
     * Builds the entry for a student or relation. Long.parseLong throws if r.getUserId() is not
     * numeric. Each card of type "9" overwrites the fields in turn, so with several the last one
     * wins.
     */
    @NonNull
    private BandRequest.BindResult buildBindResult(UserBaseInfoResp.UserBaseData user,GroupRelationInfo r){
        String key=r.getUserId();
        BandRequest.BindResult bindResult=new BandRequest.BindResult();
        List<BandRequest.BindResult> list=r.cards;
        bindResult.userId= Long.parseLong(key);
        bindResult.cardType="9";
        if(Utility.isNotEmpty(list)){
            for(BandRequest.BindResult card:list){
                //存在手环的card则替换
                if("9".equals(card.cardType)){
                    bindResult.userId=card.userId;
                    bindResult.macAddress=card.macAddress;
                    bindResult.id=card.id;
                    bindResult.cardId=card.cardId;
                    bindResult.cardType=card.type;
                }
            }
        }
        List<GroupRelationInfo.School> schools=r.schools;
        //存在绑定的学校信息
        if(Utility.isNotEmpty(schools)){
            GroupRelationInfo.School school=schools.get(0);
            bindResult.schoolId=school.id;
            bindResult.schoolName=school.name;
            bindResult.studentNumber=school.extension;
        }else {//没有绑定信息，使用默认的
            if(Utility.isNotEmpty(user.schools)){
                GroupRelationInfo.School school=user.schools.get(0);
                bindResult.schoolId=school.id;
                bindResult.schoolName=school.name;
                bindResult.studentNumber=school.extension;
                //r中也需要设置，因为是传进去的
                r.schools=user.schools;
            }
        }
        bindResult.name=r.getName();
        bindResult.avatar=r.getAvatar();
        fillBindInfo(bindResult,r);

        return bindResult;
    }

    /**
     * True only when birthday, height, weight and sex are all set; a null info throws
     * NullPointerException.
     */
    private Boolean onSingleSelected(BandRequest.BandUser info){
        if(info.birthDay==null){
            return false;
        }
        if(info.height==null){
            return false;
        }
        if(info.weight==null){
            return false;
        }
        if(info.sex==null){
            return false;
        }
        return true;
    }

    private void fetchUserInfo(UserManager userManager){
        userManager.getMyselfInfo2(getCurrentUserId(),new WeakRefResponseListener(this));
    }


    /**
     * Copies the relation's profile into a new BandUser attached to bindResult. The birthday is
     * kept only when it is longer than 12 characters and is then cut to its first 11; for example
     * "2010-05-06 00:00:00" becomes "2010-05-06 ", while a 10-character "2010-05-06" leaves it
     * null.
     */
    private void fillBindInfo(BandRequest.BindResult bindResult,GroupRelationInfo info){
        BandRequest.BandUser bandUser=new BandRequest.BandUser();
        String birthDay=info.getBirthDay();
        if(!StringUtil.isEmpty(birthDay)){
            if(birthDay.length()>12){
                bandUser.birthDay=birthDay.substring(0,11);
            }
        }
        bandUser.height=info.getHeight();
        bandUser.weight=info.getWeight();
        bandUser.sex=info.getSex();
        bandUser.name=info.getName();
        bandUser.id=info.getUserId();
        bandUser.schools=info.schools;
        bindResult.info=bandUser;
    }

    private void handleUserData(UserBaseInfoResp.UserBaseData user){
        if(user==null){
            return;
        }
        // A fresh map per response means a refetch replaces the list rather than adding to it.
        // Order matters: the current user's entry is filled first, then students, then relations,
        // and each step only adds user ids not yet present.
        bindResults = new HashMap<>();
        String bizType = user.getType();
        user.getRelations();
        bindCardsForType(user, bizType);

        addRelations(user);
        //使用全部的学生作为赋值 relations也添加进来（choice里面的relations）
        addRelationsAndRefresh(user);
    }

    private void bindCardsForType(UserBaseInfoResp.UserBaseData user, String bizType) {
        // Only types "2" and "4" get band cards and an entry for the current user. For these,
        // a missing user.weight or user.height leaves the matching field null.
        if ("2".equals(bizType) || "4".equals(bizType)) {
            // Band cards are those with cardType "9", stored under their own userId; a later card
            // for the same userId replaces the earlier one.
            List<BandRequest.BindResult> cards = user.cards;
            if (Utility.isNotEmpty(cards)) {
                for (BandRequest.BindResult card : cards) {
                    if ("9".equals(card.cardType)) {//存在手环信息
                        bindResults.put(String.valueOf(card.userId), card);
                    }
                }
            }
            String key = getCurrentUserId();
            BandRequest.BindResult bindResult = bindResults.get(key);
            // The current user's entry is reused when one of the cards belongs to them, which
            // keeps its MAC, card id and schoolId; otherwise a blank one is created. Its name,
            // avatar and profile are then overwritten from UserInfo and user, and Long.parseLong
            // throws if the current user id is not numeric.
            if (bindResult == null) {
                bindResult = new BandRequest.BindResult();
                bindResults.put(key, bindResult);
            }
            //设置字段
            bindResult.userId = Long.parseLong(getCurrentUserId());
            bindResult.name = UserInfo.getInstance().getUserName();//自己到名字
            bindResult.avatar = UserInfo.getInstance().getAvatarUrl();
            BandRequest.BandUser bandUser = new BandRequest.BandUser();
            bandUser.sex = user.sex;

            String birthDay = user.birthDay;
            if (!StringUtil.isEmpty(birthDay)) {
                if (birthDay.length() > 12) {
                    bandUser.birthDay = birthDay.substring(0, 11);
                }
            }
            bandUser.weight = user.weight == null ? null : user.weight.intValue();
            bandUser.height = user.height == null ? null : user.height.intValue();
            bandUser.sex = user.sex;
            bandUser.name = UserInfo.getInstance().getUserName();
            bandUser.id = getCurrentUserId();

            bindResult.info = bandUser;

            List<GroupRelationInfo.School> schools = user.schools;
            if (Utility.isNotEmpty(schools)) {//存在學校列表
                GroupRelationInfo.School school = null;
                // With a schoolId already bound, only a school in user.schools with the same id is
                // accepted; if none matches, the method returns and studentNumber stays as the
                // card had it. With no schoolId, the first school is used and the full list is
                // also attached to the profile.
                if (bindResult.schoolId!=null) {//存在绑定到學校
                    for (GroupRelationInfo.School item : schools) {
                        if (!bindResult.schoolId.equals(item.id)) {
                            continue;
                        }
                        //search by schoolId
                        school = item;
                        break;
                    }
                    if (school == null) {
                        return;
                    }
                    bindResult.schoolId = school.id;
                } else {
                    school = schools.get(0);
                    bindResult.schoolId = school.id;
                    bindResult.info.schools = schools;
                }

                bindResult.studentNumber = school.extension;
            }
        }
    }

    private void handleResponse(UserBaseInfoResp response){
        UserBaseInfoResp.UserBaseData user = response.getUser();
        if (user == null) {
            return;
        }
        handleUserData(user);
    }

    private void addRelationsAndRefresh(final UserBaseInfoResp.UserBaseData user){
        List<GroupRelationInfo> relations = user.getRelations();
        if(Utility.isNotEmpty(relations)){
            for (GroupRelationInfo r : relations) {
                String key = r.getUserId();
                BandRequest.BindResult bindResult = bindResults.get(key);
                if (bindResult == null) {
                    bindResult = buildBindResult(user,r);
                    bindResults.put(key, bindResult);
                }
            }
        }

        // HashMap gives no fixed order, so rows may change order from one refresh to the next. An
        // empty map leaves the adapter's previous items in place.
        if (Utility.isMapNotEmpty(bindResults)) {
            adapter.setItems(new ArrayList<>(bindResults.values()));
        }
    }

    private void addRelations(final UserBaseInfoResp.UserBaseData user){
        // Students are handled before relations, so a user id found in both lists gets its entry
        // built from the students list.
        List<GroupRelationInfo> students = user.getStudents();
        if (Utility.isEmpty(students)){
            return;
        }
        for (GroupRelationInfo r : students) {
            String key = r.getUserId();
            BandRequest.BindResult bindResult = bindResults.get(key);
            if (bindResult == null) {
                bindResult = buildBindResult(user,r);
                bindResults.put(key, bindResult);
            }
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Only request id 11 is handled here, as a UserBaseInfoResp. A null body or a code other
        // than 1 shows the response message and keeps the current list.
        if (response.getRequestInfo().getRequestId() != 11){
            super.handleResponse(response);
            return;
        }
        UserBaseInfoResp resp = (UserBaseInfoResp) response.getData();
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }else {
            handleResponse(resp);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        UIAction.setTitleRes(this, R.string.ble_title);
        // The adapter is created before loadUserInfo because a cached response is rendered
        // straight into it.
        adapter=new BandUserAdapter(getActivity());
        listView.setAdapter(adapter);
        loadUserInfo();
        showProgress();
        final UserManager userManager = new UserManager(getActivity().getApplicationContext());
        // One UserManager, built from the application context, is reused for every refetch. The
        // callback ignores broadcasts once the fragment is no longer added, and the receiver is
        // unregistered in onDestroyView.
        receiver=new MGReceiver(this, new MGReceiver.ReceiveCallback() {
            @Override
            public void onIntentReceived(Intent intent, int event) {
                if (!isAdded()) {
                    return;
                }
                fetchUserInfo(userManager);
            }
        }, "base_info_chang", "action_conn_succ");

        fetchUserInfo(userManager);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Request 100 is the sport data page opened in onItemClick, and result code 8 from it
        // closes this screen. All other results are ignored and are not passed to the parent.
        if (requestCode == 100 && resultCode == 8) {
            //手环退出连接后
            finishCurrent();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        // getArguments must not be null here. The same keys are reused for the extras sent on in
        // onItemClick.
        cancelBleConnect=bundle.getBoolean("cancle_ble_connect",true);
        fromEverySport=bundle.getBoolean("extra_from_every_sport",false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(receiver!=null){
            receiver.unregister();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a, View view, int position, long id) {
        super.onItemClick(a, view, position, id);
        BandRequest.BindResult value=(BandRequest.BindResult)a.getItemAtPosition(position);
        if(value==null){
            return;
        }
        BandRequest.BandUser info=value.info;
        onSingleSelected(info);
        String mac=value.macAddress;

        // The activity result is set to RESULT_OK with the user id before branching, so it holds
        // whichever path follows, including the no-school toast.
        Intent data=new Intent();
        data.putExtra("userId",String.valueOf(value.userId));
        getActivity().setResult(Activity.RESULT_OK,data);

        if(!StringUtil.isEmpty(mac)){
            //BLE 连接
            BLEServices services= MGApp.getInstance().bleService;
            if(services!=null){
                BLEDevice bledevices=new BLEDevice();
                bledevices.userId=String.valueOf(value.userId);
                bledevices.mac=mac;
                bledevices.type=2;
                bledevices.deviceName="VBand";
                bledevices.studenNumber=value.studentNumber;
                bledevices.info=info;
                services.enqueueDevice(bledevices);
                Intent intent=new Intent(getActivity(),BLEServices.class);
                getActivity().startService(intent);
            }

            // The placeholders are filled with userId, schoolId, isUpdate and 1, in that order.
            // The page is opened for request 100 so that onActivityResult can react to result code
            // 8.
            Intent url= ViewWebPage.newIntent(getActivity(),getString(R.string.sport_data),
                    ApiUrls.formatUrl("/html5/pages/1218/vbracelet/%1$s?schoolId=%2$s&point=%3$s&isArrow=%4$s",
                            value.userId,value.schoolId,value.isUpdate,1));
            if(cancelBleConnect){
                url.putExtra("diagnosisCauseText","flag");
            }
            url.putExtra("extra_from_every_sport",fromEverySport);
            url.putExtra("from_vbracelet",true);
            startActivityForResult(url, 100);
        }else {
            //未绑定手环
            if(value.schoolId==null){
                showShortToast(R.string.please_bind_school);
                return;
            }
            Intent intent=InputBaseInfoFragment.newIntent(getActivity(), GsonUtil.getGson().toJson(info),String.valueOf(value.userId),String.valueOf(value.schoolId),null);
            intent.putExtra("cancle_ble_connect",cancelBleConnect);
            intent.putExtra("extra_from_every_sport",fromEverySport);
            startActivity(intent);
        }
    }


    private class BandUserAdapter extends BaseListAdapter2<BandRequest.BindResult> {

        public BandUserAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a holder is attached once when the view is inflated and reused
            // afterwards.
            View view=convertView;
            if(view==null){
                view= LayoutInflater.from(SelectBLEUserFragment.this.getActivity()).inflate(R.layout.select_ble_user,parent,false);
                view.setTag(new BaseRVHolderWrapper(view));
            }

            final BandRequest.BindResult value=getItem(position);
            BaseViewHolder holder=(BaseViewHolder)view.getTag();
            ImageView iconView=holder.getView(R.id.icon);
            ImageLoaderUtils.displayAvatar(iconView,value.avatar);
            holder.setText(R.id.title,value.name);
            holder.setText(R.id.content,value.schoolName);
            // This label comes from cardId, while onItemClick branches on macAddress; a null
            // cardId shows the touch-to-bind text.
            String  mac=value.cardId;
            holder.setText(R.id.mac,mac==null?getContext().getString(R.string.band_touch_to_bind):mac);
            return view;
        }
    }
}
