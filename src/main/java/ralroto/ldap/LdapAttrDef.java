/*
 * Describes how a directory attribute's values should be read. Each definition holds a TYPE_ code,
 * an OR of FLAG_ bits and a CONV_ code that names the value conversion. getDefaults builds a table
 * from attribute name to definition. The disposition string picks either an IETF-style set or a
 * much larger Microsoft-style set, and many names are bound to a few shared definition objects.
 * The table is an AttrDefMap, whose get returns the binary, base64-converted DEFAULT definition
 * for any name it lacks, so callers get a definition rather than null.
 */
package ralroto.ldap;

import java.util.HashMap;

import ralroto.util.Hexdump;

/**
 * The <code>LdapAttrDef</code> class provides instructions on how to interpret
 * an attribute.
 */
public class LdapAttrDef {
    // attribute types
    /**
     * Attribute is treated as a string.
     */
    public static final int TYPE_STRING = 1;
    /**
     * Attribute is treated as boolean.
     */
    public static final int TYPE_BOOLEAN = 2;
    /**
     * Attribute is treated as binary data.
     */
    public static final int TYPE_BINARY = 3;
    /**
     * Attribute is treated as a time value.
     */
    public static final int TYPE_TIME = 4;
    /**
     * Attribute is treated as a signed 32 bit value.
     */
    public static final int TYPE_INT32 = 5;
    /**
     * Attribute is treated as a signed 64 bit value.
     */
    public static final int TYPE_INT64 = 6;

    // flags
    /**
     * The attribute has no schema definition.
     */
    public static final int FLAG_UNDEFINED = 0x0002;
    /**
     * The attribute can have only one value in its value list.
     */	
    public static final int FLAG_SINGLE_VALUED = 0x0004;
    /**
     * The attribute is case sensitive.
     */
    public static final int FLAG_CASE_EXACT = 0x0008;
    /**
     * The attribute is a Distinguished Name.
     */
    public static final int FLAG_DN = 0x0010;
    /**
     * The value is protected.
     */
    public static final int FLAG_PROTECTED = 0x0020;
    /**
     * Attribute is constructed by the server.
     */
    public static final int FLAG_CONSTRUCTED = 0x0040;

    // value conversions
    /**
     * Convert to/from 32 bit signed integer and string.
     */
    public static final int CONV_INT32_X_STRING = 1;
    /**
     * Convert to/from string and binary.
     */
    public static final int CONV_STRING_X_BINARY = 2;
    /**
     * Convert to/from BASE64 and binary.
     */
    public static final int CONV_BASE64_X_BINARY = 3;
    /**
     * Convert to/from SID string and binary.
     */
    public static final int CONV_SID_X_BINARY = 4;
    /**
     * Convert Time 1970 to UTC string.
     */
    public static final int CONV_TIME1970M_X_TIMEUTC = 5;
    /**
     * Convert Time 1970 to Time 1601.
     */
    public static final int CONV_TIME1970M_X_TIME1601 = 6;
    /**
     * convert HEX string to/from binary.
     */
    public static final int CONV_HEXSTRING_X_BINARY = 7;
    /**
     * Convert date string to/from UTC.
     */
    public static final int CONV_DATESTR_X_TIMEUTC = 8;
    /**
     * Convert date string to/from Time 1601.
     */
    public static final int CONV_DATESTR_X_TIME1601 = 9;
    
    // returned for attributes that have no definition
    static final LdapAttrDef DEFAULT = new LdapAttrDef( TYPE_BINARY, 0, CONV_BASE64_X_BINARY );

    /**
     * Raw HashMap keyed by attribute name with LdapAttrDef values. Because getDefaults returns it
     * typed as HashMap, the get override still runs through that reference by ordinary virtual
     * dispatch. containsKey and iteration see only the names actually put.
     */
    static class AttrDefMap extends HashMap {
        /**
         * Starts with capacity 128. With HashMap's default load factor of 0.75, the table grows
         * once it holds more than 96 entries, which the Microsoft branch of getDefaults exceeds.
         */
        AttrDefMap() {
            super( 128 );
        }
        /**
         * Copies the mappings of the given map, so a caller can snapshot an existing table and
         * keep the DEFAULT fallback on lookups. The definition objects are shared with the source
         * map, not duplicated.
         */
        AttrDefMap( HashMap map ) {
            super( map );
        }
        /**
         * Narrows the return type to LdapAttrDef as a covariant override of HashMap.get(Object).
         * Lookup uses exact String equality, so "cn" is found while "CN" falls through to DEFAULT.
         * The cast means a value of another type stored through the raw put would throw
         * ClassCastException here.
         */
        public LdapAttrDef get( Object id ) {
            LdapAttrDef ret = (LdapAttrDef)super.get( id );
            // A name mapped explicitly to null is handled the same as a missing name.
            if( ret == null ) {
                // DEFAULT is one static instance with public fields. Every fallback from every map
                // shares it, so changing its fields changes the fallback everywhere.
                ret = DEFAULT;
            }
            return ret;
        }
        /**
         * Reports only the entry count; for the RFC table from getDefaults, which puts 18 distinct
         * names, this gives "{18 entries}".
         */
        public String toString() {
            return "{" + size() + " entries}";
        }
    }
    
    /**
     * Returns a map of the default attributes
     * and some of their characteristics. Attributes not
     * in the map are reported with a default binary definition.
     * 
     * @param disposition Disposion to expect from directory. A value
     * starting with &quot;RFC&quot; selects the disposition outlined
     * by the IETF; any other value selects Microsoft defaults.
     */
    public static HashMap getDefaults( String disposition ) {
        // A new map and new definition objects are built on every call, so callers may add or
        // replace entries without affecting other callers' tables. Within one table, a single
        // instance such as ssv backs many names, so mutating it through one name changes it for
        // all of them.
        HashMap ret = new AttrDefMap();
        
        // string/single valued
        LdapAttrDef ssv = new LdapAttrDef( TYPE_STRING, 
                LdapAttrDef.FLAG_SINGLE_VALUED, 0 );
        // time single valued
        LdapAttrDef tsv = new LdapAttrDef( TYPE_TIME, 
                LdapAttrDef.FLAG_SINGLE_VALUED, CONV_TIME1970M_X_TIMEUTC );
        // binary single valued
        LdapAttrDef bsv = new LdapAttrDef( TYPE_BINARY, 
                LdapAttrDef.FLAG_SINGLE_VALUED, CONV_BASE64_X_BINARY );
        // int single valued
        LdapAttrDef i32sv = new LdapAttrDef( TYPE_INT32, 
                LdapAttrDef.FLAG_SINGLE_VALUED, 0 );
        // string multi-valued
        LdapAttrDef s = new LdapAttrDef( TYPE_STRING, 0, 0 );
        
        // The test is null-guarded and case-sensitive. "RFC" or "RFC2307" selects the IETF set,
        // while null, "" or "rfc2307" all fall to the Microsoft set.
        if( disposition != null && disposition.startsWith("RFC") ) {
            ret.put( "cn", ssv );
            ret.put( "createTimestamp", tsv );
            ret.put( "dc", ssv );
            // Three distinct flag bits combine as 0x0004 | 0x0010 | 0x0020 = 0x0034, marking the
            // name single-valued, a DN and protected.
            ret.put( "distinguishedName", new LdapAttrDef( TYPE_STRING, 
                    LdapAttrDef.FLAG_SINGLE_VALUED | LdapAttrDef.FLAG_DN | LdapAttrDef.FLAG_PROTECTED, 0 ) );         
            // entryUUID reuses the single-valued binary definition, so its value is handled as
            // base64-converted binary rather than as a string.
            ret.put( "entryUUID", bsv );
            ret.put( "gidNumber", i32sv );
            ret.put( "givenName", ssv );
            ret.put( "homeDirectory", ssv );
            ret.put( "mail", ssv );
            ret.put( "modifyTimestamp", tsv );
            ret.put( "o", ssv );
            // objectClass and ou share the multi-valued string definition s. In this branch they
            // are the only entries without FLAG_SINGLE_VALUED.
            ret.put( "objectClass", s );
            ret.put( "ou", s);
            ret.put( "sn", ssv );
            ret.put( "title", ssv );
            ret.put( "uidNumber", i32sv );
            ret.put( "uid", ssv );
            // A separate instance with the same type, flags and conversion as bsv. Changing bsv's
            // fields would not reach userPassword.
            ret.put( "userPassword", new LdapAttrDef( TYPE_BINARY, 
                    LdapAttrDef.FLAG_SINGLE_VALUED, CONV_BASE64_X_BINARY ) );
        } else { // microsoft defaults
            // Differs from bsv only by lacking FLAG_SINGLE_VALUED, so binary attributes bound to
            // it may carry several values.
            LdapAttrDef binDef = new LdapAttrDef( TYPE_BINARY,
                    0, LdapAttrDef.CONV_BASE64_X_BINARY );
            // int64/single valued
            LdapAttrDef i64sv = new LdapAttrDef( TYPE_INT64, 
                    LdapAttrDef.FLAG_SINGLE_VALUED, 0 );
            // string single valued DN
            LdapAttrDef ssvd = new LdapAttrDef( TYPE_STRING, 
                    LdapAttrDef.FLAG_SINGLE_VALUED | LdapAttrDef.FLAG_DN,
                    0);
            // time 1601 single valued
            LdapAttrDef t64sv = new LdapAttrDef( TYPE_TIME, 
                    LdapAttrDef.FLAG_SINGLE_VALUED, LdapAttrDef.CONV_TIME1970M_X_TIME1601 );
            // string multi-valued DN
            LdapAttrDef sd = new LdapAttrDef( TYPE_STRING, LdapAttrDef.FLAG_DN,0 );
            // boolean single valued
            LdapAttrDef osv = new LdapAttrDef( TYPE_BOOLEAN, 
                    LdapAttrDef.FLAG_SINGLE_VALUED, 0 );
            
            // name only carries the key for the put on the same line. Keys match by exact
            // spelling, so variants such as dNSHostName and dnsHostName, or subSchemaSubEntry and
            // subschemaSubentry, each need their own entry to be found.
            String name;
            name = "aNR"; ret.put( name, ssv );
            // Time attributes bound to t64sv use CONV_TIME1970M_X_TIME1601. Those bound to tsv,
            // such as whenChanged or currentTime, use CONV_TIME1970M_X_TIMEUTC. Moving a name
            // between the two changes which conversion a caller applies.
            name = "accountExpires"; ret.put( name, t64sv );
            name = "adminCount"; ret.put( name, i32sv );
            name = "adminDescription"; ret.put( name, ssv );
            name = "adminDisplayName"; ret.put( name, ssv );
            name = "allowedAttributes"; ret.put( name, s );
            name = "allowedAttributesEffective"; ret.put( name, s );
            name = "allowedChildClasses"; ret.put( name, s );
            name = "allowedChildClassesEffective"; ret.put( name, s );
            name = "attributeID"; ret.put( name, ssv );
            name = "attributeSecurityGUID"; ret.put( name, bsv );
            name = "attributeSyntax"; ret.put( name, ssv );
            name = "attributeTypes"; ret.put( name, s );
            name = "auditingPolicy"; ret.put( name, bsv );
            name = "authoritativeDistinguishedName"; ret.put( name, ssvd );
            name = "badPasswordTime"; ret.put( name, t64sv );
            name = "badPwdCount"; ret.put( name, i32sv );
            name = "c"; ret.put( name, ssv );
            name = "canonicalName"; ret.put( name, s );
            name = "cn"; ret.put( name, ssv );
            name = "co"; ret.put( name, ssv );
            name = "codePage"; ret.put( name, i32sv );
            name = "comment"; ret.put( name, ssv );
            name = "company"; ret.put( name, ssv );
            name = "countryCode"; ret.put( name, i32sv );
            // Spelled with a capital S, unlike createTimestamp in the RFC branch. Because lookups
            // are exact, a createTimestamp value would get DEFAULT from this table.
            name = "createTimeStamp"; ret.put( name, tsv );
            name = "creationTime"; ret.put( name, t64sv );
            name = "dITContentRules"; ret.put( name, s );
            name = "dNSHostName"; ret.put( name, ssv );
            // Same type and conversion as tsv but without FLAG_SINGLE_VALUED, so several time
            // values are allowed.
            name = "dSCorePropagationData"; ret.put( name, 
                   new LdapAttrDef( TYPE_TIME, 0, CONV_TIME1970M_X_TIMEUTC )  );
            name = "dc"; ret.put( name, ssv );
            name = "department"; ret.put( name, ssv );
            name = "description"; ret.put( name, s );
            name = "directReports"; ret.put( name, sd );
            name = "displayName"; ret.put( name, ssv );
            // Built as its own instance with flags 0x0034, matching the RFC branch's definition
            // but sharing no object with it.
            name = "distinguishedName"; ret.put( name, 
                    new LdapAttrDef( TYPE_STRING, 
                            LdapAttrDef.FLAG_SINGLE_VALUED | 
                            LdapAttrDef.FLAG_DN |
                            LdapAttrDef.FLAG_PROTECTED, 0 ) );
            name = "dnsHostName"; ret.put( name, ssv );
            name = "entryTTL"; ret.put( name, i32sv );
            name = "extendedAttributeInfo"; ret.put( name, s );
            name = "extendedClassInfo"; ret.put( name, s );
            name = "extensionName"; ret.put( name, s );
            name = "fRSMemberReference"; ret.put( name, ssvd );
            name = "fRSRootPath"; ret.put( name, ssv );
            name = "fRSStagingPath"; ret.put( name, ssv );
            name = "fRSWorkingPath"; ret.put( name, ssv );
            name = "fSMORoleOwner"; ret.put( name, ssvd );
            name = "facsimileTelephoneNumber"; ret.put( name, ssv );
            name = "forceLogoff"; ret.put( name, t64sv );
            // A multi-valued boolean, unlike the shared single-valued osv.
            name = "fromEntry"; ret.put( name, new LdapAttrDef( TYPE_BOOLEAN, 0, 0 ) );
            name = "frsComputerReferenceBL"; ret.put( name, sd );
            name = "gPLink"; ret.put( name, ssv );
            name = "givenName"; ret.put( name, ssv );
            name = "groupType"; ret.put( name, i32sv );
            name = "homeDirectory"; ret.put( name, ssv );
            name = "homeDrive"; ret.put( name, ssv );
            name = "homePhone"; ret.put( name, ssv );
            name = "info"; ret.put( name, ssv );
            name = "initials"; ret.put( name, ssv );
            name = "instanceType"; ret.put( name, i32sv );
            name = "ipPhone"; ret.put( name, ssv );
            name = "isCriticalSystemObject"; ret.put( name, osv );
            name = "isMemberOfPartialAttributeSet"; ret.put( name, osv );
            name = "isSingleValued"; ret.put( name, osv );
            name = "l"; ret.put( name, ssv );
            name = "lDAPDisplayName"; ret.put( name, ssv );
            name = "lastLogoff"; ret.put( name, t64sv );
            name = "lastLogon"; ret.put( name, t64sv );
            name = "lastLogonTimestamp"; ret.put( name, t64sv );
            name = "localPolicyFlags"; ret.put( name, i32sv );
            name = "lockOutObservationWindow"; ret.put( name, t64sv );
            name = "lockoutDuration"; ret.put( name, t64sv );
            name = "lockoutThreshold"; ret.put( name, i32sv );
            name = "logonCount"; ret.put( name, i32sv );
            name = "logonHours"; ret.put( name, bsv );
            name = "mail"; ret.put( name, ssv );
            name = "manager"; ret.put( name, ssvd );
            name = "masteredBy"; ret.put( name, sd );
            name = "maxPwdAge"; ret.put( name, t64sv );
            name = "member"; ret.put( name, sd );
            name = "memberOf"; ret.put( name, sd );
            name = "minPwdAge"; ret.put( name, t64sv );
            name = "minPwdLength"; ret.put( name, i32sv );
            name = "mobile"; ret.put( name, ssv );
            // These counters use i64sv with TYPE_INT64 instead of the 32-bit i32sv.
            name = "modifiedCount"; ret.put( name, i64sv );
            name = "modifiedCountAtLastProm"; ret.put( name, i64sv );
            name = "modifyTimeStamp"; ret.put( name, tsv );
            name = "ms-DS-MachineAccountQuota"; ret.put( name, i32sv );
            name = "msDS-AllUsersTrustQuota"; ret.put( name, i32sv );
            name = "msDS-Approx-Immed-Subordinates"; ret.put( name, i32sv );
            name = "msDS-Auxiliary-Classes"; ret.put( name, s );
            name = "msDS-Behavior-Version"; ret.put( name, i32sv );
            name = "msDS-KeyVersionNumber"; ret.put( name, i32sv );
            name = "msDS-NCReplCursors"; ret.put( name, s );
            name = "msDS-NCReplInboundNeighbors"; ret.put( name, s );
            name = "msDS-NCReplOutboundNeighbors"; ret.put( name, s );
            name = "msDS-PerUserTrustQuota"; ret.put( name, i32sv );
            name = "msDS-PerUserTrustTombstonesQuota"; ret.put( name, i32sv );
            name = "msDS-QuotaEffective"; ret.put( name, i32sv );
            name = "msDS-QuotaUsed"; ret.put( name, i32sv );
            name = "msDS-ReplAttributeMetaData"; ret.put( name, s );
            name = "msDS-ReplValueMetaData"; ret.put( name, s );
            name = "msDS-TopQuotaUsage"; ret.put( name, s );
            name = "msDS-User-Account-Control-Computed"; ret.put( name, i32sv );
            // Spelled msDs- with a lower-case s, unlike the msDS- names around it; only that exact
            // spelling finds this entry.
            name = "msDs-masteredBy"; ret.put( name, sd );
            name = "nTMixedDomain"; ret.put( name, i32sv );
            name = "nTSecurityDescriptor"; ret.put( name, bsv );
            name = "name"; ret.put( name, ssv );
            name = "nextRid"; ret.put( name, i32sv );
            name = "oMSyntax"; ret.put( name, i32sv );
            name = "objectCategory"; ret.put( name, ssvd );
            name = "objectClass"; ret.put( name, s );
            name = "objectClasses"; ret.put( name, s );
            name = "objectGUID"; ret.put( name, bsv );
            // Stays binary and single-valued but names CONV_SID_X_BINARY instead of base64, so a
            // caller converts it between binary and SID string form.
            name = "objectSid"; ret.put( name, 
                    new LdapAttrDef( TYPE_BINARY, 
                            LdapAttrDef.FLAG_SINGLE_VALUED, 
                            LdapAttrDef.CONV_SID_X_BINARY ) );
            name = "operatingSystem"; ret.put( name, ssv );
            name = "operatingSystemServicePack"; ret.put( name, ssv );
            name = "operatingSystemVersion"; ret.put( name, ssv );
            name = "ou"; ret.put( name, s );            
            name = "pager"; ret.put( name, ssv );
            name = "parentGUID"; ret.put( name, bsv );
            name = "physicalDeliveryOfficeName"; ret.put( name, ssv );
            name = "possibleInferiors"; ret.put( name, s );
            name = "postOfficeBox"; ret.put( name, s );
            name = "postalCode"; ret.put( name, ssv );
            name = "primaryGroupID"; ret.put( name, i32sv );
            name = "primaryGroupToken"; ret.put( name, i32sv );
            name = "profilePath"; ret.put( name, ssv );
            name = "pwdHistoryLength"; ret.put( name, i32sv );
            name = "pwdLastSet"; ret.put( name, t64sv );
            name = "pwdProperties"; ret.put( name, i32sv );
            name = "rIDAllocationPool"; ret.put( name, i64sv );
            name = "rIDManagerReference"; ret.put( name, ssvd );
            name = "rIDNextRID"; ret.put( name, i32sv );
            name = "rIDPreviousAllocationPool"; ret.put( name, i64sv );
            name = "rIDSetReferences"; ret.put( name, sd );
            name = "rIDUsedPool"; ret.put( name, i64sv );
            name = "rangeLower"; ret.put( name, i32sv );
            name = "rangeUpper"; ret.put( name, i32sv );
            name = "sAMAccountName"; ret.put( name, ssv );
            name = "sAMAccountType"; ret.put( name, i32sv );
            name = "sDRightsEffective"; ret.put( name, i32sv );
            name = "schemaIDGUID"; ret.put( name, bsv );
            name = "scriptPath"; ret.put( name, ssv );
            name = "searchFlags"; ret.put( name, i32sv );
            name = "serverName"; ret.put( name, ssv );
            name = "serverReferenceBL"; ret.put( name, sd );
            name = "serverState"; ret.put( name, i32sv );
            name = "servicePrincipalName"; ret.put( name, s );     
            name = "showInAdvancedViewOnly"; ret.put( name, osv );
            name = "sn"; ret.put( name, ssv );
            name = "st"; ret.put( name, ssv );
            name = "streetAddress"; ret.put( name, ssv );
            name = "structuralObjectClass"; ret.put( name, s );
            name = "subRefs"; ret.put( name, sd );
            name = "subSchemaSubEntry"; ret.put( name, sd );
            name = "subschemaSubentry"; ret.put( name, sd );
            name = "systemFlags"; ret.put( name, i32sv );
            name = "systemOnly"; ret.put( name, osv );
            name = "telephoneNumber"; ret.put( name, ssv );
            name = "title"; ret.put( name, ssv );
            // Multi-valued and marked FLAG_CONSTRUCTED with the SID conversion. The two
            // tokenGroups variants that follow use binDef, with base64 conversion and no
            // constructed flag.
            name = "tokenGroups"; ret.put( name, 
                    new LdapAttrDef( TYPE_BINARY, 
                            LdapAttrDef.FLAG_CONSTRUCTED, 
                            LdapAttrDef.CONV_SID_X_BINARY ) );
            name = "tokenGroupsGlobalAndUniversal"; ret.put( name, binDef );
            name = "tokenGroupsNoGCAcceptable"; ret.put( name, binDef );
            name = "uASCompat"; ret.put( name, i32sv );
            name = "uSNChanged"; ret.put( name, i64sv );
            name = "uSNCreated"; ret.put( name, i64sv );
            // conv 0 matches none of the CONV_ constants, which run from 1 to 9, so no conversion
            // is named. The value is single-valued binary flagged as constructed.
            name = "unicodePwd"; ret.put( name, 
                    new LdapAttrDef( TYPE_BINARY, 
                            LdapAttrDef.FLAG_SINGLE_VALUED | 
                            LdapAttrDef.FLAG_CONSTRUCTED, 0 ) );
            name = "userAccountControl"; ret.put( name, i32sv );
            name = "userParameters"; ret.put( name, ssv );
            name = "userPrincipalName"; ret.put( name, ssv );
            name = "userWorkstations"; ret.put( name, ssv );
            name = "wWWHomePage"; ret.put( name, ssv );
            name = "wellKnownObjects"; ret.put( name, sd );
            name = "whenChanged"; ret.put( name, tsv );
            name = "whenCreated"; ret.put( name, tsv );
            // root dse
            name = "configurationNamingContext"; ret.put( name, ssvd );
            name = "currentTime"; ret.put( name, tsv );
            name = "defaultNamingContext"; ret.put( name, ssvd );
            name = "domainControllerFunctionality"; ret.put( name, i32sv );
            name = "domainFunctionality"; ret.put( name, i32sv );
            name = "dsServiceName"; ret.put( name, ssvd );
            name = "forestFunctionality"; ret.put( name, i32sv );
            name = "highestCommittedUSN"; ret.put( name, i64sv );
            name = "isGlobalCatalogReady"; ret.put( name, osv );
            name = "isSynchronized"; ret.put( name, osv );
            name = "ldapServiceName"; ret.put( name, ssv );
            name = "namingContexts"; ret.put( name, sd );
            name = "rootDomainNamingContext"; ret.put( name, ssvd );
            name = "schemaNamingContext"; ret.put( name, ssvd );
            name = "supportedCapabilities"; ret.put( name, s );
            name = "supportedControl"; ret.put( name, s );
            name = "supportedLDAPPolicies"; ret.put( name, s );
            // Unlike i32sv, this lacks FLAG_SINGLE_VALUED, so several version numbers are allowed.
            name = "supportedLDAPVersion"; ret.put( name, new LdapAttrDef( 
                    TYPE_INT32, 0, 0 ) );
            name = "supportedSASLMechanisms"; ret.put( name, s );
        }
        // The result is typed as HashMap but is an AttrDefMap. Copying it into a plain HashMap
        // would lose the DEFAULT fallback, and unknown names would then return null.
        return ret;
    }
    
    /**
     * Expected to be one of the TYPE_ codes 1 to 6; the constructor does not check it, so any int
     * is kept.
     */
    public int type;
    /**
     * Bitwise OR of FLAG_ values, each a distinct bit, tested as (flags & FLAG_DN) != 0. No
     * constant here uses bit 0x0001.
     */
    public int flags;
    /**
     * A CONV_ code from 1 to 9, or 0 where getDefaults names no conversion, as for its string,
     * int32, int64 and boolean definitions.
     */
    public int conv;
    
    /**
     * Constructs an attribute definition from the
     * specified arguments.
     * 
     * @param type Attribute type, one of:<br>
     * <ul>
     * <li>{@link #TYPE_STRING}</li>
     * <li>{@link #TYPE_BINARY}</li>
     * <li>{@link #TYPE_BOOLEAN}</li>
     * <li>{@link #TYPE_INT32}</li>
     * <li>{@link #TYPE_INT64}</li>
     * <li>{@link #TYPE_TIME}</li>
     * </ul>
     * @param flags 0 or more of the following ORed together:<br>
     * <ul>
     * <li>{@link #FLAG_CASE_EXACT}</li>
     * <li>{@link #FLAG_CONSTRUCTED}</li>
     * <li>{@link #FLAG_DN}</li>
     * <li>{@link #FLAG_PROTECTED}</li>
     * <li>{@link #FLAG_SINGLE_VALUED}</li>
     * <li>{@link #FLAG_UNDEFINED}</li>
     * </ul>
     * @param conv Value conversion required when dealing with this attribute.
     * <ul>
     * <li>{@link #CONV_BASE64_X_BINARY}</li>
     * <li>{@link #CONV_DATESTR_X_TIME1601}</li>
     * <li>{@link #CONV_DATESTR_X_TIMEUTC}</li>
     * <li>{@link #CONV_HEXSTRING_X_BINARY}</li>
     * <li>{@link #CONV_STRING_X_BINARY}</li>
     * <li>{@link #CONV_INT32_X_STRING}</li>
     * <li>{@link #CONV_SID_X_BINARY}</li>
     * <li>{@link #CONV_TIME1970M_X_TIME1601}</li>
     * <li>{@link #CONV_TIME1970M_X_TIMEUTC}</li>
     * </ul>
     */
    public LdapAttrDef( int type, int flags, int conv ) {
        // Stores the arguments unchanged without validation. Since the fields are public, a
        // definition can still be altered after construction.
        this.type = type;
        this.flags = flags;
        this.conv = conv;
    }
    /**
     * Prints type in decimal, then flags and conv after a literal 0x, each formatted by
     * Hexdump.toHexString with 2 as its width argument. For ssv, that shows type=1 with flags 4
     * and conv 0.
     */
    public String toString() {
        return "type="
            + type + ",flags=0x"
            + Hexdump.toHexString( flags, 2 )
            + ",conv=0x"
            + Hexdump.toHexString( conv, 2 );
    }
}
