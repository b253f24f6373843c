/*
 * Stand-in for the host application's data layer interface (com.sl.surveyor.data.DataLayer):
 * the members the tools call.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Datasource;

import java.io.IOException;
import java.util.Map;

public interface DataLayer
{
    /*
     * Return:  the data source of that name, or null when there is none
     */
    Datasource getDatasourceByName(String name);

    /*
     * Brief:  Change only the given properties of ds and store it (notify is not used by the stand-in).
     */
    void updateDatasource(Datasource ds, Map<String, Object> properties, boolean notify) throws IOException;

    /*
     * Brief:  Store a new data source and announce it on Events.
     */
    void addDatasource(Datasource ds) throws IOException;
}
