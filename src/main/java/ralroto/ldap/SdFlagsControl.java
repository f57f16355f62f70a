/*
 * Builds the fixed five-byte control value from the flags and checks it before BasicControl
 * receives it together with the OID and criticality.
 */
package ralroto.ldap;

import java.io.IOException;

import javax.naming.ldap.BasicControl;

/**
 * LDAP request control that selects which components of a security
 * descriptor the server returns. The control value is a BER SEQUENCE
 * holding a single INTEGER made of the flags below.
 * <p>
 *   OWNER_SECURITY_INFORMATION = 0x0001
 *   GROUP_SECURITY_INFORMATION = 0x0002
 *   DACL_SECURITY_INFORMATION  = 0x0004
 *   SACL_SECURITY_INFORMATION  = 0x0008
 * </p>
 */

public final class SdFlagsControl extends BasicControl
{
    public static final int OWNER_SECURITY_INFORMATION = 0x0001;
    public static final int GROUP_SECURITY_INFORMATION = 0x0002;
    public static final int DACL_SECURITY_INFORMATION  = 0x0004;
    public static final int SACL_SECURITY_INFORMATION  = 0x0008;

    public static final String OID = "1.2.840.113556.1.4.801";

    private static byte[] encodedFlags(int flags) throws IOException
    {
        // Only the four flag bits are accepted, so 15 with all flags set is the largest valid
        // value, and 16 or more throws before anything is encoded.
        if (flags >= 16)
        {
            throw new IOException("Invalid flags value: " + flags);
        }

        // Example: OWNER, GROUP and DACL together give 7, which encodes as 30 03 02 01 07, a
        // SEQUENCE of length 3 holding an INTEGER of length 1 with value 7.
        return new byte[] { 0x30, 3, 2, 1, (byte)flags };
    }

    public SdFlagsControl(final int flags, final boolean criticality)
        throws IOException
    {
        super(OID, criticality, encodedFlags(flags));
    }
}
