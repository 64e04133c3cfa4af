package cn.soldalix.groups.logic.content;

import android.net.Uri;

/** Tables of MGProvider the message detail pages read and observe. */
public final class Contract {

    private Contract() {
    }

    /** The groups (MGroup). */
    public static final class Groups {
        public static final Uri CONTENT_URI = ClassTreeContract.GUris.gUri;

        private Groups() {
        }
    }

    /** The state of the user's groups: their relation rows (GroupRelation). */
    public static final class GroupStatus {
        public static final Uri CONTENT_URI = ClassTreeContract.GrUris.contentUri;

        private GroupStatus() {
        }
    }

    /** The attachments of group messages (Attachment). */
    public static final class Attachments {
        public static final Uri CONTENT_URI = ClassTreeContract.AttaUris.attaUri;

        private Attachments() {
        }
    }

    /** The app categories and their apps (GroupAppRelation). */
    public static final class Categories {
        public static final Uri CONTENT_URI = ClassTreeContract.GarUris.garUri;

        private Categories() {
        }
    }
}
