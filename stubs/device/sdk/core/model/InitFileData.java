// Stand-in for the QN scale SDK's parsed authorisation data.
package device.sdk.core.model;

public class InitFileData {
    private final int version;
    private final String appId;
    private final String packageNames;
    private final int checkMode;

    public InitFileData(int version, String appId, String packageNames, int checkMode) {
        this.version = version;
        this.appId = appId;
        this.packageNames = packageNames;
        this.checkMode = checkMode;
    }

    public int getVersion() {
        return version;
    }

    public String getAppId() {
        return appId;
    }

    /** Comma-separated package names; empty allows any package. */
    public String getPackageNames() {
        return packageNames;
    }

    /** 0: checked online too, otherwise offline only. */
    public int getCheckMode() {
        return checkMode;
    }

    @Override
    public String toString() {
        return "InitFileData{version=" + version + ", appId=" + appId + ", packageNames=" + packageNames + ", checkMode=" + checkMode + "}";
    }
}
