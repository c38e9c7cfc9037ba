/*
 * Contract for exclusive locking of individual objects by value.
 */
package se.tortevio.common.lock;

public interface ObjectLock<T> {

	public void lock(T obj);

	public void unlock(T obj);

	public boolean islocked(T obj);
	
	public void clearLock(T obj);

}
