/*
 * Builds and runs an embedded Jetty server that serves five web application contexts, logs every
 * request, and listens on a plain HTTP port and, when a certificate and private key are available,
 * on an HTTPS port that requires client certificates. `run` does all of the setup on the calling
 * thread, then blocks in `join` until the server stops. Each context comes from a WAR file or,
 * failing that, from a source folder that the reloader watches for changes. Each context also gets
 * the single `PublicServices` bean bound as a JNDI resource. Any failure during setup ends the
 * JVM.
 */
package se.tortevio.webcontainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.ssl.CryptographyService;

/**
 * This component contains a plain web container, to serve web applications.
 *
 */
@Service("WebContainer")
@DependsOn({"PublicServices"})
public class WebContainer implements Runnable {
	
	// Supplies the certificate, private key and CA certificate for the HTTPS connector; if it
	// yields no key or certificate, only HTTP is served.
	@Autowired
	private CryptographyService cryptographyService;
	
	// Receives the contexts that are served from source folders, so they are restarted when
	// compiled classes change.
	@Autowired
	private WebContainerReloader webContainerReloader;
	
	private static final Logger log = LogManager.getLogger(WebContainer.class);
	
	/**
	 * waiting for connections without a timeout
	 */
	@Override
    public void run() {
        // Does not return while the server runs, because `join` below blocks until the server
        // stops.
        try {
        	QueuedThreadPool threadPool = new QueuedThreadPool();
        	threadPool.setName("Jetty");
        	
            Server server = new Server(threadPool);

            // Add handlers: One contexts handler for the applications + a default "not found" handler
            HandlerCollection handlers = new HandlerCollection();
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            // `DefaultHandler` comes after the contexts so that it answers only requests that no
            // context path matched.
            handlers.setHandlers(new Handler[] {contexts, new DefaultHandler()});
            server.setHandler(handlers);

            // Web app access logging
            final String webLogDir = R3ServerFileUtil.R3Folder.LOGS.getAbsolutePath();
            // Publishes the logs folder as the `web.logs.dir` system property, so code reading
            // that property finds the same directory as the request log.
            System.setProperty("web.logs.dir", webLogDir);
	        NCSARequestLog requestLog = new NCSARequestLog();
	        // Jetty replaces the `yyyy_mm_dd` token with the current date in the format
	        // `yyyy_MM_dd` set below, giving one file per day.
	        requestLog.setFilename(webLogDir + "/yyyy_mm_dd.request.log");
	        requestLog.setFilenameDateFormat("yyyy_MM_dd");
	        // Files older than 30 days are removed, and restarts append to today's file. Extended
	        // format adds referrer and user agent, and times are written in GMT.
	        requestLog.setRetainDays(30);
	        requestLog.setAppend(true);
	        requestLog.setExtended(true);
	        requestLog.setLogCookies(false);
	        requestLog.setLogTimeZone("GMT");
	        RequestLogHandler requestLogHandler = new RequestLogHandler();
	        requestLogHandler.setRequestLog(requestLog);
	        // `HandlerCollection` calls every handler in turn, so the log handler sees each
	        // request even though it is added after the contexts and `DefaultHandler`.
	        handlers.addHandler(requestLogHandler);

            //Configure annotation parsing and NamingConfiguration
            Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
            // Annotation scanning must run before `jetty-web.xml` processing. The Env and Plus
            // configurations enable the JNDI environment that `publishPublicServices` binds into.
            classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
            classlist.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration","org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
            
            //WebStart Server
            WebAppContext webInstoreUI = getWebAppContext("WebInstoreUI", "esl-webinstoreui");
            // Each context path is "/" plus the first argument, e.g. `/esl-api-proxy`, until it is
            // changed below.
            WebAppContext eslApiProxy = getWebAppContext("esl-api-proxy", "esl-api-proxy");
            WebAppContext eslConfClient = getWebAppContext("eslconfclient", "esl-confclient-jws");
            //PricerPDA
            WebAppContext pda = getWebAppContext("pda", "pricer-pda");
            // Built from the same source as `pda`, then moved to `/simple`, so the same
            // application is served at both `/pda` and `/simple`.
            WebAppContext simple = getWebAppContext("pda", "pricer-pda");
            
            if (webInstoreUI == null || pda == null || simple == null || eslConfClient == null || eslApiProxy == null) {
            	return;
            }

            simple.setContextPath("/simple");
            // At root, this context receives every request whose path matches none of the other
            // contexts.
            eslApiProxy.setContextPath("/");
            // Add web applications
            contexts.setHandlers(new Handler[] {eslApiProxy, webInstoreUI, eslConfClient, pda, simple});

            ServerConnector http = getHttpConnector(server);
            server.addConnector(http);

            // `null` here means no certificate or key is available, and the server then runs with
            // HTTP only.
            ServerConnector https = getHttpsConnector(server);
            if (https != null) {
				server.addConnector(https);
            }
            
            // prevent server from hanging at shutdown
        	server.setStopAtShutdown(true);

            server.start();
            server.join();

        // catching fits all
        } catch (Exception ex) {
        	// Any setup failure, including `InitializationException` from the HTTPS connector or
        	// the JNDI binding, is fatal and ends the JVM with status 1.
        	log.error("L44804 : Exiting application due to unrecoverable error.", ex);
        	System.exit(1);
        } 
	}

	// Returns `null` only when the key or the certificate is missing; any other failure is wrapped
	// in `InitializationException`, which `run` treats as fatal.
	private ServerConnector getHttpsConnector(Server server) throws InitializationException {
		try {
			Certificate certificate = cryptographyService.getCertificate();
			Key privateKey = cryptographyService.getPrivateKey();
			
			if (privateKey == null || certificate == null) {
				return null;
			}
			
			File tempFile = File.createTempFile("keystore", "jks");
			// Jetty is handed the `KeyStore` objects directly; the files are copies on disk that
			// are deleted when the JVM exits.
			tempFile.deleteOnExit();
			String keystoreFile = tempFile.getAbsolutePath();
			// 130 random bits written in base 32 give at most 26 characters. This one password
			// protects the keystore, its private key entry and the truststore, and it is new on
			// every start.
			String password = new BigInteger(130, new SecureRandom()).toString(32);
			KeyStore keyStore = createKeyStore(certificate, privateKey, keystoreFile, password);

			File tempFile2 = File.createTempFile("truststore", "jks");
			tempFile2.deleteOnExit();
			String truststoreFile = tempFile2.getAbsolutePath();
			// The truststore holds only the CA certificate, so with client authentication
			// required, only clients whose certificates that CA vouches for complete the
			// handshake.
			KeyStore truststore = createTrustStore(cryptographyService.getCaCertificate(), truststoreFile, password);
			
			
			SslContextFactory sslContextFactory = new SslContextFactory.Server();
			
			sslContextFactory.setTrustStore(truststore);
			sslContextFactory.setTrustStorePassword(password);
			
			sslContextFactory.setKeyStore(keyStore);
			sslContextFactory.setKeyStorePassword(password);
			sslContextFactory.setKeyStoreType(keyStore.getType());
			// Must match the alias under which `createKeyStore` stores the key entry.
			sslContextFactory.setCertAlias("eskey");
			// Use client cert
			sslContextFactory.setNeedClientAuth(true);
			sslContextFactory.setProtocol("TLS");

			
			// The TLS factory passes decrypted bytes on to the protocol named here, which is
			// served by the `HttpConnectionFactory` that follows it in the connector.
			SslConnectionFactory sslConnectionFactory  = new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString());


			HttpConfiguration https = new HttpConfiguration();
			// Marks requests as secure and exposes the TLS session and client certificate as
			// request attributes.
			https.addCustomizer(new SecureRequestCustomizer());
			
            ServerConnector connector = new ServerConnector(server, new ConnectionFactory[] {sslConnectionFactory, new HttpConnectionFactory(https)});
            
            // API https port is specified though system parameters. 
            // if the port number needs to be redesigned, make sure to update this logic.
    		int port = PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.API_PORT_HTTPS);

            connector.setPort(port);
            connector.setIdleTimeout(30000L);
            
            log.info("L45728 : Listening for https traffic using client authentication certificate on port: {}", port);
			return connector;
		} catch (Exception e) {
			throw new InitializationException("Error creating https connector.", e);
		}
	}

	// Opens the plain HTTP connector on the port from the `WEB_APPLICATION_PORT` system parameter,
	// with a 30 second idle timeout like the HTTPS connector.
	private ServerConnector getHttpConnector(Server server) {
		ServerConnector http = new ServerConnector(server);
		
		// Web application port is specified though system parameters. 
		// if the port number needs to be redesigned, make sure to update this logic.
		int port = PricerApplicationContextHolder.getBean(SystemParameterInternal.class).getInt(SystemParameters.WEB_APPLICATION_PORT);

		http.setPort(port);
		http.setIdleTimeout(30000L);
		return http;
	}

	private KeyStore createTrustStore(Certificate certificate, String filename, String password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		// `load(null, …)` starts an empty store of the platform default type. It then holds one
		// trusted certificate entry and is written to the file.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		
		ks.load(null, password.toCharArray());
		ks.setCertificateEntry("eskey", certificate);
		try(FileOutputStream fos = new FileOutputStream(filename)) {
			ks.store(fos, password.toCharArray());
		}
		return ks;
	}

	private KeyStore createKeyStore(Certificate certificate, Key privateKey, String filename, String password) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, password.toCharArray());
        ks.setCertificateEntry("eskey", certificate);
        // Under the same alias, the key entry replaces the certificate entry just set. The result
        // is a private key entry whose chain is that one certificate.
        ks.setKeyEntry("eskey", privateKey, password.toCharArray(), new Certificate[]{certificate});
        try(FileOutputStream fos = new FileOutputStream(filename)) {
        	ks.store(fos, password.toCharArray());
        }
        return ks;
	}

	// Uses `<webapp>.war` from the WAR folder if it exists; otherwise it uses
	// `../<webapp>/src/main/webapp`, then `../<targetFolder>/src/main/webapp`. For example,
	// `WebInstoreUI` tries `WebInstoreUI.war`, `../WebInstoreUI/src/main/webapp`, then
	// `../esl-webinstoreui/src/main/webapp`. If none exists, the last path is still used. Only the
	// source-folder cases are watched for reload.
	private WebAppContext getWebAppContext(String webapp, String targetFolder) throws IOException, NamingException, InitializationException {
		File warPath = new File(R3ServerFileUtil.R3Folder.WAR_FILES.getFolder(), webapp + ".war");
		// Create web app context
		WebAppContext webAppContext = new WebAppContext();
	    webAppContext.setContextPath("/" + webapp);
	    // Limits container-classpath scanning to servlet API, JSTL and taglib jars.
	    webAppContext.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
	    // If a WAR file exists use it, else use the sources under src/main/webapp and watch them for changes.
		if (!warPath.exists()) {
			// Try the folder named after the web app first, then the target folder.
			warPath = new File("../" + webapp + "/src/main/webapp/");
			if (!warPath.exists()) {
				warPath = new File("../" + targetFolder + "/src/main/webapp/");
			}
			webContainerReloader.watchWebApp(warPath.toPath(), webAppContext);
		}

	    webAppContext.setWar(warPath.getAbsolutePath());
		// Classes on the server's classpath win over copies in `WEB-INF`, so the web apps see the
		// same types as the container, including the type of the published bean.
		webAppContext.setParentLoaderPriority(true);
	    // Limits `WEB-INF` scanning to Spring Security, Spring Web, Struts and JSTL jars and the
	    // classes directory.
	    webAppContext.setAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", ".*/spring-security[^/]*\\.jar$|.*/spring-web[^/]*\\.jar$|.*/struts[^/]*\\.jar$|.*/jstl.*\\.jar|.*/classes/.*");

	    //Publish the PublicServices bean to each webapp.
	    publishPublicServices(webAppContext);
		return webAppContext;
	}
	
	// Requires exactly one bean of type `PublicServices`; zero or several throw. The `Resource`
	// constructor binds the bean in JNDI under its bean name, scoped to this context.
	private void publishPublicServices(WebAppContext webAppContext) throws InitializationException, NamingException {
		ApplicationContext context = PricerApplicationContextHolder.getContext();
		String[] publicServicesBeanNames = context.getBeanNamesForType(PublicServices.class);
		if (publicServicesBeanNames.length != 1) {
			throw new InitializationException("Error publishing PublicServices");
		}
		String name = publicServicesBeanNames[0];
		Object o = context.getBean(name);
		log.debug("L44989 : Publishing bean: {}", name);
		new Resource(webAppContext, name, o);
	}
}
