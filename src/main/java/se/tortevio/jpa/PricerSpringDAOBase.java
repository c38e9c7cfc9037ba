/*
 * Abstract generic DAO for one entity class that offers the same remove, persist, merge, find and
 * query helpers as PricerDAOBase. Here the EntityManager is injected through the
 * @PersistenceContext setter instead of held per thread. Provider exceptions are wrapped in the
 * Pricer exception types, each given the injected manager. The single-result lookups take a
 * resultRequired flag that chooses between null and PricerNoResultException when nothing matches.
 */
package se.tortevio.jpa;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

public abstract class PricerSpringDAOBase<T>
{

	private static final Logger log = LogManager.getLogger(PricerSpringDAOBase.class);
	
	Class<T> clazz;
	/**
	 * Null until setEntityManager is called, so every operation below needs the object to have
	 * been injected before use.
	 */
	private EntityManager entityManager;
	
	public PricerSpringDAOBase(Class<T> clazz)
	{
		super();
		this.clazz = clazz;
	}
	
	/**
	 * The provider raises IllegalArgumentException for a non-entity or a detached instance, and
	 * that is wrapped in PricerDBException here.
	 */
	public void remove(T obj) throws PricerDBException
	{
		try
		{
			getEntityManager().remove(obj);
		}
		catch(IllegalArgumentException exc)
		{
			log.error("L52600 : The object is not an entity or is detached. Type: " + clazz.toString() + " Object: " + obj.toString());
			log.debug("L52601 : Stack trace: ", exc);
			throw new PricerDBException(getEntityManager(), "The object is not an entity or is detached.", exc);
		}
	}

	/**
	 * Returns true once the object is queued for insert. An EntityExistsException becomes
	 * PricerEntityExistsException when duplicateKeySetsRollback is set; otherwise false is
	 * returned.
	 */
	public boolean persist(T obj, boolean duplicateKeySetsRollback) throws PricerEntityExistsException
	{
		try
		{
			getEntityManager().persist(obj);
			return true;
		}
		catch(EntityExistsException exc)
		{
			if(duplicateKeySetsRollback)
			{
				log.error("L52602 : The object already exist. Duplicate Primary Type: " + clazz.toString() +  " Object: " + obj.toString());
				log.debug("L52603 : Stack trace: ", exc);
				throw new PricerEntityExistsException(getEntityManager(), "The object already exist. Duplicate Primary Key. ", exc);
			}
		}
		return false;
	}

	public T merge(T obj)
	{
		return getEntityManager().merge(obj);
	}
	
	/**
	 * Boxes the int key to Integer, matching entities with Integer ids.
	 */
	public boolean exists(int id)
	{
		T tmp = getEntityManager().find(clazz,  id);
		return tmp!=null;
	}
	
	/**
	 * Unlike PricerDAOBase.find, this never throws on a missing row and returns null instead.
	 */
	public T find(Object id)
	{
		T tmp = getEntityManager().find(clazz,  id);
		return tmp;
	}
	
	protected List<T> getAll(String query)
	{
		List<T> entities = getEntityManager().createNamedQuery(query).getResultList();
		return entities;
	}
	protected List<T> getAll(String query, String name, Object value)
	{
		List<T> entities = getEntityManager().createNamedQuery(query).setParameter(name, value).getResultList();
		return entities;
	}

	/**
	 * The three overloads differ only in how parameters are bound: none, one name/value pair, or
	 * parallel arrays; all of them end in the private getSingleResult.
	 */
	protected T getSingleResult(String queryName, boolean resultRequired) throws PricerNoResultException, PricerMultipleResultException
	{
		return getSingleResult(getEntityManager().createNamedQuery(queryName), resultRequired);
	}
	protected T getSingleResult(String queryName, boolean resultRequired, String name, Object value) throws PricerNoResultException, PricerMultipleResultException
	{
		return getSingleResult(getEntityManager().createNamedQuery(queryName).setParameter(name, value), resultRequired);
	}
	protected T getSingleResult(String queryName, boolean resultRequired, String[] names, Object[] values) throws PricerNoResultException, PricerMultipleResultException
	{
		// Parallel arrays pair by index, so names of length 2 with values of length 1 throw
		// IllegalArgumentException before any query is built.
		if(names.length!=values.length)
		{
			log.error("L52606 : Internal error: Illegal call, array size missmatch.");
			throw new IllegalArgumentException("Internal error: Illegal call, array size missmatch.");
		}
		Query query = getEntityManager().createNamedQuery(queryName);
		for(int i = 0 ; i < names.length ; i++)
		{
			query.setParameter(names[i], values[i]);
		}
		return getSingleResult(query, resultRequired);
	}

	/**
	 * Expects at most one row. Zero rows yield null, or PricerNoResultException when
	 * resultRequired is true; two or more rows throw PricerMultipleResultException after the query
	 * and current stack are logged.
	 */
	@SuppressWarnings("unchecked")
	private T getSingleResult(Query query, boolean resultRequired) throws PricerNoResultException, PricerMultipleResultException
	{
		try
		{
			T entity = (T) query.getSingleResult();
			return entity;
		}
		catch (NoResultException exc)
		{
			if(resultRequired)
			{
				log.error("L52607 : Required result not found. Type: " + clazz.toString()  + " Query: " + query.toString());
				log.debug("L52608 : Stack trace: " +  Arrays.toString(Thread.currentThread().getStackTrace()));
				throw new PricerNoResultException(getEntityManager(), "Required result not found.", exc);
			}
			else
			{
				return null;
			}
		}
		catch (NonUniqueResultException exc)
		{
			log.error("L52609 : Multiple results from database. Type: " + clazz.toString()  + " Query: " + query.toString());
			log.debug("L52610 : Stack trace: " +  Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerMultipleResultException(getEntityManager(), "Multiple results from database.", exc);
		}
	}
	
	/**
	 * Builds JPQL from the fully qualified class name rather than using a named query, and returns
	 * the unchecked result list as List<T>.
	 */
	public List<T> getAll()
	{
		return getEntityManager().createQuery("Select x from " + clazz.getName() + " x").getResultList();
	}

	// @PersistenceContext has the container inject the entity manager into the entityManager member
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		this.entityManager = entityManager;
	}
	protected EntityManager getEntityManager()
	{
		return entityManager;
	}
}
