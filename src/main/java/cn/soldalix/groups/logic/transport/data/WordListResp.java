/*
 * Word-learning response that can carry paging state, raw and learned word counts, one user-word
 * record, one word, or a page of words. hasNextPage and isMastered are ints and read 0 when
 * absent. WordStatistics and UserWordInfo are inner classes, while WordDetail is static.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 单词
 */
public class WordListResp extends BaseResp {
    public int currentPage;
    public WordStatistics data;
    public int hasNextPage;
    public UserWordInfo userWord;
    public WordDetail word;
    public List<WordDetail> words;

    public class WordStatistics {
        public int rawWord;
        public int learnedWord;
    }

    public class UserWordInfo {
        public Long userId;
        public Long wordId;
        public int isMastered;
        public String isNew;
        public Integer previousLevel;

    }

    public static class WordDetail {
        public Long id;
        public String word;
        public String flag;
        public String translation;
        public String explain;
        public String audio;
        public String soundmark;
        public Integer spendTime;

        public String getAudio() {
            return audio;
        }
    }
}
