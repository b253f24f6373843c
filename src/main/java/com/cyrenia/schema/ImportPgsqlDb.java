/*
 * Brings a PostgreSQL database, described by a datasource's properties, up to the newest schema
 * version found on disk. connect opens the connection and stores it in the con field, which
 * upgradeSchema, importSQL and close all use, so connect must be called first. If the first
 * connection attempt fails, connect creates the database before it reconnects. upgradeSchema reads
 * the stored version from db_property, then runs numbered SQL files in order until the next number
 * has no file.
 */
package com.cyrenia.schema;

import com.sl.surveyor.data.source.Datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class ImportPgsqlDb {

	private static final Logger logger = Logger.getLogger(ImportPgsqlDb.class);
	Datasource ds = null;
	Connection con = null;
	String webinfHome = null;
	
	/**
	 * Only keeps the references; no connection is opened until connect runs.
	 */
	public ImportPgsqlDb(Datasource ds, String webinfHome) {
		this.ds = ds;
		this.webinfHome = webinfHome;
	}

	public Connection connect() throws SQLException {
		Map<String, Object> props = ds.getProperties();
		String host = (String)props.get("host");
		Integer port = (Integer)props.get("port");
		String database = (String)props.get("database");
		String username = (String)props.get("user");
		String password = (String)props.get("password");

		// This local shadows the field, which is assigned only after a connection has succeeded.
		Connection con = null;
		boolean canConnect = false;
		try {
			con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database,
					username,
					password );
			canConnect = true;
		} catch (SQLException ex) {
			// Any SQLException leads to the create path, not only one caused by a missing
			// database.
			logger.info("Failed to connect to " + database);
			canConnect = false;
		}
		
		if (!canConnect) {
			logger.info("Creating database " + database);
			// Connects to the postgres database, because CREATE DATABASE needs a connection to a
			// database that already exists.
			con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/postgres",
					username,
					password );
			try {
				Statement statement = con.createStatement();
				// quote the name as an identifier so it cannot alter the statement
				statement.executeUpdate("CREATE DATABASE " + quoteIdentifier(database));	
			} finally {
				con.close();
			}
			// Reconnects to the newly created database, and that connection becomes the shared
			// one.
			con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port + "/" + database,
					username,
					password );
		}
		
		this.con = con;
		return con;
	}

	private static String quoteIdentifier(String name) {
		if (name == null) {
			return null;
		}
		// Embedded quotes are doubled, so my"db becomes "my""db".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	public void upgradeSchema() throws SQLException, IOException {
		String current_version = null;
		Statement stmt = null;
		try {
			stmt = this.con.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT value FROM db_property where name = 'db_version'");
			rs.next();
			current_version = rs.getString("value");
		} catch (SQLException e) {
			//assume table doesn't exist
			if ("42P01".equals(e.getSQLState())) {
				// SQLSTATE 42P01 is PostgreSQL's undefined_table, so a database without
				// db_property counts as version 0 and the upgrade starts with file 1.
				current_version = "0";
			} else {
				throw e;
			}
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
		// A stored "3" starts the upgrade at pgsql.4.sql; a non-numeric value throws
		// NumberFormatException.
		int upgrading_to = Integer.parseInt(current_version) + 1;
		//get schema file
		File sqlFile = this.getSchemaFile(upgrading_to);
		// Stops at the first missing number: if files 4 and 6 exist but 5 does not, only 4 runs.
		while (sqlFile.exists()) {
			logger.info("Upgrading to version: " + upgrading_to);
			InputStream in = new FileInputStream(sqlFile);
			importSQL(in);
			in.close();
			upgrading_to++;
			sqlFile = this.getSchemaFile(upgrading_to);
		}
		logger.info("Database is up to date.");
	}

	private void importSQL(InputStream in) throws SQLException {
		Scanner s = new Scanner(in);
		// statements end with a semicolon at the end of a line
		s.useDelimiter(";(\r)?\n");
		Statement st = null;
		try {
			st = this.con.createStatement();
			while (s.hasNext()) {
				String line = s.next();
				// Skips blank chunks, such as whitespace after the last terminator; a semicolon
				// not followed by a newline stays inside its chunk.
				if (line.trim().length() > 0) {
					// Each chunk runs as its own statement, and an exception ends the import.
					st.execute(line);
				}
			}
		} finally {
			if (st != null) {
				st.close();
			}
			s.close();
		}
	}
	
	private File getSchemaFile(int version) {
		// Version 4 resolves to <webinfHome>/classes/schema/pgsql.4.sql.
		return new File( this.webinfHome + "/classes/schema/pgsql." + version + ".sql");
	}

	public void close() throws SQLException {
		if (this.con != null) {
			this.con.close();
		}
		
	}

}
