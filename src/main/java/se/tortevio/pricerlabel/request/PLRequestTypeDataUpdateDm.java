/*
 * Immutable request data carrying a single flag, forceKeyCodeReset.
 */
package se.tortevio.pricerlabel.request;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PLRequestTypeDataUpdateDm extends PLRequestTypeDataNoOp {

    boolean forceKeyCodeReset;

}
