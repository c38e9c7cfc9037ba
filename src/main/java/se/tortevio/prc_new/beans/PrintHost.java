/*
 * Lombok @Data builds a constructor over the three final fields, plus getters, equals and hashCode
 * that also cover the model list.
 */
package se.tortevio.prc_new.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A print host as it is written to and read from a PRC file, with its models stored by name.
 */
@Data
public class PrintHost implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String hostName;
	private final String subcell;
	private final String alias;
	private final List<PrintModel> models = new ArrayList<>();

	/**
	 * Appends in order and does not check for duplicates.
	 */
	public void addModel(PrintModel model) {
		models.add(model);
	}
}
