package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Key names in a fixed order, in a new list on every call.
 */
public class BindRFIDFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("userId");

        list.add("userName");

        list.add("school_id");

        list.add("address");

        list.add("cancle_ble_connect");

        list.add("extra_from_every_sport");

        list.add("from_vbadge");

        list.add("card_id");
        return list;
    }
}
