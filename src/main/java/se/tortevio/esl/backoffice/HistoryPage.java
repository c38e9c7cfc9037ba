/*
 * One page of command statuses with the total page count; Lombok supplies accessors and
 * constructor.
 */
package se.tortevio.esl.backoffice;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.basesupport.pojo.general.BackOfficeCommandStatus;

@AllArgsConstructor
@Data
public class HistoryPage {
    List<BackOfficeCommandStatus> commandStatusList;
    int historyPages;
}
