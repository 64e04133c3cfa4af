package cn.soldalix.groups.utils.task;

/**
 * Work for a background thread. Subclasses put the work in one of the hooks: doWork, onRun,
 * runInBackground or doInBackground (they are called in that chain, each by default going on to
 * the next).
 */
public abstract class BackgroundTask implements Runnable {

    @Override
    public final void run() {
        doInBackground();
    }

    protected void doInBackground() {
        runInBackground();
    }

    protected void runInBackground() {
        onRun();
    }

    protected void onRun() {
        doWork();
    }

    protected void doWork() {
    }
}
