/*
 * Runs a Kerberos GSSAPI SASL exchange as the subject of a JAAS login. start must come first: it
 * splits the service principal name into protocol and host, logs in through the named JAAS
 * configuration, and creates the SASL client as that subject. evaluateChallenge and processToken
 * then pass server tokens to the client inside Subject.doAs, and dispose releases the client and
 * logs out. getUserName and getRealm read the first Kerberos principal of the logged-in subject,
 * and return null before start or after dispose.
 */
package dratalix.cassandrautil;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Kerberos (GSSAPI) SASL client that runs as the subject of a JAAS login.
 */
public class AuthClient
{
    private final String servicePrincipalName;

    private final String loginConfigName;

    private LoginContext loginContext;

    private Subject subject;

    private SaslClient saslClient;

    private String authorizationId;

    public AuthClient(String servicePrincipalName, String loginConfigName)
    {
        this.servicePrincipalName = servicePrincipalName;
        this.loginConfigName = loginConfigName;
    }

    public void start() throws AuthException
    {
        // "service/host@REALM" gives protocol "service" and server host "host".
        String name = servicePrincipalName == null ? "" : servicePrincipalName;
        // The realm is cut off first, so "svc/host1@R1" becomes "svc/host1" before the split at
        // the slash.
        int at = name.indexOf('@');
        if (at >= 0)
        {
            name = name.substring(0, at);
        }
        int slash = name.indexOf('/');
        // The slash needs text on both sides: "/host1" (slash at 0), "svc/" (slash last) and a
        // name with no slash (index -1) are all rejected.
        if (slash <= 0 || slash == name.length() - 1)
        {
            throw new AuthException("Invalid Kerberos service principal name: " + servicePrincipalName);
        }
        String protocol = name.substring(0, slash);
        String serverHost = name.substring(slash + 1);

        try
        {
            loginContext = new LoginContext(loginConfigName);
            loginContext.login();
            subject = loginContext.getSubject();
        }
        catch (LoginException e)
        {
            throw new AuthException("Kerberos login failed: " + e.getMessage(), e);
        }

        Map<String, String> props = new HashMap<String, String>();
        props.put(Sasl.QOP, "auth");
        CallbackHandler handler = callbacks -> { };

        try
        {
            // Creating the client inside Subject.doAs lets the GSSAPI mechanism find the Kerberos
            // credentials that the login placed in the subject.
            saslClient = Subject.doAs(subject, (PrivilegedExceptionAction<SaslClient>)() ->
                Sasl.createSaslClient(new String[] { "GSSAPI" }, null, protocol, serverHost, props, handler));
        }
        catch (PrivilegedActionException e)
        {
            throw new AuthException("Kerberos SASL setup failed: " + e.getException().getMessage(), e.getException());
        }
        // Sasl.createSaslClient returns null, not an exception, when no installed factory offers
        // the requested mechanism.
        if (saslClient == null)
        {
            throw new AuthException("Kerberos SASL setup failed: the GSSAPI mechanism is not available");
        }
    }

    public byte[] evaluateChallenge(byte[] challenge) throws AuthException
    {
        // A null challenge asks for the opening token: it is computed from an empty challenge if
        // the mechanism has an initial response, and is otherwise an empty array.
        if (challenge == null)
        {
            // The check runs here because saslClient is used before evaluate makes its own check.
            checkStarted();
            return saslClient.hasInitialResponse() ? evaluate(new byte[0]) : new byte[0];
        }
        return evaluate(challenge);
    }

    public String getUserName()
    {
        KerberosPrincipal principal = principal();
        if (principal == null)
        {
            return null;
        }
        String name = principal.getName();
        // The realm suffix is stripped, so "user1@R1" with realm "R1" gives "user1"; a name
        // without that suffix is returned whole.
        String suffix = "@" + principal.getRealm();
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    public String getRealm()
    {
        KerberosPrincipal principal = principal();
        return principal == null ? null : principal.getRealm();
    }

    public void setAuthorizationId(String id)
    {
        this.authorizationId = id;
    }

    public byte[] processToken(byte[] token, int length, int flags) throws AuthException
    {
        // Only the first length bytes of token are evaluated; a length larger than the array pads
        // the copy with zero bytes.
        return evaluate(Arrays.copyOf(token, length));
    }

    public void dispose() throws AuthException
    {
        // A failure does not stop the steps that follow, so logout still happens. The first
        // failure is thrown at the end, after every field has been cleared.
        AuthException failure = null;

        if (saslClient != null)
        {
            try
            {
                saslClient.dispose();
            }
            catch (SaslException e)
            {
                failure = new AuthException("Kerberos SASL dispose failed: " + e.getMessage(), e);
            }
            // The field is cleared even when dispose failed, so a second dispose call does not
            // repeat it.
            saslClient = null;
        }
        // Logout runs only when start got past login, since subject is set only after a successful
        // login.
        if (loginContext != null && subject != null)
        {
            try
            {
                loginContext.logout();
            }
            catch (LoginException e)
            {
                if (failure == null)
                {
                    failure = new AuthException("Kerberos logout failed: " + e.getMessage(), e);
                }
            }
        }
        loginContext = null;
        subject = null;

        if (failure != null)
        {
            throw failure;
        }
    }

    private byte[] evaluate(byte[] challenge) throws AuthException
    {
        checkStarted();
        try
        {
            // The challenge is evaluated as the subject so the mechanism can use its credentials;
            // a null response becomes an empty array.
            byte[] response = Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>)() ->
                saslClient.evaluateChallenge(challenge));
            return response == null ? new byte[0] : response;
        }
        catch (PrivilegedActionException e)
        {
            // doAs wraps the checked exception, so the SaslException inside it supplies both the
            // message and the cause.
            throw new AuthException("Kerberos authentication failed: " + e.getException().getMessage(), e.getException());
        }
    }

    private void checkStarted() throws AuthException
    {
        if (saslClient == null)
        {
            throw new AuthException("Kerberos authentication has not been started");
        }
    }

    private KerberosPrincipal principal()
    {
        if (subject == null)
        {
            return null;
        }
        Set<KerberosPrincipal> principals = subject.getPrincipals(KerberosPrincipal.class);
        // If the subject holds several Kerberos principals, the first one the set's iterator
        // returns is used.
        return principals.isEmpty() ? null : principals.iterator().next();
    }
}
