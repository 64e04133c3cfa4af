package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.util.List;

public class BaseResult {
    private String resultJson;
    private float score;
    private List<SentenceEval> sentences;
    public Float total_score;

    public String getResultJson() {
        return resultJson;
    }

    public float getScore() {
        return score;
    }

    public List<SentenceEval> getSentences() {
        return sentences;
    }

    public static BaseResult fromJson(String json) {
        return GsonUtil.getGson().fromJson(json, BaseResult.class);
    }
}
