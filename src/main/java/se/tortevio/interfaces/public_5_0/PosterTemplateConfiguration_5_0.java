/*
 * Returned by getPosterTemplateConfiguration for a template id. numberOfItems is an int, so an
 * instance that was never filled reads 0.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A poster template: its name and how many items it shows, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterTemplateConfiguration_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int numberOfItems;
}
