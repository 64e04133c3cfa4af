/*
 * Duty record fields with no accessors, reachable only by reflection.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class DutyRecord {

    private Long id;

    private String groupId;

    private List<Object> details;

    private String type;

    private String dutyDate;
}
