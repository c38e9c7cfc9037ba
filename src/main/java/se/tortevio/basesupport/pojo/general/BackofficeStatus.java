/*
 * Serializable Lombok bean that bundles the whole back office status for a client: nested maps of
 * status values keyed first by subsystem, the history collections by name, one page of command
 * statuses, and the page count.
 */
package se.tortevio.basesupport.pojo.general;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The back office status: the status values per subsystem, the history, one page of command statuses and the number of history pages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackofficeStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, Object>> status;
    private Map<String, Collection> history;
    private List<BackOfficeCommandStatus> commandStatusList;
    private int historyTotalPages;
}
