package se.pridatra.lp.util;

import java.util.NoSuchElementException;
import java.util.Vector;

/**Simple string tokenizer with a single character as separator.*/
public class Tokenizer
{
private String text = null;
private int position = 0;
/**
 * Exhaustion is marked by position -1: "a,,b" gives "a", "", "b" and "a," gives "a", "".
 */
private char separator = ',';

public Tokenizer()
{
}

/**This constructor stores a string internally.*/
public Tokenizer(String s, char s2)
{
this(s2);
setText(s);
}


/**Stores this character and tokenizes the first string set by setText().*/
public Tokenizer(char s2)
{
separator = s2;
}

/**Stores this string parsed with the default separator.*/
public Tokenizer(String s)
{
setText(s);
}

/**Appends all tokens of additional but the first one to current, separated by ';'. Returns null if the result is empty.*/
public static String mergeTokens(String current, String additional, char separator)
{
if (current == null) current = "";
else current = current.trim();
if (additional == null) additional = "";
else additional = additional.trim();

Tokenizer tok = new Tokenizer(additional, ';');
tok.nextToken(); //the first token is skipped
while(tok.hasMoreTokens())
	{
	String keyId = tok.nextToken();
	current += (";")+keyId;
	}

// Null only when current is empty and additional has at most one token.
if (current.length() == 0) return null;
return current;
}


public static Vector splitTokens(String tokens)
{
// Null input gives null. An empty string gives one empty token, split on the default ','.
Vector result = null;
if (tokens != null)
	{
	result = new Vector();
	Tokenizer tok = new Tokenizer(tokens);
	while (tok.hasMoreTokens())
		{
		result.addElement(tok.nextToken());
		}
	}
return result;
}

public int countTokens()
{
int pos = position;
int result = 0;
// Counts from the start of the text, not from the current position, and then restores the
// position.
position = 0;
while (hasMoreTokens())
	{
	nextToken();
	result++;
	}
position = pos;
return result;
}

public int nextIntOr(int defaultValue)
{
String str = nextToken();
// An empty token gives the default; other non-numeric text throws NumberFormatException.
return str.length() > 0 ? Integer.parseInt(str) : defaultValue;
}

public String nextToken()
{
String result;
int index = text.indexOf(separator, position);
if (index == -1)
	{
	// A second call after the last token throws; a null text throws NullPointerException first.
	if (position < 0) throw new NoSuchElementException();
	result = text.substring(position);
	position = -1;
	}
	else
	{
	result = text.substring(position, index);
	position = index + 1;
	}
return result;
}

/**Sets the current string to parse, and resets the position to the start of the string.*/
public void setText(String str)
{
text = str;
position = 0;
}

public int nextInt()
{
String token = nextToken();
return Integer.parseInt(token);
}

public boolean hasMoreTokens()
{
return position != -1;
}
}
