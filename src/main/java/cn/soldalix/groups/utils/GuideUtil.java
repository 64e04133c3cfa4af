/*
 * Highlights one target view inside a GuideLayout, then after 500 ms positions and shows the guide
 * image held by the layout's parent.
 */
package cn.soldalix.groups.utils;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.guide.GuideLayout;
import cn.soldalix.groups.ui.view.guide.HighLight;
import cn.soldalix.groups.ui.view.guide.HighLightView;

import java.util.List;

public class GuideUtil {
	public static void showGuide(final GuideLayout guideLayout, final View target) {
		final List<HighLightView> highLights = CollectionFactory.newList();
		final HighLightView anchor;
		// Image views get a circular highlight and all other views a rounded rectangle. The same
		// check later picks the hint drawable and the margins.
		if (target instanceof ImageView) {
			anchor = new HighLightView(target, HighLight.Shape.CIRCLE, 0, KeyboardUtils.dpToPx(guideLayout.getContext(), 2F));
		} else {
			anchor = new HighLightView(target, HighLight.Shape.ROUND_RECTANGLE, KeyboardUtils.dpToPx(guideLayout.getContext(), 25F), 0);
		}
		highLights.add(anchor);
		guideLayout.settHighLights(highLights);
		guideLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Requires the layout's parent to be a RelativeLayout containing guide_img; the
				// highlight rect is measured relative to that parent.
				ImageView guideImg = (ImageView) ((RelativeLayout) guideLayout.getParent()).findViewById(R.id.guide_img);
				RectF highLightRect = anchor.getHighLightRect((View) guideLayout.getParent());
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)guideImg.getLayoutParams();
               int resId;
				if (target instanceof ImageView) {
					// For a 100x100 circle, the image sits 150 px down and 50 px in from the
					// right. In the rectangle case it starts at the highlight's bottom, with a
					// third of the highlight's width as its right margin.
					layoutParams.setMargins(0,(int)(highLightRect.height()/2*3),(int)(highLightRect.width()/2),0);
					resId = R.drawable.guide_hint_chang_add;
				} else {
					layoutParams.setMargins(0,(int)highLightRect.bottom,(int)(highLightRect.width()/3),0);
					resId = R.drawable.guide_hint_vchang_view;
				}
				guideImg.setImageResource(resId);
				guideImg.setLayoutParams(layoutParams);
				guideImg.setVisibility(View.VISIBLE);
			}
		},500);
	}
}
