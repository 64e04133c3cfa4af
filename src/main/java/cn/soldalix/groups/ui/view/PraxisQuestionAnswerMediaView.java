/*
 * Shows one submitted answer as optional text plus a grid of image thumbnails. Tapping a thumbnail
 * opens the image viewer with every image and starts at the tapped position. The child views are
 * found in onFinishInflate, so the view must be inflated from a layout that has answer_text and
 * image_grid before setDataInfo is called.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PraxisQuestionAnswerMediaView extends LinearLayout implements AdapterView.OnItemClickListener {

    private MemberGridExtGridView gridView;

    private TextView answerText;

    private MediaGridAdapter adapter;

    /**
     * Holds the list last given to setImages. onItemClick builds the viewer's list from it, so
     * positions line up with the grid.
     */
    private List<Media> mediaList;

    private boolean fromVc;

    public PraxisQuestionAnswerMediaView(Context context) {
        super(context);
    }

    public PraxisQuestionAnswerMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PraxisQuestionAnswerMediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PraxisQuestionAnswerMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both children are looked up once here; setDataInfo would fail on null views if this had
        // not run.
        gridView = (MemberGridExtGridView) findViewById(R.id.image_grid);
        answerText = (TextView) findViewById(R.id.answer_text);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every media item becomes a ViewImage with its file name, preview name and thumbnail URL.
        // The tapped position is passed as the starting index.
        Media media = (Media) parent.getItemAtPosition(position);
        if (media == null) {
            return;
        }
        ArrayList<ViewImage> list = new ArrayList<>();
        for (Media media1 : mediaList) {
            ViewImage vi = new ViewImage();
            list.add(vi);
            vi.setFileName(media1.getFileName()); // ImageFileName
            vi.setPreviewFileName(media1.getPreviewFileName()); // PreviewFileName
            vi.setThumbUrl(UrlHelper.ApiUrls.getThumbUrl(media1.getFileName()));
        }
        Intent intent = ViewImages.newIntentForImages(getContext(), list, position);
        ViewImages.putSaveEnabled(intent, true);
        ViewImages.putShowIndexBar(intent, true);
        // The from_vc extra is added only when the flag is true.
        if (fromVc) {
            intent.putExtra("from_vc", fromVc);
        }
        getContext().startActivity(intent);
    }

    /**
     * Hides the text when it is empty. The grid gets its click listener and is shown only when
     * there are media; otherwise it is hidden, and mediaList keeps its previous value.
     */
    public void setDataInfo(AnswerItem answerItem) {
        if (StringUtils.isEmpty(answerItem.getAnswerText())) {
            answerText.setVisibility(GONE);
        } else {
            answerText.setVisibility(VISIBLE);
            answerText.setText(answerItem.getAnswerText());
        }
        List<Media> medias = answerItem.getMedias();
        if (medias != null && !medias.isEmpty()) {
            gridView.setVisibility(VISIBLE);
            gridView.setOnItemClickListener(this);
            setImages(medias);
        } else {
            gridView.setVisibility(GONE);
        }
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }

    /**
     * The first call creates the adapter and attaches it to the grid. Later calls swap the list
     * and refresh the grid. The same list is kept for click handling.
     */
    public synchronized void setImages(List<Media> images) {
        if (adapter == null) {
            adapter = new MediaGridAdapter(getContext());
            adapter.setItems(images);
            gridView.setMembers(adapter);
        } else {
            adapter.setItems(images);
            gridView.refreshMembers();
        }
        this.mediaList = images;
    }

    /**
     * A display-only grid adapter over Media. Rows are inflated with the adapter's own inflater,
     * and each row's delete icon is hidden.
     */
    private class MediaGridAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;
        private List<Media> items;

        public MediaGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View v, LayoutInflater inflater, ViewGroup parent, int position) {
            ViewHolder holder;
            if (v == null) {
                v = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ViewHolder();
                v.setTag(holder);

                holder.imageView = (ImageView) v.findViewById(R.id.image);
                holder.deleteView = (ImageView) v.findViewById(R.id.del);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            Media media = (Media) getItem(position);

            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, UrlHelper.ApiUrls.getThumbUrl(media.getFileName()));

            holder.deleteView.setVisibility(GONE);

            return v;
        }

        public void setItems(List<Media> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Expects setItems to have been called first; getCount reports 0 while items is null,
            // so the grid should not ask for positions then.
            return items.get(position);
        }

        class ViewHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }
    }
}
