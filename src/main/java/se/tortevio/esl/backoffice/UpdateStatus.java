/*
 * Pairs a pending CommandResult future with the ID of its update; Lombok generates the accessors
 * and the all-fields constructor.
 */
package se.tortevio.esl.backoffice;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.esl.util.EslFuture;

@Data
@AllArgsConstructor
public class UpdateStatus {
    private EslFuture<CommandResult> updateResultFuture;
    private Long updateId;
}
