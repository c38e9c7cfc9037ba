/*
 * Read-only sticker size; implementations supply its identity and dimensions.
 */
package se.tortevio.commons.web;

/**
 * A sticker size; id 0 means the label model's own overlay size is used.
 */
public interface StickerSize {

	int getId();

	String getName();

	int getWidth();

	int getHight();
}
