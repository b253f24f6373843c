/*
 * Stand-in for the host application's data layer (com.sl.surveyor.data.SurveyorDataLayer). Each
 * module under WEB-INF/modules keeps its data sources as XML files in its datasources/ folder, one
 * file per data source, with the password encoded by StringUtils.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SurveyorDataLayer implements DataLayer
{
    static final String DATASOURCES_DIR = "datasources";

    private final Map<String, Datasource> datasources = new LinkedHashMap<String, Datasource>();

    /*
     * Brief:  Load the modules under modulesDir and the data sources they keep.
     *
     * Parameter:  context - not used by the stand-in
     */
    public SurveyorDataLayer(File modulesDir, Object context) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        File[] moduleDirs = modulesDir.listFiles();
        if (moduleDirs == null)
        {
            throw new FileNotFoundException(modulesDir + " (no modules directory)");
        }
        for (File moduleDir : moduleDirs)
        {
            File[] files = new File(moduleDir, DATASOURCES_DIR).listFiles();
            if (!new File(moduleDir, Module.DESCRIPTOR).isFile() || files == null)
            {
                continue;
            }
            DatasourceType type = new Module(moduleDir).getDatasourceType();
            for (File file : files)
            {
                Datasource ds = load(type, file);
                datasources.put(nameOf(ds), ds);
            }
        }
    }

    public Datasource getDatasourceByName(String name)
    {
        return datasources.get(name);
    }

    public void updateDatasource(Datasource ds, Map<String, Object> properties, boolean notify) throws IOException
    {
        ds.getType().setProperties(ds, properties);
        save(ds);
    }

    public void addDatasource(Datasource ds) throws IOException
    {
        save(ds);
        datasources.put(nameOf(ds), ds);
        Events.publish("Data source added: " + nameOf(ds));
    }

    private static String nameOf(Datasource ds)
    {
        return (String) ds.getProperties().get("name");
    }

    private static Datasource load(DatasourceType type, File file) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JDOMException, IOException
    {
        Element root = new SAXBuilder().build(file).getRootElement();
        Map<String, Object> properties = new HashMap<String, Object>();
        for (Object child : root.getChildren("property"))
        {
            Element property = (Element) child;
            String value = property.getText();
            if ("password".equals(property.getAttributeValue("name")))
            {
                value = StringUtils.decode(value);
            }
            properties.put(property.getAttributeValue("name"), value);
        }
        properties.put("class", Class.forName(root.getAttributeValue("class")));
        return type.createDatasource(null, properties);
    }

    private static void save(Datasource ds) throws IOException
    {
        Element root = new Element("datasource");
        root.setAttribute("class", ds.getClass().getName());
        for (Map.Entry<String, Object> entry : ds.getProperties().entrySet())
        {
            if (!"class".equals(entry.getKey()))
            {
                String value = String.valueOf(entry.getValue());
                if ("password".equals(entry.getKey()))
                {
                    value = StringUtils.encode(value);
                }
                root.addContent(new Element("property").setAttribute("name", entry.getKey()).setText(value));
            }
        }

        File dir = new File(ds.getType().getModule().getDirectory(), DATASOURCES_DIR);
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, nameOf(ds) + ".xml"));
        try
        {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        }
        finally
        {
            out.close();
        }
    }
}
