/*
 * Extends EntityManagerHandler with calls to require a transaction and to end one.
 */
package se.tortevio.jpa;

public interface TransactionBase extends EntityManagerHandler {

	void requireTransaction();

	void endTransaction();
}
