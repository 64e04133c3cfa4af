/*
 * Implements SectionIndexer over two parallel lists filled by add. Entry i of sections is a
 * section label, and entry i of positions is the adapter position that section jumps to.
 * getPositionForSection looks up that position by section index.
 */
package cn.soldalix.groups.utils;

import android.widget.SectionIndexer;

import java.util.ArrayList;

/**
 * 字母索引用于快速跳转
 */
public class SectionIndex implements SectionIndexer {

    private ArrayList<Object> sections;
    private ArrayList<Integer> positions;

    public SectionIndex(boolean isGallery) {
    }

    private void initLists() {
        this.sections = new ArrayList<Object>();
        this.positions = new ArrayList<Integer>();
    }

    public void clear() {
        if (this.sections != null) {
            this.sections.clear();
        }
        if (this.positions != null) {
            this.positions.clear();
        }

    }

    public void add(Object o, int position) {
        // The lists are created on the first add, and clear keeps them allocated.
        if (this.sections == null) {
            initLists();
        }

        this.sections.add(o);
        this.positions.add(Integer.valueOf(position));
    }

    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }

    public int getPositionForSection(int section) {
        if (this.positions == null)
            return -1;
        // An out-of-range index, or a call made before any add, returns -1.
        if ((section < 0) || (section >= this.positions.size())) {
            return -1;
        }
        return this.positions.get(section).intValue();
    }

    public int getSectionForPosition(int position) {
        return -1;
    }

    public Object[] getSections() {
        // Returns null rather than an empty array when nothing has been added.
        if ((this.sections == null) || (this.sections.isEmpty()))
            return null;
        return this.sections.toArray();
    }
}
