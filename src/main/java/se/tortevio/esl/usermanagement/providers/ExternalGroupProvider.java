/*
 * Declares one call listing every ExternalGroup the provider knows.
 */
package se.tortevio.esl.usermanagement.providers;

import java.util.List;

import se.tortevio.esl.usermanagement.models.ExternalGroup;

public interface ExternalGroupProvider {

	List<ExternalGroup> findAll();
}
