/*
 * Retrofit declarations for a store pool's calls to the central service. Registration sends a
 * request body and gets a registration response, while ping and connect name the pool by UUID in
 * the path. Retrofit generates the implementation, and each method returns an unexecuted Call that
 * the caller must execute or enqueue.
 */
package se.tortevio.es.api.internal.central.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import se.tortevio.es.api.internal.central.v1.model.PingResponse;
import se.tortevio.es.api.internal.central.v1.model.StorePoolRegistrationRequest;
import se.tortevio.es.api.internal.central.v1.model.StorePoolRegistrationResponse;

public interface EsStorePoolRetrofit {
    @GET("/api/internal/central/v1/store-pools/{storePoolUuid}/ping")
    Call<PingResponse> ping(@Path("storePoolUuid") String storePoolUuid);

    @PUT("/api/internal/central/v1/store-pools/register")
    Call<StorePoolRegistrationResponse> registerStorePool(@Body StorePoolRegistrationRequest storePoolRegistrationRequest);

    @PUT("/api/internal/central/v1/store-pools/{storePoolUuid}/connect")
    Call<Void> connect(@Path("storePoolUuid") String storePoolUuid);
}
