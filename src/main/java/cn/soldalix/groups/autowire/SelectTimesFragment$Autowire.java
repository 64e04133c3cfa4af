package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class SelectTimesFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("message_type");

        list.add("group_number");

        list.add("text");

        list.add("app_name");

        list.add("group_type");

        list.add("group_id");

        list.add("group_name");

        list.add("push_set_grade_name");
        return list;
    }
}
