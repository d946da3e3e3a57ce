/*
 * STAND-IN for Unity's com.unity3d.player.UnityPlayer (part of the Unity engine, shipped in the
 * game's own export): the message the SDK sends to a Unity object is printed.
 */
package com.unity3d.player;

public class UnityPlayer {
    /** Calls method on the Unity game object named object with message; here: prints the call. */
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("[unity] UnitySendMessage(" + object + ", " + method + ", " + message + ")");
    }
}
