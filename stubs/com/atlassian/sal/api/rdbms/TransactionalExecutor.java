// Stands in for the host application's API; the host supplies the real one.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {

    TransactionalExecutor readWrite();

    TransactionalExecutor newTransaction();

    <T> T execute(ConnectionCallback<T> callback);
}
