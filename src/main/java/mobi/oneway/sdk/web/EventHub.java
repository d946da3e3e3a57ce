package mobi.oneway.sdk.web;

import android.view.View;

import java.util.Arrays;

import mobi.oneway.sdk.event.EventTarget;
import mobi.oneway.sdk.event.LifecycleEvent;
import mobi.oneway.sdk.port.Unit;
import mobi.oneway.sdk.util.SdkLogger;

/**
 * Delivers the ad activity's events to the port named by their target. OneWay's web ad unit is not
 * part of this SDK build, so there is no web view and the ports act on the events themselves.
 */
public class EventHub {
    private static EventHub current;

    /** Never null: made on first use, so an ad activity always has a hub to report to. */
    public static synchronized EventHub getCurrent() {
        if (current == null) {
            current = new EventHub();
        }
        return current;
    }

    /** Null: no web ad unit. */
    public View getWebView() {
        return null;
    }

    public void sendEvent(EventTarget target, LifecycleEvent event, Object... args) {
        SdkLogger.info("event " + target + " " + event + " " + Arrays.toString(args));
        if (target == EventTarget.UNIT) {
            Unit.onEvent(event, args);
        }
    }
}
