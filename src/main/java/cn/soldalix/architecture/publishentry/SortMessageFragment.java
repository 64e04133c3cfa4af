/*
 * Lets the user reorder the selected fields by dragging and returns the new order to the caller.
 * onCreate parses the fields and custom options from JSON and removes each entry with id -1 from
 * the list, keeping the last one in extraMessage, so it is never shown or dragged. The
 * ItemTouchHelper callback swaps entries in messages as rows move. The confirm button returns
 * messages in their new order with extraMessage appended last, along with the options unchanged.
 */
package cn.soldalix.architecture.publishentry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@FragmentName("SortMessageFragment")
public class SortMessageFragment extends BaseListFragment<MetaData> {
    private List<MetaData> messages;
    /**
     * The custom field, held apart from the sortable list and added back at the end of the result.
     */
    public MetaData extraMessage;
    private List<QuestionInfo.QuestionItem> questions;

    /**
     * 构建意图
     *
     * @param context 上下文
     * @return 意图
     */
    public static final Intent newIntent(Context context, List<MetaData> messages, List<QuestionInfo.QuestionItem> questions) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SortMessageFragment.class);
        Gson gson = GsonUtil.getGson();
        // Null lists are left out, so onCreate then leaves the matching field null.
        if (messages != null) {
            intent.putExtra("bunkey_meta_datas", gson.toJson(messages));
        }
        if (questions != null) {
            intent.putExtra("bunkey_questions", gson.toJson(questions));
        }
        return intent;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_move;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, MetaData item) {
        super.convertItem(helper, item);
        helper.setText(R.id.key, item.getKey());
    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        super.onRightImageClicked(v, type);

        Intent data = new Intent();
        Gson gson = GsonUtil.getGson();
        if (questions != null) {
            data.putExtra("bunkey_questions", gson.toJson(questions));
        }

        if (messages != null) {
            // Copied so that appending the custom field leaves messages itself unchanged.
            List<MetaData> result = new ArrayList<>(messages);
            if (extraMessage != null) {
                result.add(extraMessage);
            }
            data.putExtra("bunkey_meta_datas", gson.toJson(result));
        }

        setResultAndFinish(data);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        addHeader(R.layout.header_publish_enter_select_message_hint);
        setTitleText(R.string.sort_message_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drag support is attached once the list view exists; the rows are the messages list with
        // the custom field already removed.
        new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);
        getAdapter().setNewData(messages);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        String messageStr = arguments.getString("bunkey_meta_datas");
        if (StringUtils.isNotEmpty(messageStr)) {
            messages = Utility.parseArrayList(messageStr, MetaData.class);

            Iterator<MetaData> iterator = messages.iterator();
            while (iterator.hasNext()) {
                MetaData message = iterator.next();
                // Each id -1 entry is removed through the iterator; if there are several, only the
                // last one stays in extraMessage.
                if (message.getId() == -1) {
                    extraMessage = message;
                    iterator.remove();
                }
            }
        }

        String questionStr = arguments.getString("bunkey_questions");
        if (StringUtils.isNotEmpty(questionStr)) {
            questions = Utility.parseArrayList(questionStr, QuestionInfo.QuestionItem.class);
        }
    }

    ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows move only up and down; swiping is off.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The row at adapter position 1 (the first message after the header added in
            // onViewCreated) and the header rows can't be dragged. Only the source is checked, so
            // other rows may still be dropped onto it.
            if (source.getAdapterPosition() == 1 || source.getAdapterPosition() < adapter.getHeaderLayoutCount()) {
                return false;
            }

            // Adapter positions include the header rows, so they are shifted by the header count
            // before swapping: with one header, moving the row at 3 onto 2 swaps messages[2] and
            // messages[1].
            adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            Collections.swap(messages, source.getAdapterPosition() - adapter.getHeaderLayoutCount(), target.getAdapterPosition() - adapter.getHeaderLayoutCount());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press starts a drag without a separate handle.
            return true;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            // Any row may be a drop target; only the source is checked in onMove.
            return true;
        }

    };
}
