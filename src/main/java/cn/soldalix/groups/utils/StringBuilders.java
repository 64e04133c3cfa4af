/*
 * Wraps StringBuilder in a builder whose append methods all return itself. A string can then be
 * assembled in one chained expression and read with build().
 */
package cn.soldalix.groups.utils;

public class StringBuilders {

    public static ChainStringBuilder newBuilder() {
        return new ChainStringBuilder();
    }

    public static class ChainStringBuilder {
        StringBuilder buffer;

        public ChainStringBuilder() {
            buffer = new StringBuilder();
        }

        public ChainStringBuilder deleteLast() {
            // Does nothing on an empty buffer, so it can trim a trailing separator without a
            // length check.
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            return this;
        }

        public ChainStringBuilder append(String text) {
            buffer.append(text);
            return this;
        }

        public ChainStringBuilder appendTwo(String textOne, String textTwo) {
            buffer.append(textOne);
            buffer.append(textTwo);
            return this;
        }

        /**
         * Appends only the extra strings, not toJudge itself. For example, appendIfNotEmpty(name,
         * "(", name, ")") adds "(name)" only when name is non-empty. As with StringBuilder, a null
         * element is appended as the text "null".
         */
        public ChainStringBuilder appendIfNotEmpty(String toJudge, String... append) {
            if (StringUtils.isNotEmpty(toJudge)) {
                for (String a : append) {
                    buffer.append(a);
                }
            }
            return this;
        }

        public ChainStringBuilder appendAll(String... textArray) {
            for (String a : textArray) {
                buffer.append(a);
            }
            return this;
        }

        public String build() {
            return buffer.toString();
        }
    }
}
