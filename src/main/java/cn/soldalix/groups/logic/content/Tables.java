package cn.soldalix.groups.logic.content;

import android.net.Uri;

/** Tables of MGProvider the search screens read. */
public final class Tables {

    private Tables() {
    }

    /** The groups (MGroup). */
    public static final class Groups {
        public static final Uri CONTENT_URI = ClassTreeContract.GUris.gUri;

        private Groups() {
        }
    }

    /** The results of a message search (MsgCacheSearch); each search mode writes into it. */
    public static final class SearchMessages {
        public static final Uri CONTENT_URI = ClassTreeContract.McUris.mcSUri;

        private SearchMessages() {
        }
    }
}
