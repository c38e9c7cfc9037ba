/*
 * Queries article groups by configuration, label count and submission state, with paging.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.ArticleGroup;

@Repository
public interface ArticleGroupRepository extends PagingAndSortingRepository<ArticleGroup, Long> {

	List<ArticleGroup> findByArticleGroupConfigurationId(Long articleGroupConfigurationId);

	/**
	 * A derived delete: Spring Data loads the matching groups and removes each one, so it must run
	 * inside a transaction.
	 */
	void deleteByArticleGroupConfigurationId(Long articleGroupConfigurationId);

	List<ArticleGroup> findByNumberOfLabelsAndPositionNotNull(int numberOfLabels);

	/**
	 * The Pageable is bound by its type, not its position, so only submitted binds to the query.
	 * Groups without a position are left out.
	 */
	Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageable, boolean submitted);
}
