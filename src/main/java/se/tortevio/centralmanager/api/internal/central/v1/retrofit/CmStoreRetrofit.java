/*
 * Retrofit interface for a store's calls to the central API: registering, pinging, connecting,
 * downloading its configuration file and checking its configuration checksum. Every call except
 * registration is keyed by the store UUID in the path.
 */
package se.tortevio.centralmanager.api.internal.central.v1.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import se.tortevio.es.api.internal.central.v1.model.PingResponse;
import se.tortevio.es.api.internal.central.v1.model.StoreConfigurationInfo;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationRequest;
import se.tortevio.es.api.internal.central.v1.model.StoreRegistrationResponse;

public interface CmStoreRetrofit {

    /**
     * No path variable here, so any identifying data has to travel in the request body.
     */
    @PUT("/api/internal/central/v1/stores/register")
    Call<StoreRegistrationResponse> registerStore(@Body StoreRegistrationRequest request);

    @GET("/api/internal/central/v1/stores/{storeUuid}/ping")
    Call<PingResponse> ping(@Path("storeUuid") String storeUuid);

    @PUT("/api/internal/central/v1/stores/{storeUuid}/connect")
    Call<Void> connect(@Path("storeUuid") String storeUuid);

    @Streaming
    @GET("/api/internal/central/v1/stores/{storeUuid}/configuration.prc")
    Call<ResponseBody> downloadConfiguration(@Path("storeUuid") String storeUuid);

    /**
     * Sends the local checksum as a query parameter; a null checksum omits the parameter from the
     * URL.
     */
    @GET("/api/internal/central/v1/stores/{storeUuid}/synchronize-configuration-checksum")
    Call<StoreConfigurationInfo> synchronizeConfigurationChecksum(@Path("storeUuid") String storeUuid, @Query("storeConfigurationChecksum") String storeConfigurationChecksum);

}
