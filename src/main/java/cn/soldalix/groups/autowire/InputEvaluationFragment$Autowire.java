package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class InputEvaluationFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("userId");

        list.add("userName");

        list.add("category_name");

        list.add("startDate");

        list.add("endDate");

        list.add("json");

        list.add("group_id");
        return list;
    }
}
