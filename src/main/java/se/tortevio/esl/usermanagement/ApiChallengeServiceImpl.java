/*
 * Issues short-lived random login challenges and checks tokens that hash a challenge together with
 * the user's API key. Each challenge is indexed three ways under one lock: by username for lookup,
 * by creation or refresh time for expiry, and against the callback to notify when it lapses. Every
 * public call first expires challenges older than five minutes, so stale entries are dropped
 * lazily rather than by a timer. A successful token check moves the matched challenge to the
 * current time, which keeps it alive for another five minutes.
 */
package se.tortevio.esl.usermanagement;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.beans.ConstructorProperties;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.Charsets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;
import se.tortevio.esl.usermanagement.models.User;
import se.tortevio.esl.util.DateTimeService;

@Service("ApiChallengeService")
public class ApiChallengeServiceImpl implements ApiChallengeService {

    private static final long LOGIN_CHALLENGE_EXPIRATION = 300000L;  // 5 minutes in milliseconds

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private ApiKeyService apiKeyService;

    /**
     * Username to challenges; a user may hold several live challenges at once, and a token is
     * accepted if it matches any of them.
     */
    private Multimap<String, Challenge> challengeUsers;
    /**
     * Time-ordered view of the same timestamp-to-challenges data, kept so expiry can take a
     * headMap of every key below the cutoff.
     */
    private SortedMap<Long, Collection<Challenge>> challengeTimesBackingMap;
    /**
     * Multimap over the backing TreeMap with ArrayList buckets, so several challenges created in
     * the same millisecond share one key.
     */
    private Multimap<Long, Challenge> challengeTimes;

    // Callbacks notified when their challenge expires
    private Map<Challenge, LoginChallengeCallback> callbackMap;

    /**
     * Guards all three collections; refreshChallenge takes it again while getUserChallenge already
     * holds it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    public ApiChallengeServiceImpl() {
        challengeTimesBackingMap = new TreeMap<>();
        challengeTimes = Multimaps.newMultimap(challengeTimesBackingMap, ArrayList::new);
        challengeUsers = HashMultimap.create();
        callbackMap = new HashMap<>();
    }

    @Override
    public String getLoginChallenge(String username, LoginChallengeCallback loginChallengeCallback) {
        // Expiry runs before the new challenge is stored, so this call can notify callbacks of
        // other challenges that have lapsed.
        expireChallenges();

        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[24]; // 24 is never going to be converted to a Base64 string with "=" at the end, saves us broken strings
        random.nextBytes(randomBytes);
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 / 3 * 4).
        String loginChallenge = Base64.encodeBase64URLSafeString(randomBytes).trim();

        long currentTimeMillis = dateTimeService.getCurrentTimeMillis();
        Challenge challenge = new Challenge(username, loginChallenge, currentTimeMillis);

        synchronized (lock) {
            challengeUsers.put(username, challenge);
            challengeTimes.put(currentTimeMillis, challenge);
            callbackMap.put(challenge, loginChallengeCallback);
        }

        return loginChallenge;
    }

    @Override
    public boolean testUserToken(User user, String authenticationToken) {
        return getUserChallenge(user, authenticationToken) != null;
    }

    @Override
    public String getUserChallenge(User user, String authenticationToken) {
        expireChallenges();

        synchronized (lock) {
            Collection<Challenge> challenges = challengeUsers.get(user.getUsername());
            for (Challenge challenge : challenges) {
                // The order in which a HashMultimap returns a user's challenges is not defined, so
                // when more than one matches, which one is returned is not fixed.
                if (verifyHash(user, challenge.challenge, authenticationToken)) {
                    // A match restarts that challenge's five-minute lifetime.
                    refreshChallenge(challenge);
                    return challenge.challenge;
                }
            }

            return null;
        }
    }

    /**
     * The expected token is Base64 (standard alphabet, with padding) of SHA-256 over the
     * challenge's UTF-8 bytes followed by the API key's UTF-8 bytes; a missing API key or missing
     * algorithm yields false instead of an exception.
     */
    private boolean verifyHash(User user, String challenge, String authenticationToken) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(challenge.getBytes(Charsets.UTF_8));
            
            // Looked up once per candidate challenge, so a user with three live challenges may
            // cause three key lookups.
            String apiKey = apiKeyService.getApiKey(user.getUsername());
            digest.update(apiKey.getBytes(Charsets.UTF_8));
            String hash = Base64.encodeBase64String(digest.digest()).trim();
            // MessageDigest.isEqual compares the whole arrays rather than stopping at the first
            // differing byte; the token is trimmed first, so surrounding whitespace is ignored.
            if (!MessageDigest.isEqual(hash.getBytes(Charsets.UTF_8), authenticationToken.trim().getBytes(Charsets.UTF_8))) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (ApiKeyNotFoundException e) {
            return false;
        }
    }

    private void refreshChallenge(Challenge challenge) {
        synchronized (lock) {
            // The entry must be removed under the old timestamp before the field changes, because
            // the timestamp is the key it is filed under.
            challengeTimes.remove(challenge.timestamp, challenge);
            challenge.timestamp = dateTimeService.getCurrentTimeMillis();
            challengeTimes.put(challenge.timestamp, challenge);
        }
    }

    private void expireChallenges() {
        synchronized (lock) {
            // headMap excludes its bound: with now = 1,000,000 the threshold is 700,000, so a
            // challenge stamped 699,999 expires and one stamped 700,000 survives.
            long threshold = dateTimeService.getCurrentTimeMillis() - LOGIN_CHALLENGE_EXPIRATION;
            Map<Long, Collection<Challenge>> headMap = challengeTimesBackingMap.headMap(threshold);

            Collection<Long> expired = new ArrayList<>();
            for (Map.Entry<Long, Collection<Challenge>> entry : headMap.entrySet()) {
                expired.add(entry.getKey());
                for (Challenge challenge : entry.getValue()) {
                    challengeUsers.remove(challenge.user, challenge);
                    LoginChallengeCallback callback = callbackMap.remove(challenge);
                    if (callback != null) {
                        // Callbacks run while the lock is held.
                        callback.expired(challenge.challenge);
                    }
                }
            }

            // Keys are collected first and removed only after the loop, so the map is not changed
            // while its head view is being iterated.
            expired.forEach(challengeTimesBackingMap::remove);
        }
    }

    /**
     * Does not override equals or hashCode, so the multimaps and callbackMap match challenges by
     * object identity, and two challenges with identical fields stay distinct.
     */
    private static class Challenge {
        String user;
        String challenge;
        long timestamp;

        @ConstructorProperties({"user", "challenge", "timestamp"})
        public Challenge(String user, String challenge, long timestamp) {
            this.user = user;
            this.challenge = challenge;
            this.timestamp = timestamp;
        }
    }
}
