/*
 * Tests H2Connection against the same on-disk database. parameter_id is set with plain SQL, since
 * H2Connection has no call that writes it. One test checks that mappings are filtered by machine.
 * The other checks that recording a name twice keeps a single row and its id, and that a null name
 * fails with IOException.
 */
package dbConnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class H2ConnectionTest {

	private static final String URL = "jdbc:h2:./mythic60;INIT=RUNSCRIPT FROM 'classpath:/schema.sql'";

	@Test
	void mappingIsReturnedForItsMachineOnly() throws Exception {
		H2Connection database = new H2Connection();
		database.saveMachineParameters("901", "HGB");
		// Updates every row of the machine, which here is only HGB.
		setParameterId("901", "42");

		JSONArray mapped = database.returnMachineMappings("901");
		assertEquals(1, mapped.length());
		assertEquals("HGB", mapped.getJSONObject(0).getString("parameter_name"));
		assertEquals("42", mapped.getJSONObject(0).getString("parameter_id"));
		// Nothing in this file writes machine 902, so its result must be empty.
		assertEquals(0, database.returnMachineMappings("902").length());
	}

	@Test
	void recordingAParameterTwiceKeepsOneRowAndItsMapping() throws Exception {
		H2Connection database = new H2Connection();
		database.saveMachineParameters("903", "WBC");
		setParameterId("903", "7");
		database.saveMachineParameters("903", "WBC");

		JSONArray rows = database.returnMachineMappings("903");
		assertEquals(1, rows.length());
		assertEquals("7", rows.getJSONObject(0).getString("parameter_id"));
		// The MERGE fails on a null name, and H2Connection rethrows its SQLException as
		// IOException.
		assertThrows(IOException.class, () -> database.saveMachineParameters("903", null));
	}

	private static void setParameterId(String machineId, String parameterId) throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL);
				PreparedStatement statement = connection.prepareStatement(
						"UPDATE machine_parameters SET parameter_id = ? WHERE machine_id = ?")) {
			statement.setString(1, parameterId);
			statement.setString(2, machineId);
			statement.executeUpdate();
		}
	}
}
