/*
 * Text field that turns typed or inserted face codes into image spans and deletes a whole face
 * when its last character is removed. FaceWatcher works out in beforeTextChanged and onTextChanged
 * which edit is needed, then applies it in afterTextChanged, switching itself off while it
 * rewrites the text. The watcher runs only after addWatcher or attachListener, and it also reports
 * single typed '@' and '#' characters to the input listener. FaceLengthFilter, installed by
 * setMaxLength, cuts incoming text to a maximum length without leaving part of a face code at the
 * cut.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;

public class FaceEditText extends EditText implements FacePanel.FaceDeleteListener, FacePanel.FaceInsertListener {

    private int faceSize;
    private FaceWatcher watcher;
    /**
     * Number of faces counted after the last replacement; once it reaches 100, new codes stay as
     * plain text until resetFaceCount.
     */
    private int faceCount;
    private FaceInputListener inputListener;

    public FaceEditText(Context context) {
        super(context);
        initFaceSize();
    }

    public FaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFaceSize();
    }

    public FaceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFaceSize();
    }

    public FaceEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initFaceSize();
    }

    public void setInputListener(FaceInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public interface FaceInputListener {
        void onTopicInput(int position);

        void onMentionInput(int position);
    }

    private void initFaceSize() {
        faceSize = EmojiSpanHelper.FaceParserFactory.getFaceSize(getContext());
    }

    /**
     * Replaces any filters already set with this single face-aware length filter.
     */
    public void setMaxLength(int maxLength) {
        setFilters(new InputFilter[]{new FaceLengthFilter(getContext(), maxLength)});
    }

    class FaceWatcher implements TextWatcher {
        private EmojiSpanHelper faceParser;

        private CharSequence faceText;
        private int startPos;
        private int endPos;
        private boolean enabled;
        private boolean needsDelete;
        private boolean needsReplace;

        public FaceWatcher() {
            enabled = true;
            faceParser = EmojiSpanHelper.getInstance(getContext());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!enabled) {
                return;
            }
            startPos = -1;
            needsDelete = false;
            // A single character is being removed. If the span from the last '[' up to and
            // including that character matches the face pattern, the rest of the face is removed
            // after the change. For example, deleting index 8 when the match spans 2 to 8 leaves
            // indices 2 to 7 to delete.
            if (count == 1 && after == 0) {
                String text = String.valueOf(s).substring(0, start + 1);
                int pos = text.lastIndexOf('[');
                if (pos > -1) {
                    text = text.substring(pos);
                    Matcher m = EmojiSpanHelper.getInstance(getContext()).getFacePattern().matcher(text);
                    if (m.matches()) {
                        needsDelete = true;
                        this.startPos = pos;
                        this.endPos = start;
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // '@' and '#' are reported even while the watcher is disabled, but only for
            // one-character inserts.
            if (count == 1 && inputListener != null) {
                char c = s.charAt(start);
                if (c == '@') {
                    inputListener.onMentionInput(start);
                } else if (c == '#') {
                    inputListener.onTopicInput(start);
                }
            }
            if (!enabled) {
                return;
            }
            // Keeps the start of a pending face deletion; otherwise the replacement begins where
            // the new text was inserted.
            if (startPos == -1) {
                startPos = start;
            }
            needsReplace = false;

            if (count > 0) {
                this.faceText = s.subSequence(start, start + count);
                if (100 > faceCount) {

                    if (100 > faceCount) {
                        Matcher m = faceParser.getFacePattern().matcher(faceText);
                        if (m.find()) {
                            needsReplace = true;
                        }
                    }

                } else {
                    needsReplace = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (needsDelete) {
                s.delete(this.startPos, this.endPos);
                needsDelete = false;
            }
            // The watcher is disabled first so that the delete and insert below do not re-enter
            // this logic.
            if (needsReplace) {
                this.enabled = false;
                needsReplace = false;

                s.delete(startPos, startPos + faceText.length());
                s.insert(startPos, EmojiSpanHelper.getInstance(getContext()).toFaceSpannable(faceText, 0, faceSize));
                this.enabled = true;

                faceCount = faceParser.countFaces(s);
            }
        }
    }

    public static void insertFace(EditText editText, FacePanel facePanel, String text) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        Editable edit = editText.getText();
        if (start == end) {
            edit.insert(start, text);
        } else {
            edit.replace(start, end, text);
        }
    }

    /**
     * Deletes the selection, or the one character before the cursor. When the watcher is attached,
     * that single deletion then removes the rest of any face that ended there.
     */
    public static void deleteFace(EditText editText, FacePanel facePanel) {
        if (editText.length() > 0) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            Editable edit = editText.getText();
            if (start == end) {
                // nothing precedes the cursor
                if (start <= 0) {
                    return;
                }
                start = start - 1;
            }
            edit.delete(start, end);
        }
    }

    public void addWatcher() {
        if (watcher == null) {
            watcher = new FaceWatcher();
        }
        addTextChangedListener(watcher);
    }

    public void resetFaceCount() {
        faceCount = 0;
    }

    /**
     * 设置表情大小
     *
     * @param faceSize 表情大小
     */
    public void setFaceSize(int faceSize) {
        this.faceSize = faceSize;
    }

    /**
     * Works like addWatcher, but sets the listener for '@' and '#' first.
     */
    public void attachListener(FaceInputListener listener) {
        this.inputListener = listener;

        if (watcher == null) {
            watcher = new FaceWatcher();
        }
        addTextChangedListener(watcher);
    }

    @Override
    public void onFaceDelete(FacePanel panel) {
        deleteFace(this, panel);
    }

    @Override
    public void onFaceInsert(FacePanel panel, String text) {
        insertFace(this, panel, text);
    }

    class FaceLengthFilter implements InputFilter {

        private int maxLength;
        private Context context;

        public FaceLengthFilter(Context context, int maxLength) {
            this.context = context;
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.length() < 1) {
                return source;
            }

            // length starts as the destination text minus the range being replaced, and each
            // source character adds one; stop is the last source index that still fits. With
            // maxLength 10, eight characters remaining and four arriving, indices 0 and 1 fit and
            // the first two characters are returned.
            int length = 0;
            if (dstart > 0) {
                length += dest.subSequence(0, dstart).length();
            }
            length += dest.length() - dend;

            int stop = -1;
            int heading = -1;
            int tail = -1;
            int i = 0;
            int I_Length = source.length();
            while (i < I_Length) {
                length++;
                char c = source.charAt(i);
                if ('[' == c) {
                    heading = i;
                } else if (']' == c) {
                    tail = i;
                }
                if (length < maxLength) {
                    stop = i++;
                } else {
                    if (length == maxLength) {
                        stop = i++;
                    }
                    break;
                }
            }
            // Nothing fits, so the whole insertion is refused.
            if (0 > stop) {
                return "";
            }
            if (stop == I_Length - 1) {
                return source;
            }
            // A '[' after the last ']' means the cut may fall inside a face code. If up to ten
            // characters from that '[' begin with a face match, the cut moves to just before the
            // '[' so the face is dropped whole. When the '[' is the first character, everything is
            // refused.
            if (0 <= heading && tail < heading) {
                // 取小于10字截图，以避免对较长文本扫描
                if (stop + 1 - heading < 10 && I_Length - heading > 2) {
                    CharSequence faceText = source.subSequence(heading, Math.min(heading + 10, I_Length));
                    Matcher m = EmojiSpanHelper.getInstance(context).getFacePattern().matcher(faceText);
                    if (m.find() && 0 == m.start()) {
                        if (1 > heading) {
                            return "";
                        }
                        stop = heading - 1;
                    }
                }
            }

            return source.subSequence(0, stop + 1);
        }
    }
}
