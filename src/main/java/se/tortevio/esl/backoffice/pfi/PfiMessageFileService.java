/*
 * Declares a queue of PFI message file paths: add a path, take the next one, or check whether the
 * queue is empty.
 */
package se.tortevio.esl.backoffice.pfi;

import java.nio.file.Path;

public interface PfiMessageFileService {

	void addToProcessingQueue(Path filePath);

	Path takeNext() throws InterruptedException;

	boolean isQueueEmpty();
}
