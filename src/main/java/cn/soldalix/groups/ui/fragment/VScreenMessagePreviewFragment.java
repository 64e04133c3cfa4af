/*
 * Previews a big-screen message passed in as JSON and saves it when the user confirms. onCreate
 * parses the message from the "json_string" argument. onActivityCreated then inflates one of two
 * stubs by message type: type "2" draws a text template from the ActivityData in the message JSON,
 * and type "1" builds one pager page per attached media. The OK button either uploads the media
 * through MediaUploader and saves in onUploadComplete, or saves directly. The answer to request
 * 1026 closes the screen with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.VScreenPicTextMessageTemplateLayout;
import cn.soldalix.groups.ui.view.VScreenTextMessageTemplateLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.FixedAspectRelativeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 大屏消息预览
 */
@FragmentName("VScreenMessagePreviewFragment")
public class VScreenMessagePreviewFragment extends TitleBarFragment implements View.OnClickListener, MediaUploader.UploadCallback {
    private Message message;
    private MediaUploader messageSender;
    private ViewStub textStub;
    private ViewStub picTextStub;
    private ViewPager viewPager;
    private ImagePagerAdapter picAdapter;
    private FixedAspectRelativeLayout templateLayout;
    private ImageView orientationButton;

    /**
     * Used only by the dual-panel branch of the orientation button. It starts true and is inverted
     * after each press.
     */
    private boolean landscape = true;
    /**
     * Set once an upload has completed, so a later OK press saves directly instead of uploading
     * the media again.
     */
    private boolean sent;

    @Override
    public void onUploadComplete(Message msg, int type) {
        // The field message, not the msg argument, is what gets saved. The sender name and avatar
        // are cleared, just as on the direct save path in onClick.
        sent = true;
        message.setFromUserName(null);
        message.setFromUserAvatar(null);
        MessageManager.getInstance(getActivity()).saveMessage(message, getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onUploadFailed(Message msg, int type) {

    }

    @Override
    protected void handleResponse(Response response) {
        // Request 1026 ends the preview: progress is dismissed and the activity receives an empty
        // result Intent before finishing.
        if (response.getRequestInfo().getRequestId() == 1026) {
            dismissProgress();
            setResultAndFinish(new Intent());
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (message == null) {
            finishCurrent();
            return;
        }
        // These activity-wide changes are skipped in dual-panel mode, where onClick switches the
        // preview aspect instead of the screen orientation.
        if (!isInDualPanel()) {
            UIAction.setAdaptiveOrientation(getActivity());
            KeyboardUtils.hideSoftInput(getActivity().getWindow());
        }
        String messageType = message.getMsgType();
        // Only types "2" and "1" inflate a stub; for any other type nothing is drawn.
        if ("2".equals(messageType)) {
            View root = textStub.inflate();
            if (root == null) {
                return;
            }
            VScreenTextMessageTemplateLayout layout = (VScreenTextMessageTemplateLayout) root.findViewById(R.id.template_layout);
            templateLayout = layout;
            // 0.5625 is 9/16 and 1.7777778 is its reciprocal 16/9; the preview switches between
            // these two values.
            templateLayout.setAspect(0.5625f);

            ActivityData data = null;
            String jsonString = message.getMsgJson();
            if (!StringUtils.isEmpty(jsonString)) {
                data = ActivityData.parse(jsonString);
            }

            // An empty JSON string, or one that parse turns into null, closes the preview, because
            // colors, size and alignment all come from this data.
            if (data == null) {
                finishCurrent();
                return;
            }

            ImageView background = (ImageView) root.findViewById(R.id.background);
            TextView text = (TextView) root.findViewById(R.id.text);
            String backgroundUrl = data.getBackgroundUrl();
            String backgroundColor = data.getBackgroundColor();
            String textColor = data.getTextColor();
            String fontSizeString = data.getFontSize();
            Integer textAlign = data.getTextAlign();

            // A background URL takes priority over a background color. An invalid color string is
            // logged and leaves the value at 0, which Android draws as fully transparent.
            if (!StringUtils.isEmpty(backgroundUrl)) {
                ImageLoaderUtils.displayImageWithOptions(background,
                        UrlHelper.ApiUrls.getFullUrl(backgroundUrl), ImageLoaderUtils.transparentOptions);
            } else {
                int backgroundColorInt = 0;
                if (!StringUtils.isEmpty(backgroundColor)) {
                    try {
                        backgroundColorInt = Color.parseColor(backgroundColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                background.setBackgroundColor(backgroundColorInt);
            }
            // The text color falls back to white when the field is empty or Color.parseColor
            // rejects it.
            int textColorInt = Color.WHITE;
            if (!StringUtils.isEmpty(textColor)) {
                try {
                    textColorInt = Color.parseColor(textColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            text.setText(StringUtils.nullToEmpty(message.getContent()));
            text.setTextColor(textColorInt);
            text.setGravity(UIAction.toOrientation(textAlign == null ? 0 : textAlign));
            // fontSize starts at 26 and is overwritten only when parseInt succeeds. For "30", the
            // layout and the scaling both use 30; for "abc" or an empty value, both use 26.
            int fontSize = 26;
            if (!StringUtils.isEmpty(fontSizeString)) {
                try {
                    fontSize = Integer.parseInt(fontSizeString);
                    layout.setTextSize(fontSize);
                } catch (Exception e) {
                    layout.setTextSize(26);
                }
            } else {
                layout.setTextSize(26);
            }
            //按1920宽度换算字号
            data.setFontSize(String.valueOf(VScreenTextMessageTemplateLayout.scaleTextSize(fontSize,
                    1920)));
            // The scaled size is written back into the message JSON, so the message saved from
            // onClick carries the converted size rather than the entered one.
            message.setMsgJson(data.toJson());
        } else if ("1".equals(messageType)) {
            View root = picTextStub.inflate();
            if (root == null) {
                return;
            }
            viewPager = (ViewPager) root.findViewById(R.id.view_pager);
            ArrayList<View> dataList = new ArrayList<View>();
            List<Media> medias = message.getMedias();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Each media gets its own prebuilt page that keeps the media in its tag and shows the
            // message content as caption; the adapter loads the image from that tag.
            for (Media media : medias) {
                View view = inflater.inflate(R.layout.vscreen_pic_text_message_item, viewPager, false);
                view.setTag(R.id.tag_obj, media);
                VScreenPicTextMessageTemplateLayout layout = (VScreenPicTextMessageTemplateLayout) view.findViewById(R.id.template_layout);
                layout.setCheckBothWidthAndHeight(true);
                layout.setCheckExactly(false);
                layout.setAspect(0.5625f);

                TextView text = (TextView) view.findViewById(R.id.image_desc);
                text.setText(StringUtils.nullToEmpty(message.getContent()));

                dataList.add(view);
            }
            picAdapter = new ImagePagerAdapter(dataList);
            viewPager.setAdapter(picAdapter);
        }

        // templateLayout is set only by the text branch, so this affects text messages only;
        // picture pages set the same flags as they are built.
        if (templateLayout != null) {
            templateLayout.setCheckBothWidthAndHeight(true);
            templateLayout.setCheckExactly(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            getActivity().onBackPressed();
        } else if (id == R.id.ok) {
            ensureHandler();
            showLoadingRes(R.string.please_wait);
            MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
            List<Media> medias = message.getMedias();
            // Every confirmation assigns a new ref id from randomId before either path runs.
            message.setRefId(MessageManager.randomId());
            // Media are uploaded only while sent is false, and an earlier uploader is released
            // before it is replaced. Without media, or after a completed upload, the message is
            // saved directly.
            if (Utility.isNotEmpty((Collection<?>) medias) && !sent) {
                if (messageSender != null) {
                    messageSender.release();
                }
                messageSender = new MediaUploader(getActivity(), message, 0, this);
            } else {
                message.setFromUserName(null);
                message.setFromUserAvatar(null);
                mm.saveMessage(message, getCurrentUserId(), getWeakListener());
            }
        } else if (id == R.id.change_orientation) {
            // Single-panel mode rotates the whole activity: from portrait it calls
            // setAdaptiveOrientation, otherwise it locks to portrait, and the icon shows the next
            // direction.
            if (!isInDualPanel()) {
                if (!UIAction.isLandscape((Activity) getActivity())) {
                    UIAction.setAdaptiveOrientation(getActivity());
                    orientationButton.setImageResource(R.drawable.ic_vscreen_message_preview_to_portrait);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientationButton.setImageResource(R.drawable.ic_vscreen_message_preview_to_landscape);
                }
            } else {
                // Dual-panel mode flips only the preview. With landscape true, the first press
                // sets 16/9 and the to-landscape icon, then landscape becomes false; the next
                // press restores 9/16. Pager pages are rebuilt because getItemPosition returns
                // POSITION_NONE.
                if (!landscape) {
                    if (templateLayout != null) {
                        templateLayout.setAspect(0.5625f);
                    } else if (picAdapter != null) {
                        picAdapter.setAspect(0.5625f);
                    }
                    orientationButton.setImageResource(R.drawable.ic_vscreen_message_preview_to_portrait);
                } else {
                    if (templateLayout != null) {
                        templateLayout.setAspect(1.7777778f);
                    } else if (picAdapter != null) {
                        picAdapter.setAspect(1.7777778f);
                    }
                    orientationButton.setImageResource(R.drawable.ic_vscreen_message_preview_to_landscape);
                }
                if (templateLayout != null) {
                    templateLayout.requestLayout();
                } else if (picAdapter != null) {
                    picAdapter.notifyDataSetChanged();
                }
                landscape = !landscape;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In dual-panel mode the aspect follows the landscape flag in onClick, not the device
        // configuration.
        if (isInDualPanel()) {
            return;
        }
        // A landscape configuration gets 0.5625 and any other orientation gets 1.7777778. The
        // pager is notified so its pages are re-created with the new aspect.
        if (templateLayout != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                templateLayout.setAspect(0.5625f);
            } else {
                templateLayout.setAspect(1.7777778f);
            }
            templateLayout.requestLayout();
        } else if (picAdapter != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                picAdapter.setAspect(0.5625f);
            } else {
                picAdapter.setAspect(1.7777778f);
            }
            picAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments or with an empty "json_string", message stays null and
        // onActivityCreated finishes the screen.
        Bundle args = getArguments();
        if (args != null) {
            String jsonString = args.getString("json_string");
            if (!StringUtils.isEmpty(jsonString)) {
                message = Message.fromJsonString(jsonString);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (messageSender != null) {
            messageSender.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.change_orientation).setOnClickListener(this);
        // The stubs are only looked up here; onActivityCreated later inflates the one that matches
        // the message type.
        textStub = (ViewStub) view.findViewById(R.id.text_stub);
        picTextStub = (ViewStub) view.findViewById(R.id.pic_text_stub);
        orientationButton = (ImageView) view.findViewById(R.id.change_orientation);
    }

    @Override
    protected int popFragment() {
        return R.layout.vscreen_message_preview;
    }

    /**
     * Pages over a fixed list of prebuilt views, one per media. They are added to and removed from
     * the container as the pager scrolls, and they take the current aspect each time they are
     * instantiated.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<View> views;
        private final DisplayImageOptions imageOptions;

        /**
         * Changed only through setAspect; it reaches a page only when that page is instantiated
         * again.
         */
        private float aspect = 0.5625f;

        public ImagePagerAdapter(ArrayList<View> dataList) {
            // RGB_565 uses two bytes per pixel instead of four. Resetting to a transparent
            // placeholder keeps a reused page from showing its previous image while a new one
            // loads.
            DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.showImageOnLoading(R.drawable.transparent);
            imageOptions = builder.build();
            views = dataList;
        }

        public void setAspect(float aspect) {
            this.aspect = aspect;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Cancels any pending load and drops the drawable, so an off-screen page holds no
            // bitmap; instantiateItem loads the image again.
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoaderUtils.cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
        }

        @Override
        public int getCount() {
            return views != null ? views.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged re-create every page, which is how a new
            // aspect reaches pages already on screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            // Pages are reused, so a view is added only when it has no parent; adding a view that
            // already has a parent throws IllegalStateException.
            if (view.getParent() == null) {
                container.addView(view);
            }

            VScreenPicTextMessageTemplateLayout templateLayout = (VScreenPicTextMessageTemplateLayout)
                    view.findViewById(R.id.template_layout);
            float viewAspect = templateLayout.getAspect();
            if (viewAspect != aspect) {
                templateLayout.setAspect(aspect);
            }

            Media media = (Media) view.getTag(R.id.tag_obj);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageLoaderUtils.displayImageWithOptions(imageView, media.getUrl(), imageOptions);

            return view;
        }
    }
}
