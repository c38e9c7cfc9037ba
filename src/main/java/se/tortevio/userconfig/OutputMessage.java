/*
 * Immutable pair of text and colour; Lombok generates the constructor, getters, equals and
 * hashCode.
 */
package se.tortevio.userconfig;

import java.awt.Color;

import lombok.Data;

/**
 * A line queued for the GUI outputter, with the colour it is shown in.
 */
@Data
public class OutputMessage {

	private final String line;
	private final Color color;
}
