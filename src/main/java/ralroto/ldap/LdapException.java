/*
 * Defines the exception raised for LDAP failures, carrying a numeric result code alongside a
 * message. Each constructor turns the code into its constant name through getIdent, a binary
 * search over the sorted codes array, with idents as the matching name table, and puts that name
 * in front of the caller's text. A JNDI NamingException can be converted directly: parseJndiStatus
 * reads the code out of its message, and a code it cannot find is named as LDAP_OPERATIONS_ERROR.
 */
package ralroto.ldap;

import javax.naming.NamingException;

import ralroto.security.SecurityProviderException;
import ralroto.util.Hexdump;

/**
 * Class which represents an exception that occurred while communicating
 * with an LDAP server.
 * <p>
 * The {@link #getStatus()} method returns one of the following values:<br>
 *   <li>LDAP_SUCCESS = 0</li>
 *   <li>LDAP_OPERATIONS_ERROR = 1</li>
 *   <li>LDAP_PROTOCOL_ERROR = 2</li>
 *   <li>LDAP_TIMELIMIT_EXCEEDED = 3</li>
 *   <li>LDAP_SIZELIMIT_EXCEEDED = 4</li>
 *   <li>LDAP_COMPARE_FALSE = 5</li>
 *   <li>LDAP_COMPARE_TRUE = 6</li>
 *   <li>LDAP_AUTH_METHOD_NOT_SUPPORTED = 7</li>
 *   <li>LDAP_STRONG_AUTH_REQUIRED = 8</li>
 *   <li>LDAP_PARTIAL_RESULTS = 9</li>
 *   <li>LDAP_REFERRAL = 10</li>
 *   <li>LDAP_ADMINLIMIT_EXCEEDED = 11</li>
 *   <li>LDAP_UNAVAILABLE_CRITICAL_EXTENSION = 12</li>
 *   <li>LDAP_CONFIDENTIALITY_REQUIRED = 13</li>
 *   <li>LDAP_SASL_BIND_IN_PROGRESS = 14</li>
 *   <li>LDAP_NO_SUCH_ATTRIBUTE = 16</li>
 *   <li>LDAP_UNDEFINED_TYPE = 17</li>
 *   <li>LDAP_INAPPROPRIATE_MATCHING = 18</li>
 *   <li>LDAP_CONSTRAINT_VIOLATION = 19</li>
 *   <li>LDAP_TYPE_OR_VALUE_EXISTS = 20</li>
 *   <li>LDAP_INVALID_SYNTAX = 21</li>
 *   <li>LDAP_NO_SUCH_OBJECT = 32</li>
 *   <li>LDAP_ALIAS_PROBLEM = 33</li>
 *   <li>LDAP_INVALID_DN_SYNTAX = 34</li>
 *   <li>LDAP_IS_LEAF = 35</li>
 *   <li>LDAP_ALIAS_DEREF_PROBLEM = 36</li>
 *   <li>LDAP_PROXY_AUTHZ_FAILURE = 47</li>
 *   <li>LDAP_INAPPROPRIATE_AUTH = 48</li>
 *   <li>LDAP_INVALID_CREDENTIALS = 49</li>
 *   <li>LDAP_INSUFFICIENT_ACCESS = 50</li>
 *   <li>LDAP_BUSY = 51</li>
 *   <li>LDAP_UNAVAILABLE = 52</li>
 *   <li>LDAP_UNWILLING_TO_PERFORM = 53</li>
 *   <li>LDAP_LOOP_DETECT = 54</li>
 *   <li>LDAP_NAMING_VIOLATION = 64</li>
 *   <li>LDAP_OBJECT_CLASS_VIOLATION = 65</li>
 *   <li>LDAP_NOT_ALLOWED_ON_NONLEAF = 66</li>
 *   <li>LDAP_NOT_ALLOWED_ON_RDN = 67</li>
 *   <li>LDAP_ALREADY_EXISTS = 68</li>
 *   <li>LDAP_NO_OBJECT_CLASS_MODS = 69</li>
 *   <li>LDAP_RESULTS_TOO_LARGE = 70</li>
 *   <li>LDAP_AFFECTS_MULTIPLE_DSAS = 71</li>
 *   <li>LDAP_OTHER = 80</li>
 *   <li>LDAP_SERVER_DOWN = 81</li>
 *   <li>LDAP_LOCAL_ERROR = 82</li>
 *   <li>LDAP_ENCODING_ERROR = 83</li>
 *   <li>LDAP_DECODING_ERROR = 84</li>
 *   <li>LDAP_TIMEOUT = 85</li>
 *   <li>LDAP_AUTH_UNKNOWN = 86</li>
 *   <li>LDAP_FILTER_ERROR = 87</li>
 *   <li>LDAP_USER_CANCELLED = 88</li>
 *   <li>LDAP_PARAM_ERROR = 89</li>
 *   <li>LDAP_NO_MEMORY = 90</li>
 *   <li>LDAP_CONNECT_ERROR = 91</li>
 *   <li>LDAP_NOT_SUPPORTED = 92</li>
 *   <li>LDAP_CONTROL_NOT_FOUND = 93</li>
 *   <li>LDAP_NO_RESULTS_RETURNED = 94</li>
 *   <li>LDAP_MORE_RESULTS_TO_RETURN = 95</li>
 *   <li>LDAP_CLIENT_LOOP = 96</li>
 *   <li>LDAP_REFERRAL_LIMIT_EXCEEDED = 97</li>
 *   <li>LDAP_CUP_RESOURCES_EXHAUSTED = 113</li>
 *   <li>LDAP_CUP_SECURITY_VIOLATION = 114</li>
 *   <li>LDAP_CUP_INVALID_DATA = 115</li>
 *   <li>LDAP_CUP_UNSUPPORTED_SCHEME = 116</li>
 *   <li>LDAP_CUP_RELOAD_REQUIRED = 117</li>
 *   <li>LDAP_CANCELLED = 118</li>
 *   <li>LDAP_NO_SUCH_OPERATION = 119</li>
 *   <li>LDAP_TOO_LATE = 120</li>
 *   <li>LDAP_CANNOT_CANCEL = 121</li>
 *   <li>LDAP_ASSERTION_FAILED = 122</li>
 *   <li>LDAP_SYNC_REFRESH_REQUIRED = 4096</li>
 *   <li>LDAP_X_SYNC_REFRESH_REQUIRED = 16640</li>
 *   <li>LDAP_X_NO_OPERATION = 16654</li>
 *   <li>LDAP_X_ASSERTION_FAILED = 16655</li>
 *   <li>LDAP_X_NO_REFERRALS_FOUND = 16656</li>
 *   <li>LDAP_X_CANNOT_CHAIN = 16657</li>
 * </p>
 */

public class LdapException extends SecurityProviderException
{
    /**
     * Result codes. Each one must also appear in codes, kept in ascending order, with its own name
     * at the same index in idents.
     */
    public static final int LDAP_SUCCESS                    = 0;
    public static final int LDAP_OPERATIONS_ERROR           = 1;
    public static final int LDAP_PROTOCOL_ERROR             = 2;
    public static final int LDAP_TIMELIMIT_EXCEEDED         = 3;
    public static final int LDAP_SIZELIMIT_EXCEEDED         = 4;
    public static final int LDAP_COMPARE_FALSE              = 5;
    public static final int LDAP_COMPARE_TRUE               = 6;
    public static final int LDAP_AUTH_METHOD_NOT_SUPPORTED  = 7;
    public static final int LDAP_STRONG_AUTH_REQUIRED       = 8;
    public static final int LDAP_PARTIAL_RESULTS            = 9;
    public static final int LDAP_REFERRAL                   = 10;
    public static final int LDAP_ADMINLIMIT_EXCEEDED        = 11;
    public static final int LDAP_UNAVAILABLE_CRITICAL_EXTENSION = 12;
    public static final int LDAP_CONFIDENTIALITY_REQUIRED   = 13;
    public static final int LDAP_SASL_BIND_IN_PROGRESS      = 14;
    public static final int LDAP_NO_SUCH_ATTRIBUTE          = 16;
    public static final int LDAP_UNDEFINED_TYPE             = 17;
    public static final int LDAP_INAPPROPRIATE_MATCHING     = 18;
    public static final int LDAP_CONSTRAINT_VIOLATION       = 19;
    public static final int LDAP_TYPE_OR_VALUE_EXISTS       = 20;
    public static final int LDAP_INVALID_SYNTAX             = 21;
    public static final int LDAP_NO_SUCH_OBJECT             = 32;
    public static final int LDAP_ALIAS_PROBLEM              = 33;
    public static final int LDAP_INVALID_DN_SYNTAX          = 34;
    public static final int LDAP_IS_LEAF                    = 35; // Obsolete (not used in LDAPv3)
    public static final int LDAP_ALIAS_DEREF_PROBLEM        = 36;
    public static final int LDAP_PROXY_AUTHZ_FAILURE        = 47;
    public static final int LDAP_INAPPROPRIATE_AUTH         = 48;
    public static final int LDAP_INVALID_CREDENTIALS        = 49;
    public static final int LDAP_INSUFFICIENT_ACCESS        = 50;
    public static final int LDAP_BUSY                       = 51;
    public static final int LDAP_UNAVAILABLE                = 52;
    public static final int LDAP_UNWILLING_TO_PERFORM       = 53;
    public static final int LDAP_LOOP_DETECT                = 54;
    public static final int LDAP_NAMING_VIOLATION           = 64;
    public static final int LDAP_OBJECT_CLASS_VIOLATION     = 65;
    public static final int LDAP_NOT_ALLOWED_ON_NONLEAF     = 66;
    public static final int LDAP_NOT_ALLOWED_ON_RDN         = 67;
    public static final int LDAP_ALREADY_EXISTS             = 68;
    public static final int LDAP_NO_OBJECT_CLASS_MODS       = 69;
    public static final int LDAP_RESULTS_TOO_LARGE          = 70; // CLDAP
    public static final int LDAP_AFFECTS_MULTIPLE_DSAS      = 71;
    public static final int LDAP_OTHER                      = 80;
    // LDAP API errors
    public static final int LDAP_SERVER_DOWN                = 81;
    public static final int LDAP_LOCAL_ERROR                = 82;
    public static final int LDAP_ENCODING_ERROR             = 83;
    public static final int LDAP_DECODING_ERROR             = 84;
    public static final int LDAP_TIMEOUT                    = 85;
    public static final int LDAP_AUTH_UNKNOWN               = 86;
    public static final int LDAP_FILTER_ERROR               = 87;
    public static final int LDAP_USER_CANCELLED             = 88;
    public static final int LDAP_PARAM_ERROR                = 89;
    public static final int LDAP_NO_MEMORY                  = 90;
    public static final int LDAP_CONNECT_ERROR              = 91;
    public static final int LDAP_NOT_SUPPORTED              = 92;
    public static final int LDAP_CONTROL_NOT_FOUND          = 93;
    public static final int LDAP_NO_RESULTS_RETURNED        = 94;
    public static final int LDAP_MORE_RESULTS_TO_RETURN     = 95;
    public static final int LDAP_CLIENT_LOOP                = 96;
    public static final int LDAP_REFERRAL_LIMIT_EXCEEDED    = 97;
    // Cancel operation errors
    public static final int LDAP_CUP_RESOURCES_EXHAUSTED    = 113;
    public static final int LDAP_CUP_SECURITY_VIOLATION     = 114;
    public static final int LDAP_CUP_INVALID_DATA           = 115;
    public static final int LDAP_CUP_UNSUPPORTED_SCHEME     = 116;
    public static final int LDAP_CUP_RELOAD_REQUIRED        = 117;
    public static final int LDAP_CANCELLED                  = 118;
    public static final int LDAP_NO_SUCH_OPERATION          = 119;
    public static final int LDAP_TOO_LATE                   = 120;
    public static final int LDAP_CANNOT_CANCEL              = 121;
    public static final int LDAP_ASSERTION_FAILED           = 122;

    /**
     * The codes above 122 are not contiguous, but 4096 and the 0x41xx values still sort after
     * LDAP_ASSERTION_FAILED, so listing them last keeps codes ascending.
     */
    public static final int LDAP_SYNC_REFRESH_REQUIRED      = 4096;
    public static final int LDAP_X_SYNC_REFRESH_REQUIRED    = 0x4100;

    /**
     * These four are consecutive, 16654 through 16657, and are the largest values, so they must
     * stay at the end of codes.
     */
    public static final int LDAP_X_NO_OPERATION             = 0x410e; // RALROTO
    public static final int LDAP_X_ASSERTION_FAILED         = 0x410f; // RALROTO
    public static final int LDAP_X_NO_REFERRALS_FOUND		= 0x4110; // RALROTO
    public static final int LDAP_X_CANNOT_CHAIN             = 0x4111; // RALROTO

    /**
     * Lookup table for getIdent. It must stay sorted ascending because getIdent binary-searches
     * it, and the entry at index i must be the code named by idents[i]. A new code has to be
     * inserted at the same position in both arrays.
     */
    static final int [] codes = {
        LDAP_SUCCESS,
        LDAP_OPERATIONS_ERROR,
        LDAP_PROTOCOL_ERROR,
        LDAP_TIMELIMIT_EXCEEDED,
        LDAP_SIZELIMIT_EXCEEDED,
        LDAP_COMPARE_FALSE,
        LDAP_COMPARE_TRUE,
        LDAP_AUTH_METHOD_NOT_SUPPORTED,
        LDAP_STRONG_AUTH_REQUIRED,
        LDAP_PARTIAL_RESULTS,
        LDAP_REFERRAL,
        LDAP_ADMINLIMIT_EXCEEDED,
        LDAP_UNAVAILABLE_CRITICAL_EXTENSION,
        LDAP_CONFIDENTIALITY_REQUIRED,
        LDAP_SASL_BIND_IN_PROGRESS,
        LDAP_NO_SUCH_ATTRIBUTE,
        LDAP_UNDEFINED_TYPE,
        LDAP_INAPPROPRIATE_MATCHING,
        LDAP_CONSTRAINT_VIOLATION,
        LDAP_TYPE_OR_VALUE_EXISTS,
        LDAP_INVALID_SYNTAX,
        LDAP_NO_SUCH_OBJECT,
        LDAP_ALIAS_PROBLEM,
        LDAP_INVALID_DN_SYNTAX,
        LDAP_IS_LEAF,
        LDAP_ALIAS_DEREF_PROBLEM,
        LDAP_PROXY_AUTHZ_FAILURE,
        LDAP_INAPPROPRIATE_AUTH,
        LDAP_INVALID_CREDENTIALS,
        LDAP_INSUFFICIENT_ACCESS,
        LDAP_BUSY,
        LDAP_UNAVAILABLE,
        LDAP_UNWILLING_TO_PERFORM,
        LDAP_LOOP_DETECT,
        LDAP_NAMING_VIOLATION,
        LDAP_OBJECT_CLASS_VIOLATION,
        LDAP_NOT_ALLOWED_ON_NONLEAF,
        LDAP_NOT_ALLOWED_ON_RDN,
        LDAP_ALREADY_EXISTS,
        LDAP_NO_OBJECT_CLASS_MODS,
        LDAP_RESULTS_TOO_LARGE,
        LDAP_AFFECTS_MULTIPLE_DSAS,
        LDAP_OTHER,
        LDAP_SERVER_DOWN,
        LDAP_LOCAL_ERROR,
        LDAP_ENCODING_ERROR,
        LDAP_DECODING_ERROR,
        LDAP_TIMEOUT,
        LDAP_AUTH_UNKNOWN,
        LDAP_FILTER_ERROR,
        LDAP_USER_CANCELLED,
        LDAP_PARAM_ERROR,
        LDAP_NO_MEMORY,
        LDAP_CONNECT_ERROR,
        LDAP_NOT_SUPPORTED,
        LDAP_CONTROL_NOT_FOUND,
        LDAP_NO_RESULTS_RETURNED,
        LDAP_MORE_RESULTS_TO_RETURN,
        LDAP_CLIENT_LOOP,
        LDAP_REFERRAL_LIMIT_EXCEEDED,
        LDAP_CUP_RESOURCES_EXHAUSTED,
        LDAP_CUP_SECURITY_VIOLATION,
        LDAP_CUP_INVALID_DATA,
        LDAP_CUP_UNSUPPORTED_SCHEME,
        LDAP_CUP_RELOAD_REQUIRED,
        LDAP_CANCELLED,
        LDAP_NO_SUCH_OPERATION,
        LDAP_TOO_LATE,
        LDAP_CANNOT_CANCEL,
        LDAP_ASSERTION_FAILED,
        LDAP_SYNC_REFRESH_REQUIRED,
        LDAP_X_SYNC_REFRESH_REQUIRED,
        LDAP_X_NO_OPERATION,
        LDAP_X_ASSERTION_FAILED,
        LDAP_X_NO_REFERRALS_FOUND,
        LDAP_X_CANNOT_CHAIN
    };
    /**
     * Parallel to codes, with the same length and order. Each entry is the exact field name of its
     * constant, so the label getIdent returns matches the constant's name.
     */
    static final String [] idents = {
        "LDAP_SUCCESS",
        "LDAP_OPERATIONS_ERROR",
        "LDAP_PROTOCOL_ERROR",
        "LDAP_TIMELIMIT_EXCEEDED",
        "LDAP_SIZELIMIT_EXCEEDED",
        "LDAP_COMPARE_FALSE",
        "LDAP_COMPARE_TRUE",
        "LDAP_AUTH_METHOD_NOT_SUPPORTED",
        "LDAP_STRONG_AUTH_REQUIRED",
        "LDAP_PARTIAL_RESULTS",
        "LDAP_REFERRAL",
        "LDAP_ADMINLIMIT_EXCEEDED",
        "LDAP_UNAVAILABLE_CRITICAL_EXTENSION",
        "LDAP_CONFIDENTIALITY_REQUIRED",
        "LDAP_SASL_BIND_IN_PROGRESS",
        "LDAP_NO_SUCH_ATTRIBUTE",
        "LDAP_UNDEFINED_TYPE",
        "LDAP_INAPPROPRIATE_MATCHING",
        "LDAP_CONSTRAINT_VIOLATION",
        "LDAP_TYPE_OR_VALUE_EXISTS",
        "LDAP_INVALID_SYNTAX",
        "LDAP_NO_SUCH_OBJECT",
        "LDAP_ALIAS_PROBLEM",
        "LDAP_INVALID_DN_SYNTAX",
        "LDAP_IS_LEAF",
        "LDAP_ALIAS_DEREF_PROBLEM",
        "LDAP_PROXY_AUTHZ_FAILURE",
        "LDAP_INAPPROPRIATE_AUTH",
        "LDAP_INVALID_CREDENTIALS",
        "LDAP_INSUFFICIENT_ACCESS",
        "LDAP_BUSY",
        "LDAP_UNAVAILABLE",
        "LDAP_UNWILLING_TO_PERFORM",
        "LDAP_LOOP_DETECT",
        "LDAP_NAMING_VIOLATION",
        "LDAP_OBJECT_CLASS_VIOLATION",
        "LDAP_NOT_ALLOWED_ON_NONLEAF",
        "LDAP_NOT_ALLOWED_ON_RDN",
        "LDAP_ALREADY_EXISTS",
        "LDAP_NO_OBJECT_CLASS_MODS",
        "LDAP_RESULTS_TOO_LARGE",
        "LDAP_AFFECTS_MULTIPLE_DSAS",
        "LDAP_OTHER",
        "LDAP_SERVER_DOWN",
        "LDAP_LOCAL_ERROR",
        "LDAP_ENCODING_ERROR",
        "LDAP_DECODING_ERROR",
        "LDAP_TIMEOUT",
        "LDAP_AUTH_UNKNOWN",
        "LDAP_FILTER_ERROR",
        "LDAP_USER_CANCELLED",
        "LDAP_PARAM_ERROR",
        "LDAP_NO_MEMORY",
        "LDAP_CONNECT_ERROR",
        "LDAP_NOT_SUPPORTED",
        "LDAP_CONTROL_NOT_FOUND",
        "LDAP_NO_RESULTS_RETURNED",
        "LDAP_MORE_RESULTS_TO_RETURN",
        "LDAP_CLIENT_LOOP",
        "LDAP_REFERRAL_LIMIT_EXCEEDED",
        "LDAP_CUP_RESOURCES_EXHAUSTED",
        "LDAP_CUP_SECURITY_VIOLATION",
        "LDAP_CUP_INVALID_DATA",
        "LDAP_CUP_UNSUPPORTED_SCHEME",
        "LDAP_CUP_RELOAD_REQUIRED",
        "LDAP_CANCELLED",
        "LDAP_NO_SUCH_OPERATION",
        "LDAP_TOO_LATE",
        "LDAP_CANNOT_CANCEL",
        "LDAP_ASSERTION_FAILED",
        "LDAP_SYNC_REFRESH_REQUIRED",
        "LDAP_X_SYNC_REFRESH_REQUIRED",
        "LDAP_X_NO_OPERATION",
        "LDAP_X_ASSERTION_FAILED",
        "LDAP_X_NO_REFERRALS_FOUND",
        "LDAP_X_CANNOT_CHAIN"
    };

    /**
     * Extracts the numeric result code from a JNDI message of the form "[LDAP: error code N ...".
     * It returns -1 when the message is null, lacks that prefix, has nothing or no space after the
     * code, or the code does not parse.
     */
    static int parseJndiStatus(final String message)
    {
        // The prefix is 18 characters long, so the code always starts at index 18.
        if (message != null && message.startsWith("[LDAP: error code "))
        {
            // The code ends at the first space after it. Example: "[LDAP: error code 49 - Invalid
            // Credentials]" gives ei = 20, and substring(18, 20) is "49".
            int ei = message.indexOf(' ', 18);

            // ei == 18 means the code is empty, and ei == -1 means no space follows it; both fall
            // through to -1.
            if (ei > 18)
            {
                try
                {
                    // Any text that is not a plain decimal before the space, such as "49," in
                    // "code 49, ...", throws here and is swallowed, giving -1.
                    return Integer.parseInt(message.substring(18, ei), 10);
                }
                catch (NumberFormatException nfe)
                {
                    ; // no-op
                }
            }
        }

        // The constructors name a -1 result as LDAP_OPERATIONS_ERROR but keep -1 as the status.
        return -1;
    }

    /**
     * Maps a status to its constant name by binary search over codes. The search window is
     * codes[base] through codes[base + n - 1], and it shrinks on every probe.
     */
    static String getIdent(int status)
    {
        int n = codes.length;
        int base = 0;

        while (n > 0)
        {
            // Example for 49 over the 76 codes: the probes hit 68, 20, 50, 35 and 48, then find 49
            // at index 28 and return "LDAP_INVALID_CREDENTIALS".
            int pivot = n >>> 1;
            int code = codes[base + pivot];

            // The target is below the probe, so only the lower half is kept, without the probe
            // itself.
            if (status < code)
            {
                n = pivot;
            }
            else if (status > code)
            {
                // The target is above the probe, so base moves just past the probe and n shrinks
                // by the same amount. This keeps the window inside the array.
                pivot++;
                base += pivot;
                n -= pivot;
            }
            else
            {
                return idents[base + pivot];
            }
        }

        // Reached when the window empties, for example for 15, which no constant uses. Every
        // status still gets a printable label, built from "0x" and Hexdump.toHexString(status, 8).
        return "0x" + Hexdump.toHexString(status, 8);
    }

    /**
     * Builds the message from the status name, followed by ": " and the text when message is
     * non-null; for example, (49, "bind failed") gives "LDAP_INVALID_CREDENTIALS: bind failed". A
     * negative status is named LDAP_OPERATIONS_ERROR, yet the unchanged negative value is what the
     * superclass receives.
     */
    LdapException(final int status, final String message)
    {
        super(status, getIdent(status < 0 ? LDAP_OPERATIONS_ERROR : status) +
              (message == null ? "" : ": " + message));
    }

    /**
     * Uses the same message rules as the two-argument form and also hands cause to the superclass.
     */
    LdapException(final int status, final String message, final Exception cause)
    {
        super(status, getIdent(status < 0 ? LDAP_OPERATIONS_ERROR : status) +
              (message == null ? "" : ": " + message), cause);
    }

    /**
     * Takes the status from the JNDI exception's own message through parseJndiStatus, so an
     * unrecognised message gives status -1. cause must be non-null, because its getMessage is
     * called before anything else.
     */
    LdapException(final String message, final NamingException cause)
    {
        this(parseJndiStatus(cause.getMessage()), message, cause);
    }
}
