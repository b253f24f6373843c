/*
 * Stand-in for the host application's data source type: makes a module's data sources and gives
 * each property the type the module's descriptor declares for it (Integer or Boolean; any other
 * property is kept as given).
 */
package com.sl.surveyor.data.source;

import java.util.Map;

public class DatasourceType
{
    private final Module module;
    private final Map<String, String> propertyTypes;

    DatasourceType(Module module, Map<String, String> propertyTypes)
    {
        this.module = module;
        this.propertyTypes = propertyTypes;
    }

    public Module getModule()
    {
        return module;
    }

    /*
     * Brief:  Make a data source of the class in the "class" property, holding all the properties.
     *
     * Parameter:  context - not used by the stand-in
     */
    public Datasource createDatasource(Object context, Map<String, Object> properties) throws InstantiationException, IllegalAccessException
    {
        Datasource ds = (Datasource) ((Class<?>) properties.get("class")).newInstance();
        ds.type = this;
        setProperties(ds, properties);
        return ds;
    }

    /*
     * Brief:  Put the given properties into ds, each converted to its declared type.
     */
    public void setProperties(Datasource ds, Map<String, Object> properties)
    {
        for (Map.Entry<String, Object> entry : properties.entrySet())
        {
            String type = propertyTypes.get(entry.getKey());
            Object value = entry.getValue();
            if ("Integer".equals(type))
            {
                value = Integer.valueOf(value.toString().trim());
            }
            else if ("Boolean".equals(type))
            {
                value = Boolean.valueOf(value.toString().trim());
            }
            ds.getProperties().put(entry.getKey(), value);
        }
    }
}
