/*
 * Pairs a verification Result with the Long id of the request; the id is an object type and so may
 * be null.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of a checksum verification request, and the id to ask for its state with.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChecksumResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Result result;
    private Long id;

    public enum Result {
        PENDING, INVALID_ESL_TYPE, INVALID_PAGE, INVALID_IMAGE
    }
}
