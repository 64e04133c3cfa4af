package cn.soldalix.groups;

import android.content.Intent;

/**
 * Receives the app-wide intents of the actions it is registered for
 * (MGApp.registerIntentListener).
 */
public abstract class IntentListener {

    /** Called by MGApp for each dispatched intent of a registered action. */
    public void onIntent(Intent intent) {
        onIntentReceived(intent);
    }

    /** The hook for each intent; by default it goes on to {@link #dispatchIntent}. */
    protected void onIntentReceived(Intent intent) {
        dispatchIntent(intent);
    }

    /** Where a listener that does not override onIntentReceived handles the intent. */
    protected void dispatchIntent(Intent intent) {
    }
}
