/*
 * Thin Spring component that hands article group reads and saves to the repository, running reads
 * in read-only transactions and saves in a read-write one.
 */
package se.tortevio.esl.cloud;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.repositories.ArticleGroupRepository;

@Component("ArticleGroupDao")
public class ArticleGroupDaoImpl implements ArticleGroupDao {

    @Autowired
    private ArticleGroupRepository articleGroupRepository;

    @Override
    @Transactional(readOnly = true)
    public Page<ArticleGroup> findBySubmittedAndPositionNotNull(Pageable pageRequest, boolean submitted) {
        // Returns one page of groups whose submitted flag equals the argument and whose position
        // is set; the request gives the page index and size.
        return articleGroupRepository.findBySubmittedAndPositionNotNull(pageRequest, submitted);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<ArticleGroup> findAll(Pageable pageable) {
        return articleGroupRepository.findAll(pageable);
    }

    @Override
    @Transactional
    public void update(Page<ArticleGroup> page) {
        // Saves every group in the given page within one transaction.
        articleGroupRepository.save(page);
    }


}
