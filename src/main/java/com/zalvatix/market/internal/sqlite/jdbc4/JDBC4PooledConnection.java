/*
 * Abstract PooledConnection base whose statement listener add and remove do nothing; subclasses
 * supply the remaining connection methods.
 */
package com.zalvatix.market.internal.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public abstract class JDBC4PooledConnection implements PooledConnection {
    @Override
    public void addStatementEventListener(StatementEventListener listener) {}
    @Override
    public void removeStatementEventListener(StatementEventListener listener) {}
}
