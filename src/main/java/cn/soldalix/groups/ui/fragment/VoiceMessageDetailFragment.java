/*
 * Shows a voice message's text content and, when the message carries an evaluation result, the
 * overall score with some words marked in red. onMessageBound finds the content record under the
 * message type's URI by the parent id from the arguments and writes its text. It then parses the
 * message extension as a BaseResult. highlightKeywords runs last because it reads the text back
 * from contentView.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResult;
import cn.soldalix.groups.logic.transport.data.SentenceEval;
import cn.soldalix.groups.logic.transport.data.WordSegment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.TextHelper;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 语音消息详情
 */
@FragmentName("VoiceMessageDetailFragment")
public class VoiceMessageDetailFragment extends ViewMessageFragment {

    private TextView contentView;
    private View resultView;
    private TextView titleView;

    /**
     * Read from the arguments in onCreate and used to find the content record.
     */
    private String parentId;

    @Override
    protected int getLayoutId() {
        return R.layout.voice_detail;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        parentId = data.getString("parent_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentView = (TextView) view.findViewById(R.id.voice_content);
        resultView = view.findViewById(R.id.result_view);
        // Hidden until an evaluation result parses.
        resultView.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.voice_title);
    }

    @Override
    protected void onMessageBound(MessageDetail d) {
        super.onMessageBound(d);

        Context context = getActivity();
        Uri uri = MessageManager.buildMessageUri(messageType);
        // Without a record nothing is shown, not even the score.
        ContentQueries.ContentRecord record = ContentQueries.ContentRecord.findByParentId(context, uri, parentId, getCurrentUserId());
        if (record != null) {
            String content = record.getContent();
            contentView.setText(TextHelper.emptyIfNull(content));

            String extra = d.getExtension();
            if (!TextHelper.isEmpty(extra)) {
                BaseResult baseResult = BaseResult.fromJson(extra);
                if (baseResult != null) {
                    resultView.setVisibility(View.VISIBLE);
                    float f = baseResult.getScore();
                    // The score keeps at most two decimals with no trailing zeros, so 87.456 shows
                    // as 87.46 and 3.0 as 3.
                    DecimalFormat decimalFormat = new DecimalFormat("#.##");
                    String r = decimalFormat.format(f);
                    titleView.setText(getString(R.string.voice_result_fmt, r));

                    // Must follow the setText above, because highlighting reads contentView's
                    // current text.
                    highlightKeywords(baseResult);
                }
            }
        }
    }

    private void highlightKeywords(BaseResult result) {
        if (result == null) {
            return;
        }
        List<SentenceEval> list = result.getSentences();
        if (list == null || list.isEmpty()) {
            return;
        }

        String c = contentView.getText().toString();
        if (TextHelper.isEmpty(c)) {
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(c);

        // The search runs on a lowercased copy while the spans go on the original text, relying on
        // both having the same indexes.
        String lower = c.toLowerCase();
        // Stores, for each word, where its next search starts, so a repeated word marks successive
        // occurrences instead of the first one each time.
        Map<String, Integer> indexCaches = new HashMap<String, Integer>();
        for (SentenceEval sentenceEval : list) {
            List<WordSegment> segmentList = sentenceEval.getWords();
            if (segmentList == null || segmentList.isEmpty()) {
                continue;
            }

            for (WordSegment ws : segmentList) {
                int matchFlag = ws.getDpMessage();
                float degreeOfMatch = ws.getTotalScore();
                // Words with flag 0 and a score of 3.0 or more stay plain. Any other flag, or a
                // lower score, gets marked.
                if (matchFlag == 0 && degreeOfMatch >= 3.0f) {
                    continue;
                }

                String key = ws.getContent();
                if (TextHelper.isEmpty(key)) {
                    continue;
                }
                if (!indexCaches.containsKey(key)) {
                    indexCaches.put(key, 0);
                }
                // Example: in "the cat and the dog" the first "the" is found at 0 and marked over
                // 0 to 3, the cache becomes 3, and the next "the" is found at 12 and marked over
                // 12 to 15.
                int start = lower.indexOf(key, indexCaches.get(key));
                if (start >= 0) {
                    int end = start + key.length() - 1;
                    if (end >= lower.length()) {
                        end = lower.length() - 1;
                    }
                    indexCaches.put(key, end + 1);
                    // end is raised by one because a SPAN_EXCLUSIVE_EXCLUSIVE span treats its end
                    // index as exclusive.
                    end += 1;
                    builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        contentView.setText(builder);
    }
}
