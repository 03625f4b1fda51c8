/*
 * Builds three lookup maps once, when the class loads, from the command table. Message uses them
 * to stamp its own name and type, and createCommandFromJson uses them to turn an incoming name
 * back into the right subclass. The table is the one place to add a command. A row with a null
 * response class, like the join push, registers only its request side.
 */
package com.obvilix.robot.video.command;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * The command table: each request number N has a request name and class; its response is named
 * "<request name>/response", has type 0x80000000 | N and its own class.
 */
public class CommandFactory {
	/**
	 * Each row is {type, name, request class, response class}. The static block casts each column,
	 * so a wrongly typed entry makes class initialization fail.
	 */
	private static final Object[][] COMMANDS = {
		{ 2, "/localserver/login", LoginRequest.class, LoginResponse.class },
		{ 11, "/localserver/meetinginvite", MeetingInviteRequest.class, MeetingInviteResponse.class },
		{ 12, "/localserver/meetinginvitecancel", MeetingInviteCancelRequest.class, MeetingInviteCancelResponse.class },
		{ 14, "/localserver/meetingreply", MeetingReplyRequest.class, MeetingReplyResponse.class },
		{ 15, "/videoserver/enterroom", EnterRoomRequest.class, EnterRoomResponse.class },
		{ 16, "/videoserver/joinroom", JoinRoomRequest.class, null },
		{ 17, "/videoserver/exitroom", ExitRoomRequest.class, ExitRoomResponse.class },
		{ 21, "/videoserver/rtpret", RtpRetRequest.class, RtpRetResponse.class },
		{ 22, "/videoserver/forward", ForwardRequest.class, ForwardResponse.class },
		{ 23, "/localserver/friendadd", FriendAddRequest.class, FriendAddResponse.class },
	};
	/**
	 * OR-ing in the sign bit marks a response: type 15 becomes 0x8000000F, which is negative as an
	 * int.
	 */
	private static final int RESPONSE_FLAG = 0x80000000;
	private static final Gson sGson = new Gson();
	private static final Map<String, Class<?>> sClassByName = new HashMap<String, Class<?>>();
	private static final Map<Class<?>, String> sNameByClass = new HashMap<Class<?>, String>();
	private static final Map<Class<?>, Integer> sTypeByClass = new HashMap<Class<?>, Integer>();

	static {
		for (Object[] command : COMMANDS) {
			int type = (Integer) command[0];
			String name = (String) command[1];
			put(name, (Class<?>) command[2], type);
			if (command[3] != null) {
				// The response name is derived from the request name: row 15 also registers
				// "/videoserver/enterroom/response" with type 0x8000000F.
				put(name + "/response", (Class<?>) command[3], RESPONSE_FLAG | type);
			}
		}
	}

	/**
	 * Later puts overwrite earlier ones, so a class or name used in two rows keeps only its last
	 * mapping.
	 */
	private static void put(String name, Class<?> cls, int type) {
		sClassByName.put(name, cls);
		sNameByClass.put(cls, name);
		sTypeByClass.put(cls, type);
	}

	static String getCmdName(Class<?> cls) {
		return sNameByClass.get(cls);
	}

	static int getCmdType(Class<?> cls) {
		Integer type = sTypeByClass.get(cls);
		// Returns 0 for unregistered classes such as a plain Message, and Channel uses type 0 as
		// its slot for data that is not a command.
		return type == null ? 0 : type;
	}

	/**
	 * The command named cmd, filled from json; null for an unknown name or JSON that does not fit.
	 */
	public static Message createCommandFromJson(String cmd, String json) {
		// Lookup is an exact, case-sensitive match on the name, response suffix included.
		Class<?> cls = sClassByName.get(cmd);
		if (cls == null) {
			return null;
		}
		try {
			// The cast assumes every class in the table extends Message. Gson fills fields by
			// name, and fields missing from the JSON are left unset.
			return (Message) sGson.fromJson(json, cls);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
