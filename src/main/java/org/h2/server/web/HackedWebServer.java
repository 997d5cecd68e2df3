/*
 * Adapts the H2 console server so it never opens its own connections and always serves one shared
 * session tied to the servlet's current connection. getConnection returns HackedWebServlet's
 * connection, and getSession re-points that session's conn and meta fields at it on each lookup.
 */
package org.h2.server.web;

import com.atlassian.database.console.HackedWebServlet;

import java.sql.Connection;
import java.sql.SQLException;

public class HackedWebServer extends WebServer {

    WebSession session;
    HackedWebServlet servlet;

    public HackedWebServer(String[] args, HackedWebServlet servlet) {
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        super.init(args);
        // Setting these again after init(args) keeps chunking off and other hosts allowed whatever
        // the arguments contained.
        super.setAllowChunked(false);
        super.setAllowOthers(true);
        this.servlet = servlet;
        // This single session answers every request, whatever session id is asked for.
        session = createNewSession("local");
    }

    Connection getConnection(String driver, String databaseUrl, String user,
                             String password) throws SQLException {
        return servlet.getConnection();
    }

    @Override
    public WebSession getSession(String sessionId) {
        // Only reached while session is null; otherwise sessionId is ignored.
        if (session == null) {
            session = super.getSession(sessionId);
        }
        // point the session at the servlet's current connection
        HackedWebServlet.inject(session.getClass(), session, "conn", servlet.getConnection());
        HackedWebServlet.inject(session.getClass(), session, "meta", servlet.getConnectionMetaData());
        return session;
    }
}
