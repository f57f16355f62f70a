/*
 * Parses an LDAP URL in one left-to-right pass of a character state machine in the constructor,
 * filling the fields that the getters return. After the scheme and "//", the host runs to ':' or
 * '/' and an optional port runs to '/'. Then '?' separates the base, the comma-separated attribute
 * list, the scope and the filter, in that order. The attribute state is entered right after the
 * base and hands over to the scope state, which is why the state numbers do not follow URL order.
 * The getters add only defaults: "ldap" for a null scheme and 389 or 636 for a missing port.
 */
package ralroto.ldap;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * The LdapUrl class is similar in purpose to the <code>java.net.URL</code>
 * class to the extent that it is used to parse simple URL formats specific
 * to the LDAP protocol. This class cannot be used to resolve or fetch the
 * URL.
 * <p>
 * Generally, usage consists of the creation of a new instance and then
 * invoking the various get methods of the class to process it.
 * <p>
 * The format of an LDAP URL is roughly:
 * <blockquote><pre>
 *   ldap://host/base?attributes?scope?filter
 * </pre></blockquote>
 * A URL can specify an optional port by changing the form to:
 * <blockquote><pre>
 *   ldap://host:port/base?attributes?scope?filter
 * </pre></blockquote>
 */

public class LdapUrl
{
    /**
     * Set only after the whole string parses; toString returns it.
     */
    String urlstr   = null;
    /**
     * Null when the scheme is "ldap" in any letter case, in which case getScheme reports "ldap".
     */
    String scheme   = null;
    String host     = null;
    /**
     * Stays -1 unless a port segment parses, and getPort replaces any value not above 0 with the
     * scheme's default.
     */
    int    port     = -1;
    String base     = null;
    /**
     * Null unless at least one non-blank attribute name is given.
     */
    String [] attrs = null;
    /**
     * 0 means base, 1 one and 2 sub; the value stays 2 when the scope segment is empty or absent.
     */
    int    scope    = 2;
    /**
     * Null unless a non-blank filter segment is given.
     */
    String filter;

    /**
     * Constructor creates a new instance of an LdapUrl object for the
     * specified <code>urlstr</code> string. This constructor throws a
     * MalformedURLException if the urlstr is incorrectly defined,
     * otherwise the object is returned.
     */

    public LdapUrl(String urlstr) throws MalformedURLException
    {
        ArrayList attrList = null;
        int ii=0, si=0;
        char ch='x';

        int state = 0; // 0 = scheme
                       // 1 = after scheme + ':'
                       // 2 = after scheme + ":/"
                       // 3 = host
                       // 4 = port (after ':' in host:port)
                       // 5 = base
                       // 6 = scope
                       // 7 = filter
                       // 10 = attributes

        while (ch != 0)
        {
            // ch = 0 marks the end of the string. Each state treats it as the end of its segment,
            // and the loop stops once that character has been handled.
            ch = ii==urlstr.length() ? 0 : urlstr.charAt(ii);

            switch (state)
            {
            case 0: // the scheme
                {
                    // A string with no ':' never leaves the scheme state and is rejected here.
                    if (ch == 0)
                    {
                        throw new MalformedURLException();
                    }

                    if (ch == ':')
                    {
                        // Only a four-character "ldap" in any letter case leaves scheme null.
                        // Anything else, including "ldaps", is stored trimmed, and a blank scheme
                        // is rejected.
                        if ((ii != 4) || !urlstr.regionMatches(true, 0, "ldap", 0, 4))
                        {
                            scheme = urlstr.substring(0, ii).trim();

                            if (scheme.length() == 0)
                            {
                                throw new MalformedURLException("Invalid scheme");
                            }
                        }

                        state = 1;
                    }
                }
                break;
            case 1: // the first slash
            case 2: // the second slash
                {
                    // Both characters after ':' must be '/', and si ends up just past the second
                    // one, at the start of the host.
                    if (ch != '/')
                    {
                        throw new MalformedURLException();
                    }

                    si = ii + 1;
                    state++;
                }
                break;
            case 3: // the host
                {
                    if ((ch == 0) || (ch == ':') || (ch == '/'))
                    {
                        if (ii > si)
                        {
                            host = urlstr.substring(si, ii);
                        }

                        state = (ch == ':') ? 4 : 5;
                        si = ii + 1;
                    }
                }
                break;
            case 4: // the port
                {
                    // An empty port, as in "host:/", leaves port at -1, while a non-numeric port
                    // is rejected.
                    if ((ch == 0) || (ch == '/'))
                    {
                        if (ii > si)
                        {
                            // throws NFE, a sub class of Illegal Arg
                            try
                            {
                                port = Integer.parseInt(urlstr.substring(si, ii));
                            }
                            catch (NumberFormatException nfe)
                            {
                                throw new MalformedURLException("Invalid port");
                            }
                        }

                        state = 5;
                        si = ii + 1;
                    }
                }
                break;
            case 5:  // the base
            case 6: // the scope
            case 7: // the filter
                {
                    // '?' or the end closes the base, scope or filter segment. A blank segment
                    // leaves its field at the default.
                    if ((ch == 0) || (ch == '?'))
                    {
                        if (ii > si)
                        {
                            String tmp = urlstr.substring(si,ii).trim();

                            if (tmp.length() > 0)
                            {
                                if (state == 5)
                                {
                                    base = tmp;
                                }
                                else if (state == 6)
                                {
                                    // Scope names match in any letter case, and any other
                                    // non-blank value is rejected.
                                    if (tmp.equalsIgnoreCase("base"))
                                    {
                                        scope = 0;
                                    }
                                    else if (tmp.equalsIgnoreCase("one"))
                                    {
                                        scope = 1;
                                    }
                                    else if (tmp.equalsIgnoreCase("sub"))
                                    {
                                        scope = 2;
                                    }
                                    else
                                    {
                                        throw new MalformedURLException("Invalid scope");
                                    }
                                }
                                else
                                {
                                    filter = tmp;
                                }
                            }
                        }

                        if (state == 5)
                        {
                            // the attributes follow the base
                            state = 10;
                        }
                        else
                        {
                            // After the scope comes the filter. After the filter, state 8 is
                            // reached, so any further character, such as another '?', hits the
                            // default case and is rejected; a filter therefore cannot contain '?'.
                            state++;
                        }
                        si = ii + 1;
                    }
                }
                break;
            case 10: // the various attributes
                {
                    // Commas split attribute names, and '?' or the end closes the list. Blank
                    // names, as in "cn,,mail", are dropped.
                    if ((ch == ',') || (ch == 0) || (ch == '?'))
                    {
                        if (ii > si)
                        {
                            String tmp = urlstr.substring(si,ii).trim();

                            if (tmp.length() > 0)
                            {
                                if (attrList == null)
                                {
                                    attrList = new ArrayList();
                                }
                                attrList.add(tmp);
                            }
                        }

                        // Once the list closes, parsing continues with the scope; an all-blank
                        // list leaves attrs null.
                        if (ch != ',')
                        {
                            if (attrList != null)
                            {
                                attrs = (String[])attrList.toArray(new String[attrList.size()]);
                            }

                            state = 6; // skip state 5
                        }

                        si = ii + 1;
                    }
                }
                break;
            default:
                throw new MalformedURLException();
            }

            ii++;
        }

        // Reached only when no state threw, so a malformed string never produces an instance.
        this.urlstr = urlstr;
        return; /* success if we make it here */
    }

    /**
     * Returns the scheme of the URL, or "ldap" if the URL uses the ldap scheme.
     */

    public String getScheme()
    {
        return scheme != null ? scheme : "ldap";
    }

    /**
     * Returns the host name component of the LDAP URL.
     */

    public String getHost()
    {
        return host;
    }

    /**
     * Returns the port of this LDAP URL. If unspecified, then the
     * default port of this LDAP URL's scheme is returned.
     */

    public int getPort()
    {
        // An explicit port of 0 is treated the same as no port.
        if (port > 0)
        {
            return port;
        }

        // ldaps in any letter case selects 636. A null scheme, meaning ldap, or any other scheme
        // gets 389.
        if ((scheme != null) && scheme.equalsIgnoreCase("ldaps"))
        {
            return 636; // secure ldap port
        }

        return 389; // plain ldap port
    }

    /**
     * Returns the base portion of the LDAP URL. The base string is
     * all characters of the URL from the first '/' after the host[:port]
     * portion of the URL, to the first '?'.
     */

    public String getBase()
    {
        // The value is trimmed, or null when the base segment is empty or blank.
        return base;
    }

    /**
     * Returns an array of strings containing the various attributes
     * contained within the URL, or null if no attributes were found.
     */

    public String[] getAttributes()
    {
        return attrs;
    }

    /**
     * Returns the LDAP URL scope in integer form
     */

    public int getScope()
    {
        // 0 for base, 1 for one or 2 for sub, with 2 as the default.
        return scope;
    }

    /**
     * Returns the LDAP URL filter, or null if no filter was found.
     */

    public String getFilter()
    {
        return filter;
    }

    public String toString()
    {
        // Returns the string exactly as it was passed to the constructor.
        return urlstr;
    }
}
