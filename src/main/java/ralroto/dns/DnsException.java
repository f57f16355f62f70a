/*
 * IOException with an integer code read by getCode; lookups use 3 for no records found, 0
 * otherwise.
 */
package ralroto.dns;

public class DnsException
extends
  java.io.IOException
{
  int code = 0;

  public DnsException(int code, String message)
  {
    super(message);
    this.code = code;
  }

  public DnsException(int code, String message, Throwable cause)
  {
    super(message);
    initCause(cause);
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
