/*
 * Opens the plain or SSL socket for one server session and holds what the protocol layer shares
 * over it: the error factory, the charset converter and decoder, the input and output buffers, the
 * protocol version and a calendar. The constructor reads every setting from the context's config,
 * builds the socket, and then creates the buffers that take their streams from it. close shuts the
 * socket and drops the buffer and converter references.
 */
package dratalix.cassandracloud.adapter.cassandra.network;

import java.net.Socket;
import java.net.SocketException;
import java.sql.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import dratalix.cassandracloud.adapter.cassandra.CassandraError;
import dratalix.cassandracloud.adapter.cassandra.CassandraProtocol;
import dratalix.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import dratalix.cassandracloud.sql.DriverException;
import dratalix.cassandrautil.SocketUtil;
import dratalix.cassandrautil.CharsetConverter;
import dratalix.cassandrautil.DefaultCharsetConverter;
import dratalix.cassandrautil.CharDecoder;
import dratalix.cassandrautil.UtilException;

public class Connection
{
    private static String revisionTag = "$Revision: #13 $";

    Socket socket;

    public CharsetConverter charsetConverter;

    public CharDecoder decoder;

    public boolean secure;

    public CassandraError errors;

    public int blockSize;

    InputBuffer inputBuffer;

    OutputBuffer outputBuffer;

    ConnectionContext context;
    
    public byte protocolVersion;

    public CassandraProtocol pending = null;

    GregorianCalendar calendar;

    public Connection(ConnectionContext context, byte protocolVersion, int timeOut) throws DriverException
    {
        this.context = context;
        CassandraConnectionProperties config = context.getConfig();

        errors = context.getErrors();

        try
        {
            Properties props = new Properties();
            props.setProperty("TCPSOCKETLINGER", "" + config.getTcpSocketLinger());

            String serverName = config.getServerName();
            int portNumber = config.getPortNumber();

            // Any encryption method other than "ssl", in any letter case, gives a plain socket.
            secure = config.getEncryptionMethod().toLowerCase().compareTo("ssl") == 0;

            // For SSL, the key store, trust store and host name check settings are passed as
            // socket properties alongside the linger setting.
            if (secure)
            {
                if (config.getValidateCertificate() == true)
                {
                    props.setProperty("VALIDATESERVERCERTIFICATE", "true");
                }
                else
                {
                    props.setProperty("VALIDATESERVERCERTIFICATE", "false");
                }
                props.setProperty("KEYSTORE", config.getKeyStore());
                props.setProperty("KEYSTOREPASSWORD", config.getKeyStorePassword());
                props.setProperty("KEYPASSWORD", config.getKeyPassword());

                props.setProperty("TRUSTSTORE", config.getTrustStore());
                props.setProperty("TRUSTSTOREPASSWORD", config.getTrustStorePassword());

                props.setProperty("HOSTNAMEINCERTIFICATE", config.getHostnameInCertificate());

                socket = SocketUtil.createSslSocket(serverName, portNumber, props);
            }
            else
            {
                socket = SocketUtil.createSocket(serverName, portNumber, props);
            }

            SocketUtil.configureSocket(socket, props, 0, 0);

            // A timeout of -1 leaves the socket's read timeout unchanged; a failure to set it is
            // ignored and the connection still opens.
            if (-1 != timeOut)
            {
                try
                {
                    socket.setSoTimeout(timeOut);
                }
                catch (SocketException se)
                {
                }
            }

            charsetConverter = new DefaultCharsetConverter();
            decoder = charsetConverter.getDecoder();
            blockSize = charsetConverter.getBlockSize();

            // The buffers are built after the socket because their constructors take the socket's
            // streams.
            outputBuffer = new OutputBuffer(this, 65536);
            inputBuffer = new SocketInput(this, 24576);

            this.protocolVersion = protocolVersion;
            calendar = new GregorianCalendar();
            // A change date of Long.MIN_VALUE makes the calendar purely Gregorian for all dates,
            // so old dates are not switched to Julian rules.
            calendar.setGregorianChange(new java.sql.Date(java.lang.Long.MIN_VALUE));
        }
        catch (UtilException toc)
        {
            // Socket and SSL setup failures from the utility layer surface as a connection error
            // that carries their message.
            throw errors.connectionError(toc.getMessage());
        }
    }

    public GregorianCalendar getCalendar()
    {
        return calendar;
    }
    
    /**
     * Applies a new read timeout to the open socket; under the Socket API, zero waits without
     * limit.
     */
    public void setTimeout(int timeout) throws SocketException
    {
        socket.setSoTimeout(timeout);
    }

    /**
     * Close failures are swallowed; after close, the buffer getters return null.
     */
    public void close()
    {
        try
        {
            socket.close();
        }
        catch (Exception e)
        {
        }

        inputBuffer = null;
        outputBuffer = null;

        charsetConverter = null;
    }

    public Socket getSocket()
    {
        return socket;
    }

    public InputBuffer getInputBuffer()
    {
        return inputBuffer;
    }

    public OutputBuffer getOutputBuffer()
    {
        return outputBuffer;
    }


}
