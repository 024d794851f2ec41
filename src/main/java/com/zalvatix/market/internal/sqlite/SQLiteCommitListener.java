/*
 * Callback pair invoked on transaction commit and on rollback.
 */
package com.zalvatix.market.internal.sqlite;

public interface SQLiteCommitListener {
    void onCommit();

    void onRollback();
}
