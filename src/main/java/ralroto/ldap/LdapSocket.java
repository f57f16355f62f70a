/*
 * Opens a plain socket after resolving the host name through the program's own DNS code. The
 * constructor calls lookup, which finds the LdapSecurityProvider registered for the current thread
 * in LdapSecurityProvider.socketCreators. It then asks that provider's Dns instance for an A
 * record and converts the record's dotted address into four bytes. The InetAddress it builds keeps
 * the requested host name.
 */
package ralroto.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import ralroto.dns.Dns;
import ralroto.dns.DnsException;
import ralroto.util.LogStream;

/**
 * Socket whose host name is resolved with an A record lookup through the
 * DNS context of the LdapSecurityProvider registered for the current thread.
 */

class LdapSocket extends Socket
{
    private static void dotQuadToBytes(final String address,
        final byte [] bytes) throws DnsException
    {
        int alen = address.length();
        int istart = 0;
        int bi = 0;

        // Letting ci reach alen treats the end of the string like a final dot, so the same code
        // stores the last segment.
        for (int ci=0; ci<=alen; ci++)
        {
            if ((ci == alen) || (address.charAt(ci) == '.'))
            {
                // An empty segment, as in "10..1.2" or a trailing dot, throws, and so does a fifth
                // segment.
                if ((istart == ci) || (bi == 4))
                {
                    throw new DnsException(0,
                        "LdapSocket: Invalid dot quad IP address: " +
                        address);
                }

                // A non-numeric segment makes parseInt throw NumberFormatException rather than
                // DnsException. The cast keeps the low 8 bits, so 192 is stored as -64.
                bytes[bi++] = (byte)Integer.parseInt(
                    address.substring(istart, ci));

                istart = ci + 1;
            }
        }

        // Catches strings with fewer than four segments; "10.1.2", for example, ends with bi = 3.
        if (bi != 4)
        {
            throw new DnsException(0,
                "LdapSocket: Invalid dot quad IP address: " +
                address);
        }

        return;
    }

    private static InetAddress lookup(String host)
        throws UnknownHostException
    {
        LdapSecurityProvider provider;

        // The map is shared with other threads, so it is read under its own lock. A provider must
        // be registered for this thread before the socket is created.
        synchronized (LdapSecurityProvider.socketCreators)
        {
            provider = LdapSecurityProvider.socketCreators.get(
                       Thread.currentThread());
        }

        if (provider == null)
        {
            throw new UnknownHostException(
                "Failed to retreive DNS context");
        }

        try
        {
            Dns dns = Dns.getInstance(provider);
            Dns.DnsRecordA arecord = (Dns.DnsRecordA)
                    dns.getRecordByName(host, "A");

            if (LogStream.level >= 4)
            {
                provider.log.println("LdapSocket: " + arecord);
            }

            byte [] bytes = new byte[4];
            dotQuadToBytes(arecord.address, bytes);

            return InetAddress.getByAddress(host, bytes);
        }
        catch (DnsException de)
        {
            // DNS failures are rethrown as UnknownHostException with the DnsException attached as
            // the cause.
            UnknownHostException uhe =
                new UnknownHostException(host);
            uhe.initCause(de);
            throw uhe;
        }
    }

    LdapSocket(final String host, final int port)
        throws UnknownHostException, IOException
    {
        // lookup runs as the superclass constructor's argument, so a resolution failure surfaces
        // before any connection attempt.
        super(lookup(host), port);
    }

    /**
     * JNDI's connection socket factory (java.naming.ldap.factory.socket) for ldap URLs.
     */
    public static class Factory extends javax.net.SocketFactory
    {
        public static javax.net.SocketFactory getDefault()
        {
            return new Factory();
        }

        public Socket createSocket(String host, int port) throws IOException
        {
            return new LdapSocket(host, port);
        }

        public Socket createSocket(String host, int port, InetAddress la, int lp)
            throws IOException
        {
            return new Socket(host, port, la, lp);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            return new Socket(host, port);
        }

        public Socket createSocket(InetAddress host, int port, InetAddress la, int lp)
            throws IOException
        {
            return new Socket(host, port, la, lp);
        }
    }
}
