/*
 * Client for a remote setup and review store reached over HTTP. Every request goes through the
 * HttpClientAdapter singleton to BASE_URI plus an entity path and carries the appKey parameter.
 * Reads use GET and turn the reply's data array into Setup or Review objects, dropping entries
 * that fail to parse. Writes use POST with an action of put or delete, and reduce the reply to a
 * map read through getIsSuccess and getMessage. Login is a separate step: isAuth performs it and
 * caches success in a static flag. JSON errors are logged and show up as null results or a false
 * isSuccess instead of exceptions.
 */
package ru.daltalia.nfsworldperfparts.appengine;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daltalia.nfsworldperfparts.model.Part;
import ru.daltalia.nfsworldperfparts.model.Review;
import ru.daltalia.nfsworldperfparts.model.Setup;
import ru.daltalia.util.HttpClientAdapter;

public class DataStore
{
    /**
     * Keys of the map built by getResponse. They are public so callers can read the map directly,
     * but getIsSuccess and getMessage also cope with missing entries.
     */
    public static final String TAG_IS_SUCCESS = "isSuccess";
    public static final String TAG_MESSAGE = "message";

    private static final String LOG_TAG = DataStore.class.getSimpleName();
    /**
     * Can be replaced through the datastore.base system property. It is read when the class
     * initialises, and the nested entities build their endpoints from it then, so the property
     * must be set before first use.
     */
    private static final String BASE_URI = System.getProperty("datastore.base", "https://datastore.example");
    /**
     * Login path that is appended to BASE_URI and handed to HttpClientAdapter.initAuth.
     */
    private static final String URI_AUTH = "/_ah/login?continue=http://localhost/&auth=";

    /**
     * Sent as the appKey parameter with every request made by both entity classes.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";

    private static final String TAG_RESPONSE = "response";
    private static final String TAG_DATA = "data";
    private static final String TAG_APP_KEY = "appKey";
    private static final String TAG_ID = "id";
    private static final String TAG_ACTION = "action";
    private static final String KEY_PUT = "put";
    private static final String KEY_DELETE = "delete";

    /**
     * Process-wide login state. It starts false and is set only by initAuth, and no code here
     * resets it. After the first success, later isAuth calls skip the network.
     */
    private static boolean sIsAuth = false;

    private DataStore()
    {
    }

    /**
     * The flag is first read without locking, and initAuth is entered only while it is still
     * false. The result is the flag itself, so a failed login returns false and is tried again on
     * the next call.
     */
    public static boolean isAuth(Activity activity, Account account)
    {
        if (!sIsAuth)
        {
            initAuth(activity, account);
        }

        return sIsAuth;
    }

    private static synchronized boolean initAuth(Activity activity, Account account)
    {
        // Checked again under the class lock, so a thread that waited for the lock does not repeat
        // a login another thread has just completed.
        if (!sIsAuth)
        {
            sIsAuth = HttpClientAdapter.getInstance().initAuth(
                activity, account, BASE_URI + URI_AUTH);
        }

        return sIsAuth;
    }

    /**
     * Reduces a write reply to a two-entry map. isSuccess defaults to false and message to null,
     * and both keys are always present. A null reply keeps the defaults.
     */
    private static Map<String, Object> getResponse(JSONObject jsonObject)
    {
        boolean isSuccess = false;
        String message = null;

        if (jsonObject != null)
        {
            JSONObject jsonResponse = jsonObject;

            try
            {
                // Without a response object, the exception is logged and the fields are read from
                // the top level instead. For example, {"isSuccess":true,"message":"ok"} still
                // yields true and ok.
                jsonResponse = jsonObject.getJSONObject(TAG_RESPONSE);
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "getResponse(JSONObject jsonObject) >> " + e.toString());
            }

            if (jsonResponse != null)
            {
                try
                {
                    // isSuccess is read first. A reply with isSuccess but no message keeps the
                    // flag and leaves message null; one without isSuccess keeps both defaults.
                    isSuccess = jsonResponse.getBoolean(TAG_IS_SUCCESS);
                    message = jsonResponse.getString(TAG_MESSAGE);
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "getResponse(JSONObject jsonObject) >> " + e.toString());
                }
            }
        }

        Map<String, Object> mapResponse = new HashMap<String, Object>();
        mapResponse.put(TAG_IS_SUCCESS, isSuccess);
        mapResponse.put(TAG_MESSAGE, message);

        return mapResponse;
    }

    /**
     * A missing key gives false. A map not built by getResponse must hold a Boolean here, or the
     * cast throws.
     */
    public static boolean getIsSuccess(Map<String, Object> map)
    {
        Object obj = map.get(TAG_IS_SUCCESS);

        return obj != null ? (Boolean)obj : false;
    }

    public static String getMessage(Map<String, Object> map)
    {
        // A missing key or a null message both give null.
        Object obj = map.get(TAG_MESSAGE);

        return obj != null ? (String)obj : null;
    }

    /**
     * Setup operations against the /setup endpoint. Its BASE_URI and LOG_TAG hide the outer ones,
     * so every request below goes to the outer base plus /setup.
     */
    public static class SetupEntity
    {
        /**
         * On Android File.separator is a slash, giving a tag such as DataStore/SetupEntity.
         */
        private static final String LOG_TAG = DataStore.LOG_TAG +
            File.separator + SetupEntity.class.getSimpleName();
        private static final String BASE_URI = DataStore.BASE_URI + "/setup";

        private SetupEntity()
        {
        }

        /**
         * Builds a Setup from one JSON object. Any missing or mistyped field throws JSONException,
         * which is logged and gives null. The two ratings arrive as strings and are converted with
         * Float.valueOf, and the build string is decoded by Setup.stringToBuild.
         */
        private static Setup get(JSONObject jsonObject)
        {
            Setup setup = null;

            if (jsonObject != null)
            {
                try
                {
                    setup = new Setup(jsonObject.getLong("id"), jsonObject.getString("title"),
                        Setup.stringToBuild(jsonObject.getString("build")),
                        jsonObject.getString("info"), jsonObject.getString("author"),
                        jsonObject.getString("email"), jsonObject.getString("date"),
                        Float.valueOf(jsonObject.getString("weightedRating")),
                        Float.valueOf(jsonObject.getString("rating")), jsonObject.getInt("voteCount"),
                        jsonObject.getInt("reviewCount"), jsonObject.getLong("carId"));
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "get(JSONObject jsonObject) >> " + e.toString());
                }
            }

            return setup;
        }

        /**
         * A null reply gives null, while a reply without a data array gives an empty list, so
         * callers can tell a failed request from an empty result. If an element is not an object,
         * the loop stops and the setups parsed so far are returned.
         */
        private static List<Setup> getList(JSONObject jsonObject)
        {
            List<Setup> listSetup = null;

            if (jsonObject != null)
            {
                listSetup = new ArrayList<Setup>();

                try
                {
                    JSONArray arraySetup = jsonObject.getJSONArray(TAG_DATA);

                    // An empty data array leaves the empty list created above.
                    if (arraySetup.length() != 0)
                    {
                        // A setup that fails to parse is left out.
                        for (int i = 0; i < arraySetup.length(); i++)
                        {
                            Setup setup = get(arraySetup.getJSONObject(i));
                            if (setup != null)
                                listSetup.add(setup);
                        }

                        // Sorted by Setup's natural order, which Collections.sort requires the
                        // element type to provide. Lists of 0 or 1 entries are left as they are.
                        if (listSetup.size() > 1)
                            Collections.sort(listSetup);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "getList(JSONObject jsonObject) >> " + e.toString());
                }
            }

            return listSetup;
        }

        /**
         * Fetches every setup, sending only the app key. The result follows getList(JSONObject):
         * null on no reply, possibly empty otherwise.
         */
        public static List<Setup> getAll()
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));

            return getList(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair));
        }

        /**
         * Looks one setup up by id and parses only the first data element. Null covers no reply, a
         * missing or empty data array, and a parse failure of that element.
         */
        public static Setup get(long id)
        {
            Setup setup = null;

            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair(TAG_ID, Long.toString(id)));

            JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair);

            if (jsonObject != null)
            {
                try
                {
                    JSONArray arraySetup = jsonObject.getJSONArray(TAG_DATA);

                    if (arraySetup.length() != 0)
                    {
                        setup = get(arraySetup.getJSONObject(0));
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "get(long id) >> " + e.toString());
                }
            }

            return setup;
        }

        /**
         * Asks for a stored setup with this part build on the given car. The build is sent as the
         * string from Setup.buildToString, and only the first returned match is used, with the
         * same null cases as get(long).
         */
        public static Setup get(Part[] build, long carId)
        {
            Setup setup = null;

            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair("build", Setup.buildToString(build)));
            listNameValuePair.add(new BasicNameValuePair("carId", Long.toString(carId)));

            JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair);

            if (jsonObject != null)
            {
                try
                {
                    JSONArray arraySetup = jsonObject.getJSONArray(TAG_DATA);

                    if (arraySetup.length() != 0)
                    {
                        setup = get(arraySetup.getJSONObject(0));
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "get(Part[] build, long carId) >> " + e.toString());
                }
            }

            return setup;
        }

        /**
         * Public overload, chosen by its long parameter. It lists the setups for one car, sorted
         * and with unparsable entries dropped.
         */
        public static List<Setup> getList(long carId)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair("carId", Long.toString(carId)));

            return getList(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair));
        }

        /**
         * Stores a setup via POST with action put. Only title, build, info and carId are sent, so
         * the Setup's id, author, email, date and rating fields are not transmitted.
         */
        public static Map<String, Object> add(Setup setup)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair("title", setup.getTitle()));
            listNameValuePair.add(new BasicNameValuePair("build", Setup.buildToString(setup.getBuild())));
            listNameValuePair.add(new BasicNameValuePair("info", setup.getInfo()));
            listNameValuePair.add(new BasicNameValuePair("carId", Long.toString(setup.getCarId())));
            listNameValuePair.add(new BasicNameValuePair(TAG_ACTION, KEY_PUT));

            return DataStore.getResponse(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.POST, listNameValuePair));
        }

        /**
         * Deletes by id via POST with action delete. As with add, the outcome is read with
         * getIsSuccess and getMessage on the returned map.
         */
        public static Map<String, Object> delete(long id)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair(TAG_ID, Long.toString(id)));
            listNameValuePair.add(new BasicNameValuePair(TAG_ACTION, KEY_DELETE));

            return DataStore.getResponse(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.POST, listNameValuePair));
        }
    }

    /**
     * Review operations against the /review endpoint, following the same request pattern as
     * SetupEntity. Its BASE_URI and LOG_TAG hide the outer ones.
     */
    public static class ReviewEntity
    {
        private static final String LOG_TAG = DataStore.LOG_TAG +
            File.separator + ReviewEntity.class.getSimpleName();
        private static final String BASE_URI = DataStore.BASE_URI + "/review";

        private ReviewEntity()
        {
        }

        /**
         * Builds a Review, mapping the stars integer to a Stars value through Review.Stars.get.
         * Any JSONException is logged and gives null.
         */
        private static Review get(JSONObject jsonObject)
        {
            Review review = null;

            if (jsonObject != null)
            {
                try
                {
                    review = new Review(jsonObject.getLong("id"),
                        jsonObject.getString("user"), jsonObject.getString("email"),
                        Review.Stars.get(jsonObject.getInt("stars")), jsonObject.getString("title"),
                        jsonObject.getString("comment"), jsonObject.getString("date"),
                        jsonObject.getLong("setupId"));
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "get(JSONObject jsonObject) >> " + e.toString());
                }
            }

            return review;
        }

        /**
         * Same contract as SetupEntity.getList: null for no reply, an empty list when data is
         * missing, and a partial list if an element is not an object. The list is sorted by
         * Review's natural order when it holds two or more entries.
         */
        private static List<Review> getList(JSONObject jsonObject)
        {
            List<Review> listReview = null;

            if (jsonObject != null)
            {
                listReview = new ArrayList<Review>();

                try
                {
                    JSONArray arrayReview = jsonObject.getJSONArray(TAG_DATA);

                    if (arrayReview.length() != 0)
                    {
                        // A review that fails to parse is left out.
                        for (int i = 0; i < arrayReview.length(); i++)
                        {
                            Review review = get(arrayReview.getJSONObject(i));
                            if (review != null)
                                listReview.add(review);
                        }

                        if (listReview.size() > 1)
                            Collections.sort(listReview);
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "getList(JSONObject jsonObject) >> " + e.toString());
                }
            }

            return listReview;
        }

        /**
         * Fetches every review, sending only the app key.
         */
        public static List<Review> getAll()
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));

            return getList(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair));
        }

        /**
         * Sends both the review id and its setupId. Only the first data element is parsed, and
         * null covers no reply, empty data and a parse failure.
         */
        public static Review get(long id, long setupId)
        {
            Review review = null;

            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair(TAG_ID, Long.toString(id)));
            listNameValuePair.add(new BasicNameValuePair("setupId", Long.toString(setupId)));

            JSONObject jsonObject = HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair);

            if (jsonObject != null)
            {
                try
                {
                    JSONArray arrayReview = jsonObject.getJSONArray(TAG_DATA);

                    if (arrayReview.length() != 0)
                    {
                        review = get(arrayReview.getJSONObject(0));
                    }
                }
                catch (JSONException e)
                {
                    Log.e(LOG_TAG, "get(long id, long setupId) >> " + e.toString());
                }
            }

            return review;
        }

        /**
         * Lists the reviews of one setup, sorted and with unparsable entries dropped.
         */
        public static List<Review> getList(long setupId)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair("setupId", Long.toString(setupId)));

            return getList(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.GET, listNameValuePair));
        }

        /**
         * Sends the rating as the Stars id; for example, a value whose getId is 4 goes out as
         * stars=4. The review's user, email, date and id are not sent.
         */
        public static Map<String, Object> add(Review review)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair("stars", Integer.toString(review.getStars().getId())));
            listNameValuePair.add(new BasicNameValuePair("title", review.getTitle()));
            listNameValuePair.add(new BasicNameValuePair("comment", review.getComment()));
            listNameValuePair.add(new BasicNameValuePair("setupId", Long.toString(review.getSetupId())));
            listNameValuePair.add(new BasicNameValuePair(TAG_ACTION, KEY_PUT));

            return DataStore.getResponse(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.POST, listNameValuePair));
        }

        /**
         * Deletes a review by id via POST with action delete, returning the getResponse map.
         */
        public static Map<String, Object> delete(long id)
        {
            List<NameValuePair> listNameValuePair = new ArrayList<NameValuePair>();
            listNameValuePair.add(new BasicNameValuePair(TAG_APP_KEY, APP_KEY));
            listNameValuePair.add(new BasicNameValuePair(TAG_ID, Long.toString(id)));
            listNameValuePair.add(new BasicNameValuePair(TAG_ACTION, KEY_DELETE));

            return DataStore.getResponse(HttpClientAdapter.getInstance().makeRequest(BASE_URI,
                HttpClientAdapter.HttpMethod.POST, listNameValuePair));
        }
    }
}
