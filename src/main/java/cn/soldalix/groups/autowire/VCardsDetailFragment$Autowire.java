package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class VCardsDetailFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("message_type");

        list.add("parent_id");

        list.add("group_id");

        list.add("group_name");

        list.add("flag");

        list.add("is_from_search");
        return list;
    }
}
