/*
 * Counts failed logins per username in memory and locks a user out after too many tries. Each user
 * gets a LoginStatus that is created on first access and dropped from the cache after a period
 * without access, which also clears its count. Failures and successes both throw LockedException
 * while a lockout is active and push the lockout end further out, and a success outside a lockout
 * resets the count and removes the entry.
 */
package se.tortevio.esl.usermanagement;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Service;

@Service("UserLockoutService")
public class UserLockoutServiceImpl implements UserLockoutService {

    private static final Logger log = LogManager.getLogger(UserLockoutServiceImpl.class);

    /**
     * Defaults allow 10 consecutive failures and a 5-minute lockout.
     */
    private int lockoutMaxTries = 10;
    private long lockoutTimeMinutes = 5;

    /**
     * Entries are built on demand by getUnchecked and evicted after lockoutTimeMinutes without any
     * read or write, which discards both the count and any lockout.
     */
    private final LoadingCache<String, LoginStatus> loginStatusCache = CacheBuilder.newBuilder()
            .expireAfterAccess(lockoutTimeMinutes, TimeUnit.MINUTES)
            .build(new CacheLoader<String, LoginStatus>() {
                @Override
                public LoginStatus load(String key) {
                    return new LoginStatus(key);
                }
            });

    public UserLockoutServiceImpl() {}

    public UserLockoutServiceImpl(int lockoutMaxTries, long lockoutTimeMinutes) {
        this.lockoutMaxTries = lockoutMaxTries;
        this.lockoutTimeMinutes = lockoutTimeMinutes;
    }

    @Override
    public void incrementFailureCount(String user) throws LockedException {
        // Creates a fresh status for a user with no entry; may throw LockedException from
        // registerFailedLogin.
        LoginStatus loginStatus = loginStatusCache.getUnchecked(user);
        loginStatus.registerFailedLogin();
    }

    @Override
    public void registerSuccessfulLogin(String user) throws LockedException {
        // getIfPresent avoids creating an entry just to record a success for a user with no
        // failures.
        LoginStatus loginStatus = loginStatusCache.getIfPresent(user);
        if (loginStatus != null) {
            loginStatus.registerSuccessfulLogin();
            // Runs only if registerSuccessfulLogin did not throw, so a locked-out user keeps their
            // entry and lockout.
            loginStatusCache.invalidate(user);
        }
    }

    @Override
    public boolean isLockedOut(String user) {
        // Creates an empty, unlocked entry for an unknown user.
        return loginStatusCache.getUnchecked(user).isLockedOut();
    }

    private class LoginStatus {
        private final String user;
        private final AtomicInteger tries = new AtomicInteger(0);
        private Optional<LocalDateTime> lockoutUntil = Optional.empty();

        public LoginStatus(String user) {
            this.user = user;
        }

        public void registerFailedLogin() throws LockedException {
            resetIfLockoutTimeExpired();

            // With a limit of 10, the tenth consecutive failure throws; any later failure before
            // the lockout ends also reaches the limit and throws again, moving the end time
            // forward.
            if (tries.incrementAndGet() >= lockoutMaxTries) {
                throwExceptionAndBumpLockoutTimer();
            }
        }

        public void registerSuccessfulLogin() {
            resetIfLockoutTimeExpired();

            // A correct login during an active lockout is still refused and extends the lockout;
            // only outside a lockout is the count reset.
            if (isLockedOut()) {
                throwExceptionAndBumpLockoutTimer();
            }

            tries.set(0);
        }

        public boolean isLockedOut() {
            if (lockoutUntil.isPresent() && LocalDateTime.now().isBefore(lockoutUntil.get())) {
                return true;
            }
            return false;
        }

        private void resetIfLockoutTimeExpired() {
            // Once the lockout end has passed, the next attempt starts from zero tries.
            if (lockoutUntil.isPresent() && LocalDateTime.now().isAfter(lockoutUntil.get())) {
                lockoutUntil = Optional.empty();
                tries.set(0);
            }
        }

        private void throwExceptionAndBumpLockoutTimer() {
            // Each call sets the end to now plus lockoutTimeMinutes, so repeated attempts keep
            // pushing it forward rather than adding to it.
            lockoutUntil = Optional.of(LocalDateTime.now().plusMinutes(lockoutTimeMinutes));
            log.info("L52813 : Too many tries, user [{}] has been locked out", user);
            throw new LockedException("Too many tries, user has been locked out. Please wait 10 minutes before trying again");
        }

        @Override
        public String toString() {
            return "LoginStatus [user=" + user + ", tries=" + tries + ", lockoutUntil=" + lockoutUntil + "]";
        }
    }
}
