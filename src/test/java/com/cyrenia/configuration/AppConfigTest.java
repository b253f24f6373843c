package com.cyrenia.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrenia.Installation;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppConfigTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Installation installation;

    @Before
    public void copyInstallation() throws Exception
    {
        // TemporaryFolder gives each test an empty root, so user.properties and data source XML
        // written by one test never reach the next; Installation also points catalina.home at this
        // root.
        installation = new Installation(folder.getRoot());
    }

    private String appConfig(String input) throws Exception
    {
        // write returns the full path of the input file, and that path is AppConfig's only
        // argument.
        return Installation.run(AppConfig::main, installation.write("input.properties", input));
    }

    private Map<String, Object> datasource(String name) throws Exception
    {
        // A new data layer is built on each call, so the values come from the XML files on disk
        // after AppConfig ran; a name with no file gives null.
        Datasource ds = new SurveyorDataLayer(new File(installation.webinf, "modules"), null).getDatasourceByName(name);
        return ds == null ? null : ds.getProperties();
    }

    @Test
    public void brokerSettingsBuildUrlAndEncodePassword() throws Exception
    {
        appConfig("broker.host=broker.local\nbroker.port.ssl=61617\nbroker.surveyor.username=surveyor\nbroker.surveyor.password=secret\n");

        Properties user = installation.userProperties();
        assertEquals("failover://(ssl://broker.local:61617)?randomize=false", user.getProperty("messaging.broker.url"));
        assertEquals("surveyor", user.getProperty("messaging.broker.user"));
        // The stored password must differ from the plain text and must not be empty; the test does
        // not decode it.
        assertNotEquals("secret", user.getProperty("messaging.broker.password"));
        assertFalse(user.getProperty("messaging.broker.password").isEmpty());
        // data-service is expected to be true here; the next test, which gives no broker user or
        // password, expects false.
        assertEquals("true", user.getProperty("messaging.data-service"));
    }

    @Test
    public void existingUrlKeepsOtherHostsAndOptions() throws Exception
    {
        installation.write("user.properties", "messaging.broker.url=failover://(ssl://old:1,ssl://backup:2)?randomize=false&timeout=5\n");
        appConfig("broker.host=new.local\nbroker.port.ssl=3\n");

        Properties user = installation.userProperties();
        // Only the first host of the existing URL is replaced (old:1 becomes new.local:3);
        // backup:2 and both options, randomize=false and timeout=5, must survive.
        assertEquals("failover://(ssl://new.local:3,ssl://backup:2)?randomize=false&timeout=5", user.getProperty("messaging.broker.url"));
        assertEquals("false", user.getProperty("messaging.data-service"));
    }

    @Test
    public void brokerHostWithoutPortOrBadPortLeavesUrlUnset() throws Exception
    {
        // A port that is not a number prints an error, then a warning that host and port are
        // needed together, and no URL is written.
        String printed = appConfig("broker.host=broker.local\nbroker.port.ssl=abc\n");

        assertTrue(printed.contains("ERROR: Port 'abc' has invalid format"));
        assertTrue(printed.contains("WARNING: Both 'broker.host' and 'broker.port.ssl' must be specified"));
        assertNull(installation.userProperties().getProperty("messaging.broker.url"));
    }

    @Test
    public void appSettingsSetDefaultsAndKeepExistingValues() throws Exception
    {
        installation.write("user.properties", "backup.period=12\n");
        appConfig("app.mode=das_headless\ndas.job.threads=5\ninstall.key=KEY-1\n");

        Properties user = installation.userProperties();
        assertEquals("das_headless", user.getProperty("app.mode"));
        assertEquals("5", user.getProperty("das.job.threads"));
        // das.job.threads=5 from the input wins; das.request.threads, job.persist and
        // backup.keep.days get the defaults 50, 365 and 30; backup.period=12, already in
        // user.properties, is kept.
        assertEquals("50", user.getProperty("das.request.threads"));
        assertEquals("365", user.getProperty("job.persist"));
        assertEquals("30", user.getProperty("backup.keep.days"));
        assertEquals("12", user.getProperty("backup.period"));
        assertEquals("KEY-1", user.getProperty("install.key"));
    }

    @Test
    public void unknownModePrintsUsageAndWritesNothing() throws Exception
    {
        String printed = appConfig("app.mode=bogus\nbroker.host=broker.local\nbroker.port.ssl=1\n");

        assertTrue(printed.contains("Unknown app.mode argument 'bogus'"));
        assertTrue(printed.contains("Usage:"));
        // The unknown mode stops the run before anything is stored, even though the broker
        // settings in the same input are valid, so user.properties holds no entries.
        assertTrue(installation.userProperties().isEmpty());
    }

    @Test
    public void datasourcesAreCreatedThenUpdated() throws Exception
    {
        String pgsql = "pgsql.host=db.local\npgsql.port=5432\nvityl.database=vityl\n";
        appConfig(pgsql + "das.username=das\ndas.password=das-pw\nautopredict.username=ap\nautopredict.password=ap-pw\n"
                + "activemetrics.ds.host=am.local\nactivemetrics.ds.port=1433\nactivemetrics.ds.database=am\n"
                + "activemetrics.ds.user=sa\nactivemetrics.ds.password=am-pw\n");

        Map<String, Object> das = datasource("DAS");
        assertEquals("PostgreSQL", das.get("dbType"));
        // port comes back as the Integer 5432 and useEndTime as Boolean false because the module
        // descriptor types those properties; priority and useEndTime do not appear in the input at
        // all.
        assertEquals(5432, das.get("port"));
        assertEquals("das-pw", das.get("password"));
        assertEquals(10, das.get("priority"));
        assertEquals(false, das.get("useEndTime"));
        assertEquals("ap", datasource("CyreNia AutoPredict").get("user"));
        assertEquals("SQL Server - JTDS", datasource("ActiveMetrics").get("dbType"));
        assertEquals(1433, datasource("ActiveMetrics").get("port"));

        // The second run gives only a new DAS password and port.
        appConfig("das.password=new-pw\npgsql.port=5433\n");

        das = datasource("DAS");
        assertEquals("new-pw", das.get("password"));
        assertEquals(5433, das.get("port"));
        assertEquals("db.local", das.get("host"));
        assertEquals("das", das.get("user"));
        // The host and user from the first run must remain, and the AutoPredict password, which
        // the second input does not mention, stays ap-pw.
        assertEquals("ap-pw", datasource("CyreNia AutoPredict").get("password"));
    }

    @Test
    public void missingFieldSkipsOnlyThatDatasource() throws Exception
    {
        String printed = appConfig("pgsql.host=db.local\npgsql.port=5432\nvityl.database=vityl\ndas.username=das\n"
                + "autopredict.username=ap\nautopredict.password=ap-pw\n");

        // DAS lacks das.password and ActiveMetrics lacks all its fields, so both are reported and
        // skipped, while the complete AutoPredict data source is still created and app.mode gets
        // the default surveyor.
        assertTrue(printed.contains("ERROR: Required field is empty for datasource 'DAS'."));
        assertTrue(printed.contains("ERROR: Required field is empty for datasource 'ActiveMetrics'."));
        assertNull(datasource("DAS"));
        assertEquals("ap-pw", datasource("CyreNia AutoPredict").get("password"));
        assertEquals("surveyor", installation.userProperties().getProperty("app.mode"));
    }

    @Test
    public void startErrors() throws Exception
    {
        assertTrue(Installation.run(AppConfig::main).contains("Missing <input-text-file> argument"));
        assertTrue(Installation.run(AppConfig::main, new File(folder.getRoot(), "none").getPath()).contains("Unable to find file."));
        // Clearing catalina.home undoes what Installation set in its constructor, so the next call
        // must fail on that even though it is given a file argument.
        System.clearProperty("catalina.home");
        assertTrue(Installation.run(AppConfig::main, "input.properties").contains("ERROR: catalina.home must be set"));
    }
}
