/*
 * Immutable value of a command id byte and a repeat count; Lombok @Data generates getters, equals,
 * hashCode and toString over both fields.
 */
package se.tortevio.plframetransmission.scheduling;

import java.beans.ConstructorProperties;

import lombok.Data;

/**
 * One part of a wake-up: a PL command sent a number of times in a row.
 */
@Data
public class WakeupPart {
    private final byte commandId;
    private final int repetitions;

    @ConstructorProperties({"commandId", "repetitions"})
    public WakeupPart(byte commandId, int repetitions) {
        this.commandId = commandId;
        this.repetitions = repetitions;
    }
}
