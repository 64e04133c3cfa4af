/*
 * Pairs a section and a type with an int icon value.
 */
package cn.soldalix.groups.logic.transport.data;

public class SectionIcon {
    public String section;
    public String type;
    public int iconRes;
}
