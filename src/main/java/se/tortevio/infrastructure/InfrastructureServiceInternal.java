/*
 * Adds internal operations to the public infrastructure service: the live base station entities,
 * transceiver saving and removal, init, shutdown and boot calls, and a hook that signals when
 * stations are added or removed.
 */
package se.tortevio.infrastructure;

import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.infrastructure.basestation.ir.IRInfrastructureFactory;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;

public interface InfrastructureServiceInternal extends InfrastructureService {
    IRInfrastructureFactory getIrInfrastructureFactory();

    /**
     * Called with no arguments after each add or remove, so the callback must read the station
     * list to learn the new count.
     */
    interface BasestationAddRemoveCallback {
        void changeNumBasestations();
    }

    void regsiterAddRemoveCallback(BasestationAddRemoveCallback callback);

    void init() throws InitializationException;

    void shutdown();

    List <Basestation> getAllBasestations();

    void bootAllBasestations();

    Transceiver saveTrx(Transceiver trx);

    void removeTrx(Transceiver transceiver);

    Basestation getBasestation(BasestationAddress address);

    Basestation getBasestation(BasestationName name);
}
