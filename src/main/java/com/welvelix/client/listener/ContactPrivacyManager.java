/*
 * Tracks presence subscription requests and keeps two server-side XMPP privacy lists (a blocked
 * list and a friends list) for one Smack connection, and wraps profile data in a parcelable cache.
 * init must run first: it binds the privacy list manager and roster to the connection and
 * registers this object as an async presence listener, so processPacket passes subscribe and
 * unsubscribe requests to the callback. syncPrivacyList stores a reference to the caller's list in
 * blockList or friendsList, and addToBlockList later edits that same list and uploads it again.
 * startSync creates the VcnClient that updateProfile and pushProfile use until stopSync.
 * CachedProfile keeps profile fields as keys in a ProfileUpdateIQ, keeps image items serialized as
 * JSON under SAXPPXML, and round-trips both through a Parcel.
 */
package com.welvelix.client.listener;

import android.os.Parcel;
import android.os.Parcelable;

import com.util.AppHelper;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.sync.VcnClient;
import com.welvelix.util.ProfileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same instance is the presence listener and a fixed extension element whose XML never depends
 * on any field.
 */
public class ContactPrivacyManager implements StanzaListener, ExtensionElement {

    /**
     * processPacket calls this on Smack's async listener thread; the roster entry is whatever
     * roster.getEntry returns for the full sender, and the string is the sender with its domain
     * stripped.
     */
    public interface SubscriptionCallback {
        public void onSubscribeRequest(RosterEntry entry, String jid);
        public void onUnsubscribeRequest(RosterEntry entry, String jid);
    };

    /**
     * These three stay null until init, and detach skips its removals while they are null.
     */
    private Roster roster = null;
    private PrivacyListManager privacyListManager = null;
    private XMPPTCPConnection connection = null;

    private SubscriptionCallback callback = null;

    /**
     * These start as empty lists, but syncPrivacyList replaces them with the list object the
     * caller passed, so later edits here also change the caller's list.
     */
    private List<PrivacyItem> blockList = new Vector<PrivacyItem>();
    private List<PrivacyItem> friendsList = new Vector<PrivacyItem>();
    /**
     * Null until startSync and again after stopSync; updateProfile and pushProfile return false
     * while it is null.
     */
    private VcnClient sync = null;

    public ContactPrivacyManager(SubscriptionCallback callback) {
        this.callback = callback;
    }

    /**
     * The stanza filter passes only presence stanzas, which is why processPacket can cast every
     * packet to Presence without checking.
     */
    public void init(XMPPTCPConnection roster_conn, RosterListener rosterListener, RosterLoadedListener loadListener) {
        this.connection = roster_conn;

        /* PrivacyList management. */
        privacyListManager = PrivacyListManager.getInstanceFor(connection);

        /* Roster listeners and presence subscription requests. */
        roster = Roster.getInstanceFor(connection);
        roster.addRosterListener(rosterListener);
        roster.addRosterLoadedListener(loadListener);
        connection.addAsyncStanzaListener(this, StanzaTypeFilter.PRESENCE);
    }

    /**
     * Removes only the listener instances passed here, so they must be the same objects given to
     * init; the fields and any sync session are left in place.
     */
    public void detach(RosterListener rosterListener, RosterLoadedListener loadListener) {
        if(connection != null) {
            connection.removeAsyncStanzaListener(this);
        }
        if(roster != null) {
            roster.removeRosterListener(rosterListener);
            roster.removeRosterLoadedListener(loadListener);
        }
    }

    /**
     * Returns whatever sendRequestFrom reports, or false when startSync has not been called.
     */
    public boolean updateProfile(String jid, CachedProfile profile) {
        if(sync != null) {
            return sync.sendRequestFrom(jid, profile);
        }

        return false;
    }

    /**
     * Returns true for every exception except an XMPP error whose condition is item_not_found; for
     * example, a not-connected error gives true, while the server reporting that the list does not
     * exist gives false.
     */
    private boolean shouldRetry(Exception e) {
        return (!(e instanceof XMPPException.XMPPErrorException)) ||
                (((XMPPException.XMPPErrorException)e).getXMPPError().getCondition() != XMPPError.Condition.item_not_found);
    }

    /**
     * Returns true when the caller should try again later. With force false and updateServerCopy
     * false nothing is sent and the result is false; with updateServerCopy true the local items
     * are uploaded; with force true the server copy is fetched and updateServerCopy only matters
     * when the manager is null. The list is stored in blockList or friendsList even when the
     * server call failed.
     */
    public boolean syncPrivacyList(List<PrivacyItem> privacyItems, boolean isFriendList, boolean updateServerCopy, boolean force) {
        // Without a privacy list manager the pending update is reported back as needing a retry.
        boolean retry = updateServerCopy;
        if(privacyListManager != null) {
            // These names must match the ones updatePrivacyEntry uses, or the two methods would
            // edit different server lists.
            String listName = isFriendList ? "FriendsList" : "BlockedList";

            if(!force) {
                if(updateServerCopy) {
                    try {
                        privacyListManager.updatePrivacyList(listName, privacyItems);
                        if(!isFriendList) {
                            // Only the blocked list is made the default list, which is the list
                            // the server applies when the session has no active list.
                            privacyListManager.setDefaultListName("BlockedList");
                        }
                        retry = false;
                    } catch (SmackException | XMPPException e) {
                        Logger.logException(e);
                        retry = shouldRetry(e);
                    }
                }
            } else {
                try {
                    // If the server has no such list, this throws item_not_found, shouldRetry
                    // returns false, and privacyItems keep their old contents.
                    List<PrivacyItem> serverItems = privacyListManager.getPrivacyList(listName).getItems();
                    // The list is cleared and refilled in place, not replaced, so any other holder
                    // of this same list object also sees the server contents.
                    privacyItems.clear();
                    privacyItems.addAll(serverItems);
                    retry = false;
                } catch (SmackException | XMPPException e) {
                    Logger.logException(e);
                    retry = shouldRetry(e);
                }
            }

            // Runs whether the server call succeeded or failed, so later entry edits always work
            // on the list passed in here.
            if(isFriendList) {
                friendsList = privacyItems;
            } else {
                blockList = privacyItems;
            }

        }

        return retry;
    }

    /**
     * Uses the connection set by init; called before init it passes a null connection.
     */
    public void startSync(String userId) {
        sync = VcnClient.create(connection);
    }

    /**
     * Clears the field even when no session existed, so a second call does nothing.
     */
    public void stopSync() {
        if(sync != null) {
            sync.unregister();
        }

        sync = null;
    }

    /**
     * Sends through the current sync session; false when there is none.
     */
    public boolean pushProfile(CachedProfile profile) {
        return (sync != null ? sync.sendRequest(profile) : false);
    }

    /* 02 -> IQ failure and retry
     * 01 -> No change needed
     * 00 -> Success
     */
    public int addToBlockList(String jid, boolean add) {
        // Works on whichever list the last syncPrivacyList stored for the blocked list, or on the
        // initial empty list if that never ran.
        Logger.assertTrue(blockList != null, "FIXME:: Block list NULL??");
        return updatePrivacyEntry(jid, blockList, false, add);
    }

    // 02 -> IQ failure and retry
    // 01 -> No change needed
    // 00 -> Success
    private int updatePrivacyEntry(String jid, List<PrivacyItem> privList, boolean isFriend, boolean add) {
        // The JID is normalized first so it compares equal to the values stored in list items.
        jid = ProfileUtils.toJid(jid);
        boolean found = false;
        if(privList != null) {
            // Stops at the first match; removing at index i and breaking right away means the
            // shifted indices are never read.
            for(int i = 0; i < privList.size(); i++) {
                PrivacyItem item = privList.get(i);
                if(item.getValue().equals(jid)) {
                    if(!add) {
                        privList.remove(i);
                    }
                    found = true;
                    break;
                }
            }
        }

        // If privacy list already contains the JID and we need to add.
        // OR, Privacy list doesn't contain it, and we need to remove.
        // No-Op.
        int result = 0;
        if(found && add || !found && !add) {
            result = 1;
        } else {
            /* Found and remove OR !Found and add. */
            if(add) {
                // Add new entry.
                PrivacyItem newPrivacyItem = null;
                {
                    // The new order is one above the last item's order, for example 8 after a last
                    // item of order 7, and 1 for an empty list; this keeps orders unique only
                    // while the last item holds the highest order.
                    int last = privList.size() - 1;
                    long listOrder = 1;
                    if(last >= 0) {
                        PrivacyItem lastItem = privList.get(last);
                        listOrder = 1 + lastItem.getOrder();
                    }
                    // The allow flag equals isFriend, so blocked-list entries deny and
                    // friends-list entries allow.
                    newPrivacyItem = new PrivacyItem(PrivacyItem.Type.jid, jid,  isFriend, listOrder);
                }

                // Under XEP-0016 an item with no stanza filters applies to every stanza type, so a
                // blocked entry blocks everything, while a friends entry names all four types.
                newPrivacyItem.setFilterIQ(isFriend);
                newPrivacyItem.setFilterMessage(isFriend);
                newPrivacyItem.setFilterPresenceIn(isFriend);
                newPrivacyItem.setFilterPresenceOut(isFriend);

                // The local list is changed before the upload, so after a failed upload the list
                // still holds the change and the next successful upload carries it.
                privList.add(newPrivacyItem);
            }

            // result is still 0 here, so a successful upload returns 0.
            try {
                // With no privacy list manager nothing is sent, and control falls through to
                // return 2.
                if(privacyListManager != null) {
                    String listName = isFriend ? "FriendsList" : "BlockedList";
                    privacyListManager.updatePrivacyList(listName, privList);
                    Logger.logInfo("UserProfileManagement:: Successfully set List = " + listName);
                    if(!isFriend) {
                        privacyListManager.setDefaultListName("BlockedList");
                    }
                    return result;
                }
            } catch(SmackException | XMPPException e) {
                Logger.logException(e);
                // An item_not_found error returns 0 with no upload done; every other error falls
                // through to 2 so the caller retries.
                if(!shouldRetry(e)) {
                    return result;
                }
            }

            result = 2;
        }

        return result;
    }


    /**
     * Together these give the fixed element <x xmlns='vcard-temp:x:update'><photo/></x>, the
     * XEP-0153 update element with an empty photo child and no hash.
     */
    @Override
    public String getNamespace() {
        return "vcard-temp:x:update";
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public CharSequence toXML() {
        return new StringBuilder("<" + getElementName() + " xmlns='" + getNamespace() + "'>")
                .append("<photo/>").append("</" + getElementName() + ">").toString();
    }

    /**
     * Every other presence type, such as available or subscribed, is ignored; the callback given
     * to the constructor must be non-null before a subscribe or unsubscribe arrives.
     */
    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        Presence presence = (Presence) packet;
        switch (presence.getType()) {
            case subscribe:
                callback.onSubscribeRequest(roster.getEntry(packet.getFrom()),
                        ProfileUtils.stripDomain(packet.getFrom()));
                break;
            case unsubscribe:
                callback.onUnsubscribeRequest(roster.getEntry(packet.getFrom()),
                        ProfileUtils.stripDomain(packet.getFrom()));
                break;
            default:
                break;
        }
    }

    /**
     * Both Parcelable and the constructors build the profile around the store, and every field
     * getter reads it back by key.
     */
    public static class CachedProfile implements Parcelable {

        /**
         * Most getters parse store.getString results with Integer.parseInt or Long.parseLong, so
         * numbers put here must come back from getString as decimal text.
         */
        private ProfileUpdateIQ store = null;
        private Vector<TransferItem> imItems = new Vector<TransferItem>();
        private String userId = null;
        private boolean cached = false;
        /**
         * Bit mask read by isFullyEnabled; it is set only by update and the Parcel constructor.
         */
        private int flags = 0;
        private boolean hidden = false;
        private long lastSyncTime = 0;

        /**
         * The store starts empty, so the getters that assert a key is present fail their
         * assertions until populate or setValue fills it, and getPrivacyFlags reports 0xff.
         */
        public CachedProfile() {
            store = new ProfileUpdateIQ();
        }

        /**
         * The existing SAXPPXML value is read in the legacy format, a JSON array of strings. With
         * src null the store stays null, and every store-backed method needs a non-null store.
         */
        public CachedProfile(String userId, ProfileUpdateIQ src) {
            this.userId = userId;
            this.store = src;
            if(this.store != null) {
                final String xml = this.store.getString("SAXPPXML");
                parseItems(imItems, xml, true);
            }
        }

        /**
         * Swaps in a fresh empty store, so all earlier field values are lost while imItems is
         * kept; it returns this for chaining.
         */
        public CachedProfile update(String userId, boolean cached, int flags,
                                    boolean hidden, long lastSyncTime) {
            this.userId = userId;
            this.store = new ProfileUpdateIQ();

            this.cached = cached;
            this.flags = flags;
            this.hidden = hidden;
            this.lastSyncTime = lastSyncTime;

            return this;
        }

        /**
         * Builds a fresh store from the arguments and keeps a reference to the given item vector.
         * SAXPPXML is written in the local IMI object format, and is absent when there are no
         * items.
         */
        public CachedProfile populate(String userId, String firstName, String lastName, String email,
                                      String organization, String workExperience, String education, String gender,
                                      String birthday, String rel, String userLink, String aboutMe, boolean privateMode,
                                      boolean verified, boolean hideLastName, boolean hideOrganization,
                                      int ageStart, int ageDelta, long ts, Vector<TransferItem> imItems) {
            this.userId = userId;
            this.store = new ProfileUpdateIQ();

            this.store.put("SAXFN", firstName);
            this.store.put("SAXLN", lastName);
            this.store.put("SAXEID", email);
            this.store.put("SAXORG", organization);
            this.store.put("SAXWEX", workExperience);
            this.store.put("SAXED", education);
            this.store.put("SAXGE", gender);
            this.store.put("SAXBD", birthday);
            this.store.put("SAXREL", rel);
            this.store.put("SAXUL", userLink);
            this.store.put("SAXVU", verified ? 1 : 0);
            // Bit 1 hides the last name, bit 2 the organisation; both give 3. getPrivacyFlags reports
            // 0xff when the key is absent.
            this.store.put("SAXHS", (hideLastName ? 1 : 0) |
                    (hideOrganization ? 2 : 0));


            this.store.put("SAXAME", aboutMe);
            this.store.put("SAXAS", ageStart);
            this.store.put("SAXAD", ageDelta);
            this.store.put("SAXCTS", ts);

            setValue("SAXPM", (privateMode ? 1 : 0));

            this.imItems = imItems;
            String jsonItems = toJsonString(false);
            if(jsonItems != null) {
                this.store.put("SAXPPXML", jsonItems);
            }

            return this;
        }

        /**
         * Returns null when there are no items or serialization fails. With serverCopy true it
         * gives a JSON array of remote URLs only, skipping items without one, so an item with
         * remote URL a and one with none give ["a"]. Otherwise it gives {"IMI":[...]} with
         * URL-encoded AU, ALU and ARU strings and the numeric AI index.
         */
        public String toJsonString(boolean serverCopy) {
            String jsonString = null;
            if (imItems != null && imItems.size() > 0) {
                try {
                    if (serverCopy) {
                        JSONArray imArray = new JSONArray();
                        for (TransferItem item : imItems) {
                            if (item.getRemoteUrl() != null) {
                                imArray.put(item.getRemoteUrl());
                            }
                        }

                        jsonString = imArray.toString();
                    } else {
                        JSONObject finalObject = new JSONObject();
                        JSONArray imArray = new JSONArray();
                        for (TransferItem item : imItems) {
                            Logger.assertTrue(item != null, "FIXME:: Invalid inputs provided");
                            JSONObject newObject = null;
                            {
                                {
                                    // newObject is always created here, so every item adds an
                                    // object with at least AI, and the later null checks on it
                                    // find it set.
                                    newObject = new JSONObject();
                                }

                                if (item.getLabel() != null) {
                                    // Each string is URL-encoded, and parseItems decodes the same
                                    // keys when it reads the IMI format.
                                    newObject.put("AU", URLEncoder.encode(item.getLabel(), "UTF-8"));
                                }

                                if (item.getLocalPath() != null) {
                                    newObject.put("ALU", URLEncoder.encode(item.getLocalPath(), "UTF-8"));
                                }

                                newObject.put("AI", item.getIndex());
                            }

                            if (item.getRemoteUrl() != null) {
                                if (newObject == null) {
                                    newObject = new JSONObject();
                                }

                                newObject.put("ARU", URLEncoder.encode(item.getRemoteUrl(), "UTF-8"));
                            }

                            if (newObject != null) {
                                imArray.put(newObject);
                            }
                        }

                        finalObject.put("IMI", imArray);
                        jsonString = finalObject.toString();
                    }
                } catch(JSONException | UnsupportedEncodingException e) {
                    Logger.logException(e);
                }
            }

            Logger.logVerbose("serverCopy:: " + serverCopy + " jsonString = " + jsonString);
            return jsonString;
        }

        /**
         * URL-encodes, in place, the text fields that an incoming profile (ProfileUpdateIQ(JSONObject))
         * decodes: SAXFN, SAXLN, SAXEID, SAXORG, SAXWEX, SAXED, SAXGE, SAXBD, SAXREL, SAXUL, SAXAME.
         */
        public void encodeFields() {
            // Encoding is not idempotent: a second call encodes again, so "a b" becomes "a+b" and
            // then "a%2Bb".
            final String[] keys = {"SAXFN", "SAXLN", "SAXEID", "SAXORG", "SAXWEX", "SAXED", "SAXGE",
                    "SAXBD", "SAXREL", "SAXUL", "SAXAME"};
            for (String key : keys) {
                final String value = store.getString(key);
                if (value != null) {
                    try {
                        store.put(key, URLEncoder.encode(value, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Logger.logException(e);
                    }
                }
            }
        }

        /**
         * Replaces SAXPPXML with the remote-URL array; with no items it keeps the old value, and
         * with items but no remote URLs it writes "[]".
         */
        public void refreshPpXml() {
            final String jsonString = toJsonString(true);
            if(jsonString != null) {
                store.put("SAXPPXML", jsonString);
            }
        }

        public Object getValue(String key) {
            return store.get(key);
        }

        public String getString(String key) {
            return store.getString(key);
        }

        public void setValue(String key, Object value) {
            store.put(key, value);
        }

        /**
         * A null value changes nothing. Parsed items are appended to the current imItems without
         * clearing them, and only the IMI object format is read.
         */
        public void setPpXml(String ppXml, boolean updateItems) {
            if(ppXml != null) {
                setValue("SAXPPXML", ppXml);
                if(updateItems) {
                    parseItems(imItems, ppXml, false);
                }
            }
        }

        /**
         * With a non-null vector it appends every parsed item and returns null; with a null vector
         * it returns the first item built and stops. The legacy format is an array of strings; the
         * other is an object whose IMI array holds items. Malformed JSON is logged and gives null,
         * and items added before the error stay in the vector.
         */
        public static TransferItem parseItems(Vector<TransferItem> items, final String jsonObject, boolean legacyFormat) {
            if(jsonObject != null) {
                try {
                    TransferItem singleItem = null;
                    if(legacyFormat) {
                        JSONArray arrayObject = new JSONArray(jsonObject);
                        for(int i = 0; i < arrayObject.length(); i++) {
                            String remoteUrl = arrayObject.getString(i);
                            // Each legacy entry is used as the remote URL. An integer entry is
                            // also used as the index, and any other entry gets index -1.
                            int legacyIndex = -1;
                            try {
                                // For example, the legacy entry "5" gives remote URL "5" with
                                // index 5, while any non-numeric string keeps index -1.
                                legacyIndex = Integer.parseInt(remoteUrl);
                            } catch (NumberFormatException e) {
                                // Not an integer, so the index stays -1.
                            }
                            singleItem = new TransferItem(null, null, remoteUrl, legacyIndex);
                            if(items != null) {
                                items.add(singleItem);
                            } else {
                                break;
                            }
                        }
                    } else {
                        // A missing IMI key throws JSONException before any item is added.
                        JSONObject parentObject = new JSONObject(jsonObject);
                        JSONArray array = parentObject.getJSONArray("IMI");
                        for (int i = 0; i < array.length(); i++) {
                            // Get the JSONObject
                            JSONObject jsonObj = array.getJSONObject(i);
                            // Get the IMI & add it to the object
                            String label = null;
                            String localPath = null;
                            String remotePath = null;
                            int index = -1;
                            if (jsonObj.has("AU")) {
                                // The IOException catch covers UnsupportedEncodingException from
                                // these decode calls.
                                label = URLDecoder.decode(jsonObj.getString("AU"), "UTF-8");
                            }

                            if (jsonObj.has("ALU")) {
                                localPath = URLDecoder.decode(jsonObj.getString("ALU"), "UTF-8");
                            }

                            if (jsonObj.has("ARU")) {
                                remotePath = URLDecoder.decode(jsonObj.getString("ARU"), "UTF-8");
                            }

                            if (jsonObj.has("AI")) {
                                index = jsonObj.getInt("AI");
                            }

                            // An entry with only AI, or with no keys, adds no item.
                            if (label != null || localPath != null || remotePath != null) {
                                singleItem = new TransferItem(label, localPath, remotePath, index);
                                if (items != null) {
                                    items.add(singleItem);
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                    if(items == null) {
                        return singleItem;
                    }
                } catch(IOException | JSONException e) {
                    Logger.logException(e);
                }
            }

            return null;
        }

        public String getPpXml() {
            return store.getString("SAXPPXML");
        }

        public String getGender() {
            final String gender = store.getString("SAXGE");
            Logger.assertTrue(gender != null, "FIXME:: Gender absent??");
            return gender;
        }

        public int getAge() {
            final String age = store.getString("SAXBD");
            Logger.assertTrue(age != null, "FIXME:: Age absent??");
            // The age is computed from the stored birthday string, so it depends on the date at
            // call time.
            return ProfileUtils.ageFromBirthDate(age);
        }

        public String getRelationship() {
            return store.getString("SAXREL");
        }

        /**
         * Returns null when the key is absent and otherwise compares the text with "1";
         * writeToParcel unboxes this, so parceling needs the key present.
         */
        public Boolean isVerified() {
            final String verified = store.getString("SAXVU");
            Logger.assertTrue(verified != null, "FIXME:: verified absent??");
            return (verified != null ? verified.equals("1") : null);
        }

        public String getFormattedEducation() {
            return AppHelper.formatSchoolYear(store.getString("SAXED"));
        }

        public boolean isCached() {
            return cached;
        }

        public String getEducation() {
            return store.getString("SAXED");
        }

        /**
         * This and getAgeDelta and getCacheTimestamp throw NumberFormatException when the key is
         * absent or not numeric.
         */
        public int getAgeStart() {
            final String ageStart = store.getString("SAXAS");
            Logger.assertTrue(ageStart != null, "FIXME:: Invalid Age start parameter");
            return Integer.parseInt(ageStart);
        }

        public int getAgeDelta() {
            final String ageDelta = store.getString("SAXAD");
            Logger.assertTrue(ageDelta != null, "FIXME:: Invalid Age Delta parameter");
            return Integer.parseInt(ageDelta);
        }

        public long getCacheTimestamp() {
            final String cacheTs = store.getString("SAXCTS");
            Logger.assertTrue(cacheTs != null, "FIXME:: Invalid Cache timestamp");
            return Long.parseLong(cacheTs);
        }

        public String getFirstName() {
            final String firstName = store.getString("SAXFN");
            Logger.assertTrue(firstName != null, "FIXME:: Invalid First Name");
            return firstName;
        }

        public String getLastName() {
            final String lastName = store.getString("SAXLN");
            Logger.assertTrue(lastName != null, "FIXME:: Invalid Last Name");
            return lastName;
        }

        public String getWorkExperience() {
            return store.getString("SAXWEX");
        }

        public String getBirthday() {
            final String birthday = store.getString("SAXBD");
            Logger.assertTrue(birthday != null, "FIXME:: Invalid birthday");
            return birthday;
        }

        /**
         * An absent key reads as false, and any nonzero number as true.
         */
        public boolean isPrivateMode() {
            final String privateMode = getString("SAXPM");
            return privateMode != null && (Integer.parseInt(privateMode) != 0);
        }

        public void setPrivateMode(boolean privacyMode) {
            setValue("SAXPM", (privacyMode ? 1 : 0));
        }

        /**
         * True only when bits 1 and 2 are both set, so flags 7 gives true and 5 gives false.
         */
        public boolean isFullyEnabled() {
            return (flags & 3) == 3;
        }

        public int getPrivacyFlags() {
            final String privacyFlags = store.getString("SAXHS");
            // 0xff reads as every bit set, so a profile with no stored value reports both the
            // last-name and organisation bits as set.
            return (privacyFlags != null ? Integer.parseInt(privacyFlags) : 0xff);
        }

        public String getAboutMe() {
            return store.getString("SAXAME");
        }

        public String getEmail() {
            return store.getString("SAXEID");
        }

        public String getOrganization() {
            return store.getString("SAXORG");
        }

        public String getUserLink() {
            return store.getString("SAXUL");
        }

        public int getFlags() {
            return flags;
        }

        public Vector<TransferItem> getImItems() {
            return imItems;
        }

        public String getUserId() {
            return userId;
        }

        public long getLastSyncTime() {
            return lastSyncTime;
        }

        public void setLastSyncTime(long ts) {
            lastSyncTime = ts;
        }

        public ProfileUpdateIQ getStore() {
            return store;
        }

        /**
         * With both names present it gives "First Last", or "Last First" when preferLastName is
         * true; with one name, that name; with neither, userId.
         */
        public String getDisplayName(boolean preferLastName) {
            String displayName = store.getString("SAXFN");
            final String lastName = store.getString("SAXLN");
            if(lastName == null) {
                if(displayName == null) {
                    displayName = userId;
                }
            } else if(displayName == null) {
                displayName = lastName;
            } else if(preferLastName) {
                displayName = lastName + " " + displayName;
            } else {
                displayName = displayName + " " + lastName;
            }

            return displayName;
        }

        public void touchCacheTimestamp() {
            // Stores epoch milliseconds as a long, which getCacheTimestamp parses back with
            // Long.parseLong.
            store.put("SAXCTS", System.currentTimeMillis());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the Parcel constructor read for read. The getters called here
         * need their keys present (age start, age delta, cache timestamp, verified and so on), so
         * the profile should be populated first; the flags parameter is not written, this.flags
         * is.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(this.flags);
            out.writeInt(getPrivacyFlags());
            out.writeInt(getAgeStart());
            out.writeInt(getAgeDelta());
            out.writeLong(getCacheTimestamp());

            out.writeByte((byte)(cached ? 1 : 0));
            out.writeByte((byte)(hidden ? 1 : 0));
            out.writeByte((byte)(isVerified() ? 1 : 0));
            out.writeByte((byte)(isPrivateMode() ? 1 : 0));

            out.writeLong(lastSyncTime);

            out.writeString(userId);
            out.writeString(getFirstName());
            out.writeString(getLastName());
            out.writeString(getEmail());
            out.writeString(getOrganization());
            out.writeString(getWorkExperience());
            out.writeString(getEducation());
            out.writeString(getGender());
            out.writeString(getBirthday());
            out.writeString(getRelationship());
            out.writeString(getUserLink());
            out.writeString(getAboutMe());

            // The Parcel constructor reads this back with setPpXml, which parses it in the IMI
            // object format to rebuild imItems.
            out.writeString(getPpXml());
        }

        /**
         * Numbers go back into the store as ints and longs and the two boolean keys as 0 or 1, and
         * imItems is rebuilt from the last string.
         */
        protected CachedProfile(Parcel in) {
            store = new ProfileUpdateIQ();
            flags = in.readInt();
            setValue("SAXHS", in.readInt());
            setValue("SAXAS", in.readInt());
            setValue("SAXAD", in.readInt());
            setValue("SAXCTS", in.readLong());

            // Any nonzero byte reads as true, which matches the 1 or 0 writeToParcel writes.
            cached = (in.readByte() != 0);
            hidden = (in.readByte() != 0);

            setValue("SAXVU", (in.readByte() != 0 ? 1 : 0));
            setValue("SAXPM", (in.readByte() != 0 ? 1 : 0));

            lastSyncTime = in.readLong();

            userId = in.readString();
            setValue("SAXFN", in.readString());
            setValue("SAXLN", in.readString());
            setValue("SAXEID", in.readString());
            setValue("SAXORG", in.readString());
            setValue("SAXWEX", in.readString());
            setValue("SAXED", in.readString());
            setValue("SAXGE", in.readString());
            setValue("SAXBD", in.readString());
            setValue("SAXREL", in.readString());
            setValue("SAXUL", in.readString());
            setValue("SAXAME", in.readString());

            setPpXml(in.readString(), true);
        }

        /**
         * Android uses this creator to rebuild profiles and arrays of profiles from a Parcel.
         */
        public static final Creator<CachedProfile> CREATOR = new Creator<CachedProfile>() {
            @Override
            public CachedProfile createFromParcel(Parcel in) {
                return new CachedProfile(in);
            }

            @Override
            public CachedProfile[] newArray(int size) {
                return new CachedProfile[size];
            }
        };
    }
}
