/*
 * One parameterless boolean query; callers get no further detail.
 */
package se.tortevio.pricerlabel;

/**
 * Tells whether the server is busy transmitting to labels.
 */
public interface ServerActivityService {

	boolean isServerActive();
}
