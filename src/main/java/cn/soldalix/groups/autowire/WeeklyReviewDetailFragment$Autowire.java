/*
 * Implements KeyProvider: getKeys builds a new single-entry list on every call, holding only the
 * key msg_id.
 */
package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

public class WeeklyReviewDetailFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("msg_id");

        return list;
    }
}
