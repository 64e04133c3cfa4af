/*
 * Shows a dialog with three score figures taken from a ScoreStats, and lets a teacher switch
 * whether the result is open by sending the updated ScoreStats to the PainterManager under the
 * cache key given at construction. showResult writes into views bound in initViews, so those views
 * must be bound before it runs; it then shows the dialog. When a dialog whose result was shown as
 * open is dismissed, a fresh ScoreStats with only isOpen false is sent under the same key.
 */
package cn.soldalix.architecture.vclib;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.ui.view.vclib.BaseDialog;

/**
 * 显示习题结果
 */
public class PraxisResultDialog extends BaseDialog implements View.OnClickListener {

    private TextView totalScoreView; // 总得分
    private TextView praxisScoreView; // 本次得分
    private TextView personCountView; // 击败人数
    private ImageView openButton;

    /**
     * Drives the open button's selected or normal image; onClick flips it and copies the new value
     * into scoreData.isOpen before sending.
     */
    private boolean openState;
    /**
     * Set from showResult's isOpen flag, and read on dismiss to decide whether a closing update
     * must be sent.
     */
    private boolean resultPublished;
    private final String cacheKey;
    private PushContent.ScoreStats scoreData;

    public PraxisResultDialog(@NonNull Context context, String cacheKey) {
        super(context);
        this.cacheKey = cacheKey;
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The closing update carries a new ScoreStats, not the shown scores, so only its
                // isOpen value of false is meaningful.
                if (resultPublished) {
                    PushContent.ScoreStats s = new PushContent.ScoreStats();
                    s.isOpen = false;
                    getDataManager().sendPraxisResult(cacheKey, s);
                }
            }
        });
    }

    private PainterManager dataManager;

    /**
     * Fetched lazily on first use with the application context, so the manager is never handed the
     * dialog's own context.
     */
    private PainterManager getDataManager() {
        if (dataManager == null) {
            dataManager = PainterManager.getInstance(getContext().getApplicationContext());
        }
        return dataManager;
    }

    // 显示习题结果
    public void showResult(PushContent.ScoreStats scoreData, boolean isTeacher, boolean isOpen) {
        this.resultPublished = isOpen;
        // The open button is only made visible here, for a teacher with an open result; this
        // method never hides it again.
        if (isTeacher && resultPublished) {
            openButton.setVisibility(View.VISIBLE);
        }
        this.scoreData = scoreData;
        totalScoreView.setText(getFormattedString(R.string.praxis_red_group_total_score, scoreData.sumScore));
        praxisScoreView.setText(getFormattedString(R.string.praxis_red_group_praxis_score, scoreData.getScore));
        personCountView.setText(getFormattedString(R.string.praxis_red_group_defeat_person_count, scoreData.defeatNumber));
        show();
    }

    public String getFormattedString(int resId, Object... objects) {
        return this.getContext().getString(resId, objects);
    }

    @Override
    public int getLayoutId() {
        return R.layout.vc_result_dialog;
    }

    /**
     * openButton must already be bound, because the image is swapped at once to match the new
     * state.
     */
    public void setOpenState(boolean openState) {
        this.openState = openState;
        openButton.setImageResource(openState ? R.drawable.ic_vc_lib_praxis_open_answer_select : R.drawable.ic_vc_lib_praxis_open_answer_normal);
    }

    @Override
    protected void initViews() {
        totalScoreView = findViewById(R.id.total_score);
        praxisScoreView = findViewById(R.id.praxis_score);
        personCountView = findViewById(R.id.person_count);
        openButton = findViewById(R.id.btn_open);
        openButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Relies on showResult having stored scoreData; the same object shown earlier is sent
        // again with its isOpen value set to the state after the flip.
        this.setOpenState(!this.isOpenState());
        this.scoreData.isOpen = this.isOpenState();
        this.getDataManager().sendPraxisResult(this.cacheKey, this.scoreData);
    }

    public boolean isOpenState() {
        return openState;
    }
}
