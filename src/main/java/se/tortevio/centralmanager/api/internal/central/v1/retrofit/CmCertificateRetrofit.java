/*
 * Retrofit interface that fetches the CA certificate body as a String.
 */
package se.tortevio.centralmanager.api.internal.central.v1.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CmCertificateRetrofit {

    @GET("/api/internal/central/v1/ca/ca.crt")
    Call<String> getCaCertificate();

}
