/*
 * Command-line tool that runs one LDAP search through LdapSecurityProvider and prints every
 * returned entry. main scans the arguments twice: first for a property file and log level, so
 * logging is set before anything else, then for the other options, which become provider
 * properties. The resulting map feeds an instance whose run method builds the provider, rewrites
 * the value conversions of its attribute definitions, searches, prints each entry and disposes the
 * provider. With GSSAPI authentication, run executes through RunAs under a Kerberos login;
 * otherwise main calls it directly.
 */
package ralroto.ldap;

import java.io.FileInputStream;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ralroto.security.PasswordCredential;
import ralroto.security.RunAs;
import ralroto.util.LogStream;

/**
 * Class which can be used to perform a manual LDAP search query
 * for debugging security provider configurations.
 */

public class LdapSearch implements PrivilegedExceptionAction
{
    /**
     * Provider properties built by main, handed unchanged to the LdapSecurityProvider constructor.
     */
    Map props;

    LdapSearch(Map props)
    {
        this.props = props;
    }

    public Object run() throws Exception
    {
        LogStream.getInstance();

        LdapSecurityProvider lsp = new LdapSecurityProvider(props);

        // The finally block makes dispose run even when the remap or the search throws.
        try
        {
            // Remap the value conversions of the attribute definitions
            // (TIME1970M -> DATESTR).

            HashMap<String,LdapAttrDef> attrdefs = (HashMap) lsp.getProperty("ldap.attributes.definitions");
            // The definitions are changed in place through their conv field, and setProperty below
            // stores the same map back under the same key.
            Iterator<String> iter = attrdefs.keySet().iterator();

            while (iter.hasNext())
            {
                String key = iter.next();
                LdapAttrDef def = attrdefs.get(key);

                // Definitions with any other conv value are left as they are.
                if (def.conv == LdapAttrDef.CONV_TIME1970M_X_TIMEUTC)
                {
                    def.conv = LdapAttrDef.CONV_DATESTR_X_TIMEUTC;
                }
                else if (def.conv == LdapAttrDef.CONV_TIME1970M_X_TIME1601)
                {
                    def.conv = LdapAttrDef.CONV_DATESTR_X_TIME1601;
                }
            }

            lsp.setProperty("ldap.attributes.definitions", attrdefs);

            // At level 2 or above the queried server is reported on stderr, which keeps stdout for
            // results only.
            if (LogStream.level >= 2)
            {
                System.err.println("Querying server: " + lsp.getProperty("authority.dns.name"));
            }

            // Both arguments are null. The casts below require each result to be a Map of
            // attribute name to value.
            List results = lsp.search(null, null);
            Iterator eiter = results.iterator();

            while (eiter.hasNext())
            {
                Map e = (Map)eiter.next();

                // Prints the entry's distinguishedName as a header, or "null:" when it has none,
                // then every attribute indented by two spaces, including distinguishedName again.
                System.out.println(e.get("distinguishedName") + ":");

                Iterator aiter = e.entrySet().iterator();

                while (aiter.hasNext())
                {
                    Map.Entry entry = (Map.Entry)aiter.next();
                    System.out.println("  " + entry.getKey() + ": " + entry.getValue());
                }
            }
        }
        finally
        {
            lsp.dispose();
        }

        return null;
    }

    public static void main(String [] args) throws Exception
    {
        // With no arguments, main prints the usage text and exits with status 1.
        if (args.length < 1)
        {
            System.err.println("Usage: LdapSearch [-f <propfile>] [-v <level>] [-d ADS|RFC] [-x] [-t] [-a <authtype>] [-u <username> -p <password>] ldap://host/base?attrs?scope?filter");
            System.err.println("  -x  disable SASL integrity / confidentiality");
            System.err.println("  -t  use TLS confidentiality (requires -Djavax.net.ssl.trustStore)");
            System.exit(1);
        }

        int ai;
        Map props = new HashMap();
        String loglevel = null;
        String securityAuthentication = null;
        String username = null;
        String password = null;

        // The first pass handles only -f and -v; all other options wait for the second pass.
        for (ai=0; ai<args.length; ai++)
        {
            if (args[ai].equals("-f"))
            {
                ai++;
                // A property file replaces the whole map, so when -f is given more than once only
                // the last file's properties are kept.
                props = new Properties();
                FileInputStream fin = null;

                try
                {
                    fin = new FileInputStream(args[ai]);
                    ((Properties)props).load(fin);
                }
                finally
                {
                    if (fin != null) fin.close();
                }
            }
            else if (args[ai].equals("-v"))
            {
                ai++;
                loglevel = args[ai];
            }
        }

        // Log level precedence is -v, then the LOG_LEVEL environment variable, then log.level from
        // the property file, then 1. A non-numeric value makes parseInt throw.
        if (loglevel == null)
        {
            loglevel = System.getenv("LOG_LEVEL");
            if (loglevel == null)
            {
                loglevel = (String) props.get("log.level");
                if (loglevel == null)
                {
                    loglevel = "1";
                }
            }
        }

        LogStream.setLevel(Integer.parseInt(loglevel));

        // The second pass turns options into properties, overriding values read from the file. It
        // has no case for -f or -v, so those flags and their values reach the final branch; since
        // every such token overwrites bindstr, the URL must be the last argument.
        for (ai=0; ai<args.length; ai++)
        {
            String arg = args[ai].trim();

            if (arg.equals("-a"))
            {
                ai++;
                arg = args[ai].trim();
                props.put("java.naming.security.authentication", arg);
                securityAuthentication = arg;
            }
            else if(arg.equals("-d"))
            {
                ai++;
                arg = args[ai].trim();
                props.put("ldap.disposition", arg);
            }
            else if (arg.equals("-u"))
            {
                ai++;
                arg = args[ai].trim();
                props.put("service.acctname", arg);
                username = arg;
            }
            else if (arg.equals("-p"))
            {
                ai++;
                arg = args[ai].trim();
                props.put("service.password", arg);
                password = arg;
            }
            else if (arg.equals("-t"))
            {
                // -t and -x set the same key, so whichever comes later wins.
                props.put("flags.confidentiality", "true");
            }
            else if (arg.equals("-x"))
            {
                props.put("flags.confidentiality", "false");
            }
            else
            {
                // Any other token is taken as the LDAP URL.
                props.put("bindstr", arg);
            }
        }

        LdapSearch ls = new LdapSearch(props);

        // GSSAPI needs a Kerberos login. With both -u and -p a password credential is built;
        // otherwise the options ask the login module to use the ticket cache, and the credential
        // stays null.
        if ("GSSAPI".equals(securityAuthentication))
        {
            HashMap options = new HashMap();
            PasswordCredential passwordCredential = null;

            if (username != null && password != null)
            {
                 passwordCredential = new PasswordCredential(
                                              username, password.toCharArray());
            }
            else
            {
                options.put("useTicketCache", "true");
            }

            // The action runs inside RunAs with the Krb5LoginModule and these options; the result
            // is not used.
            RunAs.runAs(ls, passwordCredential,
                        "com.sun.security.auth.module.Krb5LoginModule",
                        options);
        }
        else
        {
            // Other authentication types run the search directly on this thread.
            ls.run();
        }
    }
}
