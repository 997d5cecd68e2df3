// Stands in for the host application: it hands the plug-in's servlet a database
// connection per transaction and a signed-in user, and serves the servlet with Jetty.
package host;

import com.atlassian.database.console.HackedWebServlet;
import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Host implements TransactionalExecutorFactory, TransactionalExecutor, UserManager {

    private final String dbUrl;
    private final String user;

    Host(String dbUrl, String user) {
        this.dbUrl = dbUrl;
        this.user = user;
    }

    public TransactionalExecutor createExecutor() {
        return this;
    }

    public TransactionalExecutor readWrite() {
        return this;
    }

    public TransactionalExecutor newTransaction() {
        return this;
    }

    public <T> T execute(ConnectionCallback<T> callback) {
        try (Connection connection = DriverManager.getConnection(dbUrl)) {
            connection.setAutoCommit(false);
            T result = callback.execute(connection);
            // the console's Disconnect closes the connection it was handed
            if (!connection.isClosed()) {
                connection.commit();
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public UserKey getRemoteUserKey(HttpServletRequest request) {
        return user == null ? null : new UserKey(user);
    }

    public boolean isSystemAdmin(UserKey key) {
        return "admin".equals(key.getKey());
    }

    public static Server start(int port, String dbUrl, String user) throws Exception {
        Host host = new Host(dbUrl, user);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HackedWebServlet(host, host)), "/plugins/servlet/database-console/*");
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080), System.getProperty("db.url", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1"),
                System.getProperty("user")).join();
    }
}
