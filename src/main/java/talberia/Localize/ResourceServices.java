package talberia.Localize;

import android.text.TextUtils;

import talberia.Logging.DefaultExceptionHandler;
import talberia.ServiceHelpers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * These methods call into the talberia service to obtain a list of resources  that make up all the strings a user of an application may see.
 *
 */
public class ResourceServices {
    /**
     * Get the date of the last update of the translations file
     * @return The Java date of the last update
     */
    public static long GetTranslationDateLastUpdate(String versionKey, String languageCode){
        // Stays 0 when the request or parse fails, because every exception is logged and swallowed
        // here. Callers compare this value with a stored date.
        long lastUpdate = 0;
        try{
            JSONArray finalResult = GetTranslationDateLastUpdateRaw(versionKey, languageCode);
            lastUpdate = finalResult.getLong(0);
        }catch(Exception ex){
            DefaultExceptionHandler.logException(Thread.currentThread(),ex);
        }
        return lastUpdate;
    }

    /**
     * Get the date of the last update of the translations file
     * @return The raw service response holding the date of the last update
     */
    public static JSONArray GetTranslationDateLastUpdateRaw(String versionKey, String languageCode) throws IOException, ClientProtocolException, UnsupportedEncodingException, JSONException{
        String pathSegment = "Services/GetTranslationDateLastUpdate?";
        pathSegment += ServiceHelpers.AddQueryString("versionKey",versionKey,false);
        pathSegment += ServiceHelpers.AddQueryString("languageCode",languageCode,true);
        return ServiceHelpers.Get(pathSegment);
    }

    /**
     * Get a list of translated strings to cache
     * @return The Java Hashtable representing the list of strings
     */
    public static Hashtable<String,String> GetTranslations(String versionKey, String languageCode){
        // Null when the request fails or the response holds no translations, so callers must check
        // before use.
        Hashtable<String,String> transList = null;
        try{
            JSONArray finalResult = GetTranslationsRaw(versionKey, languageCode);
            transList = GetResources(finalResult);
        }catch(Exception ex){
            DefaultExceptionHandler.logException(Thread.currentThread(),ex);
        }
        return transList;
    }

    /**
     * Get a list of translated strings to cache
     * @param versionKey The version of the Android project, or blank for the default version.
     * @param languageCode The two letter language code to retrieve.
     */
    public static JSONArray GetTranslationsRaw(String versionKey, String languageCode) throws IOException, ClientProtocolException, UnsupportedEncodingException, JSONException{
        String pathSegment = "Services/GetTranslations?";
        pathSegment += ServiceHelpers.AddQueryString("versionKey",versionKey,false);
        pathSegment += ServiceHelpers.AddQueryString("languageCode",languageCode,true);
        return ServiceHelpers.Get(pathSegment);
    }

    /**
     * Turns the service response into a map from resource Code to Text. Returns null for a null or
     * empty array, an empty payload or unparsable JSON.
     */
    private static Hashtable<String,String> GetResources(JSONArray response){
        if (response == null)
            return null;
        try{
            int length = response.length();
            if(length == 0){return null;}

            // The service sends the payload as a JSON string in the first array element. It is
            // parsed a second time into an object that holds a "Resources" array.
            String payload = response.getString(0);
            if(TextUtils.isEmpty(payload)) { return null; }
            JSONObject jo = new JSONObject(payload);
            JSONArray ja = jo.getJSONArray("Resources");
            Hashtable<String, String> ts = new Hashtable<String,String>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject r = ja.getJSONObject(i);
                String key = r.getString("Code");
                String value = r.getString("Text");
                // When a Code appears twice, the later entry replaces the earlier one.
                ts.put(key,value);
            }
            return ts;
        }catch(JSONException ex){
            String msg = ex.getMessage();
            // A parse error at the first character is read as "no translations" and returns null
            // without writing a log file.
            if(msg.contains("End of input at character 0")){
                return null;
            }
            DefaultExceptionHandler.logException(Thread.currentThread(), ex);
        }
        return null;
    }
}
