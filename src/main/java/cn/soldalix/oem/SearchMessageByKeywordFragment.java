/*
 * Opens a message search preset from SearchOptions: createIntent stores the options as JSON under
 * "options". Once the activity exists, one keyword query is sent through the parent's
 * messageSearcher, using its list mode and content URI, and the call is kept in searchCall.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;

@FragmentName("SearchMessageByKeywordFragment")
public class SearchMessageByKeywordFragment extends SearchMessageFragment {

    public static Intent createIntent(Context context, SearchOptions options) {
        Intent intent = NormalActivityIntents.createIntent(context, SearchMessageByKeywordFragment.class);
        intent.putExtra("options", options.toJson());
        return intent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The query is expressed as a Message whose extension is "keyword" and whose content is
        // the keyword from the options.
        Message msg = new Message();
        msg.setExtension("keyword");
        msg.setContent(options.getKeyword());

        searchCall = messageSearcher.queryMessagesByDefault(msg, getCurrentUserId(), 0,
                getListMode(), getContentUri(), new WeakRefResponseListener(this));
    }
}
