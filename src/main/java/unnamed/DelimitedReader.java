/*
 * Splits a byte buffer into tokens separated by a configurable byte sequence, with typed readers
 * for int, long, boolean and name:=value pairs all built on advance, which moves position past
 * each token and its delimiter. When the bytes at the current position start with a PNG or JPEG
 * signature, advance instead hands over the rest of the buffer as one binary token in tokenBytes
 * and marks the reader finished. The buffer is assigned from outside, reset clears it together
 * with all parse state, and a read after finished throws EOFException. Separate string helpers
 * split comma-separated or custom-separated text without touching the buffer.
 */
package unnamed;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class DelimitedReader
{
  /**
   * Index of the next unread byte; advance moves it past the end once an image or the last token
   * has been taken.
   */
  public int position;
  /**
   * Single-byte default separator, replaced by setDelimiter with the bytes of a string in the
   * chosen encoding.
   */
  public byte delimiter[] = {126};
  public byte buffer[];
  /**
   * Set by advance only for image data, either to the buffer itself when the image starts at
   * offset 0 or to a copy of its tail.
   */
  public byte tokenBytes[];
  public String token;
  public String errorMessage;
  public boolean finished;
  public boolean hasError;
  public String encoding;
  
  /**
   * PNG file signature written as signed values, because Java bytes sign-extend when compared with
   * ints, so 0x89 reads back as -119.
   */
  public static final int pngSignature[] = {-119, 80, 78, 71, 13, 10, 26, 10};
  /**
   * JPEG start-of-image marker 0xFF 0xD8, written as signed values for the same reason.
   */
  public static final int jpegSignature[] = {-1, -40};
  
  public DelimitedReader()
  {
    errorMessage = "";
    // The encoding comes from the device property and falls back to ISO8859_1 when that is missing
    // or empty; it is used only to convert the delimiter string.
    encoding = System.getProperty("microedition.encoding");
    if(encoding == null || encoding.equals(""))
    {
      encoding = "ISO8859_1";
    }
    reset();
  }
  public void reset()
  {
    buffer = null;
    tokenBytes = null;
    errorMessage = "";
    token = "";
    finished = false;
    position = 0;
    hasError = false;
  }
  
  public void setDelimiter(String delimiter) throws IllegalArgumentException
  {
    if(delimiter == null || delimiter.length() == 0)
    {
      throw new IllegalArgumentException("Delimiter must be at least one character.");
    }
    // On an unsupported encoding the previous delimiter stays in place and only errorMessage
    // records the failure.
    try
    {
      this.delimiter = delimiter.getBytes(encoding);
    }
    catch(UnsupportedEncodingException ex)
    {
      errorMessage = "Unable to process request (Unsupported Encoding)";
    }
  }
  
  public String readToken() throws EOFException
  {
    advance();
    return token;
  }
  
  public String readNext() throws EOFException
  {
    advance();
    return token;
  }
  
  /**
   * An empty token, as produced by two adjacent delimiters, makes parseInt throw
   * NumberFormatException.
   */
  public int readInt() throws NumberFormatException, EOFException
  {
    advance();
    return Integer.parseInt(token);
  }
  
  public long readLong() throws NumberFormatException, EOFException
  {
    advance();
    return Long.parseLong(token);
  }
  
  private boolean isPngAt(byte buf[], int pos)
  {
    if(buf[position] != pngSignature[0])
    {
      return false;
    }
    // A buffer too short for the whole signature ends in the caught IndexOutOfBoundsException and
    // yields false.
    for(int i=0; i<pngSignature.length; i++)
    {
      try
      {
        if(pngSignature[i] != buf[pos+i])
        {
          return false;
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        return false;
      }
    }
    return true;
  }
  
  private boolean isJpegAt(byte buf[], int pos)
  {
    if(buf[position] != jpegSignature[0])
    {
      return false;
    }
    for(int i=0; i<jpegSignature.length; i++)
    {
      try
      {
        if(jpegSignature[i] != buf[pos+i])
        {
          return false;
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        return false;
      }
    }
    return true;
  }
  
  // True when the remaining data at the current position is a PNG or JPEG image.
  public boolean hasMoreData()
  {
    if(finished) return false;
    
    if(position + pngSignature.length >= buffer.length
      && position + jpegSignature.length >= buffer.length)
    {
      return false;
    }

    if(isPngAt(buffer, position) || isJpegAt(buffer, position))
    {
      return true;
    }
    
    tokenBytes = null;
    return false;
  }
  
  /**
   * Returns true whenever it does not throw. With delimiter "," over "ab,cd", the first call finds
   * the delimiter at 2, sets token "ab" and position 3; the second finds none, takes "cd" and sets
   * position 6, which passes the length 5, so finished becomes true and a third call throws.
   */
  public boolean advance() throws EOFException
  {
    // Clearing token first means a zero-length token, or the image path, leaves it empty.
    token = "";
    if(finished)
    {
      throw new EOFException("7000: Internal Server error. Please try again.");
    }

    // Image data takes up the rest of the buffer as one binary token.
    if(hasMoreData())
    {
      // At offset 0 the whole buffer is the image, so it is shared rather than copied.
      if(position==0)
      {
        tokenBytes = buffer;
      }
      else
      {
        // The tail is copied only while free heap exceeds the buffer size; otherwise an
        // OutOfMemoryError with a user-facing message is thrown.
        if(Runtime.getRuntime().freeMemory() > buffer.length)
        {
          tokenBytes = new byte[buffer.length - position];
          System.arraycopy(buffer, position, tokenBytes, 0, buffer.length-position);
        }
        else throw new OutOfMemoryError("Out of memory. Please reduce the number of items selected and try again.");
      }
      position = buffer.length + 1;
      finished = true;
      return true;
    }
    int tokenEnd = indexOfDelimiter(position);

    if(tokenEnd < 0)
    {
      tokenEnd = buffer.length;
    }

    // Bytes are decoded with the platform default charset; when the delimiter sits right at
    // position, the token stays empty.
    if(tokenEnd > position) token = new String(buffer, position, tokenEnd - position);

    position = tokenEnd + delimiter.length;
    // A trailing delimiter ends parsing: over "ab," position becomes 3, equal to the length, so no
    // empty final token is produced.
    if(position >= buffer.length) finished = true;
    return true;
  }

  /**
   * Returns the first full occurrence at or after pos; a first-byte match whose other bytes differ
   * or run past the end is skipped and scanning goes on, and -1 means none was found.
   */
  public int indexOfDelimiter(int pos)
  {
    for(; pos<buffer.length; pos++)
    {
      if(buffer[pos] == delimiter[0])
      {
        if(delimiter.length > 1)
        {
          int next = pos+1;
          int cmp=1;
          while(next<buffer.length && cmp<delimiter.length)
          {
            if(buffer[next] != delimiter[cmp]) break;
            next++;
            cmp++;
          }
          if(cmp==delimiter.length) return pos;
        }
        else return pos;
      }
    }
    return -1;
  }
  
  /**
   * Only start positions below end are tried, but a match may extend past end up to the buffer
   * length.
   */
  public int indexOfBytes(int pos, int end, byte[] delim)
  {
    for(; pos<buffer.length && pos<end; pos++)
    {
      if(buffer[pos] == delim[0])
      {
        if(delim.length > 1)
        {
          int next = pos+1;
          int cmp=1;
          while(next<buffer.length && cmp<delim.length)
          {
            if(buffer[next] != delim[cmp]) break;
            next++;
            cmp++;
          }
          if(cmp==delim.length) return pos;
        }
        else return pos;
      }
    }
    return -1;
  }
  
  // Reads a "name:=value" token; a token without ":=" yields an empty value.
  public String[] readPair()
  {
    try
    {
      advance();
      if(token == null) return null;
      int splitAt = token.indexOf(":=");
      String[] result = new String[2];
      if(splitAt != -1)
      {
        result[0] = token.substring(0, splitAt);
        result[1] = token.substring(splitAt+2);
      }
      else
      {
        result[0] = token;
        result[1] = "";
      }
      return result;
    }
    catch(EOFException e)
    {
      return null;
    }
  }

  // Skips tokens until one containing "start" has been read.
  public void skipToStart() throws EOFException
  {
    // Clearing finished lets scanning resume from the current position; an image found there is
    // left for the next advance.
    finished = false;
    if(hasMoreData()) return;
    do
    {
      advance();
    }
    while(!finished && token.indexOf("start") < 0);
  }

  public boolean readBoolean() throws EOFException
  {
    advance();
    // True when the first character is Y, y, 1, T or t; an empty token throws
    // StringIndexOutOfBoundsException.
    return ("Yy1Tt".indexOf(token.charAt(0)) >= 0);
  }

  /**
   * Empty fields between adjacent separators are kept, but a trailing empty field is not: "a,,b,"
   * split on "," gives a, an empty string and b.
   */
  public static Vector splitString(String separated, String delimiter)
  {
    Vector collection = new Vector();

    int start=0;
    while(true)
    {
      int nextStart = separated.indexOf(delimiter, start);
      if(nextStart == -1) break;
      collection.addElement(new String(separated.substring(start, nextStart)));
      start = nextStart + delimiter.length();
    }
    if(separated.length() > start) collection.addElement(new String(separated.substring(start)));
    collection.trimToSize();
    return collection;
  }
  
  // Splits a comma separated record; -1 splits into as many fields as there are.
  public String[] splitFields(String record, int numFields)
  {
    String[] result;
    // With a fixed count, missing fields stay null and text after the last requested field is
    // dropped, so "a,b" with 3 gives a, b and null.
    if(numFields > 0)
    {
      result = new String[numFields];
      int strlen = record.length();
      int startPos=0;
      for(int i=0; i<numFields && startPos<strlen; i++)
      {
        int nextStart = record.indexOf(',', startPos);
        if(nextStart == -1) nextStart = strlen;
        result[i] = record.substring(startPos, nextStart);
        startPos = nextStart+1;
      }
    }
    else if(numFields == -1 && record != null && record.length() != 0)
    {
      // The open count keeps a trailing empty field, so "a," gives a and an empty string; other
      // counts below 1, or a null or empty record, give null.
      Vector collection = new Vector();
      int start=0;
      while(true)
      {
        int nextStart = record.indexOf(',', start);
        if(nextStart == -1) break;
        collection.addElement(record.substring(start, nextStart));
        start = nextStart+1;
      }
      collection.addElement(record.substring(start));
      result = new String[collection.size()];
      collection.copyInto(result);
    }
    else
    {
      result = null;
    }
    return result;
  }

  /**
   * Returns 0 for null or non-numeric input instead of throwing.
   */
  public int parseIntSafe(String str)
  {
    int tmp = 0;
    if(str != null)
    {
      try
      {
        tmp = Integer.parseInt(str);
      }
      catch(NumberFormatException ex){ }
    }
    return tmp;
  }
}
