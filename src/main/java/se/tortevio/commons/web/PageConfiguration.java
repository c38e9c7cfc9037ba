/*
 * Read-only field settings; getOrder returns a boxed Integer, so callers should allow for null.
 */
package se.tortevio.commons.web;

/**
 * One column or field of a web page: where it is shown, of what type and in which order.
 */
public interface PageConfiguration {

	enum Type {
		TEXT,
		NUMBER,
		DATE,
		BOOLEAN
	}

	String getName();

	String getPageName();

	Type getType();

	boolean isVisible();

	boolean isItemData();

	boolean isEditable();

	Integer getOrder();
}
