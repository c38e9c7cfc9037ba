/*
 * Fixed provider settings for the local user store: id 0, type "LOCAL", and the domain that
 * LocalUserProviderImpl owns.
 */
package se.tortevio.esl.usermanagement.providers.local;

import lombok.EqualsAndHashCode;
import se.tortevio.esl.usermanagement.providers.ProviderConfiguration;

@EqualsAndHashCode
public class LocalConfiguration extends ProviderConfiguration {

	@Override
	public Long getId() {
		return 0L;
	}

	@Override
	public String getDomain() {
		return LocalUserProviderImpl.DOMAIN;
	}

	@Override
	public String getType() {
		return "LOCAL";
	}

}
