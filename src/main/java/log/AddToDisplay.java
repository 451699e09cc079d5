/*
 * Prints one timestamped, labeled line per message to standard output; the type number picks the
 * label.
 */
package log;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Shows the program's messages on the console, one line each, with the time and the type's label.
 */
public class AddToDisplay {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Type 0 is information, 1 status, 2 warning and 3 error.
	 */
	public static void Display(String message, int type) {
		// Any other number, negative ones included, is labeled INFO.
		String label = switch (type) {
			case 1 -> "STATUS";
			case 2 -> "WARNING";
			case 3 -> "ERROR";
			default -> "INFO";
		};
		System.out.println("[" + LocalDateTime.now().format(TIME) + "] " + label + " " + message);
	}
}
