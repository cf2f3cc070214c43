/*
 * Opens TCP connections and upgrades them to TLS using settings from a Properties object.
 * createSocket connects a plain socket. createSslSocket connects through that plain socket, builds
 * key and trust managers from the named stores, wraps the socket with an SSLContext and finishes
 * the handshake before returning. configureSocket applies no-delay, linger and buffer sizes to a
 * socket that is already open. When an open method fails, it closes the socket it opened and
 * throws UtilException 1041 for socket errors or 1042 for TLS errors.
 */
package dratalix.cassandrautil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Opens and configures plain and TLS sockets to the server.
 */
public class SocketUtil
{
    public static Socket createSocket(String host, int port, Properties props) throws UtilException
    {
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(host, port));
            return socket;
        }
        catch (IOException | IllegalArgumentException e)
        {
            // InetSocketAddress throws IllegalArgumentException for a port outside 0..65535; the
            // unconnected socket is closed before the error is thrown.
            closeQuietly(socket);
            throw new UtilException(1041, e.getMessage());
        }
    }

    public static Socket createSslSocket(String host, int port, Properties props) throws UtilException
    {
        // Validation stays on unless the property is "false" in any letter case; an empty or
        // absent value keeps it on.
        boolean validate = !"false".equalsIgnoreCase(property(props, "VALIDATESERVERCERTIFICATE"));
        String keyStore = property(props, "KEYSTORE");
        String keyStorePassword = property(props, "KEYSTOREPASSWORD");
        String keyPassword = property(props, "KEYPASSWORD");
        String trustStore = property(props, "TRUSTSTORE");
        String trustStorePassword = property(props, "TRUSTSTOREPASSWORD");
        String hostnameInCertificate = property(props, "HOSTNAMEINCERTIFICATE");

        // With no KEYPASSWORD of its own, the key entries are unlocked with the key store
        // password.
        if (keyPassword == null)
        {
            keyPassword = keyStorePassword;
        }

        // The TCP connection is made first and TLS is layered over it, so a connect failure
        // surfaces as 1041 before any TLS setup.
        Socket plain = createSocket(host, port, props);
        try
        {
            KeyManager[] keyManagers = null;
            if (keyStore != null)
            {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(loadKeyStore(keyStore, keyStorePassword), toChars(keyPassword));
                keyManagers = kmf.getKeyManagers();
            }

            // With validation on and no TRUSTSTORE, this array stays null.
            TrustManager[] trustManagers = null;
            if (!validate)
            {
                trustManagers = new TrustManager[] { new TrustAll() };
            }
            else if (trustStore != null)
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(loadKeyStore(trustStore, trustStorePassword));
                trustManagers = tmf.getTrustManagers();
            }

            SSLContext context = SSLContext.getInstance("TLS");
            // A null key or trust manager array makes SSLContext.init use the installed provider's
            // default.
            context.init(keyManagers, trustManagers, null);

            // HOSTNAMEINCERTIFICATE replaces the dialled host as the TLS peer name only while
            // validating, so the certificate can be matched against a different name.
            String peerName = (validate && hostnameInCertificate != null) ? hostnameInCertificate : host;
            // With autoClose set to true, closing the TLS socket also closes the plain socket
            // beneath it.
            SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(plain, peerName, port, true);
            if (validate)
            {
                SSLParameters params = socket.getSSLParameters();
                // The HTTPS endpoint identification algorithm makes the handshake check the peer
                // name against the names in the server certificate.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(params);
            }
            // Starting the handshake here makes certificate and protocol errors appear now as
            // 1042, not on the first read or write.
            socket.startHandshake();
            return socket;
        }
        catch (GeneralSecurityException | IOException e)
        {
            closeQuietly(plain);
            throw new UtilException(1042, e.getMessage());
        }
    }

    public static void configureSocket(Socket socket, Properties props, int sendBufferSize,
                                       int receiveBufferSize) throws UtilException
    {
        try
        {
            // No-delay is always set, which turns off Nagle's algorithm so small writes are sent
            // at once.
            socket.setTcpNoDelay(true);

            String linger = property(props, "TCPSOCKETLINGER");
            if (linger != null)
            {
                int value = Integer.parseInt(linger.trim());
                // A negative linger value is ignored and leaves the socket's default; 0 makes
                // close reset the connection at once.
                if (value >= 0)
                {
                    socket.setSoLinger(true, value);
                }
            }

            // A buffer size of zero or less leaves the operating system's default in place.
            if (sendBufferSize > 0)
            {
                socket.setSendBufferSize(sendBufferSize);
            }
            if (receiveBufferSize > 0)
            {
                socket.setReceiveBufferSize(receiveBufferSize);
            }
        }
        catch (SocketException e)
        {
            throw new UtilException(1041, e.getMessage());
        }
        catch (NumberFormatException e)
        {
            // A non-numeric linger value such as "5s" is reported as 1041, the same code as the
            // socket errors.
            throw new UtilException(1041, "Invalid TCPSOCKETLINGER value: " + e.getMessage());
        }
    }

    // Returns null for a missing or empty property.
    private static String property(Properties props, String key)
    {
        String value = (props == null) ? null : props.getProperty(key);
        // Treating an empty value as missing lets an entry such as "KEYSTORE=" mean that no key
        // store is set.
        return (value == null || value.isEmpty()) ? null : value;
    }

    private static char[] toChars(String password)
    {
        // A null password is passed to KeyManagerFactory.init as an empty array.
        return (password == null) ? new char[0] : password.toCharArray();
    }

    private static KeyStore loadKeyStore(String path, String password)
        throws GeneralSecurityException, IOException
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path))
        {
            // Both stores are read from the file system in the JVM's default key store type; a
            // null password loads the store without checking its integrity.
            store.load(in, (password == null) ? null : password.toCharArray());
        }
        return store;
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            // Close errors are dropped so that the original failure is the one reported.
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    // Accepts every server certificate; used only when validation is turned off.
    private static class TrustAll implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
