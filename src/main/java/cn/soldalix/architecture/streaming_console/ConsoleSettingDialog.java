/*
 * Shows a settings dialog with a cover image and two checkboxes, and reports each user change to
 * one SettingListener as an index plus a checked flag. The owner creates the dialog, sets the
 * listener, then calls updateSettings with server values. updateSettings raises suppressListener
 * around each programmatic setChecked, so those values are not echoed back as user changes. A tap
 * on the cover row reports index 2.
 */
package cn.soldalix.architecture.streaming_console;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.utils.ClassCoverLoader;
import cn.soldalix.groups.utils.UIAction;

public class ConsoleSettingDialog extends Dialog implements
    View.OnClickListener {

  private CheckBox shareCheck;
  private CheckBox autoControlCheck;
  private View window;
  private ImageView coverImage;
  /**
   * While true, both checkbox listeners return at once, so programmatic changes are not reported.
   */
  public boolean suppressListener;
  SettingListener listener;

  public ConsoleSettingDialog(@NonNull Context context) {
    // The layout must be set before initViews, because its findViewById calls look up views inside
    // that content.
    super(context, R.style.dialog);

    setupWindowFlags();

    setContentView(getLayoutId());
    Window window = getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // The width is half the screen, so a 1080 px wide display gives a 540 px dialog, and the
    // height wraps its content.
    params.width =
        (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.5D);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(params);
    initViews();
  }

  private void setupWindowFlags() {
    // Below KitKat the window keeps its default flags, and from KitKat on it is made full screen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return;
    }

    Window window = getWindow();
    final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setFlags(bits, bits);
  }

  public int getLayoutId() {
    return R.layout.dialog_console_setting;
  }

  public void setListener(SettingListener listener) {
    this.listener = listener;
  }

  public void loadCover(@NonNull MetaData metaData) {
    ClassCoverLoader.loadCover(getContext(), coverImage,
        metaData.getObj());
  }

  /**
   * A null argument leaves its view untouched, so a caller can update any subset of the three
   * settings.
   */
  public void updateSettings(MetaData cover, MetaData share, MetaData autoControl) {
    if (cover != null) {
      loadCover(cover);
    }
    if (share != null) {
      // setChecked fires the change listener synchronously when the state changes, so the flag
      // must be raised before the call and lowered after it.
      suppressListener = true;
      // Only the exact string "1" checks the box, and any other value, null included, unchecks it.
      shareCheck.setChecked("1".equals(share.getObj()));
      suppressListener = false;
    }
    if (autoControl != null) {
      suppressListener = true;
      autoControlCheck.setChecked("1".equals(autoControl.getObj()));
      suppressListener = false;
    }
  }

  protected void initViews() {
    window = findViewById(R.id.window);
    findViewById(R.id.live_cover).setOnClickListener(this);
    coverImage = findViewById(R.id.iv_live_cover);
    shareCheck =
        UIAction.setCheckBoxItemWithListener(window, R.id.live_can_share, R.string.live_can_share, true,
            new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressListener) {
                  return;
                }

                if (listener != null) {
                  // Index 0 reports the share checkbox.
                  listener.onSettingChanged(0, isChecked);
                }
              }
            });
    autoControlCheck =
        UIAction.setCheckBoxItemWithListener(window, R.id.auto_control, R.string.live_auto_control,
            true, new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (suppressListener) {
                  return;
                }
                if (listener != null) {
                  // Index 1 reports the auto-control checkbox.
                  listener.onSettingChanged(1, isChecked);
                }
              }
            });
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.live_cover) {
      if (listener != null) {
        // Index 2 reports a tap on the cover row, and its flag is always true because no checkbox
        // is involved.
        listener.onSettingChanged(2, true);
      }
    }
  }

  public interface SettingListener {

    /**
     * which is 0 for share, 1 for auto control and 2 for a cover tap, and checked is meaningful
     * only for 0 and 1.
     */
    void onSettingChanged(int which, boolean checked);
  }
}
