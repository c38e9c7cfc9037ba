package se.tortevio.esl.security;

/**
 * The internal interface for the ESL security service
 */
public interface EslSecurityServiceInternal extends EslSecurityService {






    /**
     * Releases, fetches and pushes access codes. The flag adds a forced update after each new
     * code.
     */
    void updateEslAccessCodes(boolean requiresPostForcedUpdate);
}
