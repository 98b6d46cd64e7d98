package com.hh.frame.dbobj2.version;

/**
 * A server's version as its driver's metadata reports it.
 */
public class VersionBean {
    private final int bigVer;
    private final String versionText;

    public VersionBean(int bigVer, String versionText) {
        this.bigVer = bigVer;
        this.versionText = versionText;
    }

    /** The major version. */
    public int getBigVer() {
        return bigVer;
    }

    public String getVersionText() {
        return versionText;
    }
}
