package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player, which the game provides: it keeps each message sent to the game,
 * as {gameObject, method, message}, where tests and the example read it.
 */
public class UnityPlayer {
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		messages.add(new String[]{gameObject, methodName, message});
	}
}
