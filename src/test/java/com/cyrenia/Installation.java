package com.cyrenia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Test helper: a temporary copy of the stand-in installation in stubs/tomcat, pointed at by
 * catalina.home, and the tools' main methods run with their output captured.
 */
public class Installation
{
    public final File webinf;

    public Installation(File home) throws IOException
    {
        Path source = Paths.get("stubs/tomcat");
        try (Stream<Path> paths = Files.walk(source))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Path target = home.toPath().resolve(source.relativize(path).toString());
                if (!Files.exists(target))
                {
                    Files.copy(path, target);
                }
            }
        }
        webinf = new File(home, "webapps/surveyor/WEB-INF");
        System.setProperty("catalina.home", home.getPath());
    }

    /** Writes text to a file under WEB-INF and returns its path. */
    public String write(String name, String text) throws IOException
    {
        File file = new File(webinf, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    public Properties userProperties() throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(webinf, "user.properties")))
        {
            properties.load(in);
        }
        return properties;
    }

    /** Runs a tool's main and returns what it printed. */
    public static String run(Consumer<String[]> main, String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            main.accept(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
