/*
 * Contract for tracking checksum requests by id: register to get a pending id, set its final
 * state, and poll for the result.
 */
package se.tortevio.pricerlabel.service;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;

public interface ChecksumService {

    ChecksumResult registerForChecksumResult();

    ChecksumState getResult(Long checksumId);

    void setState(Long checksumId, ChecksumState state);
}
