// Stands in for the host application's API; the host supplies the real one.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {

    TransactionalExecutor createExecutor();
}
