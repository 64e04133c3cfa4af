/*
 * Response that adds one ArchiveFile, a user name and a path, in the public data field.
 */
package cn.soldalix.groups.logic.transport.data;

public class ArchiveData extends BaseResp {
    public ArchiveFile data;

    public static class ArchiveFile {
        public String userName;
        public String path;
    }
}
