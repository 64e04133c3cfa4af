/*
 * Wraps either one ExtraItem row or a header string so PublishEnterResultAdapter can render both
 * kinds of rows in one list.
 */
package cn.soldalix.architecture.publishentry;

import cn.soldalix.groups.logic.transport.data.ExtraItem;

import com.chad.library.adapter.base.entity.SectionEntity;

public class PublishEnterResultSection extends SectionEntity<ExtraItem>{
        public int count;
        public PublishEnterResultSection(ExtraItem item){
            super(item);
        }

        /**
         * Header entries carry only the header text and no ExtraItem.
         */
        public PublishEnterResultSection(boolean isHeader, String header){
            super(isHeader,header);
        }
    }
