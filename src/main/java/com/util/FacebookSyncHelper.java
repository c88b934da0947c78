/*
 * Signs the user in through the Facebook SDK, pulls profile fields and photos into UserPrefs, and
 * turns each outcome into a numeric event for the rest of the app. Login results reach onSuccess,
 * onCancel and onError through the CallbackManager that onActivityResult feeds. Query results
 * reach onResult2, which stores fields, album ids and photo URLs and advances the sync state.
 * Every event passes through onMessage to handleLoginError, which either shows a dialog that
 * broadcasts when dismissed or sends a local broadcast at once. buildProfileFromPrefs and
 * downloadPictures read the stored data back, fetch the photos and save 480 and 100 pixel
 * thumbnails.
 */
package com.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.webkit.URLUtil;

import com.talmetec.Analytics;
import com.device.DeviceIdProvider;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.ui.ChatContracts;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.HttpRequestProcessor;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.util.ProfileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Activity base that syncs the user's data from Facebook with the application.
 */
public class FacebookSyncHelper extends PermissionActivity implements
		com.facebook.AccessToken.AccessTokenRefreshCallback, FacebookCallback<LoginResult>, ChatContracts.ResultCallback2,
		FacebookHelper.ResultCallback2 {

	/**
	 * Bundle key under which onSaveInstanceState keeps hasRefreshedEarlier and onCreate restores
	 * it, so an activity recreated after a successful refresh does not start another login.
	 */
	private static final String HAS_REFRESHED_OCCURRED_EARLIER = "HAS_REFRESHED_OCCURRED_EARLIER";

	/**
	 * One CallbackManager serves both startFacebookLogin and launchLogin; onActivityResult must
	 * forward results to it or no SDK callback fires.
	 */
	com.facebook.CallbackManager facebookSession = com.facebook.CallbackManager.Factory.create();
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set when a token refresh finds the sync state finalized (9) and reports login success;
	 * startFacebookLogin returns early while it is true, until resetFlags clears it.
	 */
	private boolean hasRefreshedEarlier = false;
	/**
	 * True only between refreshCurrentAccessTokenAsync and its success or failure callback, so a
	 * second startFacebookLogin call cannot start an overlapping refresh.
	 */
	private boolean refreshPending = false;
	/**
	 * Both flags are read and then cleared by handleSignOutReason, which uses them to replace its
	 * title and message with the authentication-failed text.
	 */
	private boolean criticalPermissionDenied = false;
	private boolean userRemovedFromFacebook = false;

	/**
	 * Stored preferences win, and the SDK's current Profile fills in a missing first name, last
	 * name or id; an id taken from the Profile is also written back so later calls find it in
	 * preferences.
	 */
	public static ContactPrivacyManager.CachedProfile buildProfileFromPrefs(
			Context context) {
		ContactPrivacyManager.CachedProfile prof = new ContactPrivacyManager.CachedProfile();
		Profile token = Profile.getCurrentProfile();
		ArrayList<String> profilepics = null;
		String userName = UserPrefs.getStringPreference(context,
				UserPrefs.USER_FIRSTNAME, null);
		String userLastName = UserPrefs.getStringPreference(context,
				UserPrefs.USER_LASTNAME, null);
		if (userName == null && token != null) {
			userName = token.getFirstName();
		}
		if (userLastName == null && token != null) {
			userLastName = token.getLastName();
		}

		String userId = UserPrefs.getStringPreference(context,
				UserPrefs.USER_UUID, null);
		if (userId == null && token != null) {
			userId = token.getId();
			if (userId != null) {
				UserPrefs.setStringPreference(context, UserPrefs.USER_UUID,
						userId);
			}
		}

		Logger.assertTrue(userId != null && userName != null,
				" FIXME PrepareProfile. INVALID STATE : Name : " + userName
						+ " id " + userId);

		// Only the low four bits count, and bit 1 beats bit 2: a stored 0x13 masks to 0x3 and
		// reads "male", 0x12 masks to 0x2 and reads "female", and 0 or 0x4 gives "invalid".
		int rawGEnder = UserPrefs.getIntPreference(context, "GENDER_PREF", 0);
		rawGEnder &= 0xf;
		String gender = null;
		if ((rawGEnder & 0x1) == 0x1) {
			gender = "male";
		} else if ((rawGEnder & 0x2) == 0x2) {
			gender = "female";
		} else {
			gender = "invalid";
		}
		String email = UserPrefs.getStringPreference(context,
				UserPrefs.USER_EMAIL, null);
		String dob = UserPrefs.getStringPreference(context,
				UserPrefs.USER_DOB, null);
		String workEx = UserPrefs.getStringPreference(context,
				UserPrefs.USER_WORK_EX, null);
		String education = UserPrefs.getStringPreference(context,
				UserPrefs.USER_EDUCATION, null);
		String relationship = UserPrefs.getStringPreference(context,
				UserPrefs.USER_RELATIONSHIP_STAT, null);
		String downloadPicUrls = UserPrefs.getStringPreference(
				context, "PREFERENCE_FACEBOOK_PROFILE_DOWNLOAD_URLS", null);
		boolean isVerified = UserPrefs.getBooleanPreference(context,
				UserPrefs.USER_VERIFICATION_STAT, Boolean.valueOf(false));

		Vector<TransferItem> imItems = new Vector();
		// The URL list is stored as one pipe-joined string by onResult2; split takes a regex, so
		// the pipe is escaped. "a|b|c" yields three URLs.
		if ((downloadPicUrls != null) && (!downloadPicUrls.isEmpty())) {
			String[] urls = downloadPicUrls.split("\\|");
			profilepics = new ArrayList(urls.length);
			Collections.addAll(profilepics, urls);
		}
		int profilePicIdentified = -1;
		String profileImageId = UserPrefs.getStringPreference(
				context, "PREFERENCE_FACEBOOK_PROFILE_PIC_ID", "");
		Logger.logInfo("FacebookSyncHelper::: profile pic image id :: "
				+ profileImageId);
		// Each URL becomes a TransferItem numbered from 1 in list order. When the stored picture
		// id is non-empty, the last URL containing it is remembered as the profile picture; an
		// empty id matches nothing.
		if ((profilepics != null) && (profilepics.size() > 0)) {
			for (int i = 0; i < profilepics.size(); i++) {
				String url_1 = profilepics.get(i);
				if ((!profileImageId.isEmpty())
						&& (url_1.contains(profileImageId))) {
					profilePicIdentified = i;
				}
				imItems.add(new TransferItem(null, null, url_1, i + 1));
			}
		}

		if (imItems.size() > 0) {
			// With a match, the first item and the matched item are passed to swapIndex. Without
			// one, and only if the SDK profile exists and a valid profile picture was reported,
			// the SDK's 480x480 picture URL is inserted in front with index 0. Every index is then
			// raised by one, so it becomes 1 and the rest 2 to n+1. With six downloaded URLs that
			// gives seven items, and the last one is dropped, leaving six.
			if (profilePicIdentified >= 0) {
				imItems.elementAt(0)
						.swapIndex(imItems
								.elementAt(profilePicIdentified));
			} else if (token != null && UserPrefs.getBooleanPreference(context,
					"PREFERENCE_FACEBOOK_HAS_VALID_PROFILE_PIC",
					Boolean.valueOf(false))) {
				Logger.logError("FacebookSyncHelper:::  didn't returned actual profile picture in downloaded set. Use one provided by Profile"
						+ token.getProfilePictureUri(480, 480).toString());
				imItems.add(0, new TransferItem(null, null, token.getProfilePictureUri(480, 480)
						.toString(), 0));
				for (TransferItem item : imItems)
					item.setIndex(item.getIndex() + 1);
				if (imItems.size() > 6) {
					imItems.removeElementAt(imItems.size() - 1);
				}
			}

		}

		// Age bounds default to 0 when never stored; they are passed as-is to populate, along with
		// the current time and the picture items.
		int startAge = UserPrefs.getIntPreference(context, "MIN_AGE", 0);
		int endAge = UserPrefs.getIntPreference(context, "MAX_AGE", 0);
		Logger.logInfo("FacebookSyncHelper::: organization ::  setting workEX ; "
				+ workEx
				+ " Education :: "
				+ education
				+ " relationShipStatus :: "
				+ relationship
				+ "Age start :: "
				+ startAge
				+ " age delta " + endAge + " gender = " + gender);
		prof.populate(userId, userName, userLastName, email, null, workEx,
				education, gender, dob, relationship, null, null, false,
				isVerified, true, true, startAge, endAge,
				System.currentTimeMillis(), imItems);

		return prof;
	}

	/**
	 * ThumbnailUtils center-crops the bitmap to exactly width by height before it is written as a
	 * JPEG at the given quality. Failures are logged, not thrown, so callers cannot tell whether
	 * dst was written; the stream is closed in finally either way.
	 */
	public static void saveThumbnail(Bitmap bitmap, File dst, int width,
			int height, int quality) {
		Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, width,
				height);
		FileOutputStream fileOutputstream = null;
		try {
			fileOutputstream = new FileOutputStream(dst);
			thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality,
					fileOutputstream);
			fileOutputstream.flush();
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			if (fileOutputstream != null)
				try {
					fileOutputstream.close();
				} catch (IOException e) {
					Logger.logException(e);
				}
		}
	}

	/**
	 * Displays a non-cancelable dialog with the given title and message,
	 * unless such a dialog is already showing.
	 *
	 * @param title
	 *            Title of dialog
	 * @param msg
	 *            message of dialog
	 */
	public void displayDialog(final String title, final String msg) {
		// errorDialog doubles as a "dialog showing" marker: while it is non-null, further calls
		// are ignored. Both the OK button and the dismiss listener reset it, so the next call can
		// show a new dialog.
		if (this.errorDialog == null) {
			Logger.logVerbose("FacebookSyncHelper:::  displayDialog");
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					FacebookSyncHelper.this);
			dialogBuilder.setCancelable(false);
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(msg);
			dialogBuilder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							FacebookSyncHelper.this.errorDialog = null;
							dialog.dismiss();
						}
					});

			dialogBuilder
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							FacebookSyncHelper.this.errorDialog = null;
						}
					});
			this.errorDialog = dialogBuilder.create();

			this.errorDialog.show();
		}

	}

	/**
	 * Asynchronously queries Facebook for the user's profile data.<br>
	 * Results are delivered to {@link #onResult2}.
	 * */
	public void queryProfileData() {
		Logger.logInfo("FacebookSyncHelper:::  start querying for facebook profile data for user ");
		// The request runs off the UI thread, and its outcome comes back as onResult2 calls rather
		// than a return value.
		FacebookHelper.queryRequiredProfileFields(this).executeAsync();
	}

	/**
	 * Starts the album-id lookup, whose answer onResult2 stores under
	 * PREFERENCE_FACEBOOK_PROFILE_ALBUM_ID. It also logs a sign-up success with a profile built
	 * from the current preferences, so the user id and first name must already be stored by then.
	 */
	public void queryProfilePictures() {
		Logger.logInfo("FacebookSyncHelper:::  start querying for facebook profile pictures for user ");
		FacebookHelper.getProfilePictureAlbumId(this).executeAsync();

		Analytics.logSignUp(
				getApplicationContext(),
				buildProfileFromPrefs(this),
				"fb_success");
	}



	/**
	 * Reads the album id that onResult2 stored after a successful album query; before that query
	 * succeeds, the empty default is passed on.
	 */
	public void queryProfileAlbum() {
		String albumid = UserPrefs.getStringPreference(this,
				"PREFERENCE_FACEBOOK_PROFILE_ALBUM_ID", "");
		// At most six pictures are kept (buildProfileFromPrefs), so the page asks for six.
		FacebookHelper.getPicturesFromAlbum(this, albumid,
				6);
	}

	/**
	 * The profile is rebuilt from preferences, so the URLs and picture id stored by onResult2
	 * decide what is fetched. Completion comes back to this activity through onMessage with event
	 * 10 or 8.
	 */
	public void startProfilePictureDownload() {
		Logger.logInfo("FacebookSyncHelper:::  starting profile picture download from faceboook ");
		ContactPrivacyManager.CachedProfile prof = buildProfileFromPrefs(this);
		downloadPictures(asContext(), prof, prof.getUserId(), true, this);
	}

	/**
	 * Gender flags, birthday, names, verification and user id are always overwritten. The optional
	 * fields are written only when non-null, so a profile lacking them keeps the values already
	 * stored.
	 */
	public static void saveProfileToPrefs(Context ctx,
			ContactPrivacyManager.CachedProfile profile) {
		// save gender.
		{
			UserPrefs.setIntPreference(ctx, "GENDER_PREF",
					ProfileUtils.genderFlags(profile.getGender()));
			UserPrefs.setStringPreference(ctx, UserPrefs.USER_DOB,
					profile.getBirthday());
			UserPrefs.setStringPreference(ctx, UserPrefs.USER_FIRSTNAME,
					profile.getFirstName());
			UserPrefs.setStringPreference(ctx, UserPrefs.USER_LASTNAME,
					profile.getLastName());

			if (profile.getAboutMe() != null) {
				UserPrefs.setStringPreference(ctx, UserPrefs.USER_BIO,
						profile.getAboutMe());
			}

			if (profile.getWorkExperience() != null) {
				UserPrefs.setStringPreference(ctx, UserPrefs.USER_WORK_EX,
						profile.getWorkExperience());
			}

			if (profile.getEducation() != null) {
				UserPrefs.setStringPreference(ctx, UserPrefs.USER_EDUCATION,
						profile.getEducation());
			}

			if (profile.getEmail() != null) {
				UserPrefs.setStringPreference(ctx, UserPrefs.USER_EMAIL,
						profile.getEmail());
			}

			if (profile.getRelationship() != null) {
				UserPrefs.setStringPreference(ctx,
						UserPrefs.USER_RELATIONSHIP_STAT,
						profile.getRelationship());
			}

			UserPrefs.setBooleanPreference(ctx,
					UserPrefs.USER_VERIFICATION_STAT,
					profile.isVerified().booleanValue());

			UserPrefs.setStringPreference(ctx, UserPrefs.USER_UUID,
					profile.getUserId());
		}

	}

	/**
	 * Nothing happens unless prof is non-null and andCompress is true. Raw downloads go into a
	 * temp directory under numeric names, are turned into thumbnails in a directory named after
	 * the user id, and the temp directory is removed when the batch ends.
	 */
	public static void downloadPictures(Context ctx,
			ContactPrivacyManager.CachedProfile prof, String username,
			boolean andCompress, ChatContracts.ResultCallback2 resultCallback) {
		if (prof != null) {
			File targetDir = StorageUtils.getOrCreateDirectory(
					ctx.getApplicationContext(), "temp", false);
			targetDir.mkdirs();

			if (andCompress) {
				HttpRequestProcessor.HttpRequest[] requests = null;
				Vector<TransferItem> items = prof.getImItems();
				if (items.size() > 0) {
					requests = new HttpRequestProcessor.HttpRequest[items.size()];
					for (int i = 0; i < items.size(); i++) {
						TransferItem item = items.get(i);
						Uri uri = Uri.parse(item.getRemoteUrl());
						item.setRemoteUrl(uri.getScheme() + "://"
								+ uri.getAuthority() + uri.getPath());
						// Each raw file is named by its position in the list, 0 to n-1, inside the
						// temp directory; processItem reuses that name for the final files.
						item.setLocalPath(targetDir.getAbsolutePath()
								+ File.separator + i);
						item.logState();
						requests[i] = new HttpRequestProcessor.HttpRequest(item.getRemoteUrl(),
								uri.getQuery(), item, username, 2, null,
								false);
					}
				}

				new HttpRequestProcessor(requests,
						new HttpRequestProcessor.RequestListener() {

							@Override
							public int handleResponseStream(Object profile,
									BufferedInputStream data) {
								Logger.assertTrue(false,
										"FIXME:: Not expected yet");

								return 0;

							}

							@Override
							public int processItem(Object profile,
									int outputBufferSize, HttpRequestProcessor.HttpRequest item) {
								// On success the raw file is decoded once and written twice: a
								// 480x480 image under the same name and a 100x100 copy with
								// "_thumb" appended. The item then points at the local file, with
								// the name as label and the remote URL cleared. The profile JSON
								// is rebuilt and saved after every item, so progress persists even
								// if later items fail. A failed item is removed from the profile's
								// list instead, and 1 is returned as its error.
								int error = 0;
								ContactPrivacyManager.CachedProfile prof = (ContactPrivacyManager.CachedProfile) profile;

								if (item.hasError()) {
									error = 1;
								}
								if (error == 0) {
									File dstDir = StorageUtils
											.getOrCreateDirectory(
													ctx.getApplicationContext(),
													prof.getUserId(), false);
									dstDir.mkdirs();
									TransferItem tempItem = item.getItem();
									File src = new File(tempItem.getLocalPath());
									File dst = new File(dstDir, src.getName());
									Bitmap bitmap = BitmapFactory
											.decodeFile(src.getAbsolutePath());
									saveThumbnail(bitmap, dst, 480, 480, 80);
									tempItem.setLocalPath(dst.getAbsolutePath());
									tempItem.setLabel(src.getName());
									tempItem.setRemoteUrl(null);

									dst = new File(dstDir, src.getName()
											+ "_thumb");
									saveThumbnail(bitmap, dst, 100, 100, 80);

									prof.setPpXml(prof.toJsonString(false), false);
									UserPrefs.saveDirtyProfile(
											ctx.getApplicationContext(), prof);

								} else {
									prof.getImItems().remove(item.getItem());
								}

								return error;

							}

							@Override
							public void onBatchStarted(Object profile,
									HttpRequestProcessor.HttpRequest... items) {
							}

							@Override
							public void onItemUpdated(Object profile,
									HttpRequestProcessor.HttpRequest item) {
							}

							@Override
							public void onRequestsFinished(Object profile,
									int errorCount, int totalCount,
									HttpRequestProcessor.HttpRequest... items) {

								// Success means at least one item downloaded. For example, with 6
								// items and 2 errors, 4 > 0, so the sync state becomes 6 and event
								// 10 is sent. If every item failed, event 8 carries a reason that
								// handleLoginError shows as a connectivity dialog.
								StorageUtils.deleteRecursively(
										ctx.getApplicationContext(), targetDir);

								if (items.length - errorCount > 0) {
									UserPrefs
											.setFacebookSyncState(
													ctx.getApplicationContext(),
													6);

									resultCallback.onMessage(10, "");

								} else {
									resultCallback
											.onMessage(
													8,
													"ERROR_REASON_PHOTOS_DOWNLOAD_FAILED");
								}

							}
						}, prof).execute(requests);
			}
		}
	}

	/**
	 * Handles the results of the Facebook queries started by this activity.
	 */
	@Override
	public void onResult2(
			FacebookHelper.QueryType queryType, int queryStatus, int queryInfo, String message,
			String key)
	{
		// The outer switch selects the query by its code, then the query status, then queryInfo.
		// Codes other than 5, 9 and 10, and statuses without a branch, are ignored.
		switch (queryType.getCode())
		{
		case 5:
			switch (queryStatus)
			{
			case 0:
				switch (queryInfo)
				{
				// The pipe-joined URL list in key is what buildProfileFromPrefs later splits. Sync
				// state 5 marks the URLs as known, and event 6 goes out through onMessage. Any
				// other queryInfo on success is ignored.
				case 512:
					UserPrefs.setFacebookSyncState(this, 5);
					UserPrefs.setStringPreference(this,
							"PREFERENCE_FACEBOOK_PROFILE_DOWNLOAD_URLS", key);
					onMessage(6, key);
					break;
				default:
					break;
				}
				break;
			// 65535 means the photo query failed outright. Otherwise message holds the number of
			// failed items, and any positive count still stores the partial URL list and reports
			// 12. Non-numeric or zero counts are treated as missing photo permission.
			case QUERY_STATUS_ERROR:
				if (queryInfo == QUERY_EXTRA_DUMMY)
				{
					Logger.logError("Facebook Query Failed, couldn't QUERY_FOR_PICTURE_URLS");
					Logger.logError("Error :: " + message + " --- " + key);
					onMessage(8, "NO_FB_PHOTHOS_PERMISSION");
					break;
				}
				Logger.logError("Facebook Query failed, couldn't QUERY_FOR_PICTURE_URLS query failed for "
						+ message + " items ");
				try
				{
					if (Integer.parseInt(message) > 0)
					{
						UserPrefs.setFacebookSyncState(this, 5);
						UserPrefs.setStringPreference(this,
								"PREFERENCE_FACEBOOK_PROFILE_DOWNLOAD_URLS", key);
						onMessage(12, key);
					} else {
						onMessage(8, "NO_FB_PHOTHOS_PERMISSION");
					}
				} catch (NumberFormatException e) {
					Logger.logException(e);
					onMessage(8, "NO_FB_PHOTHOS_PERMISSION");
				}
				break;
			default:
				break;
			}
			break;
		case 9:
			switch (queryStatus)
			{
			case 0:
				Logger.logInfo("FacebookSyncHelper:::  intermediate result recieved for QUERY_FOR_PICTURE_ALBUM_ID");

				// Sync state 4 records that the album id is known. The stored id is the one
				// queryProfileAlbum reads, and event 7 passes it on.
				UserPrefs.setFacebookSyncState(this,
						4);

				UserPrefs.setStringPreference(this,
						"PREFERENCE_FACEBOOK_PROFILE_ALBUM_ID", key);
				onMessage(7, key);
				break;
			case QUERY_STATUS_ERROR:
			{
				com.facebook.AccessToken session = com.facebook.AccessToken.getCurrentAccessToken();
				String errMsg;
				// Only the QUERY_EXTRA_DUMMY case keeps the SDK message. A declined user_photos
				// permission overrides it with NO_FB_PHOTHOS_PERMISSION, which handleLoginError
				// turns into event 11. A null reason leads to the connectivity dialog instead.
				switch (queryInfo)
				{
				case QUERY_EXTRA_DUMMY:
					errMsg = message;
					break;
				default:
					errMsg = null;
					break;
				}
				if (session != null)
				{
					if (session.getDeclinedPermissions().contains("user_photos"))
					{
						errMsg = "NO_FB_PHOTHOS_PERMISSION";
					}
				} else {
					Logger.assertTrue(false, " FIXME ::: QUERY_FOR_PICTURE_ALBUM_ID :: We must have gone thru login process before querying this");
				}
				Logger.logError("Facebook QUery failed, couldn't get profile picture album reason is = " + errMsg);
				onMessage(8, errMsg);
				break;
			}
			}
			break;
		case 10:
			switch (queryStatus)
			{
			case 0:
				Logger.logInfo("FacebookSyncHelper:::  final result recieved for QUERY_FOR_SA_REQUIRED_INFO_1");

				// The finished field query sets sync state 1 and stores queryInfo as the error
				// reason. The value is sent as a decimal string because handleLoginError case 5
				// parses it back with Integer.parseInt.
				UserPrefs.setFacebookSyncState(
						getApplicationContext(),
						1);
				UserPrefs.setFacebookSyncErrorReason(this, queryInfo);
				onMessage(5, String.valueOf(queryInfo));
				break;
			case QUERY_STATUS_ERROR:
				// Failure resets the sync state to 0. Only the general, gender and dob failures
				// produce an analytics event; every failure still stores its code and is reported
				// as event 5.
				UserPrefs.setFacebookSyncState(
						getApplicationContext(),
						0);
				String msgSuffix = null;
				switch (queryInfo)
				{
				case QUERY_EXTRA_DUMMY:
					msgSuffix = "general";
					break;
				case 8:
					msgSuffix = "gender";
					break;
				case 4:
					msgSuffix = "dob";
				}
				if (msgSuffix != null)
				{
					Logger.logError("FacebookSyncHelper:::  failure result recieved for QUERY_FOR_SA_REQUIRED_INFO_1 : "
							+ Integer.toHexString(queryInfo));
					Analytics.logSignUpWithValue(asContext(),
							"fb_error_" + msgSuffix, 0);
				}

				UserPrefs.setFacebookSyncErrorReason(this, queryInfo);
				onMessage(5, String.valueOf(queryInfo));
				break;
			case QUERY_STATUS_COMPLETE:
				// Here queryInfo selects which single field key carries, using the same flag
				// values as the failure codes below: 1 first name, 2 last name, 4 dob, 8 gender
				// and so on.
				switch (queryInfo)
				{
				case QUERY_EXTRA_FNAME:
					UserPrefs.setStringPreference(this,
							UserPrefs.USER_FIRSTNAME, key);
					break;
				case QUERY_EXTRA_LNAME:
					UserPrefs.setStringPreference(this,
							UserPrefs.USER_LASTNAME, key);
					break;
				case QUERY_EXTRA_DOB:
					UserPrefs.setStringPreference(this, UserPrefs.USER_DOB,
							key);
					break;
				case QUERY_EXTRA_GENDER:
					UserPrefs.setIntPreference(this, "GENDER_PREF",
							ProfileUtils.genderFlags(key));
					break;
				case QUERY_EXTRA_PP:
				{
					// Example: a URL ending in "10_12345_n.jpg" stores picture id "12345". key is
					// parsed with Boolean.parseBoolean, so only "true", in any letter case, marks
					// the picture as valid.
					if (message != null)
					{
						// The picture id sits between the first two underscores of the file name.
						String fileName = URLUtil.guessFileName(message, null, null);
						int index1 = fileName.indexOf('_');
						int index2 = fileName.indexOf('_', index1 + 1);
						String profileImageId = fileName.substring(index1 + 1, index2);
						UserPrefs.setStringPreference(getApplicationContext(), "PREFERENCE_FACEBOOK_PROFILE_PIC_ID", profileImageId);
					}
					UserPrefs.setBooleanPreference(
							getApplicationContext(),
							"PREFERENCE_FACEBOOK_HAS_VALID_PROFILE_PIC",
							Boolean.parseBoolean(key));
				}
					break;
				case QUERY_EXTRA_WORK:
					// Work data is stored only in the sanitized form that AppHelper returns, never
					// the raw key.
					String jsonString = AppHelper.sanitizeWorkJson(key);
					UserPrefs.setStringPreference(this,
							UserPrefs.USER_WORK_EX, jsonString);
					break;
				case QUERY_EXTRA_EDUCATION:
					// Education is stored only when sanitizing yields an array, so an unparsable
					// key leaves the previous value in place.
					JSONArray schoolsAddress = AppHelper.sanitizeSchoolList(key);
					if (schoolsAddress != null)
					{
						UserPrefs.setStringPreference(this,
								UserPrefs.USER_EDUCATION,
								schoolsAddress.toString());
					}
					break;
				case QUERY_EXTRA_EMAIL:
					if (key != null)
					{
						UserPrefs.setStringPreference(this,
								UserPrefs.USER_EMAIL, key);
					}
					break;
				case 1024:
					UserPrefs.setStringPreference(this, UserPrefs.USER_BIO,
							key);
					break;

				case QUERY_EXTRA_REL_STATUS:
					UserPrefs.setStringPreference(this,
							UserPrefs.USER_RELATIONSHIP_STAT, key);
					break;

				case QUERY_EXTRA_USER_IS_VERIFIED:
				{
					// Unlike the picture flag above, only the exact lowercase "true" counts as
					// verified; null, empty or "True" store false.
					boolean isVerified = (key != null) && (!key.isEmpty())
							&& (key.equals("true"));
					UserPrefs.setBooleanPreference(this,
							UserPrefs.USER_VERIFICATION_STAT, isVerified);
				}
					break;
				}

				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void OnTokenRefreshed(com.facebook.AccessToken token)
	{
		// The scan stops at the first declined permission that FacebookHelper treats as critical.
		// When one is found, login state 10 makes the next startFacebookLogin re-request
		// permissions, event 3 is broadcast, and handleSignOutReason(0) shows the auth-failed
		// dialog because criticalPermissionDenied was just set.
		if (!token.getDeclinedPermissions().isEmpty())
		{
			boolean hasCriticalPermissionsDeniedByUser = false;
			for (String permission : token.getDeclinedPermissions())
			{
				hasCriticalPermissionsDeniedByUser = FacebookHelper.containsPermissionResource(permission);
				if (hasCriticalPermissionsDeniedByUser)
				{
					break;
				}
			}
			if (hasCriticalPermissionsDeniedByUser)
			{
				this.refreshPending = false;
				this.criticalPermissionDenied = true;
				UserPrefs.setFacebookLoginState(
						this,
						10);
				Logger.logVerbose("FacebookSyncHelper::: critical Facebook permission has been denied. Do not login");
				onMessage(3, null);

				Logger.logVerbose("FacebookSyncHelper:::  Showing Error Dialog OnTokenRefreshed criticalPermissionDenied");
				handleSignOutReason(0);
				return;
			}
		}
		// When the sync state is finalized (9), a good refresh counts as a login: event 2 is sent
		// and hasRefreshedEarlier blocks further login attempts. For any other state the refresh
		// only ends the pending flag.
		int fbState = UserPrefs.getFacebookSyncState(this);
		if (fbState == 9)
		{
			Logger.logInfo("FacebookSyncHelper:::  SENDING LOGIN_SUCCESS_BROADCAST ON TOKEN REFRESH");
			onMessage(2, null);
			this.hasRefreshedEarlier = true;
		}
		this.refreshPending = false;
	}


	@Override
	public void OnTokenRefreshFailed(FacebookException error)
	{
		Logger.logVerbose("FacebookSyncHelper::: Facebook AccessToken refresh failed, broadcast FACEBOOK_LOGIN_FAILED");
		Logger.logVerbose("FacebookSyncHelper::: Facebook onTokenRefreshFailed is ignored. FIXME " + error.getMessage());
		this.refreshPending = false;
		// A missing current token after a failed refresh means a full login is needed. Login state
		// 0 makes startFacebookLogin log in from scratch, and the two flags make the next
		// handleSignOutReason clear user data. With a token still present, the failure is only
		// logged and no state changes.
		if (com.facebook.AccessToken.getCurrentAccessToken() == null)
		{
			Logger.logError("FacebookSyncHelper:::  User has probably removed us from Facebook. Need full login");
			this.criticalPermissionDenied = true;
			this.userRemovedFromFacebook = true;
			UserPrefs.setFacebookLoginState(
					this, 0);

			LocalBroadcastManager.getInstance(this).sendBroadcast(
					new Intent("FACEBOOK_LOGIN_FAILED"));
		} else {
			Logger.logInfo("FacebookSyncHelper:::  " + error.getMessage());
			error.printStackTrace();
		}
	}

	@Override
	public void onSuccess(LoginResult result) {
		String lastUUID = UserPrefs.getStringPreference(
				this, UserPrefs.USER_UUID, null);
		boolean userChanged = false;

		// The stored id is the SDK user id with "1" in front. A stored "1123" followed by an SDK
		// id "456" gives "1456", which differs, so event 2 carries "true". With no stored id, the
		// first login never counts as a change.
		String userId = "1" + result.getAccessToken().getUserId();
		if ((lastUUID != null) && (!lastUUID.equals(userId))) {
			userChanged = true;
		}

		UserPrefs.setStringPreference(this, UserPrefs.USER_UUID, userId);

		// A critical denial stores login state 10 and offers to request just the denied
		// permissions again. Otherwise the login and sync states both become 1 before event 2 is
		// sent, so listeners see the new state.
		if (hasDeniedCriticalPermission(result.getAccessToken().getDeclinedPermissions())) {
			UserPrefs.setFacebookLoginState(this,
					10);

			showPermissionDeniedDialog(result.getAccessToken().getDeclinedPermissions());
		} else {
			UserPrefs.setFacebookLoginState(this, 1);

			UserPrefs.setFacebookSyncState(this, 1);


			onMessage(2, userChanged ? "true"	: null);
		}
	}

	@Override
	public void onCancel() {
		// The analytics event is logged only during first-time setup; the preference defaults to
		// true when unset. Event 0 has no dialog branch in handleLoginError, so it is broadcast
		// directly.
		if (UserPrefs.getBooleanPreference(this,
				"preference_first_time_user_setup", Boolean.valueOf(true))) {
			Analytics.logSignUpWithValue(this,
					"fb_cancelled", 0);
		}

		onMessage(0, null);
	}

	@Override
	public void onError(FacebookException ex) {
		Logger.logVerbose("FacebookSyncHelper:::  Facebook Error : "
				+ ex.getMessage());

		String faceBookError = ex.getMessage();

		if (UserPrefs.getBooleanPreference(this,
				"preference_first_time_user_setup", Boolean.valueOf(true))) {
			Analytics.logSignUpWithValue(this,
					"fb_signin_error", 0);
		}

		// The SDK message travels as the event text: non-null shows it in an alert and broadcasts
		// when dismissed, and null shows the connectivity dialog.
		onMessage(1, faceBookError);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (facebookSession != null) {
			// Without this forwarding, LoginManager and ShareDialog results never reach their
			// registered callbacks.
			facebookSession.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startFacebookLogin() {
		// A pending refresh or one already completed in this activity suppresses the call, so
		// repeated taps cannot start overlapping logins.
		if (this.hasRefreshedEarlier || this.refreshPending) {
			return;
		}
		Logger.logInfo("FacebookSyncHelper::: Performing facebook login ");

		// The callback is registered on every call, before any branch, so each login path reports
		// to this activity.
		LoginManager.getInstance().registerCallback(this.facebookSession, this);

		// Login states -1 and 0 need a full login with the required permissions. States 1 and 11
		// are already logged in: an unfinished sync reports success at once, while a finalized one
		// (9) refreshes the token, answered by OnTokenRefreshed or OnTokenRefreshFailed. State 10
		// asks again for the permission keys. Any other state only registers the callback.
		switch (UserPrefs.getFacebookLoginState(this)) {
			case -1:
			case 0:
                Logger.logVerbose("FacebookSyncHelper:::  Performing full login");
                LoginManager.getInstance().logInWithReadPermissions(this, FacebookHelper.getRequiredPermissions());

				break;
			case 1:
			case 11:
				int fbState = UserPrefs.getFacebookSyncState(this);
				if (fbState != 9) {
					Logger.logVerbose("FacebookSyncHelper::: PREFERENCE_STATE_FB_LOGGED_IN  sending login success");

					onMessage(2, null);
				} else {
                    Logger.logVerbose("FacebookSyncHelper:::  Logged In and state is finalized. perform access token refresh instead");

                    this.refreshPending = true;

                    com.facebook.AccessToken.refreshCurrentAccessTokenAsync(this);
				}

				break;
			case 10:
                Logger.logVerbose("FacebookSyncHelper:::  Performing PREFERENCE_SATET_FB_CRITICAL_PERMISSION_DENIED login");
                LoginManager.getInstance().logInWithReadPermissions(this, FacebookHelper.getPermissionKeys());
		}

	}

	@Override
	public void onMessage(int event, final String message) {
		// Events arriving while the activity finishes are dropped, so no dialog or broadcast is
		// started for a closing screen.
		if (!isFinishing())
			handleLoginError(this, event, message);
	}

	/**
	 * Events 1, 5 and 8 may show a dialog. In that case the broadcast waits for its dismissal,
	 * because showErrorDialog receives isBroadcastHandled as true. Event 8 with
	 * NO_FB_PHOTHOS_PERMISSION broadcasts itself. Everything else is broadcast at the end under
	 * its possibly rewritten errorType.
	 */
	public void handleLoginError(final Context context, int errorType, final String message) {
		int errorMessage = 0, errorTitle = 0;
		// errorFacebook keeps the original type for the alert path, which returns before the
		// broadcast at the end.
		int errorFacebook = errorType;
		boolean dialogDisplayed = false;
		boolean isBroadcastHandled = true;
		switch (errorType) {
			case 1:

				if (message == null) {
					// Connectivity problem.
					errorMessage = AppHelper
							.getConnectivityMessage(context);
					errorTitle = AppHelper.getConnectivityTitle(context);
					dialogDisplayed = true;
				}
				else
				{
					showAlertDialog(context, context.getString(R.string.fb_login_error), message, true, errorFacebook, null);
					return;
				}
				break;
			case 5:
				// message must be a decimal number here; onResult2 sends String.valueOf(queryInfo)
				// for event 5. Only QUERY_EXTRA_DUMMY shows a dialog, and other codes are
				// broadcast for listeners to handle.
				int errCode = Integer.parseInt(message);
				if (errCode == QUERY_EXTRA_DUMMY) {
					errorMessage = AppHelper
							.getConnectivityMessage(context);
					errorTitle = AppHelper.getConnectivityTitle(context);
					dialogDisplayed = true;
				} else {
					isBroadcastHandled = false;
				}
				break;
			case 8:
				if (message == null) {
					// Connectivity problem.
					errorMessage = AppHelper
							.getConnectivityMessage(context);
					errorTitle = AppHelper.getConnectivityTitle(context);
					dialogDisplayed = true;
				} else {
					switch (message) {
						case "ERROR_REASON_PHOTOS_DOWNLOAD_FAILED":
							errorMessage = AppHelper
									.getConnectivityMessage(context);
							errorTitle = AppHelper.getConnectivityTitle(context);
							dialogDisplayed = true;
							break;
						case "NO_FB_PHOTHOS_PERMISSION":
							// The missing-permission case is rebroadcast as event 11, after
							// setting the same sync state 6 that a successful photo download sets.
							// The photo step is thus treated as done without pictures.
							errorType = 11;
							Logger.logError("FacebookSyncHelper:::  facebook profile picture permission is not available setting profile state to PREFERENCE_STATE_EDIT_PROFILE_FOR_SA");

							UserPrefs.setFacebookSyncState(
									context, 6);

							sendBroadcastEvent(errorType, message);

							break;
						default:
							Logger.logError("FacebookSyncHelper:::  Facebook error message = "
									+ message);
							errorMessage = AppHelper
									.getConnectivityMessage(context);
							errorTitle = AppHelper.getConnectivityTitle(context);
							dialogDisplayed = true;
					}
				}
				break;
			default:
				isBroadcastHandled = false;
		}
		if (dialogDisplayed) {
			// The final copies let the Runnable read values that the switch assigned; the dialog
			// is posted to the UI thread because events can arrive from other threads.
			final int mes = errorMessage, tit = errorTitle, tyep = errorType;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showErrorDialog(mes, tit, true, tyep, message);
				}
			});
		}
		if (!isBroadcastHandled)
			sendBroadcastEvent(errorType, message);
	}

	private void sendBroadcastEvent(int errorType, String message) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// The action and the data extra share one string; receivers read the int type and the
		// string message from the two extras.
		Intent intent = new Intent("FBSYNCHELPER_BROADCAST_EVENT_DATA");
		intent.putExtra("FBSYNCHELPER_BROADCAST_EVENT_TYPE", errorType);
		intent.putExtra("FBSYNCHELPER_BROADCAST_EVENT_DATA", message);

		manager.sendBroadcast(intent);

	}

	private boolean hasDeniedCriticalPermission(
			Collection<String> permissionsDenied) {
		boolean foundDeniedCriticalPermission = false;
		// Only the first critical permission found is logged to analytics, and only during
		// first-time setup; the method returns true as soon as one is found.
		for (String permission : permissionsDenied) {
			if (FacebookHelper.containsPermissionResource(permission)) {
				if (UserPrefs.getBooleanPreference(this, "preference_first_time_user_setup", Boolean.valueOf(true)))
				{
					Analytics.logSignUpWithValue(this, "fb_perm_den_" + permission, 0);
				}
				foundDeniedCriticalPermission = true;
				break;
			}

		}

		return foundDeniedCriticalPermission;
	}

	private void showPermissionDeniedDialog(
			Collection<String> permissionsDenied) {
		Resources resource = getResources();
		String errorMsg = resource.getString(R.string.permission_denied_message)
				+ System.getProperty("line.separator");
		String title = resource.getString(R.string.permission_denied_title);

		Iterator<String> iterator = permissionsDenied.iterator();
		final Collection<String> toRequest = new ArrayList();
		while (iterator.hasNext()) {
			String permission = iterator.next();
			// Each critical denied permission adds its explanatory string on a new line and joins
			// the list that Allow will request again. Non-critical denials are neither shown nor
			// requested.
			if (FacebookHelper.containsPermissionResource(permission)) {
				errorMsg = errorMsg
						+ System.getProperty("line.separator")
						+ getResources().getString(
						FacebookHelper.getPermissionResId(permission));

				toRequest.add(permission);
			}

		}

		new AlertDialog.Builder(this).setTitle(title).setMessage(errorMsg)
				.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The re-request returns through the same LoginManager callback, so
						// onSuccess checks the declined permissions again.
						LoginManager.getInstance().logInWithReadPermissions(FacebookSyncHelper.this, toRequest);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.logError("FacebookSyncHelper::: Re-Login for Permission denied");
					}
				})

				.setCancelable(false).show();
	}

	/**
	 * Set by displayDialog while its dialog is showing and reset to null by its button and dismiss
	 * listener.
	 */
	AlertDialog errorDialog;

	public void handleSignOutReason(int reason) {
		String title = null, message = null;
		boolean msgChanged = false;
		// Reason 5 clears user data and reason 4 logs out, each with its own message. Either is
		// then overridden by the auth-failed message when a critical denial or removal flag is
		// set. Both flags are cleared so the dialog is not repeated; reason 0 with no flags shows
		// nothing.
		if (reason == 5)
		{
			message = getString(R.string.user_kicked_out_from_server);
			title = getString(R.string.user_kicked_out_title);
			AppHelper.getInstance(asContext()).clearUserData(true);
			msgChanged = true;
		} else if (reason == 4) {
			message = getString(R.string.user_signed_in_on_different_device);
			title = getString(R.string.user_signed_in_different_device_title);
			AppHelper.getInstance(asContext()).logout(false);
			msgChanged = true;
		}
		if ((this.criticalPermissionDenied) || (this.userRemovedFromFacebook))
		{
			message = getString(R.string.fb_auth_failed);
			title = getString(R.string.fb_auth_failed_title);
			if (this.userRemovedFromFacebook)
			{
				AppHelper.getInstance(asContext()).clearUserData(true);
			}
			this.criticalPermissionDenied = false;
			this.userRemovedFromFacebook = false;
			msgChanged = true;
		}

		if (msgChanged) {
			displayDialog(title, message);
		}
	}

	void onPermissionsRefused() {
	}

	void onPermissionsGranted() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			// Only hasRefreshedEarlier survives recreation; refreshPending starts false again.
			this.hasRefreshedEarlier = savedInstanceState.getBoolean(HAS_REFRESHED_OCCURRED_EARLIER, this.hasRefreshedEarlier);
		}
	}

	/**
	 * Clearing both flags lets the next startFacebookLogin proceed past its early return.
	 */
	public void resetFlags()
	{
		this.hasRefreshedEarlier = false;
		this.refreshPending = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(HAS_REFRESHED_OCCURRED_EARLIER, this.hasRefreshedEarlier);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Despite the names, this shows an SDK ShareDialog for the given content. Its result arrives
	 * through the shared CallbackManager, so onActivityResult must keep forwarding.
	 */
	public void launchLogin(com.facebook.share.model.ShareContent login_request, FacebookCallback callback)
	{
		com.facebook.share.widget.ShareDialog loginManager = new com.facebook.share.widget.ShareDialog(this);
		loginManager.registerCallback(this.facebookSession, callback);
		loginManager.show(login_request);
	}

	/**
	 * The dialog comes from AppHelper using resource ids. The event broadcast waits for dismissal
	 * only when isBroadcastHandled is true, so listeners react after the user has seen the error.
	 */
	private void showErrorDialog(int msgResId, int titleResId, final boolean isBroadcastHandled, final int errorCode, final String message) {
		// we display errors only when activity is available.
		if (!isFinishing()) {
			Logger.logVerbose("FacebookSyncHelper:::  displaying error dialog ");
			AlertDialog dialog = AppHelper
					.getInstance(FacebookSyncHelper.this).buildErrorDialog(FacebookSyncHelper.this, titleResId, msgResId);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// now tell everyone manually.
					if (isBroadcastHandled)
						sendBroadcastEvent(errorCode, message);
				}
			});

			dialog.show();
		}
	}

	private void showAlertDialog(Context context, String title, String msg, final boolean isBroadcastHandled, final int errorCode, final String message) {
		// we display errors only when activity is available.
		if (!isFinishing()) {
			Logger.logVerbose("FacebookSyncHelper:::  displaying error dialog ");
			AlertDialog dialog;
			// The passed context is wrapped with AppTheme so the dialog is styled even when
			// context has another theme; dismissal triggers the same deferred broadcast as
			// showErrorDialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppTheme));
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// now tell everyone manually.
					if (isBroadcastHandled)
						sendBroadcastEvent(errorCode, message);
				}
			});
			dialog.show();
		}
	}
}
