/*
 * Lombok @Data holder that bundles settings statistics: the UI configuration list, parameter
 * values keyed by SystemParameters, and the PDA configuration.
 */
package se.tortevio.statistics.data;

import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.Remote.RemotePDAConfig;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.web.UiConfiguration;

@Data
public class StatisticsDataSettings {
    private List<UiConfiguration> webConfiguration;
    private Map<SystemParameters, Object> systemParameters;
    private RemotePDAConfig pdaConfiguration;
}
