/*
 * Contract for code that holds an entity manager and can report whether it currently has one.
 */
package se.tortevio.jpa;

import javax.persistence.EntityManager;

public interface EntityManagerHandler {

	boolean hasEntityManager();

	EntityManager getEntityManager();
}
