// Stand-in for Play Core's install state (not served): only the members this code calls.
package com.google.android.play.core.install;

/**
 * Holds one install state's status, byte counts, error code and package name as plain fields.
 */
public class zza {
    public final int installStatus;
    public final long bytesDownloaded;
    public final long totalBytesToDownload;
    public final int errorCode;
    public final String packageName;

    public zza(int installStatus, long bytesDownloaded, long totalBytesToDownload, int errorCode, String packageName) {
        this.installStatus = installStatus;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
        this.errorCode = errorCode;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "InstallState{installStatus=" + installStatus + ", bytesDownloaded=" + bytesDownloaded
                + ", totalBytesToDownload=" + totalBytesToDownload + ", installErrorCode=" + errorCode
                + ", packageName=" + packageName + "}";
    }
}
