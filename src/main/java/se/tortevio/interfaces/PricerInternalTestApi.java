/*
 * Declares HTTP test endpoints under api/internal/test for Retrofit, which generates the
 * implementation. Each method returns a Call that runs once, either blocking through execute or in
 * the background through enqueue. @Path arguments fill the {name} placeholders, @Query arguments
 * become URL query parameters, and @Body objects are serialized by the converter configured on the
 * Retrofit instance. No state is shared between calls.
 */
package se.tortevio.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import se.tortevio.basesupport.pojo.general.ChecksumResult;
import se.tortevio.basesupport.pojo.general.ChecksumState;
import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.PostImageResult;
import se.tortevio.basesupport.pojo.globalenum.ResizePolicy;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.server.LogSettings;
import se.tortevio.serverapi.ec.ConfigId;

public interface PricerInternalTestApi
{
	/**
	 * The username travels as a query parameter and the challenge comes back as a plain string.
	 */
	@GET("api/internal/test/login-challenge")
	Call<String> getLoginChallenge(@Query("username") String username);

	@GET("api/internal/test/verify-checksum")
	Call<ChecksumResult> verifyChecksum(@Query("barcode") String barcode, @Query("page") int page);

	@GET("api/internal/test/verify-led-state")
	Call<ChecksumResult> verifyLedState(@Query("barcode") String barcode, @Query("active") boolean active);
	
	/**
	 * If id is null, Retrofit leaves the query parameter out instead of sending an empty value.
	 */
	@GET("api/internal/test/checksum-request-state")
	Call<ChecksumState> getChecksumRequestState(@Query("id") Long id);

	@GET("api/internal/test/esl-model-name")
	Call<String> getEslModelName(@Query("id") int id);
	
	@GET("api/internal/test/model-id-for-linked-esl")
	Call<ConfigId> getModelIdForLinkedESL(@Query("barcode") String barcode);
	

	/**
	 * The settings object is serialized as the request body; the Boolean result comes from the
	 * response body.
	 */
	@PUT("api/internal/test/log-settings")
	Call<Boolean> setLogSettings(@Body LogSettings logSettings);

	@GET("api/internal/test/log-settings")
	Call<LogSettings> getLogSettings();

	/**
	 * The full set of subcells is sent in one body, addressed by the base station name in the
	 * path.
	 */
	@PUT("api/internal/test/basestations/{basestationName}/subcells")
	Call<Boolean> saveSubcellConfiguration(@Path("basestationName") String basestationName, @Body Set<SubcellInfo> subcellInfos);

	@GET("api/internal/test/basestations/{basestationName}/subcells")
	Call<Set<SubcellInfo>> getSubcellConfiguration(@Path("basestationName") String basestationName);

	@DELETE("api/internal/test/subcells/{subcellId}")
	Call<Boolean> deleteSubcell(@Path("subcellId") String subcellId);

	@POST("api/internal/test/trigger-heavy-infra-command")
	Call<String> triggerHeavyInfraCommand(@Query("bsAddress") String bsAddress); 

	@POST("api/internal/test/force-recalibration")
	Call<Void> forceRecalibration();

	@POST("api/internal/test/force-update")
	Call<Void> forceUpdate(@Query("barcode") String barcode);

	@POST("api/internal/test/reboot-basestation")
	Call<String> rebootBasestation(@Query("bsAddress") String bsAddress);

	@POST("api/internal/test/debug-log")
	Call<Void> addDebugLogStatement(@Query("message") String message);

	@POST("api/internal/test/posters")
	Call<Void> createPosterConfiguration(@Query("barcode") String barcode, @Query("ipAddress") String ipAddress, @Query("posterVersion") String posterVersion);

	@DELETE("api/internal/test/posters/{barcode}")
	Call<Void> deletePoster(@Path("barcode") String barcode);

	/**
	 * Parameter order does not matter, because each annotation binds its argument to the body, the
	 * path or the query.
	 */
	@PUT("api/internal/test/posters/{barcode}/items")
	Call<Void> updatePosterItems(@Body List<PosterItem> items, @Path("barcode") String barcode, @Query("modelId") int modelId);

	@POST("api/internal/test/execute-full-roaming")
	Call<Void> executeFullRoaming();

	@GET("api/internal/test/current-transmitting-subcell")
	Call<String> getCurrentTransmittingSubcell();

	@GET("api/internal/test/unloaded-and-unlinked")
	Call<Boolean> isUnloadedAndUnlinked(@Query("barcode") String barcode);

	@GET("api/internal/test/server-active")
	Call<Boolean> isServerActive();

	@DELETE("api/internal/test/ir-keys/{barcode}")
	Call<String> removeIRKey(@Path("barcode") String barcode, @Query("subcellId") String subcellId);

	@POST("api/internal/test/ir-keys")
	Call<String> insertIRKey(@Query("barcode") String barcode, @Query("subcellId") String subcellId);

	/**
	 * The enum value is put into the path through its string conversion, which by default is
	 * toString.
	 */
	@PUT("api/internal/test/system-parameters/{systemParameter}")
	Call<Void> setSystemParameter(@Path("systemParameter") SystemParameters systemParameter, @Query("value") String value);

	@GET("api/internal/test/cloud-registration-completed")
	Call<Boolean> isCloudRegistrationCompleted();

	@PUT("api/internal/test/cloud-registration")
	Call<String> registerServerInCloud(@Query("username") String username, @Query("password") String password);

	@GET("api/internal/test/model-id")
	Call<Integer> getModelId(@Query("modelName") String modelName);

	@GET("api/internal/test/items/{itemId}")
	Call<Item> getItem(@Path("itemId") String itemId);

	@PUT("api/internal/test/items/{itemId}")
	Call<Boolean> updateItem(@Path("itemId") String itemId, @Body Map<String, String> fields);

	/**
	 * A RequestBody is sent as given, without the converter, so the caller sets the content type.
	 * The page byte, resize policy and update time become query parameters, and a null updateTime
	 * is left out.
	 */
	@POST("api/internal/test/items/{itemId}/post-image")
	Call<PostImageResult> postImage(
			@Path("itemId") String itemId, @Body RequestBody image, @Query("page") byte pageNo,
			@Query("resize") ResizePolicy resizePolicy, @Query("updateTime") Long timeUnit);

	@GET("api/internal/test/alive")
	Call<Boolean> isAlive();
					
	@GET("api/internal/test/system-version")
	Call<SystemVersion> getSystemVersion();

	/**
	 * The list is deserialized by the configured converter into VersionEntry objects, one per
	 * element.
	 */
	@GET("api/internal/test/server-jar-versions")
	Call<List<VersionEntry>> getServerJarVersions();

	/**
	 * The display type is returned as an enum, so the converter must map the response text to one
	 * of its constants.
	 */
	@GET("api/internal/test/display-type")
	Call<EslDisplayType> getDisplayType(@Query("barcode") String barcode);

}
