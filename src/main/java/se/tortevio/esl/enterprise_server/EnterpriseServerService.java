/*
 * Contract for the enterprise server link: start connecting, report state, and expose the store
 * client, which stays empty until a client exists.
 */
package se.tortevio.esl.enterprise_server;

import java.util.Optional;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.es.api.internal.central.v1.retrofit.EsStoreRetrofit;

public interface EnterpriseServerService {

    void connect() throws InitializationException;

    boolean isConnected();

    Optional<EsStoreRetrofit> getEsStoreRetrofit();
}
