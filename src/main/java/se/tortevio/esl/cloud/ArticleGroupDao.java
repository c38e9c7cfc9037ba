/*
 * Declares paged access to article groups: those with a position, filtered by the submitted flag,
 * or all groups, plus saving back a changed page.
 */
package se.tortevio.esl.cloud;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.jpa.entity.ArticleGroup;

public interface ArticleGroupDao {

	Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageRequest, boolean submitted);

	Page<ArticleGroup> findAll(Pageable pageable);

	void update(Page<ArticleGroup> page);
}
