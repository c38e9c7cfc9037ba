/*
 * Adds per-thread transaction nesting on top of the inherited entity manager handling.
 * requireTransaction begins a transaction only when none is active, but it raises the thread's
 * count on every call. endTransaction lowers the count and, once the count reaches zero, commits,
 * rolls back or flushes, then releases the entity manager. rollbackTransaction aborts at any depth
 * and zeroes the count. Each requireTransaction must be paired with an endTransaction on the same
 * thread, because the count lives in a static ThreadLocal that every instance shares.
 */
package se.tortevio.jpa;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.ejb.AbstractEntityManagerImpl;
import org.hibernate.internal.SessionImpl;

/**
 * Handles entity manager transactions with a per-thread reference count, so nested calls share one
 * transaction and only the outermost end commits (or rolls back) and releases the entity manager.
 */
public class TransactionBaseImpl extends EntitiyManagerHandlerImpl implements TransactionBase {
	private static final Logger log = LogManager.getLogger(TransactionBaseImpl.class);

	/**
	 * Nesting depth for the current thread. Null means it was never set on this thread, and
	 * endTransaction treats null the same as zero.
	 */
	private static ThreadLocal<Integer> transactionReferenceCounter = new ThreadLocal<>();

	@Override
	public void requireTransaction() {
		// Inner calls join the active transaction, but both branches raise the count, so each call
		// needs its own endTransaction.
		if (!getEntityManager().getTransaction().isActive()) {
			log.trace("T52152 : Transaction started.");
			getEntityManager().getTransaction().begin();
		} else {
			log.debug("D52153 : Nested transaction.");
		}
		
		increaseTransactionReferenceCount();
	}

	/**
	 * Rolls back the current transaction and resets the reference count for this thread.
	 */
	protected void rollbackTransaction() {
		log.trace("T52154 : Transaction rolled back.");
		if (!hasEntityManager()) {
			log.debug("D52155 : No entity manager to rollback transaction on. Is it already closed?");
			return;
		}
		EntityManager em = getEntityManager();
		EntityTransaction transaction = em.getTransaction();
		transaction.rollback();
		// Zeroing the count, rather than lowering it, means the next endTransaction on this thread
		// skips the inactive transaction and goes straight to releasing the entity manager.
		resetTransactionReferenceCounter();
	}

	public void endTransaction() {
		if (!hasEntityManager()) {
			log.debug("D52156 : No entity manager to close transaction on. Is it already closed?");
			return;
		}
		EntityManager em = getEntityManager();
		EntityTransaction transaction = em.getTransaction();

		// Example: two nested requireTransaction calls leave the count at 2; the first
		// endTransaction lowers it to 1 and does nothing else, and the second lowers it to 0 and
		// finishes the transaction.
		Integer refCounter = transactionReferenceCounter.get();

		if (transaction.isActive()) {
			if (refCounter != null && refCounter > 0) {
				refCounter--;
				transactionReferenceCounter.set(refCounter);
			}

			if (refCounter == null || refCounter == 0) {
				log.trace("T52157 : Transaction ended.");
				
				boolean autoCommit = false;
				// The JDBC connection is checked only for a Hibernate entity manager; a closed
				// connection or an SQLException leaves autoCommit false, so the commit path runs.
				if (em instanceof AbstractEntityManagerImpl) {
					try {
						Session session = getEntityManager().unwrap(Session.class);
						Connection con = ((SessionImpl) session).connection();
						if (!con.isClosed()) {
							autoCommit = con.getAutoCommit();
						}
					} catch (SQLException e) {
						// Do nothing
					}
				}

				if (!autoCommit) {
					if (transaction.getRollbackOnly()) {
						transaction.rollback();
					} else {
						try {
							transaction.commit();
						} catch (RuntimeException e) {
							// A failed commit still releases the entity manager before the
							// original exception is rethrown.
							releaseEntityManager();
							throw e;
						}
					}
				} else {
					log.debug("L52186 : Autocommit was enabled while trying to handle a transaction. Using entity manager flush instead.");
					// With auto-commit on, each statement is already committed by the connection,
					// so only pending changes are pushed out.
					getEntityManager().flush();
				}
			}

			log.trace("T52158 : Transaction reference count for thread '" + Thread.currentThread().getName() + "' decreased to " + refCounter);
		}

		// This also runs when no transaction is active, for example after rollbackTransaction has
		// reset the count.
		if (refCounter == null || refCounter == 0) {
			releaseEntityManager();
		}
	}

	private void increaseTransactionReferenceCount() {
		Integer refCounter = transactionReferenceCounter.get();
		if (refCounter == null) {
			refCounter = new Integer(0);
			transactionReferenceCounter.set(refCounter);
		}
		refCounter++;
		transactionReferenceCounter.set(refCounter);

		log.trace("T52159 : Transaction reference count for thread '" + Thread.currentThread().getName() + "' increased to " + refCounter);
	}

	static void resetTransactionReferenceCounter() {
		Integer refCounter = new Integer(0);
		transactionReferenceCounter.set(refCounter);
	}
}
