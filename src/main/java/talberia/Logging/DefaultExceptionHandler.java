package talberia.Logging;

import android.text.TextUtils;
import android.util.Log;

import talberia.Variables;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler{
	private static final String  TAG = "UNHANDLED_EXCEPTION";
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler){
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// Writes the trace for the next registration to post, then forwards to the handler
		// installed before this one, so the platform's usual crash handling still happens.
		logException(t, e);
		defaultExceptionHandler.uncaughtException(t, e);

	}

	public static void logException(Throwable e){
		logException(Thread.currentThread(),e);
	}
	
	/*
	 * Writes unhandled exceptions to a file in the private file system
	 * which can be submitted to an online exception tracker upon app
	 * next startup
	 */
	public static void logException(Thread t, Throwable e){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		try{
			// The name is the app version, a dash and a number from 0 to 99998, e.g.
			// "1.2-4711.stacktrace". ExceptionHandler splits it on '-'.
			int random = new Random().nextInt(99999);
			String filename = ExceptionHandler.APP_VERSION + "-" + Integer.toString(random);
			Log.d(TAG, "Writing unhandled exception to: " + Variables.FILES_PATH + "/" + filename + ".stacktrace");
			BufferedWriter bos = new BufferedWriter(new FileWriter(Variables.FILES_PATH + "/" + filename + ".stacktrace"));
			// When present, the message is the first line, which submitStackTraces sends as the
			// summary.
			if(!TextUtils.isEmpty(e.getMessage()))
				bos.write(e.getMessage() + "\n");
			bos.write(result.toString());
			bos.flush();
			bos.close();
		}catch(Exception ebos){
			ebos.printStackTrace();
		}
		Log.d(TAG, result.toString());
	}
}
