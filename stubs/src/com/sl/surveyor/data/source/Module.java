/*
 * Stand-in for the host application's data source module: a folder under WEB-INF/modules whose
 * module.xml declares the typed properties of its data sources, e.g.
 * <module><property name="port" type="Integer"/></module>.
 */
package com.sl.surveyor.data.source;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class Module
{
    public static final String DESCRIPTOR = "module.xml";

    private final File directory;
    private final DatasourceType datasourceType;

    public Module(File moduleDir) throws JDOMException, IOException
    {
        directory = moduleDir;
        Element root = new SAXBuilder().build(new File(moduleDir, DESCRIPTOR)).getRootElement();
        Map<String, String> propertyTypes = new HashMap<String, String>();
        for (Object child : root.getChildren("property"))
        {
            Element property = (Element) child;
            propertyTypes.put(property.getAttributeValue("name"), property.getAttributeValue("type"));
        }
        datasourceType = new DatasourceType(this, propertyTypes);
    }

    public File getDirectory()
    {
        return directory;
    }

    public DatasourceType getDatasourceType()
    {
        return datasourceType;
    }
}
