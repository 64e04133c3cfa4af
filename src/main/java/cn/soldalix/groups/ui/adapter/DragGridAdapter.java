/*
 * Lays out answer items for a drag grid, either vertically or horizontally, and sizes each cell so
 * that all items share the screen. getView inflates one of two layouts, works out the cell size,
 * and then shows either an image (display mode "2") from the item's first media file or the item's
 * HTML in a web view. It also sets a drag icon or, when answer state is shown, a right or wrong
 * marker. Screen size is read once in the constructor. setItems, setDisplayMode and
 * setShowAnswerState only store values and never call notifyDataSetChanged, so the list shows them
 * only after the caller refreshes it.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.view.MGWebView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class DragGridAdapter extends BaseAdapter {
	private Context context;

	private List<AnswerItem> items;

	/**
	 * Screen width and height in pixels, taken once at construction from the default display.
	 */
	private int screenWidth;

    private int screenHeight;

	private boolean vertical;
    private boolean showAnswerState = false;


    /**
     * Only the value "2" selects image rendering. Any other value, including null, renders HTML.
     */
    private String displayMode;

	public DragGridAdapter(Context context,
			boolean vertical) {
		this.context = context;
		this.vertical = vertical;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
	}

	public void setDisplayMode(String displayMode) {
		this.displayMode = displayMode;
	}

	public void setItems(List<AnswerItem> items) {
		this.items = items;
	}

    public void setShowAnswerState(boolean showAnswerState) {
        this.showAnswerState = showAnswerState;
    }

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are requested.
		return items == null ? 0 : items.size();
	}

	@Override
	public AnswerItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DragGridViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			
			if (vertical) {
				convertView = inflater.inflate(R.layout.drag_ver_grid_item,
						parent, false);
			} else {
				convertView = inflater.inflate(R.layout.drag_hor_grid_item,
						parent, false);
			}
			holder = new DragGridViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.webView = (MGWebView) convertView.findViewById(R.id.webview);
            holder.dragImage = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
			convertView.setTag(holder);

			// Cell size is worked out only when a new view is inflated, using the item count at
			// that moment. A recycled view keeps the size it was given then.
			Resources resource = context.getResources();
			if (vertical) {
				// The vertical layout splits the width evenly. For example, a 1080px screen with 4
				// items gives 270px per icon. New layout params are applied only when this differs
				// from drop_grid_hor_width.
				int w = screenWidth / getCount();
				int width = resource.getDimensionPixelOffset(R.dimen.drop_grid_hor_width);
				if (w != width) {
					ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
							w, LinearLayout.LayoutParams.WRAP_CONTENT);
					holder.icon.setLayoutParams(params);
				}
			} else {
                // The horizontal layout takes away the title bar, one spacing per item and a fixed
                // 80px, then divides by the count. For example, 1920 − 144 − 16×4 − 80 = 1632, and
                // 1632 / 4 = 408px per cell.
                int h = (screenHeight - resource.getDimensionPixelOffset(R.dimen.title_bar_height) - resource.getDimensionPixelOffset(R.dimen.drop_grid_spacing) * getCount() - 80) / getCount();
				int height = resource.getDimensionPixelOffset(R.dimen.drop_grid_height);
				if (h != height) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, h);
                    // The same params object, with weight 1, goes to both the icon and the web
                    // view, so they get the same height.
                    params.weight = 1.0f;
					holder.icon.setLayoutParams(params);
                    if (holder.webView != null) {
                        holder.webView.setLayoutParams(params);
                    }
				}
			}
		} else {
			holder = (DragGridViewHolder) convertView.getTag();
		}
		AnswerItem item = getItem(position);
		if ("2".equals(displayMode)) {
			if (holder.webView != null)
				holder.webView.setVisibility(View.GONE);
			String url = "";
			// The URL is the first media's file id, or empty when there is no media or the first
			// entry is null. It is then expanded by getFullUrl.
			List<Media> medias = item.getMedias();

			if (medias != null && !medias.isEmpty()) {
				Media media = medias.get(0);
				url = media != null ? media.getFileId() : "";
			}

			url = UrlHelper.ApiUrls.getFullUrl(url);
			ImageLoaderUtils.displayImageWithoutOptions(holder.icon, url);
			holder.icon.setVisibility(View.VISIBLE);
		} else {
			// The web view is optional in the layout. When it is missing, a non-image item hides
			// the icon and shows no content.
			holder.icon.setVisibility(View.GONE);
			if (holder.webView != null) {
				holder.webView.setVisibility(View.VISIBLE);
				Utility.loadHtml(holder.webView, item.getDisplayContent(), Constants.PRAXIS_CLASS_PATH);
			}
		}

        if (!showAnswerState) {
            holder.dragImage.setImageResource(R.drawable.ic_drag);
        } else {
            // A missing correctness flag is treated as DISABLED, so the item shows the wrong
            // marker.
            Integer isCorrent = item.getIsCorrent();
            if (isCorrent == null) {
                isCorrent = Constants.ToggleFlag.DISABLED;
            }
            if (isCorrent.intValue() == Constants.ToggleFlag.ENABLED.intValue()) {
                holder.dragImage.setImageResource(R.drawable.ico_right);
            } else {
                holder.dragImage.setImageResource(R.drawable.ico_wrong);
            }
        }
		return convertView;
	}

	class DragGridViewHolder {
		ImageView icon;
		MGWebView webView;
        ImageView dragImage;
	}
}
