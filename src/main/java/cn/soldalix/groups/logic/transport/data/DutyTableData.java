/*
 * Response for a duty roster: data holds one DutyTable whose tableTitle gives the column headers
 * and whose dutys list gives the rows. Each Duty row has a name and a list of DutyCell entries,
 * and each cell lists the GroupRelationInfo users assigned to it.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DutyTableData extends BaseResp {

    private DutyTable data;

    public DutyTable getData() {
        return data;
    }



    public class DutyTable {
        private List<String> tableTitle; // 列表头
        private List<Duty> dutys; // 职责表格

        public List<Duty> getDutys() {
            return dutys;
        }

        public List<String> getTableTitle() {
            return tableTitle;
        }
    }

    public class Duty {
        private String name;
        private List<DutyCell> cells;

        public List<DutyCell> getCells() {
            return cells;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A cell carries its id, grade and day of week, but only its user list is exposed to callers.
     */
    public class DutyCell {
        private Long id;
        private List<GroupRelationInfo> users;
        private Long gradeId;
        private Integer dayOfWeek;

        public List<GroupRelationInfo> getUsers() {
            return users;
        }
    }
}
