/*
 * One item shown on a poster, read with getPosterItems and written back as a list with
 * setPosterItems. visible is false on an instance built with the no-args constructor.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.AllArgsConstructor;

/**
 * An item shown on a poster, and whether it is visible, in the 5.0 API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterItem_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String itemId;
    private boolean visible;
}
