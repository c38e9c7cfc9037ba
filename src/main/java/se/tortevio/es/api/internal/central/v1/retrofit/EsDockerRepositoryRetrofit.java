/*
 * Retrofit declaration for pulling a Docker image, named by the query parameter, from the central
 * service as a streamed raw body.
 */
package se.tortevio.es.api.internal.central.v1.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface EsDockerRepositoryRetrofit {
    @GET("/api/internal/central/v1/docker-repository/pull")
    @Streaming
    Call<ResponseBody> pull(@Query("image") String query);
}
