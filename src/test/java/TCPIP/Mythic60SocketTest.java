/*
 * Runs the listener end to end over loopback sockets and checks its effects through the database
 * and its daily log file. startListener wipes the machine's rows, picks a free port and polls
 * until a connection succeeds. The @AfterEach hook stops whatever listener the test left in the
 * field. waitForResults and waitForLog poll for up to ten seconds each. Every test uses its own
 * machine id, so tests that share one database file do not see each other's rows.
 */
package TCPIP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the listener as Main sets it up, on a free loopback port. The database and the daily log
 * are in the working directory, which the build sets to target/test-run.
 */
class Mythic60SocketTest {

	/**
	 * Same URL as H2Connection, so the test reads and writes the database the listener uses.
	 */
	private static final String URL = "jdbc:h2:./mythic60;INIT=RUNSCRIPT FROM 'classpath:/schema.sql'";

	private Mythic60Socket listener;

	@AfterEach
	void stopListener() {
		if (listener != null) {
			listener.Stop();
		}
	}

	@Test
	void savesEachPatientSectionFromOneOfTwoConnections() throws Exception {
		int port = startListener(801);
		// Only HGB gets an id; WBC stays unmapped, which the expected rows show as an empty
		// parameter_id.
		execute("MERGE INTO machine_parameters (machine_id, parameter_name, parameter_id)"
				+ " KEY (machine_id, parameter_name) VALUES (?, ?, ?)", "801", "HGB", "H-1");
		// The idle connection stays open but never sends, so results from the other client must
		// not wait on it.
		try (Socket idle = new Socket("127.0.0.1", port); Socket sender = new Socket("127.0.0.1", port)) {
			// Two patient sections arrive in one write, each started by its PID line; FOO is
			// absent from the expected rows but must appear in the log.
			send(sender, "PID;A1\r\nSN;S1\r\nWBC;5.2;10^9/L;H;x;4.0;;10.0\r\nHGB;130;g/L;;x;120;;160\r\n"
					+ "FOO;1;u;;x;1;;2\r\nPID;B2\r\nSN;S2\r\nWBC;7.1;10^9/L;;x;4.0;;10.0\r\nEND_RESULT\r\n");
			List<String> rows = waitForResults(801, 3);
			// Each row is patient|serial|name|id|value|units|flags|range. The range joins a line's
			// sixth and eighth fields: 4.0 and 10.0 become 4.0 - 10.0.
			assertEquals(List.of("A1|S1|WBC||5.2|10^9/L|H|4.0 - 10.0",
					"A1|S1|HGB|H-1|130|g/L||120 - 160",
					"B2|S2|WBC||7.1|10^9/L||4.0 - 10.0"), rows);

			waitForLog("127.0.0.1:" + idle.getLocalPort() + " machineId=801 event=connected");
			waitForLog("127.0.0.1:" + sender.getLocalPort() + " machineId=801 event=connected");
			waitForLog("FOO;1;u;;x;1;;2");
		}
	}

	@Test
	void markerWithoutLineBreakIsSavedAfterQuietGap() throws Exception {
		int port = startListener(802);
		try (Socket sender = new Socket("127.0.0.1", port)) {
			// Uses bare line feeds and has no line break after END_RESULT, yet the row must still
			// be saved.
			send(sender, "PID;C3\nSN;S3\nRBC;4.5;10^12/L\nEND_RESULT");
			assertEquals(List.of("C3|S3|RBC||4.5|10^12/L||"), waitForResults(802, 1));
		}
	}

	@Test
	void invalidPortNeverListens() throws Exception {
		listener = new Mythic60Socket();
		// Port 0 must make the thread end on its own without ever listening.
		listener.setMyPort(0);
		listener.setMachineId(803);
		listener.setMyIpAddress("127.0.0.1");
		listener.start();
		// Waits at most five seconds; isAlive then shows whether the thread has ended.
		listener.join(5_000);
		assertFalse(listener.isAlive());
	}

	@Test
	void stopClosesConnectionsAndPort() throws Exception {
		int port = startListener(804);
		try (Socket client = new Socket("127.0.0.1", port)) {
			waitForLog("127.0.0.1:" + client.getLocalPort() + " machineId=804 event=connected");
			listener.Stop();
			// A read of -1 means the listener closed this client's socket during Stop.
			assertEquals(-1, client.getInputStream().read());
			// The port is released once the accept that Stop interrupts has returned.
			listener.join(5_000);
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
		}
	}

	/**
	 * Clears the machine's rows and returns once the listener accepts connections.
	 */
	private int startListener(int machineId) throws Exception {
		// Deleting first lets the tests run again against a database file that keeps rows from
		// earlier runs.
		execute("DELETE FROM machine_results WHERE machine_id = ?", String.valueOf(machineId));
		execute("DELETE FROM machine_parameters WHERE machine_id = ?", String.valueOf(machineId));
		int port;
		// Binding port 0 lets the OS pick a free port, which is released at once so the listener
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		listener = new Mythic60Socket();
		listener.setMyPort(port);
		listener.setMachineId(machineId);
		listener.setMyIpAddress("127.0.0.1");
		listener.start();
		// Polls with real connections because start returns before the listener thread has bound
		// its port.
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return port;
			} catch (ConnectException notYet) {
				assertTrue(System.currentTimeMillis() < deadline, "listener did not start");
				Thread.sleep(50);
			}
		}
	}

	private static void send(Socket socket, String data) throws IOException {
		OutputStream output = socket.getOutputStream();
		output.write(data.getBytes(StandardCharsets.UTF_8));
		output.flush();
	}

	private static List<String> waitForResults(int machineId, int count) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		List<String> rows = new ArrayList<>();
		// Each pass clears and rereads the whole table, so no row is counted twice. On timeout it
		// returns what it has, and the caller's assertEquals reports the shortfall.
		while (rows.size() < count && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
			rows.clear();
			try (Connection connection = DriverManager.getConnection(URL);
					PreparedStatement statement = connection.prepareStatement("SELECT CONCAT_WS('|',"
							+ " patient_id, serial_number, parameter_name, parameter_id, result_value, units,"
							+ " flags, measure_range) FROM machine_results WHERE machine_id = ? ORDER BY id")) {
				statement.setString(1, String.valueOf(machineId));
				ResultSet result = statement.executeQuery();
				while (result.next()) {
					rows.add(result.getString(1));
				}
			}
		}
		return rows;
	}

	private static void waitForLog(String text) throws Exception {
		// LocalDate.toString gives the yyyy-MM-dd form that names today's file.
		Path file = Path.of("AnalyzerResults", "Mythic60Socket",
				"Mythic60Socket_" + LocalDate.now() + ".log");
		long deadline = System.currentTimeMillis() + 10_000;
		// Checks that the file exists first, since readString throws if it is not there yet.
		while (!Files.exists(file) || !Files.readString(file).contains(text)) {
			assertTrue(System.currentTimeMillis() < deadline, "not in the log: " + text);
			Thread.sleep(50);
		}
	}

	/**
	 * Binds each value as a string by position; SQL without placeholders takes no values.
	 */
	private static void execute(String sql, String... values) throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL);
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int index = 0; index < values.length; index++) {
				statement.setString(index + 1, values[index]);
			}
			statement.execute();
		}
	}
}
