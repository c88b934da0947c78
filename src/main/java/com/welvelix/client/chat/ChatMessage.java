package com.welvelix.client.chat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.log.Logger;
import com.welvelix.client.sar.SarRecvExtension;
import com.welvelix.util.ProfileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {

	//Object pool for reusing instances
	private static Vector<ChatMessage> pool = new Vector<ChatMessage>();

	private static int allocationCount = 0;

	// Smack message object for conversion 
	// to raw data and vice versa
	private Message smackMessage = null;

	//UUID of sender or receiver
	private String uuid = null;

	//This object stores all fields contained inside XMPP message body
	private JSONObject packetData = null;

	//Whether this payload is to be downloaded
	private boolean download = false;

	private CachedProfile transferInfo = null;

	//Local URL
	private String localUrl = null;

	//Unique ID for file transfer service
	private int transferId = -1;

	//State of transfer
	private TransferState transferState = TransferState.IN_PROGRESS;

	//Transfer progress
	private double progress = -1;

	private ChatMessage() {

	}

	public static ChatMessage obtain() {
		ChatMessage object = null;
		synchronized (pool) {
			if (pool.isEmpty() == true) {
				allocationCount++;
				Logger.logVerbose(" ChatMessage:: Allocate:: ChatMessage Allocation count = "
				    + allocationCount);
				object = new ChatMessage();
			}
			else {
				//Allocate object from pool
				//FIFO source
				object = pool.remove(0);
			}
			Logger.logError("Allocated object pointer = " + object);
		}
		return object;
	}

	private void clearFields() {
		packetData = null;
		smackMessage = null;

		uuid = null;
		download = false;
		transferInfo = null;
		localUrl = null;
		transferId = -1;
		transferState = TransferState.IN_PROGRESS;
		progress = -1;
	}

	public void recycle() {
		clearFields();
		Logger.logError("Free object pointer = " + this);
		synchronized (pool) {
			pool.add(this);
		}
	}

	// This function maps the message IDs as string into / from JSON array
	public void normalizeMessageIds() {

		//Check whether message contains read receipts
		try {
			if (packetData.has("RMS")) {
				JSONArray readReceiptIds =
				    new JSONArray(packetData.getString("RMS"));
				packetData.put("RMS", readReceiptIds);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public ChatMessage initFromMessage(Message message) {

		smackMessage = message;

		//Let us first store the data into a separate JSON Object
		try {
			packetData = new JSONObject(smackMessage.getBody());

			//Let us first modify the message
			if (packetData.has("cfr")) {
				smackMessage.setFrom(ProfileUtils.toJid(packetData
				    .getString("cfr")));
			}

			//Take the message id from the body if present
			if (packetData.has("mid")) {
				smackMessage
				    .setStanzaId(packetData.getString("mid"));
			}

			if (packetData.has("cdr")) {
				boolean isNotification = true;
				try {
					isNotification =
					    Boolean.parseBoolean(packetData
					        .getString("cdrn"));
				} catch (JSONException exp) {
					isNotification = false;
				}

				//Create extension object
				SarRecvExtension sarExt =
				    new SarRecvExtension(
				        packetData.getString("mid"),
				        isNotification);
				smackMessage.addExtension(sarExt);
			}

			//Extract UUID from "from" field or "to" field
			//depending on where message is coming from
			uuid =
			    ProfileUtils.stripDomain(smackMessage.getFrom() != null ? smackMessage
			        .getFrom() : smackMessage.getTo());

			//Video call update
			if (this.isVideoCall() || packetData.has("PV")) {
				try {
					transferInfo = new CachedProfile(uuid, new ProfileUpdateIQ(packetData));
				} catch (Exception e) {
					Logger.logException(e);
				}
			}

			download = isPlainText() || packetData.has("MB");
		} catch (JSONException exp) {
			Logger.logException(exp);
			// A body that is not this app's JSON is dropped: null is returned
			recycle();
			return null;
		}
		return this;
	}

	public ChatMessage initOutgoingMessage(String remoteJid, String msgId,
	    String body, String[] msgIds, int msgType, long timestamp,
	    int endTimestamp, int fwdCount, String localUrl, boolean edited,
	    CachedProfile videoTransferInfo, CachedProfile remoteProfile,
	    int protocolVersion, JSONArray videoInfo, Double lat, Double lng) {

		Logger
		    .assertTrue(timestamp > 0,
		        "FIXME:: Message timestamp cannot be <= 0");
		transferInfo = videoTransferInfo;
		this.localUrl = localUrl;

		String mediaBody = null;
		if (body != null) {
			try {
				mediaBody = URLEncoder.encode(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Do nothing for now
			}
		}
		try {
			if (remoteProfile != null) {
				packetData = remoteProfile.getStore().getJson();
				packetData.put("PV", protocolVersion);
				if (videoInfo != null) {
					packetData.put("vi", videoInfo);
				}

			}
			else {
				packetData = new JSONObject();
			}
			packetData.put("MTS", String.valueOf(timestamp));
			if (endTimestamp > 0) {
				packetData.put("ETS", String.valueOf(endTimestamp));
			}

			if (msgType != 0) {
				packetData.put("MT", String.valueOf(msgType));
			}

			if (fwdCount != 0) {
				packetData.put("FO",
				    String.valueOf(fwdCount));
			}

			if (edited == true) {
				packetData.put("ME",
				    String.valueOf(1));
			}

			if (mediaBody != null) {
				packetData.put("MB", mediaBody);
			}

			if (lat != null && lng != null) {
				packetData.put("vlat", lat);
				packetData.put("vlng", lng);
			}
			//Check whether message contains read receipts
			if (msgIds != null) {
				JSONArray readReceiptIds = new JSONArray();
				for (int idx = 0; idx < msgIds.length; idx++) {
					readReceiptIds.put(msgIds[idx]);
				}
				packetData.put("RMS", readReceiptIds);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		Logger.logVerbose(" ChatMessage::  Custom body = " + packetData.toString());
		this.uuid = remoteJid;

		//Create smack message and add options to it
		smackMessage =
		    new Message(ProfileUtils.toJid(remoteJid), packetData.toString());

		if (msgId != null) {
			smackMessage.setStanzaId(msgId);
		}

		return this;
	}

	public ChatMessage initReadReceipt(String remoteJid, String[] msgIds) {
		Logger
		    .assertTrue(msgIds != null && msgIds.length > 0,
		        " FIXME:: API called with empty message ID list");

		//Get message receipts
		JSONArray readReceiptIds = new JSONArray();
		for (int idx = 0; idx < msgIds.length; idx++) {
			readReceiptIds.put(msgIds[idx]);
		}

		try {
			packetData = new JSONObject();
			packetData.put("RMS", readReceiptIds);
		} catch (Exception e) {
			//Do nothing as not going to have a valid exception
		}

		Logger.logVerbose(" ChatMessage::  Custom body = " + packetData.toString());
		this.uuid = remoteJid;

		//Create smack message and add options to it
		smackMessage =
		    new Message(ProfileUtils.toJid(remoteJid), packetData.toString());
		return this;
	}

	public String getBody() {
		Logger.assertTrue(smackMessage != null,
		    " ChatMessage:: FIXME:: Smack message cannot be NULL");
		String body = null;
		try {
			body = packetData.getString("MB");
		} catch (Exception e) {
			//Do nothing incase body cannot exist
		}

		return body;
	}

	public void setBody(String body) {
		try {
			packetData.put("MB", body);
		} catch (Exception e) {

		}
	}

	public int getEndTimestamp() {
		int endTimestamp = 0;
		try {
			endTimestamp = packetData.getInt("ETS");
		} catch (Exception e) {
			//Do nothing incase body cannot exist
		}
		return endTimestamp;
	}

	public Double getLatitude() {
		Double lat = null;
		try {
			lat = packetData.getDouble("vlat");
		} catch (Exception e) {
			//Do nothing incase body cannot exist
		}
		return lat;
	}

	public Double getLongitude() {
		Double lng = null;
		try {
			lng = packetData.getDouble("vlng");
		} catch (Exception e) {
			//Do nothing incase body cannot exist
		}
		return lng;
	}

	public long getTimestamp() {
		long timestamp = -1;
		try {
			timestamp = packetData.getLong("MTS");
		} catch (Exception exp) {
			Logger.logException(exp);
		}

		Logger.assertTrue(timestamp > 0,
		    "FIXME:: Timestamp is not properly initialized");
		return timestamp;
	}

	public int getForwardCount() {
		int fwdCount = 0;
		try {
			fwdCount = packetData.getInt("FO");
		} catch (Exception e) {
			// Do nothing
		}
		return fwdCount;
	}

	public String getRemoteUrl() {
		String remoteUrl = null;
		try {
			remoteUrl = packetData.getString("BU");
		} catch (Exception e) {

		}
		return remoteUrl;
	}

	// Return Message IDs for reading receipts
	public String[] getMessageIds() {
		String[] messagesIds = null;
		try {

			//Extract JSON array
			JSONArray data = packetData.getJSONArray("RMS");
			messagesIds = new String[data.length()];
			for (int idx = 0; idx < data.length(); idx++) {
				messagesIds[idx] = data.getString(idx);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		return messagesIds;
	}

	public Message getSmackMessage() {
		Logger.assertTrue(smackMessage != null,
		    " ChatMessage:: FIXME:: Smack message cannot be NULL");
		return smackMessage;
	}

	public String getRemoteJid() {
		Logger.assertTrue(smackMessage != null,
		    " ChatMessage:: FIXME:: Smack message cannot be NULL");
		return (smackMessage.getFrom() != null) ? smackMessage.getFrom()
		    : smackMessage.getTo();
	}

	public String getUuid() {
		return uuid;
	}

	public CachedProfile getTransferInfo() {
		return transferInfo;
	}

	public void checkValid() {
		if (smackMessage == null || smackMessage.getStanzaId() == null) {
			logState(" ChatMessage:: ");
			Logger
			    .assertTrue(false,
			        " ChatMessage:: FIXME:: Invalid message data");
		}
	}

	public String getStanzaId() {
		Logger.assertTrue(smackMessage != null,
		    " ChatMessage:: FIXME:: Smack message cannot be NULL");
		return smackMessage.getStanzaId();
	}

	public String getEncodedStanzaId() {
		String nativeIdEnc = null;
		Logger.assertTrue(smackMessage != null,
		    " ChatMessage:: FIXME:: Smack message cannot be NULL");
		try {
			nativeIdEnc = URLEncoder.encode(smackMessage.getStanzaId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.logException(e);
		}
		return nativeIdEnc;
	}

	//True in case media needs to be downloaded
	public boolean isDownload() {
		return download;
	}

	//Sets whether media needs to be downloaded
	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isPlainText() {
		return !isVideoCall() && !hasMessageIds();
	}

	public boolean hasMessageIds() {
		return packetData.has("RMS");
	}

	public boolean isEdited() {
		return packetData.has("ME");
	}

	public boolean isVideoCall() {
		return packetData.has("VCU");
	}

	public boolean isUnclassified() {
		return !isEdited() && !hasMessageIds() && !isVideoCall();
	}

	public boolean hasShortBody() {
		boolean shortBody = false;
		if (getMessageType() == 1) {
			int bodyLen = Integer.parseInt(getBody());
			if (bodyLen <= 3) {
				shortBody = true;
			}
		}
		return shortBody;
	}

	public JSONObject getPacketData() {
		return packetData;
	}

	public HashMap<String, String> toMap() {
		HashMap<String, String> data = new HashMap<String, String>();
		Iterator<String> iterator = packetData.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				data.put(key, String.valueOf(packetData.get(key)));
			} catch (JSONException exp) {
				Logger.logException(exp);
			}
		}
		return data;
	}

	public int getMessageType() {
		int type = 0;
		try {
			type = packetData.getInt("MT");
		} catch (Exception exp) {
			//Return default 
		}
		return type;
	}

	public int getProtocolVersion() {
		int protocolVersion = 0;
		try {
			protocolVersion = packetData.getInt("PV");
		} catch (Exception exp) {
			//Return default 
		}
		return protocolVersion;
	}

	public JSONArray getVideoInfo() {
		JSONArray videos = null;
		try {
			videos = new JSONArray(packetData.getString("vi"));
		} catch (Exception e) {
			// Do nothing
		}
		return videos;
	}

	public boolean isDeleteUpdate() {
		return packetData.has("delu");
	}

	public boolean isFollowUpdate() {
		return packetData.has("follu");
	}

	public boolean isTypeTwo() {
		return (getMessageType() == 2);
	}

	public boolean hasFriendRequest() {
		boolean friendRequest = false;
		try {
			if (packetData.has("SAXFR")) {
				int value = packetData.getInt("SAXFR");
				if (value != 0) {
					friendRequest = true;
				}
			}
		} catch (Exception e) {
			//JSON can fail incase string is present. Hence ignore this case
		}
		return friendRequest;
	}

	public boolean isTypeThree() {
		return (getMessageType() == 3);
	}

	//Returns true for message types 9, 10 and 11
	public boolean isMediaType() {
		boolean mediaType = false;
		int type = getMessageType();
		if (type == 9 || type == 10 || type == 11) {
			mediaType = true;
		}
		return mediaType;
	}

	//Sets unique transfer ID assigned by transfer service
	public void setTransferId(int tid) {
		this.transferId = tid;
	}

	//Returns unique transfer ID assigned by transfer service
	public int getTransferId() {
		return this.transferId;
	}

	//Sets the local URL
	public void setLocalUrl(String url) {
		this.localUrl = url;
	}

	//Returns the local URL
	public String getLocalUrl() {
		return this.localUrl;
	}

	//Sets transfer state based on file transfer status
	public void setTransferState(TransferState state) {
		this.transferState = state;
	}

	//Returns transfer state
	public TransferState getTransferState() {
		return this.transferState;
	}

	//Remote URL
	public void setRemoteUrl(String url) {
		String encUrl = null;
		try {
			if (url != null) {
				encUrl = URLEncoder.encode(url, "UTF-8");
			}

			if (encUrl != null) {
				packetData.put("BU", encUrl);
				//Rewrite the message body from the updated JSON data
				smackMessage.setBody(null);
				smackMessage.setBody(packetData.toString());
			}
		} catch (UnsupportedEncodingException e) {
			//Do nothing
		} catch (JSONException exp) {
			//Do nothing
		}
	}

	//Set transfer progress
	public void setProgress(double progress) {
		this.progress = progress;
	}

	//Get transfer progress
	public double getProgress() {
		return this.progress;
	}

	public void logState(String tag) {
		Logger.logError(tag + " Message instance = " + this);
		Logger.logInfo(tag + " isEdited = " + isEdited() + " Message type = "
		    + getMessageType() + " Body = " + getBody() + " Download = "
		    + isDownload() + " UUID = " + getUuid() + " Remote URL = " + getRemoteUrl()
		    + " Local URL = " + getLocalUrl() + " Transfer ID = " + getTransferId()
		    + " smackMessage = " + smackMessage + " packetData = " + packetData
		    + " Transfer state = " + getTransferState());
		Logger.logError(tag + " MTS = " + getTimestamp() + " Message ID = "
		    + getStanzaId());
	}
}
