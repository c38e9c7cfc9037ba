/*
 * Chooses per port between a TLS socket and a plain one for RMI. Server sockets for port 0 or the
 * fixed port, and client sockets to the fixed port, all use one SSLContext. getSslContext builds
 * that context from the JKS key store on first need and caches it under the object lock.
 */
package se.tortevio.interfaces.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import se.tortevio.esl.ssl.CryptographyService;

/**
 * Socket factory of the RMI runtime. Exported API objects (port 0, anonymous) are served on the
 * one fixed port given here, over TLS with the server's RMI key from the key store. Every other
 * port, such as the registry's, gets a plain socket.
 */
public class PricerRmiSocketFactory extends RMISocketFactory {

    /**
     * Read only when the first TLS socket is needed, not when the factory is constructed.
     */
    private final File keyStore;
    private final int port;
    /**
     * Stays null until getSslContext succeeds once.
     */
    private SSLContext sslContext;

    public PricerRmiSocketFactory(File keyStore, int port) {
        this.keyStore = keyStore;
        this.port = port;
    }

    @Override
    public ServerSocket createServerSocket(int requestedPort) throws IOException {
        // For example, with port 8001 a request for 0 or 8001 binds a TLS listener on 8001, so all
        // exported objects share it, while a request for 1099 binds a plain ServerSocket.
        if (requestedPort == 0 || requestedPort == port) {
            return getSslContext().getServerSocketFactory().createServerSocket(port);
        }
        return new ServerSocket(requestedPort);
    }

    @Override
    public Socket createSocket(String host, int requestedPort) throws IOException {
        // Only the fixed port is matched on the client side, so connections to it use TLS like the
        // listener on that port.
        if (requestedPort == port) {
            return getSslContext().getSocketFactory().createSocket(host, requestedPort);
        }
        return new Socket(host, requestedPort);
    }

    /**
     * Built on first use, so the key store is read only once the RMI key exists.
     */
    private synchronized SSLContext getSslContext() throws IOException {
        // The check and the assignment run under the method's lock, so concurrent first calls
        // build the context only once.
        if (sslContext == null) {
            try (InputStream in = new FileInputStream(keyStore)) {
                KeyStore ks = KeyStore.getInstance("JKS");
                // The same password both opens the store and unlocks its private keys.
                ks.load(in, CryptographyService.PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, CryptographyService.PASSWORD.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // The key store also serves as the trust store, so peers are checked against the
                // certificates it holds.
                tmf.init(ks);
                SSLContext context = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the provider choose its default source.
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                // Assigned only after init succeeds, so a failure leaves the field null and the
                // next call tries again.
                sslContext = context;
            } catch (GeneralSecurityException e) {
                // Security failures are wrapped in IOException because that is the only checked
                // exception the socket methods declare.
                throw new IOException("Cannot set up TLS for RMI from key store " + keyStore, e);
            }
        }
        return sslContext;
    }
}
