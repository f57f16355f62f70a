/*
 * Reader filter that hides comment lines one character at a time. A small state machine tracks
 * whether the current line has held only spaces and tabs so far. Once the comment character
 * appears there, read() keeps pulling characters until the newline, which is returned.
 */
package ralroto.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * This is a class that can be used to filter reads from a
 * Reader differentiating between a line starting with a
 * comment char and any other line. If a line starts with a
 * comment char none of the characters on that line except the
 * line feed are returned. The comment char may only be preceded by
 * space or tab characters to start a comment.
 */
public class CommentFilterReader
extends FilterReader
{
  private static final int ST_START=1, ST_LINE=2, ST_COMMENT=3;

  int state = ST_START;
  int commentChar;

  public CommentFilterReader( Reader in, char commentChar )
  {
    super( in );
    this.commentChar = commentChar;
  }

  public int read()
  throws IOException
  {
    int ch;
    do
    {
      // EOF
      if( (ch=in.read())==-1 ) break;

      // new line, back to start state
      if( ch=='\n' ) 
      state = ST_START;
      else
      // at start state, check for comment char or whitespace
      if( state==ST_START )
      {
        // a comment char
        if( ch==commentChar )
        state = ST_COMMENT;
        else
        // not a comment but whitespace, we stay in the
        // start state.
        if( !( ch==' ' || ch=='\t' ) )
        // not whitespace, switch to the line state
        state = ST_LINE;
      }
    }
    while( state==ST_COMMENT );

    // Example with '#': input " #x\nab" returns ' ', '\n', 'a', 'b'. A '#' after other text is
    // returned unchanged, and end of input returns -1 even inside a comment.
    return ch;
  }

  /**
   * Bulk reads, a BufferedReader's among them, go through read() so comments are filtered too.
   */
  public int read( char[] cbuf, int off, int len )
  throws IOException
  {
    int n = 0, ch;
    while( n<len && (ch=read())!=-1 ) cbuf[off+n++] = (char)ch;
    return ( n==0 && len>0 )? -1: n;
  }
}
