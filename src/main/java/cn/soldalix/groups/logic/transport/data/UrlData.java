/*
 * Response carrying one public url string.
 */
package cn.soldalix.groups.logic.transport.data;

public class UrlData extends BaseResp {
    public String url;
}
