/*
 * Every command object acts as its own serializer. Gson turns the object's fields into the JSON
 * parameter, and encode() wraps that JSON with a fixed header and the optional body into one byte
 * array cached in mFrame. getData reuses that cache until setBody or another encode runs, while
 * getLength re-encodes on every call. Callers set the fields first, then hand the message to
 * Channel.send.
 */
package com.obvilix.robot.video.command;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A command of the wire protocol. Its non-transient fields form the JSON parameter ("cmd" holds the
 * command's name); the body travels after it. encode() builds the frame, big-endian: byte type 2,
 * 7 zero bytes, int msgLen (= 4 + paramLen + 4 + bodyLen), int paramLen, the JSON, int bodyLen,
 * the body. getData/getOffset/getLength give that frame.
 */
public class Message implements IData, Cloneable {
	/**
	 * Marks message frames; the heartbeat frame has 0 in this first byte.
	 */
	public static final byte TYPE_MESSAGE = 2;
	/** Type byte, 7 reserved bytes, msgLen, paramLen and bodyLen. */
	public static final int HEADER_LENGTH = 8 + 4 + 4 + 4;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Gson sGson = new Gson();
	/**
	 * Static and shared. Only UserRequests built after a change pick up the new role; existing
	 * ones keep theirs.
	 */
	private static String sDefaultRole = "robot";

	/**
	 * Serialized as "cmd". It is null for classes outside the table, and Gson leaves null fields
	 * out of the JSON by default.
	 */
	private String cmd;
	/**
	 * transient keeps the body and the cached frame out of the JSON parameter.
	 */
	private transient DataPacket mBody;
	private transient byte[] mFrame;

	public Message() {
		// getClass() gives the runtime subclass, so each table class names itself. When Gson
		// builds an instance, this runs first and any cmd in the JSON then overwrites it.
		cmd = CommandFactory.getCmdName(getClass());
	}

	public static String getDefaultRole() {
		return sDefaultRole;
	}

	public static void setDefaultRole(String role) {
		sDefaultRole = role;
	}

	public String getCmdName() {
		return cmd;
	}

	public void setCmdName(String cmdName) {
		cmd = cmdName;
	}

	/**
	 * Requests are their number N, responses 0x80000000 | N; 0 for a class outside the table.
	 */
	public int getCmdType() {
		return CommandFactory.getCmdType(getClass());
	}

	public DataPacket getBody() {
		return mBody;
	}

	public void setBody(DataPacket body) {
		mBody = body;
		// Dropping the cached frame makes the next getData re-encode with the new body.
		mFrame = null;
	}

	public void encode() {
		// Serializing this includes subclass fields and cmd, but never the transient ones.
		byte[] param = sGson.toJson(this).getBytes(UTF8);
		int bodyLen = mBody == null ? 0 : mBody.getLength();
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + param.length + bodyLen);
		buffer.put(TYPE_MESSAGE);
		// Jumping to position 8 leaves bytes 1 to 7 as the zeros that allocate produced.
		buffer.position(8);
		// msgLen counts everything after itself. A 30-byte JSON with a 100-byte body gives 4 + 30
		// + 4 + 100 = 138 for msgLen and a 20 + 30 + 100 = 150-byte frame.
		buffer.putInt(4 + param.length + 4 + bodyLen);
		buffer.putInt(param.length);
		buffer.put(param);
		buffer.putInt(bodyLen);
		if (bodyLen > 0) {
			// Copies from the body's own offset, so a slice of a larger array sends only its own
			// bytes.
			buffer.put(mBody.getData(), mBody.getOffset(), bodyLen);
		}
		// The buffer was sized exactly, so the backing array is the whole frame with no spare
		// bytes.
		mFrame = buffer.array();
	}

	@Override
	public byte[] getData() {
		// The frame is built lazily on first access and then reused, even if fields other than the
		// body change later.
		if (mFrame == null) {
			encode();
		}
		return mFrame;
	}

	@Override
	public int getOffset() {
		return 0;
	}

	/**
	 * The length of the frame as the fields stand now.
	 */
	@Override
	public int getLength() {
		// Re-encodes on every call so the length matches the current fields; this also replaces
		// the frame that getData returns.
		encode();
		return mFrame.length;
	}

	/**
	 * Cuts a long body into messages with the same JSON whose frames are at most maxLength bytes.
	 */
	public Message[] split(int maxLength) {
		int bodyLen = mBody == null ? 0 : mBody.getLength();
		int paramLen = sGson.toJson(this).getBytes(UTF8).length;
		// This is the room left for body bytes in each frame: maxLength 1400 with an 80-byte JSON
		// gives 1400 - 20 - 80 = 1300 body bytes per piece.
		int chunk = maxLength - HEADER_LENGTH - paramLen;
		// With no body, or no room for one, the message itself is returned unchanged, even if its
		// frame exceeds maxLength.
		if (bodyLen == 0 || chunk <= 0) {
			return new Message[] { this };
		}
		DataPacket[] pieces = mBody.split(chunk);
		Message[] messages = new Message[pieces.length];
		for (int i = 0; i < pieces.length; i++) {
			try {
				// Message implements Cloneable, so the shallow copy shares all field values and
				// the JSON length stays the same for every piece.
				messages[i] = (Message) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
			// setBody gives each copy its own slice and clears the cached frame it copied from the
			// original.
			messages[i].setBody(pieces[i]);
		}
		return messages;
	}

	@Override
	public String toString() {
		return sGson.toJson(this);
	}
}
