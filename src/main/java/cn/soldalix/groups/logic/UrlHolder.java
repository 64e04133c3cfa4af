/*
 * Holds one URL string together with its parsed android.net.Uri, shared through a lazily created
 * singleton. setUrl keeps the two values in step and clear resets both. The getters return
 * whatever the last of those calls left.
 */
package cn.soldalix.groups.logic;

import android.net.Uri;

import cn.soldalix.groups.utils.StringUtils;

/**
 * 保存一个地址及其解析后的Uri
 */

public class UrlHolder {

    private static UrlHolder instance;

    public static UrlHolder getInstance() {
        // The outer check skips locking once the instance exists; the inner check under the class
        // lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (UrlHolder.class) {
                if (instance == null) {
                    instance = new UrlHolder();
                }
            }
        }
        return instance;
    }

    public void clear() {
        this.url = null;
        this.uri = null;
    }

    private String url;
    private Uri uri;

    public void setUrl(String url) {
        this.url = url;
        // A null or empty url, or one whose parse throws, leaves uri null while url still holds
        // the raw string.
        if (!StringUtils.isEmpty(this.url)) {
            try {
                this.uri = Uri.parse(url);
            } catch (Exception e) {
                this.uri = null;
            }
        } else {
            this.uri = null;
        }
    }

    public String getUrl() {
        return url;
    }

    public Uri getUri() {
        return uri;
    }
}
