package ralroto.util;

import java.io.IOException;
import java.util.HashMap;

//-----------------------------------------------------------------------------
public class Php
{
//-----------------------------------------------------------------------------
	public static Object unserialize(
		String		input
	)
		throws IOException
	{
		char[]		array;
		Object[]	result;

		array = input.toCharArray();
		result = new Object[1];
		unserialize(array,0,result);
		return(result[0]);
	}

//-----------------------------------------------------------------------------
	static int unserialize(
		char[]		input,
		int			index,
		Object[]	result
	)
		throws IOException
	{
		int					start;
		int					state;
		int					type;
		int					size;
		int					value;
		HashMap				array;
		Object				key;
		Object				element;
		char				c;
		int					d;

		start = index;
		state = 1;
		type = 'x';
		size = 0;
		value = 0;
		array = null;
		key = null;
		element = null;
		for (;;)
			{
			// Loop while parsing...
			if (index >= input.length)
				throw new IOException("Index exceeds input array");

			// Get character...
			c = input[index];
			// Each call returns the index of its last consumed character minus start, so the
			// caller's index++ steps past it.
			switch (state)
				{
				case 1:
					type = c;
					switch (type)
						{
						case 'N':
							// NULL...
							result[0] = null;
							return(index-start);
						default:
							// Normal...
							state = 2;
						}
					break;
				case 2:
					if (c != ':')
						throw new IOException("Unexpected character");
					// State 2 jumps to 12, where the digits after the colon are read; state 3 is
					// only reached from 12.
					state += 10;
					break;
				case 3:
					switch (type)
						{
						case 'a':
							// Array...
							if (c != '{')
								throw new IOException("Missing array start bracket");
							// Array count is read as the length digits before the brace; zero goes
							// straight to the end bracket.
							size = value;
							array = new HashMap(size);
							state = (size>0 ? 20 : 30);
							break;
						case 's':
							// String...
							size = value;
							// Length counts chars, not bytes. For s:5:"hello" the quote sits at
							// index and the closing quote at index+6.
							if ((index+size+1 >= input.length) || (input[index]!='\"') || (input[index+1+size]!='\"'))
								throw new IOException("Invalid string quotes");
							result[0] = new String(input,index+1,size);
							return((index+size+1)-start);
						case 'O':
							// Object...
							throw new IOException("Object unserialization is not supported");
						default:
							throw new IOException("Unknown type: "+(char)type);
						} // end switch(type)
					break;
				case 12:
					// Numeric value or length...
					if ((type == 'd') || (type == 'i'))
						{
						// Floating point or integer...
						for (d=index; (d<input.length) && ((input[d]>='0' && input[d]<='9') || (input[d]=='.') || (input[d]=='-') || (input[d]=='+') || (input[d]=='E') || (input[d]=='e')); d++);
						String s = new String(input,index,d - index);
						// Digits, dots, signs and exponents. Integers are read as 64-bit values
						// and, like floating point numbers, returned as a String.
						result[0] = (type == 'd') ? ""+Double.parseDouble(s) : ""+Long.parseLong(s);
						// d points at the terminator, so d-start-1 puts the caller on the last
						// digit.
						return(d-start-1);
						}
					if ((c>='0' && c<='9'))
						{
						value *= 10;
						value += (c - '0');
						}
					else if (type != 'b')
						{
						// Length done, parse the rest...
						state = 3;
						}
					else
						{
						// Boolean...
						result[0] = ""+value;
						// Booleans come back as decimal strings, like integers; "b:1" gives "1".
						return(index-start-1);
						}
					break;
				case 20:
					// Array key...
					index += unserialize(input,index,result);
					key = result[0];
					state = 25;
					break;
				case 21:
					// Array value...
					index += unserialize(input,index,result);
					element = result[0];
					state = 26;
					// Assign element...
					array.put(key,element);
					// Each key and value pair counts down once, after both halves and before the
					// value's ';' is checked. A nested array ends with its '}' and no ';'.
					size--;
					if (element instanceof HashMap)
						state = (size>0 ? 20 : 30);
					break;
				case 25:
				case 26:
					// Separator...
					if (c != ';')
						throw new IOException("Missing array element terminator");
					// A key's ';' leads to its value; a value's ';' leads to the next key or, once
					// size hits 0, to '}'.
					state = (state==25 ? 21 : size>0 ? 20 : 30);
					break;
				case 30:
					// End array...
					if (c != '}')
						throw new IOException("Missing array end bracket");
					result[0] = array;
					return(index-start);
				default:
					throw new IOException("Invalid state");
				} // end switch(state)
				index++;
			} // end for (;;)
	}

//-----------------------------------------------------------------------------
}
