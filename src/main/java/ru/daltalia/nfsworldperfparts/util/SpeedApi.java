/*
 * Queries the SpeedAPI web service rooted at BASE_URI. Nested holder classes build request URLs,
 * add query parameters from the Output, WorldLocale and WorldShard enums, and send a GET through
 * the HttpClientAdapter singleton. The returned JSON is mapped to enum values or a Date. Every
 * request asks for JSON output. A null response gives a null result, and a JSONException is logged
 * under a per-class tag instead of reaching the caller, so the caller gets whatever had been built
 * before the error.
 */
package ru.daltalia.nfsworldperfparts.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daltalia.util.HttpClientAdapter;

public class SpeedApi {

	private static final String LOG_TAG = SpeedApi.class.getSimpleName();

	// The system property "speedapi.base" replaces the default, e.g. for a local stand-in.
	private static final String BASE_URI = System.getProperty("speedapi.base", "http://world.needforspeed.com/SpeedAPI/ws");
	/**
	 * Server, Shard, Driver and Leaderboard build their paths from this game root, while News
	 * builds from BASE_URI directly.
	 */
	private static final String URI_GAME = BASE_URI + "/game/nfsw";

	public static class Leaderboard {

		/**
		 * On Android, where File.separator is "/", nested tags read as "SpeedApi/Leaderboard",
		 * "SpeedApi/Server" and so on.
		 */
		private static final String LOG_TAG = SpeedApi.LOG_TAG + File.separator + Leaderboard.class.getSimpleName();

		private static final String BASE_URI = URI_GAME + "/leaderboards";

		private Leaderboard() {
		}

	}

	public static class News {

		private static final String LOG_TAG = SpeedApi.LOG_TAG + File.separator + News.class.getSimpleName();

		// Get the news list
		// http://world.needforspeed.com/SpeedAPI/ws/cmsbridge/news?locale=[locale_of_the_news]&shard=[shard_name]&output=[xml,json]
		private static final String BASE_URI = SpeedApi.BASE_URI + "/cmsbridge/news";

		private News() {
		}

	}

	public static class Server {

		private static final String LOG_TAG = SpeedApi.LOG_TAG + File.separator + Server.class.getSimpleName();

		// Get the status of one specific server at a time
		// http://world.needforspeed.com/SpeedAPI/ws/game/nfsw/server/status?shard=[shard_name]&locale=[locale_of_the_news]&output=[xml,json]
		private static final String URI_STATUS = "/server/status";
		// Get the status of all available servers
		// http://world.needforspeed.com/SpeedAPI/ws/game/nfsw/servers/status?locale=[locale_of_the_news]&output=[xml,json]
		private static final String URI_STATUS_ALL = "/servers/status";
		/**
		 * The status paths are appended straight to the game root, giving
		 * .../game/nfsw/server/status and .../game/nfsw/servers/status.
		 */
		private static final String BASE_URI = URI_GAME;
		// a list with the status of all servers
		private static final String TAG_LIST_WORLD_SERVER_STATUS = "worldServerStatusList";
		private static final String TAG_WORLD_SERVER_STATUS = "worldServerStatus";
		private static final String TAG_MESSAGE = "message";
		private static final String TAG_LOCALIZED_MESSAGE = "localizedMessage";

		private Server() {
		}

		public enum Status {

			DOWN, UP;

			public final static String TAG = "status";

			public String getName() {
				return name();
			}

			/**
			 * The match is exact and case-sensitive against the constant name, so only "UP" or
			 * "DOWN" succeed. Any other string, including null, returns null.
			 */
			public static Status get(String name) {
				for (Status worldServerStatus : values()) {
					if (worldServerStatus.getName().equals(name))
						return worldServerStatus;
				}
				return null;
			}

		}

		/**
		 * Locale and shard are optional and are left out of the parameters when null. With EN and
		 * APEX the parameters are output=json, locale=en_US and shard=APEX. The method returns
		 * null if the response is null, if worldServerStatus or its status field is missing, or if
		 * the status string is not an exact constant name.
		 */
		public static Status getStatus(WorldLocale locale, Shard.WorldShard shard) {
			Status result = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(Output.JSON.getNameValuePair());
			if (locale != null)
				params.add(locale.getNameValuePair());
			if (shard != null)
				params.add(shard.getNameValuePair());
			JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI + URI_STATUS,
					HttpClientAdapter.HttpMethod.GET, params);
			if (jsonObject != null)
				try {
					result = getStatus(jsonObject.getJSONObject(TAG_WORLD_SERVER_STATUS));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "getStatus(WorldLocale locale, WorldShard shard) >> " + e.toString());
				}
			return result;
		}

		/**
		 * Returns null only when no JSON comes back. Otherwise it returns a list, which is empty
		 * if worldServerStatus or its worldServerStatusList array is missing. Parsing stops at the
		 * first bad element and keeps the entries added so far. Unrecognised status strings are
		 * added as null entries, so callers must expect nulls in the list.
		 */
		public static List<Status> getStatus(WorldLocale locale) {
			List<Status> result = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(Output.JSON.getNameValuePair());
			if (locale != null)
				params.add(locale.getNameValuePair());
			JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI + URI_STATUS_ALL,
					HttpClientAdapter.HttpMethod.GET, params);
			if (jsonObject != null) {
				result = new ArrayList<Status>();
				try {
					JSONArray jsonArray = jsonObject.getJSONObject(TAG_WORLD_SERVER_STATUS).getJSONArray(
							TAG_LIST_WORLD_SERVER_STATUS);
					if (jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							result.add(getStatus(jsonArray.getJSONObject(i)));
						}
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "getStatus(WorldLocale locale) >> " + e.toString());
				}
			}
			return result;
		}

		/**
		 * Both public overloads use this helper to turn one server object into a Status through
		 * its status field.
		 */
		private static Status getStatus(JSONObject jsonObject) {
			Status result = null;
			if (jsonObject != null) {
				try {
					result = Status.get(jsonObject.getString(Status.TAG));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "getStatus(JSONObject jsonObject) >> " + e.toString());
				}
			}
			return result;
		}

	}

	public static class Shard {

		private static final String LOG_TAG = SpeedApi.LOG_TAG + File.separator + Shard.class.getSimpleName();

		// Get the list of shards
		// http://world.needforspeed.com/SpeedAPI/ws/game/nfsw/shard/list?output=[xml,json]
		private static final String URI_LIST = "/list";
		private static final String BASE_URI = URI_GAME + "/shard";
		// a list of shards
		private static final String TAG_LIST = "shardList";
		private static final String TAG_NAME = "shardName";

		private Shard() {
		}

		public enum WorldShard {

			APEX, CHICANE;

			public static final String TAG = "shard";

			public String getName() {
				return name();
			}

			public NameValuePair getNameValuePair() {
				return new BasicNameValuePair(TAG, getName());
			}

			/**
			 * This uses the same exact, case-sensitive lookup as Status.get: "APEX" matches, but
			 * "Apex" or null gives null.
			 */
			public static WorldShard get(String name) {
				for (WorldShard shard : values()) {
					if (shard.getName().equals(name))
						return shard;
				}
				return null;
			}

			/**
			 * Makes no request. It returns the known shards in declaration order, APEX then
			 * CHICANE, as a fixed-size list backed by the values() array.
			 */
			public static List<WorldShard> getAll() {
				return Arrays.asList(values());
			}

		}

		/**
		 * Fetches .../game/nfsw/shard/list. It follows the same rules as
		 * Server.getStatus(WorldLocale): null on no response, an empty or partial list on parse
		 * errors, and null entries for names the enum does not know.
		 */
		public static List<WorldShard> getAll() {
			List<WorldShard> result = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(Output.JSON.getNameValuePair());
			JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI + URI_LIST,
					HttpClientAdapter.HttpMethod.GET, params);
			if (jsonObject != null) {
				result = new ArrayList<WorldShard>();
				try {
					JSONArray jsonArray = jsonObject.getJSONArray(TAG_LIST);
					if (jsonArray.length() != 0) {
						for (int i = 0; i < jsonArray.length(); i++)
							result.add(get(jsonArray.getJSONObject(i)));
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "getAll() >> " + e.toString());
				}
			}
			return result;
		}

		/**
		 * Reads the shardName field of one list element.
		 */
		private static WorldShard get(JSONObject jsonObject) {
			WorldShard result = null;
			if (jsonObject != null) {
				try {
					result = WorldShard.get(jsonObject.getString(TAG_NAME));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "get(JSONObject jsonObject) >> " + e.toString());
				}
			}
			return result;
		}

	}

	public static class Driver {

		private static final String LOG_TAG = SpeedApi.LOG_TAG + File.separator + Driver.class.getSimpleName();

		// Get the last login date
		// http://world.needforspeed.com/SpeedAPI/ws/game/nfsw/driver/[driver_name]/lastLogin?output=[xml,json]
		private static final String URI_LAST_LOGIN = "/lastLogin";
		private static final String BASE_URI = URI_GAME + "/driver";
		private static final String TAG_WEB_SERVICE_EXCEPTION = "webServiceException";
		private static final String TAG_ERROR_CODES = "errorCodes";
		private static final String TAG_STATUS_CODE = "statusCode";
		private static final String TAG_WORLD_LAST_LOGIN = "worldLastLogin";
		private static final String TAG_LAST_LOGIN = "lastLogin";

		public static final String ERROR_DRIVER_NAME = "DRIVERNAME_NO_MATCH";

		private Driver() {
		}

		/**
		 * A null or empty name returns null without sending a request. The name is inserted into
		 * the path as given, so "Foo" requests .../game/nfsw/driver/Foo/lastLogin. The lastLogin
		 * value is read as a long and passed to Date(long), which treats it as milliseconds since
		 * the epoch; for example, 0 gives the epoch itself.
		 */
		public static Date getLastlogin(String driverName) {
			Date result = null;
			if (!TextUtils.isEmpty(driverName)) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(Output.JSON.getNameValuePair());
				JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(
						BASE_URI + "/" + driverName + URI_LAST_LOGIN, HttpClientAdapter.HttpMethod.GET, params);
				if (jsonObject != null) {
					JSONObject jsonObjectResult = null;
					try {
						jsonObjectResult = jsonObject.getJSONObject(TAG_WORLD_LAST_LOGIN);
						result = new Date(jsonObjectResult.getLong(TAG_LAST_LOGIN));
					} catch (JSONException e) {
						Log.e(LOG_TAG, "getLastlogin(String driverName) >> " + e.toString());
					}
					// This branch runs only when worldLastLogin itself is missing. If
					// worldLastLogin is present but lacks lastLogin, the branch is skipped. Here
					// the webServiceException object, its statusCode and the errorCodes array are
					// read, but result stays null in every case.
					if (jsonObjectResult == null) {
						try {
							jsonObjectResult = jsonObject.getJSONObject(TAG_WEB_SERVICE_EXCEPTION);
							if (jsonObjectResult != null) {
								jsonObjectResult.getInt(TAG_STATUS_CODE);
								JSONArray jsonArray = jsonObject.getJSONArray(TAG_ERROR_CODES);
								if (jsonArray.length() != 0) {
									List<String> exList = new ArrayList<String>();
									for (int i = 0; i < jsonArray.length(); i++) {
										exList.add(jsonArray.getString(i));
									}
								}
							}
						} catch (JSONException e) {
							Log.e(LOG_TAG, "getException() >> " + e.toString());
						}
					}
				}
			}
			return result;
		}

	}

	public enum WorldLocale {

		/**
		 * Each constant holds the code sent as the locale parameter, so RU sends locale=ru_RU.
		 * getName returns this code, not the constant name.
		 */
		EN("en_US"), DE("de_DE"), RU("ru_RU");

		public static final String TAG = "locale";

		private String mName = null;

		private WorldLocale(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public NameValuePair getNameValuePair() {
			return new BasicNameValuePair(TAG, getName());
		}

	}

	public enum Output {

		XML, JSON;

		public final static String TAG = "output";

		public String getName() {
			// Lowercasing with a fixed locale makes JSON always give "json", whatever the device's
			// default locale is.
			return name().toLowerCase(Locale.ENGLISH);
		}

		public NameValuePair getNameValuePair() {
			return new BasicNameValuePair(TAG, getName());
		}

	}

	private SpeedApi() {
	}

}
