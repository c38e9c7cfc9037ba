/*
 * Classifies a back-office item update with two independent yes/no tests.
 */
package se.tortevio.esl.backoffice;

import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;

public interface BackOfficeCommandEntryUtil {

	boolean isSicUpdate(BackOfficeItemUpdate itemUpdate);

	boolean isTimedUpdate(BackOfficeItemUpdate itemUpdate);
}
