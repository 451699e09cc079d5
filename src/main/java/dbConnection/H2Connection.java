/*
 * Wraps JDBC access to the embedded database in three calls: read a machine's mappings, record a
 * parameter name for a machine, and insert one result row. Each call opens its own connection from
 * the shared URL and closes it with try-with-resources, so nothing is kept between calls. The read
 * and the insert log failures and return an empty array or false, while recording a name rethrows
 * them as IOException.
 */
package dbConnection;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import log.AddToDisplay;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The embedded H2 database in mythic60.mv.db in the working directory. Its tables, from
 * schema.sql, are created on first connection.
 */
public class H2Connection {

	/**
	 * H2 runs the INIT script on every connection, so schema.sql must be safe to run again; the
	 * relative path puts the file in the working directory.
	 */
	private static final String URL = "jdbc:h2:./mythic60;INIT=RUNSCRIPT FROM 'classpath:/schema.sql'";

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL);
	}

	/**
	 * Each row holds parameter_name, system_code and parameter_id; a column that is not set is
	 * left out of the row.
	 */
	public JSONArray returnMachineMappings(String machineId) {
		// Stays empty both when the machine has no rows and when the query fails, so callers
		// cannot tell the two apart.
		JSONArray rows = new JSONArray();
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT parameter_name, system_code, parameter_id FROM machine_parameters"
								+ " WHERE machine_id = ?")) {
			statement.setString(1, machineId);
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					// JSONObject.put removes a key whose value is null, which is how columns that
					// are not set drop out of the row.
					rows.put(new JSONObject()
							.put("parameter_name", result.getString("parameter_name"))
							.put("system_code", result.getString("system_code"))
							.put("parameter_id", result.getString("parameter_id")));
				}
			}
		} catch (SQLException exception) {
			AddToDisplay.Display("database: could not load mappings for machine " + machineId + ": "
					+ exception.getMessage(), 3);
		}
		return rows;
	}

	/**
	 * Records the name once for the machine; a mapping already set on it is kept.
	 */
	public void saveMachineParameters(String machineId, String parameterName) throws IOException {
		// MERGE with KEY updates the existing (machine_id, parameter_name) row instead of adding a
		// duplicate; system_code and parameter_id are not in the column list, so they stay as they
		// were.
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(
						"MERGE INTO machine_parameters (machine_id, parameter_name)"
								+ " KEY (machine_id, parameter_name) VALUES (?, ?)")) {
			statement.setString(1, machineId);
			statement.setString(2, parameterName);
			statement.executeUpdate();
		} catch (SQLException exception) {
			// The SQLException is kept as the cause.
			throw new IOException(exception.getMessage(), exception);
		}
	}

	/**
	 * extra1, extra2 and extra3 are stored as given; the listener leaves them blank.
	 */
	public static boolean saveOtherMachineResultWithoutParameter(String parameterName,
			String parameterId, String resultValue, String resultDate, String machineId,
			String patientId, String serialNumber, String extra1, String flags, String extra2,
			String extra3, String units, String measureRange) {
		try (Connection connection = connect();
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO machine_results (parameter_name, parameter_id, result_value,"
								+ " result_date, machine_id, patient_id, serial_number, extra1, flags,"
								+ " extra2, extra3, units, measure_range)"
								+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			// The order must match the INSERT's column list, because the placeholders are bound by
			// position.
			String[] values = {parameterName, parameterId, resultValue, resultDate, machineId,
					patientId, serialNumber, extra1, flags, extra2, extra3, units, measureRange};
			for (int index = 0; index < values.length; index++) {
				statement.setString(index + 1, values[index]);
			}
			statement.executeUpdate();
			return true;
		} catch (SQLException exception) {
			AddToDisplay.Display("database: could not save result " + parameterName + " for machine "
					+ machineId + ": " + exception.getMessage(), 3);
			// Callers learn of the failure only through false; the details go to the console as an
			// error.
			return false;
		}
	}
}
