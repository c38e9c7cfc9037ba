/*
 * Stores, looks up and removes a single API key per username; a missing key on lookup is reported
 * by exception.
 */
package se.tortevio.esl.usermanagement;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;

public interface ApiKeyService {
    String getApiKey(String username) throws ApiKeyNotFoundException;

    void setApiKey(String username, String apiKey);

    void revokeApiKey(String username);
}
