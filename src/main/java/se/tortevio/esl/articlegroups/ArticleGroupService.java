/*
 * Public service for article group configurations and their groups. Configurations are saved as a
 * whole collection, which returns a collection, and groups are looked up by configuration id.
 */
package se.tortevio.esl.articlegroups;

import java.util.Collection;

import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;

public interface ArticleGroupService {

	Collection<ArticleGroupConfiguration> saveConfiguration(Collection<ArticleGroupConfiguration> newConfigurations);

	Collection<ArticleGroupConfiguration> getConfiguration();

	Collection<ArticleGroup> getGroups(Long configurationId);

	ArticleGroup getArticleGroup(Long articleGroupId);

	void saveArticleGroup(ArticleGroup articleGroup);
}
