/* Stand-in for the host's SMP transaction utility (the host server is not available). The persistence
 * replacement commits every write on its own, so the transaction handed out here only marks the unit of
 * work in the log: commit and rollback end it, and a rollback does not undo writes already made. */
package com.me.smp.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class SMPTransactionUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPTransactionUtil.class.getName());

    public static TransactionManager startTransaction() throws Exception {
        LoggedTransactionManager manager = new LoggedTransactionManager();
        manager.begin();
        return manager;
    }

    public static void commitTransaction(TransactionManager manager) throws Exception {
        if (manager != null) {
            manager.commit();
        }
    }

    public static void rollBackTransaction(TransactionManager manager) throws Exception {
        if (manager != null) {
            manager.rollback();
        }
    }

    /** A transaction manager that only records the state of its one unit of work. */
    private static final class LoggedTransactionManager implements TransactionManager {

        private int status = Status.STATUS_NO_TRANSACTION;
        private int timeoutSeconds;

        @Override
        public void begin() {
            status = Status.STATUS_ACTIVE;
            LOGGER.log(Level.FINE, "Unit of work started");
        }

        @Override
        public void commit() {
            status = Status.STATUS_COMMITTED;
            LOGGER.log(Level.FINE, "Unit of work committed");
        }

        @Override
        public void rollback() {
            status = Status.STATUS_ROLLEDBACK;
            LOGGER.log(Level.WARNING, "Unit of work rolled back; writes already made by it stay in the database");
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public Transaction getTransaction() {
            return null;
        }

        @Override
        public void resume(Transaction transaction) {
        }

        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        @Override
        public void setTransactionTimeout(int seconds) {
            timeoutSeconds = seconds;
        }

        @Override
        public Transaction suspend() {
            return null;
        }
    }
}
