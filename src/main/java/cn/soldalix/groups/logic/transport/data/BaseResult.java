package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import java.io.Serializable;
import java.util.List;

public class BaseResult implements Serializable {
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

    public static BaseResult parseResult(String json) {
        return GsonUtil.getGson().fromJson(json, BaseResult.class);
    }
}
