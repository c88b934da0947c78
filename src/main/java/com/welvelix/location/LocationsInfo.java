/*
 * Extends the user record with up to five geographic points and writes or reads them as attributes
 * of one "loc" XML element. Instances come from a static pool and go back on recycle, which first
 * returns each owned point to the GeoPoint pool. The factories and parse fill the user fields
 * first, then build a point only for each coordinate pair that is present, and finish with
 * validate so an inconsistent mix of points throws. Each location kind has its own fixed attribute
 * pair, such as rlat and rlng for the real point.
 */
package com.welvelix.location;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.welvelix.userinfo.UserInfo;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;

public class LocationsInfo extends UserInfo {
	/**
	 * Shared free list; every add and remove locks on it.
	 */
	private static Vector<LocationsInfo> pool = new Vector<LocationsInfo>();
	private static int poolCreatedCount = 0;

	private GeoPoint realLocation = null;
	private GeoPoint randomLocation = null;
	private GeoPoint virtualLocation = null;
	private GeoPoint pannedLocation = null;
	private GeoPoint overVirtualLocation = null;
	/**
	 * Refers to the same object as pannedLocation whenever set, so reset only clears it rather
	 * than recycling that point a second time.
	 */
	private GeoPoint lastPannedLocation = null;
	private Object userData = null;

	private LocationsInfo() {
	}

	/**
	 * Public, so a caller taking an instance here must fill it and later call recycle to return
	 * it.
	 */
	public static LocationsInfo obtain() {
		LocationsInfo rVal;
		synchronized (pool) {
			if (pool.isEmpty()) {
				rVal = new LocationsInfo();
				poolCreatedCount++;
			} else {
				rVal = pool.remove(0);
			}
		}
		return rVal;
	}

	public static LocationsInfo createFromDegrees(String userFullJid,
			Double realLatDegrees, Double realLngDegrees,
			Double randomLatDegrees, Double randomLngDegrees,
			Double virtualLatDegrees, Double virtualLngDegrees,
			Double softVrLatDegrees, Double softVrLngDegrees,
			Double pannedLatDegrees, Double pannedLngDegrees, int status,
			boolean onlineStatus, boolean activeStatus, String firstName,
			String lastName, String workExperience, String birthday,
			String city, String gender, int headSize, int relationship,
			int eduLevel, String organization, String aboutMe,
			String photoKey, String status2, String status3, long lastSeenTime) {
		LocationsInfo rVal = obtain();
		rVal.populate(status, false, activeStatus, userFullJid,
				firstName, lastName, birthday, gender, workExperience, city,
				headSize, relationship, eduLevel, status3, aboutMe,
				status2, organization, photoKey, -1L);
		rVal.setOnlineAndLastSeen(onlineStatus, lastSeenTime);
		// A pair with one null member is skipped like a missing pair, so no point is created for
		// it.
		if (realLatDegrees != null && realLngDegrees != null) {
			rVal.realLocation = GeoPoint.fromDegrees(realLatDegrees,
					realLngDegrees, "rlat", "rlng");
		}
		if (randomLatDegrees != null && randomLngDegrees != null) {
			rVal.randomLocation = GeoPoint.fromDegrees(randomLatDegrees,
					randomLngDegrees, "rmlat", "rmlng");
		}
		if (virtualLatDegrees != null && virtualLngDegrees != null) {
			rVal.virtualLocation = GeoPoint.fromDegrees(virtualLatDegrees,
					virtualLngDegrees, "vlat", "vlng");
		}
		if (softVrLatDegrees != null && softVrLngDegrees != null) {
			rVal.overVirtualLocation = GeoPoint.fromDegrees(softVrLatDegrees,
					softVrLngDegrees, "ovlat", "ovlng");
		}
		if (pannedLatDegrees != null && pannedLngDegrees != null) {
			rVal.pannedLocation = GeoPoint.fromDegrees(pannedLatDegrees,
					pannedLngDegrees, "plat", "plng");
			rVal.lastPannedLocation = rVal.pannedLocation;
		}
		// Throws IllegalArgumentException when no point was built or when the points break the
		// combination rules.
		rVal.validate(false);
		return rVal;
	}

	/**
	 * Same as createFromDegrees except that coordinates are taken as radians, the unit also
	 * written to XML.
	 */
	public static LocationsInfo createFromRadians(String userFullJid,
			Double realLat, Double realLong, Double randomLat,
			Double randomLng, Double virtualLat, Double virtualLng,
			Double softVrLat, Double softVrLng, Double pannedLat,
			Double pannedLng, int status, boolean onlineStatus,
			boolean activeStatus, String firstName, String lastName,
			String workExperience, String birthday, String city,
			String gender, int headSize, int relationship, int eduLevel,
			String organization, String aboutMe, String photoKey,
			String status2, String status3, long lastSeenTime) {
		LocationsInfo rVal = obtain();
		rVal.populate(status, false, activeStatus, userFullJid,
				firstName, lastName, birthday, gender, workExperience, city,
				headSize, relationship, eduLevel, status3, aboutMe,
				status2, organization, photoKey, -1L);
		rVal.setOnlineAndLastSeen(onlineStatus, lastSeenTime);
		if (realLat != null && realLong != null) {
			rVal.realLocation = GeoPoint.fromRadians(realLat, realLong,
					"rlat", "rlng");
		}
		if (randomLat != null && randomLng != null) {
			rVal.randomLocation = GeoPoint.fromRadians(randomLat, randomLng,
					"rmlat", "rmlng");
		}
		if (virtualLat != null && virtualLng != null) {
			rVal.virtualLocation = GeoPoint.fromRadians(virtualLat,
					virtualLng, "vlat", "vlng");
		}
		if (softVrLat != null && softVrLng != null) {
			rVal.overVirtualLocation = GeoPoint.fromRadians(softVrLat,
					softVrLng, "ovlat", "ovlng");
		}
		if (pannedLat != null && pannedLng != null) {
			rVal.pannedLocation = GeoPoint.fromRadians(pannedLat, pannedLng,
					"plat", "plng");
			rVal.lastPannedLocation = rVal.pannedLocation;
		}
		rVal.validate(false);
		return rVal;
	}

	/**
	 * Reads the user fields and then each attribute pair from the current start tag, so the parser
	 * must sit on that tag; absent pairs leave their point null and a pair with one half missing
	 * throws.
	 */
	public static LocationsInfo parse(XmlPullParser parser, int depth) {
		LocationsInfo rVal = LocationsInfo.obtain();
		rVal.readFromXml(parser);
		rVal.realLocation = GeoPoint.parse(parser, "rlat", "rlng");
		rVal.randomLocation = GeoPoint.parse(parser, "rmlat", "rmlng");
		rVal.virtualLocation = GeoPoint.parse(parser, "vlat", "vlng");
		rVal.overVirtualLocation = GeoPoint.parse(parser, "ovlat", "ovlng");
		rVal.pannedLocation = GeoPoint.parse(parser, "plat", "plng");
		// Null when the plat and plng attributes were absent.
		rVal.lastPannedLocation = rVal.pannedLocation;
		rVal.validate(false);
		return rVal;
	}

	/**
	 * Each value goes back to the pool and the map is then emptied so no entry keeps a reference
	 * to a pooled record; a null map is ignored.
	 */
	public static void recycleAll(HashMap<String, LocationsInfo> users) {
		if (users != null) {
			for (Map.Entry<String, LocationsInfo> entry : users.entrySet()) {
				entry.getValue().recycle();
			}
			users.clear();
		}
	}

	public void recycle() {
		reset();
		synchronized (pool) {
			pool.add(this);
		}
	}

	@Override
	protected void reset() {
		super.reset();
		userData = null;
		if (realLocation != null) {
			realLocation.recycle();
			realLocation = null;
		}
		if (randomLocation != null) {
			randomLocation.recycle();
			randomLocation = null;
		}
		if (virtualLocation != null) {
			virtualLocation.recycle();
			virtualLocation = null;
		}
		if (overVirtualLocation != null) {
			overVirtualLocation.recycle();
			overVirtualLocation = null;
		}
		if (pannedLocation != null) {
			pannedLocation.recycle();
			pannedLocation = null;
		}
		// Already recycled through pannedLocation above, since both fields refer to one object.
		lastPannedLocation = null;
	}

	@Override
	public void writeXml(XmlStringBuilder xml) {
		// Checking first means an invalid mix throws before any part of the element is written.
		validate(false);
		xml.halfOpenElement("loc");
		// The superclass adds its part inside the half-open tag, before the point attributes and
		// the self-closing end.
		super.writeXml(xml);
		if (realLocation != null)
			realLocation.appendAttributes(xml);
		if (randomLocation != null)
			randomLocation.appendAttributes(xml);
		if (virtualLocation != null)
			virtualLocation.appendAttributes(xml);
		if (overVirtualLocation != null)
			overVirtualLocation.appendAttributes(xml);
		if (pannedLocation != null)
			pannedLocation.appendAttributes(xml);
		xml.closeEmptyElement();
	}

	@Override
	public void validate(boolean fromJson) {
		super.validate(fromJson);
		if (overVirtualLocation != null) {
			if (realLocation != null || pannedLocation != null) {
				throw new IllegalArgumentException(
						"FIXME:: Real and Pan must not be provided");
			}
		} else if ((randomLocation != null || virtualLocation != null)
				&& pannedLocation != null) {
			throw new IllegalArgumentException(
					"FIXME:: Panned location is set along with Virtual ones");
		}
		if (realLocation == null && randomLocation == null
				&& virtualLocation == null && pannedLocation == null
				&& overVirtualLocation == null) {
			String exceptionMsg = "SocalDiscovery:: FIXME::"
					+ " LocationsInfo:: Invalid Arguments "
					+ "realLocation = " + realLocation + " randomLocation = "
					+ randomLocation + " virtualLocation = "
					+ virtualLocation + " pannedLocation = " + pannedLocation;
			throw new IllegalArgumentException(exceptionMsg);
		}
	}

	@Override
	public void onInvalid() {
	}

	public GeoPoint getRealLocation() {
		return realLocation;
	}

	public GeoPoint getRandomLocation() {
		return randomLocation;
	}

	public GeoPoint getVirtualLocation() {
		return virtualLocation;
	}

	public GeoPoint getPannedLocation() {
		return pannedLocation;
	}

	public GeoPoint getOverVirtualLocation() {
		return overVirtualLocation;
	}

	/**
	 * The previous point goes back to the pool, so any reference a caller kept to it must no
	 * longer be used; passing null clears the point.
	 */
	public void setOverVirtualLocation(GeoPoint softVrLoc) {
		if (overVirtualLocation != null) {
			overVirtualLocation.recycle();
		}
		this.overVirtualLocation = softVrLoc;
	}
}
