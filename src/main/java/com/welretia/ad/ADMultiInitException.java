package com.welretia.ad;

/** Thrown by ADManager.initVedio once the video SDK is already initialised. */
public class ADMultiInitException extends Exception {
    public ADMultiInitException(String message) {
        super(message);
    }
}
