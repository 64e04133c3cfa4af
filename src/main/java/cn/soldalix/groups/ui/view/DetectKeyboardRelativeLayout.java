/*
 * Turns changes in the window's bottom inset, in this layout's bottom edge or in its measured
 * height into keyboard shown and hidden events for one KeyboardCallback. Each of the three
 * framework hooks runs its own comparison, and all of them share keyboardShowing, keyboardHeight
 * and keyboardThreshold. setCallback has to run first, because keyboardThreshold stays 0 until
 * then and every hook skips its callback while it is null. A hidden event clears keyboardShowing
 * only when onKeyboardHidden returns false, so a true return keeps the layout in the shown state.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import cn.soldalix.groups.ui.fragment.CardMessageListFragment;
import cn.soldalix.groups.utils.KeyboardUtils;

/**
 * 监听键盘显示和隐藏.
 */
public class DetectKeyboardRelativeLayout extends MGRelativeLayout {
	
	boolean clipTopInset;
	private int lastBottom;//底部
	
	/**
	 * -1 means no inset has been seen yet; the first fitSystemWindows call records its bottom
	 * inset here and it is never changed afterwards.
	 */
	private int initialBottom = -1;

	private boolean keyboardShowing;//键盘是否显示
	private int keyboardThreshold;// 判定键盘状态的一个阈值
	private int keyboardHeight;// 当前键盘高度
	/**
	 * -1 means not yet measured; onLayout sets it once from the first bottom-edge change it sees
	 * after both lastBottom and lastLayoutBottom are positive.
	 */
	private int keyboardOffset = -1;// 键盘可能会带有一些空白区域
	private KeyboardCallback callback;//键盘隐藏、显示的时候调用的接口 类型打开、更改和关闭。
	/**
	 * When true, onLayout reports the keyboard again with keyboardOffset added once that offset is
	 * first measured.
	 */
	private boolean callOnKeyboardShowing;
	private boolean detectOnMeasure;
	/**
	 * Largest height seen by onMeasure, used as the height with no keyboard; it only ever grows.
	 */
	private int maxMeasuredHeight;//最大高度

	private int lastLayoutBottom;//最后底部高度
	
	public DetectKeyboardRelativeLayout(Context context) {
		super(context);
	}
	
	public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * 裁剪Insets的顶部.
	 * 
	 * @param clip
	 *            如果裁剪顶部Insets, 设为 {@code true}
	 */
	public void setClipTopInset(boolean clip) {
		clipTopInset = clip;
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		
		// Zeroing the top inset before super runs means no top padding is applied for it.
		if (clipTopInset && insets.top > 0) {
			insets.top = 0;
		}
		
		if (initialBottom == -1) {
			initialBottom = insets.bottom;
		}

		// Example with a threshold of 360 px: the first call has bottom 144, so initialBottom
		// becomes 144 and the rise from 0 is too small; then bottom 944 rises by 800, so the
		// height is 800 + 144 + 0 = 944.
		if ((insets.bottom - lastBottom) >= keyboardThreshold && !keyboardShowing) {// 增加的高度大于阈值,认为键盘被弹出
			if (callback != null) {
				if (callback.isKeyboardListening()) {
					keyboardShowing = true;
					keyboardHeight = insets.bottom - lastBottom + initialBottom + (keyboardOffset != -1 ? keyboardOffset : 0);// 需要加上键盘的偏移量
					callback.onKeyboardShown(keyboardHeight);
					InputMethodHelper.setInputMode(keyboardHeight);
				}
			}

		} else if (keyboardShowing && insets.bottom != lastBottom && insets.bottom != 0
				&& (lastBottom - insets.bottom) < keyboardThreshold) {// 键盘又被变化了

			if (callback != null) {
				if (callback.isKeyboardListening()) {
					keyboardShowing = true;
					keyboardHeight = insets.bottom;
					callback.onKeyboardShown(keyboardHeight);
					InputMethodHelper.setInputMode(keyboardHeight);
				}				
			}
			
		} else if (((lastBottom - insets.bottom) >= keyboardThreshold) && keyboardShowing) {// 键盘被隐藏了

			if (callback != null) {
				if (!callback.onKeyboardHidden(lastBottom - insets.bottom + initialBottom + (keyboardOffset == -1 ? 0 : keyboardOffset))) {
					keyboardShowing = false;
				}				
			}
		}
		
		// Stored only after the comparisons, because each branch above measures against the
		// previous inset.
		lastBottom = insets.bottom;
		
		return super.fitSystemWindows(insets);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		if (changed) {
			// Layout bottom moving up by more than the threshold means the keyboard took that
			// space; the comparison here is strict, unlike the >= used in fitSystemWindows.
			if ((lastLayoutBottom - b) > keyboardThreshold && !keyboardShowing) {// 增加的高度大于阈值,认为键盘被弹出
				if (callback != null) {
					if (callback.isKeyboardListening()) {
						keyboardShowing = true;
						keyboardHeight = lastLayoutBottom - b;
						callback.onKeyboardShown(keyboardHeight);
						InputMethodHelper.setInputMode(keyboardHeight);
					}
				}
				
			} else if ((b - lastLayoutBottom) > keyboardThreshold && keyboardShowing) {// 键盘被隐藏了
				if (callback != null) {
					if (!callback.onKeyboardHidden((b - lastLayoutBottom))) {
						keyboardShowing = false;
					}					
				}
			}
			
			if (keyboardOffset == -1 && lastBottom > 0 && lastLayoutBottom > 0) {
				keyboardOffset = lastLayoutBottom - b;
				// If the layout shift matches the height already reported, the inset path has
				// covered the keyboard and no offset is kept.
				if (Math.abs(keyboardOffset) == keyboardHeight) {
					keyboardOffset = 0;
				} else if (callOnKeyboardShowing && keyboardShowing) {
					if (callback != null) {
						keyboardHeight += keyboardOffset;
						callback.onKeyboardShown(keyboardHeight);
						InputMethodHelper.setInputMode(keyboardHeight);
					}
					
				}
			}
		}
		
		super.onLayout(changed, l, t, r, b);
		// Recorded after super.onLayout so the next call compares against this layout's bottom.
		lastLayoutBottom = b;
		
		if (callback != null) {
			callback.onLayoutChanged(changed, l, t, r, b);
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		if (detectOnMeasure) {
			int mh = MeasureSpec.getSize(heightMeasureSpec);
			if (mh > maxMeasuredHeight) {
				maxMeasuredHeight = mh;
			}
			// Example: max height 2000 and a spec of 1400 give a 600 px keyboard once 600 reaches
			// the threshold; this branch does not check isKeyboardListening.
			if (mh > 0 && mh < maxMeasuredHeight && (maxMeasuredHeight - mh) >= keyboardThreshold) {
				if (!keyboardShowing) {
					if (callback != null) {
						keyboardShowing = true;
						keyboardHeight = (maxMeasuredHeight - mh);
						callback.onKeyboardShown(keyboardHeight);
						InputMethodHelper.setInputMode(keyboardHeight);
					}
				}
				
			} else if (mh > 0 && mh == maxMeasuredHeight && keyboardShowing) {
				if (callback != null) {
					if (!callback.onKeyboardHidden(keyboardHeight)) {
						keyboardShowing = false;
					}					
				}
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (detectOnMeasure) {
			// Also raises the max from the measured result, since it can differ from the spec
			// size.
			int h = getMeasuredHeight();
			if (h > maxMeasuredHeight) {
				maxMeasuredHeight = h;
			}
		}
	}

   /**
    * 在布局期间调用键盘回调时使用. 
    */
	public void setCallOnKeyboardShowingWhileFixFitSystemWindows(boolean call) {
		callOnKeyboardShowing = call;
	}
	
	/**
	 * 设置键盘事件监听器.
	 * 
	 * @param callback
	 *            键盘事件监听器.
	 */
	public void setCallback(KeyboardCallback callback) {
		this.callback = callback;
		
		// The layout is only asked to fit system windows, which is what makes fitSystemWindows
		// receive insets, on API 14+ and when the callback is not a CardMessageListFragment.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&&!(callback instanceof CardMessageListFragment)) {
			setFitsSystemWindows(true);
		}
		// Sets the show and hide threshold to 120 dp converted to pixels.
		keyboardThreshold = KeyboardUtils.dip2px(getContext(), 120.0F);
	}
	
	public void setDetectOnMeasure(boolean detectOnMeasure) {
		this.detectOnMeasure = detectOnMeasure;
	}
	
	public void setKeyboardShowing(boolean show){
		// Overrides the tracked state directly without firing any callback.
		keyboardShowing = show;
	}

}
