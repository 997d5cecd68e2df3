/*
 * Serves the H2 web console inside the host application to system administrators only, running
 * every request on a connection from a new host-managed read-write transaction. init builds one
 * HackedWebServer from the servlet's init parameters and reflectively puts it in WebServlet's
 * private server field, so the inherited doGet uses it. Each doGet stores its transaction's
 * connection in the shared connection field, which HackedWebServer reads back through
 * getConnection and getConnectionMetaData. doGet is synchronized because that field is shared by
 * all requests.
 */
package com.atlassian.database.console;

import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.inject.Inject;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.h2.server.web.HackedWebServer;
import org.h2.server.web.WebServlet;
import org.h2.util.New;

public class HackedWebServlet extends WebServlet {

    private final TransactionalExecutorFactory transactionalExecutorFactory;
    private final UserManager userManager;
    HackedWebServer hackedWebServer;
    /**
     * Holds the connection of the most recent transaction and keeps it after that transaction's
     * callback has returned.
     */
    Connection connection;

    @Inject
    public HackedWebServlet(TransactionalExecutorFactory transactionalExecutorFactory, UserManager userManager) {
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        this.userManager = userManager;
    }

    /**
     * Runs in a transaction so connection is already set while HackedWebServer is built; that
     * server is created once here and reused by every request.
     */
    public void init() {
        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor();
        executor.readWrite().newTransaction().execute(jdbc -> {
            connection = jdbc;

            ServletConfig config = getServletConfig();
            Enumeration<?> en = config.getInitParameterNames();
            ArrayList<String> list = New.arrayList();
            while (en.hasMoreElements()) {
                String name = en.nextElement().toString();
                String value = config.getInitParameter(name);
                // Init parameters become command-line style options: a parameter webPort with
                // value 8082 adds "-webPort" and "8082", and an empty value adds only the flag.
                if (!name.startsWith("-")) {
                    name = "-" + name;
                }
                list.add(name);
                if (value.length() > 0) {
                    list.add(value);
                }
            }
            String[] args = new String[list.size()];
            list.toArray(args);
            hackedWebServer = new HackedWebServer(args, this);

            // replace the private "server" field of WebServlet with our own server
            inject(getClass().getSuperclass(), this, "server", hackedWebServer);
            return null;
        });
    }

    @Override
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        // A null key means no logged-in user; that case and a non-admin user both get 403 before
        // any transaction is opened.
        UserKey key = userManager.getRemoteUserKey(req);
        if (key == null || !userManager.isSystemAdmin(key)) {
            try {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Only a system administrator can access this resource");
            } catch (IOException e) {
                // IOException cannot escape the transaction callback, so it is rethrown unchecked.
                throw new RuntimeException(e);
            }
            return;
        }

        TransactionalExecutor executor = transactionalExecutorFactory.createExecutor();
        // One new transaction per request; the console work inside super.doGet uses this
        // transaction's connection.
        executor.readWrite().newTransaction().execute(jdbc -> {
            connection = jdbc;
            final String connectionUrl = getConnectionUrl();

            // always report the current connection URL and a fixed session id to the console
            HttpServletRequest proxyRequest = new HttpServletRequestWrapper(req) {
                @Override
                public Enumeration getParameterNames() {
                    // The real parameter names are copied and jsessionid is appended, so code that
                    // walks the names also sees it; its value is always the literal "jsessionid".
                    Enumeration<?> allParams = super.getParameterNames();
                    Vector names = new Vector();
                    while (allParams.hasMoreElements()) {
                        names.add(allParams.nextElement());
                    }
                    names.add("jsessionid");
                    return names.elements();
                }

                @Override
                public Object getAttribute(String name) {
                    switch (name) {
                        case "url":
                            return connectionUrl;
                        case "jsessionid":
                            return "jsessionid";
                        default:
                            return super.getAttribute(name);
                    }
                }

                @Override
                public String getParameter(String name) {
                    switch (name) {
                        case "url":
                            return connectionUrl;
                        case "jsessionid":
                            return "jsessionid";
                        default:
                            return super.getParameter(name);
                    }
                }
            };

            // The url attribute is also set on the wrapped request itself, not only reported by
            // the wrapper.
            req.setAttribute("url", connectionUrl);
            try {
                super.doGet(proxyRequest, resp);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return null;
        });
    }

    /**
     * Returns whatever the latest transaction stored, or null if init has not run yet.
     */
    public Connection getConnection() {
        return connection;
    }

    public DatabaseMetaData getConnectionMetaData() {
        try {
            return connection.getMetaData();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read from the connection's metadata, so it names the database the host transaction actually
     * uses.
     */
    public String getConnectionUrl() {
        try {
            return connection.getMetaData().getURL();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a field declared directly on clazz; inherited fields are not found by
     * getDeclaredField, so callers pass the declaring class, as init passes the superclass for
     * server.
     */
    public static void inject(Class clazz, Object instance, String fieldName,
                        Object injectObject) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {

            throw new RuntimeException(e);
        }
        // Needed to write private fields such as server, conn and meta.
        field.setAccessible(true);

        try {
            field.set(instance, injectObject);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);

        }
    }
}
