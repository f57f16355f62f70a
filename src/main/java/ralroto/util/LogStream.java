/*
 * Process-wide logging stream with autoflush: getInstance lazily creates one on System.err unless
 * setInstance installed another. Callers compare the static level before they log. The println
 * overloads write the text and the platform line separator straight to the underlying stream and
 * drop any IOException.
 */
package ralroto.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Simplified autoflush logging PrintStream.
 */
public class LogStream extends PrintStream
{
  private static String LINEBREAK;
  static
  { LINEBREAK = System.getProperty("line.separator"); }
    
  private static LogStream inst;
  public static int level = 1;

  public LogStream( OutputStream out )
  { super( out, true ); }

  public static void setLevel( int level )
  { LogStream.level = level; }

  public static void setInstance( PrintStream stream )
  {
    // null selects System.err, and any other PrintStream is wrapped.
    if( stream==null )
      inst = new LogStream( System.err );
    else
    if( stream instanceof LogStream )
      inst = ( LogStream )stream;
    else
      inst = new LogStream( stream );
  }

  public static LogStream getInstance()
  { if( inst==null ) setInstance( null ); return inst; }

  public void println( Object o )
  {
    byte[] msg = ( o+LINEBREAK ).getBytes();
    try { out.write( msg ); } catch( IOException ioe ) {}
  }

  public void println( String s )
  {
    byte[] msg = ( s+LINEBREAK ).getBytes();
    try { out.write( msg ); } catch( IOException ioe ) {}
  }

  public String toString()
  { return "LogStream(" + out.toString() + ")"; }
}
