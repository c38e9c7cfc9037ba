/*
 * Persistence contract for LED keep-alive registrations keyed by label barcode. Each registration
 * has a valid-until time and a keep-alive state, and a separate query returns type and home
 * subcell pairs.
 */
package se.tortevio.pricerlabel.service;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.Data;
import se.tortevio.basesupport.pojo.globalenum.LedKeepAliveState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.FlashLedKeepAliveEntity;

public interface FlashLedKeepAliveDbService {
    /**
     * The implementation turns until into a Date, so it is epoch milliseconds.
     */
    void register(ValidESLBarcode barcode, long until, LedKeepAliveState keepAliveState);

    void updateExisting(ValidESLBarcode barcode, long until, LedKeepAliveState keepAliveState);

    /**
     * Changes only the state and keeps the stored valid-until time.
     */
    void updateExisting(ValidESLBarcode barcode, LedKeepAliveState keepAliveState);

    void deregister(ValidESLBarcode barcode);

    Iterable<FlashLedKeepAliveEntity> getAll();

    List<TypeSubcell> getTypeAndSubcell();

    @Data
    class TypeSubcell {
        private final Integer type;
        private final String homeSubcell;

        @ConstructorProperties({"type", "homeSubcell"})
        public TypeSubcell(Integer type, String homeSubcell) {
            this.type = type;
            this.homeSubcell = homeSubcell;
        }
    }
}
