package com.welretia.ad;

/** The result of a rewarded video: result true with "onAdFinish", or false with the reason. */
public interface SuperADPayListener {
    void ADpayResult(boolean result, String failReason);
}
