/*
 * Shows one answer's text, its photo thumbnails in a grid and its audio clips, and plays one clip
 * at a time. setDataInfo splits the answer's media by type, sending photos to setImages and audio
 * to setAudios. A grid tap goes to ImageItemClickListener when one is set; otherwise it opens the
 * image viewer. Audio taps go through playAttachment, which stops the current clip or starts a
 * local file or remote URL with an AudioPlayController created on first use. The current key,
 * path, URL and bubble fields track that single clip; player callbacks clear or restart it, and
 * detaching from the window stops it.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.view.AudioBubbleView.AudioPlayController;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuestionAnswerMediaValueView extends RelativeLayout
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        MessageAudiosView.AudioClickListener,
        AudioBubbleView.AudioPlayController.PlayListener {


    /**
     * Receives the tapped grid index, the photo list that is shown, and the question id.
     */
    public interface ImageItemClickListener {
        void onImageClick(int index, List<Media> medias, Long questionId);
    }

    private MemberGridExtGridView imageGrid;
    private TextView answerText;
    private MessageAudiosView audiosView;
    /**
     * The photo list last given to setImages. Grid positions index into it.
     */
    private List<Media> mediaList;
    private boolean fromVc;
    private Long questionId;
    private AudioPlayController audioPlayer;
    /**
     * The playingBubble, currentKey, currentPath and currentUrl fields describe the clip that is
     * playing or loading. All are null when nothing plays.
     */
    private AudioBubbleView playingBubble;
    private String currentKey;
    private String currentPath;
    private String currentUrl;
    private ImageItemClickListener itemClickListener;

    private MediaImageAdapter imageAdapter;
    /**
     * Read only inside setImages, so it must be set before setDataInfo to affect the grid.
     */
    private boolean correctEnabled;

    public QuestionAnswerMediaValueView(Context context) {
        super(context);
    }

    public QuestionAnswerMediaValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionAnswerMediaValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionAnswerMediaValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops any playing clip when the view leaves the window.
        release();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageGrid = (MemberGridExtGridView) findViewById(R.id.image_grid);
        answerText = (TextView) findViewById(R.id.answer_text);
        audiosView  = (MessageAudiosView) findViewById(R.id.audios);
        // Clip durations shown in the audio list come from each Media's size field.
        audiosView.setValueGetter(new MediaDurationGetter());
        audiosView.setClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Media item = (Media) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        if (itemClickListener != null) {
            itemClickListener.onImageClick(position, mediaList, questionId);
            return;
        }

        // Without a custom listener, a ViewImage is built for every photo in the same order, so
        // the tapped position selects the matching image in the viewer.
        ArrayList<ViewImage> images = new ArrayList<ViewImage>();
        for (Media media : mediaList) {
            ViewImage image = new ViewImage();
            images.add(image);
            image.setFileId(media.getFileId());
            image.setFileName(media.getFileName());
            image.setThumbUrl(UrlHelper.ApiUrls.getThumbUrl(media.getFileId()));
        }

        Intent intent = ViewImages.newIntentForImages(getContext(), images, position);
        // The extra is added only when true, so the viewer sees no "from_vc" key otherwise.
        if (fromVc) {
            intent.putExtra("from_vc", fromVc);
        }
        getContext().startActivity(intent);
    }

    public void setDataInfo(AnswerItem dataInfo){
        // dataInfo must be non-null; the first line reads from it without a check.
        if(StringUtils.isEmpty(dataInfo.getDisplayContent())){
            answerText.setVisibility(GONE);
        }else{
            answerText.setVisibility(VISIBLE);
            answerText.setText(dataInfo.getDisplayContent());
        }

        List<Media> allMedia = dataInfo.getMedias();
        List<Media> images = null ;
        List<Media> auidos = null ;

        if(allMedia != null && !allMedia.isEmpty()){

            images = new ArrayList<Media>();
            auidos = new ArrayList<Media>();
            for(Media media : allMedia){
                // Only "photo" and "audio" media are kept, and other types are dropped. With no
                // audio the audio view is hidden.
                if("photo".equals(media.getType())){
                    images.add(media);
                }else if("audio".equals(media.getType())){
                    auidos.add(media);
                }
            }

        }
        // A null or empty media list leaves both lists null, so both the audio view and the grid
        // are hidden.
        if(auidos != null && !auidos.isEmpty()){
            audiosView.setVisibility(VISIBLE);
            setAudios(auidos);
        }else{
            audiosView.setVisibility(GONE);
        }

        // 学生答题，图片收集器为空时，不显示gridView.
        if(images != null && !images.isEmpty()){
            imageGrid.setVisibility(VISIBLE);
            imageGrid.setOnItemClickListener(this);
            setImages(images);
        }else{
            imageGrid.setVisibility(GONE);
        }

    }

    /**
     * A null or empty list returns early and leaves the previously shown clips unchanged.
     */
    public synchronized void setAudios(List<Media> audios){
        if(audios == null || audios.isEmpty()){
            return;
        }

        audiosView.setAudioList(audios,false,false);

    }

    /**
     * The first call creates the adapter and attaches it to the grid; later calls reuse it and
     * only refresh. correctEnabled is read at this moment, so setCorrectEnable must be called
     * first.
     */
    public synchronized void setImages(List<Media> images){
        if(imageAdapter == null){
            imageAdapter = new MediaImageAdapter(getContext());
            imageAdapter.setCorrectMode(correctEnabled);
            imageAdapter.setMedia(images);
            imageGrid.setMembers(imageAdapter);
        }else{
            imageAdapter.setCorrectMode(correctEnabled);
            imageAdapter.setMedia(images);
            imageGrid.refresh();
        }
        this.mediaList = images;

    }

    public void setCorrectEnable(boolean correctEnabled) {
        this.correctEnabled = correctEnabled;
    }


    @Override
    public void onAudioClick(MessageAudiosView audios, View view, View bubble, Object audio) {
        // A null clip stops playback instead of starting one.
        Media at = (Media) audio;
        if (at == null) {
            clearPlayback();
            return;
        }
        // The file id is used as both the local and the remote address. playAttachment tries it as
        // a file path first, and if no such file exists, falls back to it as a URL.
        ContentQueries.Attachment attachment = new ContentQueries.Attachment();
        attachment.setAttachId(String.valueOf(at.getId()));
        attachment.setLocalUri(at.getFileId());
        attachment.setRemoteUri(at.getFileId());
        playAttachment(view, bubble, attachment, String.valueOf(at.getId()), null);
    }

    /**
     * Releases the player but keeps the instance for the next clip. It also resets the bubble
     * animation and clears every tracking field, so the next tap on any clip starts it fresh.
     */
    protected synchronized void clearPlayback() {
        if (audioPlayer != null) {

            audioPlayer.release();

        }
        currentPath = null;
        if (playingBubble != null) {

            playingBubble.resetPlayback();

        }
        playingBubble = null;

        currentKey = null;
        currentPath = null;
        currentUrl = null;
    }

    private synchronized void playAttachment(View view, View bubble, ContentQueries.Attachment attachment, String mediaId, String mediaName) {

        String id = attachment.getAttachId();
        String path = attachment.getLocalUri();
        String url = attachment.getRemoteUri();

        // Tapping the clip that is already playing or loading, matched by id, path or URL, stops
        // it. Tapping it again therefore works as a toggle.
        if (StringUtils.isEqual(id, currentKey) || StringUtils.isEqual(path, currentPath)
                || StringUtils.isEqual(url, currentUrl)) {
            clearPlayback();
            return;
        }

        // path is empty and url is empty
        if (StringUtils.isEmpty(path) && StringUtils.isEmpty(url)) {
            clearPlayback();
            return;
        }

        // The controller is created on the first play and reused afterwards.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayController(getContext(), this);
        }

        // onAudioClick passes no name, so the media id is used as the name.
        String name = mediaName != null ? mediaName : mediaId;

        File file;
        // The local path is used only when the file exists and is non-empty. Otherwise playback
        // looks for a file the player has already mapped to this media id, and falls back to the
        // URL if none is found.
        if (StringUtils.isEmpty(path) || !(file = new File(path)).exists() || file.length() <= 0) { // no usable local file

            // path不存在，url不空同时url被下载过，播放本地模式。
            if (StringUtils.isEmpty(url)) {
                clearPlayback();
                return;
            }

            path = audioPlayer.getMappedId(mediaId);
            if (StringUtils.isEmpty(path)) { // no download attachment
                // Plays from the URL with waitToLoad true. The bubble stays paused until
                // onDownloadSucceeded starts the clip again from the downloaded file.
                startPlaying(null, url, name, id, true, bubble);
                return;
            }

            file = new File(path);
            if (!file.exists() || file.length() <= 0) { // not a file
                startPlaying(null, url, name, id, true, bubble);
                return;
            }
        }

        startPlaying(path, null, name, id, false, bubble);
    }

    /**
     * Resets the old bubble and records the new clip's fields before calling play, so callbacks
     * raised during play can already match them.
     */
    private void startPlaying(String path, String url, String audioName, String key, boolean waitToLoad, View bubble) {
        // Stop current show animation
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        currentKey = key;
        currentPath = path;
        currentUrl = url;
        playingBubble = (AudioBubbleView) bubble;
        audioPlayer.play(path, url, audioName, key);
        // A null bubble simply skips the animation.
        if (bubble != null) {
            if (waitToLoad) {
                playingBubble.pauseAnimation();
            } else {
                playingBubble.startAnimation();
            }
        }
    }

    public void release() {
        clearPlayback();
    }

    @Override
    public void onPlayComplete(AudioPlayController controller, String path) {
        clearPlayback();
    }

    @Override
    public void onPlayError(AudioPlayController controller, String path) {
        // Errors are ignored unless they concern the current path, so a late error from an earlier
        // clip does not stop the new one.
        if (StringUtils.isEqual(path, currentPath)) {
            clearPlayback();
        }
    }

    @Override
    public void onDownloadFailed(AudioPlayController controller, String path, String name) {
        // Download failures are matched against the key or the URL of the current clip.
        if (StringUtils.isEqual(path, currentKey) || StringUtils.isEqual(path, currentUrl)) {
            clearPlayback();
        }
    }

    @Override
    public void onDownloadSucceeded(AudioPlayController controller, String key, String name, String path) {
        String k = key;
        // Restarts only if the finished download belongs to the clip still current. For example,
        // tapping clip 7 with no local file pauses its bubble; when the download reports key "7",
        // play restarts from the downloaded path and the same bubble starts animating.
        if (k.equals(currentKey)) {
            String p = path;
            startPlaying(p, null, name, k, false, playingBubble);
        }
    }

    /**
     * Reads each audio Media's size field as its duration. An empty value gives 0.
     */
    private class MediaDurationGetter implements MessageAudiosView.AudioValueGetter<Media> {

        public MediaDurationGetter() {
        }

        @Override
        public long getValue(Media value) {
            long result;
            String duration = value.getSize();
            if (StringUtils.isEmpty(duration)) {
                result = 0;
            } else {
                result = Integer.parseInt(duration);
            }
            return result;
        }
    }

    public void setItemImgClickListener(ImageItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }

    public void setQuestionId(Long questionId) {
        this.questionId = questionId;
    }

    /**
     * Inflates thumbnail cells with its own inflater and ignores the inflater passed to getView.
     * The delete button is always hidden, and correction markers appear only in correct mode.
     */
    private class MediaImageAdapter extends MemberGridAdapter {
        private LayoutInflater inflater;
        private List<Media> mediaList;
        private boolean correctMode;

        public MediaImageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mediaList != null ? mediaList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mediaList.get(position);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            ImageViewHolder holder;

            // New cells store a holder in their tag, and recycled cells read it back.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);

                holder = new ImageViewHolder();
                convertView.setTag(holder);
                holder.correctView = convertView.findViewById(R.id.image_correct_view);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.deleteButton = (ImageView) convertView.findViewById(R.id.del);
                holder.correctTag = (TextView) convertView.findViewById(R.id.correct_tips_tag);


            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            Media item = (Media) getItem(position);
            ImageLoaderUtils.displayImageWithoutOptions(holder.image, UrlHelper.ApiUrls.getThumbUrl(item.getFileId()));
            holder.deleteButton.setVisibility(View.GONE);

            // Cells are recycled, so the "changed" tag is hidden first and shown again only when
            // the checks below pass.
            ViewUtil.hideIfVisible(holder.correctTag);
            // The correction overlay follows the adapter-wide mode, which setImages sets before
            // each refresh.
            if (correctMode) {
                ViewUtil.setVisibleIfHidden(holder.correctView);

                // extensionType为空时不执行下列判断
                String extensionType = item.getExtensionType();
                if (StringUtils.isNotEmpty(extensionType)) {
                    Media orignMedia = Media.fromJson(extensionType);
                    if (orignMedia != null && StringUtils.isNotEmpty(orignMedia.getFileId())) {
                        // 包含原图消息体，但和新图URL不同，显示图片修改标记
                        if (!StringUtils.equals(orignMedia.getFileId(), item.getFileId())) {
                            ViewUtil.setVisibleIfHidden(holder.correctTag);
                        }
                    }
                }
            } else {
                ViewUtil.hideIfVisible(holder.correctView);
            }
            return convertView;
        }


        public void setMedia(List<Media> mediaList) {
            this.mediaList = mediaList;
        }

        public void setCorrectMode(boolean correctEnabled) {
            this.correctMode = correctEnabled;
        }

        class ImageViewHolder {
            ImageView image;
            ImageView deleteButton;
            TextView correctTag;
            public View correctView;
        }
    }
}
