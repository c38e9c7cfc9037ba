/*
 * Base of the database exception family; each constructor hands the EntityManager up so the
 * transaction gets flagged for rollback.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerDBException extends PricerTransactionStopperException {

	private static final long serialVersionUID = 1L;

	public PricerDBException(EntityManager em, String message) {
		super(em, message);
	}

	public PricerDBException(EntityManager em, String message, Throwable cause) {
		super(em, message, cause);
	}

}
