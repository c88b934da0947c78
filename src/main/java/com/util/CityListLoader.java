/*
 * Downloads a JSON city list into a local file, parses it into City objects and reports the
 * outcome through CityListCallback. The constructor stores its arguments and starts the download
 * at once. The request listener's processItem either reports failure or hands the saved file's
 * path to parseCities. parseCities appends to the cities vector held by the loader and passes that
 * same vector to onCitiesLoaded.
 */
package com.util;

import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.HttpRequestProcessor;
import com.welvelix.client.model.HttpRequestProcessor.HttpRequest;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class CityListLoader {

	private String sourceUrl;
	private Context context;

	private CityListCallback callback;

	private Vector<City> cities = new Vector<>();

	public CityListLoader(Context context, CityListCallback callback, String sourceUrl) {
		this.context = context;
		this.sourceUrl = sourceUrl;
		this.callback = callback;

		// The listener built here reads callback and context, so both fields are assigned before
		// the download starts.
		startDownload();
	}

	private void startDownload() {
		// Target file path: the early-bird directory plus the file name taken from sourceUrl. The
		// listener captures this same path, so parseCities reads exactly the file the request was
		// given.
		final String dirPath = StorageUtils.getEarlyBirdDir(context, false).getAbsolutePath() + File.separator + StorageUtils.getFileName(sourceUrl);
		String citiesUrl = StorageUtils.getEarlyBirdPath(sourceUrl);
		File dir = new File(dirPath).getParentFile();
		// Creates the parent directories of the target file so the download has a place to be
		// written.
		dir.mkdirs();
		TransferItem info = new TransferItem(null, dirPath, citiesUrl, -1);
		Uri uri = Uri.parse(citiesUrl);
		// The query part of the resolved URL is passed on its own alongside the full remote URL
		// taken from the TransferItem.
		HttpRequest request = new HttpRequest(info.getRemoteUrl(), uri.getQuery(), info, null, 2, null, false);
		HttpRequest[] requests = new HttpRequest[1];
		requests[0] = request;
		new HttpRequestProcessor(requests, new HttpRequestProcessor.RequestListener() {

			@Override
			public void onItemUpdated(Object context, HttpRequest request) {

			}

			@Override
			public void onRequestsFinished(Object context, int completed, int flags, HttpRequest...requests) {

			}

			@Override
			public void onBatchStarted(Object context, HttpRequest...requests) {

			}

			@Override
			public int processItem(Object context, int index, HttpRequest request) {
				// Returns 1 after a failed request and otherwise whatever parseCities returns: 0
				// on success, 1 on a parse failure.
				if(request.hasError()) {
					callback.onCitiesLoadFailed();
					return 1;
				} else {
					return parseCities(dirPath);
				}
			}

			@Override
			public int handleResponseStream(Object context, BufferedInputStream entityStream) {
				Logger.assertTrue(false, "FIXME:: Not expected yet");
				return 0;
			}
		}, null).execute(requests);
	}

	/**
	 * Expects {"node":[{"city":..,"lat":..,"lng":..,"url":..}, ...]}. Other top-level keys are
	 * skipped. Any exception, from I/O or malformed JSON, ends in onCitiesLoadFailed and a return
	 * of 1.
	 */
	private int parseCities(String dirPath) {
		Logger.logError("KOVA:: completed() File is downloaded");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(dirPath), "UTF-8"));
			JsonReader jsonReader = new JsonReader(reader);
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if (name.equals("node")) {
					jsonReader.beginArray();
					while (jsonReader.hasNext()) {
						jsonReader.beginObject();
						String url = null;
						Double longitude = null;
						Double latitude = null;
						String cityName = null;
						while (jsonReader.hasNext()) {
							String name2 = jsonReader.nextName();
							switch (name2) {
								case "lat":
									latitude = jsonReader.nextDouble();
									break;
								case "city":
									cityName = jsonReader.nextString();
									break;
								case "lng":
									longitude = jsonReader.nextDouble();
									break;
								case "url":
									url = jsonReader.nextString();
									break;
								default:
									jsonReader.skipValue();
									break;
							}
						}
						// Entries need city, lat and lng to be kept, while url may be absent. For
						// example, {"city":"A","lat":1.0} is dropped, and
						// {"city":"A","lat":1.0,"lng":2.0} is kept with a null url.
						if (cityName != null && latitude != null && longitude != null) {
							cities.add(new City(cityName, latitude, longitude, url));
						}
						// The inner loop has consumed every name in this entry, so the closing
						// brace is next.
						jsonReader.endObject();

					}
					jsonReader.endArray();
				} else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();

			// Hands over the loader's own vector, which also still holds any entries appended
			// before this parse.
			callback.onCitiesLoaded(cities);
		} catch (Exception e) {
			Logger.logException(e);
			callback.onCitiesLoadFailed();
			return 1;
		} finally {
			// Runs on both the success and failure paths, so the file handle is released either
			// way.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return 0;
	}

	public interface CityListCallback {

		void onCitiesLoaded(Vector<City> cities);

		void onCitiesLoadFailed();

	}

	public class City {

		private String name;

		private Double latitude;

		private Double longitude;

		private String url;

		City(String name, Double latitude, Double longitude, String url) {
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			// A present url is turned into its early-bird path, and a missing one stays null.
			this.url = url != null ? StorageUtils.getEarlyBirdPath(url) : null;
		}

		public String getName() {
			return name;
		}

		public Double getLatitude() {
			return latitude;
		}

		public Double getLongitude() {
			return longitude;
		}

		public String getUrl() {
			return url;
		}

	}
}
