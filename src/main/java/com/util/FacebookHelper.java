package com.util;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Facebook Graph requests for profile fields, albums and pictures, and reports every
 * outcome through ResultCallback2.onResult2.
 */
public class FacebookHelper  {

	
	/**
	 * Only three of the required permissions have display strings. The map cannot be modified
	 * after static init.
	 */
	private static final Map<String, Integer> permissionResIds;
	
	static {
		Map<String, Integer> tmp = new HashMap<>();
		tmp.put("user_birthday", R.string.user_birthday);
		tmp.put("user_work_history", R.string.user_work_ex);
		tmp.put("user_education_history", R.string.user_edu_history);
		permissionResIds = Collections.unmodifiableMap(tmp);
	}

	static boolean containsPermissionResource(String key) {
		return permissionResIds.containsKey(key);
	}
	
	static int getPermissionResId(String key) {
		// Unboxing a missing key throws NullPointerException; check containsPermissionResource
		// first.
		return permissionResIds.get(key);
	}
	// Facebook permissions required by the app
	static ArrayList<String> getRequiredPermissions() {
		// A new list is built on each call, so callers may change it.
		ArrayList<String> permissions = new ArrayList<> ();

		permissions.add("public_profile");
		permissions.add("user_birthday");
		permissions.add("email");
        permissions.add("user_friends");
		permissions.add("user_photos");
		permissions.add("user_work_history");
		permissions.add("user_education_history");
        permissions.add("user_relationships");
		return permissions;
	}
	
	public static ArrayList<String> getPermissionKeys() {
		// A copy of the keys, in HashMap order rather than insertion order.
		return new ArrayList<> (permissionResIds.keySet());
	}

	/**
	 * Queries facebook for the required information about the user and send results to the callback provided
	 * @param callback - The callback which have to be notified about the results of the query
	 * @return - New request to query the data from facebook
	 */
	public static GraphRequest queryRequiredProfileFields(final ResultCallback2 callback) {
		
		Bundle params = new Bundle();
        // Every field read in the callback must be listed here; a missing one is reported as an
        // ERROR for that field.
        params.putString("fields",
        		"first_name,last_name,gender,birthday,email,picture,work{employer,position},education,relationship_status,is_verified");
        
		GraphRequest.GraphJSONObjectCallback simpleCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject response, GraphResponse fbResponse) {
				// A request-level error yields this single callback and no per-field results.
				if(fbResponse.getError() != null) {
					Logger.logInfo("==== ++++ ===== graphQueryForSARequiredFields() ===== ");
					callback.onResult2(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1,
							ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_DUMMY, fbResponse.getError().getErrorMessage(), fbResponse.getError().getErrorType());
				} else {
					// Checking whether all the required fields are available
					boolean basicInfoPresent = true;
					// Bits of missing basic fields: FNAME 0x01, LNAME 0x02, DOB 0x04, GENDER 0x08.
					// Missing last name and birthday give 0x06.
					int mask = 0;
					String isVerified = "";

					if(reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "first_name", response, callback, ResultCallback2.QUERY_EXTRA_FNAME, true) == null) {
						basicInfoPresent = false;
						mask |= ResultCallback2.QUERY_EXTRA_FNAME;
					}

					if(reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "last_name", response, callback, ResultCallback2.QUERY_EXTRA_LNAME, true) == null) {
						basicInfoPresent = false;
						mask |= ResultCallback2.QUERY_EXTRA_LNAME;
					}

					String gender = reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "gender", response, callback, ResultCallback2.QUERY_EXTRA_GENDER, true);
					// A gender other than male or female, ignoring case, counts as missing, even
					// though reportField already sent COMPLETE for it.
					if(gender == null || gender.isEmpty() || (!gender.equalsIgnoreCase("male") && !gender.equalsIgnoreCase("female"))) {
						basicInfoPresent = false;
						mask |= ResultCallback2.QUERY_EXTRA_GENDER;
					}

					if(reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "birthday", response, callback, ResultCallback2.QUERY_EXTRA_DOB, true) == null) {
						basicInfoPresent = false;
						mask |= ResultCallback2.QUERY_EXTRA_DOB;
					}

					// Email, relationship status, verification, work and education are reported
					// but never affect the summary mask.
					reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "email", response, callback, ResultCallback2.QUERY_EXTRA_EMAIL, true);

					reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "relationship_status", response, callback, ResultCallback2.QUERY_EXTRA_REL_STATUS, true);
					
					isVerified = reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "is_verified", response, callback,
							ResultCallback2.QUERY_EXTRA_USER_IS_VERIFIED, true);
					

					// Report user's profile picture status
					// The logic here (calling to callback) is not called if the user doesn't have a profile pic on FB
					String profilePicUrl = "";
					boolean userHasPP = true;
					try {
						JSONObject pictureObj = response.getJSONObject("picture").getJSONObject("data");
						// is_silhouette true means the account shows the default picture.
						userHasPP = !pictureObj.getBoolean("is_silhouette") ? true : false;
						profilePicUrl = pictureObj.getString("url");
					} catch (JSONException e) {
						callback.onResult2(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_PP, "Couldn't get profile picture validity ", null);
						profilePicUrl = null;
					}

					if(!userHasPP) {
						// Only logged, the callback is not notified
						Logger.logError("FBError : User doesn't have a facebook profile picture set.");
					} else if(profilePicUrl != null) {
						callback.onResult2(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, ResultCallback2.QUERY_STATUS_COMPLETE, ResultCallback2.QUERY_EXTRA_PP, profilePicUrl, String.valueOf(userHasPP));
					}
					
					reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "work", response, callback, ResultCallback2.QUERY_EXTRA_WORK, true);
					reportField(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, "education", response, callback, ResultCallback2.QUERY_EXTRA_EDUCATION, true);

					// Sent after all per-field results. Success is 0, not QUERY_STATUS_COMPLETE.
					// The key carries the is_verified text, which is null when absent.
					callback.onResult2(QueryType.QUERY_FOR_SA_REQUIRED_INFO_1, !basicInfoPresent ?
							ResultCallback2.QUERY_STATUS_ERROR : 0, mask, "", isVerified);
				}
            }
        };
        
		GraphRequest requestCallout;
		requestCallout = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
				simpleCallback);
        requestCallout.setParameters(params);
        
        return requestCallout;
	}
	
	/**
	 * It checks for the key specified in the response object. If it exists it returns the value associated with it. 
	 * Otherwise it returns null to the caller object.
	 * @param field - key to look for in the response object
	 * @param response - The response we got from Facebook
	 * @param callback 
	 * @param queryInfo 
	 * @return - returns the value if the key is present otherwise returns null
	 */
	private static String reportField(final QueryType queryType,final String field, final JSONObject response, final ResultCallback2 callback, final int queryInfo, final boolean throwOnCallBack) {

		String key = null;
		try {
			key = response.getString(field);
		} catch (JSONException e) {
			Logger.logInfo("==== ++++ ===== checkNReport ===== " + queryType.toString() + field);
			callback.onResult2(queryType, ResultCallback2.QUERY_STATUS_ERROR, queryInfo, "Couldn't get " + field, null);
		}
		if(throwOnCallBack && key != null) {
			callback.onResult2(queryType, ResultCallback2.QUERY_STATUS_COMPLETE, queryInfo, null, key);
		}
		return key;
	}
	
	/**
	 * Removes/disconnects the app from facebook.This is the android way of "Disconnecting" user from facebook'
	 * especially if user signed in using SDK
	 */
	static void disconnectFacebook() {
		Logger.logInfo("FBHelperStub:::: Disconnect from facebook received ");
		// Skipped when AccessToken.getCurrentAccessToken() returns null; no callback is made in either case.
		if(AccessToken.getCurrentAccessToken() != null) {
		    new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
		
		        @Override
		        public void onCompleted(GraphResponse response) {
		        	// Logging out from the app once the request completes
					Logger.logInfo("FBHelperStub:::: Disconnect from facebook request completed");

					if (com.facebook.login.LoginManager.getInstance() != null) {
						com.facebook.login.LoginManager.getInstance().logOut();
					}
		        }
		    }).executeAsync();
		}
	}
	
	static void getPicturesFromAlbum( final ResultCallback2 callback, final String profilePicAlbumId, final int queryInfo) {
		String s = "/" + profilePicAlbumId + "/photos";
		Bundle params = new Bundle();
		// queryInfo is used as the page limit here, a count rather than a bit mask: 10 sends limit
		// "10".
		params.putString("limit", String.valueOf(queryInfo));

		
		GraphRequest pictureDownloadRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), s, params, HttpMethod.GET, new GraphRequest.Callback() {
	        @Override
	        public void onCompleted(GraphResponse response) {
				
	        	if(response.getError() != null) {									// Report the error to the callback, otherwise process the album
	        		Logger.logInfo("==== ++++ ===== getPicturesFromAlbum() ===== ");
	        		callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_DUMMY, response.getError().getErrorMessage(), response.getError().getErrorType());
				} else {
					JSONObject resp = response.getJSONObject();
					if(resp == null) {
						callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_MIGRATION_PROFILE_PICS, profilePicAlbumId, "");
					} else {
						try {
							JSONArray arr = resp.getJSONArray("data");
							PictureUrlCollector picCollector = new PictureUrlCollector(arr.length());
							for(int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								if(obj.getString("id") != null) {
									String objectId = obj.getString("id");
									// Each photo id becomes a relative "<id>/picture" path, which
									// downloadPictures relies on.
									String s = objectId + "/picture";
									Bundle params = new Bundle();
									params.putBoolean("redirect", false);
									picCollector.addPictureId(s);
								}
							}														// At this point I have collected all the picture ids
							// The progress notice goes out before the per-picture batch; the album
							// id travels as the key.
							callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_PROGRESS, ResultCallback2.QUERY_EXTRA_MIGRATION_PROFILE_PICS, "Profile Album Download Started", profilePicAlbumId);
							picCollector.downloadPictures(callback);					// Requesting the picture urls
							
						} catch (JSONException e) {
							Logger.logException(e);
						}
					}
				}
	        }                  
		});
		pictureDownloadRequest.executeAsync();
	}
	
	static GraphRequest getProfilePictureAlbumId( final ResultCallback2 callback) {
		
		Bundle params = new Bundle();
        params.putString("fields","albums{type}");
        
		GraphRequest.GraphJSONObjectCallback simpleCallback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject response, GraphResponse fbResponse) {
				if(fbResponse.getError() != null) {
					Logger.logInfo("==== ++++ ===== getProfilePictureAlbumID() ===== ");
					callback.onResult2(QueryType.QUERY_FOR_PICTURE_ALBUM_ID, ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_DUMMY, fbResponse.getError().getErrorMessage(), fbResponse.getError().getErrorType());
				} else {
					// Looking for the album of type "profile"
					String profilePicAlbumId = null;
					try {
						JSONArray albumData = response.getJSONObject("albums").getJSONArray("data");
						// The first album whose type is "profile" wins.
						for(int i = 0; i < albumData.length(); i++) {
							JSONObject albumObj = albumData.getJSONObject(i);
							String albumId = albumObj.getString("type");
							if(albumId.equals("profile")) {
								profilePicAlbumId = albumObj.getString("id");
								break;
							}
						}
					} catch (JSONException e) {
						// A parse failure leaves the id null, so the ERROR result below is still
						// sent.
						Logger.logException(e);
					}
					
					if(profilePicAlbumId != null) {
						// Success here is signalled with 0, not QUERY_STATUS_COMPLETE.
						callback.onResult2(QueryType.QUERY_FOR_PICTURE_ALBUM_ID, 0, ResultCallback2.QUERY_EXTRA_MIGRATION_PROFILE_PICS, "", profilePicAlbumId);
					} else {
						callback.onResult2(QueryType.QUERY_FOR_PICTURE_ALBUM_ID, ResultCallback2.QUERY_STATUS_ERROR, ResultCallback2.QUERY_EXTRA_MIGRATION_PROFILE_PICS, "", null);
					}
					
				}
            }
        };
        
		GraphRequest requestCallout;
		requestCallout = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
				simpleCallback);
        requestCallout.setParameters(params);
        
        return requestCallout;
	}
	

	/**
	 * This is the new callback which can be implemented by class to get the results of the queries it sends
	 * to facebook to process. The queries can be partial result queries like fetching profile pictures and the caller
	 * need to be aware about the status of the query.<p>
	 * The object calling the query will also be responsible to handle the result and do the necessary processing on it.
	 * <p>
	 * Note: The implementing class will need to know the QueryType sent.
	 * @param queryType - Type of query calling the callback.
	 * @param queryStatus - Status of the query {complete, error, progress}
	 * @param queryInfo - Bitwise integer of the stuff sent to the third party for processing (input to the callback)
	 * @param jsonBlob - Jsonblob (if any) returned by the third party provider
	 * @param key - One of the things which can be stored in this field is selected Album ID or Key to other data stored
	 */
	public interface ResultCallback2 {
		/**
		 * Statuses run 1 to 3, while summary results use 0 for success. The extra values are
		 * distinct bits so they can be OR'd into a mask. 0xFFFF marks request-level errors. The
		 * picture-URL results use the literal 512, which has no constant here.
		 */
		static final int QUERY_STATUS_ERROR = 1;
		static final int QUERY_STATUS_PROGRESS = 2;
		static final int QUERY_STATUS_COMPLETE = 3;

		static final int QUERY_EXTRA_DUMMY = 0xFFFF;
		static final int QUERY_EXTRA_WORK = 0x20;
		static final int QUERY_EXTRA_EDUCATION = 0x40;
		static final int QUERY_EXTRA_PP = 0x10;
		static final int QUERY_EXTRA_EMAIL = 0x80;
		static final int QUERY_EXTRA_REL_STATUS = 0x800;
		static final int QUERY_EXTRA_USER_IS_VERIFIED = 0x1000;
		static final int QUERY_EXTRA_FNAME = 0x01;
		static final int QUERY_EXTRA_LNAME = 0x02;
		static final int QUERY_EXTRA_GENDER = 0x08;
		static final int QUERY_EXTRA_DOB = 0x04;
		static final int QUERY_EXTRA_MIGRATION_PROFILE_PICS = 0x100;

	    public void onResult2(QueryType queryType, int queryStatus, int queryInfo, String jsonBlob, String key);
	}

    public enum QueryType {
		/**
		 * Codes are not ordinals, and 4 is unused.
		 */
		QUERY_BASIC_INFO("QUERY_BASIC_INFO", 0),
		QUERY_WORK_EX("QUERY_WORK_EX", 1),
		QUERY_EDU_HISTORY("QUERY_EDU_HISTORY", 2),
		QUERY_DOWNLOAD_PICTURES_FROM_ALBUM("QUERY_DOWNLOAD_PICTURES_FROM_ALBUM", 3),
		QUERY_FOR_PICTURE_URLS("QUERY_FOR_PICTURE_URLS", 5),
		QUERY_BATCH_REQUEST("QUERY_BATCH_REQUEST", 6),
		QUERY_FOR_BIRTHDAY("QUERY_FOR_BIRTHDAY", 7),
		QUERY_FOR_GENDER("QUERY_FOR_GENDER", 8),
		/**
		 * The label differs from the constant name, so valueOf(toString()) fails for this value.
		 */
		QUERY_FOR_PICTURE_ALBUM_ID("QUERY_FOR_PICTURE_ALBUM", 9),
		QUERY_FOR_SA_REQUIRED_INFO_1("QUERY_FOR_SA_REQUIRED_INFO_1", 10),
		QUERY_FOR_SA_REQUIRED_INFO_2("QUERY_FOR_SA_REQUIRED_INFO_2", 11),
		QUERY_EXTRA("QUERY_EXTRA", 255);

		private String label;

		private int code;

		QueryType(String label, int code) {
			this.label = label;
			this.code = code;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getCode() {
			return code;
		}
	};
	

	/**
	 * Collects picture paths, then gathers their URLs from one batch; one instance serves one
	 * album request.
	 */
	private static class PictureUrlCollector {
		List<String> ids = null, urls = null;
		
		PictureUrlCollector(int ic) {
			ids = new ArrayList<>(ic);
			urls = new ArrayList<>(ic);
		}
		
		void addPictureId(String id) {
			ids.add(id);
		}
		
		void downloadPictures(final ResultCallback2 callback) {
			// With no pictures, a single ERROR with count "0" is the only result.
			if(ids.isEmpty())
				callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_ERROR, 512, "0", null);
			else {
				// All picture requests are sent in a single batch
				GraphRequestBatch batch = new GraphRequestBatch();
				GraphRequest.Callback c  = new GraphRequest.Callback() {
					
					@Override
					public void onCompleted(GraphResponse response) {
						// Each resolved URL is reported as COMPLETE right away. A response without
						// data.url is only logged.
						JSONObject obj = response.getJSONObject();
						try {
							String url = obj.getJSONObject("data").getString("url");
							urls.add(url);
							callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_COMPLETE, 512, (String)response.getRequest().getTag(), url);
							
						} catch (JSONException | NullPointerException e) {
							Logger.logException(e);
						}
						
					}
				};
				for(String id:ids) {
					Bundle params = new Bundle();
					params.putBoolean("redirect", false);
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), id, params, HttpMethod.GET, c);
					// The ids added above all contain '/', so this keeps the photo id:
					// "123/picture" gives "123".
					String fid = id.substring(0, id.indexOf(File.separator));
					request.setTag(fid);
					batch.add(request);
				}
				
				batch.addCallback(new GraphRequestBatch.Callback() {
					
					@Override
					public void onBatchCompleted(GraphRequestBatch completedBatch) {
						// Joins the URLs with '|': three URLs give "a|b|c" and ic = 3. Because ic
						// ends equal to urls.size(), any non-empty result reports status 0, with
						// the count in jsonBlob.
						String urls = "";
						int status = ResultCallback2.QUERY_STATUS_ERROR, ic = 0;
						if(!PictureUrlCollector.this.urls.isEmpty()) {
							 int i;
							for(i=0;i<PictureUrlCollector.this.urls.size()-1;i++) {
								urls += PictureUrlCollector.this.urls.get(i) + "|";
								ic++;
							}
							urls += PictureUrlCollector.this.urls.get(PictureUrlCollector.this.urls.size()-1);
							ic++;
						}
						if(ic > 0) {
							if(ic == PictureUrlCollector.this.urls.size())
								status = 0;
							callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, status, 512, String.valueOf(ic), urls);
						} else {
							callback.onResult2(QueryType.QUERY_FOR_PICTURE_URLS, ResultCallback2.QUERY_STATUS_ERROR, 512, "0", null);
						}
					}
				});
				
				batch.executeAsync(); // Executes the batch
			}
		}
	}
}
