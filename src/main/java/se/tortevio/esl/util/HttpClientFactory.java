/*
 * Declares making Apache HttpClient clients or builders, each with or without a
 * CredentialsProvider for authentication.
 */
package se.tortevio.esl.util;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public interface HttpClientFactory {

	CloseableHttpClient createHttpClient();

	HttpClientBuilder createHttpClientBuilder();

	CloseableHttpClient createHttpClient(CredentialsProvider credentialsProvider);

	HttpClientBuilder createHttpClientBuilder(CredentialsProvider credsProvider);
}
