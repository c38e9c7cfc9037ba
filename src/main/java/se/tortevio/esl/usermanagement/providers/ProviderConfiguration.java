/*
 * Abstract base exposing id, domain and type; Jackson writes type through its getter but ignores
 * it when reading JSON.
 */
package se.tortevio.esl.usermanagement.providers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The settings of one user provider (domain). The type names the provider kind, "LOCAL" or
 * "LDAP"; it is written to JSON but not read back.
 */
@JsonIgnoreProperties(value = "type", allowGetters = true)
public abstract class ProviderConfiguration {

	public abstract Long getId();

	public abstract String getDomain();

	public abstract String getType();
}
