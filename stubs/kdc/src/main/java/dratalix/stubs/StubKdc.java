// Stand-in for tests: a local Kerberos KDC (Apache Kerby) with the principals, keytabs, krb5.conf
// and jaas.conf that the adapter's Kerberos login and the Kerberos Cassandra server use.
package dratalix.stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/** Usage: StubKdc WORK_DIR [PORT]; runs until killed, writes WORK_DIR/ready once serving. */
public class StubKdc
{
    public static void main(String[] args) throws Exception
    {
        File dir = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 60088;
        String realm = "EXAMPLE.COM";
        dir.mkdirs();
        File ready = new File(dir, "ready");
        File clientKeytab = new File(dir, "client.keytab");
        File serviceKeytab = new File(dir, "cassandra.keytab");
        // The ready file is deleted before startup and rewritten only after the principals,
        // keytabs, krb5.conf and jaas.conf exist, so a process polling for it never reads a stale
        // one from an earlier run.
        ready.delete();
        clientKeytab.delete();
        serviceKeytab.delete();

        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcRealm(realm);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();

        kdc.createAndExportPrincipals(clientKeytab, "adapter@" + realm);
        kdc.createAndExportPrincipals(serviceKeytab, "cassandra/localhost@" + realm, "cassandra/127.0.0.1@" + realm);

        Files.writeString(new File(dir, "krb5.conf").toPath(),
            "[libdefaults]\n"
            + "  default_realm = " + realm + "\n"
            + "  udp_preference_limit = 1\n"
            + "  dns_canonicalize_hostname = false\n"
            + "  rdns = false\n"
            + "  dns_lookup_kdc = false\n"
            + "  dns_lookup_realm = false\n"
            + "[realms]\n"
            + "  " + realm + " = {\n"
            + "    kdc = 127.0.0.1:" + port + "\n"
            + "  }\n");
        String client = "  com.sun.security.auth.module.Krb5LoginModule required\n"
            + "  useKeyTab=true keyTab=\"" + clientKeytab + "\" storeKey=true doNotPrompt=true refreshKrb5Config=true\n";
        Files.writeString(new File(dir, "jaas.conf").toPath(),
            "JDBC_DRIVER_01 {\n" + client + "  principal=\"adapter@" + realm + "\";\n};\n"
            + "UNKNOWN_PRINCIPAL {\n" + client + "  principal=\"nobody@" + realm + "\";\n};\n"
            + "CassandraServer {\n"
            + "  com.sun.security.auth.module.Krb5LoginModule required\n"
            + "  useKeyTab=true keyTab=\"" + serviceKeytab + "\" storeKey=true doNotPrompt=true isInitiator=false\n"
            + "  principal=\"cassandra/localhost@" + realm + "\";\n};\n");

        Files.writeString(ready.toPath(), "127.0.0.1:" + port + " " + realm + "\n");
        System.out.println("KDC ready on 127.0.0.1:" + port + " (tcp/udp), realm " + realm + ", files in " + dir);
        Thread.currentThread().join();
    }
}
