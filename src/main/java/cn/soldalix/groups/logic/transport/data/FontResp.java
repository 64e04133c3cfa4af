/*
 * Holds one font glyph reply: its width, height, image and text as strings, plus a lattice list of
 * integers.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class FontResp extends BaseResp {
    public Font font;

    public class Font {
        public String width;
        public String height;
        public String image;
        public String text;
        public List<Integer> lattice;
    }
}
