/*
 * Reentrant per-object locking kept in one map guarded by this instance's monitor. lock records
 * the owning thread and a hold count and makes other threads wait. They stay blocked until unlock
 * drops the count to zero or clearLock removes the entry, and each of those calls notifyAll so
 * waiters check again.
 */
package se.tortevio.common.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;

public class ObjectLockImpl<T> implements ObjectLock<T> {

	private static final Logger log = Logger.getLogger(ObjectLockImpl.class.getName());

	@Data
	@AllArgsConstructor
	public class LifeLock {
		private final Thread thread;
		private int lockCount;

		public void decrLockCount() {
			this.lockCount -= 1;
		}

		public void incLockCount() {
			this.lockCount += 1;
		}
	}

	/**
	 * Keys match by equals and hashCode, so equal objects share one lock; only touched inside
	 * synchronized methods.
	 */
	protected final Map<T, LifeLock> lockedObjects = new HashMap<T, LifeLock>();

	@Override
	public synchronized void lock(T obj) {
		// Loops because notifyAll wakes every waiter and another may take the lock first; an
		// interrupt does not end the wait.
		while (this.lockedObjects.containsKey(obj)) {
			LifeLock lock = this.lockedObjects.get(obj);
			if (lock != null && lock.getThread().equals(Thread.currentThread())) {
				lock.incLockCount();
				return;
			}
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		this.lockedObjects.put(obj, new LifeLock(Thread.currentThread(), 1));
	}

	@Override
	public synchronized void unlock(T obj) {
		LifeLock lock = this.lockedObjects.get(obj);
		if (lock == null) {
			log.log(Level.SEVERE, "L67348 : {0} Internal error, unlocking non-locked obj.", obj);
		} else if (lock.getLockCount() == 1) {
			this.lockedObjects.remove(obj);
		} else {
			lock.decrLockCount();
		}
		notifyAll();
	}

	@Override
	public synchronized boolean islocked(T obj) {
		return this.lockedObjects.containsKey(obj);
	}

	@Override
	public synchronized void clearLock(T obj) {
		// Drops the entry whatever its count or owning thread.
		this.lockedObjects.remove(obj);
		notifyAll();
	}

}
