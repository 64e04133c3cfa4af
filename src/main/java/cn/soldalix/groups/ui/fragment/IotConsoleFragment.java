/*
 * Offers a small control panel with three rows: light, curtain and air conditioner. Each row opens
 * an option picker, and the choice is turned into an array of text commands written to a TCP
 * socket. The fragment is the callback for two handlers. mCommandHandler runs on a background
 * HandlerThread and handles what 0 by doing the blocking socket write. mUiHandler runs on the main
 * looper and handles what 1 by ending the loading state and showing a failure toast if one is
 * needed. onDestroyView dismisses the menus, clears both queues and quits the background thread.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * 控制台
 */
@FragmentName("IotConsoleFragment")
public class IotConsoleFragment extends BaseFragment implements View.OnClickListener
        , OptionPicker.OnOptionSelectedListener, Handler.Callback {

    // 0 = 打开
    private static final int ITEM_OPEN = 0;
    // 1 = 关闭
    private static final int ITEM_CLOSE = 1;

    /**
     * Created together with mCommandThread in sendCommands. After onDestroyView nulls the thread,
     * the next send builds a fresh pair, because that check is keyed on the thread field.
     */
    private Handler mCommandHandler;
    private HandlerThread mCommandThread;
    // 0 = 发送命令, arg1: 1 = 发送失败结束
    // 1 = 发送结束或失败
    private Handler mUiHandler;

    /**
     * Each picker is built on its first click and kept. onOptionSelected tells the devices apart
     * by comparing menu identity against these fields.
     */
    private OptionPicker mLightMenu;
    private OptionPicker mCurtainMenu;
    private OptionPicker mAirConditionerMenu;

    /**
     * The thread is created on demand and reused until the view is destroyed. Clearing queued messages cancels a pending delayed
     * fallback from an earlier choice. With a delay and fbCommands, the first batch carries arg1 =
     * 1, so its success does not end the loading. Only the delayed batch ends it. For example,
     * curtain open sends C0 and B1 now and B0 after 10000 ms.
     */
    private void sendCommands(final String[] commands, long delay, final String[] fbCommands) {
        if (mCommandThread == null) {
            mCommandThread = new HandlerThread("IotCommand");
            mCommandThread.start();
            mCommandHandler = new Handler(mCommandThread.getLooper(), this);
        }
        mCommandHandler.removeCallbacksAndMessages(null);

        // The loading state is ended only by a what 1 message arriving at mUiHandler from
        // handleMessage.
        showLoadingWithId(R.string.please_wait, false);
        //  发送命令, arg1: 1 = 发送失败结束
        if (delay > 0 && fbCommands != null) {
            // Arguments are what 0, arg1 1, arg2 0 and obj commands. Setting arg1 to 1 tells
            // handleMessage to report this batch only if it fails.
            mCommandHandler.obtainMessage(0, 1, 0, commands).sendToTarget();
            // This message leaves arg1 at 0, so the delayed batch reports its result either way
            // and ends the loading.
            mCommandHandler.sendMessageDelayed(mCommandHandler.obtainMessage(0, fbCommands), delay);
        } else {
            mCommandHandler.obtainMessage(0, commands).sendToTarget();
        }
    }

    /**
     * Opens a new connection for every batch, with a 2000 ms connect timeout, and writes each
     * command in order with a 500 ms pause between them. It returns false on a connect or write
     * error. This blocks the calling thread. For example, ["C0", "B1"] takes about 500 ms plus the
     * connect time.
     */
    private boolean sendCommandBySocket(final String[] commands) {
        // Left unassigned here because the first try either assigns the socket or returns, so the
        // finally block always sees a connected socket.
        Socket socket;
        OutputStream os = null;
        try {
            SocketAddress address = new InetSocketAddress("iot.example", 8888);
            socket = new Socket();
            socket.connect(address, 2000);
        } catch (Exception e) {
            FileLogger.errorWithThrowable("IotConsoleFragment", "sendCommandBySocket connect error", e);
            return false;
        }
        try {
            os = socket.getOutputStream();
            // Skips the pause before the first command, so N commands incur N-1 pauses.
            boolean iterSleep = false;
            for (String command : commands) {
                if (iterSleep) {
                    SystemClock.sleep(500);
                }
                // The bytes use the platform default charset. No separator is added between
                // commands, so only the flush and the pause keep them apart.
                os.write(command.getBytes());
                os.flush();
                iterSleep = true;
            }
            FileLogger.info("IotConsoleFragment", String.format("sendCommandBySocket ok, commands: %s", Arrays.toString(commands)));
        } catch (Exception e) {
            FileLogger.errorWithThrowable("IotConsoleFragment", "sendCommandBySocket send error", e);
            return false;
        } finally {
            // Runs on both the success and the failure paths, so each batch releases its
            // connection before the thread takes the next message.
            FileUtil.closeQuietly(os);
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        return true;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        return inflater.inflate(R.layout.iot_console, container, false);
    }

    /**
     * Builds the two-item open/close picker shared by the light and the curtain. The air
     * conditioner builds its own single-item picker in onClick.
     */
    private OptionPicker createSwitchMenu() {
        OptionPicker menu = new OptionPicker(getActivity());
        menu.setOnOptionSelectedListener(this);
        menu.addItem(ITEM_OPEN, R.string.iot_console_open);
        menu.addItem(ITEM_CLOSE, R.string.iot_console_close);
        return menu;
    }

    @Override
    public void onOptionSelected(OptionPicker menu, OptionPicker.OptionItem item) {
        switch (item.getId()) {
            case ITEM_OPEN: {
                if (menu == mLightMenu) {
                    // The light takes one command each way: A1 to open, A0 to close.
                    sendCommands(new String[]{"A1"}, 0, null);
                } else if (menu == mCurtainMenu) {
                    sendCommands(new String[]{"C0", "B1"}, 10 * 1000, new String[]{"B0"});
                } else if (menu == mAirConditionerMenu) {
                    // The air conditioner sends the same hwkg command for both ids. Its own picker
                    // only offers ITEM_OPEN anyway.
                    sendCommands(new String[]{"hwkg"}, 0, null);
                }
                break;
            }
            case ITEM_CLOSE: {
                if (menu == mLightMenu) {
                    sendCommands(new String[]{"A0"}, 0, null);
                } else if (menu == mCurtainMenu) {
                    // Close mirrors open: B0 and C1 are sent now, and C0 follows after 10000 ms as
                    // the delayed batch that ends the loading.
                    sendCommands(new String[]{"B0", "C1"}, 10 * 1000, new String[]{"C0"});
                } else if (menu == mAirConditionerMenu) {
                    sendCommands(new String[]{"hwkg"}, 0, null);
                }
                break;
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves the message unhandled once the fragment is detached, so no socket
        // work starts for a screen that is gone.
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 0: {
                String[] commands = (String[]) msg.obj;
                // This case runs on the command thread, because only mCommandHandler is given
                // messages with what 0.
                boolean result = sendCommandBySocket(commands);
                // Checked again because the send can block for seconds, during which the fragment
                // may have been detached.
                if (isAdded()) {
                    // Traces: a plain batch that succeeds posts an empty what 1 with arg1 0, which
                    // dismisses without a toast. Any failure posts what 1 with arg1 1. The first
                    // half of a delayed pair that succeeds posts nothing and leaves the loading to
                    // the fallback.
                    if (msg.arg1 != 1 || !result) {
                        if (!result) {
                            mUiHandler.obtainMessage(1, 1, 0).sendToTarget();
                        } else {
                            mUiHandler.sendEmptyMessage(1);
                        }
                    }
                }
                return true;
            }
            case 1: {
                dismissProgress();
                // Runs on the main thread and drops any queued fallback. For example, if the
                // curtain's first batch fails, the pending B0 or C0 is never sent.
                mCommandHandler.removeCallbacksAndMessages(null);
                if (msg.arg1 == 1) {
                    showLongToast(R.string.action_failed);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here on the main thread, so it binds to the main looper and what 1 can touch
        // views and dialogs.
        mUiHandler = new Handler(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.light) {
            // The picker is created lazily on the first tap, and a tap while it is already showing
            // does nothing.
            if (mLightMenu == null) {
                mLightMenu = createSwitchMenu();
                mLightMenu.setCancelable(true);
                mLightMenu.setTitle(R.string.iot_console_light);
            }
            if (mLightMenu.isShowing()) {
                return;
            }
            mLightMenu.show();
        } else if (id == R.id.curtain) {
            if (mCurtainMenu == null) {
                mCurtainMenu = createSwitchMenu();
                mCurtainMenu.setCancelable(true);
                mCurtainMenu.setTitle(R.string.iot_console_curtain);
            }
            if (mCurtainMenu.isShowing()) {
                return;
            }
            mCurtainMenu.show();
        } else if (id == R.id.air_conditioner) {
            if (mAirConditionerMenu == null) {
                // The air conditioner picker has a single item with ITEM_OPEN, labelled as
                // open-or-close, because the device takes one toggle command.
                mAirConditionerMenu = new OptionPicker(getActivity());
                mAirConditionerMenu.setOnOptionSelectedListener(this);
                mAirConditionerMenu.addItem(ITEM_OPEN, R.string.iot_console_open_or_close);
                mAirConditionerMenu.setCancelable(true);
                mAirConditionerMenu.setTitle(R.string.iot_console_air_conditioner);
            }
            if (mAirConditionerMenu.isShowing()) {
                return;
            }
            mAirConditionerMenu.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLightMenu != null) {
            mLightMenu.dismiss();
        }
        if (mCurtainMenu != null) {
            mCurtainMenu.dismiss();
        }
        if (mAirConditionerMenu != null) {
            mAirConditionerMenu.dismiss();
        }

        // Queued messages are cleared before the thread quits, so a pending fallback batch cannot
        // fire. A send already in progress still runs to its end, but its isAdded check then stops
        // the UI message.
        if (mCommandHandler != null) {
            mCommandHandler.removeCallbacksAndMessages(null);
        }
        if (mCommandThread != null) {
            mCommandThread.quit();
            mCommandThread = null;
        }
        if (mUiHandler != null) {
            mUiHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.iot_console_title);
        // 灯
        View item = view.findViewById(R.id.light);
        TextView tv = (TextView) item.findViewById(R.id.key);
        tv.setText(R.string.iot_console_light);
        item.setOnClickListener(this);

        // 窗帘
        item = view.findViewById(R.id.curtain);
        tv = (TextView) item.findViewById(R.id.key);
        tv.setText(R.string.iot_console_curtain);
        item.setOnClickListener(this);

        // 空调
        item = view.findViewById(R.id.air_conditioner);
        tv = (TextView) item.findViewById(R.id.key);
        tv.setText(R.string.iot_console_air_conditioner);
        item.setOnClickListener(this);

        // At this point item refers to the air conditioner row, so only that last row gets the
        // background without a divider.
        UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
    }
}
