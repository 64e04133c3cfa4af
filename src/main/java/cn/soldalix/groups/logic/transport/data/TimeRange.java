/*
 * Request-side time range holding a start time, a count and the venue ranges reduced to their ids.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class TimeRange extends BaseResp {

    private String startTime;
    private int count;
    private List<PlaceListResp2.PlaceRange> ranges;

    public TimeRange(String startTime, int count, List<PlaceListResp2.PlaceRange> ranges) {
        this.startTime = startTime;
        this.count = count;
        // A new list is always created, so ranges is never null, even when the argument is null or
        // empty.
        this.ranges = new ArrayList<PlaceListResp2.PlaceRange>();
        // Each input range becomes a fresh PlaceRange holding only its id, so names and checked
        // state are not sent; for example two ranges with ids 4 and 7 become two entries carrying
        // ids 4 and 7.
        if (Utility.isNotEmpty(ranges)) {
            for (PlaceListResp2.PlaceRange r : ranges) {
                // 只保留场地id
                this.ranges.add(new PlaceListResp2.PlaceRange(r.getId()));
            }
        }
    }

}
