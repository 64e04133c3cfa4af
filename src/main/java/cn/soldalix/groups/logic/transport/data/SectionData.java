/*
 * Holder for one section string.
 */
package cn.soldalix.groups.logic.transport.data;

public class SectionData {
    public String section;

}
