/*
 * Command-line entry point that looks up a named datasource in the web application's configuration
 * and, for a PostgreSQL one, creates its database when needed and applies pending schema files.
 * main builds the WEB-INF path from the catalina.home system property and stores it in the static
 * webinfHome. readDataSource and ImportPgsqlDb both read that field, so main must set it first.
 * Failures are printed to standard output rather than thrown.
 */
package com.cyrenia.schema;

import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.SurveyorDataLayer;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.jdom.JDOMException;

public class LoadSchema {
	
	static String webinfHome = "";

	public static Datasource readDataSource(String name) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JDOMException,
			IOException {

		// Reads webinfHome, which stays empty until main assigns it.
		StringUtils.initEncryption(new File(webinfHome));

		DataLayer dl = new SurveyorDataLayer(new File(webinfHome, "modules"), null);

		return dl.getDatasourceByName(name);
	}
	
	public static void printUsageInformation() {
		System.out.println("Load Schema");
		System.out.println("Usage: \njava -cp app-config.jar;<path-to-WEB-INF-lib>/*;<path-to-catalina-lib>/* <datasource name>");
		System.out.println("\t<path-to-WEB-INF-lib>: Full path to WEB-INF direcory lib of installation.");
		System.out.println("\t<path-to-catalina-lib>: Full path to catalina lib directory of installation.");
		System.out.println("\t<datasource name>: Name of of the pgsql datasource that will receive the analytic database schema");
	}
	
	
	public static void main(String[] args) {
		try {
			String catalinaHome = System.getProperty("catalina.home");
			if (catalinaHome == null || catalinaHome.isEmpty()) {
				System.out.println("ERROR: catalina.home must be set");
				return;
			}
			// Turns backslashes into forward slashes, so C:\tomcat becomes C:/tomcat and joins
			// cleanly with the "/" segments below.
			catalinaHome = catalinaHome.replaceAll("\\\\", "/");
			webinfHome = catalinaHome + "/webapps/surveyor/WEB-INF";
			
			
			// Replaces every root appender with one console appender at INFO, so ImportPgsqlDb's
			// progress messages appear on standard output.
			Logger.getRootLogger().removeAllAppenders();
		
			PatternLayout consoleLayout = new PatternLayout("[%-5p] %m%n");      
			ConsoleAppender consoleAppender = new ConsoleAppender( consoleLayout, "System.out" );
			consoleAppender.setName( "Console" );
			consoleAppender.setThreshold( Level.INFO );
		    Logger.getRootLogger().addAppender( consoleAppender );
			  
		    // Only args[0] is used; any further arguments are ignored.
		    if ( 1 > args.length ) {
		    	System.out.println("Missing data source name argument.");
		    	printUsageInformation();
		    	return;
			}
		    		    
			String dsName = args[0];	
			Datasource ds = readDataSource(dsName);
			if (ds == null) {
				System.out.println("Error: Data source '" + dsName + "' does not exist.");
				return;
			}
			Map<String, Object> props = ds.getProperties();
			String dbType = (String) props.get("dbType");
			
			// The match is exact and case-sensitive.
			if (!"PostgreSQL".equals(dbType)) {
				System.out.println("Error: Data source '" + dsName + "' is not a PostgreSQL database.");
				return;
			}	
			
			//Datasource is valid
			ImportPgsqlDb pgsqlDb = new ImportPgsqlDb(ds, webinfHome);
			
			//connect & create database if it doesn't exist
			pgsqlDb.connect();
			
			//Upgrade schema to latest version			
			try {
				pgsqlDb.upgradeSchema();
			} finally {
				// Closes the connection even when the upgrade throws; that exception then reaches
				// the outer catch.
				pgsqlDb.close();
			}
			
		} catch (Exception e) {
			// Every exception ends here and only its message is printed; main then returns
			// normally.
			System.out.println("ERROR:  Unexpected error occurred.\n" + e.getMessage());
		}
	}


}
