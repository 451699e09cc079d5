/*
 * Builds one listener from the command-line arguments, ties its Stop to JVM shutdown, and starts
 * it as a thread.
 */
package TCPIP;

/**
 * Starts the listener: Main port machineId [listenAddress]. A blank address listens on every
 * interface. Stopping the program (Ctrl+C or a TERM signal) stops the listener.
 */
public class Main {

	public static void main(String[] args) {
		Mythic60Socket listener = new Mythic60Socket();
		// A non-numeric argument makes Integer.valueOf throw here, before anything starts.
		listener.setMyPort(args.length > 0 ? Integer.valueOf(args[0]) : null);
		listener.setMachineId(args.length > 1 ? Integer.valueOf(args[1]) : null);
		listener.setMyIpAddress(args.length > 2 ? args[2] : "");
		Runtime.getRuntime().addShutdownHook(new Thread(listener::Stop));
		listener.start();
	}
}
