/*
 * Retrofit declarations for a store's calls to the central service: registration, ping and
 * connect, a streamed download of the store's configuration file, and a checksum synchronisation.
 * The synchronisation sends the store's current configuration checksum as a query parameter and
 * gets configuration info back. Every call except registration names the store by UUID in the
 * path. The download body is streamed rather than buffered into memory, so the caller reads and
 * closes it.
 */
package se.tortevio.es.api.internal.central.v1.retrofit;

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

public interface EsStoreRetrofit {
    @GET("/api/internal/central/v1/stores/{storeUuid}/ping")
    Call<PingResponse> ping(@Path("storeUuid") String storeUuid);

    @PUT("/api/internal/central/v1/stores/register")
    Call<StoreRegistrationResponse> registerStore(@Body StoreRegistrationRequest storeRegistrationRequest);

    @PUT("/api/internal/central/v1/stores/{storeUuid}/connect")
    Call<Void> connect(@Path("storeUuid") String storeUuid);

    @GET("/api/internal/central/v1/stores/{storeUuid}/configuration.prc")
    @Streaming
    Call<ResponseBody> downloadConfiguration(@Path("storeUuid") String storeUuid);

    @GET("/api/internal/central/v1/stores/{storeUuid}/synchronize-configuration-checksum")
    Call<StoreConfigurationInfo> synchronizeConfigurationChecksum(@Path("storeUuid") String storeUuid, @Query("storeConfigurationChecksum") String storeConfigurationChecksum);
}
