package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class SelectPublishClassFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("type");

        list.add("group_number");

        list.add("select_all");

        list.add("title");

        list.add("selected_ids_in");
        return list;
    }
}
