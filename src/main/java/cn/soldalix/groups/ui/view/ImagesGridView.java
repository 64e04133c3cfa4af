/*
 * Shows message attachments as a grid through an inner BaseAdapter, with five layouts: image,
 * "more" tile, category card, a name-captioned image and an update layout. setImages picks 3 or 2
 * columns and either creates the adapter or swaps the list into the existing one. fromUserId,
 * messageType, userId and listener are copied into the adapter when it is created, so their
 * setters only matter before the first setImages; type is read live. getItemViewType picks a
 * layout per position, and getView binds it, preferring an existing local file over a URL built
 * from the remote URI.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.UrlHelper.ApiUrls;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.ExtendGridView;

import java.io.File;
import java.util.ArrayList;

public class ImagesGridView extends ExtendGridView {

    private ImageAdapter adapter;
    /**
     * Mirrored into adapter.expanded; false caps the grid at 9 cells.
     */
    private boolean checkable;
    /**
     * Mirrored into adapter.showMoreItem, which can turn the ninth cell into a "more" tile.
     */
    private boolean selectable;
    private String fromUserId;
    private String messageType;
    private String userId;
    /**
     * Read live by the adapter; "1071" selects layout 3 for an item unless an earlier rule
     * matched.
     */
    private String type;
    private View.OnClickListener listener;

    public ImagesGridView(Context context) {
        super(context);
    }

    public ImagesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagesGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImagesGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The flag is stored even without an adapter so setImages can apply it later. With an adapter,
     * only a real change is applied, and the grid redraws only when refresh is true.
     */
    void setCheckable(boolean checkable, boolean refresh) {
        this.checkable = checkable;
        if (adapter != null) {
            if (adapter.isExpanded() != checkable) {
                adapter.setExpanded(checkable);
                if (refresh) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Same pattern as setCheckable, for the more-tile flag.
     */
    void setSelectable(boolean selectable, boolean refresh) {
        this.selectable = selectable;
        if (adapter != null) {
            if (adapter.isShowMoreItem() != selectable) {
                adapter.setShowMoreItem(selectable);
                if (refresh) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void setFromUserId(String userId) {
        this.fromUserId = userId;
    }

    public void setImages(ArrayList<Attachment> images) {
        // Three columns for a null list, more than four items, or a category second attachment;
        // otherwise two. Example: 3 plain images give 2 columns, 5 images give 3. A null list
        // still reaches setImages2 and yields zero cells.
        if (images == null || images.size() > 4 || (images.size() > 1 && "category".equals(images.get(1).getType()))) {
            setNumColumns(3);
        } else {
            setNumColumns(2);
        }

        // The first call builds the adapter with the current field values. Later calls replace the
        // list and request layout, since the column count may have changed.
        if (adapter == null) {
            adapter = new ImageAdapter(getContext(), fromUserId, messageType, userId, listener);
            adapter.setExpanded(checkable);
            adapter.setShowMoreItem(selectable);
            adapter.setImages2(images);
            setAdapter(adapter);
        } else {
            adapter.setImages2(images);
            adapter.notifyDataSetChanged();
            requestLayout();
        }
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Label is name and value joined by a space, with nulls shown as empty. One of two icon views
     * is chosen by Utility.isOldVersion on extension and logo, and the logo loads into it. A value
     * starting with "-" gets the deduction backgrounds; anything else, including empty or null,
     * gets the bonus ones. Example: "-5" gives deduction, "10" gives bonus.
     */
    private void bindCategory(View view, CategoryResp.Category category) {
        TextView textView = (TextView) view.findViewById(R.id.reward_name);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ImageView icon1 = (ImageView) view.findViewById(R.id.icon1);
        ImageView bg = (ImageView) view.findViewById(R.id.bg);
        ImageView bannerView = (ImageView) view.findViewById(R.id.banner);
        String categoryLogo = category.getLogo();
        String categoryScore = category.getValue();

        textView.setText(String.format("%s %s", StringUtil.nullToEmpty(category.getName()), StringUtil.nullToEmpty(category.getValue())));
        boolean isIconNew = Utility.isOldVersion(category.getExtension(), category.getLogo());
        ViewUtil.setVisibilityIfNotNull(icon, isIconNew);
        ViewUtil.setVisibilityIfNotNull(icon1, !isIconNew);
        ImageLoader.displayImage(getContext(), categoryLogo, (isIconNew ? icon : icon1), 0);
        if (!StringUtil.isEmpty(categoryScore) && categoryScore.startsWith("-")) { // 减分
            bg.setBackgroundResource(R.drawable.bg_deduction);
            bannerView.setBackgroundResource(R.drawable.bg_banner_deduction);
        } else { // 加分
            bg.setBackgroundResource(R.drawable.bg_bonus_point);
            bannerView.setBackgroundResource(R.drawable.bg_banner_bonus_point);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Attachment> images;
        /**
         * False caps getCount at 9; true raises the cap to 1000.
         */
        private boolean expanded;
        /**
         * Enables layout 1 at position 8 when the grid is collapsed.
         */
        private boolean showMoreItem;
        private String fromUserId;
        private String messageType;
        private String userId;
        private Context context;
        private View.OnClickListener clickListener;

        public ImageAdapter(Context context, String fromUserId, String messageType, String userId, View.OnClickListener l) {
            this.context = context;
            this.fromUserId = fromUserId;
            this.messageType = messageType;
            inflater = LayoutInflater.from(context);
            this.userId = userId;
            this.clickListener = l;
        }

        public void setImages2(ArrayList<Attachment> images) {
            this.images = images;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }

        public void setShowMoreItem(boolean showMoreItem) {
            this.showMoreItem = showMoreItem;
        }

        public boolean isShowMoreItem() {
            return showMoreItem;
        }

        @Override
        public int getCount() {
            // A null or empty list gives 0. Otherwise the size is capped by the expanded flag.
            // Example: 12 images collapsed give 9 cells; 12 expanded give 12.
            return Math.min((images == null || images.isEmpty() ? 0 : images.size()), !expanded ? 9 : 1000);
        }

        @Override
        public Attachment getItem(int position) {
            // Returns null for a null or empty list; other positions come from getCount and stay
            // inside the list.
            return images == null || images.isEmpty() ? null : images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Recycling allots six type slots; every value getItemViewType returns (0 to 4) must
            // stay below this count.
            return 6;
        }

        @Override
        public int getItemViewType(int position) {
            // Rules run in order and the first match wins. A null item gives 0. Message type
            // "1067" with fromUserId equal to userId gives 4. A collapsed, selectable grid at
            // position 8 with a size other than 9 gives 1, which in practice needs at least 10
            // images. View type "1071" gives 3, a category attachment gives 2, and anything else
            // 0. With exactly 9 images the ninth is a normal image.
            Attachment item = getItem(position);
            if (item == null) {
                return 0;
            } else if ("1067".equals(messageType) && StringUtil.isEqual(fromUserId, userId)) {
                return 4;
            } if (!expanded && showMoreItem && (position == 8) && images.size() != 9) {
                return 1;
            }
            if ("1071".equals(ImagesGridView.this.type)) {
                return 3;
            }
            if ("category".equals(item.getType())) {// 评价卡
                return 2;
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each branch inflates only when convertView is null; the framework recycles views
            // only within the same type, so a reused view's tag holds the holder that branch
            // created.
            int type = getItemViewType(position);
            if (type == 1) { // 更多
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.images_grid_more_item, parent, false);
                    // The view type goes under its own tag id so the default tag stays free for
                    // the holder.
                    convertView.setTag(R.id.tag_item_view_type, 1);
                    holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    holder.image.setMode(1);
                    holder.image.setWidthScale(4.0f);
                    holder.image.setHeightScale(3.0f);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                TextView textView = (TextView) convertView.findViewById(R.id.text);
                // Example: 12 images show count 4, covering the tile's own image plus the three
                // past the ninth cell.
                textView.setText(context.getString(R.string.more_count_fmt, (images == null ? 0 : images.size() - 8)));

                // Cannot be null here, because getItemViewType maps null items to type 0.
                Attachment item = getItem(position);
                String thumbUrl = item.getLocalUri();
                String remoteUrl = item.getRemoteUri();
                String bestUrl = "";
                // A local path wins only if the file exists; otherwise a thumbnail URL is built
                // from the remote URI; with neither, the empty string is passed.
                if (!StringUtil.isEmpty(thumbUrl) && new File(thumbUrl).exists()) {
                    bestUrl = thumbUrl;
                } else if (!StringUtil.isEmpty(remoteUrl)) {
                    bestUrl = ApiUrls.getThumbUrl(remoteUrl);
                }
                holder.image.setImageUri(bestUrl);
            } else if (type == 2) {
                // No holder; bindCategory looks its views up on every bind.
                View cardUrl = convertView;
                if (cardUrl == null) {
                    convertView = inflater.inflate(R.layout.card_evaluate_grid_item, parent, false);
                }

                Attachment item = getItem(position);
                if (item == null) {
                    return convertView;
                }
                // Category attachments must carry a CategoryResp.Category payload or this cast
                // throws; a null item or payload returns the inflated view unbound.
                CategoryResp.Category category = (CategoryResp.Category) item.getPayload();
                if (category == null) {
                    return convertView;
                }
                bindCategory(convertView, category);
            } else if (type == 3) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.image_grid_birthday_item, parent, false);
                    holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    // Height scale 1 with no mode or width scale set, unlike the other image
                    // layouts.
                    holder.image.setHeightScale(1f);
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Attachment item = getItem(position);
                String thumbUrl = item.getLocalUri();
                String remoteUrl = item.getRemoteUri();
                String bestUrl = "";
                if (!StringUtil.isEmpty(thumbUrl) && new File(thumbUrl).exists()) {
                    bestUrl = thumbUrl;
                } else if (!StringUtil.isEmpty(remoteUrl)) {
                    bestUrl = ApiUrls.getThumbUrl(remoteUrl);
                }
                holder.image.setImageUri(bestUrl);
                // The name line is hidden only for a null description; an empty one leaves a
                // visible, empty line.
                holder.nameView.setVisibility(item.getDescription() == null ? View.GONE : View.VISIBLE);
                holder.nameView.setText(item != null ? StringUtil.nullToEmpty(item.getDescription()) : "");
            } else if (type == 4) {
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.image_update_grid_item, parent, false);
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    holder.image.setMode(1);
                    holder.image.setWidthScale(4.0f);
                    holder.image.setHeightScale(3.0f);
                    holder.updateView = convertView.findViewById(R.id.image_update_view);
                    // One shared listener for all cells; the tag reset to the position on every
                    // bind below lets it tell which cell was tapped.
                    holder.updateView.setOnClickListener(clickListener);
                    holder.correctTipsView = (TextView) convertView.findViewById(R.id.correct_tips_tag);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Attachment item = getItem(position);
                holder.updateView.setTag(position);
                if (item != null) {
                    holder.updateView.setVisibility(View.VISIBLE);
                    // Hidden first on every bind so a recycled view does not keep the tag from an
                    // earlier item.
                    ViewUtil.setGone(holder.correctTipsView);
                    String extraType = item.getExtraType();
                    if (StringUtil.isNotEmpty(extraType)) {
                        Media media = Media.fromJson(extraType);
                        // The tag shows when the extra type parses into a Media whose URL is
                        // non-empty and differs from the item's remote URI.
                        if (media != null && StringUtil.isNotEmpty(media.getUrl()) && !StringUtil.isSame(media.getUrl(), item.getRemoteUri())) {
                            ViewUtil.setVisible(holder.correctTipsView);
                        }
                    }
                    String thumbUrl = item.getLocalUri();
                    String remoteUrl = item.getRemoteUri();
                    String bestUrl = "";
                    if (!StringUtil.isEmpty(thumbUrl) && new File(thumbUrl).exists()) {
                        bestUrl = thumbUrl;
                    } else if (!StringUtil.isEmpty(remoteUrl)) {
                        // This branch falls back to the full remote URL rather than a thumbnail.
                        bestUrl = ApiUrls.getFullUrl(remoteUrl);
                    }
                    holder.image.setImageUri(bestUrl);
                } else {
                    ViewUtil.setGone(holder.correctTipsView);
                    holder.updateView.setVisibility(View.GONE);
                }
            } else { // 图片
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.images_grid_item, parent, false);
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                    holder.image.setMode(1);
                    holder.image.setWidthScale(4.0f);
                    holder.image.setHeightScale(3.0f);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                Attachment item = getItem(position);
                if (item != null) {
                    String attachmentType = item.getType();
                    // The payload's class depends on the attachment type: a coordinate array for
                    // "position", an int resource id for "qrCode". A qrCode item with a null
                    // payload falls through to the URL path.
                    if ("position".equals(attachmentType)) {
                        ImageLoaderUtils.displayMapMarkers(holder.image, (double[][]) item.getPayload(), null);
                    } else if ("qrCode".equals(attachmentType) && item.getPayload() != null) {
                        holder.image.setImageResource((int) item.getPayload());
                    } else {
                        String thumbUrl = item.getLocalUri();
                        String remoteUrl = item.getRemoteUri();
                        String bestUrl = "";
                        if (!StringUtil.isEmpty(thumbUrl) && new File(thumbUrl).exists()) {
                            bestUrl = thumbUrl;
                        } else if (!StringUtil.isEmpty(remoteUrl)) {
                            bestUrl = ApiUrls.getThumbUrl(remoteUrl);
                        }
                        holder.image.setImageUri(bestUrl);
                    }
                }
            }
            return convertView;
        }

        /**
         * One holder for all layouts; each branch fills only the fields its layout has, so
         * nameView is set only for type 3 and updateView and correctTipsView only for type 4.
         */
        class ViewHolder {
            public AdapterOptimizedImageView image;
            public TextView nameView;
            public View updateView;
            public TextView correctTipsView;
        }
    }
}
