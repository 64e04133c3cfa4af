package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;

public class CheckVersionUpdateResp extends BaseResp {
    private CheckVersionUpdateResp.VersionInfo version;

    public CheckVersionUpdateResp.VersionInfo getVersion() {
        return version;
    }

    public CheckVersionUpdateResp.VersionInfo getVersionInfo() {
        return version;
    }

    public static class VersionInfo implements Serializable {
        private Integer buildCount;
        private String currentVersion;
        private String downloadUri;
        private Long fileSize;
        private Integer status;
        private String versionDesc;

        public Integer getBuildCount() {
            return buildCount;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public String getDownloadUri() {
            return downloadUri;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public Integer getStatus() {
            return status;
        }

        public String getVersionDesc() {
            return versionDesc;
        }

        public void setBuildCount(Integer buildCount) {
            this.buildCount = buildCount;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public void setDownloadUri(String downloadUri) {
            this.downloadUri = downloadUri;
        }

        public void setFileSize(Long fileSize) {
            this.fileSize = fileSize;
        }

        public void setStatus(Integer status) {
            this.status = status;
        }

        public void setVersionDesc(String versionDesc) {
            this.versionDesc = versionDesc;
        }

    }
}
