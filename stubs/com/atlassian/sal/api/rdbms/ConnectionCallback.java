// Stands in for the host application's API; the host supplies the real one.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<T> {

    T execute(Connection connection);
}
