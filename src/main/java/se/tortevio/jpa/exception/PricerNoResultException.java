/*
 * PricerDBException subtype adding nothing but its type; creating it sets the passed
 * EntityManager's active transaction to rollback-only.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerNoResultException extends PricerDBException {

	private static final long serialVersionUID = 1L;

	public PricerNoResultException(EntityManager em, String message) {
		super(em, message);
	}

	public PricerNoResultException(EntityManager em, String message, Throwable cause) {
		super(em, message, cause);
	}

}
