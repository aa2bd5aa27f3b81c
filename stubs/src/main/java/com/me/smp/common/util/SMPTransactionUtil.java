/* Stand-in for the host's SMP transaction utility (the host server is not available). Between begin and
 * commit or rollback the persistence replacement serves every read and write of the thread on one held
 * connection (Database.begin), so commit keeps the unit of work's writes and rollback undoes them. */
package com.me.smp.common.util;

import com.adventnet.db.internal.Database;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class SMPTransactionUtil {

    private static final Logger LOGGER = Logger.getLogger(SMPTransactionUtil.class.getName());

    public static TransactionManager startTransaction() throws Exception {
        ThreadTransactionManager manager = new ThreadTransactionManager();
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

    /** A transaction manager for the thread's one unit of work on the database's held connection. */
    private static final class ThreadTransactionManager implements TransactionManager {

        private int status = Status.STATUS_NO_TRANSACTION;
        private int timeoutSeconds;

        @Override
        public void begin() throws SystemException {
            try {
                Database.begin();
            } catch (SQLException e) {
                throw systemException(e);
            }
            status = Status.STATUS_ACTIVE;
            LOGGER.log(Level.FINE, "Unit of work started");
        }

        @Override
        public void commit() throws SystemException {
            try {
                Database.end(true);
            } catch (SQLException e) {
                throw systemException(e);
            }
            status = Status.STATUS_COMMITTED;
            LOGGER.log(Level.FINE, "Unit of work committed");
        }

        @Override
        public void rollback() throws SystemException {
            try {
                Database.end(false);
            } catch (SQLException e) {
                throw systemException(e);
            }
            status = Status.STATUS_ROLLEDBACK;
            LOGGER.log(Level.WARNING, "Unit of work rolled back");
        }

        private static SystemException systemException(SQLException e) {
            SystemException ex = new SystemException(e.getMessage());
            ex.initCause(e);
            return ex;
        }

        @Override
        public int getStatus() {
            return status;
        }

        /**
         * Null even while a unit of work is active, unlike JTA, which returns the thread's
         * Transaction.
         */
        @Override
        public Transaction getTransaction() {
            return null;
        }

        @Override
        public void resume(Transaction transaction) {
        }

        /**
         * Only sets the status: a later commit still keeps the writes, whereas a JTA commit then
         * rolls back and throws RollbackException.
         */
        @Override
        public void setRollbackOnly() {
            status = Status.STATUS_MARKED_ROLLBACK;
        }

        /**
         * The timeout is stored but never applied, unlike JTA, where it bounds later transactions.
         */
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
