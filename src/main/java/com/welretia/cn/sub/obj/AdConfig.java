package com.welretia.cn.sub.obj;

/**
 * How the server wants an ad handled: mode 1 opens clicks through the download page
 * (AdBase.openDownloadPage) instead of the normal click path.
 */
public class AdConfig {
    private int mode;
    private int success, status, showClose, showLogo;

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public void setSuccess(int success) { this.success = success; }
    public void setStatus(int status) { this.status = status; }
    public void setShowClose(int showClose) { this.showClose = showClose; }
    public void setShowLogo(int showLogo) { this.showLogo = showLogo; }
}
