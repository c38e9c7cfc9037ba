/*
 * Serializable snapshot of an ESLConfig. The constructor adds each value of getCiToESLProduct() to
 * config in the map's iteration order and copies the IPF list into a new list, while the elements
 * stay shared. Lombok @Data adds the accessors, equals, hashCode and toString.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.IPFEntry;

@Data
public class ESLConfigExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ESLProduct> config = new ArrayList<>();
    private final List<IPFEntry> ipfs;

    public ESLConfigExport(ESLConfig eslConfig) {
        for (ESLProduct product : eslConfig.getCiToESLProduct().values()) {
            config.add(product);
        }
        ipfs = new ArrayList<>(eslConfig.getIpfs());
    }

}
