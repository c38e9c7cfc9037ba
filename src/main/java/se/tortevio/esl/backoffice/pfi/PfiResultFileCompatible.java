/*
 * Lets result-file writing read the sign and item id from any entry type that implements it.
 */
package se.tortevio.esl.backoffice.pfi;

/**
 * A back-office entry that came from a PFI file and carries the sign and item id to write to
 * its result file.
 */
public interface PfiResultFileCompatible {

	String getSign();

	String getItemId();
}
