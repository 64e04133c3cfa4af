/*
 * Response holding one table: a title, column headers and rows of cells.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

@SuppressWarnings("unused")
public class TableResp3 extends BaseResp {
    public Table table;

    public static class Table {
        public String title;
        public List<String> titles;
        /**
         * Outer list is the rows and inner list the cells of one row, in header order.
         */
        public List<List<ReportResp.TableData.TableRow2>> datas;
    }
}
