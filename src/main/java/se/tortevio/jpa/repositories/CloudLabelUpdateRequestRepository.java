/*
 * Spring Data repository for CloudLabelUpdateRequest rows keyed by Long, adding paged and sorted
 * reads to the inherited CRUD operations.
 */
package se.tortevio.jpa.repositories;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.stereotype.Repository;

import se.tortevio.jpa.entity.CloudLabelUpdateRequest;

@Repository
public interface CloudLabelUpdateRequestRepository extends PagingAndSortingRepository<CloudLabelUpdateRequest, Long> {
}
