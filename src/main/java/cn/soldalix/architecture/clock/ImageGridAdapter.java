/*
 * Grid adapter over a list of Image items. Each cell loads its image from the item's local URI and
 * shows a delete icon only when bit value 4 is set in the adapter flags. Cells are recycled
 * through a ViewHolder kept as the view tag, and the count is zero while no list has been set.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.utils.ImageLoaderUtils;

import java.util.ArrayList;

public class ImageGridAdapter extends MemberGridAdapter {
    /**
     * Stored by reference in setImages, so changes the caller makes to the list show up at the
     * next redraw. Null means an empty grid.
     */
    private ArrayList<Image> images;
    /**
     * Built from the constructor's context; getView uses this inflater, not its parameter.
     */
    private LayoutInflater inflater;

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public ImageGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
        ViewHolder holder;
        // A view is inflated and its holder created only for a new cell. Recycled cells reuse the
        // holder from their tag, so findViewById runs once per view.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent,
                false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.delete = (ImageView) convertView.findViewById(R.id.del);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Image image = (Image) getItem(position);
        ImageLoaderUtils.displayImageWithoutOptions(holder.image, image.getLocalUri());
        // Tests bit value 4: flags 5 gives 5 & 4 = 4, so the icon is visible; flags 3 gives 0, so
        // it is gone. Both branches set visibility because a recycled view keeps its previous
        // state.
        if ((getFlags() & 4) != 0) {
            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        public ImageView image;
        public ImageView delete;
    }

    @Override
    public int getCount() {
        return images != null ? images.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Throws if images is null; positions are expected to stay below getCount.
        return images.get(position);
    }

}
