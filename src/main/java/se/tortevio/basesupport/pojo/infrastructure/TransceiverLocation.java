/*
 * Groups a transceiver's position, height and rotation. The no-args constructor and the setters
 * let it be filled one field at a time.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import se.tortevio.commons.shapes.Position;

/**
 * Where a transceiver hangs in the store: its position, its height and its rotation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransceiverLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Position position;
    private int height;
    private int rotation;
}
