/*
 * One scored word segment with its text, symbol, position range, indices, duration, score and
 * nested syllable segments.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class WordSegment {
    public String content;
    public String symbol;
    /**
     * The fields keep snake_case names; only three of them have camelCase getters, and the rest
     * are read directly.
     */
    public int dp_message;
    public float total_score;
    public int beg_pos;
    public int end_pos;
    public int index;
    public int time_len;
    public int global_index;
    /**
     * Nested syllable segments within this word, held as an ArrayList rather than a List.
     */
    public ArrayList<SpeechSegment> sylls;

    public String getContent() {
        return content;
    }

    public int getDpMessage() {
        return dp_message;
    }

    public float getTotalScore() {
        return total_score;
    }
}
