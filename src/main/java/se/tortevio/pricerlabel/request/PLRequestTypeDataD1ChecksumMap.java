/*
 * Tracks checksums for each register of a label, keyed by register id, so the code can tell which
 * registers changed and must be reported back. addInitialChecksum seeds the map from the
 * registers' stored values, and it must run before any other call for a register, since
 * getChecksum throws for ids it has not seen. setNewChecksum and updateLastSentChecksum change a
 * register's helper. getUpdatedRegisters then rebuilds the changed registers from their last-sent
 * values, and the reset methods clear the changed flag.
 */
package se.tortevio.pricerlabel.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.pricerlabel.PLRegister;
import se.tortevio.pricerlabel.d1.D1RegisterChecksumHelper;

public class PLRequestTypeDataD1ChecksumMap extends PLRequestTypeDataNoOp  {

	private static final Logger log = LogManager.getLogger(PLRequestTypeDataD1ChecksumMap.class);

	private final Map<Integer, D1RegisterChecksumHelper> checksumMap = new HashMap<>();


	public void addInitialChecksum(List<PLRegister> registers) {

		for (PLRegister reg : registers) {
			D1RegisterChecksumHelper rch = new D1RegisterChecksumHelper(reg.getLastSentFrameChksum(), reg.getEslChkSum());
			// The register id becomes an int key; a repeated id replaces the earlier helper, so
			// the last one in the list wins.
			checksumMap.put((int) reg.getRegisterId(), rch);
		}
	}

	public void setNewChecksum(int register, String checksum, int eslChecksum) {
		D1RegisterChecksumHelper rch = getChecksum(register);
		rch.setNewChecksum(checksum, eslChecksum);
	}

	private D1RegisterChecksumHelper getChecksum(final int register) {
		if (register < 0) {
			log.debug("L65163 : Trying to get/set checksum with a negative register. OK with hardcoded off view, register: "
					+ register);
			// Negative ids get a fresh helper that is never stored in the map, so a checksum set
			// through it is dropped.
			return new D1RegisterChecksumHelper("", 0);
		}
		D1RegisterChecksumHelper rch = checksumMap.get(register);
		if (rch == null) {
			log.warn("L65161 : Register info not correct, missing register: " + register);
			throw new IllegalArgumentException("Register info not correct, missing register: " + register);
		}
		return rch;
	}

	public String getLastSentChecksum(int register) {
		return getChecksum(register).getLastSentChecksum();
	}

	/**
	 * An id missing from the map is silently ignored here, unlike getChecksum, which throws for
	 * it.
	 */
	public void updateLastSentChecksum(int register) {
		for (Map.Entry<Integer, D1RegisterChecksumHelper> entry : checksumMap.entrySet()) {
			if (register == entry.getKey()) {
				entry.getValue().updateLastSent();
			}
		}
	}

	/**
	 * Only entries whose helper reports a changed checksum are returned, each key turned back into
	 * a byte register id.
	 */
	public List<PLRegister> getUpdatedRegisters() {
		return checksumMap.entrySet().stream()
				.filter(entry -> entry.getValue().isChecksumChanged())
				.map(entry -> new PLRegister(entry.getKey().byteValue(),
						entry.getValue().getLastSentChecksum(), entry.getValue().getLastSentESLChecksum()))
				.collect(Collectors.toList());
	}

	public void resetChangedChecksums() {
		checksumMap.values().forEach(rch -> rch.setChecksumChanged(false));
	}

	/**
	 * Clears the flag only for the matching id; an absent id changes nothing.
	 */
	public void resetChangedChecksums(int register) {
		checksumMap.entrySet().stream()
			.filter(entry -> register == entry.getKey())
			.forEach(entry -> {
				entry.getValue().setChecksumChanged(false);
			});
	}

}
