/*
 * Pairs a ResultCode with a long status id. Lombok generates the accessors, equality and the
 * two-argument constructor; there is no no-args constructor.
 */
package se.tortevio.basesupport.pojo.link;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * Result of a link or unlink request and the id to ask for its final result with.
 */
@Data
@AllArgsConstructor
public class LinkStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResultCode resultCode;
    private long linkStatusId;
}
