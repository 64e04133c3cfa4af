/*
 * Runs a slide-to-match captcha as a standalone screen driven by a seek bar. onCreate inflates the
 * layout, binds the captcha view, seek bar, tip text and refresh button, and loads the default
 * image asynchronously before the first puzzle is built. Dragging feeds the bar's progress into
 * the captcha view, and releasing asks the view to match. Its callbacks either report success to
 * the caller or reset the puzzle and the bar for another try, and the refresh button builds a new
 * puzzle at any time.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.KeyboardUtils;

import com.mcxtzhang.captchalib.SwipeCaptchaView;

/**
 * Builds its own captcha screen. matchSuccess reports RESULT_OK with "text" set to true and then finishes.
 */
public class SwipeCaptchaConfirm extends MGBaseFragmentActivity implements View.OnClickListener, SwipeCaptchaView.OnCaptchaMatchCallback, SeekBar.OnSeekBarChangeListener {

    private SwipeCaptchaView captchaView;
    private SeekBar seekBar;
    private TextView tipView;
    private ImageView refreshView;

    @Override
    public void matchSuccess(SwipeCaptchaView swipeCaptchaView) {
        // Disabling the bar stops further drags from moving the piece between a successful match
        // and finish.
        seekBar.setEnabled(false);
        showLongToast(R.string.swip_captcha_success);
        tipView.setText("");
        tipView.setVisibility(View.VISIBLE);

        Intent intent = new Intent();
        intent.putExtra("text",true);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected boolean isNotFragmentHost() {
        return true;
    }

    @Override
    public void matchFailed(SwipeCaptchaView swipeCaptchaView) {
        showLongToast(R.string.swip_captcha_fail);
        // On failure the captcha view is asked to reset and the bar goes back to 0, so the next
        // drag starts from the left edge.
        swipeCaptchaView.resetCaptcha();
        seekBar.setProgress(0);
        tipView.setText(R.string.swipe_captcha_tip);
        tipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.refresh_switch) {
            // Re-enables the seek bar that matchSuccess disabled and resets progress to 0.
            captchaView.createCaptcha();
            seekBar.setEnabled(true);
            seekBar.setProgress(0);
            tipView.setText(R.string.swipe_captcha_tip);
            tipView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup view = new FrameLayout(this);
        LayoutInflater.from(this).inflate(R.layout.swipe_captcha_confirm, view, true);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.findViewById(R.id.dialog_layout).getLayoutParams();
        // Both margins get the same value, the one KeyboardUtils.dpToPx returns for 40, and they
        // are set before setContentView attaches the view.
        params.topMargin = params.bottomMargin = KeyboardUtils.dpToPx(this, 40f);
        setContentView(view);
        captchaView = findViewById(R.id.swipeCaptchaView);
        captchaView.setOnCaptchaMatchCallback(this);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        tipView = findViewById(R.id.swipe_captcha_tip);

        refreshView = findViewById(R.id.refresh_switch);
        refreshView.setOnClickListener(this);

        // The default image loads asynchronously. Exceptions from captchaView.createCaptcha() inside the
        // callback are printed, not rethrown.
        com.bumptech.glide.Glide.with(this).asDrawable().load(Integer.valueOf(R.drawable.swipe_captcha_default)).into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {

            @Override
            public void onResourceReady(Drawable drawable, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                captchaView.setImageDrawable(drawable);
                try {
                    captchaView.createCaptcha();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every progress change moves the captcha piece and hides the tip, including the
        // programmatic setProgress(0) resets in matchFailed and onClick.
        captchaView.setCurrentSwipeValue(progress);
        tipView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The bar's maximum is taken from the captcha view each time a drag starts, so progress
        // maps directly onto the view's swipe range even after a new puzzle is created.
        seekBar.setMax(captchaView.getMaxSwipeValue());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Lifting the finger triggers the match check. Its outcome comes back through the
        // matchSuccess and matchFailed callbacks registered in onCreate.
        captchaView.matchCaptcha();
    }
}
