/*
 * Holds one PFI data line as a Lombok data class, which generates getters, setters, equals,
 * hashCode and a constructor taking every field in order.
 */
package se.tortevio.esl.backoffice.pfi;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;

/**
 * One parsed line of a PFI data file: sign, item id and the numbered property values. A null
 * error code marks a valid row.
 */
@Data
@AllArgsConstructor
public class PfiRow {
    private String sign;
    private String itemId;
    private Map<Integer, String> properties;
    private ResultCode errorCode;
}
