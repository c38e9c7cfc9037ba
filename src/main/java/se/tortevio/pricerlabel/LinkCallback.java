/*
 * Single-method interface, so a lambda can serve as the callback.
 */
package se.tortevio.pricerlabel;

/**
 * Takes every link that PLDBManager.processAllEsls walks through, with its running number.
 */
public interface LinkCallback {

	void processLink(PLDBManager.LinkExport link, int i);
}
