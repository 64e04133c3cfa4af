package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class EditStudentHeightOrWeightFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("userId");

        list.add("text");

        list.add("category_id");

        list.add("action_type");

        list.add("category_name");

        list.add("max_length");
        return list;
    }
}
