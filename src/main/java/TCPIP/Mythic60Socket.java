/*
 * Runs a TCP listener thread that accepts any number of analyzer connections, gives each one a
 * pooled reader thread and buffers its UTF-8 text per connection until a line holding END_RESULT
 * is complete. Each complete message is appended raw to a daily log file and queued on a single
 * result thread. That thread normalizes line breaks, splits the text into patient sections at PID
 * lines or new export headers, and parses semicolon-separated fields. Fields whose parameter has a
 * configured mapping or is in the standard list are saved through H2Connection with the section's
 * PID and SN. Port, address and machine id are set before the thread starts, and Stop() sets the
 * shared stopped flag, closes every socket and shuts down both executors.
 */
package TCPIP;

import dbConnection.H2Connection;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import log.AddToDisplay;
import log.logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TCP listener for Mythic 60 results.
 *
 * <p>Accepts several analyzer connections, collects each connection's data
 * until an END_RESULT line, splits the message into patient sections and
 * saves the recognised result fields. Raw messages and connection events are
 * written to a daily log file.</p>
 */
public class Mythic60Socket extends Thread {

	/**
	 * A message ends at the first line break after this text, or at the end of the buffer after a
	 * read timeout or end of stream.
	 */
	private static final String END_MARKER = "END_RESULT";
	/**
	 * Compared with the buffer length in characters; when one appended chunk pushes the buffer
	 * past it, all pending text for that connection is dropped.
	 */
	private static final int MAX_MESSAGE_SIZE = 1024 * 1024;
	/**
	 * Used as the socket read timeout, so after half a second without data the reader checks for a
	 * marker that has no line break after it.
	 */
	private static final int MESSAGE_IDLE_TIMEOUT_MILLIS = 500;
	private static final Path LOG_DIRECTORY = Path.of("AnalyzerResults", "Mythic60Socket");
	private static final DateTimeFormatter LOG_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Static, so raw and event writes from every listener instance are serialized on the same
	 * daily file.
	 */
	private static final Object LOG_LOCK = new Object();

	/**
	 * These names are saved even when no mapping row exists; they are matched against the
	 * upper-cased parameter.
	 */
	private static final Set<String> STANDARD_RESULT_PARAMETERS = Set.of(
			"WBC", "LYMP", "MONP", "NEUP", "EOSP", "BASP", "IMMP", "ALYP",
			"LYM", "MON", "NEU", "EOS", "BAS", "IMM", "ALY",
			"RBC", "HGB", "HCT", "MCV", "MCH", "MCHC", "RDW-CV", "RDW-SD",
			"PLT", "MPV", "PCT", "PDW", "PLCR");

	/**
	 * Lets Stop() close every open connection; each entry is removed in receive's finally block.
	 */
	private final Map<Socket, ClientSession> clients = new ConcurrentHashMap<>();
	/**
	 * One daemon reader thread per connection, so open connections do not keep the JVM alive.
	 */
	private final ExecutorService clientExecutor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Mythic60-Socket-Client");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * A single thread handles results one at a time in queue order, across all connections, so
	 * database saves from different analyzers never overlap.
	 */
	private final ExecutorService resultExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Mythic60-Socket-Results");
		thread.setDaemon(true);
		return thread;
	});
	private final AtomicInteger activeConnections = new AtomicInteger();

	/**
	 * Volatile because the accept loop, the reader threads and the caller of Stop() all read or
	 * write it.
	 */
	private volatile boolean stopped;
	/**
	 * Volatile so that Stop(), on another thread, sees the listener; closing it makes the blocking
	 * accept() throw and ends the loop.
	 */
	private volatile ServerSocket serverSocket;
	private Integer myPort;
	private String myIpAddress = "";
	private Integer machineId;

	/**
	 * The buffer is guarded by synchronizing on the session object itself.
	 */
	private static final class ClientSession {
		private final StringBuilder buffer = new StringBuilder();
	}

	@Override
	public void run() {
		if (myPort == null || myPort < 1 || myPort > 65_535) {
			display("listener port is missing or invalid", 3);
			return;
		}
		// setReuseAddress only takes effect before bind, so the socket is created unbound and
		// bound afterwards.
		try (ServerSocket listener = new ServerSocket()) {
			serverSocket = listener;
			listener.setReuseAddress(true);
			// A blank address binds the wildcard address on the port.
			InetSocketAddress address = (myIpAddress == null || myIpAddress.isBlank())
					? new InetSocketAddress(myPort)
					: new InetSocketAddress(myIpAddress.trim(), myPort);
			listener.bind(address);
			display("listening on " + address + "; multiple analyzers may connect",
					1);

			while (!stopped) {
				Socket socket = listener.accept();
				try {
					socket.setKeepAlive(true);
					socket.setTcpNoDelay(true);
					// A read that waits this long throws SocketTimeoutException instead of closing
					// the connection; receive treats it as an idle boundary.
					socket.setSoTimeout(MESSAGE_IDLE_TIMEOUT_MILLIS);
				} catch (IOException exception) {
					// Only this connection is dropped; the listener goes on accepting the others.
					logConnection(socket, "connection setup failed: " + exception.getMessage(), 3);
					closeQuietly(socket);
					continue;
				}
				ClientSession session = new ClientSession();
				clients.put(socket, session);
				int count = activeConnections.incrementAndGet();
				logConnection(socket, "connected; active connections=" + count,
						0);
				// The read loop runs off the accept thread, so the next analyzer can connect at
				// once.
				clientExecutor.execute(() -> receive(socket, session));
			}
		} catch (IOException exception) {
			if (!stopped) {
				display("listener failed: " + exception.getMessage(),
						3);
				logger.PrintStackTrace(exception);
			}
		} finally {
			serverSocket = null;
		}
	}

	/**
	 * Reads chunks until end of stream, stop or an I/O error; the finally block removes, closes
	 * and uncounts the connection exactly once.
	 */
	private void receive(Socket socket, ClientSession session) {
		char[] chars = new char[4096];
		// The reader keeps a multi-byte character that is split across two reads whole.
		try (InputStreamReader input = new InputStreamReader(
				new BufferedInputStream(socket.getInputStream()), StandardCharsets.UTF_8)) {
			while (!stopped) {
				try {
					int count = input.read(chars);
					if (count == -1) {
						// At end of stream a final marker without a line break still completes a
						// message; text without any marker is lost with the session.
						drainCompleteMessages(socket, session, true);
						break;
					}
					appendAndProcess(socket, session, new String(chars, 0, count));
				} catch (SocketTimeoutException timeout) {
					// After a quiet period an END_RESULT marker that is not yet
					// followed by a line break also ends the message.
					drainCompleteMessages(socket, session, true);
				}
			}
			logConnection(socket, "remote endpoint closed the connection",
					2);
		} catch (IOException exception) {
			if (!stopped) {
				logConnection(socket, "receive error: " + exception.getMessage(),
						3);
			}
		} finally {
			clients.remove(socket);
			closeQuietly(socket);
			// Floored at zero so the count never goes negative.
			int count = activeConnections.updateAndGet(value -> Math.max(0, value - 1));
			display("active analyzer connections=" + count, 0);
		}
	}

	/**
	 * Example: 1,048,000 pending characters plus a 4,096-character chunk gives 1,052,096, which is
	 * over 1,048,576, so the buffer is cleared before any message in it is extracted.
	 */
	private void appendAndProcess(Socket socket, ClientSession session, String chunk) {
		synchronized (session) {
			session.buffer.append(chunk);
			if (session.buffer.length() > MAX_MESSAGE_SIZE) {
				logConnection(socket, "receive buffer exceeded " + MAX_MESSAGE_SIZE +
						" bytes and was cleared", 3);
				session.buffer.setLength(0);
				return;
			}
			// Passing false makes the drain wait for a line break after the marker, since the rest
			// of that line may still be in transit.
			drainCompleteMessages(socket, session, false);
		}
	}

	/**
	 * Extracts every complete message in order. Example: "PID;1\nWBC;5\nEND_RESULT\r\nPID;2"
	 * yields "PID;1\nWBC;5\nEND_RESULT", drops the "\r\n" and keeps "PID;2" for the next message.
	 */
	private void drainCompleteMessages(Socket socket, ClientSession session,
			boolean allowIdleBoundary) {
		// Monitors are reentrant, so the call from inside appendAndProcess's synchronized block
		// does not deadlock.
		synchronized (session) {
			int markerPosition;
			while ((markerPosition = session.buffer.indexOf(END_MARKER)) >= 0) {
				int markerEnd = markerPosition + END_MARKER.length();
				int messageEnd = endOfMarkerLine(session.buffer, markerEnd);
				if (messageEnd < 0) {
					if (allowIdleBoundary) {
						// On an idle boundary the whole buffer becomes the message, including any
						// text after the marker on its line.
						messageEnd = session.buffer.length();
					} else {
						return;
					}
				}

				String message = session.buffer.substring(0, messageEnd);
				session.buffer.delete(0, messageEnd);
				// Keeps the next message's first line from starting with the previous marker's
				// line break.
				discardLeadingLineBreaks(session.buffer);
				String endpoint = endpoint(socket);
				// The raw text is logged on the reader thread before parsing is queued, so it
				// stays in the log even if processing fails.
				logRawMessage(endpoint, message);
				logConnection(socket, "complete result received; characters=" +
						message.length(), 0);
				resultExecutor.execute(() -> processResult(message, endpoint));
			}
		}
	}

	private void processResult(String rawMessage, String endpoint) {
		// CR becomes LF, so CRLF leaves empty lines that the later split on runs of line breaks
		// removes; every other control character, tabs included, is deleted.
		String normalized = rawMessage.replace('\r', '\n')
				.replaceAll("[\\p{Cntrl}&&[^\\n]]", "");
		// Empty when the message has no PID line, because sections without a PID are never added.
		List<String> patientSections = splitPatientSections(normalized);
		if (patientSections.isEmpty()) {
			display("result from " + endpoint + " contained no patient section",
					2);
			return;
		}
		for (String patientSection : patientSections) {
			processPatientSection(patientSection, endpoint);
		}
		display("completed " + patientSections.size()
				+ " separate patient result section(s) from " + endpoint,
				0);
	}

	/**
	 * A first pass finds the PID and SN, where a later line overwrites an earlier one; a second
	 * pass saves the other fields with those identifiers.
	 */
	private void processPatientSection(String patientSection, String endpoint) {
		String patientId = "";
		String serialNumber = "";
		int saved = 0;
		int failed = 0;
		String[] lines = patientSection.split("\\n+");
		for (String line : lines) {
			MythicResultField field = parseResultField(line);
			if (field != null) {
				if ("PID".equalsIgnoreCase(field.parameter())) {
					patientId = field.value();
				}
				if ("SN".equalsIgnoreCase(field.parameter())) {
					serialNumber = field.value();
				}
			}
		}
		// Processing goes on with an empty PID; only a warning is shown.
		if (patientId.isBlank()) {
			display("result from " + endpoint + " has no PID; data retained in the raw log",
					2);
		}

		// Mappings are reloaded and a new connection object is created for every section.
		Map<String, String> mappings = loadMappings();
		H2Connection database = new H2Connection();
		// The saved result date is the processing day; no date is read from the message.
		LocalDate resultDate = LocalDate.now();
		for (String line : lines) {
			MythicResultField field = parseResultField(line);
			if (field == null) {
				continue;
			}

			String parameter = field.parameter();
			String value = field.value();
			if (parameter.isEmpty() || "PID".equalsIgnoreCase(parameter)
					|| "SN".equalsIgnoreCase(parameter) || END_MARKER.equalsIgnoreCase(parameter)
					|| END_MARKER.equalsIgnoreCase(value)) {
				continue;
			}

			String normalizedParameter = parameter.toUpperCase();
			// Lookup uses the upper-cased name, which matches either a mapped parameter name or a
			// system code; an unmapped standard parameter is saved with an empty id.
			String parameterId = mappings.getOrDefault(normalizedParameter, "");
			if (parameterId.isBlank()
					&& !STANDARD_RESULT_PARAMETERS.contains(normalizedParameter)) {
				continue;
			}

			try {
				// Records the raw parameter name for this machine; a failure here is only shown
				// and the result is still saved.
				database.saveMachineParameters(String.valueOf(machineId), parameter);
			} catch (IOException exception) {
				display("could not save parameter " + parameter + " for mapping: "
						+ exception.getMessage(), 2);
			}

			boolean success = H2Connection.saveOtherMachineResultWithoutParameter(
					parameter, parameterId, value, resultDate.toString(), String.valueOf(machineId),
					patientId, serialNumber, "", field.flags(), "", "", field.units(),
					field.measureRange());
			if (success) {
				saved++;
			} else {
				failed++;
			}
		}
		display("processed result from " + endpoint + " for PID=" + safe(patientId)
				+ "; saved=" + saved + "; failed=" + failed,
				failed == 0 ? 0 : 2);
	}

	/**
	 * Example: lines "M60;x", "PID;1", "WBC;5", "PID;2", "RBC;4" give "M60;x\nPID;1\nWBC;5\n" and
	 * "PID;2\nRBC;4\n". Lines before the first PID stay with that section, and trailing text with
	 * no PID is dropped.
	 */
	private static List<String> splitPatientSections(String message) {
		List<String> sections = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean currentHasPatient = false;
		// The limit of -1 keeps trailing empty lines; each raw, untrimmed line is appended with a
		// newline.
		for (String rawLine : message.split("\\n", -1)) {
			String line = rawLine.trim();
			// A header closes the current section only if that section already has a PID;
			// otherwise header lines pile up at its start.
			boolean startsNewExport = line.startsWith("M60;") || "RESULT".equalsIgnoreCase(line);
			if (startsNewExport && currentHasPatient && current.length() > 0) {
				sections.add(current.toString());
				current.setLength(0);
				currentHasPatient = false;
			}
			current.append(rawLine).append('\n');
			if (line.regionMatches(true, 0, "PID;", 0, 4)) {
				if (currentHasPatient) {
					// Offset of the second PID line: its untrimmed length plus the newline just
					// appended, counted back from the end.
					int secondPidStart = current.length() - rawLine.length() - 1;
					String completed = current.substring(0, secondPidStart);
					if (!completed.isBlank()) {
						sections.add(completed);
					}
					current.delete(0, secondPidStart);
				}
				currentHasPatient = true;
			}
		}
		if (currentHasPatient && !current.toString().isBlank()) {
			sections.add(current.toString());
		}
		return sections;
	}

	/**
	 * Expects parameter;value;units;flags, with range bounds at positions 5 to 8. Example:
	 * "HGB;13.5;g/dL;H;x;12;;16;" gives units "g/dL", flags "H" and range "12 - 16"; position 4 is
	 * not read.
	 */
	private static MythicResultField parseResultField(String line) {
		if (line == null || line.isBlank()) {
			return null;
		}
		// The limit of -1 keeps empty trailing fields so every value stays at its position.
		String[] fields = line.trim().split(";", -1);
		if (fields.length < 2) {
			return null;
		}
		String parameter = fields[0].trim();
		String value = fields[1].trim();
		String units = fields.length > 2 ? fields[2].trim() : "";
		String flags = fields.length > 3 ? fields[3].trim() : "";
		// A line with an empty value is dropped, so that parameter is never saved.
		if (value.isEmpty() || parameter.isEmpty()) {
			return null;
		}
		return new MythicResultField(parameter, value, units, flags,
				extractMeasureRange(fields));
	}

	/**
	 * Needs at least 8 fields. The lower bound comes from position 5, else 6, and the upper from
	 * 7, else 8; with exactly 8 fields position 8 is skipped.
	 */
	private static String extractMeasureRange(String[] fields) {
		if (fields.length < 8) {
			return "";
		}
		String lower = firstNonBlank(fields, 5, 6);
		String upper = firstNonBlank(fields, 7, 8);
		if (lower.isEmpty() && upper.isEmpty()) {
			return "";
		}
		if (lower.isEmpty()) {
			return "<= " + upper;
		}
		if (upper.isEmpty()) {
			return ">= " + lower;
		}
		return lower + " - " + upper;
	}

	private static String firstNonBlank(String[] fields, int... indexes) {
		for (int index : indexes) {
			if (index < fields.length) {
				String value = fields[index].trim();
				if (!value.isEmpty()) {
					return value;
				}
			}
		}
		return "";
	}

	private record MythicResultField(String parameter, String value,
			String units, String flags, String measureRange) {}

	/**
	 * Built on each call; when two rows share a name or code, the later row's id replaces the
	 * earlier one. optString defaults to an empty string, so no null is stored.
	 */
	private Map<String, String> loadMappings() {
		Map<String, String> mappings = new ConcurrentHashMap<>();
		JSONArray rows = new H2Connection().returnMachineMappings(String.valueOf(machineId));
		rows.forEach(value -> {
			JSONObject row = (JSONObject) value;
			String parameterName = row.optString("parameter_name", "").trim();
			String systemCode = row.optString("system_code", "").trim();
			String parameterId = row.optString("parameter_id", "").trim();
			// Both the parameter name and the system code map to the parameter id.
			if (!parameterName.isEmpty()) {
				mappings.put(parameterName.toUpperCase(), parameterId);
			}
			if (!systemCode.isEmpty()) {
				mappings.put(systemCode.toUpperCase(), parameterId);
			}
		});
		return mappings;
	}

	/**
	 * Opens, appends and closes the file on each call; the separator line marks where each message
	 * ends in the file.
	 */
	private void logRawMessage(String endpoint, String message) {
		synchronized (LOG_LOCK) {
			try {
				Path file = currentLogFile();
				try (BufferedWriter writer = Files.newBufferedWriter(file,
						StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
					writer.write("[" + LocalDateTime.now().format(LOG_TIME)
							+ "] endpoint=" + endpoint + " machineId=" + safe(machineId));
					writer.newLine();
					writer.write(message);
					writer.newLine();
					writer.write("----- END MYTHIC60 RESULT -----");
					writer.newLine();
				}
			} catch (IOException exception) {
				display("could not write raw result log: " + exception.getMessage(),
						3);
			}
		}
	}

	private void logEvent(String endpoint, String message) {
		synchronized (LOG_LOCK) {
			try {
				Path file = currentLogFile();
				try (BufferedWriter writer = Files.newBufferedWriter(file,
						StandardCharsets.UTF_8,
						StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
					writer.write("[" + LocalDateTime.now().format(LOG_TIME)
							+ "] endpoint=" + endpoint + " machineId=" + safe(machineId)
							+ " event=" + message);
					writer.newLine();
				}
			} catch (IOException exception) {
				display("could not write connection log: " + exception.getMessage(),
						3);
			}
		}
	}

	/**
	 * The date is read on every write, so logging moves to a new file at midnight; the directory
	 * is relative to the working directory.
	 */
	private static Path currentLogFile() throws IOException {
		Files.createDirectories(LOG_DIRECTORY);
		return LOG_DIRECTORY.resolve("Mythic60Socket_" + LocalDate.now().format(LOG_DATE) + ".log");
	}

	/**
	 * The flag is set first so that the exceptions caused by closing sockets are not reported as
	 * errors. shutdownNow interrupts readers, while shutdown lets already queued results run.
	 */
	public void Stop() {
		stopped = true;
		for (Socket socket : clients.keySet()) {
			closeQuietly(socket);
		}
		clients.clear();
		closeQuietly(serverSocket);
		clientExecutor.shutdownNow();
		resultExecutor.shutdown();
		display("listener stopped", 1);
	}

	private static void discardLeadingLineBreaks(StringBuilder buffer) {
		while (buffer.length() > 0
				&& (buffer.charAt(0) == '\r' || buffer.charAt(0) == '\n')) {
			buffer.deleteCharAt(0);
		}
	}

	/**
	 * Returns the index of the first CR or LF at or after the marker's end, or -1 when the line is
	 * not finished yet.
	 */
	private static int endOfMarkerLine(StringBuilder buffer, int markerEnd) {
		for (int index = markerEnd; index < buffer.length(); index++) {
			char value = buffer.charAt(index);
			if (value == '\r' || value == '\n') {
				return index;
			}
		}
		return -1;
	}

	private static void closeQuietly(Socket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	private static void closeQuietly(ServerSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Sends the event both to the display and to the daily log file.
	 */
	private void logConnection(Socket socket, String message, int type) {
		String remoteEndpoint = endpoint(socket);
		display("[" + remoteEndpoint + "] " + message, type);
		logEvent(remoteEndpoint, message);
	}

	private void display(String message, int type) {
		AddToDisplay.Display("Mythic60 Socket: " + message, type);
	}

	private static String endpoint(Socket socket) {
		if (socket == null || socket.getRemoteSocketAddress() == null) {
			return "unknown";
		}
		// Removes the leading slash that an unresolved InetSocketAddress puts in its text form.
		return socket.getRemoteSocketAddress().toString().replaceFirst("^/", "");
	}

	private static String safe(Object value) {
		// Gives "-" for null or blank, so log lines always show a visible placeholder.
		return value == null || String.valueOf(value).isBlank() ? "-" : String.valueOf(value);
	}

	public Integer getMyPort() {
		return myPort;
	}

	/**
	 * Read by run(); setting it before start() makes the value visible to the listener thread.
	 */
	public void setMyPort(Integer myPort) {
		this.myPort = myPort;
	}

	public String getMyIpAddress() {
		return myIpAddress;
	}

	public void setMyIpAddress(String myIpAddress) {
		this.myIpAddress = myIpAddress;
	}

	public Integer getMachineId() {
		return machineId;
	}

	public void setMachineId(Integer machineId) {
		this.machineId = machineId;
	}
}
