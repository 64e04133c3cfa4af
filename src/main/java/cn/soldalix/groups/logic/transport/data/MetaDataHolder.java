/*
 * Holds a list of metadata entries as one object; the setter takes an ArrayList, not any List.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.ArrayList;

public class MetaDataHolder {
    public ArrayList<MetaData> metaDatas;

    public void setMetaDatas(ArrayList<MetaData> metaDatas) {
        this.metaDatas = metaDatas;
    }
}
