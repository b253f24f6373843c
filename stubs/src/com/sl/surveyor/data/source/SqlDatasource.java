/*
 * Stand-in for the host application's SQL data source: the class AppConfig names for its data
 * sources, made by DatasourceType through reflection.
 */
package com.sl.surveyor.data.source;

public class SqlDatasource extends Datasource
{
}
