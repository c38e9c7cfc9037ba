/*
 * Declares the PFI entry points: start the worker threads and look for new files.
 */
package se.tortevio.esl.backoffice.pfi;

public interface PfiService {

	void startThreads();

	void findFiles();
}
