package com.welretia.cn.util.obj;

/**
 * A place's settings from its config: the banner refresh interval (seconds) and the colours the
 * text ad views are drawn in.
 */
public class AdExtra {
    public int refreshInterval;
    public int backgroundRed;
    public int backgroundGreen;
    public int backgroundBlue;
    /** The text colour; the foreground* fields hold the same colour. */
    public int textRed;
    public int textGreen;
    public int textBlue;
    public int foregroundRed;
    public int foregroundGreen;
    public int foregroundBlue;
}
