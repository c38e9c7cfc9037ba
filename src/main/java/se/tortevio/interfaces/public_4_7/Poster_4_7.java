/*
 * Serializable Lombok bean of four strings; the all-arguments constructor takes posterId, alias,
 * template and status in that order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A poster: its id (barcode), alias, template (model) name and status, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Poster_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String posterId;
    private String alias;
    private String template;
    private String status;
}
