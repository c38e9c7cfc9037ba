/*
 * Checked exception whose construction itself dooms the current transaction: both constructors
 * flag it for rollback before the exception is even thrown.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerTransactionStopperException extends Exception {

	private static final long serialVersionUID = 1L;

	public PricerTransactionStopperException(EntityManager em, String message) {
		super(message);
		setRollbackOnly(em);
	}

	public PricerTransactionStopperException(EntityManager em, String message, Throwable cause) {
		super(message, cause);
		setRollbackOnly(em);
	}

	private void setRollbackOnly(EntityManager em) {
		// Skips a null manager and an inactive transaction, since JPA's setRollbackOnly throws
		// IllegalStateException when isActive is false.
		if (em != null && em.getTransaction().isActive()) {
			em.getTransaction().setRollbackOnly();
		}
	}

}
