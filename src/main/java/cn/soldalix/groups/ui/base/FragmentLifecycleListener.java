package cn.soldalix.groups.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Told of the lifecycle calls of a fragment of the project.
 */
public interface FragmentLifecycleListener {

    void onAttach(Fragment fragment, Activity activity);

    void onActivityCreated(Fragment fragment, Bundle savedInstanceState);

    void onViewStateRestored(Fragment fragment, Bundle savedInstanceState);

    void onStart(Fragment fragment);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onStop(Fragment fragment);

    void onSaveInstanceState(Fragment fragment, Bundle outState);

    void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data);

    void onDestroyView(Fragment fragment);

    void onDestroy(Fragment fragment);

    void onDetach(Fragment fragment);
}
