/*
 * Declares a Retrofit client for an internal upgrade HTTP API, with one group of calls for the
 * central manager and one for individual store hosts. Each method returns an unexecuted Call that
 * the caller must execute or enqueue. The calls pair a request to start an operation with a later
 * completion report carrying a CompletionStatus; store hosts also have rollback and finalization
 * reports.
 */
package se.tortevio.centralmanager.api.internal.upgrade.v1.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import se.tortevio.centralmanager.api.internal.upgrade.v1.model.CompletionStatus;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartCentralManagerUpgradeRequest;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartCentralManagerUpgradeRequestResponse;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartStoreHostRollbackRequest;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartStoreHostRollbackRequestResponse;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartStoreHostUpgradeRequest;
import se.tortevio.centralmanager.api.internal.upgrade.v1.model.StartStoreHostUpgradeRequestResponse;

/**
 * Retrofit builds the implementation at runtime; every path starts with "/", so it resolves from
 * the host root and drops any path on the base URL.
 */
public interface CmUpgradeRetrofit {

    /* Central Manager */

    @POST("/api/internal/upgrade/v1/central-manager/request-start-upgrade")
    Call<StartCentralManagerUpgradeRequestResponse> requestStartCentralManagerUpgrade(
            @Body StartCentralManagerUpgradeRequest request);

    /**
     * The status travels as a query parameter rather than a body, and Call<Void> discards any
     * response body.
     */
    @POST("/api/internal/upgrade/v1/central-manager/upgrade-completed")
    Call<Void> centralManagerUpgradeCompleted(
            @Query("status") CompletionStatus status);

    @Streaming
    @GET("/api/internal/upgrade/v1/central-manager/full-db-dump.gzip")
    Call<ResponseBody> getFullDatabaseDump();

    /**
     * Streamed like the dump, so the archive can be written straight to disk.
     */
    @Streaming
    @GET("/api/internal/upgrade/v1/central-manager/upgrader.tar")
    Call<ResponseBody> downloadUpgrader();

    /* Store Host */

    @POST("/api/internal/upgrade/v1/store-hosts/{storeHostUuid}/request-start-upgrade")
    Call<StartStoreHostUpgradeRequestResponse> requestStartStoreHostUpgrade(
            @Path("storeHostUuid") String storeHostUuid,
            @Body StartStoreHostUpgradeRequest request);

    /**
     * Retrofit URL-encodes storeHostUuid before putting it into the path segment.
     */
    @POST("/api/internal/upgrade/v1/store-hosts/{storeHostUuid}/upgrade-completed")
    Call<Void> storeHostUpgradeCompleted(
            @Path("storeHostUuid") String storeHostUuid,
            @Query("status") CompletionStatus status);

    /**
     * Mirrors the store host upgrade start request, with its own request and response types.
     */
    @POST("/api/internal/upgrade/v1/store-hosts/{storeHostUuid}/request-start-rollback")
    Call<StartStoreHostRollbackRequestResponse> requestStartStoreHostRollback(
            @Path("storeHostUuid") String storeHostUuid,
            @Body StartStoreHostRollbackRequest request);

    /**
     * Reports the outcome of a rollback started through the request above.
     */
    @POST("/api/internal/upgrade/v1/store-hosts/{storeHostUuid}/rollback-completed")
    Call<Void> storeHostRollbackCompleted(
            @Path("storeHostUuid") String storeHostUuid,
            @Query("status") CompletionStatus status);

    /**
     * Finalization has a completion report but no start request in this interface.
     */
    @POST("/api/internal/upgrade/v1/store-hosts/{storeHostUuid}/finalization-completed")
    Call<Void> storeHostFinalizationCompleted(
            @Path("storeHostUuid") String storeHostUuid,
            @Query("status") CompletionStatus status);
}
