/*
 * Keeps a peer's privacy and chat details in one JSONObject under short keys, for example pj for
 * the peer JID, ubs for block status and ufs for user state flags. Constructors either build that
 * object or adopt one given to them, and appendTo adds it to a JSON array. Getters read a single
 * key and, when it is missing or not numeric, log an error and return a default such as 0, -1 or
 * null instead of throwing. The writers wrap JSON errors in RuntimeException.
 */
package com.welvelix.privacy;

import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.welvelix.userinfo.UserInfo;

public class PrivacyInfo extends UserInfo {
	private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(PrivacyInfo.class);
	private JSONObject json = null;

	public PrivacyInfo(String userJid, int status, int status2, String status3) {
		json = new JSONObject();
		parseProfilePhotos(userJid);
		setBlockState(status, status2, status3);
	}

	public PrivacyInfo(String userFullJid, boolean onlineStatus,
			int userState, long peerChatStartTime, int catValue,
			JSONObject json) {
		// A null argument gets a fresh object; otherwise the given one is changed in place.
		this.json = (json != null) ? json : new JSONObject();
		parseProfilePhotos(userFullJid);
		try {
			// Each key is written only when it carries a value: ufs when online, cst when
			// positive, pct when not -1.
			if (onlineStatus)
				this.json.put("ufs", userState);
			if (peerChatStartTime > 0)
				this.json.put("cst", peerChatStartTime);
			if (catValue != -1)
				this.json.put("pct", catValue);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public PrivacyInfo(JSONObject json) {
		// The superclass reads the object before the field is assigned, so this.json is still null
		// while fromJson runs.
		fromJson(json);
		this.json = json;
	}

	public void appendTo(JSONArray privInfo) {
		privInfo.put(json);
	}

	public String getPeerJid() {
		try {
			return this.json.getString("pj");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// Stores the peer JID under "pj".
	public void parseProfilePhotos(String userFullJid) {
		try {
			this.json.put("pj", userFullJid);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getBlockDetails() {
		String blockDetails = null;
		try {
			blockDetails = this.json.getString("bd");
		} catch (JSONException e) {
			LOG.error("Privacy:: Block details unavailable");
		}
		return blockDetails;
	}

	public int getUserStatus() {
		int userState = 0;
		try {
			userState = this.json.getInt("ufs");
		} catch (JSONException e) {
			LOG.error("Privacy:: User status not found");
		}
		return userState;
	}

	@Override
	public int getCategoryValue() {
		// -1 means no category is stored.
		int indSimCat = -1;
		try {
			indSimCat = this.json.getInt("pct");
		} catch (JSONException e) {
			LOG.error("Privacy:: User status not found");
		}
		return indSimCat;
	}

	public int getSentMessageCount() {
		int smc = -1;
		try {
			smc = this.json.getInt("smc");
		} catch (JSONException e) {
			LOG.error("Privacy:: Message sent count not found");
		}
		return smc;
	}

	public int getReceivedMessageCount() {
		int rmc = -1;
		try {
			rmc = this.json.getInt("rmc");
		} catch (JSONException e) {
			LOG.error("Privacy:: Message recv count not found");
		}
		return rmc;
	}

	public long getChatStartTime() {
		long cst = 0;
		try {
			cst = this.json.getLong("cst");
		} catch (JSONException e) {
			LOG.error("Privacy:: Peer Chat start time not found");
		}
		return cst;
	}

	public boolean hasMessages() {
		boolean msgs = false;
		try {
			// Any non-zero number counts as having messages.
			msgs = this.json.getInt("msgs") != 0;
		} catch (JSONException e) {
			LOG.error("Privacy:: Peer Chat start time not found");
		}
		return msgs;
	}

	public long getFirstSentChatTime() {
		long fsct = 0;
		try {
			fsct = this.json.getLong("fsct");
		} catch (JSONException e) {
			LOG.error("Privacy:: Peer Chat start time not found");
		}
		return fsct;
	}

	/**
	 * Needs ufs to be present already; otherwise getInt throws and the error surfaces as
	 * RuntimeException. With ufs 5, setting flag 2 gives 7 and clearing flag 4 gives 1.
	 */
	public void setUserStatusFlag(int flag, boolean set) {
		try {
			int state = this.json.getInt("ufs");
			if (set)
				state |= flag;
			else
				state &= ~flag;
			this.json.put("ufs", state);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public int getBlockReason() {
		int br = 0;
		try {
			br = this.json.getInt("br");
		} catch (JSONException e) {
			LOG.error("Privacy:: Peer Block reason not found");
		}
		return br;
	}

	public int getBlockStatus() {
		int bs = 0;
		try {
			bs = this.json.getInt("ubs");
		} catch (JSONException e) {
			LOG.error("Privacy:: Peer Block status not found");
		}
		return bs;
	}

	public void setBlockState(int status, int status2, String status3) {
		try {
			this.json.put("ubs", status);
			// A zero block reason and null details are left out, so any earlier values under br
			// and bd stay as they were.
			if (status2 != 0) {
				this.json.put("br", status2);
			}
			if (status3 != null) {
				this.json.put("bd", status3);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the live object, so changes made through it change this record.
	 */
	public JSONObject getJson() {
		return json;
	}

	@Override
	public void onInvalid() {
		super.onInvalid();
	}
}
