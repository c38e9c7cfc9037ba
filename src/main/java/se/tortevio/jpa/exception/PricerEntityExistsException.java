/*
 * Subtype of PricerDBException with no extra state; constructing it marks the given
 * EntityManager's active transaction rollback-only via the base class.
 */
package se.tortevio.jpa.exception;

import javax.persistence.EntityManager;

public class PricerEntityExistsException extends PricerDBException {

	private static final long serialVersionUID = 1L;

	public PricerEntityExistsException(EntityManager em, String message) {
		super(em, message);
	}

	public PricerEntityExistsException(EntityManager em, String message, Throwable cause) {
		super(em, message, cause);
	}

}
