/*
 * Describes a security provider account that is also a Map, so its attributes can be read like map
 * entries. Properties are read with an optional default and written one at a time. Group
 * membership is checked by group name. create and update take an optional array of attribute
 * names, and delete removes the account. Passwords are set outright or changed by giving the old
 * and the new value.
 */
package ralroto.security;

import java.util.Map;

/** A SecurityProvider account
 */
public interface Account extends Map {

    String[] ALL_ATTRS = new String[0];

    void setProperty(String name, Object value) throws SecurityProviderException;

    Object getProperty( String name, Object def ) throws SecurityProviderException;

    Object getProperty( String name ) throws SecurityProviderException;

    boolean isMemberOf( String gname ) throws SecurityProviderException;

    void create( String[] attrs ) throws SecurityProviderException;

    void create() throws SecurityProviderException;

    void update( String[] attrs ) throws SecurityProviderException;

    void update() throws SecurityProviderException;

    void delete() throws SecurityProviderException;
    
    void setPassword( char[] password ) throws SecurityProviderException;

    void changePassword( char[] oldPassword, char[] newPassword ) throws SecurityProviderException;

}
