package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class AboutBandFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("userId");

        list.add("from_vbadge");

        list.add("id");

        list.add("card_id");

        list.add("school_id");

        list.add("category_name");
        return list;
    }
}
