/*
 * Binds a question's editable answer options to OptionMediaView rows. The adapter registers itself
 * as each row's click, delete and content-change callback. Clicks and deletions are forwarded to
 * listeners set from outside. A content change writes the text into the option stored on the row
 * and sends message 1 to the handler. It remembers the index of the answer field last touched, so
 * a rebind gives focus back to that row and clears it from the others.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionMediaView;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

public class QuestionOptionAdapter extends BaseListAdapter2<QuestionInfo.QuestionOption> implements OptionMediaView.OnOptionClickListener,
        OptionMediaView.OnDelViewClickListener, OptionMediaView.OnContentChangeListener {

    public interface OptionClickListener {
        void onOptionClicked(OptionMediaView view, int what, Object param);
    }

    public interface ContentChangeListener {
        void onContentChanged(OptionMediaView view, String content);
    }

    private OptionClickListener optionClickListener;

    private ContentChangeListener contentChangeListener;

    public QuestionOptionAdapter(Context context) {
        super(context);
        resources = context.getResources();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view;
        OptionViewHolder holder;
        if (convertView == null) {
            holder = new OptionViewHolder();
            view = getInflater().inflate(R.layout.question_option_media, parent, false);
            // The inflated layout's root must be an OptionMediaView.
            OptionMediaView mediaView = (OptionMediaView) view;
            // The fragment is only applied here, at inflation, so setFragment2 must be called
            // before the first rows are created.
            if (fragment != null) {
                mediaView.setFragment(fragment);
            }
            holder.mediaView = mediaView;
            holder.takeImageView = (ImageView) mediaView.findViewById(R.id.take_image);
            holder.fileView = (ImageView) mediaView.findViewById(R.id.file);
            holder.answerText = (EditText) mediaView.findViewById(R.id.answer_text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (OptionViewHolder) view.getTag();
        }

        QuestionInfo.QuestionOption item = getItem(position);
        // The callbacks are set again on every bind; each one points at this adapter.
        holder.mediaView.setOnOptionClickCallBack(this);
        holder.mediaView.setOnDelViewClickCallBack(this);
        holder.mediaView.setOnContentChangeCallBack(this);
        // The option is stored under the layout id key so onContentChanged can find it from the
        // view alone, whatever row the view now shows.
        holder.mediaView.setTag(R.layout.question_option_media, item);

        // Each button carries two tags: the keyed tag holds its media view, and the plain tag
        // holds the current position.
        holder.takeImageView.setTag(R.id.take_image, holder.mediaView);
        holder.takeImageView.setTag(position);
        holder.fileView.setTag(R.id.file, holder.mediaView);
        holder.fileView.setTag(position);

        holder.mediaView.setImageData(item.getImages());
        holder.mediaView.setFileData(item.getFileInfos());

        // A new listener is attached on each bind. It reads the position tag at touch time, so it
        // sees the position set by the latest bind. Returning false lets the EditText still handle
        // the touch itself.
        holder.answerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusedIndex = (Integer) v.getTag();
                return false;
            }
        });
        if (!StringUtils.isEmpty(item.getContent())) {
            holder.answerText.setText(item.getContent());
            // Places the cursor after the existing text.
            holder.answerText.setSelection(item.getContent().length());
        } else {
            holder.answerText.setText("");
        }
        // The hint numbers options from 1: position 0 is formatted with 1.
        holder.answerText.setHint(resources.getString(R.string.answer_options_hint_fmt, position + 1));
        holder.answerText.setTag(position);
        // focusedIndex starts at -1, which matches no position, so at first every bound row clears
        // focus. After row 2 is touched, a rebind focuses row 2 with the cursor at its end and
        // clears focus from the others.
        if (focusedIndex != null) {
            if (focusedIndex == position) {
                holder.answerText.requestFocus();
                holder.answerText.setSelection(holder.answerText.getText().length());
            } else {
                holder.answerText.clearFocus();
            }
        }
        // When disabled, the option's buttons are hidden.
        holder.mediaView.setButtonsVisible(enabled);

        UIAction.setBackgroundKeepPadding(holder.mediaView, getItemBackground(position));

        return view;
    }

    static class OptionViewHolder {
        OptionMediaView mediaView;
        ImageView takeImageView;
        ImageView fileView;
        EditText answerText;
    }

    private final Resources resources;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private Handler handler;

    public void setContentChangeListener(ContentChangeListener contentChangeListener) {
        this.contentChangeListener = contentChangeListener;
    }

    public void setOptionClickListener(OptionClickListener optionClickListener) {
        this.optionClickListener = optionClickListener;
    }

    public void setFragment2(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private BaseFragment fragment;

    /**
     * -1 stands for "no row touched yet".
     */
    private Integer focusedIndex = -1;

    @Override
    public void onOptionClick(OptionMediaView view, int what, Object param) {
        if (optionClickListener != null) {
            optionClickListener.onOptionClicked(view, what, param);
        }
    }

    @Override
    public void onDelView(OptionMediaView view, String text) {
        if (contentChangeListener != null) {
            contentChangeListener.onContentChanged(view, text);
        }
    }

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public void onContentChanged(OptionMediaView view, String text) {
        // The option comes from the tag set in getItemView; it is null for a view that this
        // adapter never bound. Saving the text into the option lets a later rebind restore it, and
        // the handler gets an empty message with what = 1.
        QuestionInfo.QuestionOption item = (QuestionInfo.QuestionOption) view.getTag(R.layout.question_option_media);
        if (item != null) {
            item.setContent(text);
            if (handler != null) {
                handler.sendEmptyMessage(1);
            }
        }
    }
}
