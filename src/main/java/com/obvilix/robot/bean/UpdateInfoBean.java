/*
 * Read-only holder of the version number, download url and mode from the update server; it has no
 * setters, and toString prints all three fields.
 */
package com.obvilix.robot.bean;

/**
 * 更新服务器返回的版本信息
 */
public class UpdateInfoBean {
    private int version;
    private String url;
    private int mode;

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "UpdateInfoBean{version=" + version + ", url='" + url + "', mode=" + mode + "}";
    }
}
