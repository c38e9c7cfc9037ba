/*
 * Client for a remote access-code server reached over mutually authenticated TLS. Each call reads
 * the server base URL from system parameters, appends a fixed path segment and an operation name,
 * posts a body and parses the reply. The three batch calls send JSON and read JSON back, while
 * registerServer sends a URL-encoded form and maps a plain-text reply to a RegistrationStatus.
 * Every call builds a new HTTP client through getSecureHttpClient and closes it together with the
 * response. Failures are logged and become null, or FAILED for registration, so callers must check
 * for those.
 */
package se.tortevio.esl.security.accesscodeserver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.RegistrationStatus;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.util.HttpClientFactory;
import se.tortevio.jpa.entity.EslAccessCode;

@Service("CloudAccessCodeServerService")
public class CloudAccessCodeServerService implements AccessCodeServerService
{
	private static final Logger log = LogManager.getLogger(CloudAccessCodeServerService.class);

	@Autowired
	private SystemParameterInternal systemParameter;

	@Autowired
	private HttpClientFactory httpClientFactory;

	@Override
	public List<EslAccessCode> getAccessCodes(EslBatch batch)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			String url = systemParameter.getString(SystemParameters.ACCESS_CODE_SERVER);
			// A base of X yields a request to X/eslAccessCode/getBatch, and a trailing slash on
			// the parameter would produce a double slash.
			url += "/eslAccessCode";

			HttpPost post = new HttpPost(url + "/getBatch");

			post.setHeader("Content-Type", "application/json");

			HttpEntity entity;
			// Jackson serializes the batch through its Lombok-generated getters, giving storeId
			// and barcodes fields.
			entity = new ByteArrayEntity(mapper.writeValueAsBytes(batch));
			post.setEntity(entity);

			try (CloseableHttpClient httpClient = getSecureHttpClient())
			{
				try (CloseableHttpResponse response = httpClient.execute(post))
				{
					HttpEntity httpEntity = response.getEntity();
					// The body is parsed whatever the HTTP status is. A body that is not a JSON
					// array of access codes makes Jackson throw an IOException, and the method
					// then returns null.
					return mapper.readValue(httpEntity.getContent(),
						new TypeReference<ArrayList<EslAccessCode>>()
						{
						});
				}
			}
		}
		catch (IOException | IllegalStateException | GeneralSecurityException ex)
		{
			log.error("L52304 : Failed to get access codes from server.", ex);
		}
		return null;
	}

	@Override
	public Map<String, String> lockAccessCodes(EslBatch batch)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			String url = systemParameter.getString(SystemParameters.ACCESS_CODE_SERVER);
			url += "/eslAccessCode";

			HttpPost post = new HttpPost(url + "/lockBatch");

			post.setHeader("Content-Type", "application/json");

			HttpEntity entity;
			entity = new ByteArrayEntity(mapper.writeValueAsBytes(batch));
			post.setEntity(entity);
			try (CloseableHttpClient httpClient = getSecureHttpClient())
			{
				try (CloseableHttpResponse response = httpClient.execute(post))
				{
					HttpEntity httpEntity = response.getEntity();

					// The reply is read as a JSON object mapping string keys to string values.
					return mapper.readValue(httpEntity.getContent(),
						new TypeReference<Map<String, String>>()
						{
						});
				}
			}
		}
		catch (IOException | IllegalStateException | GeneralSecurityException ex)
		{
			log.error("L52305 : Failed to lock access codes in server.", ex);
		}
		return null;
	}

	@Override
	public Map<String, String> unlockAccessCodes(EslAccessCodeBatch batch)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();

			String url = systemParameter.getString(SystemParameters.ACCESS_CODE_SERVER);
			url += "/eslAccessCode";

			HttpPost post = new HttpPost(url + "/unlockBatch");

			post.setHeader("Content-Type", "application/json");

			HttpEntity entity;
			entity = new ByteArrayEntity(mapper.writeValueAsBytes(batch));
			post.setEntity(entity);
			try (CloseableHttpClient httpClient = getSecureHttpClient())
			{
				try (CloseableHttpResponse response = httpClient.execute(post))
				{
					HttpEntity httpEntity = response.getEntity();

					// Unlike the other calls, this body is first read into a String and then
					// parsed. IOUtils.toString without a charset decodes it with the platform
					// default encoding.
					String s = IOUtils.toString(httpEntity.getContent());

					return mapper.readValue(s,
						new TypeReference<Map<String, String>>()
						{
						});
				}
			}
		}
		catch (IOException | IllegalStateException | GeneralSecurityException ex)
		{
			log.error("L52306 : Failed to unlock access codes in server.", ex);
		}
		return null;
	}

	@Override
	public RegistrationStatus registerServer(String storeUuid, String storeName, String username,
											 String password, String storeInfo)
	{
		try
		{
			String url = systemParameter.getString(SystemParameters.ACCESS_CODE_SERVER);
			url += "/eslAccessCode";

			HttpPost post = new HttpPost(url + "/registerStore");

			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("storeUuid", storeUuid));
			postParameters.add(new BasicNameValuePair("storeName", storeName));
			postParameters.add(new BasicNameValuePair("username", username));
			postParameters.add(new BasicNameValuePair("password", password));
			postParameters.add(new BasicNameValuePair("storeInfo", storeInfo));

			// The form is encoded as UTF-8, and the header set just below declares the same
			// charset.
			post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

			post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (CloseableHttpClient httpClient = getSecureHttpClient())
			{
				try (CloseableHttpResponse response = httpClient.execute(post))
				{
					HttpEntity httpEntity = response.getEntity();
					StringWriter writer = new StringWriter();
					IOUtils.copy(httpEntity.getContent(), writer);
					// The reply must equal OK or AUTHENTICATION_ERROR exactly, with no surrounding
					// whitespace. Any other text, including an error page, maps to FAILED.
					String status = writer.toString();

					if ("OK".equals(status))
					{
						return RegistrationStatus.OK;
					}
					else if ("AUTHENTICATION_ERROR".equals(status))
					{
						return RegistrationStatus.AUTHENTICATION_ERROR;
					}
					else
					{
						return RegistrationStatus.FAILED;
					}
				}
			}
		}
		catch (IOException | IllegalStateException | GeneralSecurityException ex)
		{
			log.error("L52611 : Failed to register server.", ex);
		}
		// Reached only after one of the caught exceptions.
		return RegistrationStatus.FAILED;
	}

	/**
	 * root.jks serves as the trust store and r3serverclient.jks supplies the client key.
	 */
	private CloseableHttpClient getSecureHttpClient()
		throws GeneralSecurityException, IOException
	{
		// A fresh client is built on every call. The client keystore supplies the key material
		// that lets the server authenticate this store. The root keystore becomes the only set of
		// trust anchors for the server certificate, replacing the JVM default trust store. A
		// missing resource gives a null stream, which KeyStore.load treats as a request for an
		// empty store.
		KeyStore trustStoreRoot = KeyStore.getInstance(KeyStore.getDefaultType());
		KeyStore keyStoreClient = KeyStore.getInstance(KeyStore.getDefaultType());

		try (InputStream is = this.getClass().getResourceAsStream("/root.jks"))
		{
			trustStoreRoot.load(is, "KEYSTORE_PASSWORD".toCharArray());
		}

		try (InputStream is = this.getClass().getResourceAsStream("/r3serverclient.jks"))
		{
			keyStoreClient.load(is, "KEYSTORE_PASSWORD".toCharArray());
		}

		// SunX509 is a provider-specific algorithm name, so this needs a JVM that ships the
		// SunJSSE provider. The password passed to init must match the one protecting the private
		// key entry.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStoreClient, "KEYSTORE_PASSWORD".toCharArray());

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
			TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStoreRoot);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
			new SecureRandom());

		SSLConnectionSocketFactory sslsf =
			new SSLConnectionSocketFactory(sslContext);

		// The shared factory's builder keeps its other settings, and only its SSL socket factory
		// is replaced.
		HttpClientBuilder builder = httpClientFactory.createHttpClientBuilder();

		return builder.setSSLSocketFactory(sslsf).build();
	}
}
