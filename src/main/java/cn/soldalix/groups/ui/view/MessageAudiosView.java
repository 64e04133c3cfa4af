package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.soldalix.groups.R;

/**
 * A column of audio rows (message_audio_item): the tapped bubble is an AudioBubbleView. Each row shows the audio's length in seconds, which the {@link AudioValueGetter}
 * reads from the item in milliseconds, and, when deletable, a delete button. The item is kept on
 * the row under R.id.tag_obj.
 */
public class MessageAudiosView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface DataProvider<T> {
        long getAttachmentDuration(T item);
        long getAttachmentLength(T item);
    }

    public interface OnAudioBindListener {
        void onAudioBind(MessageAudiosView audiosView, View parent, View view, Object tag);
    }

    public interface AudioClickListener {
        void onAudioClick(MessageAudiosView parent, View itemView, View view, Object data);
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface AudioClickListener2 extends AudioClickListener {
    }

    /**
     * The same listener under the name some screens use.
     */
    public interface OnAudioClickListener extends AudioClickListener {
    }

    public interface AudioLongClickListener {
        void onAudioLongClick(MessageAudiosView parent, View itemView, View view, Object data);
    }

    /**
     * Told of taps on an audio and of its delete button.
     */
    public interface AudioDeleteListener extends AudioClickListener {
        @Override
        default void onAudioClick(MessageAudiosView parent, View itemView, View view, Object data) {
        }

        default void onAudioDelete(MessageAudiosView parent, View itemView, Object data) {
        }
    }

    public interface AudioValueGetter<T> {
        long getValue(T item);
    }

    private AudioClickListener clickListener;
    private AudioLongClickListener longClickListener;
    private AudioDeleteListener deleteListener;
    private AudioValueGetter valueGetter;
    private ArrayList<View> viewCaches;

    public MessageAudiosView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MessageAudiosView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public MessageAudiosView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setClickListener(AudioClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(AudioLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setDeleteListener(AudioDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setValueGetter(AudioValueGetter getter) {
        this.valueGetter = getter;
    }

    /**
     * Rows removed from this view are put into the cache, and new rows are taken from it.
     */
    public void setViewCaches(ArrayList<View> viewCaches) {
        this.viewCaches = viewCaches;
    }

    /**
     * Shows one row per audio, replacing the rows shown before. Appraisal audios are drawn in
     * the highlight colour.
     */
    @SuppressWarnings("unchecked")
    public void setAudios(List<?> audios, boolean deletable, boolean appraise) {
        while (getChildCount() > 0) {
            removeAudioView(getChildAt(0));
        }
        if (audios == null) {
            return;
        }
        for (Object audio : audios) {
            addView(createRow(audio, deletable, appraise));
        }
    }

    public void setAudioList(List<?> audios, boolean deletable, boolean appraise) {
        setAudios(audios, deletable, appraise);
    }

    @SuppressWarnings("unchecked")
    private View createRow(Object audio, boolean deletable, boolean appraise) {
        View row = null;
        if (viewCaches != null) {
            for (int i = 0; i < viewCaches.size(); i++) {
                if (viewCaches.get(i).findViewById(R.id.bubble) instanceof AudioBubbleView) {
                    row = viewCaches.remove(i);
                    break;
                }
            }
        }
        AudioBubbleView bubble;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.message_audio_item, this, false);
            bubble = (AudioBubbleView) row.findViewById(R.id.bubble);
            bubble.init(false);
            bubble.setDirection(0);
        } else {
            bubble = (AudioBubbleView) row.findViewById(R.id.bubble);
            bubble.resetPlayback();
        }
        row.setTag(R.id.tag_obj, audio);

        // the getters hand the recording's length in milliseconds, as the recorder measures it
        long millis = valueGetter == null ? 0 : valueGetter.getValue(audio);
        ((TextView) row.findViewById(R.id.duration)).setText(millis / 1000 + "\"");
        bubble.setDuration(millis);
        bubble.setBackgroundColor(appraise ? Color.rgb(0xff, 0xe0, 0xb2) : Color.rgb(0xe3, 0xf2, 0xfd));
        bubble.setTag(R.id.tag_obj, audio);
        bubble.setOnClickListener(this);
        bubble.setOnLongClickListener(this);

        View delete = row.findViewById(R.id.delete);
        delete.setVisibility(deletable ? VISIBLE : GONE);
        delete.setTag(R.id.tag_obj, audio);
        delete.setOnClickListener(this);
        return row;
    }

    @Override
    public void onClick(View v) {
        View row = (View) v.getParent();
        Object data = v.getTag(R.id.tag_obj);
        if (v.getId() == R.id.delete) {
            if (deleteListener != null) {
                deleteListener.onAudioDelete(this, row, data);
            }
        } else if (clickListener != null) {
            clickListener.onAudioClick(this, row, v, data);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (longClickListener == null) {
            return false;
        }
        longClickListener.onAudioLongClick(this, (View) v.getParent(), v, v.getTag(R.id.tag_obj));
        return true;
    }

    /**
     * Removes the row (or the row holding the given view) and keeps it in the view cache.
     */
    public void removeAudioView(View view) {
        View row = view;
        while (row != null && row.getParent() != this) {
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        }
        if (row == null) {
            return;
        }
        removeView(row);
        if (viewCaches != null) {
            viewCaches.add(row);
        }
    }

    public void removeAudio(View view) {
        removeAudioView(view);
    }

    public void removeItem(View view) {
        removeAudioView(view);
    }

    public void removeItemView(View view) {
        removeAudioView(view);
    }
}
