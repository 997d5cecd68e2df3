package com.atlassian.database.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Scanner;
import java.util.concurrent.FutureTask;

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

    @Test
    public void requestsAtTheSameTimeKeepTheirOwnConnections() throws Exception {
        Server server = Host.start(0, DB_URL, "admin");
        try (Socket socket = new Socket("localhost", server.getURI().getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /plugins/servlet/database-console/query.do HTTP/1.0\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 17\r\n\r\nsql=").getBytes("UTF-8"));
            Thread.sleep(500);
            FutureTask<String> other = new FutureTask<>(() -> get(server, "query.do?sql=SELECT+1111*2"));
            new Thread(other).start();
            Thread.sleep(1000);
            out.write("SELECT+1234*2".getBytes("UTF-8"));
            assertTrue(read(socket.getInputStream()).contains("2468"));
            assertTrue(other.get().contains("2222"));
        } finally {
            server.stop();
        }
    }

    private static HttpURLConnection open(Server server, String page) throws IOException {
        return (HttpURLConnection) new URL(server.getURI() + "plugins/servlet/database-console/" + page).openConnection();
    }

    private static String get(Server server, String page) throws IOException {
        HttpURLConnection connection = open(server, page);
        assertEquals(200, connection.getResponseCode());
        return read(connection.getInputStream());
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
