package ralroto.security;

/**
 * The name of an account in one of its canonical forms: 1 a distinguished
 * name (CN=alice,CN=Users,DC=example,DC=test), 2 a plain name (alice),
 * 3 DOMAIN\name or 4 name@domain.
 */
public class SecurityPrincipal
{
  String name;
  String username;
  String domain = null;
  int canonicalForm;

  public SecurityPrincipal( String name )
  {
    this.name = name;
    int bi = name.indexOf('\\');
    int ai = name.lastIndexOf('@');
    if( name.indexOf('=')>0 )
    {
      // A DN: the user name is the value of the first RDN, the domain the DC components.
      canonicalForm = 1;
      String[] rdns = name.split(",");
      String first = rdns[0];
      username = first.substring( first.indexOf('=')+1 ).trim();
      String dnsDomain = "";
      for( int ri=0; ri<rdns.length; ri++ )
      {
        String rdn = rdns[ri].trim();
        if( rdn.regionMatches( true, 0, "DC=", 0, 3 ) ) dnsDomain += "." + rdn.substring(3);
      }
      if( dnsDomain.length()>0 ) domain = dnsDomain.substring(1);
    }
    else
    if( bi>=0 )
    {
      canonicalForm = 3;
      domain = name.substring( 0, bi );
      username = name.substring( bi+1 );
    }
    else
    if( ai>0 )
    {
      canonicalForm = 4;
      username = name.substring( 0, ai );
      domain = name.substring( ai+1 );
    }
    else
    {
      canonicalForm = 2;
      username = name;
    }
  }

  /**
   * The name as it was given.
   */
  public String getName()
  { return name; }

  /**
   * The account name without its domain.
   */
  public String getUsername()
  { return username; }

  /**
   * The domain part of the name, or null for a plain name.
   */
  public String getDomain()
  { return domain; }

  public int getCanonicalForm()
  { return canonicalForm; }

  public String toString()
  { return name; }
}
