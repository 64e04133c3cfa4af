/*
 * Response carrying one VideoMediaEntity message, read through getMessage.
 */
package cn.soldalix.groups.logic.transport.data;

public class VideoMessageResp extends BaseResp {
    private VideoMediaEntity message;

    public VideoMediaEntity getMessage() {
        return this.message;
    }
}
