/*
 * Shows one organisation node from a JSON argument as a header, then lists its child nodes fetched
 * from the server. onActivityCreated parses the node, adds the header and a section title, and
 * requests the tree. The 350 response flattens that tree into one list, marking parents and
 * children for convertItem. Tapping the header or a row goes through openGroupDetail. It opens a
 * group found in the local table or asks the server, whose 307 reply opens the group screen.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("OrgArchListDetailFragment")
public class OrgArchListDetailFragment extends BaseListFragment<GroupInfo>  {
    /**
     * JSON of a GroupInfo. When it is null, the screen finishes at once.
     */
    @SimpleAutowire("json")
    String json;

    /**
     * Assigned only after the header group parses, and openGroupDetail relies on it for server
     * lookups.
     */
    private GroupManager loader;

    public static Intent newIntent(Context context,String json){
        Intent intent = TitleBarFragment.newNormalIntent(context,OrgArchListDetailFragment.class);
        ArgumentInjector.injectIntent(intent,OrgArchListDetailFragment.class,json);
        return intent;
    }




    /**
     * An empty type does nothing. A local hit opens the group directly and passes its view id. A
     * miss shows progress and sends request 307.
     */
    private void openGroupDetail(GroupInfo item){
        String resultType = item.getType();
        if(StringUtils.isEmpty(resultType)){
            return ;
        }
        String groupId = item.getNumber();
        // The lookup always uses the local group table and the current user's id.
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri,groupId,getCurrentUserId());
        if(info!=null){
            Intent intent = NormalActivity.newGroupIntent(getActivity(), info.getGroupId(), info.getNumber(), info.getName(), info.getType());
            if (!StringUtils.isEmpty(info.getLogo())) {
                intent.putExtra("group_avatar", info.getLogo());
            }
            intent.putExtra("from_view_id",info.getViewId());
            startActivity(intent);
        }else{
                // The progress shown here is dismissed in the 307 case of onResponse.
                showLoadingRes(R.string.please_wait);
                loader.findGroupByGroupId(getCurrentUserId(),
                        groupId, 307, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.org_arch_item;
    }

    /**
     * With a null rootType, the row gets the plain divider and a visible header. rootType 2 gets
     * the plain divider, rootType 3 gets the pressed background, and the header is shown for every
     * value except 3.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper,GroupInfo item){
        super.convertItem(helper,item);
        Integer rootType = item.rootType;
        if(rootType!=null){
            if(rootType == 2){
                helper.itemView.setBackgroundResource(R.drawable.bg_pref_item_divider);
            }else if(rootType == 3){
                helper.itemView.setBackgroundResource(R.drawable.bg_pref_item_divider_pressed);
            }
            // Child rows (3) hide the header view, so they read as part of the parent row above
            // them.
            helper.setGone(R.id.header,rootType == 3);
        }else{
            helper.itemView.setBackgroundResource(R.drawable.bg_pref_item_divider);
            helper.setGone(R.id.header,false);
        }

        String resultType = item.getType();
        helper.setText(R.id.mobile_num,StringUtils.nullToEmpty(item.getName()));
        helper.setText(R.id.remark,StringUtils.nullToEmpty(item.remark));
        UIAction.loadClassCover(getActivity(),(ImageView) helper.getView(R.id.icon_wrapper),item.getLogo(),resultType);

    }

    /**
     * The superclass handler runs for every response before the ids handled here.
     */
    @Override
    public void onResponse(Response response){
        super.onResponse(response);
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 350:
                dismissProgress();
                List<GroupInfo> nodes = ((GroupResp) response.getData()).getTreeGroups();
                // An empty or null tree leaves the adapter untouched.
                if (Utility.isNotEmpty((Collection) nodes)) {
                    // flatten the tree: rootType 2 marks a parent with children, 3 its children
                    List<GroupInfo> groups = new ArrayList<>();
                    // Nodes A (children a1, a2) and B (no children) become A, a1, a2, B. A gets
                    // rootType 2, a1 and a2 get 3, and B keeps its rootType.
                    for(GroupInfo node : nodes){
                        groups.add(node);
                        List<GroupInfo> secNodes = node.getGroups();
                        if(Utility.isNotEmpty(secNodes)){
                            node.rootType = 2;
                            for(GroupInfo n1 : secNodes){
                                n1.rootType = 3;
                                groups.add(n1);
                            }
                        }
                    }
                    adapter.setNewData(groups);
                }
                break;
            // A reply with no group only closes the progress. Otherwise the intent carries the
            // view, parent, grade and online extras.
            case 307:
                dismissProgress();
                GroupInfo item = ((GroupResp) response.getData()).getGroup();
                if(item == null){
                    return;
                }
                Intent intent = NormalActivity.newGroupIntent(getActivity(),
                        String.valueOf(item.getId()), item.getNumber(), item.getName(), item.getType());
                if (!StringUtils.isEmpty(item.getLogo())) {
                    intent.putExtra("group_avatar", item.getLogo());
                }
                intent.putExtra("from_view_id", item.getViewId());
                intent.putExtra("parent_id", String.valueOf(item.getParentId()));
                intent.putExtra("grade_name", item.getGradeType());
                intent.putExtra("group_online", true);
                startActivity(intent);
                break;
            default:
                break;

        }
    }



    /**
     * A null json closes the screen. A group that fails to parse leaves an empty screen with no
     * request sent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(json==null){
            finishCurrent();
            return;
        }
        // Gson may return null here, for example for an empty string.
        GroupInfo group = GsonUtil.getGson().fromJson(json,GroupInfo.class);
        if(group==null){
            return;
        }
        UIAction.setTitleText(this,StringUtils.nullToEmpty(group.getName()));
        // This header is tagged with the parsed group and clicks go to onClick, which reads the
        // group back from the tag.
        ViewGroup header = (ViewGroup) addHeader(R.layout.org_arch_item);
        header.setTag(group);
        header.setOnClickListener(this);
        BaseViewHolder helper = new BaseRVHolderWrapper(header);
        helper.setText(R.id.mobile_num,StringUtils.nullToEmpty(group.getName()));
        helper.setText(R.id.remark,getString(R.string.member_fmt, NullSafe.intOrZero(group.getCount())));
        ImageView iconView = (ImageView)helper.getView(R.id.icon_wrapper);
        UIAction.loadClassCover(getActivity(),iconView,group.getLogo(),group.getType());
        // A second header holds the section title above the child rows.
        ViewGroup header1 = (ViewGroup) addHeader(R.layout.list_section_item);
        TextView sectionTitle = (TextView) header1.findViewById(R.id.section_title);
        sectionTitle.setText(R.string.next_level);

        ensureHandler();
        loader = new GroupManager(getAppContext());
        // Asks for the tree below this group, using its parent id and its own id. The reply
        // arrives as response 350.
        loader.getTreeGroup(String.valueOf(group.getParentId()), String.valueOf(group.getId()),getCurrentUserId(),getWeakListener());

    }

    /**
     * A view with id item carries its GroupInfo as a tag.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.item:
                GroupInfo item = (GroupInfo) v.getTag();
                openGroupDetail(item);
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * Rows carry no tag, so the group is read from the adapter position instead.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo item = (GroupInfo) adapter.getItem(position);
        openGroupDetail(item);
    }
}
