/*
 * Seating chart response: a SeatTable for a group with a row and column index and a list of
 * Seating entries, each holding a user, horizontal and vertical positions and a status.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class SeatTableData extends BaseResp {
    public SeatTable seatTable;

    public static class SeatTable {
        public String groupId;

        public int rowIndex;

        public int columnIndex;

        public List<Seating> seatings;
    }

    public static class Seating {
        public String userId;

        public int horizontal;

        public int vertical;

        public String status;
    }
}
