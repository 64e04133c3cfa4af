/*
 * Holds one evaluated sentence: its text, total_score, beg_pos and end_pos, time_len, word_count
 * and the list of WordSegment results for its words.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class SentenceEval {

    public int index;
    public String content;
    public float total_score;
    public int beg_pos;
    public int end_pos;
    public int time_len;
    public int word_count;
    public ArrayList<WordSegment> words;

    public ArrayList<WordSegment> getWords() {
        return words;
    }
}
