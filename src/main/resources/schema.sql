-- Created on first connection (H2Connection runs this script on each connection).

-- The parameter names that each machine sends. A name is mapped by setting its parameter_id; a
-- system_code, when set, maps that code to the same parameter_id.
CREATE TABLE IF NOT EXISTS machine_parameters (
	machine_id VARCHAR NOT NULL,
	parameter_name VARCHAR NOT NULL,
	system_code VARCHAR,
	parameter_id VARCHAR,
	PRIMARY KEY (machine_id, parameter_name)
);

-- One row for each saved result field, with the values the listener passes.
CREATE TABLE IF NOT EXISTS machine_results (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	parameter_name VARCHAR,
	parameter_id VARCHAR,
	result_value VARCHAR,
	result_date VARCHAR,
	machine_id VARCHAR,
	patient_id VARCHAR,
	serial_number VARCHAR,
	extra1 VARCHAR,
	flags VARCHAR,
	extra2 VARCHAR,
	extra3 VARCHAR,
	units VARCHAR,
	measure_range VARCHAR
);
