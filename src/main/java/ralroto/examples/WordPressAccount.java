package ralroto.examples;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ralroto.security.Account;
import ralroto.security.Properties;
import ralroto.security.SecurityProviderException;
import ralroto.util.Php;

/**
 * Provides access to information about a WordPress user: the columns of its
 * users row and its usermeta values, e.g. "wp_capabilities".
 */

public class WordPressAccount extends Properties implements Account
{

    WordPressSecurityProvider provider;

    public WordPressAccount( WordPressSecurityProvider provider, String user_login ) throws SecurityProviderException
    {
        this.provider = provider;
        setProperty( "user_login", user_login );
    }


    /**
     * Loads the table.prefix + "users" row of acctname and its usermeta values.
     * Only the columns and meta keys named in attrs are kept; null or empty attrs
     * keep all of them. An unknown user fails with code 1.
     *
     * @param acctname The user_login
     * @param attrs Attribute list
     * @exception SecurityProviderException
     */

    void load( String acctname, String[] attrs ) throws SecurityProviderException
    {
        List names = attrs == null || attrs.length == 0 ? null : Arrays.asList( attrs );
        String prefix = (String) provider.getProperty( "table.prefix" );
        try
        {
            long id;
            try ( PreparedStatement ps = provider.getSqlConnection().prepareStatement( "SELECT * FROM " + prefix + "users WHERE user_login = ?" ))
            {
                ps.setString( 1, acctname );
                ResultSet rs = ps.executeQuery();
                if ( !rs.next() ) throw new SecurityProviderException( SecurityProviderException.STATUS_ACCOUNT_NOT_FOUND, "No such user: " + acctname );
                ResultSetMetaData md = rs.getMetaData();
                for ( int i = 1; i <= md.getColumnCount(); i++ )
                {
                    String col = md.getColumnLabel( i );
                    if ( names == null || names.contains( col )) put( col, rs.getString( i ));
                }
                id = rs.getLong( "ID" );
            }
            try ( PreparedStatement ps = provider.getSqlConnection().prepareStatement( "SELECT meta_key, meta_value FROM " + prefix + "usermeta WHERE user_id = ?" ))
            {
                ps.setLong( 1, id );
                ResultSet rs = ps.executeQuery();
                while ( rs.next() )
                {
                    String key = rs.getString( 1 );
                    if ( names == null || names.contains( key )) put( key, rs.getString( 2 ));
                }
            }
        }
        catch ( SQLException se )
        {
            throw new SecurityProviderException( 0, "Failed to load account: " + acctname, se );
        }
    }


    /**
     * Determines whether or not this account has the specified role: a key of the
     * PHP-serialized array in its "wp_capabilities" property.
     *
     * @param role The role name, e.g. "administrator"
     * @return true if the account has the role
     * @exception SecurityProviderException
     */

    public boolean isMemberOf( String role ) throws SecurityProviderException
    {
        String caps = (String) get( "wp_capabilities" );
        if ( caps == null ) return false;
        try
        {
            Object roles = Php.unserialize( caps );
            return roles instanceof Map && ((Map) roles).containsKey( role );
        }
        catch ( IOException ioe )
        {
            throw new SecurityProviderException( 0, "Failed to read wp_capabilities", ioe );
        }
    }

    /**
     * Not implemented.
     */

    public void create( String[] attrs ) throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void create() throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void update( String[] attrs ) throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void update() throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void delete() throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void setPassword( char[] password ) throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

    /**
     * Not implemented.
     */

    public void changePassword( char[] oldPassword, char[] newPassword ) throws SecurityProviderException
    {
        throw new SecurityProviderException( 0, "Not implemented" );
    }

}
