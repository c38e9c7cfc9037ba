/*
 * Generic DAO that runs JPA operations for one entity class on the calling thread's EntityManager,
 * inherited from EntitiyManagerHandlerImpl. As a result, calls from different DAOs on one thread
 * join the same persistence context and transaction. Selected provider exceptions are logged and
 * wrapped in the Pricer exception types, each given the current entity manager. Subclasses add
 * named-query lookups through the protected getAll and getSingleResult helpers.
 */
package se.tortevio.jpa;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerMultipleResultException;
import se.tortevio.jpa.exception.PricerNoResultException;

public class PricerDAOBase<T> extends EntitiyManagerHandlerImpl
{
	private static final Logger log = LogManager.getLogger(PricerDAOBase.class);
	
	/**
	 * Entity class used for find, exists, the generic getAll query and log text.
	 */
	Class<T> clazz;
	
	public PricerDAOBase(Class<T> clazz)
	{
		this.clazz = clazz;
	}

	/**
	 * The provider raises IllegalArgumentException for a non-entity or a detached object, and that
	 * becomes PricerDBException here; a detached object must be merged before it can be removed.
	 */
	public void remove(T obj) throws PricerDBException
	{
		try
		{
			getEntityManager().remove(obj);
		}
		catch(IllegalArgumentException exc)
		{
			log.error("E37084 : The object is not an entity or is detached. Type: " + clazz.toString() + " Object: " + obj.toString());
			log.debug("D36543 : Stack trace: ", exc);
			throw new PricerDBException(getEntityManager(), "The object is not an entity or is detached.", exc);
		}
	}

	/**
	 * Returns true once the object is queued for insert. On EntityExistsException it throws
	 * PricerEntityExistsException when duplicateKeySetsRollback is true and otherwise returns
	 * false. The provider may instead report a duplicate at flush or commit, outside this method.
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
				log.error("E36544 : The object already exist. Duplicate Primary Type: " + clazz.toString() +  " Object: " + obj.toString());
				log.debug("D36545 : Stack trace: ", exc);
				throw new PricerEntityExistsException(getEntityManager(), "The object already exist. Duplicate Primary Key. ", exc);
			}
		}
		return false;
	}
	public List<T> getAll()
	{
		// Builds JPQL from the fully qualified class name; subclasses can override this with a
		// named query, as ScheduledJobDAO does.
		return  getEntityManager().createQuery("Select x from " + clazz.getName() + " x").getResultList();
	}

	public T merge(T obj)
	{
        return getEntityManager().merge(obj);
	}
	/**
	 * The int is boxed to Integer before lookup, which matches entities whose key type is Integer.
	 */
	public boolean exists(int id)
	{
		T tmp = getEntityManager().find(clazz,  id);
		return tmp!=null;
	}
	/**
	 * A missing row gives null when resultRequired is false; when it is true, the current stack is
	 * logged and PricerNoResultException is thrown.
	 */
	public T find(Object id, boolean resultRequired) throws PricerNoResultException
	{
		T tmp = getEntityManager().find(clazz,  id);
		if(tmp==null && resultRequired)
		{
			log.error("E36546 : Required object does not exist in database. ID: " + id  + " Type: " + clazz.toString());
			log.debug("D36547 : Stack trace: " +  Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerNoResultException(getEntityManager(), "Required object does not exist in database. ID: " + id  + " Type: " + clazz.toString());
		}
		return tmp;
	}

	protected List<T> getAll(String query)
	{
		return getEntityManager().createNamedQuery(query).getResultList();
	}
	protected List<T> getAll(String query, String name, Object value)
	{
		return getEntityManager().createNamedQuery(query).setParameter(name, value).getResultList();
	}

	protected T getSingleResult(String queryName, String name, Object value) throws PricerNoResultException, PricerMultipleResultException
	{
		return getSingleResult(getEntityManager().createNamedQuery(queryName).setParameter(name, value));
	}
	protected T getSingleResult(String queryName, String[] names, Object[] values) throws PricerNoResultException, PricerMultipleResultException
	{
		// Parameters pair by index: names {"a","b"} with values {1} throw IllegalArgumentException
		// before any query is created.
		if(names.length!=values.length)
		{
			log.error("E36548 : Internal error: Illegal call, array size missmatch.");
			throw new IllegalArgumentException("Internal error: Illegal call, array size missmatch.");
		}
		Query query = getEntityManager().createNamedQuery(queryName);
		for(int i = 0 ; i < names.length ; i++)
		{
			query.setParameter(names[i], values[i]);
		}
		return getSingleResult(query);
	}

	/**
	 * No matching row returns null rather than throwing; two or more rows are logged with the
	 * query and current stack, then thrown as PricerMultipleResultException.
	 */
	@SuppressWarnings("unchecked")
	private T getSingleResult(Query query) throws PricerNoResultException, PricerMultipleResultException
	{
		try
		{
			return (T) query.getSingleResult();
		}
		catch (NoResultException exc)
		{
			return null;
		}
		catch (NonUniqueResultException exc)
		{
			log.error("E36551 : Multiple results from database. Type: " + clazz.toString()  + " Query: " + query.toString());
			log.debug("D36552 : Stack trace: " +  Arrays.toString(Thread.currentThread().getStackTrace()));
			throw new PricerMultipleResultException(getEntityManager(), "Multiple results from database.", exc);
		}
	}
}
