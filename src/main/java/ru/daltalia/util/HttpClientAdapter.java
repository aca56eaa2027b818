/*
 * Wraps one shared Apache DefaultHttpClient, with a 5 s connect timeout and an 8 s read timeout,
 * and uses it both to log in and to make JSON requests. initAuth gets an auth token for a device
 * account through AccountManager. It then calls baseUrl + token with redirects switched off. Login
 * succeeds when the reply is a 302 that sets cookies and the client's cookie store holds a cookie
 * named "SACSID". If that fails, the token is invalidated and the steps run once more. The cookie
 * store lives in the shared client, so later makeRequest calls send that cookie. makeRequest sends
 * a GET or POST with UTF-8 parameters, reads the body as text and parses it into a JSONObject,
 * logging and returning null on failure.
 */
package ru.daltalia.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import ru.daltalia.nfsworldperfparts.NFSWorldPerfParts;

public class HttpClientAdapter {

	/**
	 * Verbs accepted by makeRequest: GET puts the parameters in the query string, while POST sends
	 * them as a form-encoded body.
	 */
	public static enum HttpMethod {
		GET,
		POST
	};

	private static final String LOG_TAG = HttpClientAdapter.class.getSimpleName();

    /**
     * Both values are milliseconds: 5 s to open a connection and 8 s of silence allowed while
     * reading.
     */
    private static final int TIMEOUT_CONNECTION = 5000;
    private static final int TIMEOUT_SOCKET = 8000;

    /**
     * The single client used by every call. Its cookie store carries the session cookie that
     * getCookie obtains into later makeRequest calls.
     */
    private DefaultHttpClient mHttpClient = null;
	
	/**
	 * Private, so instances come only from getInstance.
	 */
	private HttpClientAdapter() {
		HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);

        mHttpClient = new DefaultHttpClient(params);
	}
	
	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
	 * initialisation guarantees it is built once, even across threads.
	 */
	private static class HttpClientHolder {
        private static final HttpClientAdapter INSTANCE = new HttpClientAdapter();
    }

    public static HttpClientAdapter getInstance() {
        return HttpClientHolder.INSTANCE;
    }
    
    /**
     * Returns true only when a session cookie was obtained. A null account or an empty token gives
     * false without any network call.
     */
    public boolean initAuth(final Activity activity,
    						final Account account, final String baseUrl) {
    	String authToken = null;
    	boolean isAuth = false;

    	if (account != null) {
    		// Auth Token
    		authToken = getAuthToken(activity, account);

    		if ( !TextUtils.isEmpty(authToken)) {
    			// Cookie
    			isAuth = getCookie(baseUrl, authToken);
    			// Retry once in case of cookie timed out
    			if (!isAuth) {
    				// A cached token that has expired makes the login fail. Invalidating it forces
    				// the next getAuthToken call to fetch a fresh token, and only one retry is
    				// made.
    				AccountManager accountManager = AccountManager.get(NFSWorldPerfParts.getPackageContext());
        	    	accountManager.invalidateAuthToken("com.google", authToken);
    	        	authToken = getAuthToken(activity, account);
    	
    	        	if ( !TextUtils.isEmpty(authToken)) {
    	        		isAuth = getCookie(baseUrl, authToken);
    	        	}
    			}
    		}
    	}

        return isAuth;
    }
    
    /**
     * Returns null when the request throws, when the reply has no entity, when reading fails or
     * when the body is not a JSON object. The status code is never examined, so only the body
     * decides the result.
     */
    public JSONObject makeRequest(final String url, final HttpMethod requestMethod, final List<NameValuePair> params) {
    	JSONObject jsonObject = null;
    	
    	HttpEntity httpEntity = null;
    	HttpResponse httpResponse = null;
    	InputStream inputStream = null;
    	 
    	// Exceptions are stored here and logged after the try block. Because getContent is the
    	// last call that can throw, inputStream stays null after any of them, and the "Input
    	// Stream is NULL" message is logged as well.
    	UnsupportedEncodingException unsupportedEx = null;
    	ClientProtocolException clientProtocolEx = null;
    	IOException ioEx = null;
    	final int UNSUPPORTED_EXCEPTION = 1;
    	final int CLIENT_PROTOCOL_EXCEPTION = 2;
    	final int IO_EXCEPTION = 3;
    	int exceptionFlag = 0;

        try {
        	switch (requestMethod) {
        		case GET :
                {
        			String getUrl = url;
        			if (params != null && !params.isEmpty()) {
        				String paramString = URLEncodedUtils.format(params, HTTP.UTF_8);        			
        				getUrl += "?" + paramString;
        			}
        			HttpGet httpGet = new HttpGet(getUrl);

        			httpResponse = mHttpClient.execute(httpGet);
                    break;
                }
            	case POST :
                {
            		HttpPost httpPost = new HttpPost(url);
            		// The pairs are sent as an application/x-www-form-urlencoded body in UTF-8.
            		UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            		httpPost.setEntity(form);

            		httpResponse = mHttpClient.execute(httpPost);
                    break;
                }
            	default :
                {
            		Log.e(LOG_TAG, "HTTP Error >> HTTP Method must be either GET or POST.");  
            		return null;
                }
            }
            
            // When the reply carries no entity, inputStream stays null and the method ends with
            // the null-stream log.
            httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
            	inputStream = httpEntity.getContent();
            }
            
        } catch (UnsupportedEncodingException ex) {
        	exceptionFlag = UNSUPPORTED_EXCEPTION;
        	unsupportedEx = ex;
        	
        } catch (ClientProtocolException ex) {
        	exceptionFlag = CLIENT_PROTOCOL_EXCEPTION;
        	clientProtocolEx = ex;
        	
        } catch (IOException ex) {
          	exceptionFlag = IO_EXCEPTION;
          	ioEx = ex;
        }
        
        // At most one flag is set, because the catch blocks exclude one another.
        switch (exceptionFlag) {
        	case UNSUPPORTED_EXCEPTION :
            {
        		Log.e(LOG_TAG, "Unsupported encoding exception >> " + unsupportedEx.toString());
                break;
            }
        	case CLIENT_PROTOCOL_EXCEPTION :
            {
        		Log.e(LOG_TAG, "Http client protocol exception >> " + clientProtocolEx.toString());
                break;
            }
        	case IO_EXCEPTION :
            {
        		Log.e(LOG_TAG, "Http request IO exception >> " + ioEx.toString());
                break;
            }
        	default :
            {
                break;
            }
        }

    	if (inputStream != null) {
    		String result = null;
    		BufferedReader reader = null;
    		try {
    			// Lines are read and joined again with "\n", so a body "a\r\nb" becomes "a\nb\n".
    			// The trailing newline is whitespace that JSONObject accepts.
    			reader = new BufferedReader(new InputStreamReader(inputStream, Text.CHARSET_UTF8), 8);
    			StringBuilder stringBuilder = new StringBuilder();
    			String linebreak = "\n";
    			String line;
    			
    			while ((line = reader.readLine()) != null) {
    				stringBuilder.append(line).append(linebreak);
    			}
                
    			result = stringBuilder.toString();
    			
            } catch (IOException ex) {
            	Log.e(LOG_TAG, "Buffer Error >> Error converting result >> " + ex.toString());
            
            } finally {
                // Errors on close are ignored, so they do not replace a body that was already
                // read.
                if (reader != null) {
                    try {
                    	reader.close();
                    } catch (IOException e) {}
                }
                if (inputStream != null) {
		            try {
		            	inputStream.close();
		            } catch (IOException e) {}
		        }
            }

            // result is null only when reading failed, and then parsing is skipped.
            if (result != null) {
            	try {
                    jsonObject = new JSONObject(result);
                    
                } catch (JSONException ex) {
                	Log.e(LOG_TAG, "JSON Error >> Parsing response failed >> " + ex.toString());
                }
            }
            
        } else {
        	Log.e(LOG_TAG, "HTTP Error >> Input Stream is NULL >> Possible connection timeout");
        }
    	
        return jsonObject;
    }
    
    /**
     * Asks for a token of type "ah". getResult blocks the calling thread until the account manager
     * answers, and passing the activity lets it show its own prompt if the user must grant access.
     * Returns null on cancel, authenticator error or IO error.
     */
    private String getAuthToken(final Activity activity, final Account account) {
    	String authToken = null;
    	
        try {
        	AccountManager accountManager = AccountManager.get(NFSWorldPerfParts.getPackageContext());
        	
    		AccountManagerFuture<Bundle> accFut = accountManager.getAuthToken(account, "ah", null, activity, null, null);
    		Bundle authTokenBundle = accFut.getResult();
    		authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
    	
        } catch (OperationCanceledException ex) {
        	Log.e(LOG_TAG, "Auth token operation Canceled >> " + ex.toString());
        
        } catch (AuthenticatorException ex) {
        	Log.e(LOG_TAG, "Authentication Failed >> " + ex.toString());
        
        } catch (IOException ex) {
        	Log.e(LOG_TAG, "Auth token IO exception >> " + ex.toString());
        }
        
        return authToken;
    }
    
    /**
     * baseUrl and authToken are joined directly, so baseUrl must already end with whatever comes
     * right before the token.
     */
    private boolean getCookie(final String baseUrl, final String authToken) {
    	boolean hasSessionCookie = false;
    	HttpEntity httpEntity = null;
        HttpResponse httpResponse = null;
        
    	// Redirects are turned off so the 302 itself is returned instead of being followed. The
    	// flag lives on the shared client and is turned back on after the request.
    	mHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);

        try {
        	HttpGet httpGet = new HttpGet(baseUrl + authToken);
        	httpResponse = mHttpClient.execute(httpGet);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only a 302 reply that includes Set-Cookie headers counts. The whole cookie store is
            // then searched for the named cookie.
            if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] headers = httpResponse.getHeaders("Set-Cookie");
                if (headers.length != 0) {
	                List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
	              	                
	                int size = cookies.size();
	                for (int i = 0; i < size; i++) {
	                	Cookie appEngCookie = cookies.get(i);
	                    String cookieName = appEngCookie.getName();

	                    if (cookieName.equals("SACSID")) {
	                    	hasSessionCookie = true;
	                    	break;
	                    }
	                }
                }
                
            }
        } catch (ClientProtocolException ex) {
        	Log.e(LOG_TAG, "Http client protocol exception >> " + ex.toString());
        } catch (IOException ex) {
        	Log.e(LOG_TAG, "Get cookie IO exception >> " + ex.toString());
        }
                 
        mHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

        // Consuming the body releases the connection so the shared client can send its next
        // request.
        if (httpResponse != null) {
            httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                try {
                	httpEntity.consumeContent();
                } catch (IOException ex) {}
            }
        }

        return hasSessionCookie;
    }
    
}
