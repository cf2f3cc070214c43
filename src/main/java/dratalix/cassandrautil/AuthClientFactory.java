/*
 * Builds an AuthClient from a service principal and JAAS configuration name; start must still be
 * called.
 */
package dratalix.cassandrautil;

/**
 * Creates Kerberos authentication clients.
 */
public class AuthClientFactory
{
    public static AuthClient createClient(String servicePrincipalName, String loginConfigName)
        throws AuthException
    {
        return new AuthClient(servicePrincipalName, loginConfigName);
    }
}
