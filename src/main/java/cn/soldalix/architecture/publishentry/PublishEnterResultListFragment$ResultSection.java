package cn.soldalix.architecture.publishentry;

import cn.soldalix.groups.logic.transport.data.ExtraItem;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row is either a header carrying a title or an item wrapping an ExtraItem. Neither constructor
 * sets count.
 */
public class PublishEnterResultListFragment$ResultSection extends SectionEntity<ExtraItem>{
        public int count;
        public PublishEnterResultListFragment$ResultSection(ExtraItem item){
            super(item);
        }

        public PublishEnterResultListFragment$ResultSection(boolean isHeader, String header){
            super(isHeader,header);
        }
    }
