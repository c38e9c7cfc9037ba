/*
 * Read-only per-model print settings; the model is identified by an int.
 */
package se.tortevio.commons.web;

/**
 * Which printer and sticker size a label model is printed with on a print host.
 */
public interface PrintModelConfiguration {

	boolean isDefaultModel();

	int getModel();

	String getPrinter();

	StickerSize getStickerSize();
}
