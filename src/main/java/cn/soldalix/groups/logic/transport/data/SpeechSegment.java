/*
 * One speech result segment with positions, content, symbol, duration and per-phone WordConverter
 * entries.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class SpeechSegment {
    public int beg_pos;
    public int end_pos;
    public String content;
    public String symbol;
    public int time_len;
    public int dp_message;
    public ArrayList<WordConverter> phones;


    /**
     * content must be non-null. The method splits it on single spaces, maps each piece with
     * WordConverter.convert and joins the results with no separator; for example "a b" becomes
     * convert("a") followed by convert("b").
     */
    public String convertContent() {
        String[] str = content.split(" ");
        String standard = "";
        if (str != null && str.length >= 0) {
            for (String s : str) {
                String convert = WordConverter.convert(s);
                standard = standard + convert;
            }
        }
        return standard;
    }
}
