package ralroto.http;

import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import ralroto.util.LogStream;

/**
 * A LogStream that begins each line with the local date and time.
 */
public class TimestampedLogStream extends LogStream
{
  static final DateTimeFormatter FORMAT =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS ");

  public TimestampedLogStream(OutputStream out)
  {
    super(out);
  }

  public void println(Object o)
  {
    println(String.valueOf(o));
  }

  public void println(String s)
  {
    super.println(FORMAT.format(LocalDateTime.now()) + s);
  }
}
