/*
 * Keeps API keys in a repository table keyed by username, with each operation running in its own
 * transaction. Lookup throws when no row exists, setting replaces any existing row, and revoking
 * deletes it.
 */
package se.tortevio.esl.usermanagement;

import org.jfree.util.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.esl.usermanagement.exception.ApiKeyNotFoundException;
import se.tortevio.jpa.entity.usermanagement.ApiKeyEntity;
import se.tortevio.jpa.repositories.usermanagement.ApiKeyRepository;

@Service
public class ApiKeyServiceImpl implements ApiKeyService {

    @Autowired
    private ApiKeyRepository repository;

    @Override
    @Transactional(readOnly = true)
    public String getApiKey(String username) throws ApiKeyNotFoundException {
        // A null result means the user has no key; the method throws rather than returning null,
        // so callers such as the challenge check must catch the exception.
        ApiKeyEntity apiKeyEntity = repository.findByUsername(username);
        if (apiKeyEntity == null) {
            Log.error("L84759 : Failed to create API key. User does not have a API key.");
            throw new ApiKeyNotFoundException();
        }

        return apiKeyEntity.getApiKey();
    }

    @Override
    @Transactional
    public void setApiKey(String username, String apiKey) {
        // Delete then insert in one transaction, so setting a key twice leaves only the second
        // key.
        repository.deleteByUsername(username);
        ApiKeyEntity apiKeyEntity = new ApiKeyEntity(null, username, apiKey);
        repository.save(apiKeyEntity);
    }

    @Override
    @Transactional
    public void revokeApiKey(String username) {
        repository.deleteByUsername(username);
    }
}
