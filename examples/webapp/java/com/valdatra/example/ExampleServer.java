/*
 * Creates the example's table by running example.sql, and copies the guide/intro document under
 * filesystem.storage. It also creates the filesystem.upload folder, then starts Jetty serving
 * examples/webapp/web at "/" on localhost. Everything happens inside `start`, in that order,
 * before the server accepts requests. `main` takes the port from its first argument. `port`
 * reports the port actually bound, which matters when `start` is given 0.
 */
package com.valdatra.example;

import com.valdatra.database.Database;
import com.valdatra.util.Config;
import com.valdatra.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example web application (examples/webapp/web) in Jetty on localhost, after creating
 * its table (example.sql) and storing its document under filesystem.storage.
 */
public class ExampleServer {

    public static final String DIR = "examples/webapp/";

    public static Server start(int port) throws Exception {
        // Called first, before `Database` or `Config.getProperty` are used.
        Config.getInstance();
        Database database = new Database();
        // Drops whole lines starting with "--" (multiline mode) and splits the rest on ";". Blank
        // pieces, such as the one after the last ";", are skipped.
        String[] statements = Util.readFileIntoString(DIR + "example.sql").replaceAll("(?m)^--.*$", "").split(";");
        for (int i = 0; i < statements.length; i++) {
            if (!Util.isBlankOrNull(statements[i])) {
                database.executeUpdate(statements[i]);
            }
        }
        database.close();
        File document = new File(Config.getProperty("filesystem.storage"), "guide/intro");
        // Creates the guide folder when missing, and REPLACE_EXISTING lets a restart overwrite an
        // earlier copy.
        document.getParentFile().mkdirs();
        Files.copy(new File(DIR + "storage/guide/intro").toPath(), document.toPath(), StandardCopyOption.REPLACE_EXISTING);
        new File(Config.getProperty("filesystem.upload")).mkdirs();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Bound to localhost only, so other machines cannot reach it.
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        // JSP support (apache-jsp) starts through the servlet container initializers
        Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
                "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webapp = new WebAppContext(DIR + "web", "/");
        // the library's tag library descriptors, in META-INF of its jar or classes folder
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/valdatra[^/]*\\.jar$|.*/classes/?$");
        // Classes on the server's own classpath are found before those of the web application.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    public static int port(Server server) {
        // Reads the first and only connector added in `start`.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        // Defaults to 8080; an argument that is not a number throws `NumberFormatException`.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("The example web application runs at http://localhost:" + port(server) + "/");
        // Blocks until the server stops.
        server.join();
    }
}
