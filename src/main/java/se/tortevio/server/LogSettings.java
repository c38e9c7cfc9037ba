/*
 * Holds three log settings; Lombok's @Data generates the getters, setters, equals, hashCode and
 * toString.
 */
package se.tortevio.server;

import java.io.Serializable;

import lombok.Data;

/**
 * The settings of the server's log configuration that can be changed at run time: the root
 * level, the basestation loggers' level, and whether the log is split into several files.
 */
@Data
public class LogSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Level names are kept as plain strings, and nothing here checks them.
	 */
	private String level;
	private String bsLevel;
	private boolean splitLogging;
}
