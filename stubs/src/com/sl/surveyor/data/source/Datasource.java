/*
 * Stand-in for the host application's data source base class: its properties, typed by the
 * DatasourceType that made it.
 */
package com.sl.surveyor.data.source;

import java.util.HashMap;
import java.util.Map;

public abstract class Datasource
{
    DatasourceType type = null;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    public DatasourceType getType()
    {
        return type;
    }
}
