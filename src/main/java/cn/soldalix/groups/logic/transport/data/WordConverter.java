package cn.soldalix.groups.logic.transport.data;

import java.util.HashMap;
import java.util.Map;

/**
 * One phone of a speech evaluation result. convert turns the evaluator's phone notation
 * (ARPAbet-style letters, e.g. "iy", "th") into the phonetic symbol shown to the learner.
 */
public class WordConverter {

    private static final Map<String, String> SYMBOLS = new HashMap<>();

    static {
        SYMBOLS.put("aa", "ɑː");
        SYMBOLS.put("ae", "æ");
        SYMBOLS.put("ah", "ʌ");
        SYMBOLS.put("ao", "ɔː");
        SYMBOLS.put("aw", "aʊ");
        SYMBOLS.put("ax", "ə");
        SYMBOLS.put("ay", "aɪ");
        SYMBOLS.put("eh", "e");
        SYMBOLS.put("er", "ɜː");
        SYMBOLS.put("ey", "eɪ");
        SYMBOLS.put("ih", "ɪ");
        SYMBOLS.put("iy", "iː");
        SYMBOLS.put("ow", "əʊ");
        SYMBOLS.put("oy", "ɔɪ");
        SYMBOLS.put("uh", "ʊ");
        SYMBOLS.put("uw", "uː");
        SYMBOLS.put("b", "b");
        SYMBOLS.put("ch", "tʃ");
        SYMBOLS.put("d", "d");
        SYMBOLS.put("dh", "ð");
        SYMBOLS.put("f", "f");
        SYMBOLS.put("g", "ɡ");
        SYMBOLS.put("hh", "h");
        SYMBOLS.put("jh", "dʒ");
        SYMBOLS.put("k", "k");
        SYMBOLS.put("l", "l");
        SYMBOLS.put("m", "m");
        SYMBOLS.put("n", "n");
        SYMBOLS.put("ng", "ŋ");
        SYMBOLS.put("p", "p");
        SYMBOLS.put("r", "r");
        SYMBOLS.put("s", "s");
        SYMBOLS.put("sh", "ʃ");
        SYMBOLS.put("t", "t");
        SYMBOLS.put("th", "θ");
        SYMBOLS.put("v", "v");
        SYMBOLS.put("w", "w");
        SYMBOLS.put("y", "j");
        SYMBOLS.put("z", "z");
        SYMBOLS.put("zh", "ʒ");
    }

    /**
     * Case is ignored. A phone not in the table (silence marks, digits, an empty piece) comes
     * back unchanged; null gives "".
     */
    public static String convert(String phone) {
        if (phone == null) {
            return "";
        }
        String symbol = SYMBOLS.get(phone.trim().toLowerCase());
        return symbol != null ? symbol : phone;
    }
}
