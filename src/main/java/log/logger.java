/*
 * Sends an exception's stack trace to standard error, unformatted.
 */
package log;

/**
 * Writes a failure's stack trace to standard error.
 */
public class logger {

	public static void PrintStackTrace(Exception exception) {
		exception.printStackTrace();
	}
}
