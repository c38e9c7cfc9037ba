/*
 * Builds Apache HttpClient clients and builders that go through a proxy when the system parameters
 * name one. Every client method delegates to createHttpClientBuilder(CredentialsProvider) and then
 * calls build(); the no-argument variants pass null. The proxy host, port, username and password
 * are read from SystemParameterInternal on each call, so a parameter change affects builders
 * created afterwards. When a proxy username is set, proxy credentials are written into the
 * caller's CredentialsProvider, or into a new BasicCredentialsProvider when the caller passed
 * none.
 */
package se.tortevio.esl.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;

/**
 * Factory for creating a httpclient using proxy if neccessary.
 */
@Component("HttpClientFactory")
public class HttpClientFactoryImpl implements HttpClientFactory {

    /**
     * Injected source of the proxy parameters, read again on every builder call.
     */
    @Autowired
    private SystemParameterInternal systemParameter;

    @Override
    public CloseableHttpClient createHttpClient() {
        return createHttpClientBuilder().build();
    }

    @Override
    public HttpClientBuilder createHttpClientBuilder() {
        return createHttpClientBuilder(null);
    }

    @Override
    public CloseableHttpClient createHttpClient(CredentialsProvider credentialsProvider) {
        return createHttpClientBuilder(credentialsProvider).build();
    }

    @Override
    public HttpClientBuilder createHttpClientBuilder(CredentialsProvider credsProvider) {
        // A fresh builder on each call, so callers can customise it further without affecting
        // other clients.
        HttpClientBuilder builder = HttpClients.custom();

        String proxyServer = systemParameter.getString(SystemParameters.PROXY_SERVER);
        // An empty proxy server parameter means direct connections, and the port and credentials
        // parameters are then not read at all.
        if (!proxyServer.isEmpty()) {

            int port = systemParameter.getInt(SystemParameters.PROXY_SERVER_PORT);
            HttpHost proxy = new HttpHost(proxyServer, port);
            builder.setProxy(proxy);

            String proxyUsername = systemParameter.getString(SystemParameters.PROXY_SERVER_USERNAME);
            if (!proxyUsername.isEmpty()) {
                String proxyPassword = systemParameter.getString(SystemParameters.PROXY_SERVER_PASSWORD);
                if (credsProvider == null) {
                    credsProvider = new BasicCredentialsProvider();
                }
                // Scoping to the proxy's host and port makes these credentials apply only to the
                // proxy. They are added to any credentials already in the caller's provider.
                credsProvider.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            }
        }

        if (credsProvider != null) {
            builder.setDefaultCredentialsProvider(credsProvider);
        }

        return builder;
    }

}
