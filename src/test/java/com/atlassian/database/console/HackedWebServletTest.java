package com.atlassian.database.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class HackedWebServletTest {

    private static final String DB_URL = "jdbc:h2:mem:console;DB_CLOSE_DELAY=-1";

    @Test
    public void systemAdministratorWorksOnTheHostDatabase() throws Exception {
        Server server = Host.start(0, DB_URL, "admin");
        try {
            assertTrue(get(server, "").contains("H2 Console"));
            assertTrue(get(server, "login.do?driver=x&url=y&user=z&password=w").contains("tables.do"));
            get(server, "query.do?sql=" + URLEncoder.encode("CREATE TABLE PETS(NAME VARCHAR); INSERT INTO PETS VALUES('Rex')", "UTF-8"));
            assertTrue(get(server, "query.do?sql=SELECT+NAME+FROM+PETS").contains("Rex"));
            assertTrue(get(server, "query.do?sql=SELEKT").contains("Syntax error"));
            String tables = get(server, "tables.do");
            assertTrue(tables.contains("jdbc:h2:mem:console") && tables.contains("PETS"));
            get(server, "logout.do");
            assertTrue(get(server, "query.do?sql=SELECT+NAME+FROM+PETS").contains("Rex"));
        } finally {
            server.stop();
        }
        try (Connection connection = DriverManager.getConnection(DB_URL);
             ResultSet rows = connection.createStatement().executeQuery("SELECT NAME FROM PETS")) {
            assertTrue(rows.next());
            assertEquals("Rex", rows.getString(1));
        }
    }

    @Test
    public void everyoneElseIsRefused() throws Exception {
        for (String user : new String[] {"bob", null}) {
            Server server = Host.start(0, DB_URL, user);
            try {
                HttpURLConnection connection = open(server, "query.do?sql=SELECT+1");
                assertEquals(403, connection.getResponseCode());
            } finally {
                server.stop();
            }
        }
    }

    private static HttpURLConnection open(Server server, String page) throws IOException {
        return (HttpURLConnection) new URL(server.getURI() + "plugins/servlet/database-console/" + page).openConnection();
    }

    private static String get(Server server, String page) throws IOException {
        HttpURLConnection connection = open(server, page);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
