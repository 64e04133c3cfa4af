// Stand-in for the iFlytek speech SDK's EvaluatorResult (com.iflytek.cloud): one result text.
package com.iflytek.cloud;

public class EvaluatorResult {
    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
