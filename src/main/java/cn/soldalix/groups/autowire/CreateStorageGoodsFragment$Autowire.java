package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call: the storage form's createIntent calls hand the
 * row's json, whether it is edited, then whether the asset is fixed.
 */
public class CreateStorageGoodsFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("json");

        list.add("can_modify");

        list.add("address");
        return list;
    }
}
