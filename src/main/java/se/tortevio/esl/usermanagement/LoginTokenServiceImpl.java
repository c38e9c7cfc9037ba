/*
 * Issues persisted one-time-style login tokens tied to a username and checks them against a
 * configurable maximum age. A token is a random UUID string that also serves as the repository
 * key, so validation is a single lookup followed by owner and age checks. Cleanup deletes tokens
 * created before the same age cutoff.
 */
package se.tortevio.esl.usermanagement;

import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.usermanagement.UserLoginTokenEntity;
import se.tortevio.jpa.repositories.usermanagement.UserLoginTokenRepository;

@Service
public class LoginTokenServiceImpl implements LoginTokenService {

    private final UserLoginTokenRepository userLoginTokenRepository;
    private final SystemParameterInternal systemParameter;

    @Autowired
    public LoginTokenServiceImpl(UserLoginTokenRepository userLoginTokenRepository, SystemParameterInternal systemParameter) {
        this.userLoginTokenRepository = userLoginTokenRepository;
        this.systemParameter = systemParameter;
    }

    @Transactional
    @Override
    public String getLoginToken(String username) {
        // A random UUID makes the token both hard to guess and unique as the row key; the creation
        // date is passed as null here.
        UserLoginTokenEntity ult = new UserLoginTokenEntity(UUID.randomUUID().toString(), null, username);
        userLoginTokenRepository.save(ult);
        return ult.getToken();
    }

    @Transactional(readOnly = true)
    @Override
    public boolean validateToken(String username, String token) {
        // The token itself is the lookup key, so an unknown or deleted token gives null and fails.
        UserLoginTokenEntity tokenEntity = userLoginTokenRepository.findOne(token);
        if (tokenEntity == null) {
            return false;
        } else if (!tokenEntity.getUsername().equals(username)) {
            return false;
        } else if ((tokenEntity.getDateCreated().getTime() + (systemParameter.getLong(SystemParameters.LOGIN_TOKEN_MAXIMUM_AGE_MINUTES) * 60L * 1000L)) < System.currentTimeMillis()) {
            return false;
        }

        return true;
    }

    @Transactional
    @Override
    public void cleanupExpiredTokens() {
        // Same age cutoff as validateToken; for 60 minutes, tokens created before now minus
        // 3,600,000 ms are deleted.
        long ts = System.currentTimeMillis() - systemParameter.getLong(SystemParameters.LOGIN_TOKEN_MAXIMUM_AGE_MINUTES) * 60L * 1000L;
        Date date = new Date(ts);
        userLoginTokenRepository.cleanupExpiredTokens(date);
    }
}
