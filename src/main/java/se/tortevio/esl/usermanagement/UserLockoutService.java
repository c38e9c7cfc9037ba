/*
 * Declares per-user failure counting, success recording and a lockout check; the first two may
 * throw LockedException.
 */
package se.tortevio.esl.usermanagement;

import org.springframework.security.authentication.LockedException;

public interface UserLockoutService {

	void incrementFailureCount(String user) throws LockedException;

	void registerSuccessfulLogin(String user) throws LockedException;

	boolean isLockedOut(String user);

}
