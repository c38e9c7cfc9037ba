/*
 * Declares the hand-written item command statistics, as date and count pairs, for
 * BackOfficeCommandHistoryRepository.
 */
package se.tortevio.jpa.repositories;

import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

public interface BackOfficeCommandHistoryRepositoryCustom {

	List<AbstractMap.SimpleEntry<Date, Long>> getBackOfficeItemCommandStatistics();
}
