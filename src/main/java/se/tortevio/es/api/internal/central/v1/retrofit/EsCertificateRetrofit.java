/*
 * Retrofit declaration of the call that fetches the central CA certificate as a string.
 */
package se.tortevio.es.api.internal.central.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;

public interface EsCertificateRetrofit {
    @GET("/api/internal/central/v1/ca/ca.crt")
    Call<String> getCaCertificate();
}
