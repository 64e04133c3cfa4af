/*
 * Shows the greeting cards attached as photos to one message, either as a grid or, when the
 * "view_type" argument is 1, as swipeable pages. Arguments read in onCreate select the message,
 * the contact name and the starting attachment. In grid mode the loader manager runs
 * GreetingCardLoader and onLoadFinished binds GreetingCardGridAdapter; tapping a cell opens a
 * screen through NormalActivity.newGreetingCardIntent with that card's id. In pager mode
 * onActivityCreated runs the same loader synchronously and shares the list with
 * GreetingCardPagerAdapter. It then jumps to the page matching "attachment_id", and
 * GreetingCardPageChangeListener keeps the page counter in the title current.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.transport.data.NamedContent;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

/**
 * 查看贺卡列表
 */
@SuppressWarnings("unused")
@FragmentName("ViewGreetingCardListFragment")
public class ViewGreetingCardListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks {

    private GridView gridView;
    private GreetingCardGridAdapter gridAdapter;

    /**
     * The message whose attachments are queried; it is also passed to the detail intent.
     */
    private String msgId;
    private String contactName;
    /**
     * The card id to show first in pager mode; when nothing matches, the pager stays on its first
     * page.
     */
    private String attachmentId;
    /**
     * 1 selects the pager and any other value selects the grid; only 0 makes isNormalActivity
     * true.
     */
    private int viewType;
    /**
     * The pager-mode list, shared by reference with the pager adapter and read by getPageTitle; it
     * stays null in grid mode.
     */
    private ArrayList<GreetingCardLoader.GreetingCard> cards;

    private ViewPager pager;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_greeting_card_list, container, false);
    }

    @Override
    protected boolean isNormalActivity() {
        return viewType == 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            msgId = bundle.getString("msg_id");
            contactName = bundle.getString("contact_name");
            attachmentId = bundle.getString("attachment_id");
            viewType = bundle.getInt("view_type", 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String title = getString(R.string.view_greeting_card_list_title, StringUtils.nullToEmpty(contactName));
        // With no contact name the generic gretting_title is used; otherwise the name is formatted
        // into the list title.
        UIAction.setTitleText(this, StringUtils.isEmpty(contactName) ? getString(R.string.gretting_title) : title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        pager = (ViewPager) view.findViewById(R.id.pager);
        gridView = (GridView) view.findViewById(R.id.grid);
        // Only one of the two views is visible, and each listener is attached only to the view in
        // use.
        if (viewType == 1) {
            pager.setVisibility(View.VISIBLE);
            pager.addOnPageChangeListener(new GreetingCardPageChangeListener());
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            pager.setVisibility(View.GONE);
            gridView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (viewType == 1) {
            GreetingCardLoader loader = new GreetingCardLoader(getActivity(), msgId, getCurrentUserId());
            // Runs the query on the calling thread; loadInBackground never returns null, so cards
            // is a list, possibly empty.
            cards = loader.loadInBackground();

            int currentPosition = -1;
            // A linear search for attachmentId: ids [a, b, c] with "b" give currentPosition 1,
            // while an empty id or no match keeps -1.
            if (!StringUtils.isEmpty(attachmentId) && cards != null && !cards.isEmpty()) {
                int i = 0;
                for (GreetingCardLoader.GreetingCard card : cards) {
                    if (attachmentId.equals(card.id)) {
                        currentPosition = i;
                        break;
                    }
                    i++;
                }
            }

            GreetingCardPagerAdapter adapter = new GreetingCardPagerAdapter(getActivity());
            adapter.setCards(cards);
            pager.setAdapter(adapter);

            if (currentPosition > -1) {
                pager.setCurrentItem(currentPosition);
            }

            // Replaces the title set in onViewCreated with the page counter.
            String title = getPageTitle(currentPosition);
            UIAction.setTitleText(this, title);
        } else {

            // In grid mode the loader manager calls onCreateLoader and then onLoadFinished.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Builds the page counter: -1 shows as page 1 and any other position as position + 1, so
     * position 2 of 5 cards passes 3 and 5. cards must be non-null; when a contact name is present
     * it is passed as well.
     */
    private String getPageTitle(int currentPosition) {
        String title;
        if (StringUtils.isEmpty(contactName)) {
            title = getString(R.string.view_greeting_card_title,
                    currentPosition > -1 ? currentPosition + 1 : 1, cards.size());
        } else {
            title = getString(R.string.view_greeting_card_list_title_2, StringUtils.nullToEmpty(contactName),
                        currentPosition > -1 ? currentPosition + 1 : 1, cards.size());
        }
        return title;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Each request gets a fresh loader built from the current msgId and user id.
        return new GreetingCardLoader(getActivity(), msgId, getCurrentUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cards != null) {
            // Clears the shared list in place, which also empties the list the pager adapter
            // holds.
            cards.clear();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The first result creates and binds the grid adapter. Later results replace its items
        // and bind it again when the grid view was recreated.
        ArrayList<GreetingCardLoader.GreetingCard> list = (ArrayList<GreetingCardLoader.GreetingCard>) data;
        BaseListAdapter2 current = gridAdapter;
        if (current == null) {
            gridAdapter = new GreetingCardGridAdapter(getActivity());
            gridAdapter.setItems(list);
            gridView.setAdapter(gridAdapter);

        } else {
            current.setItems(list);
            if (gridView.getAdapter() != gridAdapter) {
                gridView.setAdapter(gridAdapter);
            }
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid items are GreetingCard objects, and the card id tells the new screen which card to
        // show.
        GreetingCardLoader.GreetingCard card = (GreetingCardLoader.GreetingCard) parent.getItemAtPosition(position);
        startActivity(NormalActivity.newGreetingCardIntent(getActivity(), msgId, contactName, card.id));
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the title's back button is handled; it passes the press to the activity's back
        // handling.
        if (viewId == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    private class GreetingCardGridAdapter extends BaseListAdapter2<GreetingCardLoader.GreetingCard> {
        public GreetingCardGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            // A new cell looks up its views once and keeps them in a holder in the tag; recycled
            // cells reuse the holder.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.greeting_card_item, parent, false);
                holder = new GridItemHolder();
                convertView.setTag(holder);
                holder.image = (AdapterOptimizedImageView) convertView.findViewById(R.id.image);
                holder.image.setHeightScale(1.0f);
                holder.text = (TextView) convertView.findViewById(R.id.text);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            GreetingCardLoader.GreetingCard card = getItem(position);
            if (card != null) {
                String uri = card.imageUri;
                // Stored URIs are expanded with getFullUrl only when non-empty; null or empty
                // values reach setImageUri unchanged.
                if (!StringUtils.isEmpty(uri)) {
                    uri = UrlHelper.ApiUrls.getFullUrl(uri);
                }
                holder.image.setImageUri(uri);
                holder.text.setText(StringUtils.nullToEmpty(card.title));
            } else {
                ImageLoaderUtils.displayImageWithoutOptions(holder.image, null);
                holder.text.setText("");
            }
            return convertView;
        }

        public class GridItemHolder {
            public AdapterOptimizedImageView image;
            public TextView text;
        }

    }

    /**
     * Reads one message's photo attachments for a user from the attachment content provider and
     * turns each row into a GreetingCard.
     */
    private static class GreetingCardLoader extends ListLoader<GreetingCardLoader.GreetingCard> {

        private String msgId;
        private String userId;

        /**
         * 构造Loader
         *
         * @param context 应用上下文 {@link android.content.Context Context}
         */
        public GreetingCardLoader(Context context, String msgId, String userId) {
            super(context);
            this.msgId = msgId;
            this.userId = userId;
        }

        @Override
        public ArrayList<GreetingCard> loadInBackground() {
            Cursor cursor = null;
            ArrayList<GreetingCard> result = null;
            try {
                // Keeps only rows of type "photo" for this message and user with non-empty rUri
                // and desc, newest cTime first; the column indexes 0 to 3 below follow the
                // projection order aId, rUri, desc, cTime.
                cursor = getContext().getContentResolver().query(ClassTreeContract.AttaUris.attaUri,
                        new String[]{"aId", "rUri", "desc", "cTime"},
                        "msgId=? AND type=? AND userId=? AND rUri IS NOT NULL AND rUri!='' AND desc IS NOT NULL AND desc!=''",
                        new String[]{msgId, "photo", userId}, "cTime DESC");

                if (cursor != null && cursor.getCount() > 0) {
                    result = new ArrayList<GreetingCard>();
                    GreetingCard card;
                    NamedContent namedContent;
                    while (cursor.moveToNext()) {
                        // desc is parsed as a NamedContent; when parse returns null the card keeps
                        // a null title and blessing, which the adapters show as empty text.
                        namedContent = NamedContent.parse(cursor.getString(2));
                        card = new GreetingCard();
                        card.id = cursor.getString(0);
                        card.imageUri = cursor.getString(1);
                        card.time = cursor.getLong(3);
                        if (namedContent != null) {
                            card.title = namedContent.getName();
                            card.blessing = namedContent.getContent();
                        }
                        result.add(card);
                    }
                }
            } finally {
                // Closes the cursor whether the query succeeds or throws.
                ContentQueries.closeQuietly(cursor);
            }

            // A null cursor or zero rows yields an empty list, never null.
            return result == null ? new ArrayList<GreetingCard>() : result;
        }

        /**
         * The enclosing fragment reads these fields both directly and through the getters.
         */
        public class GreetingCard {
            private String id;
            private String title;
            private String blessing;
            private String imageUri;
            private long time;

            public String getId() {
                return id;
            }

            public void setTime(long time) {
                this.time = time;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getBlessing() {
                return blessing;
            }

            public void setBlessing(String blessing) {
                this.blessing = blessing;
            }

            public String getImageUri() {
                return imageUri;
            }

            public void setImageUri(String imageUri) {
                this.imageUri = imageUri;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public long getTime() {
                return time;
            }
        }
    }

    private class GreetingCardPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Skips the update when the pager is hidden or has no cards, so getPageTitle never
            // runs on a null or empty list.
            if (pager == null || pager.getVisibility() != View.VISIBLE || !Utility.isNotEmpty(cards)) {
                return;
            }

            String title = getPageTitle(position);
            UIAction.setTitleText(ViewGreetingCardListFragment.this, title);
        }
    }

    /**
     * Builds one scrollable detail page per card and keeps removed pages for reuse.
     */
    private class GreetingCardPagerAdapter extends PagerAdapter {
        private ArrayList<GreetingCardLoader.GreetingCard> cards;
        private Context context;
        private LayoutInflater inflater;
        /**
         * Pages removed by destroyItem and taken back from the front by instantiateItem; the list
         * is created on the first removal.
         */
        private ArrayList<View> recycledViews;

        public GreetingCardPagerAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        public void setCards(ArrayList<GreetingCardLoader.GreetingCard> cards) {
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards != null ? cards.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is the match.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            PagerItemHolder holder;
            // A recycled view keeps its holder in the tag, so only its contents are rebound.
            if (recycledViews != null && !recycledViews.isEmpty()) {
                view = recycledViews.remove(0);
                holder = (PagerItemHolder) view.getTag();
            } else {
                // The detail layout sits inside a ScrollView, so a tall card scrolls within its
                // page.
                ScrollView scrollView = new ScrollView(context);
                view = scrollView;
                View itemView = inflater.inflate(R.layout.greeting_card_detail_item, scrollView, false);
                scrollView.addView(itemView);
                holder = new PagerItemHolder();
                holder.image = (ScaleFixedImageView) itemView.findViewById(R.id.image);
                holder.image.setHeightScale(1.0f);
                holder.title = (TextView) itemView.findViewById(R.id.name);
                holder.blessing = (TextView) itemView.findViewById(R.id.blessing);
                holder.time = (TextView) itemView.findViewById(R.id.time);
                view.setTag(holder);
            }
            // A view that already has a parent cannot be added again; new views have none, and
            // recycled ones lost theirs in destroyItem.
            if (view.getParent() == null) {
                container.addView(view);
            }

            // getCount bounds position, so cards is non-null whenever a page is requested.
            GreetingCardLoader.GreetingCard card = cards.get(position);
            String uri = card.getImageUri();
            if (!StringUtils.isEmpty(uri)) {
                uri = UrlHelper.ApiUrls.getFullUrl(uri);
            }
            ImageLoaderUtils.displayImageWithoutOptions(holder.image, uri);
            holder.title.setText(StringUtils.nullToEmpty(card.getTitle()));
            holder.blessing.setText(StringUtils.nullToEmpty(card.getBlessing()));
            // The stored time is passed to Date as a millisecond value and shown as a date only.
            holder.time.setText(StringUtils.nullToEmpty(TimeFormatUtil.formatDate(getActivity(), new Date(card.getTime()))));

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // The removed view is kept, so the next instantiateItem can reuse it without
            // inflating.
            container.removeView(view);
            if (recycledViews == null) {
                recycledViews = new ArrayList<View>();
            }
            recycledViews.add(view);
        }

        public class PagerItemHolder {
            public ScaleFixedImageView image;
            public TextView blessing;
            public TextView title;
            public TextView time;
        }
    }
}
