/*
 * Wraps an untyped record list as a single object with a records member.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class RecordListHolder {
    private List<Object> records;
}
