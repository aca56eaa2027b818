package talberia.Logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import talberia.ServiceHelpers;
import talberia.Variables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

import org.json.JSONObject;

public class ExceptionHandler {
	public static String TAG = "ExceptionsHandler";
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String PHONE_MODEL = "unknown";
	public static String ANDROID_VERSION = "unknown";
	private static String[] stackTraceFileList = null;

	/*
	 * Posts any stored stacktraces to the logging service in the background,
	 * then registers a new DefaultExceptionHandler unless one is already registered.
	 * Returns whether any stacktraces were found.
	 */
	public static boolean register(final Context context, final String clientId, final String appKey){
		Log.i(TAG,"Registering default exceptions handler");
		
		try {
			PackageManager pm  = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		    APP_VERSION = pi.versionName;
		    APP_PACKAGE = pi.packageName; 
		    // FILES_PATH is set only when the package lookup succeeds. The search and
		    // DefaultExceptionHandler build file paths from it.
		    Variables.FILES_PATH = context.getFilesDir().getAbsolutePath();
		    
		    PHONE_MODEL = Build.MODEL;
		    ANDROID_VERSION = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "APP_VERSION: " + APP_VERSION);
		Log.d(TAG, "APP_PACKAGE: " + APP_PACKAGE);
		Log.d(TAG, "FILES_PATH: " + Variables.FILES_PATH);
		Log.d(TAG, "URL: " + ServiceHelpers.BASE_URL);
		
		/*
		 * Submit any stacktraces to the logging service
		 * every time we register a new handler.
		 * Also delete the submitted stacktraces to clean up.
		 */
		boolean stackTracesFound = false;
		// This first search fixes the file list for the process. The background submit and its
		// cleanup both act on these same names.
		if(searchForStackTraces().length > 0)
			stackTracesFound = true;
		
		//Always run the processing job in a background thread
		Thread t = new Thread() {
	        @Override
	        public void run() {
	          submitStackTraces(clientId, appKey);
	          // The earlier default handler is wrapped and still called. The instanceof check
	          // stops repeated register calls from stacking wrappers.
	          Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
	          if (currentHandler != null) {
	            Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
	          }

	          // don't register again if already registered
	          if (!(currentHandler instanceof DefaultExceptionHandler)) {
	            // Register default exceptions handler
	            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
	          }
	        }
		};
		t.start();
		
		return stackTracesFound;
	}
	
	
	private static String[] searchForStackTraces(){
		// The first result is kept for the life of the process and is never reset.
		if(stackTraceFileList!=null){
			return stackTraceFileList;
		}else{
			File dir = new File(Variables.FILES_PATH + "/");
			dir.mkdir(); //Try to create the files folder if it doesn't exist
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".stacktrace");
				}
			};
			stackTraceFileList = dir.list(filter);
			return stackTraceFileList;
		}
	}

	public static void submitStackTraces(final String clientId, final String appKey) {
		try {
			Log.d(TAG, "Looking for exceptions in: " + Variables.FILES_PATH);

			String[] list = searchForStackTraces();
			if (list != null && list.length > 0) {
				Log.d(TAG, "Found " + list.length + " stacktrace(s)");
				// An exception on any file jumps to the finally block, so the remaining files are
				// not posted.
				for (int i = 0; i < list.length; i++) {
					final String filePath = Variables.FILES_PATH + "/" + list[i];
					// The version is the text before the first '-', so a version name that
					// contains '-' keeps only its first part. It is used only in this log line.
					String version = list[i].split("-")[0]; // the traces belong to the version that appears in the file name
					Log.d(TAG, "Stacktrace in file '" + filePath + "' belongs to version " + version);
					final StringBuilder contents = new StringBuilder();
					// Try to read the traces in the current stack trace file
					BufferedReader input = new BufferedReader(new FileReader(filePath));
					String line;
					String errorMessage = null;
					while ((line = input.readLine()) != null) {
						if(errorMessage==null) {
							// The first line is kept apart as the summary. The remaining lines are
							// joined with the platform line separator.
							errorMessage = line; // Cache the first line to use as the message in the log server.
						} else {
							contents.append(line);
							contents.append(System.getProperty("line.separator"));
						}
					}
					input.close();

					String stacktrace; // Prepend the error message to the stack trace, if present.
					if (errorMessage != null) {
						stacktrace = errorMessage + "\n\n" + contents.toString();
					} else {
						stacktrace = contents.toString();
					}

					Log.d(TAG, "Transmitting stack trace: " + stacktrace);
					
					// Transmit stack trace with POST request
					JSONObject parameters = new JSONObject();
					parameters.put("clientId", clientId);
					parameters.put("appKey", appKey);
					// logCode is the running app version, not the version taken from the file
					// name.
					parameters.put("logCode", ExceptionHandler.APP_VERSION);
					
					String newLine = System.getProperty("line.separator");
					String logDetail = "Package: " + ExceptionHandler.APP_PACKAGE  + newLine +
										"Android Version: " + ExceptionHandler.ANDROID_VERSION + newLine +
										"App Version: " + ExceptionHandler.APP_VERSION + newLine +
										"Phone Model: " + ExceptionHandler.PHONE_MODEL;	
					// With no usable message, the summary falls back to the first line of
					// logDetail, i.e. "Package: " followed by the package name.
					if(errorMessage==null || errorMessage.equals("null")){
						//Get the first line, everything to the first carriage return
						int posReturn = logDetail.indexOf("\n");
						errorMessage = logDetail.substring(0,posReturn);
					}
					
					//Don't send more than 500 characters in the summary
					if(errorMessage.length() > 500) errorMessage = errorMessage.substring(0,500) + "...";
					
					parameters.put("logMessage", errorMessage);
					parameters.put("logDetail", logDetail);
					parameters.put("logStackTrace", stacktrace);

					ServiceHelpers.Post("Services/AppLog", parameters);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { // Even if we caught or threw an exception, always try to delete the existing stack trace files
			// Deletion runs over the cached list even after a failure, so a trace that was not
			// posted is removed as well.
			try {
				String[] list = searchForStackTraces();
				for (int i = 0; i < list.length; i++) {
					File file = new File(Variables.FILES_PATH + "/" + list[i]);
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
