/*
 * Shows one answer option's editable text plus its photo grid and audio clips, and reports edits
 * to an AnswerMediaListener under the option's key. bind looks up the first AnswerItem stored for
 * that key in the map given through setOptionsHasMap. It splits that item's medias into photos and
 * audios and pushes them to setImages and setAudios. Taps on the text field, the image and audio
 * buttons and the photo delete buttons all go back to the listener. Audio playback is driven
 * locally through one AudioPlayController, with the current clip tracked by playingUri and
 * playingBubble. onFinishInflate must run before bind or either setter, since it looks up every
 * child view they touch.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.Audio;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionAnswerMediaView extends RelativeLayout implements View.OnClickListener, MessageAudiosView.AudioClickListener,
        MessageAudiosView.AudioDeleteListener, AudioBubbleView.AudioPlayController.PlayListener {

    private EditText answerText;
    private ImageView takeImageView;
    private ImageView takeAudioView;
    private MemberGridExtGridView imageGrid;
    private MessageAudiosView audiosView;

    /**
     * Identifies this option to the listener and is passed back in every callback except
     * onOptionSelected.
     */
    private String key;

    /**
     * 当前选中的选项
     */
    private int selectedIndex = -1;

    /**
     * Answers keyed by option key; bind reads only the first item of the list stored under key.
     */
    private HashMap<String, List<AnswerItem>> optionsMap;

    private AnswerImageAdapter imageAdapter;
    private AnswerMediaListener listener;
    private Question question;
    /**
     * Position of this view among the options; a touch on the text copies it into selectedIndex.
     */
    private int index;

    /**
     * Created in onFinishInflate, or on the first audio click if still null, and reused for every
     * clip.
     */
    private AudioBubbleView.AudioPlayController audioPlayer;
    /**
     * Local path of the clip now playing, or null; clicking that same clip again stops it instead
     * of restarting it.
     */
    private String playingUri;
    /**
     * Bubble animated for the current clip; stopPlayback resets it.
     */
    private AudioBubbleView playingBubble;
    /**
     * The list last passed to setAudios, kept as given (possibly null), so that deletes can drop
     * entries from it.
     */
    private ArrayList<Audio> audios;

    //是否显示编辑语音图标
    private boolean showAudioView = true;

    public QuestionAnswerMediaView(Context context) {
        super(context);
    }

    public QuestionAnswerMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionAnswerMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionAnswerMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Releases the player, resets the current bubble's animation and then clears both markers.
     * Each step checks for null, so with nothing playing it only clears the fields.
     */
    protected synchronized void stopPlayback() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingUri = null;
        if (playingBubble != null) {
            playingBubble.resetPlayback();
        }
        playingBubble = null;
    }

    /**
     * Assigns key, listener and the indices before any setText call. The text watcher added in
     * onFinishInflate fires on setText and reports the text under the current key to the current
     * listener.
     */
    public void bind(Question question, String key, List<AnswerItem> optionItems, AnswerMediaListener listener, int index, int selectedIndex) {

        this.question = question;

        this.key = key;

        this.listener = listener;

        this.index = index;

        this.selectedIndex = selectedIndex;

        if (showAudioView) {
            takeAudioView.setVisibility(View.VISIBLE);
        } else {
            takeAudioView.setVisibility(View.GONE);
        }

        // Only the first AnswerItem for the key is shown; a missing map, a missing key or an empty
        // list leaves answerItem null and clears the view.
        AnswerItem answerItem = null;
        if (optionsMap != null && !optionsMap.isEmpty() && optionsMap.containsKey(key)) {
            List<AnswerItem> items = optionsMap.get(key);
            if (items != null && !items.isEmpty()) {
                answerItem = items.get(0);
            }
        }

        if (answerItem != null) {
            answerText.setText(StringUtils.emptyIfNull(answerItem.getContent()));
            answerText.setVisibility(View.VISIBLE);

            List<Media> list = answerItem.getMedias();
            ArrayList<Image> resultImages = new ArrayList<>();
            ArrayList<Audio> resultAudios = new ArrayList<>();
            if (list != null && !list.isEmpty()) {
                // Only photo and audio medias are kept; any other type is skipped.
                for (Media media : list) {
                    if ("photo".equals(media.getType())) {
                        Image image = new Image();
                        image.setLocalUri(media.getLocalPath());
                        resultImages.add(image);
                    } else if ("audio".equals(media.getType())) {
                        Audio audio = new Audio();
                        audio.setLocalUri(media.getLocalPath());
                        // The duration must read as a decimal integer once turned into a string,
                        // or Long.parseLong throws NumberFormatException; an empty duration leaves
                        // the Audio's default.
                        if (!StringUtils.isEmpty(media.getDuration())) {
                            audio.setDuration(Long.parseLong(String.valueOf(media.getDuration())));
                        }
                        resultAudios.add(audio);
                    }
                }
            }
            setImages(resultImages);
            setAudios(resultAudios);

        } else {

            // Text, photos and audios are all cleared, so nothing from an earlier bind stays
            // shown.
            answerText.setText("");
            setImages(null);
            setAudios(null);
        }

        // On touch release the option is marked selected and reported. Returning false lets the
        // EditText still handle the touch itself, so focus and cursor placement go on as usual.
        answerText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    QuestionAnswerMediaView.this.selectedIndex = QuestionAnswerMediaView.this.index;
                    if (QuestionAnswerMediaView.this.listener != null) {
                        QuestionAnswerMediaView.this.listener.onOptionSelected(QuestionAnswerMediaView.this.selectedIndex);
                    }
                }
                return false;
            }
        });
        // Focus is dropped first and handed back only to the selected option. With index 2 and
        // selectedIndex 2, the field takes focus with the cursor after the last character; with
        // selectedIndex -1, no option takes focus.
        answerText.clearFocus();

        if (selectedIndex != -1 && index == selectedIndex) {
            answerText.requestFocus();
            answerText.setSelection(answerText.getText().length());
        }
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String path) {
        // Errors for any other path are ignored, so a callback for an earlier clip does not stop
        // the clip now playing.
        if (StringUtils.matchesPath(path, playingUri)) {
            stopPlayback();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String path, String reason) {

    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String path, String uri, String remoteUrl) {

    }

    @Override
    public void onAudioClick(MessageAudiosView parent, View clickView, View view, Object data) {
        // A null item, an empty or missing path, or a tap on the clip already playing all just
        // stop playback, so a second tap on a playing clip acts as stop.
        Audio audio = (Audio) data;
        if (audio == null) {
            stopPlayback();
            return;
        }

        String uri = audio.getLocalUri();
        if (StringUtils.isEmpty(uri) || uri.equals(playingUri) || (!FileUtil.isFileExists(uri))) {
            stopPlayback();
            return;
        }

        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getContext(), this);
        }

        // stopPlayback clears playingUri and playingBubble, so it has to run before they are set
        // for the new clip; it also resets the previous bubble.
        stopPlayback();
        audioPlayer.play(uri, null, null, null);
        playingUri = uri;
        // The clicked view is expected to be an AudioBubbleView; any other view makes this cast
        // throw ClassCastException.
        playingBubble = (AudioBubbleView) view;
        playingBubble.startAnimation();
    }

    @Override
    public void onAudioDelete(MessageAudiosView parent, View view, Object data) {
        // The playing clip is stopped before its view is removed. The item is dropped from the
        // kept list when there is one, and the view is removed either way.
        if (data == null) {
            return;
        }
        Audio audio = (Audio) data;
        if (playingUri != null && playingUri.equals(audio.getLocalUri())) {
            stopPlayback();
        }
        if (audios != null) {
            audios.remove(audio);
        }
        audiosView.removeAudioView(view);
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String path) {
        stopPlayback();
    }

    @Override
    public void onClick(View v) {
        // Image and audio button taps are forwarded with the key, the audio one only once a
        // question is bound, and then fall through to focus the answer text. Delete taps return
        // before that.
        int id = v.getId();
        if (id == R.id.take_image) {
            if (listener == null) {
                return;
            }
            listener.onTakeImage(this, key);
        } else if (id == R.id.take_audio) {
            if (listener == null) {
                return;
            }
            if (question != null) {
                listener.onTakeAudio(this, question, key);
            }
        }

        if (id == R.id.del) {
            // Each delete button carries its photo's local path as a tag, set in the adapter's
            // getView.
            String tag = (String) v.getTag();
            ArrayList<Image> images = imageAdapter.getImages();
            // The adapter's own list is edited in place. Breaking right after remove stops at the
            // first match and avoids the ConcurrentModificationException that continuing the
            // for-each would raise.
            for (Image image : images) {
                if (StringUtils.isSame(image.getLocalUri(), tag)) {
                    images.remove(image);
                    break;
                }
            }
            // The adapter already exists here, so passing the same list back only refreshes the
            // grid.
            setImages(images);

            if (listener != null) {
                listener.onImageDeleted(key, tag);
            }
            return;
        }

        UIAction.focusEditText(answerText);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setOnClickListener(null);

        answerText = (EditText) findViewById(R.id.answer_text);
        // Every edit, including the setText calls in bind, is reported as onTextChanged2 under the
        // current key; null text is sent as an empty string.
        answerText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onTextChanged2(key, s == null ? "" : s.toString());
                }
            }
        });

        audiosView = (MessageAudiosView) findViewById(R.id.audios);
        // Durations shown in the audio list come from Audio.getDuration through
        // AudioDurationGetter.
        audiosView.setValueGetter(new AudioDurationGetter());
        audiosView.setDeleteListener(this);
        audiosView.setClickListener(this);

        imageGrid = (MemberGridExtGridView) findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);

        takeImageView = (ImageView) findViewById(R.id.take_image);
        takeAudioView = (ImageView) findViewById(R.id.take_audio);
        takeImageView.setOnClickListener(this);
        takeAudioView.setOnClickListener(this);

        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getContext(), this);
        }
    }

    private class AudioDurationGetter implements MessageAudiosView.AudioValueGetter<Audio> {
        @Override
        public long getValue(Audio data) {
            return data.getDuration();
        }
    }

    /**
     * The audio view always gets a list, an empty one when null is passed, while the field keeps
     * exactly what was passed.
     */
    public synchronized void setAudios(ArrayList<Audio> audios) {
        this.audios = audios;
        audiosView.setAudios(audios != null ? audios : new ArrayList<Audio>(), false, false);
    }

    /**
     * Shows each photo with a visible delete button whose tag is the photo's local path and whose
     * click goes to the outer onClick. It keeps the list it is given rather than a copy, so edits
     * through getImages change what it shows.
     */
    private class AnswerImageAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;
        private View.OnClickListener clickListener;
        private ArrayList<Image> images;

        public AnswerImageAdapter(Context ctx, View.OnClickListener listener) {
            inflater = LayoutInflater.from(ctx);
            clickListener = listener;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {

            final AnswerImageHolder holder;
            // Views are reused through the holder stored as their tag. The delete tag and listener
            // are set again on every call, because a reused view may now show another photo.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new AnswerImageHolder();
                convertView.setTag(holder);

                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (AnswerImageHolder) convertView.getTag();
            }

            Image image = (Image) getItem(position);

            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());

            holder.deleteView.setVisibility(View.VISIBLE);
            holder.deleteView.setTag(image.getLocalUri());
            holder.deleteView.setOnClickListener(clickListener);

            return convertView;
        }

        public void setImages3(ArrayList<Image> images) {
            this.images = images;
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Expects a non-null list, which holds whenever getCount returned more than zero.
            return images.get(position);
        }

        class AnswerImageHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }
    }

    /**
     * The first call creates the adapter and attaches it to the grid; later calls swap the list
     * and refresh. A null list shows an empty grid, since getCount returns 0.
     */
    public synchronized void setImages(ArrayList<Image> images) {
        if (imageAdapter == null) {
            imageAdapter = new AnswerImageAdapter(getContext(), this);
            imageAdapter.setImages3(images);
            imageGrid.setMembers(imageAdapter);
        } else {
            
            imageAdapter.setImages3(images);

            imageGrid.refresh();
        }
    }

    /**
     * 该view所有的选项
     *
     * @param optionsMap hashMap
     */
    public void setOptionsHasMap(HashMap<String, List<AnswerItem>> optionsMap) {
        // bind reads this map on every call, so it must be set before bind for stored answers to
        // appear.
        this.optionsMap = optionsMap;
    }

    public void setShowAudioView(boolean showAudioView) {
        // Read only in bind, so a change takes effect on the next bind.
        this.showAudioView = showAudioView;
    }

    /**
     * Implemented by the owner to receive option edits; every call except onOptionSelected carries
     * the option key.
     */
    public interface AnswerMediaListener {

        /**
         * 编辑图片
         *
         * @param v   当前的view
         * @param key 用于区分那代目前view的key
         */
        void onTakeImage(QuestionAnswerMediaView v, String key);

        /**
         * 编辑语音
         *
         * @param v        当前的view
         * @param question 当前的问题实体类
         * @param key      用于区分那代目前view的key
         */
        void onTakeAudio(QuestionAnswerMediaView v, Question question, String key);

        /**
         * 删除图片回调
         *
         * @param key  用于区分那代目前view的key
         * @param path 图片的路径
         */
        void onImageDeleted(String key, String path);

        /**
         * 编辑数据的回调
         *
         * @param key  用于区分那代目前view的key
         * @param text 内容
         */
        void onTextChanged2(String key, String text);

        /**
         * 选择了选项时的回调
         *
         * @param selectedIndex 选项的index
         */
        void onOptionSelected(int selectedIndex);
    }
}
