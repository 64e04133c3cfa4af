package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class SelectAutoTimeFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("group_number");

        list.add("message_type");

        list.add("placeId");

        list.add("place_name");

        list.add("title");

        list.add("category_id");
        return list;
    }
}
