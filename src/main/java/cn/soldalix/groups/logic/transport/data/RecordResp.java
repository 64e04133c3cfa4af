/*
 * Response with two string fields, records and record, each exposed through a read-only getter.
 */
package cn.soldalix.groups.logic.transport.data;

public class RecordResp extends BaseResp {

    private String records;
    private String record;

    public String getRecord() {
        return record;
    }

    public String getRecords() {
        return records;
    }
}
