/*
 * Holds the values read from the update XML; UpdateInfoParser fills them through the setters, and
 * UpdateManager reads the version, download URL, package name and force flag.
 */
package update;

public class VersionInfo {
    private String version;
    private int versionCode;
    private String updateTime;
    private String apkName;
    private String downloadUrl;
    private String displayMessage;
    /**
     * Defaults to 1, so a description without the force tag, or one whose parse stops before it,
     * is treated by UpdateManager as a forced update.
     */
    private int forceUpdate = 1;

    public String getApkName() {
        return apkName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

}
