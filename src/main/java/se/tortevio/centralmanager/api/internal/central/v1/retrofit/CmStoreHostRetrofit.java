/*
 * Retrofit interface for a store host's calls to the central API, each keyed by the host UUID in
 * the path: registration, a ping and a connect notice.
 */
package se.tortevio.centralmanager.api.internal.central.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import se.tortevio.es.api.internal.central.v1.model.PingResponse;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreHostRegistrationRequest;
import se.tortevio.centralmanager.api.internal.central.v1.model.StoreHostRegistrationResponse;

public interface CmStoreHostRetrofit {

    /**
     * PUT with the host UUID in the path, so repeating the same registration targets the same
     * resource URL.
     */
    @PUT("/api/internal/central/v1/store-host-registrations/{storeHostUuid}")
    Call<StoreHostRegistrationResponse> registerStoreHost(@Path("storeHostUuid") String uuid, @Body StoreHostRegistrationRequest body);

    @GET("/api/internal/central/v1/store-hosts/{storeHostUuid}/ping")
    Call<PingResponse> ping(@Path("storeHostUuid") String uuid);

    /**
     * Void means no body is parsed; the Response still carries the status code and headers.
     */
    @PUT("/api/internal/central/v1/store-hosts/{storeHostUuid}/connect")
    Call<Void> connect(@Path("storeHostUuid") String uuid);

}
