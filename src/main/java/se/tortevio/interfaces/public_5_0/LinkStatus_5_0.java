/*
 * Returned by link, unlink and unlinkItem, then passed back whole to getLinkStatus. The
 * constructor takes resultCode, then id.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * The result code of a link or unlink call and the id to ask for its status later.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LinkStatus_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String resultCode;
    private long id;
}
