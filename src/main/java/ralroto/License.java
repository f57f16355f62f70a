package ralroto;

import ralroto.security.SecurityProviderException;

/**
 * The licence check. No licence key exists for this build, so every
 * check is refused; nothing configures it otherwise.
 */
public class License
{
  /**
   * The major and minor version of this release line as a double.
   */
  public static final double RALROTO_VERSION_MINOR_DOUBLE = 2.0;

  /**
   * Check that a licence covers the account <code>name</code>.
   *
   * @throws SecurityProviderException always: no licence is installed.
   */
  public static void check( String name, int flags )
  throws SecurityProviderException
  {
    throw new SecurityProviderException( 0,
      "A licence is required to authenticate " + name + ": " + info() );
  }

  /**
   * Describe the licence state for the log.
   */
  public static String info()
  {
    return "Ralroto " + RALROTO_VERSION_MINOR_DOUBLE + ", no licence installed";
  }
}
