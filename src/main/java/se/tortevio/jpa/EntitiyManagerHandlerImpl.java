/*
 * Gives each thread its own EntityManager, created lazily on first request and held in a static
 * ThreadLocal. Every handler instance and DAO on that thread therefore shares one manager and its
 * transaction. releaseEntityManager closes and unbinds the manager only when no transaction is
 * active. forceCleanup is the fallback that rolls back and releases a manager left bound, logging
 * where it was created if connection tracking was on.
 */
package se.tortevio.jpa;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.dbaccess.DBConfigController;

public class EntitiyManagerHandlerImpl implements EntityManagerHandler
{	
	private static final Logger log = LogManager.getLogger(EntitiyManagerHandlerImpl.class);
	private static ThreadLocal<EntityManager> tlem  = new ThreadLocal<EntityManager>();
    /**
     * Holds the creation stack of the thread's manager, recorded only when connection tracking is
     * enabled; forceCleanup prints it and clears it.
     */
    private static ThreadLocal<StackTraceElement[]> stacktrace  = new ThreadLocal<StackTraceElement[]>();
    
    @Override
    public boolean hasEntityManager()
    {
    	EntityManager em = tlem.get();
    	return em!=null;
    }
    
	@Override
    public EntityManager getEntityManager()
    {		
		EntityManager em = tlem.get();
		if(em==null)
		{
			em = PricerEntityManagerFactory.getSingleton().createEntityManager();
			tlem.set(em);

            // The tracking setting is read only when a new manager is created, so changing it
            // affects later creations only.
            boolean connectionTracking = DBConfigController.getSingleton().getDatabaseConfiguration().getDatabaseParameters().isConnectionTracking();

            if(connectionTracking)
            {
                stacktrace.set(Thread.currentThread().getStackTrace());
            }
		}
			
		return em;
    }
	protected void releaseEntityManager()
	{
		if(tlem.get()!=null)
		{
			// With an active transaction the manager stays bound and open; the caller must end the
			// transaction and call release again.
			if(getEntityManager().getTransaction().isActive())
			{
				log.debug("D52148 : Trying to close entitymanager with active transaction.");
			}
			else
			{
                try
                {
				    getEntityManager().close();
                } catch (IllegalStateException e)
                {
                    log.warn("W52149 : The entity manager has already been closed", e);
                }
				// Unbinding after close lets the next getEntityManager call on this thread create
				// a fresh manager.
				tlem.set(null);
			}
		}
	}

    public static boolean forceCleanup()
    {
        boolean cleanupDone = false;
        if(tlem.get()!=null)
        {
            cleanupDone = true;
            log.error("E52150 : The entity manager was not closed properly.");

            if(stacktrace.get()!=null)
            {
                for(StackTraceElement e : stacktrace.get())
                {
                    log.error("L45003 : stack frame: " + e.toString());
                }
            }
            // clean up this mess
            EntitiyManagerHandlerImpl entitiyManagerHandler = new EntitiyManagerHandlerImpl();
            // The thread-local is static, so this new handler reaches the leaked manager rather
            // than creating another.
            EntityTransaction transaction = entitiyManagerHandler.getEntityManager().getTransaction();
            if(transaction.isActive())
            {
                log.error("E52151 : A transaction was left open.");
                // Rolling back makes the transaction inactive, which lets releaseEntityManager
                // below actually close the manager instead of only logging.
                transaction.rollback();
            }
            TransactionBaseImpl.resetTransactionReferenceCounter();

            entitiyManagerHandler.releaseEntityManager();
        }

        // Cleared even when nothing was bound, so a later cleanup cannot print a trace left by an
        // earlier manager.
        stacktrace.set(null);

        return cleanupDone;
    }
	
}
