/*
 * Reuses HomeWorkSelectChildFragment's item list for the cook book. newIntent packs the message as
 * JSON, plus group and user extras, for NormalActivity. A tapped row opens CookBookDetailFragment
 * for that item. The title becomes the cook book name, and answer state is hidden.
 */
package cn.soldalix.architecture.cook_book;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.homework.HomeWorkSelectChildFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("CookSelectChildFragment")
public class CookSelectChildFragment extends HomeWorkSelectChildFragment {

    public static final Intent newIntent(Context context, Message message,
                                         String groupNumber, String userName, String userId, String msgNo) {

        Intent intent = NormalActivity.newIntent(context, CookSelectChildFragment.class);
        intent.putExtra("json_string", message.toJsonString());
        NormalActivity.fillExtras(intent, groupNumber, userName, userId, msgNo);

        return intent;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PraiseInfo classSession = adapter.getItem(position);
        // The item id and the message id are passed as strings, together with the inherited group
        // number, so the detail screen can locate the entry.
        Intent intent = CookBookDetailFragment.createIntent(getActivity(), String.valueOf(classSession.getId()), String.valueOf(message.getId()), groupNumber);
        startActivity(intent);
    }

    @Override
    protected int getDefaultTitleRes() {
        return R.string.cook_book_name;
    }

    @Override
    public boolean isShowAnswerState() {
        return false;
    }
}
