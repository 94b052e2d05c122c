/*
 * A plain stand-in for the Unity player, the host, which is not rebuilt: only what the plug-in
 * calls. UnitySendMessage prints each message and keeps it for the example and the tests.
 * The jar leaves it out: a Unity game brings the real UnityPlayer.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = Collections
			.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String methodName,
			String message) {
		String line = gameObject + "." + methodName + "(" + message + ")";
		System.out.println(line);
		messages.add(line);
	}
}
