/*
 * Shows a grid of image cells for a list of media items and reports taps on them. initViews
 * inflates the grid and numbers each ImageView by its position. setMedia then sets the visibility
 * and display count and loads each item's file id into the cell at the same position. onClick
 * rebuilds the whole list as ViewImage objects and passes it, with the tapped index, to the
 * listener.
 */
package cn.soldalix.groups.ui.view.ninegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class NineGridLayout extends AbstractNineGridLayout<List<Media>> implements View.OnClickListener {

	private ImageView[] imageViews;
	private List<Media> mediaList;

	public NineGridLayout(Context context) {
		super(context);
	}

	public NineGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews() {
		inflateLayout(R.layout.item_image_grid);
		imageViews = findViews(R.id.image, ImageView.class);
		for(int i = 0;i < imageViews.length;i ++){
			ImageView item = imageViews[i];
			item.setOnClickListener(this);
			// The id becomes the cell's index, which onClick reads back through v.getId(); it
			// replaces any id the layout gave the view.
			item.setId(i);
		}
	}

	/**
	 * 加载图片
	 */

	public void setMedia(List<Media> list) {

		setVisibility((Utility.isNotEmpty(list)) ? VISIBLE : GONE);
		this.mediaList = list;
		if (Utility.isEmpty(list)) {
			setDisplayCount(0);
			return;
		}
		// The list must not hold more items than the cells found in initViews, since item i is
		// loaded into imageViews[i].
		setDisplayCount(list.size());
		for (int i = 0; i < list.size(); i++) {
			Media media = list.get(i);
			String url = media.getFileId();
			ImageLoader.load(getContext(), imageViews[i], url, -1);
		}
	}

	@Override
	public void onClick(View v) {
		if(itemClickListener != null){
			// Every item is passed, not just the tapped one, so the listener can page through all
			// images starting at the tapped index.
			ArrayList<ViewImage> list = new ArrayList<ViewImage>(mediaList.size());
			ViewImage viewImage;
			for(Media m : mediaList){
				viewImage = new ViewImage();
				viewImage.setRemoteUri(m.getFileId());
				list.add(viewImage);
			}
			itemClickListener.onItemClick(v.getId(),list);
		}
	}
	public interface OnItemClickListener{
		void onItemClick(int index,ArrayList<ViewImage> list);
	}
	/**
	 * While this is null, taps are ignored.
	 */
	OnItemClickListener itemClickListener;
	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
}
