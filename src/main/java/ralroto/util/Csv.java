/*
 * Reads and writes CSV using buffers the caller supplies. The core readRow fills an element array
 * from a Reader one character at a time with a four-state machine; it handles separators,
 * double-quoted elements with doubled quotes, optional trimming and a line feed as the row end.
 * The other read and parse methods wrap it: they allocate their own buffers and copy the result
 * into an array of exact size. formatRow and printRow go the other way and quote an element only
 * when it contains a quote or the separator.
 */
package ralroto.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;

/**
 * Stateless fast and simple csv parser. This class has been designed for
 * best speed of execution while minimizing resource allocation to
 * return row and field data.
 *
 * Basically a user creates his own reader
 * buffer and element array and calls the Csv method with these
 * allocated instances. This methods then populates the user's
 * element array.
 */
public class Csv
{
  private static final int ST_START    = 1;
  private static final int ST_COLLECT  = 2;
  private static final int ST_TAILSPACE= 3;
  private static final int ST_END_QUOTE= 4;

  /**
   * Trim white space at the begin and end of elements.
   */
  public static final int FLAG_TRIM_SPACE = 0x01;
  /**
   * Do not consider " characters as quotes around elements.
   */
  public static final int FLAG_IGNORE_QUOTES = 0x02;
  /**
   * Return only non zero length elements in parse methods
   * returning a String[].
   */
  public static final int FLAG_COLLAPSE_ELEM = 0x04;

  /**
   * Written after each row by printRow.
   */
  final static String LINEBREAK = System.getProperty("line.separator");

  /**
   * Parse a row of csv elements into <code>elem</code>. This method
   * returns the number of elements parsed from the csv data passed.
   */
  public static int parseRow( String input, char buf[], int bn, String elem[], int en, char sep, int flags )
  throws IOException
  { return readRow( new StringReader(input), buf, bn, elem, en, sep, flags ); }

  /**
   * Parse a row of csv elements. This method returns an array
   * of elements parsed from the csv data passed.
   */
  public static String[] parseRow( String input, char sep, int flags )
  throws IOException
  { return readRow( new StringReader(input), sep, flags ); }

  /**
   * Read the next row of csv elements. This method returns an array
   * of elements parsed from the csv data passed, or null at end of input.
   */
  public static String[] readRow( Reader input, char sep, int flags )
  throws IOException
  {
    // Each element must fit in this 4096-char work buffer, or readRow throws.
    char[] buf = new char[ 4096 ];
    String[] tmp = new String[ 64 ];
    int tn;
    String[] arr;
    boolean collapse = (flags&FLAG_COLLAPSE_ELEM)==FLAG_COLLAPSE_ELEM;

    // A count equal to the array length with the separator as the last character read means the
    // row goes on: the elements read so far are kept and the rest of the row is read after them,
    // the array growing by its first length each time.
    final int[] last = new int[ 1 ];
    Reader in = new FilterReader( input ) { public int read() throws IOException { return last[0] = super.read(); } };
    String[] part = tmp;
    int pn;
    tn = 0;
    while( (pn=readRow( in, buf, buf.length, part, part.length, sep, flags )) == part.length && last[0] == sep )
    {
      tmp = Arrays.copyOf( tmp, tn + pn + part.length );
      System.arraycopy( part, 0, tmp, tn, pn );
      tn += pn;
      part = new String[ tmp.length - tn ];
    }
    if( pn > 0 ) { System.arraycopy( part, 0, tmp, tn, pn ); tn += pn; }
    // -1 means end of input before any element, reported to the caller as null.
    if( tn==0 && pn==-1 ) return null;

    int count;
    if( collapse )
    {
      count = 0;
      // With collapse, empty elements are dropped: the row a,,b gives two elements, a and b,
      // instead of three.
      for( int ti=0; ti<tn; ti++ ) if( tmp[ti].length()>0 ) count++;
     }
    else
    count = tn;

    arr = new String[ count ];
    count = 0;
    for( int ti=0; ti<tn; ti++ ) if( !collapse || tmp[ti].length()>0 ) arr[count++] = tmp[ti];

    return arr;
  }

  /**
   * Read a row from the csv Reader input into <code>elem</code>. Line feed
   * is used as row delimiter. This method returns the number of elements
   * read, or -1 if the end of input was reached without reading any element.
   * If there is room left, the element following the last one is set to null.
   */
  public static int readRow( Reader input, char buf[], int bn, String elem[], int rn, char sep, int flags )
  throws IOException
  {
    // t is the kept length of the current element (trailing whitespace excluded when trimming), j
    // the write position in buf, r the next slot in elem, i the last value read.
    int ch, t, j, state, r, i;
    boolean inquotes;
    int count;
    boolean trim    = (flags&FLAG_TRIM_SPACE) == FLAG_TRIM_SPACE;
    boolean quotes  = (flags&FLAG_IGNORE_QUOTES) != FLAG_IGNORE_QUOTES;

    count=t=j=r=0;
    state=ST_START;
    inquotes = false;
    i = 1;

    // Setting r to rn is how a finished row ends the loop; it also stops when buf or elem is full
    // or the Reader reaches end of input.
    while( (r < rn) && (j < bn) && (i > 0) )
    {
      i = input.read();
      // End of input and a NUL character both become '\0' and both end the row.
      ch = (i > 0) ? i : '\0';
      switch( state )
      {
      case ST_START:
        // An empty line ends the row with no elements, giving 0, or -1 at end of input.
        if( (ch == '\n') || (ch == '\0') )
        {
          r = rn; /* row done */
          break;
        }
        if( Character.isWhitespace((char)ch) )
        {
          if( !trim )
          {
            buf[j++] = (char)ch;
            t = j;
          }
          break;
        }
        if( quotes && (ch == '"') )
        {
          // An opening quote discards any leading whitespace kept before it.
          t = j = 0;
          state = ST_COLLECT;
          inquotes = true;
          break;
        }
        state = ST_COLLECT;
        /* first character of an unquoted element, collect it */
        // fall through

      case ST_COLLECT:
        if( inquotes )/* was in a quoted element */
        {
          // Inside quotes, separators and line feeds are kept as text; only a quote ends the
          // element.
          if( ch == '\0' ) throw new IOException( "Unexpected end of input" );
          else
          if( ch == '"' ) state = ST_END_QUOTE;
          else
          {
            buf[j++] = (char)ch;
            if( !trim || !Character.isWhitespace((char)ch) ) t = j;
          }
        }
        else
        /* was in a unquoted element */
        {
          if( (ch == sep) || (ch == '\n') || (ch == '\0') )
          {
            elem[r++] = new String( buf, 0, t );
            count = r;
            t = j = 0;
            state = ST_START;
            inquotes = false;
            // At a row end the next slot is set to null as a terminator when there is room, the
            // same marker at which formatRow stops.
            if( ((ch == '\n') || (ch == '\0')) && (r < rn) )
            { elem[r++] = null; r = rn; /* row done */ }
          }
          else
          {
            // Unquoted elements may not contain quotes unless FLAG_IGNORE_QUOTES is set.
            if( quotes && ch == '"' ) throw new IOException( "Unexpected quote in element " + (r+1) );
            buf[j++] = (char)ch;
            if( !trim || !Character.isWhitespace((char)ch) ) t = j;
          }
        }
        break;

      case ST_TAILSPACE:
      case ST_END_QUOTE:
        /* Finished collecting a quoted element */
        if( (ch == sep) || (ch == '\n') || (ch == '\0') )
        {
          elem[r++] = new String( buf, 0, t );
          count = r;
          t = j = 0;
          state = ST_START;
          inquotes = false;
          if( ((ch == '\n') || (ch == '\0')) && (r < rn) )
          { elem[r++] = null; r = rn; /* row done */ }
        }
        else
        if( quotes && (ch == '"') && /* repeated end quotes ? */ state != ST_TAILSPACE )
        {
          // A quote right after a closing quote is a doubled quote: one literal quote is kept and
          // collection continues, so "b""c" yields b"c.
          buf[j++] = '"';
          t = j;
           /* back to collect */
          state = ST_COLLECT;
        }
        else /* only whitespace after the end quote */
        {
          // After a closing quote only whitespace may come before the separator or row end; in
          // ST_TAILSPACE a further quote is rejected as well.
          if( Character.isWhitespace((char)ch) )
          /* flush any whitespace upto the next sep */
          state = ST_TAILSPACE;
          else
           /* no whitespace after the end quote ! */
          throw new IOException( "Bad end quote in element " + (r+1) );
        }
        break;

      default:
        break;
      }
    }

    if( j == bn ) throw new IOException( "Not enough room in buf for element " + (r+1) );
    else
    if( r < rn )
    {
      /* incomplete row, flush elements */
      if( inquotes && (state != ST_END_QUOTE) ) throw new IOException( "Missing end quote in element " + (r+1) );
      if( t > 0 )
      {
        elem[r++] = new String( buf, 0, t );
        count = r;
      }
      if( r < rn ) elem[r++] = null;
    }

    // Example with ',' and FLAG_TRIM_SPACE: the row  a , "b""c" ,d  yields a, b"c and d, puts a
    // null in the fourth slot if there is room, and returns 3.
    return ((count == 0) && (i == -1)) ? -1 : count;
  }

  /**
   * Format an array of Strings making a csv row. This method allows to convert
   * an array of string to a csv row line.
   */
  public static String formatRow( char buf[], int bn, String elem[], int rn, char sep )
  throws IOException
  {
    StringBuffer sb = new StringBuffer();
    // Stops at the first null element, so a row filled by readRow can be written back directly.
    for( int r=0; r<rn && elem[r]!=null; r++ )
    {
      if( r>0 ) sb.append( sep );
      boolean q = false;
      char s[] = elem[r].toCharArray();
      int j = 0;
      // The element is built in buf after a provisional opening quote; if no quoting is needed,
      // the copy starts after it. buf must hold the element, its doubled quotes and two more
      // chars. Example with ',': x,y becomes "x,y", b"c becomes "b""c", and ab stays ab.
      buf[j++] = '"';
      for( int i=0; i<s.length; i++ )
      {
        if( s[i]=='"' )
        { q = true; buf[j++] = '"'; }
        else
        if( s[i]==sep ) q = true;
        buf[j++] = s[i];
      }
      if( q )
      {
        buf[j++] = '"';
        sb.append( buf, 0, j );
      }
      else
      sb.append( buf, 1, j-1 );
    }
    return sb.toString();
  }

  /**
   * Print a row array of Strings as a csv row.
   */
  public static void printRow( Writer out, char buf[], int bn, String elem[], int rn, char sep )
  throws IOException
  {
    out.write( formatRow( buf, bn, elem, rn, sep ) );
    // Each row ends with the platform line separator, and the Writer is flushed.
    out.write( LINEBREAK );
    out.flush();
  }
}
