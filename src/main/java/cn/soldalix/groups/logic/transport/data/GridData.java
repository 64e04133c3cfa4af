/*
 * Table model holding a header list and rows that report clickability and cell texts.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class GridData {
    /**
     * Bounded wildcards make both lists read-only to callers, who cannot add elements, only
     * replace the whole list through the setters.
     */
    List<? extends Object> headers;
    List<? extends GridRow> rows;

    public List<? extends Object> getHeaders() {
        return headers;
    }

    public void setHeaders(List<? extends Object> headers) {
        this.headers = headers;
    }

    public List<? extends GridRow> getRows() {
        return rows;
    }

    public void setRows(List<? extends GridRow> rows) {
        this.rows = rows;
    }

    /**
     * Each row supplies whether it is clickable and its cell texts.
     */
    public interface GridRow {
        /**
         * Lets each row decide on its own whether it reacts to taps.
         */
        boolean isClickAble();

        List<String> getColumns();
    }
}
