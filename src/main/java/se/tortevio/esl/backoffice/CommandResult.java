/*
 * Pairs the ESL and item counts of a command; Lombok supplies accessors.
 */
package se.tortevio.esl.backoffice;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CommandResult {
    private Integer eslsUpdated;
    private Integer itemsUpdated;
}
