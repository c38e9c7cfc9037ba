/*
 * Adds computeGroups, which takes no arguments, to the public service.
 */
package se.tortevio.esl.articlegroups;

public interface ArticleGroupServiceInternal extends ArticleGroupService {

	void computeGroups();
}
