// Stand-in for tests: a minimal Kerberos (SASL GSSAPI) authenticator for Cassandra 3.11 that
// accepts the adapter's Kerberos login and logs the client in as one fixed role.
package dratalix.stubs;

import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.IAuthenticator;
import org.apache.cassandra.auth.IResource;
import org.apache.cassandra.exceptions.AuthenticationException;

/**
 * Logs in once through the JAAS entry named by -Dkerberos.jaas.entry (default CassandraServer),
 * accepts GSSAPI for the service "cassandra@localhost", and maps every authenticated client to
 * the role given by -Dkerberos.role (default "cassandra", the role CassandraRoleManager creates).
 */
public class KerberosAuthenticator implements IAuthenticator
{
    private static Subject subject;

    /**
     * The JAAS login runs once per JVM and its Subject serves every negotiation; if the login
     * throws, the field stays null and the next response retries it.
     */
    private static synchronized Subject subject() throws LoginException
    {
        if (subject == null)
        {
            LoginContext login = new LoginContext(System.getProperty("kerberos.jaas.entry", "CassandraServer"));
            login.login();
            subject = login.getSubject();
        }
        return subject;
    }

    public boolean requireAuthentication()
    {
        return true;
    }

    public Set<? extends IResource> protectedResources()
    {
        return Collections.emptySet();
    }

    public void validateConfiguration()
    {
    }

    public void setup()
    {
    }

    public AuthenticatedUser legacyAuthenticate(Map<String, String> credentials)
    {
        throw new UnsupportedOperationException("Kerberos only");
    }

    public SaslNegotiator newSaslNegotiator(InetAddress clientAddress)
    {
        return new SaslNegotiator()
        {
            private SaslServer server;

            public byte[] evaluateResponse(byte[] response) throws AuthenticationException
            {
                try
                {
                    return Subject.doAs(subject(), (PrivilegedExceptionAction<byte[]>) () -> {
                        if (server == null)
                        {
                            server = Sasl.createSaslServer("GSSAPI", "cassandra", "localhost",
                                Collections.singletonMap(Sasl.QOP, "auth"), callbacks -> {
                                    for (Callback c : callbacks)
                                        if (c instanceof AuthorizeCallback)
                                        {
                                            AuthorizeCallback ac = (AuthorizeCallback) c;
                                            ac.setAuthorized(ac.getAuthenticationID() != null);
                                        }
                                });
                        }
                        return server.evaluateResponse(response);
                    });
                }
                catch (LoginException e)
                {
                    throw new AuthenticationException("Kerberos server login failed: " + e.getMessage());
                }
                catch (PrivilegedActionException e)
                {
                    throw new AuthenticationException("Kerberos authentication failed: " + e.getException().getMessage());
                }
            }

            public boolean isComplete()
            {
                return server != null && server.isComplete();
            }

            public AuthenticatedUser getAuthenticatedUser()
            {
                // Every client gets the role from -Dkerberos.role, default cassandra, whatever
                // principal GSSAPI authenticated; the authorize callback only requires a non-null
                // authentication ID.
                return new AuthenticatedUser(System.getProperty("kerberos.role", "cassandra"));
            }
        };
    }
}
