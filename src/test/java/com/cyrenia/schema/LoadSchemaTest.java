/*
 * Runs LoadSchema's main against a local PostgreSQL server after AppConfig has written DAS and
 * ActiveMetrics data sources into a temporary installation. The tests check that it creates the
 * database, applies only schema files numbered above the stored db_version, and refuses data
 * sources it cannot use.
 */
package com.cyrenia.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrenia.Installation;
import com.cyrenia.configuration.AppConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the PostgreSQL server on localhost:5432 (trust authentication).
 */
public class LoadSchemaTest
{
    static final String URL = "jdbc:postgresql://localhost:5432/";
    static final String DATABASE = "loadschema_test";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Installation installation;

    @Before
    public void createDatasources() throws Exception
    {
        try (Connection con = DriverManager.getConnection(URL + "postgres", "postgres", ""))
        {
            // The test database is dropped through the postgres maintenance database before each
            // test, so LoadSchema always starts without it and must create it.
            con.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + DATABASE);
        }
        installation = new Installation(folder.getRoot());
        // The AutoPredict credentials are left out, so that data source is never created and its
        // name serves as the missing case below.
        Installation.run(AppConfig::main, installation.write("input.properties",
                "pgsql.host=localhost\npgsql.port=5432\nvityl.database=" + DATABASE + "\ndas.username=postgres\ndas.password=pw\n"
                + "activemetrics.ds.host=localhost\nactivemetrics.ds.port=1433\nactivemetrics.ds.database=am\n"
                + "activemetrics.ds.user=sa\nactivemetrics.ds.password=pw\n"));
    }

    private String storedVersion() throws Exception
    {
        try (Connection con = DriverManager.getConnection(URL + DATABASE, "postgres", ""))
        {
            // db_version in db_property holds the applied schema version, as the pgsql.2.sql
            // script written below shows by updating it.
            ResultSet rs = con.createStatement().executeQuery("SELECT value FROM db_property WHERE name = 'db_version'");
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void createsDatabaseAndAppliesOnlyNewerSchemaFiles() throws Exception
    {
        String printed = Installation.run(LoadSchema::main, "DAS");
        assertTrue(printed.contains("Creating database " + DATABASE));
        assertTrue(printed.contains("Upgrading to version: 1"));
        assertEquals("1", storedVersion());

        printed = Installation.run(LoadSchema::main, "DAS");
        assertFalse(printed.contains("Upgrading"));
        // A second run finds version 1 already stored and applies nothing.
        assertTrue(printed.contains("Database is up to date."));

        // Adding pgsql.2.sql under WEB-INF/classes/schema gives one newer script; the next run
        // must apply only that script, which itself sets db_version to 2.
        installation.write("classes/schema/pgsql.2.sql", "UPDATE db_property SET value = '2' WHERE name = 'db_version';\n");
        printed = Installation.run(LoadSchema::main, "DAS");
        assertFalse(printed.contains("Upgrading to version: 1"));
        assertTrue(printed.contains("Upgrading to version: 2"));
        assertEquals("2", storedVersion());
    }

    @Test
    public void refusesMissingAndNonPostgresqlDatasources()
    {
        // ActiveMetrics exists but was written with a SQL Server type, while CyreNia AutoPredict
        // was never created during setup.
        assertTrue(Installation.run(LoadSchema::main, "ActiveMetrics").contains("Error: Data source 'ActiveMetrics' is not a PostgreSQL database."));
        assertTrue(Installation.run(LoadSchema::main, "CyreNia AutoPredict").contains("Error: Data source 'CyreNia AutoPredict' does not exist."));
        assertTrue(Installation.run(LoadSchema::main).contains("Missing data source name argument."));
    }
}
