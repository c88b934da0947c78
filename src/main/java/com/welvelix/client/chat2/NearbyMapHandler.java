/*
 * Adds nearby-map location requests and nearby-user list handling to the XMPP connection. Callers
 * on any thread build a NearbyUsersIQ set request, wrap it in a reply Message aimed at their own
 * Handler, and post it to the backend Handler; the backend sends the stanza and posts back a
 * success flag. Server responses arrive through the async stanza listener and are posted again as
 * code 304, so pendingMessageId, packetIndex, pendingPackets, currentList and the flags are only
 * changed on the backend thread. Paged responses to the current request are rebuilt in page order
 * into currentList, and unpaged updates change that list in place or are broadcast one user at a
 * time. requestNearbyList hands the gathered list to the caller and lets go of it.
 */
package com.welvelix.client.chat2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map.Entry;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;

import com.talmetec.Analytics;
import com.welvelix.client.iq.NearbyUsersIQ;
import com.welvelix.client.iq.NearbyUsersIQProvider;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;
import com.welvelix.location.GeoPoint;
import com.welvelix.location.LocationsInfo;

abstract public class NearbyMapHandler extends AbstractXmppConnection
{
	private final double earthRadiusKm = 6371;
	private final double maxDistanceKm = 100;
	
	/**
	 * Users gathered from the current request's pages, keyed by JID. It is null after a hand-off
	 * in case 306; entries that are replaced or dropped are recycled.
	 */
	private HashMap<String,LocationsInfo> currentList = null;
	/**
	 * Stanza id of the latest location request; only paged responses whose cmid matches it are
	 * kept.
	 */
	private String pendingMessageId = null;
	/**
	 * Index of the next page that may be merged; pages must be merged in order starting from 0.
	 */
	private int packetIndex = 0;
	/**
	 * Pages that arrived before the pages in front of them, keyed by page index, until packetIndex
	 * reaches them.
	 */
	HashMap<Integer,NearbyUsersIQ> pendingPackets = new HashMap<Integer, NearbyUsersIQ>();
	/**
	 * Cleared by each hand-off (306) and set true again when page 0 is merged.
	 */
	private boolean haveToNotifyFreshList = true;
	private boolean listRefreshed = false;
	/**
	 * Nothing in this class sets it back to false, so the user count is logged at most once for
	 * each instance.
	 */
	private boolean statsSent = false;
	/**
	 * Stops a second UI broadcast for the same request; a new location send or a hand-off clears
	 * it.
	 */
	private boolean listSent = false;
	
	private StanzaListener stanzaFilter = new StanzaListener()
	{
		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException
		{
			// Runs on Smack's listener thread, so the packet is only posted to the backend thread,
			// where all list state is kept.
			if (packet instanceof NearbyUsersIQ)
				backendHandler.sendMessage(backendHandler.obtainMessage(304, packet));
			else 
				Logger.assertTrue(false, "FIXME:: Stanza IQ filter not working correctly");
		}
	};
	
	protected NearbyMapHandler(Context context, Looper backendLooper, XmppServiceCallback callback)
	{
		super(context, backendLooper, callback);
	}
	
	/**
	 * Used to set random Location. 
	 * 
	 * @param realLat REAL Latitude in degrees
	 * @param realLng REAL Longitude in degrees
	 * 
	 * @param randomLat RANDOM Latitude in degrees
	 * @param randomLng RANDOM Longitude in degrees
	 * @param virtualLat VIRTUAL Latitude in degrees.
	 * @param virtualLng VIRTUAL Longitude in degrees.
	 *
	 */
	public void setRandomLocation(String originalMessageId, Double realLat, Double realLng, Double randomLat, Double randomLng, Double virtualLat, Double virtualLng, boolean isMockState, Handler notify)
	{
		// The virtual location is written to preferences before the send is attempted, so it is
		// saved even if the backend later reports failure.
		Logger.assertTrue(randomLat != null && randomLng != null, "FIXME:: Random location specified are NULL");
		saveVirtualLocation(virtualLat, virtualLng);
		HashMap<String,LocationsInfo> userList = new HashMap<String, LocationsInfo>();
		LocationsInfo locationInfo = LocationsInfo.createFromDegrees(getUsername(), realLat, realLng, randomLat, randomLng, virtualLat, virtualLng, null, null, null,  null, 0, isMockState, false, null, null, null, null, null, null, 0, -1, -1, null, null, null, null, null, 0L);
		userList.put(getUsername(), locationInfo);
		NearbyUsersIQ nearbyUsersIQ = new NearbyUsersIQ(userList, ProfileUtils.toJid(getUsername()), "xmpp.example", IQ.Type.set, -1, null, null, originalMessageId, false);
		// The reply Message carries the IQ for now; the backend replaces obj with a Boolean result
		// and sends the same Message back to notify.
		Message realMessage = notify.obtainMessage(301, nearbyUsersIQ);
		backendHandler.sendMessage(backendHandler.obtainMessage(301, realMessage));
	}
	
	/**
	 * Used to set virtual Location. 
	 *
	 *
	 * @param virtualLat VIRTUAL Latitude in degrees
	 * @param virtualLng VIRTUAL Longitude in degrees
	 *
	 */
	public void setVirtualLocation(String originalMessageId, Double virtualLat, Double virtualLng, boolean isMockState, Handler notify)
	{
		Logger.assertTrue(virtualLat != null && virtualLng != null, "FIXME:: Virtual location specified are NULL");
		saveVirtualLocation(virtualLat, virtualLng);
		HashMap<String,LocationsInfo> userList = new HashMap<String, LocationsInfo>();
		LocationsInfo locationInfo = LocationsInfo.createFromDegrees(getUsername(), null, null, null, null, virtualLat, virtualLng, null, null, null, null, 0, isMockState, false, null, null, null, null, null, null, 0, -1, -1, null, null, null, null, null, 0L);
		userList.put(getUsername(), locationInfo);
		NearbyUsersIQ nearbyUsersIQ = new NearbyUsersIQ(userList, ProfileUtils.toJid(getUsername()), "xmpp.example", IQ.Type.set, -1, null, null, originalMessageId, false);
		Message realMessage = notify.obtainMessage(302, nearbyUsersIQ);
		backendHandler.sendMessage(backendHandler.obtainMessage(302, realMessage));
	}
	
	/**
	 * Used to set panned Location. 
	 *
	 * @param pannedVirtualLat Panned VIRTUAL Latitude in degrees
	 * @param pannedVirtualLng Panned VIRTUAL Longitude in degrees 
	 *
	 */
	public void panLocation(String originalMessageId, Double pannedVirtualLat, Double pannedVirtualLng, boolean isMockState, Handler notify)
	{
		Logger.assertTrue(pannedVirtualLat != null && pannedVirtualLng != null, "FIXME:: Panned location specified are NULL");
		HashMap<String,LocationsInfo> userList = new HashMap<String, LocationsInfo>();
		LocationsInfo locationInfo = LocationsInfo.createFromDegrees(getUsername(), null, null, null, null, null, null, null, null, pannedVirtualLat, pannedVirtualLng,  0, isMockState, false, null, null, null, null, null, null, 0, -1, -1, null, null, null, null, null, 0L);
		userList.put(getUsername(), locationInfo);
		NearbyUsersIQ nearbyUsersIQ = new NearbyUsersIQ(userList, ProfileUtils.toJid(getUsername()), "xmpp.example", IQ.Type.set, -1, null, null, originalMessageId, false);
		Message realMessage = notify.obtainMessage(303, nearbyUsersIQ);
		backendHandler.sendMessage(backendHandler.obtainMessage(303, realMessage));
	}
	
	/**
	 * Used to hand the current nearby users list to the given handler
	 */
	public void requestNearbyList(int requestTime, Handler notify)
	{
		// The reply Message is handed to the backend, which fills it in and sends it back to
		// notify in case 306.
		Message message = notify.obtainMessage(306);
		message.arg1 = requestTime;
		backendHandler.sendMessage(backendHandler.obtainMessage(306, message));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch(msg.what)
		{
			// real, virtual and panned location requests
			case 301:
			case 302:		
			case 303:
			{
				// The reply Message built by the caller; its target is the caller's Handler.
				Message realMessage = (Message) msg.obj;
				boolean success = false;

				// Mark the map as logged in again before sending the location.
				if (UserPrefs.getBooleanPreference(context, "preference_user_map_logged_out", true))
				{
					UserPrefs.setBooleanPreference(context, "preference_user_map_logged_out", false);
					Analytics.logMapLogin(context, true);
				}
				
				
				// When not logged in, nothing is sent and the caller gets success = false.
				if (isLoggedIn())
				{
					scheduleSyncAlarm(getUsername(), ServiceActions.ACTION_SD_LOGOUT, 259200000L);
					NearbyUsersIQ iq = (NearbyUsersIQ) realMessage.obj;
	
					try
					{
						connection.sendStanza(iq);
						// A new request starts over: the new stanza id, page index 0 and an empty,
						// recycled page buffer make pages from older requests count as stale.
						pendingMessageId = iq.getStanzaId();
						packetIndex = 0;
						
						for (NearbyUsersIQ paket: pendingPackets.values())
							LocationsInfo.recycleAll(paket.getNearbyUsers());
						
						pendingPackets.clear();
						listSent = false;
						success = true;
					}
					catch (SmackException e)
					{
						Logger.logException(e);
					}
				}
				

				// obj becomes a Boolean and arg1 the original request code (301, 302 or 303), so
				// one caller Handler can tell which request finished.
				realMessage.obj = success;
				realMessage.arg1 = realMessage.what;

				realMessage.getTarget().sendMessage(realMessage);					
				break;
			}
			
			// nearby users packet received from the server
			case 304:
			{
				NearbyUsersIQ paket = (NearbyUsersIQ) msg.obj;
				HashMap<String, LocationsInfo> currentPageList = paket.getNearbyUsers();
				// Adds local contact state to users in this page: bit 0 of SAXBLOCK sets blocked,
				// and friend needs both low bits of SAXFRIEND (3 or 7 count, 1 or 2 do not).
				Cursor  contactCursor = getUserProfilesCursor();
				
				if (contactCursor != null)
				{
					contactCursor.moveToFirst();
					for (int idx = 0; idx < contactCursor.getCount(); idx++)
					{
						LocationsInfo locationInfo = currentPageList.get(contactCursor.getString(contactCursor.getColumnIndex("X_UID")));
						if(locationInfo != null)
						{
							boolean isBlocked = ((contactCursor.getInt(contactCursor.getColumnIndex("SAXBLOCK")) & 1) != 0);
							boolean isFriend = ((contactCursor.getInt(contactCursor.getColumnIndex("SAXFRIEND")) & 3) == 3);
							int type = contactCursor.getInt(contactCursor.getColumnIndex("pct"));
							// Friends always get type 0, whatever the stored category.
							if (isFriend)
								type = 0;
		
							locationInfo.setState(isBlocked, type, isFriend);
							
							// A missing first name is filled from the cached peer profile, keeping
							// this entry's own category, active flag and JID.
							if (!locationInfo.hasFirstName())
							{
								CachedProfile profile = XmppServiceHandler.getInstance().getPeerProfile(locationInfo.getJid());
								if (profile != null)
									locationInfo.populate(locationInfo.getCategoryValue(), profile.isVerified(), locationInfo.isActive(), locationInfo.getJid(), profile.getFirstName(), profile.getLastName(), profile.getBirthday(), profile.getGender(), profile.getWorkExperience(), profile.getUserLink(), profile.getPrivacyFlags(), profile.getAgeStart(), profile.getAgeDelta(), profile.getRelationship(), profile.getAboutMe(), profile.getEmail(), profile.getOrganization(), profile.getPpXml(), profile.getCacheTimestamp());
								
							}
						}
						
						contactCursor.moveToNext();
					}
					contactCursor.close();
				}
			
							
				// Unpaged packets are live updates. While a list is held, an updated user replaces
				// the old entry, whose memory is recycled, or is removed if it has no virtual
				// location. With no list held, each user is broadcast on its own with code 305.
				if (paket.isNoPageIndex())
				{
					for (Entry<String, LocationsInfo> value: currentPageList.entrySet())
					{
						LocationsInfo locationsInfo = value.getValue();
						Logger.logVerbose("NEWIMP:: Async update for user = " + locationsInfo.getJid() +  " currentList = " + currentList + " Length = " + (currentList != null ? currentList.size() : 0));
						if (currentList != null)
						{
							if (locationsInfo.isUpdated())
							{
								LocationsInfo csWrapper = currentList.remove(locationsInfo.getJid());
								if (csWrapper != null)
									csWrapper.recycle();
								
								if (locationsInfo.getVirtualLocation() != null)
									currentList.put(locationsInfo.getJid(), locationsInfo);
								else
									locationsInfo.recycle();
							}
							else
								locationsInfo.recycle();
						}
						else
						{
							broadcastUserUpdate(locationsInfo.getJid(), ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION, 305, locationsInfo, null);
							locationsInfo.recycle();
						}
					}
					
					// Every entry now belongs to currentList or has been recycled, so the page map
					// is emptied to drop its references.
					currentPageList.clear();
				}
				else
				{
					if((currentPageList != null) && (!statsSent ))
					 {
						Analytics.logMapUserCount(context, currentPageList.size());
						statsSent = true;
					}
					String originalMessageId =  paket.getCmid();
					Logger.assertTrue(originalMessageId != null, "FIXME:: Original message id cannot be NULL. Server issue");
					
					// Each page is buffered first, then pages are merged while the one at
					// packetIndex is present. Example: pages arrive as 1, 0, 2. Page 1 waits; page
					// 0 merges 0 and then 1, leaving packetIndex at 2; page 2 then merges.
					if (pendingMessageId != null && pendingMessageId.equals(originalMessageId))
					{
						pendingPackets.put(paket.getPageIndex(), paket);
						for (paket = pendingPackets.remove(packetIndex); paket != null; paket = pendingPackets.remove(packetIndex))
						{
							Logger.assertTrue(packetIndex == paket.getPageIndex(), "FIXME:: Packet chosen with incorrect index");
							currentPageList = paket.getNearbyUsers();
							// Same as haveToNotifyFreshList || packetIndex == 0, so the first page
							// of every request makes the broadcast below happen if listSent is
							// still false.
							haveToNotifyFreshList = haveToNotifyFreshList ? true : packetIndex == 0;
							listRefreshed = paket.isLastPage();
							
							// Page 0 starts a new result, so the old list and its entries are
							// recycled first.
							if (packetIndex == 0)
							{
								LocationsInfo.recycleAll(currentList);
								currentList = null;
							}
							
							// The first page's map becomes the list itself; later pages are merged
							// in, and the same JID on a later page overwrites the earlier entry.
							if (currentList == null)
								currentList = currentPageList;
							else
								currentList.putAll(currentPageList);
							
							Logger.logVerbose("NEWIMP:: haveToNotifyFreshList = " + haveToNotifyFreshList + " packetIndex = " +  packetIndex  + " currentList = " + currentList + " Length = " + (currentList != null ? currentList.size() : 0));
							
							LocationsInfo locationInfo = paket.getLocation();
							
							/**
							 * Notify the UI once per request: for a fresh list, the last page, an own location
							 * or when at least 15 users have arrived.
							 **/
							if ((!listSent) && (haveToNotifyFreshList || listRefreshed || locationInfo != null || currentList.size() >= 15))
							{
								// Sends the page's own-location info, which may be null, and its
								// fojid; in that case only the basic extras go out.
								broadcastUserUpdate(getUsername(), ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION, 304, locationInfo, paket.getFojid());
								listSent = true;
							}
														
							// The user's location reported by the server is saved as the last
							// virtual location and recycled only after the broadcast has read it.
							if (locationInfo != null)
							{
								GeoPoint virtualLocation = locationInfo.getVirtualLocation();
								if (virtualLocation != null)
									saveVirtualLocation(virtualLocation.getLatitudeDegrees(), virtualLocation.getLongitudeDegrees());
								
								locationInfo.recycle();
							}							
							packetIndex++;
						}
					}
					else
					{
						Logger.logError("NEWIMP:: stale/unwanted response from server simply freeing our memory stuff here originalMessageId = " + originalMessageId + " currentMessageID = " + pendingMessageId);
						// A response whose cmid does not match the latest request is only freed
						// and never merged.
						LocationsInfo.recycleAll(currentPageList);
					}
				}
				
				break;
			}
			
			// hand the current list to the requester
			case 306:
			{
				scheduleSyncAlarm(getUsername(), ServiceActions.ACTION_SD_LOGOUT, 259200000L);
				Message realMessage = (Message) msg.obj;
				// The requester takes currentList and it is set to null here, so until the next
				// page 0 arrives, live updates are broadcast one at a time instead of being
				// merged.
				realMessage.obj = currentList;
				// arg1 tells whether page 0 was merged since the last hand-off and arg2 whether
				// the last page arrived; both flags are then reset so the next hand-off reports
				// only new changes.
				realMessage.arg1 = haveToNotifyFreshList ? 1 : 0;
				realMessage.arg2 = listRefreshed ? 1 : 0;
				Logger.logVerbose("NEWIMP:: NearbyGetREquest -> haveToNotifyFreshList = " + haveToNotifyFreshList + " currentList = " + currentList + " Length = " + (currentList != null ? currentList.size() : 0));
				listRefreshed = false;
				haveToNotifyFreshList = false;
				listSent = false;
				

				currentList = null;
				
				realMessage.getTarget().sendMessage(realMessage);
				break;
			}
			
			// silent social discovery logout
			case 307:
				// Marks the map as logged out, broadcasts the logout status, shows the inactivity
				// notification (UI code 4) and schedules the sync alarm again.
				clearLoginState();
				broadcastStatus(getUsername(), ServiceActions.ACTION_SD_LOGOUT, 307, false, 4, null, true, -1, false, false, false, false);
				sendToUi(4, null);
				scheduleSyncAlarm(getUsername(), ServiceActions.ACTION_SD_LOGOUT, 259200000L);
				break;
			// do-not-disturb timer expired
			case 308:
				// Clears the do-not-disturb mode, duration and start time before resetting the
				// flags and closing sessions, then broadcasts so listeners reload the mode.
				UserPrefs.setBooleanPreference(context, "PREFERNECE_DND_MODE", false);
				UserPrefs.setLongPreference(context, UserPrefs.PREF_DND_DURATION, 0L);
				UserPrefs.setLongPreference(context, UserPrefs.PREF_DND_START_TIME, 0L);
				resetDndFlags();
				closeSessions(true);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ServiceActions.ACTION_START_STOP_DND));
				break;
			default:
				return super.handleMessage(msg);				
		}
		
		return true;
	};
	
	@Override
	public void onSdLogout(Intent parentIntent)
	{
		// May be called from any thread; the logout itself runs on the backend thread as case 307.
		backendHandler.sendMessage(backendHandler.obtainMessage(307, parentIntent));
	}
	
	@Override
	public void onDndTimer(Intent parentIntent)
	{
		backendHandler.sendMessage(backendHandler.obtainMessage(308, parentIntent));
	}
	
	protected void clearLoginState()
	{
		// The next location send sees this flag, clears it and logs a new map login.
		UserPrefs.setBooleanPreference(context, "preference_user_map_logged_out", true);
		Analytics.logMapLogin(context, false);
	}
	
	protected void getServerHost()
	{
		// Registers the provider for the uloc element in the jabber:iq:sd namespace and also uses
		// it as the listener's filter; loginOrRegister removes both in reverse order.
		NearbyUsersIQProvider provider = new NearbyUsersIQProvider(ProfileUtils.toJid(getUsername()), "xmpp.example", this);
		ProviderManager.addIQProvider("uloc", "jabber:iq:sd", provider);
		connection.addAsyncStanzaListener(stanzaFilter, provider);
	}
	
	protected void loginOrRegister()
	{
		connection.removeAsyncStanzaListener(stanzaFilter);
		ProviderManager.removeIQProvider("uloc", "jabber:iq:sd");
	}

	/**
	 * Stored as strings; lat and lng must not be null, because unboxing a null Double for
	 * Double.toString throws NullPointerException.
	 */
	private void saveVirtualLocation(Double lat, Double lng)
	{
		UserPrefs.setStringPreference(context, "preference_last_set_virtual_location_lat", Double.toString(lat));
		UserPrefs.setStringPreference(context, "preference_last_set_virtual_location_lng", Double.toString(lng));
	}
}
