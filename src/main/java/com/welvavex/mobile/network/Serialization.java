package com.welvavex.mobile.network;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Serialization {
	public static final byte TYPE_UNKNOWN = 0;
	public static final byte TYPE_TRIP = 1;
	public static final byte TYPE_TRACK = 2;
	public static final byte TYPE_POINT = 3;
	public static final byte TYPE_POINT_OF_INTEREST = 4;
	public static final byte TYPE_MEDIA = 5;
	
	public static final byte TYPE_ROUTE = 20;
	public static final byte TYPE_WAYPOINT = 21;
	/**
	 * Private message sent between users
	 */
	public static final byte TYPE_PRIVATE_MESSAGE = 7;
	public static final byte TYPE_TRIP_SOURCE = 9;
	public static final byte TYPE_MAP_TILE = 10;
	public static final byte TYPE_KEYVALUE_PAIR = 11;
	public static final byte TYPE_CURRENT_WEATHER = 12;
	public static final byte TYPE_WEATHER_FORECAST = 13;
	public static final byte TYPE_LOCATION = 14;
	public static final byte TYPE_IDPAIR = 15;
	public static final byte TYPE_INAPP_PURCHASE = 16;
	public static final byte TYPE_INAPP_PRODUCT = 17;
	public static final byte TYPE_INAPP_TRIP_PRODUCT = 18;
	public static final byte TYPE_HOURLY_WEATHER_FORECAST = 19;
	public static final byte TYPE_CUSTOM_MAP = 27;

	public static final byte TYPE_PLACE = 22;
	public static final byte TYPE_PRECISION_LOCATION = 23;
	public static final byte TYPE_EOF = -1;
	
	/**
	 * Every new TYPE_ constant must also be added here. TYPE_EOF (-1) is accepted but TYPE_UNKNOWN
	 * (0) is not. Values are not contiguous, so 6, 8, 24, 25 and 26 are rejected. ROUTE and
	 * WAYPOINT are listed twice, which does not change the result.
	 */
	private static int[] objectTypes = {TYPE_EOF, TYPE_TRIP, TYPE_TRACK, TYPE_POINT, TYPE_POINT_OF_INTEREST, TYPE_MEDIA,
										TYPE_ROUTE, TYPE_WAYPOINT, TYPE_PRIVATE_MESSAGE, TYPE_TRIP_SOURCE,
										TYPE_MAP_TILE, TYPE_KEYVALUE_PAIR, TYPE_CURRENT_WEATHER, TYPE_WEATHER_FORECAST,
										TYPE_LOCATION, TYPE_IDPAIR, TYPE_INAPP_PURCHASE, TYPE_INAPP_PRODUCT, TYPE_INAPP_TRIP_PRODUCT,
										TYPE_HOURLY_WEATHER_FORECAST, TYPE_ROUTE, TYPE_WAYPOINT, TYPE_PLACE, TYPE_PRECISION_LOCATION,
										TYPE_CUSTOM_MAP};
	public static boolean isKnownType(int type) {
		for (int i = 0; i < objectTypes.length; ++i) {
			if (type == objectTypes[i]) return true;
		}
		return false;
	}
	
	/**
	 * Verifies that the next byte in the sequence is the expected type.
	 * @param in where to read from
	 * @param type the type expected
	 * @throws IOException if the next byte does not match the expected type
	 */
	public static void verifyType(DataInputStream in, int type) throws IOException {
		// Consumes exactly one signed byte. Hitting the end of the stream throws EOFException. A
		// type above 127 can never match, because the byte is sign-extended before the comparison.
		byte recvdType = in.readByte();
		if (recvdType != type) throw new IOException("Incoming data type (" + recvdType + ") does not match what was expected (" + type + ")");
	}
	
	/**
	 * Serializes the decimal value of coordinate as an integer
	 * @param coords decimal value to serialize
	 * @return serialized coordinate value
	 */
	public static int serializeCoordinate(double coords) {
		// Fixed point with 7 decimal places, for example 12.3456789 becomes 123456789. An int
		// reaches about ±214.7, so ±180 fits. Larger inputs clamp to Integer.MAX_VALUE or
		// MIN_VALUE.
		return (int)Math.round(coords * 10000000.0);
	}
	
	/**
	 * Reverse the serialization of coordinates
	 * @param coords integer value that should be deserialized
	 * @return deserialized coordinate value
	 */
	public static double deserializeCoordinate(int coords) {
		return ((double)coords)/10000000.0;
	}
	
	/**
	 * Serializes the decimal value of distance as an integer
	 * @param distance decimal value to serialize. Loses precision down to 0.1 units.
	 * @return serialized distance value
	 */
	public static int serializeDistance(double distance) {
		// Rounds to 0.1 units, for example 12.34 becomes 123 and 12.35 becomes 124.
		return (int)Math.round(distance * 10.0);
	}
	
	/**
	 * Reverse the serialization of distance
	 * @param distance integer value that should be deserialized (serialized down to 0.1 units.)
	 * @return deserialized distance value
	 */
	public static double deserializeDistance(int distance) {
		return ((double)distance)/10.0;
	}

	/**
	 * Serialize speed in steps of 0.36 of the input unit
	 * @param speed speed to serialize
	 * @return serialized speed
	 */
	public static int serializeSpeed(double speed) {
		// Rounds to the nearest multiple of 0.36, for example 36.0 becomes 100 and 1.0 becomes 3,
		// which decodes as 1.08.
		return (int)Math.round(speed / 0.36);
	}
	
	/**
	 * Reverse the serialization of speed
	 * @param speed serialized speed
	 * @return deserialized speed
	 */
	public static double deserializeSpeed(int speed) {
		return ((double)speed) * 0.36;
	}

	/**
	 * Serialize millisecond time as seconds
	 * @param milliseconds in millisecond epoch
	 * @return serialized time
	 */
	public static int serializeTime(long milliseconds) {
		// Truncates rather than rounds, so 1999 ms becomes 1 and -1999 ms becomes -1. Values
		// beyond the int range in seconds clamp instead of wrapping.
		return (int)(milliseconds/1000.0);
	}
	
	public static int serializeWeight(double weight) {
		// Same 0.1-unit rounding as distance, for example 70.25 becomes 703.
		return (int)Math.round(weight * 10.0);
	}
	
	public static double deserializeWeight(int weight) {
		return (double)weight/10.0;
	}
	
	/**
	 * Deserializes the supplied time to milliseconds
	 * @param time Time in seconds
	 * @return time in milliseconds
	 */
	public static long deserializeTime(int time) {
		// Multiplying by the long 1000L keeps the product from overflowing int for large second
		// counts.
		return time * 1000L;
	}
}
