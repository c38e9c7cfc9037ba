/*
 * Accepts any border layout JSON object and drops all its properties, so definitions that carry
 * one still parse.
 */
package se.tortevio.esl.esltype;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The border layout that a driver definition may carry. Nothing in the server reads its content, so
 * it is kept as an empty object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EslBorderLayout implements Serializable {

	private static final long serialVersionUID = 1L;
}
