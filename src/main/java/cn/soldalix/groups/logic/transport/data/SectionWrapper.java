package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of a sectioned list: either a section header with its title, or one item t of the
 * section above it.
 */
public class SectionWrapper<T> extends SectionEntity<T> {

    public SectionWrapper(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public SectionWrapper(T t) {
        super(t);
    }
}
