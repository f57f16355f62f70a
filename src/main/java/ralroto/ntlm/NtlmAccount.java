/*
 * Represents an account as a property map whose membership test resolves a group name to a SID
 * through the owning NtlmSecurityProvider and compares it with the stored tokenGroups keys and the
 * objectSid. Every create, update, delete and password operation throws SecurityProviderException,
 * so instances serve only for reading.
 */
package ralroto.ntlm;

import java.util.Map;

import ralroto.security.Account;
import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;
import ralroto.util.SID;

/**
 * Provides access to information about an NTLM account.
 */

public class NtlmAccount extends Properties implements Account {

    /**
     * Provider used by isMemberOf to translate names to SIDs; set once by the package-private
     * constructor.
     */
    NtlmSecurityProvider provider;

    NtlmAccount( NtlmSecurityProvider provider ) {
        this.provider = provider;
    }

    /**
     * Determines whether or not this account belongs to the specified group. The
     * group name is translated into a SID which is checked against the
     * <code>tokenGroups</code> property and the <code>objectSid</code> property
     * of this account.
     * 
     * @param  group  The name of the group.
     * @return        <code>true</code> if the account belongs to the group.
     */

    @Override
    public boolean isMemberOf( String group ) throws SecurityProviderException {
        // Whitespace is trimmed before the emptiness check, so a name of only spaces is rejected
        // like null or an empty string.
        if( group != null ) {
            group = group.trim();
        }
        if( group == null || group.length() == 0 ) {
            throw new SecurityProviderException( 0, "Name cannot be null or empty" );
        }
        String[] names = new String[]{ group };
        SID[] sids = new SID[ 1 ];
        // Translation fills the parallel sids array; an entry left null means the name did not
        // resolve, and the method then returns false instead of throwing.
        this.provider.translateNamesToSids( names, sids );
        if( sids[ 0 ] != null ) {
            // tokenGroups is read as a Map keyed by SID; only its keys are consulted, and a
            // missing property just skips this check.
            Map tokenGroups = (Map) get( "tokenGroups" );
            if( tokenGroups != null && tokenGroups.containsKey( sids[ 0 ] )) {
                return true;
            }
            SID objectSid = (SID) get( "objectSid" );
            // A name that resolves to the account's own objectSid also counts as membership.
            if( sids[ 0 ].equals( objectSid ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not implemented.
     */

    @Override
    public void create( String[] attrs ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void create() throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void update( String[] attrs ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void update() throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void delete() throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void setPassword( char[] password ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    @Override
    public void changePassword( char[] oldpassword, char[] newpassword ) throws SecurityProviderException {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

}
