package talberia;

/**
 * Values shared by the talberia helpers.
 */
public class Variables {

	/**
	 * Folder for the stack trace files. ExceptionHandler.register sets it to the app's files
	 * folder; DefaultExceptionHandler writes "<version>-<n>.stacktrace" files there and
	 * ExceptionHandler reads them back and deletes them. Null until register has run.
	 */
	public static String FILES_PATH = null;

}
