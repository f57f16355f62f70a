package ralroto.util;

import java.io.IOException;

//-----------------------------------------------------------------------------
// This class handles relatively strict RFC-822 headers - pretty much only
// one header at a time...
public class RFC822
{
//-----------------------------------------------------------------------------
	public static byte[][] parseHeader(
		String	header
	)
		throws IOException
	{
		int			state;
		int			start;
		int			end;
		int			c;
		int			i;
		byte[]		buf;
		byte[][]	entry;

		buf = header.getBytes("US-ASCII");
		entry = new byte[2][];
		state = 10;
		start = 0;
		end = 0;
		// The extra pass at i == buf.length feeds c = 0, which is what ends the value.
		for (i=0; (state > 0) && (i <= buf.length); i++)
			{
			// Get current char...
			c = (i == buf.length ? 0 : buf[i]);
			// Parse...
			switch (state)
				{
				case 10:
					if (c == ':')
						throw new IOException("Invalid RFC822 header key");
					// Fall through...
				case 20:
					// Skip leading whitespace...
					if ((c == ' ') || (c == '\t'))
						break;
					// Control characters, and an empty or blank input reaching the end, are
					// rejected.
					if (c < ' ')
						throw new IOException("Invalid RFC822 header");
					// Moves 10 to 11 or 20 to 21, then falls into the first-character case.
					state++;
					// Fall through...
				case 11:
				case 21:
					// First character...
					start = i;
					end = i+1;
					state++;
					break;
				case 12:
				case 22:
					// A colon inside the value is kept as an ordinary character; only the first
					// one ends the key.
					if (state == 12)
						{
						// Reading key...
						if (c == ':')
							{
							// End of key.  Copy result...
							entry[0] = new byte[end-start];
							System.arraycopy(buf,start,entry[0],0,end-start);
							// Now read the value...
							state = 20;
							continue;
							}
						}
					else
						{
						// Reading value...
						if (c == 0)
							{
							// End of value.  Copy result...
							entry[1] = new byte[end-start];
							System.arraycopy(buf,start,entry[1],0,end-start);
							// All done...
							state = 0;
							continue;
							}
						}
					// Skip trailing whitespace...
					switch (c)
						{
						case ' ':
						case '\t':
							// Skip...
							break;
						default:
							if (c < ' ')
								throw new IOException("Invalid RFC822 header");
							// end only moves past non-blank characters, so trailing spaces and
							// tabs are dropped.
							end = i+1;
						}
					break;
				default:
					throw new IOException("Invalid RFC822 parse state: "+state);
				}
			}
		return(entry);
	}

//-----------------------------------------------------------------------------
}
