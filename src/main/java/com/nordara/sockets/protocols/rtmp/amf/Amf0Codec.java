package com.nordara.sockets.protocols.rtmp.amf;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads AMF0 values, the encoding of RTMP command and data messages.
 *
 * Written: String, any Number (as a double), Boolean, null, Amf0Object (as an object), any other
 * Map (as an ECMA array) and List (as a strict array). Read: numbers and dates as Double,
 * objects as Amf0Object, ECMA arrays as a LinkedHashMap, strict arrays as an ArrayList, null and
 * undefined as null.
 */
public class Amf0Codec {

	private static final int NUMBER = 0x00;
	private static final int BOOLEAN = 0x01;
	private static final int STRING = 0x02;
	private static final int OBJECT = 0x03;
	private static final int NULL = 0x05;
	private static final int UNDEFINED = 0x06;
	private static final int ECMA_ARRAY = 0x08;
	private static final int OBJECT_END = 0x09;
	private static final int STRICT_ARRAY = 0x0A;
	private static final int DATE = 0x0B;
	private static final int LONG_STRING = 0x0C;

	/**
	 * Encodes the values one after another, as a command or data message carries them.
	 */
	public static byte[] encode(List<Object> values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object value : values) {
			write(out, value);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes values until the buffer is used up; malformed or cut data throws
	 * IllegalArgumentException.
	 */
	public static List<Object> decode(ByteBuffer buffer) {
		List<Object> values = new ArrayList<Object>();
		try {
			while (buffer.hasRemaining()) {
				values.add(read(buffer));
			}
		} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("AMF0 value cut short");
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static void write(ByteArrayOutputStream out, Object value) {
		if (value == null) {
			out.write(NULL);
		} else if (value instanceof Number) {
			out.write(NUMBER);
			long bits = Double.doubleToLongBits(((Number) value).doubleValue());
			writeInt(out, (int) (bits >>> 32), 4);
			writeInt(out, (int) bits, 4);
		} else if (value instanceof Boolean) {
			out.write(BOOLEAN);
			out.write((Boolean) value ? 1 : 0);
		} else if (value instanceof String) {
			byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
			if (bytes.length > 0xFFFF) {
				out.write(LONG_STRING);
				writeInt(out, bytes.length, 4);
			} else {
				out.write(STRING);
				writeInt(out, bytes.length, 2);
			}
			out.write(bytes, 0, bytes.length);
		} else if (value instanceof Amf0Object) {
			out.write(OBJECT);
			writeProperties(out, (Map<String, Object>) value);
		} else if (value instanceof Map) {
			Map<String, Object> map = (Map<String, Object>) value;
			out.write(ECMA_ARRAY);
			writeInt(out, map.size(), 4);
			writeProperties(out, map);
		} else if (value instanceof List) {
			List<Object> list = (List<Object>) value;
			out.write(STRICT_ARRAY);
			writeInt(out, list.size(), 4);
			for (Object item : list) {
				write(out, item);
			}
		} else {
			throw new IllegalArgumentException("No AMF0 type for " + value.getClass().getName());
		}
	}

	private static void writeProperties(ByteArrayOutputStream out, Map<String, Object> map) {
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			writeKey(out, entry.getKey());
			write(out, entry.getValue());
		}
		// An empty key followed by the end marker closes the object.
		writeInt(out, 0, 2);
		out.write(OBJECT_END);
	}

	private static void writeKey(ByteArrayOutputStream out, String key) {
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		writeInt(out, bytes.length, 2);
		out.write(bytes, 0, bytes.length);
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int size) {
		for (int i = size - 1; i >= 0; i--) {
			out.write(value >>> (8 * i));
		}
	}

	private static Object read(ByteBuffer buffer) {
		int type = buffer.get() & 0xFF;
		switch (type) {
			case NUMBER:
				return buffer.getDouble();
			case BOOLEAN:
				return buffer.get() != 0;
			case STRING:
				return readString(buffer, buffer.getShort() & 0xFFFF);
			case LONG_STRING:
				return readString(buffer, buffer.getInt());
			case OBJECT:
				return readProperties(buffer, new Amf0Object());
			case ECMA_ARRAY:
				// The count is only a hint; the end marker closes the array.
				buffer.getInt();
				return readProperties(buffer, new LinkedHashMap<String, Object>());
			case STRICT_ARRAY:
				int count = buffer.getInt();
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < count; i++) {
					list.add(read(buffer));
				}
				return list;
			case DATE:
				double time = buffer.getDouble();
				// The time zone is reserved and always 0.
				buffer.getShort();
				return time;
			case NULL:
			case UNDEFINED:
				return null;
			default:
				throw new IllegalArgumentException("Unsupported AMF0 type " + type);
		}
	}

	private static <M extends Map<String, Object>> M readProperties(ByteBuffer buffer, M map) {
		while (true) {
			String key = readString(buffer, buffer.getShort() & 0xFFFF);
			if (key.isEmpty() && buffer.get(buffer.position()) == OBJECT_END) {
				buffer.get();
				return map;
			}
			map.put(key, read(buffer));
		}
	}

	private static String readString(ByteBuffer buffer, int length) {
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
