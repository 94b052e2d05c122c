/*
 * A plain stand-in for the Unity player, the host: only what the plug-in calls. UnitySendMessage
 * prints each message and keeps it. The jar leaves it out.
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
		// Kept here; Unity only delivers it.
		messages.add(line);
	}
}
