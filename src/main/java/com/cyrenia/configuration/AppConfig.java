package com.cyrenia.configuration;

import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.utils.StringUtils;
import com.cyrenia.broker.ActiveMQBrokerHost;
import com.cyrenia.broker.ActiveMQBrokerURI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdom.JDOMException;

/**
 * Command-line tool that merges a settings file into WEB-INF/user.properties and creates or
 * updates the DAS, ActiveMetrics and AutoPredict data sources.
 */
public class AppConfig
{
    // Configuration key arguments, read from the input settings file, not from user.properties
    static final String ARGS_BROKER_HOST = "broker.host";
    static final String ARGS_BROKER_PORT = "broker.port.ssl";
    static final String ARGS_BROKER_USER = "broker.surveyor.username";
    static final String ARGS_BROKER_PASSWORD = "broker.surveyor.password";

    static final String ACTIVEMETRICS_DS_HOST = "activemetrics.ds.host";
    static final String ACTIVEMETRICS_DS_PORT = "activemetrics.ds.port";
    static final String ACTIVEMETRICS_DS_DB = "activemetrics.ds.database";
    static final String ACTIVEMETRICS_DS_USER = "activemetrics.ds.user";
    static final String ACTIVEMETRICS_DS_PWD = "activemetrics.ds.password";

    static final String DAS_DS_HOST = "pgsql.host";
    static final String DAS_DS_PORT = "pgsql.port";
    static final String DAS_DS_DB = "vityl.database";
    static final String DAS_DS_USER = "das.username";
    static final String DAS_DS_PWD = "das.password";

    /**
     * Same host, port and database keys as DAS, so both data sources receive the same server and
     * database; only the credential keys differ.
     */
    static final String AP_DS_HOST = "pgsql.host";
    static final String AP_DS_PORT = "pgsql.port";
    static final String AP_DS_DB = "vityl.database";
    static final String AP_DS_USER = "autopredict.username";
    static final String AP_DS_PWD = "autopredict.password";

    /**
     * Set only on newly built URIs; an existing URI keeps its own failover options.
     */
    static final String DEFAULT_FAILOVER_OPTIONS = "randomize=false";

    /**
     * Empty until main sets it. The module, encryption and data-source paths are all built from
     * it, so main must set it before any update method runs.
     */
    static String webinfHome = "";

    /*
     * Brief:  Parse command line arguments and return string representing the filename
     */
    public static String parseCommandLineArgs(String[] args)
    {
        // Only the first argument is used; extra arguments are ignored. The
        // IllegalArgumentException makes main print the usage text.
        if (1 > args.length)
        {
            throw new IllegalArgumentException("Missing <input-text-file> argument");
        }

        return args[0];
    }

    /*
     * Brief:  Print the usage to the console
     */
    public static void printUsageInformation()
    {
        System.out.println("Application Configuration");
        System.out.println("Usage: \njava -cp app-config.jar;<path-to-WEB-INF-lib>/*;<path-to-catalina-lib>/* <input-text-file>");
        System.out.println("\t<path-to-WEB-INF-lib>: Full path to WEB-INF direcory lib of installation.");
        System.out.println("\t<path-to-catalina-lib>: Full path to catalina lib directory of installation.");
        System.out.println("\t<input-text-file>: Path/File name of configuration file containing broker settings");
    }

    /*
     * Brief:  Given a file name, load the Java Properties object from the file
     *
     * Parameter:  fileName - Path and file name of input configuration file (contains broker configuration information)
     *
     * Return:  properties - Java Properties object loaded from configuration file.
     */
    public static Properties readConfigurationFile(String fileName) throws FileNotFoundException, IOException
    {
        Properties properties = new Properties();
        File file = new File(fileName);
        FileInputStream fileInput = new FileInputStream(file);
        try
        {
            // Properties.load(InputStream) reads the file as ISO 8859-1 with backslash escapes.
            properties.load(fileInput);
        }
        finally
        {
            fileInput.close();
        }

        return properties;
    }

    /*
     * Brief:  Given a properties obejct, store the Java Properties object to the file
     *
     * Parameter:  properties - Java Properties object updated with the application configuration changes
     *
     * Parameter:  fileName - Path to user.properties file that should be modified with the changes
     */
    public static void saveConfigurationFile(Properties properties, String fileName) throws IOException
    {
        FileOutputStream outStream = new FileOutputStream(fileName);
        try
        {
            // store rewrites the whole file: comments and key order from the original are lost, and
            // this comment plus a timestamp line are written at the top.
            properties.store(outStream, "App-Config configuration updates to application settings");
        }
        finally
        {
            outStream.close();
        }
    }

    /*
     * Brief:  Entry method given new broker properties and the properties of the user.proerties file update the messaging.broker.url,
     * broker user, broker password and data-service settings.
     *
     * Parameter:  newProperties - properties of the new application configuration
     *
     * Parameter:  surveyorProperties - properties of user.properties, updated in place with changes from newProperties
     */
    public static void updateBrokerOptions(Properties newProperties, Properties surveyorProperties)
    {
        // An absent or empty host stays "", which the URI helpers treat as "leave unchanged".
        String newHostname = "";
        if (newProperties.containsKey(ARGS_BROKER_HOST))
        {
            newHostname = newProperties.getProperty(ARGS_BROKER_HOST);
        }

        // 0 means "leave the port unchanged". An absent, empty or unparseable value keeps it; a
        // bad value is only reported and the run continues.
        int newPort = 0;
        if (newProperties.containsKey(ARGS_BROKER_PORT))
        {
            String newPortString = newProperties.getProperty(ARGS_BROKER_PORT);
            if (!newPortString.isEmpty())
            {
                try
                {
                    newPort = Integer.parseInt(newPortString);
                }
                catch (NumberFormatException nfe)
                {
                    System.out.println("ERROR: Port '" + newPortString + "' has invalid format");
                }
            }
        }

        ActiveMQBrokerURI uri = null;
        try
        {
            // An existing URL is edited in place. Otherwise a new one is built, which happens only
            // when both host and port were given.
            if (surveyorProperties.containsKey("messaging.broker.url"))
            {
                uri = updateExistingURI(surveyorProperties.getProperty("messaging.broker.url"), newHostname, newPort);
            }
            else
            {
                try
                {
                    uri = buildNewURI(newHostname, newPort);
                }
                catch (URISyntaxException e)
                {
                    System.out.println("ERROR: Unable to create host using host: " + newHostname + " and port: " + newPort);
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR:  Unable to update broker URI");
            System.out.println(e);
        }

        // A null uri means nothing to change or a failed update, so any existing
        // messaging.broker.url stays as it was; the user, password and data-service settings
        // are still updated.
        if (uri != null)
        {
            // If new URI was built or an existing URI was found and updated, store the new URI in the properties
            surveyorProperties.setProperty("messaging.broker.url", uri.toString());
        }

        if (newProperties.containsKey(ARGS_BROKER_USER))
        {
            String newUser = newProperties.getProperty(ARGS_BROKER_USER);
            // Empty values never clear an existing user or password.
            if (!newUser.isEmpty())
            {
                surveyorProperties.setProperty("messaging.broker.user", newUser);
            }
        }

        if (newProperties.containsKey(ARGS_BROKER_PASSWORD))
        {
            String newPassword = newProperties.getProperty(ARGS_BROKER_PASSWORD);
            if (!newPassword.isEmpty())
            {
                // Encryption is initialized from WEB-INF before encode, so the stored password is
                // the encoded form, not the plain text.
                StringUtils.initEncryption(new File(webinfHome));
                surveyorProperties.setProperty("messaging.broker.password", StringUtils.encode(newPassword));
            }
        }

        // Recomputed on every run from the final properties: "true" only when URL, user and
        // password are all non-empty.
        surveyorProperties.setProperty("messaging.data-service", Boolean.toString(areBrokerSettingsSet(surveyorProperties)));
    }

    /*
     * Brief:  Update the app.mode setting and other app level settings (das.job.threads, das.request.threads, job.persist, backup.keep.days, backup.period, install.key.
     * The app.mode and the other app-level settings ARE not required to be set.  If they are not set in newProperties, but the setting currently exists in the surveyorProperties
     * no changes should be made.  If the app.mode setting does not exist in the surveyorProperties, the setting should be initialized with the default setting (surveyor).
     * If the other app-level settings do not exist in the newProperties or surveyorProperties, the existing setting should be initialized to their respective default setting.
     * Default values are surveyor, 20, 50, 365, 30, 24.  The install key will not be initialized if not set.
     */
    public static void updateAppOptions(Properties newProperties, Properties surveyorProperties)
    {
        // An unknown mode throws IllegalArgumentException. main then prints usage, and because the
        // save step comes last, none of the in-memory changes are written.
        if (newProperties.containsKey("app.mode"))
        {
            String appMode = newProperties.getProperty("app.mode");
            if (!appMode.isEmpty())
            {
                switch (appMode)
                {
                    case "surveyor":
                    case "das":
                    case "das_headless":
                        surveyorProperties.setProperty("app.mode", appMode);
                        break;

                    default:
                        throw new IllegalArgumentException("Unknown app.mode argument '" + appMode + "'.");
                }
            }
            else
            {
                // An empty app.mode is treated the same as an absent one.
                if (!surveyorProperties.containsKey("app.mode"))
                {
                    surveyorProperties.setProperty("app.mode", "surveyor");
                }
            }
        }
        else
        {
            if (!surveyorProperties.containsKey("app.mode"))
            {
                surveyorProperties.setProperty("app.mode", "surveyor");
            }
        }

        // Defaults applied only when a key is in neither file. Unlike the broker user and
        // password, a key present in the input overrides even when its value is empty, and values
        // are not checked to be numbers.
        Map<String, String> defaults = new HashMap<String, String>();
        defaults.put("das.job.threads", "20");
        defaults.put("das.request.threads", "50");
        defaults.put("job.persist", "365");
        defaults.put("backup.keep.days", "30");
        defaults.put("backup.period", "24");

        Iterator<Map.Entry<String, String>> it = defaults.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            if (newProperties.containsKey(key))
            {
                surveyorProperties.setProperty(key, newProperties.getProperty(key));
            }
            else
            {
                if (!surveyorProperties.containsKey(key))
                {
                    surveyorProperties.setProperty(key, entry.getValue());
                }
            }
        }

        // Copied as given, including an empty value; there is no default.
        if (newProperties.containsKey("install.key"))
        {
            surveyorProperties.setProperty("install.key", newProperties.getProperty("install.key"));
        }
    }

    /*
     * Brief:  Update the DAS data source using contents of the new Properties object
     *
     * Parameter:  newProperties - Java Properties object loaded from configuration file.
     */
    public static void update_DAS_datasource(Properties newProperties) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        // The data source name and the module name are the same string here.
        update_datasource(newProperties, "DAS", DAS_DS_HOST, DAS_DS_PORT, DAS_DS_DB, DAS_DS_USER, DAS_DS_PWD, "DAS", "PostgreSQL");
    }

    /*
     * Brief:  Update the ActiveMetrics data source using contents of the new Properties object
     *
     * Parameter:  newProperties - Java Properties object loaded from configuration file.
     */
    public static void update_ActiveMetrics_datasource(Properties newProperties) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        update_datasource(newProperties, "ActiveMetrics", ACTIVEMETRICS_DS_HOST, ACTIVEMETRICS_DS_PORT, ACTIVEMETRICS_DS_DB, ACTIVEMETRICS_DS_USER, ACTIVEMETRICS_DS_PWD, "ActiveMetrics", "SQL Server - JTDS");
    }

    /*
     * Brief:  Update the AutoPredict data source using contents of the new Properties object
     *
     * Parameter:  newProperties - Java Properties object loaded from configuration file.
     */
    public static void update_AutoPredict_datasource(Properties newProperties) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        update_datasource(newProperties, "CyreNia AutoPredict", AP_DS_HOST, AP_DS_PORT, AP_DS_DB, AP_DS_USER, AP_DS_PWD, "CyreNia AutoPredict", "PostgreSQL");
    }

    /*
     * Brief:  Update a generic data source object with the approtiate properties and module name.
     *
     * Parameter:  newProperties - Java Properties object loaded from configuration file.
     *
     * Parameter:  name - name of the data source (should match data source name in surveyor)
     *
     * Parameter:  database_host - property setting for the host setting of the data source (different for ActiveMetrisc [activemetrics.ds.host])
     *
     * Parameter:  database_port - property setting for the port for the data source (different for ActiveMetrics [activemetrics.ds.port])
     *
     * Parameter:  database_name - property setting for the name of the database for the data source (different for ActiveMetrics [activemetrics.ds.database])
     *
     * Parameter:  database_user - property setting for the user name used to connect to the data source (different for ActiveMetrics [activemetrics.ds.user])
     *
     * Parameter:  database_pwd - property setting for the password used to connect to the data source (different for ActiveMetrics [activemetrics.ds.password])
     *
     * Parameter:  moduleName - the name of the surveyor data source module
     *
     * Parameter:  dbType - the name o the database management system (PostgreSQL or SQL Server - JTDS) for the data source
     */
    public static void update_datasource(Properties newProperties, String name, String database_host, String database_port, String database_name, String database_user, String database_pwd, String moduleName, String dbType) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        // An absent key yields "", which updateDataSourceOptions treats as "keep the current
        // value" for an existing data source.
        String host = "";
        if (newProperties.containsKey(database_host))
        {
            host = newProperties.getProperty(database_host);
        }

        String port = "";
        if (newProperties.containsKey(database_port))
        {
            port = newProperties.getProperty(database_port);
        }

        String db = "";
        if (newProperties.containsKey(database_name))
        {
            db = newProperties.getProperty(database_name);
        }

        String user = "";
        if (newProperties.containsKey(database_user))
        {
            user = newProperties.getProperty(database_user);
        }

        String password = "";
        if (newProperties.containsKey(database_pwd))
        {
            password = newProperties.getProperty(database_pwd);
        }

        updateDataSourceOptions(name, moduleName, host, port, db, user, password, dbType);
    }

    /*
     * Brief:  Update the data source configuration file using the connected surveyor data layer (insure that appconfig is being run from the same location as surveyor to leverage modules).
     *
     * Parameter:  name - name of the data source (should match data source name in surveyor)
     *
     * Parameter:  moduleName - the name of the surveyor data source module
     *
     * Parameter:  host - property setting for the host setting of the data source
     *
     * Parameter:  port - property setting for the port for the data source
     *
     * Parameter:  db - property setting for the name of the database for the data source
     *
     * Parameter:  user - property setting for the user name used to connect to the data source
     *
     * Parameter:  password - property setting for the password used to connect to the data source
     *
     * Parameter:  dbType - the name of the database management system (PostgreSQL or SQL Server - JTDS) for the data source
     */
    private static void updateDataSourceOptions(String name, String moduleName, String host, String port, String db, String user, String password, String dbType) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        // Replaces all root appenders with one INFO console appender printing "[LEVEL] message".
        // This runs once per data source; removing first keeps repeated calls from stacking
        // duplicate appenders.
        Logger.getRootLogger().removeAllAppenders();

        PatternLayout consoleLayout = new PatternLayout("[%-5p] %m%n");

        ConsoleAppender consoleAppender = new ConsoleAppender(consoleLayout, "System.out");
        consoleAppender.setName("Console");
        consoleAppender.setThreshold(Level.INFO);
        Logger.getRootLogger().addAppender(consoleAppender);

        // Loads data sources from WEB-INF/modules, which needs webinfHome already set.
        DataLayer dl = new SurveyorDataLayer(new File(webinfHome, "modules"), null);

        Datasource ds = dl.getDatasourceByName(name);

        if (null != ds)
        {
            Map<String, Object> newProps = new HashMap<String, Object>();

            // Only non-empty fields are sent, so the other settings of an existing data source are
            // left as they are.
            if (!host.isEmpty())
            {
                newProps.put("host", host);
            }
            if (!port.isEmpty())
            {
                newProps.put("port", port);
            }
            if (!db.isEmpty())
            {
                newProps.put("database", db);
            }
            if (!user.isEmpty())
            {
                newProps.put("user", user);
            }
            if (!password.isEmpty())
            {
                newProps.put("password", password);
            }

            dl.updateDatasource(ds, newProps, false);
        }
        else
        {
            // Creating a new data source needs all five fields; otherwise it is skipped with a
            // message and no exception.
            if (host.isEmpty() || db.isEmpty() || port.isEmpty() || user.isEmpty() || password.isEmpty())
            {
                System.out.println("ERROR: Required field is empty for datasource '" + name + "'.");
                System.out.println("Host, port, database, user, and password must be defined to create a new data source.");
                return;
            }

            Map<String, Object> props = new HashMap<String, Object>();

            props.put("name", name);
            props.put("dbType", dbType);
            props.put("class", SqlDatasource.class);

            props.put("host", host);
            props.put("hosts", "");
            props.put("port", port);
            props.put("database", db);
            props.put("instance", "");
            props.put("user", user);
            props.put("password", password);

            // Fixed settings for every newly created data source; they are not taken from the
            // input file.
            props.put("priority", 10);
            props.put("dataset", "production");
            props.put("useEndTime", false);
            props.put("mode", "realtime");
            props.put("dataFrequency", 60);
            props.put("inputDateFormat", "'dd-MMM-yyyy hh:mm:ssa'");
            props.put("usingCyreNiaStorage", false);

            // The data source type comes from the WEB-INF/modules/<moduleName> directory.
            File moduleDir = new File(webinfHome + "/modules", moduleName);
            Module module = new Module(moduleDir);
            DatasourceType type = module.getDatasourceType();

            ds = type.createDatasource(null, props);

            // Done only on the create path, before addDatasource.
            Events.initialize();

            dl.addDatasource(ds);
        }
    }

    /*
     * Brief:  Update an existing ActiveMQ URI string by overwritting the hostname and/or port number with a newer setting.
     * If the existing URI cannot be parsed, a new URI is built instead.
     *
     * Return:  ActiveMQBroker URI object constructed from oldURI updated with newHostname and newPort.
     */
    private static ActiveMQBrokerURI updateExistingURI(String oldURI, String newHostname, int newPort) throws Exception
    {
        ActiveMQBrokerURI uri = null;

        try
        {
            uri = new ActiveMQBrokerURI(oldURI);
        }
        catch (Exception e)
        {
            // If the stored URL cannot be parsed, a fresh URI is built. That returns null unless
            // both host and port are set, in which case the old value is left in user.properties.
            return buildNewURI(newHostname, newPort);
        }

        // Never null here: parsing succeeded, so there is at least one host. Only this first host
        // is edited; the other failover hosts and the options are kept.
        ActiveMQBrokerHost primaryHost = uri.getPrimaryHost();
        if (!newHostname.isEmpty())
        {
            primaryHost.setHost(newHostname);
        }

        if (newPort > 0)
        {
            // A port above 65535 throws IllegalArgumentException, which updateBrokerOptions
            // catches as a failed update.
            primaryHost.setPort(newPort);
        }

        // Re-sets the same, already mutated object, so the host order does not change.
        uri.setPrimaryHost(primaryHost);

        return uri;
    }

    /*
     * Brief:  Construct a new ActiveMQ URI using the host and port number provided.  The protocol will be default to SSL.  Options will only be set for failover (randomize=false).
     *
     * Return:  ActiveMQ Broker URI object in the format failover://(ssl://hostname:port)?options, or null if hostname and port are not both set
     */
    private static ActiveMQBrokerURI buildNewURI(String newHostname, int newPort) throws URISyntaxException
    {
        ActiveMQBrokerURI uri = null;

        if (!newHostname.isEmpty() && newPort > 0)
        {
            uri = new ActiveMQBrokerURI();
            uri.setFailoverOptions(DEFAULT_FAILOVER_OPTIONS);

            try
            {
                uri.setPrimaryHost(new ActiveMQBrokerHost(newHostname, newPort));
            }
            catch (URISyntaxException e)
            {
                System.out.println("ERROR: Unable to create host using hostname: " + newHostname + " and port: " + newPort);
                throw e;
            }
        }
        else if ((newHostname.isEmpty() && newPort > 0) || (!newHostname.isEmpty() && newPort == 0))
        {
            // Insure both hostname and port number are set
            System.out.println("WARNING: Both 'broker.host' and 'broker.port.ssl' must be specified to build the broker uri");
        }

        return uri;
    }

    /**
     * True only when the URL, user and password keys are all present and non-empty.
     */
    private static boolean areBrokerSettingsSet(Properties properties)
    {
        if (properties.containsKey("messaging.broker.url") && !properties.getProperty("messaging.broker.url").isEmpty())
        {
            // messaging.broker.url is set - check user
            if (properties.containsKey("messaging.broker.user") && !properties.getProperty("messaging.broker.user").isEmpty())
            {
                // messaging.broker.user is set - check password
                if (properties.containsKey("messaging.broker.password") && !properties.getProperty("messaging.broker.password").isEmpty())
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public static void main(String[] args)
    {
        try
        {
            String catalinaHome = System.getProperty("catalina.home");
            // catalina.home is a JVM system property, passed as -Dcatalina.home=<dir>.
            if (catalinaHome == null || catalinaHome.isEmpty())
            {
                System.out.println ("ERROR: catalina.home must be set");
                return;
            }
            // The regex "\\\\" matches one backslash, so "C:\tomcat" becomes "C:/tomcat".
            catalinaHome = catalinaHome.replaceAll("\\\\", "/");
            webinfHome = catalinaHome + "/webapps/surveyor/WEB-INF";
            String usersFileName = webinfHome + "/user.properties";

            System.out.println("Catalina Home:  " + catalinaHome);
            System.out.println("WEB-INF Home:  " + webinfHome);
            System.out.println("User File:  " + usersFileName);

            String fileName = parseCommandLineArgs(args);
            Properties properties = readConfigurationFile(fileName);
            Properties surveyorProperties = readConfigurationFile(usersFileName);

            // The order matters: user.properties is saved only after every step has succeeded, so
            // any exception leaves the file unwritten.
            updateBrokerOptions(properties, surveyorProperties);
            updateAppOptions(properties, surveyorProperties);
            // Initialized here as well because the broker step initializes encryption only when a
            // password is given, and the data source steps run after it.
            StringUtils.initEncryption(new File(webinfHome));
            update_DAS_datasource(properties);
            update_ActiveMetrics_datasource(properties);
            update_AutoPredict_datasource(properties);
            saveConfigurationFile(surveyorProperties, usersFileName);
        }
        catch (IllegalArgumentException iae)
        {
            System.out.println("ERROR:  " + iae.getMessage());
            printUsageInformation();
        }
        catch (FileNotFoundException fnfe)
        {
            System.out.println("ERROR:  Unable to find file.\n" + fnfe.getMessage());
        }
        catch (IOException ioe)
        {
            System.out.println("ERROR:  Unable to read or write file.\n" + ioe.getMessage());
        }
        catch (Exception e)
        {
            System.out.println("ERROR:  Unexpected error occurred.\n" + e.getMessage());
        }
    }
}
