/*
 * Serializable Lombok pair; the all-arguments constructor takes the template name first, then the
 * number of items, following field order.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * A poster template: its name and how many items it shows, in the 4.7 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterTemplateConfiguration_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int numberOfItems;
}
