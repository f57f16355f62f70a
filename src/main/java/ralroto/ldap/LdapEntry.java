package ralroto.ldap;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import ralroto.security.SecurityProviderException;
import ralroto.util.Base64;
import ralroto.util.SID;

/**
 * An LDAP entry seen as a Map of attribute name to value. Values are converted as the provider's
 * ldap.attributes.definitions say: a single-valued attribute gives one value, any other a List.
 * The entry's distinguishedName is always among the values. setProperty and put change only this
 * copy; create, update and delete write it to the directory.
 */
public class LdapEntry extends AbstractMap {

  // milliseconds from 1601-01-01 to 1970-01-01, the two epochs of the TIME conversions
  static final long TIME1601_OFFSET = 11644473600000L;
  static final DateTimeFormatter GENERALIZED_TIME =
        DateTimeFormatter.ofPattern( "yyyyMMddHHmmss" );

  LdapSecurityProvider provider;
  String distinguishedName;
  Attributes _attrs;
  String dateFormat;
  // attributes changed through put or remove since the last create or update
  Set<String> modified = new HashSet<String>();

  LdapEntry( LdapSecurityProvider provider, String distinguishedName, Attributes attrs )
    throws SecurityProviderException {
    this.provider = provider;
    this.distinguishedName = distinguishedName;
    this._attrs = attrs;
  }

  // read on use: an imported account gets its provider's properties after it is made
  LdapAttrDef getAttrDef( String id ) {
    LdapAttrDef def = null;
    try {
      def = (LdapAttrDef)((Map)provider.getProperty( "ldap.attributes.definitions",
            LdapSecurityProvider.DEFAULT_ATTRIBUTE_DEFINITIONS )).get( id );
      dateFormat = (String)provider.getProperty( "ldap.attributes.date.format" );
    } catch ( SecurityProviderException spe ) {
      throw new IllegalStateException( spe );
    }
    return def == null ? LdapAttrDef.DEFAULT : def;
  }

  boolean isDn( Object key ) {
    return "distinguishedName".equalsIgnoreCase( (String)key )
          && _attrs.get( "distinguishedName" ) == null;
  }

  @Override
  public boolean containsKey( Object key ) {
    return key instanceof String && ( isDn( key ) || _attrs.get( (String)key ) != null );
  }

  @Override
  public Object get( Object key ) {
    if ( !containsKey( key ) ) return null;
    Attribute attr = _attrs.get( (String)key );
    return attr == null ? distinguishedName : get( key, getAttrDef( attr.getID() ) );
  }

  /**
   * The value of an attribute converted with the given definition instead of the provider's.
   */
  public Object get( Object key, LdapAttrDef def ) {
    if ( isDn( key ) ) return distinguishedName;
    Attribute attr = _attrs.get( (String)key );
    if ( attr == null ) return null;
    try {
      if ( ( def.flags & LdapAttrDef.FLAG_SINGLE_VALUED ) != 0 ) {
        return attr.size() == 0 ? null : fromLdap( attr.get( 0 ), def.conv );
      }
      List ret = new ArrayList();
      for ( int ii=0; ii<attr.size(); ii++ ) {
        ret.add( fromLdap( attr.get( ii ), def.conv ) );
      }
      return ret;
    } catch ( Exception e ) {
      throw new IllegalArgumentException( "Failed to convert attribute: " + key, e );
    }
  }

  @Override
  public Set entrySet() {
    TreeMap map = new TreeMap( String.CASE_INSENSITIVE_ORDER );
    map.put( "distinguishedName", distinguishedName );
    for ( Iterator iter = keys().iterator(); iter.hasNext(); ) {
      Object key = iter.next();
      map.put( key, get( key ) );
    }
    return map.entrySet();
  }

  List keys() {
    List ret = new ArrayList();
    try {
      for ( NamingEnumeration ids = _attrs.getIDs(); ids.hasMore(); ) {
        ret.add( ids.next() );
      }
    } catch ( NamingException ne ) {
      throw new IllegalStateException( ne );
    }
    return ret;
  }

  /**
   * Sets an attribute of this copy of the entry; a List gives several values. Values are
   * converted back to their LDAP form by the attribute's definition.
   */
  @Override
  public Object put( Object key, Object value ) {
    Object old = get( key );
    String id = (String)key;
    int conv = getAttrDef( id ).conv;
    Attribute attr = new BasicAttribute( id );
    if ( value instanceof List ) {
      for ( Iterator iter = ((List)value).iterator(); iter.hasNext(); ) {
        attr.add( toLdap( iter.next(), conv ) );
      }
    } else if ( value != null ) {
      attr.add( toLdap( value, conv ) );
    }
    _attrs.put( attr );
    modified.add( id );
    return old;
  }

  @Override
  public Object remove( Object key ) {
    Object old = get( key );
    _attrs.remove( (String)key );
    modified.add( (String)key );
    return old;
  }

  Object fromLdap( Object value, int conv ) throws Exception {
    byte[] bytes = value instanceof byte[] ? (byte[])value : null;
    String str = bytes != null ? new String( bytes, StandardCharsets.UTF_8 ) : value.toString();
    switch ( conv ) {
      case LdapAttrDef.CONV_INT32_X_STRING:
        return Integer.valueOf( str );
      case LdapAttrDef.CONV_STRING_X_BINARY:
        return str;
      case LdapAttrDef.CONV_BASE64_X_BINARY:
        return bytes != null ? Base64.encode( bytes ) : value;
      case LdapAttrDef.CONV_SID_X_BINARY:
        return bytes != null ? new SID( bytes, 0 ) : value;
      case LdapAttrDef.CONV_HEXSTRING_X_BINARY:
        return bytes != null ? HexFormat.of().formatHex( bytes ) : value;
      case LdapAttrDef.CONV_TIME1970M_X_TIMEUTC:
        return parseTimeUtc( str );
      case LdapAttrDef.CONV_TIME1970M_X_TIME1601:
        return Long.parseLong( str ) / 10000L - TIME1601_OFFSET;
      case LdapAttrDef.CONV_DATESTR_X_TIMEUTC:
        return new SimpleDateFormat( dateFormat ).format( parseTimeUtc( str ) );
      case LdapAttrDef.CONV_DATESTR_X_TIME1601:
        // 0 and the largest value both mean "never" (e.g. accountExpires)
        long t = Long.parseLong( str );
        if ( t == 0L || t == Long.MAX_VALUE ) return LdapAccount.EXPIRES_NEVER;
        return new SimpleDateFormat( dateFormat ).format( t / 10000L - TIME1601_OFFSET );
    }
    return value;
  }

  Object toLdap( Object value, int conv ) {
    if ( value instanceof byte[] ) return value;
    String str = value.toString();
    try {
      switch ( conv ) {
        case LdapAttrDef.CONV_STRING_X_BINARY:
          return str.getBytes( StandardCharsets.UTF_8 );
        case LdapAttrDef.CONV_BASE64_X_BINARY:
          return Base64.decode( str );
        case LdapAttrDef.CONV_SID_X_BINARY:
          return (value instanceof SID ? (SID)value : new SID( str )).toByteArray();
        case LdapAttrDef.CONV_HEXSTRING_X_BINARY:
          return HexFormat.of().parseHex( str );
        case LdapAttrDef.CONV_TIME1970M_X_TIMEUTC:
          return formatTimeUtc( ((Number)value).longValue() );
        case LdapAttrDef.CONV_TIME1970M_X_TIME1601:
          return String.valueOf( ( ((Number)value).longValue() + TIME1601_OFFSET ) * 10000L );
        case LdapAttrDef.CONV_DATESTR_X_TIMEUTC:
          return formatTimeUtc( new SimpleDateFormat( dateFormat ).parse( str ).getTime() );
        case LdapAttrDef.CONV_DATESTR_X_TIME1601:
          if ( str.equals( LdapAccount.EXPIRES_NEVER ) ) return String.valueOf( Long.MAX_VALUE );
          long t = new SimpleDateFormat( dateFormat ).parse( str ).getTime();
          return String.valueOf( ( t + TIME1601_OFFSET ) * 10000L );
      }
    } catch ( Exception e ) {
      throw new IllegalArgumentException( "Failed to convert value: " + str, e );
    }
    return str;
  }

  // GeneralizedTime as servers send it, e.g. "20240102030405.0Z", to milliseconds since 1970
  static long parseTimeUtc( String str ) {
    return LocalDateTime.parse( str.substring( 0, 14 ), GENERALIZED_TIME )
          .toInstant( ZoneOffset.UTC ).toEpochMilli();
  }

  static String formatTimeUtc( long millis ) {
    return GENERALIZED_TIME.format( Instant.ofEpochMilli( millis ).atOffset( ZoneOffset.UTC ) )
          + ".0Z";
  }

  /**
   * An attribute of the entry; one the entry does not hold is read from the directory first.
   */
  public Object getProperty( String name, Object def )
    throws SecurityProviderException {
    if ( !containsKey( name ) && distinguishedName != null ) {
      try {
        Attribute attr = provider.getLdapContext().getAttributes(
              distinguishedName, new String[]{ name } ).get( name );
        if ( attr != null ) _attrs.put( attr );
      } catch ( NamingException ne ) {
        throw new LdapException( "Failed to retrieve " + name + ": " + distinguishedName, ne );
      }
    }
    return containsKey( name ) ? get( name ) : def;
  }

  public Object getProperty( String name ) throws SecurityProviderException {
    Object ret = getProperty( name, this );
    if ( ret == this ) {
      throw new SecurityProviderException( 0, "Property not found: " + name );
    }
    return ret;
  }

  public void setProperty( String name, Object value ) throws SecurityProviderException {
    try {
      put( name, value );
    } catch ( IllegalArgumentException iae ) {
      throw new SecurityProviderException( 0, iae.getMessage(), iae );
    }
  }

  // the named attributes, or all of them when names is null or empty
  Attributes select( String[] names ) {
    if ( names == null || names.length == 0 ) return _attrs;
    Attributes ret = new BasicAttributes( true );
    for ( int ii=0; ii<names.length; ii++ ) {
      Attribute attr = _attrs.get( names[ii] );
      ret.put( attr != null ? attr : new BasicAttribute( names[ii] ) );
    }
    return ret;
  }

  /**
   * Adds the entry to the directory with the named attributes (all when attrs is null).
   */
  public void create( String[] attrs ) throws SecurityProviderException {
    try {
      provider.getLdapContext().createSubcontext( distinguishedName, select( attrs ) ).close();
      modified.clear();
    } catch ( NamingException ne ) {
      throw new LdapException( "Failed to create entry: " + distinguishedName, ne );
    }
  }

  public void create() throws SecurityProviderException {
    create( null );
  }

  /**
   * Replaces the named attributes in the directory; one without values is removed.
   */
  public void update( String[] attrs ) throws SecurityProviderException {
    Attributes sel = select( attrs );
    ModificationItem[] mods = new ModificationItem[sel.size()];
    int mi = 0;
    for ( NamingEnumeration all = sel.getAll(); all.hasMoreElements(); ) {
      mods[mi++] = new ModificationItem( DirContext.REPLACE_ATTRIBUTE, (Attribute)all.nextElement() );
    }
    try {
      provider.getLdapContext().modifyAttributes( distinguishedName, mods );
      modified.clear();
    } catch ( NamingException ne ) {
      throw new LdapException( "Failed to update entry: " + distinguishedName, ne );
    }
  }

  /**
   * Writes the attributes changed since the entry was read, created or last updated.
   */
  public void update() throws SecurityProviderException {
    if ( modified.isEmpty() ) return;
    update( modified.toArray( new String[modified.size()] ) );
  }

  public void delete() throws SecurityProviderException {
    try {
      provider.getLdapContext().destroySubcontext( distinguishedName );
    } catch ( NamingException ne ) {
      throw new LdapException( "Failed to delete entry: " + distinguishedName, ne );
    }
  }

}
