/*
 * Implements KeyProvider: each getKeys call builds and returns a new list of four keys, in the
 * order text, userId, address, flag.
 */
package cn.soldalix.groups.autowire;

import cn.soldalix.groups.utils.KeyProvider;

import java.util.ArrayList;
import java.util.List;

public class VcVPenDataRecordFragment$Autowire implements KeyProvider {
    @Override
    public List<String> getKeys() {
        List<String> list = new ArrayList<String>();
        list.add("text");

        list.add("userId");

        list.add("address");

        list.add("flag");

        return list;
    }
}
