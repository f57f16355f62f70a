package ralroto.examples;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ralroto.io.ByteBuffer;
import ralroto.io.EncodingException;
import ralroto.security.Account;
import ralroto.security.PasswordCredential;
import ralroto.security.SecurityPrincipal;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.LogStream;

/**
 * A custom SecurityProvider for authenticating against a WordPress service.
 */


public class WordPressSecurityProvider extends SecurityProvider
{

    static final String DEFAULT_TABLE_PREFIX = "wp_";

    // Instance Variables

    Connection connection = null;
    WordPressAccount account = null;
    LogStream log = LogStream.getInstance();

    /**
     * Constructor
     *
     * The properties read by this SecurityProvider include:
     *
     *     bindstr = <value>
     *     jdbc.driver.classname = <value>
     *     table.prefix = <value>
     *     service.acctname = <value>
     *     service.password = <value>
     *     domain.dns.name = <value>
     *     domain.netbios.name = <value>
     *     account.canonicalForm = <value>
     *
     * @param properties Security provider config properties
     */

    public WordPressSecurityProvider( Map properties )
    {
        super( properties );
        if ( log.level >= 4 ) log.println( "WordPressSecurityProvider: " + properties.get( "bindstr" ) );
    }


    /**
     * Encodes an object
     *
     * @param bb ByteBuffer
     * @param obj Object to be encoded
     * @exception EncodingException
     * @see #decodeObject( ByteBuffer )
     */

    protected void encodeObject( ByteBuffer bb, Object obj ) throws EncodingException
    {
        if ( obj instanceof WordPressAccount )
        {
            WordPressAccount acct = (WordPressAccount) obj;
            // Type tag 30 marks a WordPressAccount; decodeObject must read the fields back in
            // exactly this order: tag, user_login, entry count, then key/value pairs.
            bb.encodeUint16le( 30 );
            try { encodeObject( bb, acct.getProperty( "user_login" ) ); } catch ( SecurityProviderException se ) { throw new EncodingException( "Failed to encode user_login", se ); }
            bb.encodeUint16le( acct.size() );
            Iterator iter = acct.keySet().iterator();
            while ( iter.hasNext() )
            {
                Object key = iter.next();
                Object val = acct.get( key );
                // A value that is the same object as its key is written as a marker so decoding
                // can restore it as the key itself instead of a second copy.
                if ( key == val ) val = SecurityProvider.DUPLICATE_REFERENCE;
                encodeObject( bb, key );
                encodeObject( bb, val );
            }
        }
        else if ( obj instanceof WordPressSecurityProvider )
        {
            // The provider is itself a HashMap of its properties; a clone is encoded so
            // "service.password" can be dropped without altering the live configuration.
            HashMap m = (HashMap) ( (HashMap) obj ).clone();
            m.remove( "service.password" );
            // Type tag 31 marks the provider's property map; it decodes to a plain HashMap, not a
            // provider.
            bb.encodeUint16le( 31 );
            // Counts are written as unsigned 16-bit values, so more than 65535 entries would not
            // round-trip.
            bb.encodeUint16le( m.size() );
            Iterator iter = m.keySet().iterator();
            while ( iter.hasNext() )
            {
                Object key = iter.next();
                Object val = m.get( key );
                if ( key == val ) val = SecurityProvider.DUPLICATE_REFERENCE;
                encodeObject( bb, key );
                encodeObject( bb, val );
            }
        }
        else
        {
            super.encodeObject( bb, obj );
        }
    }


    /**
     * Decodes an object
     *
     * @param bb ByteBuffer
     * @returns Decoded object
     * @exception EncodingException
     * @see #encodeObject( ByteBuffer,Object )
     */

    protected Object decodeObject( ByteBuffer bb ) throws EncodingException
    {
        // The start index is kept so an unknown tag can be rewound and handed to the superclass,
        // which reads the tag itself.
        int start = bb.getIndex();
        int type = bb.decodeUint16le();
        if ( type == 30 )
        {
            String user_login = (String) decodeObject( bb );
            WordPressAccount acct;
            try { acct = new WordPressAccount( this, user_login ); } catch ( SecurityProviderException se ) { throw new EncodingException( "Failed to decode WordPressAccount", se ); }
            int len = bb.decodeUint16le();
            for ( int i=0; i < len; i++ )
            {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                // Reverses the duplicate-reference marker written by encodeObject, making the
                // value the key object again.
                if ( val == SecurityProvider.DUPLICATE_REFERENCE ) val = key;
                acct.put( key, val );
            }
            return acct;
        }
        else if ( type == 31 )
        {
            int len = bb.decodeUint16le();
            HashMap m = new HashMap();
            for ( int i=0; i < len; i++ )
            {
                Object key = decodeObject( bb );
                Object val = decodeObject( bb );
                if ( val == SecurityProvider.DUPLICATE_REFERENCE ) val = key;
                m.put( key, val );
            }
            return m;
        }
        else
        {
            bb.setIndex( start );
            return super.decodeObject( bb );
        }
    }


    /**
     * Transfers state from this SecurityProvider to another thread
     *
     * This method returns an encoding of the identity name, the account
     * and the provider properties (without "service.password").
     *
     * @returns Byte array
     * @exception SecurityProviderException
     * @see #importState( Object )
     */

    public Object exportState() throws SecurityProviderException
    {
        try
        {
            ByteBuffer bb = new ByteBuffer();
            // The order identity, account, provider must match the reads in importState.
            encodeObject( bb, identity );
            encodeObject( bb, account );
            encodeObject( bb, this );
            return bb.getBuffer();
        }
        catch ( EncodingException ee )
        {
            throw new SecurityProviderException( 0, "Failed to export state", ee );
        }
    }


    /**
     * Transfers state from another thread to this SecurityProvider
     *
     * This method accepts an encoding previously generated by a call
     * to exportState().
     *
     * @param ostate Object previously returned from previous call to exportState()
     * @exception SecurityProviderException
     * @see #exportState
     */

    public void importState( Object ostate ) throws SecurityProviderException
    {
        // Only a non-empty byte array from exportState is accepted; any other object type fails
        // with a ClassCastException.
        if ( ostate == null || ((byte[])ostate).length <= 0 )
        {
            throw new SecurityProviderException( 0, "Failed to import state" );
        }
        try
        {
            byte[] bytes = (byte[]) ostate;
            ByteBuffer bb = new ByteBuffer( bytes, 0, bytes.length );
            identity = (String) decodeObject( bb );
            account = (WordPressAccount) decodeObject( bb );
            HashMap m = (HashMap) decodeObject( bb );
            // Imported properties are merged into the current ones; "service.password" was not
            // exported, so the local value is kept.
            this.putAll( m );
        }
        catch ( EncodingException ee )
        {
            throw new SecurityProviderException( 0, "Failed to import state", ee );
        }
    }


    // Utility Methods

    /**
     * Gets and returns the value of a property
     *
     * @param name Property name
     * @param def The default value to return if the property is not found
     * @returns The property value, or def if the property is not found
     * @throws SecurityProviderException
     */

    public Object getProperty( String name, Object def ) throws SecurityProviderException
    {
        Object ret = super.getProperty( name, SecurityProvider.NO_PROPERTY );
        // "table.prefix" is the only property with a built-in default, "wp_", used when it is not
        // configured.
        if ( ret == SecurityProvider.NO_PROPERTY && name.equals( "table.prefix" )) ret = DEFAULT_TABLE_PREFIX;
        if ( ret == SecurityProvider.NO_PROPERTY ) return def;
        return ret;
    }


    /**
     * Gets and returns the SQL connection
     *
     * @returns Connection
     * @throws SecurityProviderException
     */

    Connection getSqlConnection() throws SecurityProviderException
    {
        // The connection is opened lazily once and reused until dispose() closes it.
        if ( connection == null )
        {
            if ( log.level >= 4 ) log.println( "WordPressSecurityProvider: getSqlConnection: " + this );
            String bindstr = (String) getProperty( "bindstr" );
            String acctname = (String) getProperty( "service.acctname" );
            String password = (String) getProperty( "service.password" );
            String driver = (String) getProperty( "jdbc.driver.classname", SecurityProvider.NO_PROPERTY );
            // The driver class is loaded only when "jdbc.driver.classname" is set; otherwise
            // DriverManager must find a driver for bindstr by itself.
            if ( driver != SecurityProvider.NO_PROPERTY )
            {
                try { Class.forName( driver ); } catch ( ClassNotFoundException cnfe ) { throw new SecurityProviderException( 0, "Failed to load JDBC driver", cnfe ); }
            }
            try { connection = DriverManager.getConnection( bindstr, acctname, password ); } catch ( SQLException se ) { throw new SecurityProviderException( 0, "Failed to create SQL connection", se ); }
        }
        return connection;
    }


    /**
     * Returns true if a specified name might be held by this SecurityProvider
     *
     * This method returns true if the specified name is null or matches any one of
     * the "domain.dns.name" or "domain.netbios.name" configuration properties.
     *
     * @param name String
     * @return boolean
     * @exception SecurityProviderException
     */

    boolean isPossibleAuthority( String name ) throws SecurityProviderException
    {
        // A name with no domain part is accepted by any provider; a set name matches either
        // configured domain name, ignoring case.
        if ( name == null ) return true;
        String dname = (String) getProperty( "domain.dns.name", null );
        String nname = (String) getProperty( "domain.netbios.name", null );
        if ( name.equalsIgnoreCase( dname )) return true;
        if ( name.equalsIgnoreCase( nname )) return true;
        return false;
    }


    // Action Methods

    /**
     * Gets and returns an Account object.
     *
     * If acctname is null, the name of the previously authenticated account is used;
     * if attrs is also null, that account itself is returned.
     *
     * @param acctname Account name
     * @param attrs Attribute list
     * @returns Account object
     * @exception SecurityProviderException
     */

    public Account getAccount( String acctname, String[] attrs ) throws SecurityProviderException
    {
        if ( acctname != null )
        {
            SecurityPrincipal p = new SecurityPrincipal( acctname );
            if ( !isPossibleAuthority( p.getDomain() )) throw new SecurityProviderException( SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND, "SecurityProvider is not an authority for domain: " + p.getDomain() );
            acctname = p.getUsername();
        }
        // With no name given, the previously authenticated account is used: returned directly when
        // no attributes are asked for, otherwise reloaded by its user_login.
        if ( account != null && acctname == null )
        {
            if ( attrs == null ) return account;
            acctname = (String) account.get( "user_login" );
        }
        if ( acctname == null ) throw new SecurityProviderException( 0, "The acctname parameter is required" );
        WordPressAccount acct = new WordPressAccount( this, acctname );
        acct.load( acctname, attrs );
        return acct;
    }


    /**
     * Encodes an array of 8-bit bytes into an array of 6-bit bytes, and then converts the result into a string of printable ASCII characters
     */

    String phpass_encode64( byte input[], int count )
    {
        // Each group of up to 3 input bytes becomes up to 4 characters from this 64-character
        // alphabet, least significant 6 bits first, so 16 bytes give 22 characters.
        char [] itoa64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        String output = "";
        int i = 0;
        while ( true )
        {
            int value = input[i++] & 0xff;
            output = output + itoa64[value & 0x3f];
            if ( i < count ) value |= ( input[i] & 0xff ) << 8;
            output = output + itoa64[(value >> 6) & 0x3f];
            // Stops after the second character when input runs out, so a final single byte yields
            // 2 characters and a final pair yields 3.
            if ( i++ >= count ) break;
            if ( i < count ) value |= ( input[i] & 0xff ) << 16;
            output = output + itoa64[(value >> 12) & 0x3f];
            if ( i++ >= count ) break;
            output = output + itoa64[(value >> 18) & 0x3f];
            if ( i >= count ) break;
        }
        return output;
    }


    /**
     * Hash a password using an iterative hash based on MD5
     */

    String phpass_crypt_private( String password, String setting ) throws SecurityProviderException
    {
        // Only "$P$" settings are handled; the character at index 3 is skipped and a fixed count
        // of 2^13 is used.
        if ( !setting.startsWith( "$P$" )) throw new SecurityProviderException( 0, "Password hash type is not supported" );
        try
        {
            // The salt is the 8 characters after the 4-character "$P$x" prefix, so the setting
            // must be at least 12 characters long.
            String salt = setting.substring( 4, 12 );
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            byte [] hash = salt.getBytes();
            byte [] pass = password.getBytes( "UTF-8" );
            // 2^13 + 1 = 8193 rounds: the first hashes salt+password, each later one hashes the
            // previous digest+password.
            int count = (int)Math.pow( 2, 13 ) + 1;
            while ( count-- > 0 )
            {
                md5.update( hash, 0, hash.length );
                md5.update( pass, 0, pass.length );
                hash = md5.digest();
                md5.reset();
            }
            // The result is the 12-character prefix plus 22 encoded characters, comparable
            // string-for-string with the stored hash.
            return setting.substring( 0, 12 ) + phpass_encode64( hash, 16 );
        }
        catch ( GeneralSecurityException gse )
        {
            throw new SecurityProviderException( 0, "Failed to compute password hash", gse );
        }
        catch ( UnsupportedEncodingException uee )
        {
            throw new SecurityProviderException( 0, "Failed to compute password hash", uee );
        }
    }


    /**
     * Returns the canonical account name for this user
     *
     * @param securityPrincipal Security principal
     * @param canonicalForm Canonical form
     * @returns String
     * @exception SecurityProviderException
     */

    String canonicalizeAccountName( SecurityPrincipal securityPrincipal, int canonicalForm ) throws SecurityProviderException
    {
        if ( canonicalForm == 0 )
        {
            return securityPrincipal.getName();
        }
        else if ( canonicalForm == 1 )
        {
            throw new SecurityProviderException( 0, "DN account name canonicalization not supported" );
        }
        else if ( canonicalForm == 2 )
        {
            return securityPrincipal.getUsername();
        }
        else if ( canonicalForm == 3 )
        {
            String dname = (String) getProperty( "domain.netbios.name" );
            return dname + '\\' + securityPrincipal.getUsername();
        }
        else if ( canonicalForm == 4 )
        {
            String dname = (String) getProperty( "domain.dns.name" );
            return securityPrincipal.getUsername() + '@' + dname;
        }
        throw new SecurityProviderException( 0, "Unsupported account name canonical form: " + canonicalForm );
    }


    /**
     * Authenticates a set of credentials presented to the SecurityProvider by the client.
     *
     * Only password credentials are supported. The password is hashed with the
     * setting stored in the account's "user_pass" attribute and compared to it.
     * On success the canonicalized account name is stored in "identity".
     *
     * @param credential PasswordCredential
     * @exception SecurityProviderException
     * @see #getAccount( String,String[] )
     * @see #dispose()
     */

    public void authenticate( Object credential ) throws SecurityProviderException
    {
        if ( credential instanceof PasswordCredential )
        {
            PasswordCredential cred = (PasswordCredential) credential;
            SecurityPrincipal p = cred.getSecurityPrincipal();
            String acctname = p.getName();
            String password = new String( cred.getPassword() );
            String [] attrs = new String [] { "user_login", "user_pass", "user_email", "display_name", "wp_capabilities" };
            WordPressAccount acct = (WordPressAccount) getAccount( acctname, attrs );
            // The stored hash is removed from the account so it is not kept in, or exported with,
            // the account data.
            String setting = (String) acct.remove( "user_pass" );
            // The stored hash doubles as the setting: rehashing the password with it must
            // reproduce the stored value exactly.
            if ( !setting.equals( phpass_crypt_private( password, setting ) )) throw new SecurityProviderException( SecurityProviderException.STATUS_INVALID_CREDENTIALS, "Invalid credentials: " + acctname );
            // "account.canonicalForm" defaults to 0, the name as presented.
            int canonicalForm = (int) getPropertyAsLong( "account.canonicalForm", 0L );
            identity = canonicalizeAccountName( p, canonicalForm );
            // The account is kept only once the password has been verified.
            account = acct;
            if ( log.level >= 4 ) log.println( "WordPressSecurityProvider: Authentication successful for " + identity );
        }
        else
        {
            throw new SecurityProviderException( 0, "Unsupported credential type" );
        }
    }


    /**
     * Disposes of this SecurityProvider
     *
     * Drops the account and closes the SQL connection, if any.
     *
     * @exception SecurityProviderException
     */

    public void dispose() throws SecurityProviderException
    {
        // The account is dropped before closing so it is cleared even when closing the connection
        // fails.
        account = null;
        if ( connection != null )
        {
            try
            {
                connection.close();
            }
            catch ( SQLException se )
            {
                throw new SecurityProviderException( 0, "Failed to close SQL connection", se );
            }
            finally
            {
                // The field is cleared even on failure so a later call opens a fresh connection.
                connection = null;
            }
        }
    }


}
