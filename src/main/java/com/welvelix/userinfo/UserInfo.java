/*
 * Holds one user's profile and moves it between three forms: a positional populate call, a JSON
 * object with SAX-prefixed keys, and XML attributes read from an XmlPullParser and written to a
 * Smack XmlStringBuilder. Text fields arrive URL-encoded, and each loading path ends in
 * decodeFields, which decodes them in place and parses the photo list into a JSONArray; writeXml
 * encodes them again on the way out. Unset values are marked by sentinels: -1 for ages, category
 * and creation time, 0xff for head size and 0 for last seen. isComplete, validate and writeXml all
 * test against these sentinels. Subclasses can override onInvalid, which readFromXml and validate
 * call.
 */
package com.welvelix.userinfo;

import com.welvelix.util.ProfileUtils;
import com.welvelix.location.LocationsInfo;

import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UserInfo {

	protected final static org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(LocationsInfo.class);

	private String jid = null;
	private String firstName = null;
	private String lastName = null;
	private String workExperience = null;
	private String birthday = null;

	private String userLocation = null;
	private String gender = null;
	private String relationship = null;
	private String entityId = null;
	private String organization = null;
	private JSONArray profilePhotos = null;
	private String aboutMe = null;
	/**
	 * 0xff means unset: writeXml omits SAXHS for it, and validate with validateExistingJid rejects
	 * it.
	 */
	private int headSize = 0xff;
	/**
	 * -1 means unset for both ages; writeXml writes an age only when it is above -1, and
	 * isComplete needs both ages set.
	 */
	private int ageFrom = -1;
	private int ageTo = -1;

	private long creationTime = -1;
	private boolean verifiedUser = false;
	private boolean active = false;
	private int category = -1;
	private boolean hidden = false;
	private boolean online = false;
	private long lastSeen = 0;

	private boolean modified = false;

	/**
	 * Restores every field to the same sentinel its initializer gives, so isComplete returns false
	 * afterwards.
	 */
	protected void reset() {
		jid = null;
		active = false;
		verifiedUser = false;
		firstName = null;
		lastName = null;
		workExperience = null;
		birthday = null;
		userLocation = null;
		gender = null;
		relationship = null;
		aboutMe = null;
		entityId = null;
		organization = null;
		profilePhotos = null;
		ageFrom = -1;
		ageTo = -1;
		creationTime = -1;
		hidden = false;
		headSize = 0xff;
		category = -1;
		online = false;
		lastSeen = 0;
		modified = false;
	}

	/**
	 * jid, entityId, organization, headSize and the online fields are not checked here. A
	 * creationTime of 0 passes this test, but writeXml only writes creation times above 0.
	 */
	public boolean isComplete() {
		if (firstName == null || lastName == null || workExperience == null
		    || birthday == null || userLocation == null || gender == null
		    || relationship == null || aboutMe == null
		    || profilePhotos == null || ageFrom == -1 || ageTo == -1
		    || creationTime < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Text arguments must be URL-encoded, because decodeFields runs on them after assignment. name
	 * goes to firstName, designation to workExperience and location to userLocation. profilePhotos
	 * is an encoded JSON array string. hidden, online and lastSeen are left unchanged.
	 */
	public void populate(int category, boolean verifiedUser, boolean active,
	    String jid, String name, String lastName, String birthday,
	    String gender, String designation, String location, int headSize,
	    int ageFrom, int ageTo, String relationship, String aboutMe,
	    String entityId, String organization, String profilePhotos,
	    long creationTime) {

		this.category = category;
		this.jid = jid;
		this.firstName = name;
		this.lastName = lastName;
		this.birthday = birthday;
		this.gender = gender;
		this.workExperience = designation;
		this.userLocation = location;
		this.active = active;
		this.verifiedUser = verifiedUser;
		this.ageFrom = ageFrom;
		this.ageTo = ageTo;
		this.headSize = headSize;
		this.aboutMe = aboutMe;
		this.relationship = relationship;
		this.entityId = entityId;
		this.organization = organization;
		this.creationTime = creationTime;
		decodeFields(profilePhotos);
	}

	private void parseProfilePhotos(String str) {
		// A null or empty string keeps the previous photo list. A string that fails to decode or
		// to parse as an array also keeps it, because the exception is swallowed.
		if (str != null && !str.isEmpty()) {
			try {
				profilePhotos = new JSONArray(ProfileUtils.urlDecode(str));
			} catch (Exception e) {
				// Do nothing if invalid
			}
		}
	}

	/**
	 * Decodes the fields' current values in place, so a second call would decode them again. Each
	 * loader calls it exactly once, after assigning the raw values.
	 */
	private void decodeFields(String profilePhotos) {
		firstName = ProfileUtils.urlDecode(firstName);
		lastName = ProfileUtils.urlDecode(lastName);
		birthday = ProfileUtils.urlDecode(birthday);
		gender = ProfileUtils.urlDecode(gender);
		workExperience = ProfileUtils.urlDecode(workExperience);
		aboutMe = ProfileUtils.urlDecode(aboutMe);
		userLocation = ProfileUtils.urlDecode(userLocation);
		relationship = ProfileUtils.urlDecode(relationship);
		entityId = ProfileUtils.urlDecode(entityId);
		organization = ProfileUtils.urlDecode(organization);
		parseProfilePhotos(profilePhotos);
	}

	/**
	 * Only keys that are present overwrite fields, so missing keys keep their earlier values. Any
	 * exception, such as a non-numeric SAXAS, stops the remaining reads and skips decodeFields,
	 * leaving the fields read so far still encoded. jid, category, active and hidden are never
	 * read here.
	 */
	public void fromJson(JSONObject source) {
		try {
			if (source.has("SAXFN")) {
				firstName = source.getString("SAXFN");
			}

			if (source.has("SAXLN")) {
				lastName = source.getString("SAXLN");
			}

			if (source.has("SAXBD")) {
				birthday = source.getString("SAXBD");
			}

			if (source.has("SAXGE")) {
				gender = source.getString("SAXGE");
			}

			if (source.has("SAXWEX")) {
				workExperience = source.getString("SAXWEX");
			}

			if (source.has("SAXAME")) {
				aboutMe = source.getString("SAXAME");
			}

			if (source.has("SAXUL")) {
				userLocation = source.getString("SAXUL");
			}

			if (source.has("SAXREL")) {
				relationship = source.getString("SAXREL");
			}

			if (source.has("SAXEID")) {
				entityId = source.getString("SAXEID");
			}

			if (source.has("SAXORG")) {
				organization = source.getString("SAXORG");
			}

			// Kept in a local variable because decodeFields parses the photo string into the
			// JSONArray field.
			String profilePhotos = null;
			if (source.has("SAXPPXML")) {
				profilePhotos = source.getString("SAXPPXML");
			}

			// Any nonzero value counts as verified here; for example, 2 gives true. readFromXml
			// accepts only exactly 1.
			if (source.has("SAXVU")) {
				verifiedUser =
				    (source.getInt("SAXVU") != 0);
			}

			if (source.has("SAXAS")) {
				ageFrom = source.getInt("SAXAS");
			}
			if (source.has("SAXAD")) {
				ageTo = source.getInt("SAXAD");
			}
			if (source.has("SAXHS")) {
				headSize = source.getInt("SAXHS");
			}
			if (source.has("SAXCTS")) {
				creationTime = source.getLong("SAXCTS");
			}

			if (source.has("ol")) {
				online = source.getBoolean("ol");
			}

			if (source.has("SAXLS")) {
				lastSeen = source.getLong("SAXLS");
			}
			decodeFields(profilePhotos);
		} catch (Exception e) {
			//Do nothing
		}
	}

	/**
	 * Unlike fromJson, absent text attributes set their fields to null, while absent numeric
	 * attributes keep the old value. Only SAXVU parsing is guarded. A malformed SAXAS, SAXAD,
	 * SAXCTS, SAXHS or SAXLS throws NumberFormatException to the caller before decoding runs.
	 */
	protected void readFromXml(XmlPullParser parser) {
		jid = parser.getAttributeValue("", "jid");

		try {
			String verified =
			    parser.getAttributeValue("", "SAXVU");
			if (verified != null) {
				verifiedUser = (Integer.parseInt(verified) == 1);
			}

		} catch (NumberFormatException e) {
			// Keep the previous value
		}

		firstName = parser.getAttributeValue("", "SAXFN");
		lastName = parser.getAttributeValue("", "SAXLN");
		workExperience = parser.getAttributeValue("", "SAXWEX");
		birthday = parser.getAttributeValue("", "SAXBD");

		userLocation = parser.getAttributeValue("", "SAXUL");
		gender = parser.getAttributeValue("", "SAXGE");
		relationship = parser.getAttributeValue("", "SAXREL");

		entityId = parser.getAttributeValue("", "SAXEID");
		organization = parser.getAttributeValue("", "SAXORG");
		String profilePhotos =
		    parser.getAttributeValue("", "SAXPPXML");
		aboutMe =
		    parser.getAttributeValue("", "SAXAME");

		String ageFrom = parser.getAttributeValue("", "SAXAS");
		if (ageFrom != null) {
			this.ageFrom = Integer.parseInt(ageFrom);
		}
		String ageTo = parser.getAttributeValue("", "SAXAD");
		if (ageTo != null) {
			this.ageTo = Integer.parseInt(ageTo);
		}

		String creationTime =
		    parser.getAttributeValue("", "SAXCTS");
		if (creationTime != null) {
			this.creationTime = Long.parseLong(creationTime);
		}

		String headSize = parser.getAttributeValue("", "SAXHS");
		if (headSize != null) {
			this.headSize = Integer.parseInt(headSize);
		}

		String online = parser.getAttributeValue("", "ol");
		if (online != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
			// gives false.
			this.online = Boolean.parseBoolean(online);
		}

		String lastSeen = parser.getAttributeValue("", "SAXLS");
		if (lastSeen != null) {
			this.lastSeen = Long.parseLong(lastSeen);
		}

		decodeFields(profilePhotos);

		// Runs after decoding, so the hook sees fully decoded fields whenever SAXLS held a
		// positive value.
		if (this.lastSeen > 0) {
			onInvalid();
		}
	}

	/**
	 * Mirrors readFromXml: text fields are URL-encoded, and numeric fields are written only when
	 * they differ from their sentinel. jid and ol are always written.
	 */
	protected void writeXml(XmlStringBuilder xml) {
		xml.attribute("jid", jid);

		if (verifiedUser) {
			xml.attribute("SAXVU", String.valueOf(1));
		}

		if (firstName != null) {
			xml.attribute("SAXFN", ProfileUtils.urlEncode(firstName));
		}

		if (lastName != null) {
			xml.attribute("SAXLN", ProfileUtils.urlEncode(lastName));
		}

		if (workExperience != null) {
			xml.attribute("SAXWEX", ProfileUtils.urlEncode(workExperience));
		}

		if (birthday != null) {
			xml.attribute("SAXBD", ProfileUtils.urlEncode(birthday));
		}

		if (userLocation != null) {
			xml.attribute("SAXUL", ProfileUtils.urlEncode(userLocation));
		}

		if (gender != null) {
			xml.attribute("SAXGE", ProfileUtils.urlEncode(gender));
		}

		if (relationship != null) {
			xml.attribute("SAXREL", ProfileUtils.urlEncode(relationship));
		}

		if (entityId != null) {
			xml.attribute("SAXEID", ProfileUtils.urlEncode(entityId));
		}

		if (organization != null) {
			xml.attribute("SAXORG", ProfileUtils.urlEncode(organization));
		}

		// The array is serialized and then encoded, which is the form parseProfilePhotos decodes
		// and parses back.
		if (profilePhotos != null) {
			xml.attribute("SAXPPXML",
			    ProfileUtils.urlEncode(profilePhotos.toString()));
		}

		if (aboutMe != null) {
			xml.attribute("SAXAME", ProfileUtils.urlEncode(aboutMe));
		}

		if (ageFrom > -1) {
			xml.attribute("SAXAS", ageFrom);
		}
		if (ageTo > -1) {
			xml.attribute("SAXAD", ageTo);
		}

		// Only positive times are written, so a creationTime of 0 is not written.
		if (creationTime > 0) {
			xml.attribute("SAXCTS", String.valueOf(creationTime));
		}

		if (headSize != 0xff) {
			xml.attribute("SAXHS", headSize);
		}

		// Always written as "true" or "false", so a reader of this XML always gets an explicit
		// online flag.
		xml.attribute("ol", String.valueOf(online));
		if (lastSeen > 0) {
			xml.attribute("SAXLS", String.valueOf(lastSeen));
		}
	}

	/**
	 * lastSeen is replaced only by a positive value. For example, setOnlineAndLastSeen(true, 0)
	 * updates online and keeps the old lastSeen.
	 */
	public void setOnlineAndLastSeen(boolean online, long lastSeen) {
		this.online = online;
		if (lastSeen > 0) {
			this.lastSeen = lastSeen;
		}
	}

	public void setState(boolean active, int category, boolean hidden) {
		this.active = active;
		this.hidden = hidden;
		this.category = category;
	}

	public void setCategory(int category, boolean hidden) {
		this.category = category;
		this.hidden = hidden;
	}

	/**
	 * jid is always required. With validateExistingJid, first and last name, birthday, gender,
	 * both ages and headSize must also be set. onInvalid runs before the exception is thrown.
	 */
	protected void validate(boolean validateExistingJid) {
		if (jid == null
		    || (validateExistingJid && (firstName == null || lastName == null
		        || birthday == null || gender == null || ageFrom <= -1 || ageTo <= -1 || headSize == 0xff))) {
			onInvalid();
			throw new IllegalArgumentException(
			    "SocalDiscovery:: FIXME:: UserInfo:: Invalid Arguments");
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isUpdated() {
		return modified;
	}

	public boolean hasFirstName() {
		return (firstName != null);
	}

	public boolean isOnline() {
		return online;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public String getJid() {
		return jid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getWorkExperience() {
		return workExperience;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getUserLocation() {
		return userLocation;
	}

	public String getGender() {
		return gender;
	}

	public int getAgeFrom() {
		return ageFrom;
	}

	public int getAgeTo() {
		return ageTo;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public boolean isVerifiedUser() {
		return verifiedUser;
	}

	public boolean isActive() {
		return active;
	}

	public int getHeadSize() {
		return headSize;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getOrganization() {
		return organization;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public String getProfilePhotosJson() {
		return (profilePhotos != null) ? profilePhotos.toString() : null;
	}

	/**
	 * Returns element 0 as a string. Returns null when there is no photo list, the list is empty,
	 * or the read throws.
	 */
	public String getFirstProfilePhoto() {
		String head = null;
		if (profilePhotos != null && profilePhotos.length() > 0) {
			try {
				head = profilePhotos.getString(0);
			} catch (Exception e) {

			}
		}

		return head;
	}

	public int getCategoryValue() {
		return category;
	}

	/**
	 * Adds only to a positive lastSeen; for example, 100 plus 30 gives 130, while 0 stays 0.
	 */
	public void extendLastSeen(long seconds) {
		if (lastSeen > 0) {
			lastSeen += seconds;
		}
	}

	//Hook for subclasses; does nothing by default
	protected void onInvalid() {
	}
}
