/*
 * Shows the students of one recitation message, reusing HomeWorkSelectChildFragment, and decides
 * where a tapped student leads. createIntent packs the message as JSON, a text value and the group
 * extras; onCreate reads the text back. A tap opens either a search-message list of the message's
 * recitations or the detail of the single message for that student.
 */
package app.recite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import app.homework.HomeWorkSelectChildFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

/**
 * 朗读选择学生界面
 * 点评权限人可点击查看详情
 * 不可点击学生选择详情
 */
@FragmentName("ReciteSelectChildFragment")
public class ReciteSelectChildFragment extends HomeWorkSelectChildFragment {

    /**
     * Text read from the arguments in onCreate and passed on only to the single message detail
     * screen.
     */
    private String text;
    public static final Intent createIntent(Context context, Message message, String groupId,
                                     String groupNumber, String groupType, String groupName, String text){
        Intent intent = NormalActivity.createIntent(context, ReciteSelectChildFragment.class);
        intent.putExtra("json_string", message.toJsonString());
        intent.putExtra("text", text);
        NormalActivity.putGroupExtras(intent, groupId, groupNumber, groupType, groupName);
        return  intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        text = bundle.getString("text");
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        Intent shareIntent = null;
        PraiseInfo item = adapter.getItem(position);
        String praiseInfoId = null;
        // Ids are turned into strings only when present, so a missing id is passed on as null, not
        // as "null".
        if(item.getId() != null ){
            praiseInfoId = String.valueOf(item.getId());
        }
        String name = item.getName();

        String messageSenderId = null;
        if(message.getFromUserId() != null ){
            messageSenderId = String.valueOf(message.getFromUserId());
        }
        // The search list opens when userType is "2", when the current user sent the message, or
        // when the tapped item's name equals "1"; everyone else gets the single detail screen.
        if ("2".equals(userType) ||StringUtils.equals(getCurrentUserId(), messageSenderId) || (StringUtils.equals(name, "1"))) {
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType,groupName);
            // The search list is scoped to this message id with search type 7.
            options.setSearchType(7);
            options.setMessageType(messageType);
            options.setMessageId(String.valueOf(message.getId()));
            options.setTitle(getString(R.string.recitation_detial_title));
            shareIntent = NormalActivity.createSearchMessageIntent(getActivity(), options);
            if (!StringUtils.isEmpty(messageSenderId)) {
                // The key is spelled exactly as the receiving screen must read it, and it is only
                // added when the sender id is known.
                shareIntent.putExtra("messaeg_from_user_id", messageSenderId);
            }
            shareIntent.putExtra("remark", true);
        } else {
            shareIntent = NormalActivity.createMessageDetailIntent(getActivity(), groupId, groupNumber, groupType, groupName,
                            String.valueOf(message.getId()),
                            message.getMsgType(),
                            messageSenderId,
                            text,
                            praiseInfoId);
        }
        startActivity(shareIntent);
    }

    @Override
    protected int getDefaultTitleRes(){
        return R.string.recitation_title;
    }
}
