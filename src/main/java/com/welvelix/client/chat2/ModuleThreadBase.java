/*
 * Runs a module on one backend thread that owns a Looper, and passes work between that thread and
 * the Android main thread through two Handlers. Messages to backendHandler reach handleMessage on
 * the backend thread; subclasses handle their own codes there and pass the rest up. Messages to
 * uiHandler run on the main thread and show notifications through the shared callbacks.
 * sendAndWait blocks the backend thread on the snapshot's session map until the main thread has
 * shown the notification and called notify on that same map. The broadcast helpers pack values
 * into Intents and send them through LocalBroadcastManager, so only receivers inside this process
 * get them.
 */
package com.welvelix.client.chat2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.location.GeoPoint;
import com.welvelix.location.LocationsInfo;

public class ModuleThreadBase implements Handler.Callback, Thread.UncaughtExceptionHandler
{
	protected final int initialValue = 0;
	protected final int maxValue = 99;
	protected Context context = null;
	protected Handler backendHandler = null;
	protected XmppServiceCallback callbacks = null;	
	
	/**
	 * Bound to the main Looper, so this callback always runs on the UI thread whichever thread
	 * posts to it.
	 */
	protected Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			Logger.assertTrue(!isOwnerThread(), "FIXME:: only UI thread is supposed to he here");
			
			AccountSessionBase.SessionSnapshot real;
			
			switch (msg.what)
			{
			// message notification from the snapshot, wakes up the waiting backend thread
			case 1:
				real = (AccountSessionBase.SessionSnapshot) msg.obj;
				HashMap<String, UserDatabase.ChatCursor> sessionSnapshot = real.getSessions();
				synchronized (sessionSnapshot)
				{
					callbacks.showMessageNotification(context, real);
					sessionSnapshot.notify();
				}
				break;
				
			// profile-picture notification from the snapshot, wakes up the waiting backend thread
			case 2:
				real = (AccountSessionBase.SessionSnapshot) msg.obj;
				HashMap<String, UserDatabase.ChatCursor> sessionSnapshot1 = real.getSessions();
				synchronized (sessionSnapshot1)
				{
					callbacks.showProfilePictureNotification(context, real);
					sessionSnapshot1.notify();
				}
				break;
				
			// backend thread is dead
			case 3:
				{
					// Clearing this thread's own handler sends the RuntimeException to the group
					// or default handler, not to a per-thread handler such as uncaughtException,
					// so the main thread dies.
					Thread.currentThread().setUncaughtExceptionHandler(null);
					throw new RuntimeException("UI_THREAD_CRASHING_DUE_TO_BACKEND_THREAD");
				}
	
			case 4:
				callbacks.showInactivityNotification(context);					
				break;
				
			// Codes 5 and 6 use the same callback and differ only in the final flag, true for 5
			// and false for 6.
			case 5:
				callbacks.showUserJoinedNotification(context, msg.obj, true);
				break;
				
			case 6:
				callbacks.showUserJoinedNotification(context, msg.obj, false);
				break;
			}
			
			return true;
		}
		
	});
	
	/**
	 * Taken from the backend Looper in the constructor; isOwnerThread and assertOwnerThread
	 * compare against it.
	 */
	private Thread backendThread = null;
	
	protected ModuleThreadBase(Context context, Looper backendLooper, XmppServiceCallback callback)
	{
		callbacks = callback;
		this.context = context;
		backendThread = backendLooper.getThread();
		// This object is the callback, so every message posted to backendHandler is handled by
		// handleMessage, including any subclass override, on the Looper's thread.
		backendHandler = new Handler(backendLooper, this);
	}
	
	/**
	 * Posts without waiting; obj goes to the UI callback unchanged, so the code chosen in what
	 * sets its expected type.
	 */
	protected void sendToUi(int what, Object obj)
	{
		uiHandler.sendMessage(uiHandler.obtainMessage(what, obj));
	}
	
	/**
	 * Must be called on the backend thread with what set to 1 or 2, because only those UI cases
	 * call notify; any other code leaves this thread waiting. The message is sent while the
	 * monitor is already held, so the UI thread cannot enter its synchronized block and notify
	 * before wait() has released the monitor, and the wake-up cannot be missed.
	 */
	protected void sendAndWait(int what, AccountSessionBase.SessionSnapshot sessionSnapshot)
	{
		HashMap<String, UserDatabase.ChatCursor> temp = sessionSnapshot.getSessions(); 
		synchronized (temp)
		{
			uiHandler.sendMessage(uiHandler.obtainMessage(what, sessionSnapshot));
			try
			{
				// If interrupted, the exception is logged and the method returns as though the
				// notification had been shown.
				temp.wait();
			}
			catch (Exception exception)
			{
				Logger.logException(exception);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable throwable)
	{
		// Reports the failure through the callbacks first, then ends the whole process with status
		// 1, so nothing after this line runs.
		callbacks.onUncaughtError(thread, throwable);
		System.exit(1);
	}
	
	protected void assertOwnerThread()
	{
		Logger.assertTrue(isOwnerThread(), " XMPP:: FIXME:: Outsider entering this module. Owner = " + backendThread.getName() + " Outsider = " + Thread.currentThread().getName());
	}
	
	protected boolean isOwnerThread()
	{
		// Compares thread ids. Example: if a Smack listener thread calls this, its id differs from
		// backendThread's and the result is false.
		return (backendThread.getId() == Thread.currentThread().getId());
	}
	
	/**
	 * Broadcasts a list of addresses together with the result and login type.
	 */
	public void broadcastArrayResult(String[] AddressList, String broadcastName, int presenceResult, int loginType, boolean isBlockedBroadcast)
	{
		// Sends the whole address array under the UUID-list extra, together with the result code,
		// login type and blocked flag.
		Intent addContact = new Intent(broadcastName);

		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUIDS, AddressList);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, presenceResult);
		addContact.putExtra(ServiceActions.EXTRA_LOGIN_TYPE, loginType);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_BLOCKED_STATUS, isBlockedBroadcast);
		LocalBroadcastManager.getInstance(context).sendBroadcast(addContact);
	}
	
	protected void broadcastStatus(String fromXmppAddress, String broadcastName, int presenceResult, boolean statusTextSet, int statusCode, String statusText, boolean isOnline, int type, boolean isFriend, boolean isWriteEnabled, boolean isNoiseUpdate, boolean isFRJustEnabled)
	{
		Intent addContact = new Intent(broadcastName);

		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID, fromXmppAddress);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, presenceResult);
		addContact.putExtra(ServiceActions.EXTRA_IS_ONLINE, isOnline);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_FRIEND_STATUS, isFriend);
		addContact.putExtra(ServiceActions.EXTRA_IS_WRITE_ENABLED, isWriteEnabled);
		addContact.putExtra(ServiceActions.EXTRA_TYPE, type);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE, isNoiseUpdate);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_FR_JUST_ENABLED, isFRJustEnabled);
		
		// The status code and text are added only when statusTextSet is true, and the text only
		// when it is also non-null, so receivers must handle both extras being absent.
		if (statusTextSet)
		{
			addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED, statusCode);
			
			if (statusText != null)
				addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_TEXT, statusText);
		}
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(addContact);
	}

	protected void broadcastLocation(int presenceResult, ChatMessage chatItem, double actualLocationSpeedKBPS)
	{
		Intent addContact = new Intent(ServiceActions.ACTION_LOCATION_UPDATE);

		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID, chatItem.getUuid());
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, presenceResult);
		// The transfer state is sent as its enum ordinal, so receivers decode it by the enum's
		// declaration order.
		addContact.putExtra(ServiceActions.EXTRA_FILE_TRANSFER_STATUS, chatItem.getTransferState().ordinal());
		addContact.putExtra(ServiceActions.EXTRA_FILE_TRANSFER_MESSAGE_ID, chatItem.getStanzaId());
		// The speed value is sent under the file-transfer progress extra.
		addContact.putExtra(ServiceActions.EXTRA_FILE_TRANSFER_PROGRESS, actualLocationSpeedKBPS);
		LocalBroadcastManager.getInstance(context).sendBroadcast(addContact);
	}
	

	protected void broadcastUserUpdate(String fromXmppAddress, String broadcastName, int presenceResult, LocationsInfo locationsInfo, String mychatJid)
	{
		Intent addContact = new Intent(broadcastName);
		
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID, fromXmppAddress);
		addContact.putExtra(ServiceActions.EXTRA_MYCHAT_JID, mychatJid);
		addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, presenceResult);
		// The online flag is always true here, even when locationsInfo is null and only the
		// address, JID and result code go out.
		addContact.putExtra(ServiceActions.EXTRA_IS_ONLINE, true);
		
		if (locationsInfo != null)
		{
			GeoPoint realLocation = locationsInfo.getRealLocation();
			GeoPoint randomLocation = locationsInfo.getRandomLocation();
			GeoPoint virtualLocation = locationsInfo.getVirtualLocation();
			GeoPoint overriddenVirtualLocation = locationsInfo.getOverVirtualLocation();
			GeoPoint pannedLocation = locationsInfo.getPannedLocation();
			
			// Each location kind adds its latitude/longitude pair only when present, so a missing
			// pair means that location was not set.
			if (realLocation != null)
			{
				addContact.putExtra("rlat", realLocation.getLatitudeDegrees());
				addContact.putExtra("rlng", realLocation.getLongitudeDegrees());
			}
			
			if (randomLocation != null)
			{
				addContact.putExtra("rmlat", randomLocation.getLatitudeDegrees());
				addContact.putExtra("rmlng", randomLocation.getLongitudeDegrees());
			}
			
			if (virtualLocation != null)
			{
				addContact.putExtra("vlat", virtualLocation.getLatitudeDegrees());
				addContact.putExtra("vlng", virtualLocation.getLongitudeDegrees());
			}
			
			if (overriddenVirtualLocation != null)
			{
				addContact.putExtra("ovlat", overriddenVirtualLocation.getLatitudeDegrees());
				addContact.putExtra("ovlng", overriddenVirtualLocation.getLongitudeDegrees());
			}
			
			if (pannedLocation != null)
			{
				addContact.putExtra("plat", pannedLocation.getLatitudeDegrees());
				addContact.putExtra("plng", pannedLocation.getLongitudeDegrees());
			}
			
			if (locationsInfo.getFirstName() != null)
				addContact.putExtra("SAXFN", locationsInfo.getFirstName());
			
			if (locationsInfo.getLastName() != null)
				addContact.putExtra("SAXLN", locationsInfo.getLastName());
			
			if (locationsInfo.getWorkExperience() != null)
				addContact.putExtra("SAXWEX", locationsInfo.getWorkExperience());
			
			if (locationsInfo.getBirthday() != null)
				addContact.putExtra("SAXBD", locationsInfo.getBirthday());
			
			if (locationsInfo.getUserLocation() != null)
				addContact.putExtra("SAXUL", locationsInfo.getUserLocation());
			
			if (locationsInfo.getGender() != null)
				addContact.putExtra("SAXGE", locationsInfo.getGender());
						
			if (locationsInfo.getRelationship() != null)
				addContact.putExtra("SAXREL", locationsInfo.getRelationship());
			
			if (locationsInfo.getEntityId() != null)
				addContact.putExtra("SAXEID", locationsInfo.getEntityId());
			
			if (locationsInfo.getOrganization() != null)
				addContact.putExtra("SAXORG", locationsInfo.getOrganization());
			
			if (locationsInfo.getProfilePhotosJson() != null)
				addContact.putExtra("SAXPPXML", locationsInfo.getProfilePhotosJson());
			
			if (locationsInfo.getAboutMe() != null)
				addContact.putExtra("SAXAME", locationsInfo.getAboutMe());
						
			// A head size of 0 or 0xFF leaves the extra out; any other value is sent.
			int headSize = locationsInfo.getHeadSize();
			if (headSize != 0 && headSize != 0xFF)
				addContact.putExtra("SAXHS", locationsInfo.getHeadSize());
			
			// -1 or less means no age bound, so the extra is left out; 0 is still sent.
			if (locationsInfo.getAgeFrom() > -1)
				addContact.putExtra("SAXAS", locationsInfo.getAgeFrom());
			
			if (locationsInfo.getAgeTo() > -1)
				addContact.putExtra("SAXAD", locationsInfo.getAgeTo());
						
			if (locationsInfo.getCreationTime() > 0)
				addContact.putExtra("SAXCTS", locationsInfo.getCreationTime());		
			
			addContact.putExtra("pct", locationsInfo.getCategoryValue());
			// The blocked-status extra carries isActive() and the write-enabled extra carries
			// isHidden(); receivers read these values under those keys.
			addContact.putExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_BLOCKED_STATUS, locationsInfo.isActive());
			addContact.putExtra("SAXVU", locationsInfo.isVerifiedUser());
			addContact.putExtra(ServiceActions.EXTRA_IS_WRITE_ENABLED, locationsInfo.isHidden());
			addContact.putExtra("ol", locationsInfo.isOnline());
			addContact.putExtra("SAXLS", locationsInfo.getLastSeen());
		}
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(addContact);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		// This is the base of the handler chain. Subclass handlers fall through to here, and codes
		// that nothing above handles reach default and are only logged.
		switch(msg.what)
		{
			// UI thread is dead
			case 3:
				{
					// The backend-thread counterpart of UI case 3: the handler is cleared so the
					// throw kills this thread instead of calling uncaughtException.
					Thread.currentThread().setUncaughtExceptionHandler(null);
					throw new RuntimeException("BACKEND_THREAD_CRASHING_DUE_TO_UI_THREAD");
				}
				
				default:
					Logger.logError(" XMPP:: FIXME:: Invalid or Spurious message.");
					break;
		}
		
		return true;
	}
}
