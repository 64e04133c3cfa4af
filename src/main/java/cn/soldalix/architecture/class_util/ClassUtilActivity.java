/*
 * Shows one in-class exercise view chosen by an integer type and relays between that view and a
 * bound ClassUtilsService. onCreate reads the type, builds the view and binds the service, and
 * onServiceConnected registers this activity as the service callback. Submitted answers go to the
 * service as JSON, race results come back through onSubmitResult, and a praxis change from the
 * service rebuilds the view. onDestroy releases the view, unbinds and detaches the callback.
 */
package cn.soldalix.architecture.class_util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import cn.soldalix.architecture.class_util.view.BasePraxisView;
import cn.soldalix.architecture.class_util.view.PraxisView2;
import cn.soldalix.architecture.class_util.view.RaceView;
import cn.soldalix.architecture.class_util.view.SelectView;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.services.ClassUtilsService;
import cn.soldalix.groups.logic.transport.data.ClassUtilData;
import cn.soldalix.groups.utils.ToastUtils;

public class ClassUtilActivity extends AppCompatActivity
        implements ClassUtilsService.ClassUtilCallback, BasePraxisView.PraxisSubmitListener {
    public int praxisType;

    private FrameLayout contentRoot;
    private BasePraxisView praxisView;

    /**
     * Stays null until the connection is made, so onSubmit drops any answer given before binding.
     */
    private ClassUtilsService.ClassUtilBinder service;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (ClassUtilsService.ClassUtilBinder) binder;
            service.setCallback(ClassUtilActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void readIntentExtras() {
        Intent intent = getIntent();
        praxisType = intent.getIntExtra("praxis_type", 0);
        intent.getStringExtra("group_number");
    }

    /**
     * Type 0 gives a RaceView, 1 and 2 a SelectView and 3 a PraxisView2; any other value leaves
     * the container empty. The old view is released before it is replaced so that its timer stops.
     */
    private void refreshPraxisView() {
        contentRoot.removeAllViews();
        if (praxisView != null) {
            praxisView.release();
            praxisView = null;
        }
        switch (praxisType) {
            case 1:
            case 2:
                praxisView = new SelectView(this);
                break;
            case 0:
                praxisView = new RaceView(this);
                break;
            case 3:
                praxisView = new PraxisView2(this);
                break;
        }
        if (praxisView != null) {
            praxisView.setOnSubmitListener(this);
            praxisView.setType(praxisType);
            Intent intent = getIntent();
            // The launching intent may carry a TCP response, and when its cmd is 1 and the view is
            // a race, its status and user id set the first race state. This runs on every refresh,
            // so a later praxis change back to type 0 applies the same launch state again.
            ClassUtilData.TcpResponse response = intent.getParcelableExtra("data");
            if (response != null) {
                if (response.cmd == 1 && praxisView instanceof RaceView) {
                    ((RaceView) praxisView).setState(response.status, response.data != null ? response.data.userId : null);
                }
            }
            contentRoot.addView(praxisView);
        }
    }

    private void bindClassUtilsService() {
        Intent intent = new Intent(this, ClassUtilsService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void initContent() {
        setContentView(R.layout.class_util_activity);
        contentRoot = (FrameLayout) findViewById(R.id.content_root);
        refreshPraxisView();
    }

    @Override
    public void onPraxisChanged(int praxisType) {
        this.praxisType = praxisType;
        refreshPraxisView();
    }

    @Override
    public void onSubmit(ClassUtilData.TcpData data) {
        // A null answer means the view turned the submit down (for example, no option chosen), so
        // nothing is sent and no toast appears.
        if (service != null && data != null) {
            service.submitAnswer(data.toJson4());
            ToastUtils.show(this, R.string.submit_success);
        }
    }

    /**
     * The service calls this with a race status, which is ignored unless the current view is a
     * RaceView.
     */
    @Override
    public void onSubmitResult(String status, Long userId) {
        if (praxisView != null && praxisView instanceof RaceView) {
            ((RaceView) praxisView).setState(status, userId);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        initContent();
        bindClassUtilsService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (praxisView != null) {
            praxisView.release();
        }

        unbindService(serviceConnection);
        serviceConnection = null;

        // Detaching the callback keeps the service from calling into this finished activity.
        if (service != null) {
            service.setCallback((ClassUtilsService.ClassUtilCallback) null);
        }
        service = null;
    }
}
