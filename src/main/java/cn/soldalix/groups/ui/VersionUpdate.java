/*
 * Runs the app-update dialog in two modes chosen by the action_type extra: 0 shows the version
 * details and offers a download or install, and 1 asks the user to confirm cancelling a running
 * download. onCreate builds the dialog, binds its views in initNfc, and for type 0 takes the
 * version info from the intent JSON or from AppPrefs. It then fills the dialog through
 * bindVersionInfo and switches the button to install when a complete apk for that build already
 * exists. Download callbacks (onProgress, onResponse) post messages 0 and 2 to mDownloadHandler,
 * and handleMessage applies them to the views on the thread that created the handler.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.services.DownloadService;
import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.SystemIntents;
import cn.soldalix.groups.utils.Utility;

import java.io.File;

public class VersionUpdate extends MGBaseFragmentActivity implements View.OnClickListener,
		FileTransferManager.ProgressCallback, Response.ResponseListener, Handler.Callback {

	/**
	 * 升级信息
	 * @return Intent
	 */
	public static Intent newIntent(Context context, CheckVersionUpdateResp.VersionInfo info) {
		// The version info travels as Gson JSON under version_info. A null info omits that extra,
		// and onCreate then falls back to AppPrefs.
		Intent intent = new Intent(context, VersionUpdate.class);
		if (info != null) {
			intent.putExtra("version_info", GsonUtil.getGson().toJson(info));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// This builder always asks for mode 0, the update prompt.
		intent.putExtra("action_type", 0);
		return intent;
	}


	/**
	 * 0 means the update prompt and 1 the cancel prompt. onCreate reads it from the action_type
	 * extra, defaulting to 0, and onClick branches on it.
	 */
	private int mActionType;
	private CheckVersionUpdateResp.VersionInfo mVersionInfo;
	/**
	 * Non-null only when onCreate found a complete apk for this build; the positive button then
	 * opens the installer instead of downloading.
	 */
	private String mLocalFilePath;

	private ViewStub mProgressLayoutStub;

	private TextView mTitleView;
	private View mTitleDivider;
	private TextView mContentView;
	private Button mNegativeButton;
	private Button mPositiveButton;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private TextView mErrorText;
	private ImageView mDividerView;
	/**
	 * Created in onCreate only after valid version info is found; mode 1 returns before this
	 * point.
	 */
	private Handler mDownloadHandler;

	/**
	 * 绑定升级信息
	 * @param versionInfo 升级信息
	 */
	private void bindVersionInfo(CheckVersionUpdateResp.VersionInfo versionInfo) {
		// Uses the titled format with the version when one is present, and a plain title
		// otherwise.
		String version = versionInfo.getCurrentVersion();
		if (!StringUtil.isEmpty(version)) {
			mTitleView.setText(getString(R.string.version_update_title_fmt, version));
		} else {
			mTitleView.setText(R.string.version_update_title);
		}
		mTitleView.setVisibility(View.VISIBLE);
		mTitleDivider.setVisibility(View.VISIBLE);

		String content = versionInfo.getVersionDesc();
		if (StringUtil.isEmpty(content)) {
			content = getString(R.string.version_update_desc_default);
		}

		mContentView.setVisibility(View.VISIBLE);
		mContentView.setText(content);

		// Status 5 shows only the download button, with the single-button background and no
		// divider. With back also disabled, this prompt can't be dismissed without acting on it.
		// Any other status shows cancel and download side by side.
		if (versionInfo.getStatus() == 5) {
			mNegativeButton.setVisibility(View.GONE);
			mPositiveButton.setText(R.string.version_update_download);
			mPositiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_single);
			mPositiveButton.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.GONE);
		} else {
			mNegativeButton.setText(R.string.version_update_cancel);
			mNegativeButton.setVisibility(View.VISIBLE);
			mPositiveButton.setText(R.string.version_update_download);
			mPositiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
			mPositiveButton.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Synchronized, and it returns at once while the manager reports a download in progress, so a
	 * second call can't start a parallel download. Otherwise it shows the progress area reset to
	 * 0%, registers this activity for progress and response callbacks, and starts the download
	 * with the size, version and build count of mVersionInfo.
	 */
	private synchronized void startDownload(String url) {
        CommonFuncManager.ApkDownloadManager manager = CommonFuncManager.ApkDownloadManager.getInstance(getApplicationContext());
		if (manager.isDownloading()) {
			return;
		}

		mProgressLayoutStub.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(0);
		mPositiveButton.setText(R.string.version_update_downloading);
		mProgressText.setVisibility(View.VISIBLE);
		mErrorText.setVisibility(View.GONE);
		mProgressText.setText(getString(R.string.version_update_progress_text, 0));
		manager.setProgressListener(this);
		manager.setResponseListener(this);
		manager.startDownload(url, mVersionInfo.getFileSize(), mVersionInfo.getCurrentVersion(), mVersionInfo.getBuildCount(), false, null);
	}

	/**
	 * Reuses the same dialog views for the cancel prompt: it hides the title, replaces the content
	 * text and labels the buttons Cancel and OK.
	 */
	private void enableNfcForeground() {
		mTitleView.setVisibility(View.GONE);
		mTitleDivider.setVisibility(View.GONE);
		mContentView.setText(R.string.version_update_cancel_alert_content);
		mNegativeButton.setText(R.string.cancel);
		mNegativeButton.setVisibility(View.VISIBLE);
		mPositiveButton.setText(R.string.ok);
		mPositiveButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_right);
		mPositiveButton.setVisibility(View.VISIBLE);
		mDividerView.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("ConstantConditions")
	private void initNfc() {
		mProgressLayoutStub = (ViewStub) findViewById(R.id.progress_layout_stub);
		// The stub is inflated first so the progress views exist for the lookups below. Calling
		// setVisibility on an inflated ViewStub applies to the inflated layout, so the progress
		// area stays hidden until a download or an existing apk shows it.
		mProgressLayoutStub.inflate();
		mProgressLayoutStub.setVisibility(View.GONE);

		mTitleView = (TextView) findViewById(R.id.title);
		mTitleDivider = findViewById(R.id.title_divider);

		mContentView = (TextView) findViewById(R.id.content);
		mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mNegativeButton = (Button) findViewById(R.id.negative);
		mNegativeButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_normal_btn_text));
		mNegativeButton.setBackgroundResource(R.drawable.btn_mg_alert_dialog_left);
		mNegativeButton.setOnClickListener(this);

		mPositiveButton = (Button) findViewById(R.id.positive);
		mPositiveButton.setTextColor(getResources().getColorStateList(R.color.mg_alert_dialog_recommend_btn_text));
		mPositiveButton.setOnClickListener(this);

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		// A maximum of 100 makes every value passed to setProgress a percentage.
		mProgressBar.setMax(100);

		mProgressText = (TextView) findViewById(R.id.progress_text);
		mErrorText = (TextView) findViewById(R.id.err_text);
		mErrorText.setText(R.string.version_update_download_failed);

		mDividerView = (ImageView) findViewById(R.id.btn_divider);
	}

	@Override
	public void onProgress(Object key, long currentSize, int code, long totalSize) {
		// Converts bytes to a percentage in float and passes it in arg1. For example, 2,500,000 of
		// 10,000,000 bytes gives 0.25 * 100 = 25.
		mDownloadHandler.obtainMessage(0, (int)((float)currentSize / totalSize * 100), 0).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Once the activity is finishing, queued progress and result messages are dropped without
		// touching the views.
		if (isFinishing()) {
			return false;
		}

		switch (msg.what) {
			case 0: {
				mProgressBar.setProgress(msg.arg1);
				mProgressText.setText(getString(R.string.version_update_progress_text, msg.arg1));
				return true;
			}

			case 2: {
				FileTransferManager.DownloadResponse downloadResponse = (FileTransferManager.DownloadResponse) msg.obj;
				// A response code of 2 counts as a finished download. Any other code shows the
				// error text and a toast, and resets the button label so the user can try again.
				if (2 != downloadResponse.getCode()) {
					mProgressText.setVisibility(View.GONE);
					mErrorText.setVisibility(View.VISIBLE);
					showLongToast(R.string.version_update_download_failed);
					mPositiveButton.setText(R.string.version_update_download);
				} else {
					mProgressBar.setProgress(100);
					mProgressText.setText(R.string.version_update_download_done);
					mPositiveButton.setText(R.string.version_update_install);
					// On success the dialog closes right after marking the download complete.
					finish();
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * The positive click uses this result to choose between startDownload inside the dialog and a
	 * background DownloadService.
	 */
	protected boolean disableNfcForeground() {
		return true;
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.negative:
				// In the update prompt, Cancel also tells the manager to cancel. In the cancel
				// prompt, Cancel only closes the dialog.
				if (mActionType == 0) {
                    CommonFuncManager.ApkDownloadManager manager = CommonFuncManager.ApkDownloadManager.getInstance(getApplicationContext());
					manager.cancel2();
				}
				break;

			case R.id.positive:
				// In the cancel prompt, OK confirms and cancels the running download.
				if (mActionType == 1) {
                    CommonFuncManager.ApkDownloadManager manager = CommonFuncManager.ApkDownloadManager.getInstance(getApplicationContext());
					manager.cancel2();
				} else {
					// If storage is unavailable, the click returns without finishing and the
					// dialog stays open.
					if (!Utility.checkSdcardAvailable(this)) {
						return;
					}
					if (mLocalFilePath != null) {
						Intent installIntent = SystemIntents.getInstallIntent(mLocalFilePath);
						// NEW_TASK lets the installer run as its own task, separate from this
						// dialog.
						installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(installIntent);
					} else if (!disableNfcForeground()) {
						startDownload(mVersionInfo.getDownloadUri());
						return;
					} else {
						// Hands the download to DownloadService with the same URL, size, version
						// and build count, then tells the user it continues in the background. The
						// dialog closes after that.
						Intent intent = new Intent(this, DownloadService.class);
						intent.putExtra("extra_url", mVersionInfo.getDownloadUri());
						intent.putExtra("file_size", mVersionInfo.getFileSize());
						intent.putExtra("apk_version", mVersionInfo.getCurrentVersion());
						intent.putExtra("apk_build_count", mVersionInfo.getBuildCount());
						startService(intent);

						showShortToast(getString(R.string.download_bg));
					}
				}
				break;

			default:
				// Clicks on any other view return without closing the dialog.
				return;
		}

		// Every click handled above closes the dialog, unless it returned early.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes instead of rebuilding, just as in the time-lock dialogs.
		if (savedInstanceState == null) {
			FrameLayout rootLayout = new FrameLayout(this);

			LayoutInflater.from(this).inflate(R.layout.mg_alert_dialog, rootLayout, true);

			View view = rootLayout.findViewById(R.id.dialog_layout);
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			marginLayoutParams.topMargin = marginLayoutParams.bottomMargin = KeyboardUtils.dp2px(this, 40.0F);
			setContentView(rootLayout);

			initNfc();

			Intent intent = getIntent();
			mActionType = intent.getIntExtra("action_type", 0);
			// Mode 1 needs no version info and skips the rest, including the keep-screen-on flag.
			if (mActionType == 1) {
				enableNfcForeground();
				return;
			}

			if (intent.hasExtra("version_info")) {
				String json = intent.getStringExtra("version_info");
				// Malformed JSON is printed and leaves mVersionInfo null, so the AppPrefs copy is
				// used instead.
				try {
					mVersionInfo = GsonUtil.getGson().fromJson(json, CheckVersionUpdateResp.VersionInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mVersionInfo == null) {
				mVersionInfo =  AppPrefs.getVersionInfo(this);
			}
			// A build count below 1 is treated as having no valid version info, so the dialog
			// closes.
			if (mVersionInfo == null || mVersionInfo.getBuildCount() < 1) {
				finish();
				return;
			}

			mDownloadHandler = new Handler(this);
			bindVersionInfo(mVersionInfo);
			// The expected apk location is derived from the version string and the build count.
			File file = CommonFuncManager.getApkFile(mVersionInfo.getCurrentVersion(), mVersionInfo.getBuildCount());

			// an already downloaded, complete apk of this build can be installed directly
			CheckVersionUpdateResp.VersionInfo userInfo = AppPrefs.getVersionInfo(this);
			// All four checks must pass. For example, an expected size of 10,000,000 with a file
			// of 10,000,000 bytes offers install. A partial file of 6,000,000 bytes keeps the
			// download prompt.
			if (userInfo != null && mVersionInfo.getBuildCount() == userInfo.getBuildCount() && FileUtil.isFileExists(file.getPath()) && file.length() == mVersionInfo.getFileSize()) {
				mLocalFilePath = file.getPath();
				mProgressLayoutStub.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(100);
				mProgressText.setText(R.string.version_update_download_done);
				mPositiveButton.setText(R.string.version_update_install);
			}

			// Cleared again in onDestroy.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        CommonFuncManager.ApkDownloadManager manager = CommonFuncManager.ApkDownloadManager.getInstance(getApplicationContext());
		// Counterpart of the listener registration that startDownload makes on the same manager.
		manager.clearListeners();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResponse(Response response) {
		// Passes the response as the message object, so handleMessage's case 2 reads its code on
		// the handler thread.
		mDownloadHandler.obtainMessage(2, response).sendToTarget();
	}
}
