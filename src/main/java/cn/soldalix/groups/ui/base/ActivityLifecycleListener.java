package cn.soldalix.groups.ui.base;

import android.content.Intent;
import android.os.Bundle;

/**
 * Told of the lifecycle calls of a {@link ToastActivity}.
 */
public interface ActivityLifecycleListener {

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
