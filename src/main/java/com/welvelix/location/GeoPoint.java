/*
 * Holds one coordinate in both degrees and radians, together with the two XML attribute names it
 * is written under, and reuses instances through a shared static pool. Callers get an instance
 * from fromDegrees, fromRadians or parse, which take a pooled or new object and fill every field.
 * They hand it back with recycle, which clears the fields first. XML input and output both use
 * radians, so a point parsed from attributes writes the same values back.
 */
package com.welvelix.location;

import java.util.Vector;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class GeoPoint {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GeoPoint.class);

	private static final double MIN_LATITUDE_RAD = Math.toRadians(-90);
	private static final double MAX_LATITUDE_RAD = Math.toRadians(90);
	private static final double MIN_LONGITUDE_RAD = Math.toRadians(-180);
	private static final double MAX_LONGITUDE_RAD = Math.toRadians(180);
	/**
	 * Free instances shared by all threads; every access to it locks on the vector itself.
	 */
	private static Vector<GeoPoint> pool = new Vector<GeoPoint>();
	/**
	 * Counts instances built because the pool was empty; taking or returning pooled instances does
	 * not change it.
	 */
	private static int poolCreatedCount = 0;

	private double latitudeDegrees = 0.0;
	private double longitudeDegrees = 0.0;
	private double latitudeRadians = 0.0;
	private double longitudeRadians = 0.0;
	private String latitudeTag = null;
	private String longitudeTag = null;

	private GeoPoint() {
	}

	/**
	 * Takes the first free instance, or builds one when none is free; either way the fields hold
	 * their cleared values until the caller fills them.
	 */
	private static GeoPoint obtain() {
		GeoPoint rVal;
		synchronized (pool) {
			if (pool.isEmpty()) {
				rVal = new GeoPoint();
				poolCreatedCount++;
			} else {
				rVal = pool.remove(0);
			}
		}
		return rVal;
	}

	public static GeoPoint fromDegrees(double latDegrees, double lonDegrees,
			String latTag, String lngTag) {
		GeoPoint rVal = obtain();
		rVal.latitudeDegrees = latDegrees;
		rVal.longitudeDegrees = lonDegrees;
		// Both units are stored so later reads need no conversion; for example 180 degrees is kept
		// alongside pi radians.
		rVal.latitudeRadians = Math.toRadians(latDegrees);
		rVal.longitudeRadians = Math.toRadians(lonDegrees);
		rVal.latitudeTag = latTag;
		rVal.longitudeTag = lngTag;
		rVal.validate();
		return rVal;
	}

	public static GeoPoint fromRadians(double latRadians, double lonRadians,
			String latTag, String lngTag) {
		GeoPoint rVal = obtain();
		rVal.latitudeDegrees = Math.toDegrees(latRadians);
		rVal.longitudeDegrees = Math.toDegrees(lonRadians);
		rVal.latitudeRadians = latRadians;
		rVal.longitudeRadians = lonRadians;
		rVal.latitudeTag = latTag;
		rVal.longitudeTag = lngTag;
		rVal.validate();
		return rVal;
	}

	// Attribute values are read as radians.
	public static GeoPoint parse(XmlPullParser parser, String latTag,
			String lngTag) {
		// Returns null when neither attribute is present and throws when only one is; a
		// non-numeric value makes Double.parseDouble throw NumberFormatException.
		GeoPoint rVal = null;
		String latitude = parser.getAttributeValue("", latTag);
		String longitude = parser.getAttributeValue("", lngTag);
		if (latitude != null && longitude != null) {
			rVal = obtain();
			rVal.latitudeRadians = Double.parseDouble(latitude);
			rVal.longitudeRadians = Double.parseDouble(longitude);
			rVal.latitudeDegrees = Math.toDegrees(rVal.latitudeRadians);
			rVal.longitudeDegrees = Math.toDegrees(rVal.longitudeRadians);
			rVal.latitudeTag = latTag;
			rVal.longitudeTag = lngTag;
			rVal.validate();
		} else if (latitude != null || longitude != null) {
			String exceptionMsg = "FIXME:: either latitude or longitude is provided "
					+ "latTag = " + latTag + " lngTag = " + lngTag;
			throw new IllegalArgumentException(exceptionMsg);
		}
		return rVal;
	}

	/**
	 * After this call the caller must not use the instance, since the pool may hand it out again.
	 */
	public void recycle() {
		reset();
		synchronized (pool) {
			pool.add(this);
		}
	}

	private void reset() {
		latitudeDegrees = 0.0;
		longitudeDegrees = 0.0;
		latitudeRadians = 0.0;
		longitudeRadians = 0.0;
		latitudeTag = null;
		longitudeTag = null;
	}

	public double getLatitudeDegrees() {
		return latitudeDegrees;
	}

	public double getLongitudeDegrees() {
		return longitudeDegrees;
	}

	/**
	 * Writes radians, not degrees, matching what parse reads.
	 */
	public void appendAttributes(XmlStringBuilder xml) {
		validate();
		xml.attribute(latitudeTag, String.valueOf(latitudeRadians));
		xml.attribute(longitudeTag, String.valueOf(longitudeRadians));
	}

	/**
	 * Throws when either attribute name is missing, so a point cannot be built or written without
	 * both.
	 */
	public void validate() {
		if (latitudeTag == null || longitudeTag == null)
			throw new IllegalArgumentException("FIXME:: Tags must be not NULL");
	}
}
