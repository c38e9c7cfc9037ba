/*
 * Each constant fixes two flags, which are read through getters. resolve is a lookup by name that
 * tolerates unknown input.
 */
package se.tortevio.esl.backoffice;

/**
 * Where a back-office command came from. Stored by name (BackOfficeCommandSourceConverter).
 */
public enum BackOfficeCommandSource {
	/**
	 * API, PFI and TEXT_ADAPTER have both flags false.
	 */
	API(false, false),
	// Posted images keep their file names, so the item data may not change: labels are updated
	// anyway.
	IMAGE_API(true, true),
	PFI(false, false),
	TEXT_ADAPTER(false, false),
	/**
	 * WEBINSTORE is interactive but still updates labels only when the item data changed.
	 */
	WEBINSTORE(true, false);

	/** Someone waits for the result, so its label updates get the interactive priority. */
	private final boolean interactive;
	/** Linked labels are updated even when the item data did not change. */
	private final boolean alwaysUpdate;

	BackOfficeCommandSource(boolean interactive, boolean alwaysUpdate) {
		this.interactive = interactive;
		this.alwaysUpdate = alwaysUpdate;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean isAlwaysUpdate() {
		return alwaysUpdate;
	}

	/** The source with the given name, or null for null or an unknown name. */
	public static BackOfficeCommandSource resolve(String name) {
		for (BackOfficeCommandSource source : values()) {
			// Comparing name().equals(name) gives false for null instead of throwing as valueOf
			// would. The match is case-sensitive, so "api" resolves to null.
			if (source.name().equals(name)) {
				return source;
			}
		}
		return null;
	}
}
