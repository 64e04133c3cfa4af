/*
 * Shows UserGuideFragment in the content frame as a screen that the back key cannot leave.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.UserGuideFragment;

public class UserGuide extends MGBaseFragmentActivity {
    public static Intent newIntent(Context context) {
        return new Intent(context, UserGuide.class);
    }

    @Override
    protected boolean isNotFragmentHost() {
        // Returns true, and onCreate then places the guide fragment into its content frame itself.
        return true;
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        // Runs only on first creation, so recreation keeps the restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, UserGuideFragment.newInstance()).commit();
        }
    }
}
