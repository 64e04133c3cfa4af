package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class BindingThirdPartAcctFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("search_keyword");

        list.add("extra_url");

        list.add("msg_id");

        list.add("is_new");

        list.add("isBn");
        return list;
    }
}
