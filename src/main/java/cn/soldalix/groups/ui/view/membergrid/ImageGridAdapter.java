/*
 * Fills a grid with Image items. Each cell shows the image at its local URI plus a visible delete
 * icon wired to the listener given at construction.
 */
package cn.soldalix.groups.ui.view.membergrid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.utils.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * 可删除的图片网格适配器
 *
 */
public class ImageGridAdapter extends MemberGridAdapter {

    private LayoutInflater inflater;

    private View.OnClickListener deleteListener;

    private ArrayList<Image> images;

    class ViewHolder {
        public ImageView imageView;

        public ImageView deleteView;
    }

    /**
     * The inflater is built once from the given context and used for every new cell.
     */
    public ImageGridAdapter(Context context, View.OnClickListener deleteListener) {
        inflater = LayoutInflater.from(context);
        this.deleteListener = deleteListener;
    }

    @Override
    public View getView(View view, LayoutInflater cachedInflater, ViewGroup parent, int position) {
        ViewHolder holder;
        // New cells are inflated once and their lookups kept in a ViewHolder tag; recycled cells
        // reuse that holder.
        if (view == null) {
            view = inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.deleteView = (ImageView) view.findViewById(R.id.del);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Image image = (Image) getItem(position);
        ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());
        holder.deleteView.setVisibility(View.VISIBLE);
        // The delete icon carries the image's local URI as its tag, so the shared listener can
        // tell which image was tapped.
        holder.deleteView.setTag(image.getLocalUri());
        holder.deleteView.setOnClickListener(deleteListener);

        return view;
    }

    public void setImages(ArrayList<Image> images) {
        // Keeps the caller's list itself, so later changes to it show in getCount and getItem.
        this.images = images;
    }

    public ArrayList<Image> getImages() {
        return this.images;
    }

    @Override
    public int getCount() {
        // With no list set, the grid counts as empty.
        return null != images ? images.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }
}
