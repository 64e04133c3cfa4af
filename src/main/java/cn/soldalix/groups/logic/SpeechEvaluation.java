package cn.soldalix.groups.logic;

import android.util.Xml;

import cn.soldalix.groups.logic.transport.data.BaseResult;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Results of spoken answer evaluation.
 */
public class SpeechEvaluation {

    /**
     * Reads the result text of an evaluation: JSON in the shape of BaseResult, or the evaluator's
     * XML, where the first element with a total_score attribute gives the total score.
     */
    public static class EvaluationParser {

        /** Null for empty or unreadable text. */
        public BaseResult parse(String text) {
            if (text == null || text.trim().length() == 0) {
                return null;
            }
            String trimmed = text.trim();
            if (!trimmed.startsWith("<")) {
                try {
                    return BaseResult.fromJson(trimmed);
                } catch (RuntimeException e) {
                    return null;
                }
            }
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(trimmed));
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String score = parser.getAttributeValue(null, "total_score");
                        if (score != null) {
                            BaseResult result = new BaseResult();
                            result.total_score = Float.valueOf(score);
                            return result;
                        }
                    }
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }
    }
}
