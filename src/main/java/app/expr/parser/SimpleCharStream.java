/*
 * Reads characters from a byte stream into a circular buffer and keeps each buffered character's
 * line and column in parallel arrays. tokenBegin marks the oldest character that must stay
 * buffered. readChar refills by wrapping to the start or by growing the arrays, so nothing from
 * tokenBegin on is overwritten, and getImage returns the text from tokenBegin to bufpos. backup
 * steps bufpos back and makes readChar replay those characters before reading more.
 */
package app.expr.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class SimpleCharStream {
  public int bufpos = -1;

  public char[] buffer;
  public int[] bufLineArr;
  public int[] bufColumnArr;

  public int bufSize;

  public int tokenBegin;

  public int column = 0;
  public int line = 1;
  public boolean prevCharIsCR = false;
  public boolean prevCharIsLF = false;

  public Reader inputReader;

  public int maxNextCharInd = 0;

  public int inBuf = 0;
  public int tabSize = 8;

  public int available;

  public SimpleCharStream(
          InputStream dstream, String encoding, int startline, int startcolumn)
          throws UnsupportedEncodingException {

    Reader reader =
            encoding == null ? new InputStreamReader(dstream)
                    : new InputStreamReader(dstream, encoding);

    inputReader = reader;
    line = startline;
    // column starts one below startcolumn because readChar increments it before recording the
    // first character.
    column = startcolumn - 1;
    available = bufSize = 4096;

    buffer = new char[4096];
    bufLineArr = new int[4096];
    bufColumnArr = new int[4096];
  }


  public char readChar() throws IOException {
    // Replayed characters come back with the positions already stored for them.
    if (inBuf > 0) {
      --inBuf;
      if (++bufpos == bufSize) bufpos = 0;
      return buffer[bufpos];
    }

    if (++bufpos >= maxNextCharInd) {
      // At the physical end, a token starting past 2048 makes reading wrap to index 0 and fill
      // only up to tokenBegin. A negative tokenBegin restarts at 0, and otherwise the buffer
      // grows. Example: with bufSize 4096 and tokenBegin 3000, reading wraps into indices 0–2999.
      if (maxNextCharInd == available) {
        if (available == bufSize) {
          if (tokenBegin > 2048) {
            bufpos = maxNextCharInd = 0;
            available = tokenBegin;
          } else if (tokenBegin < 0) {
            bufpos = maxNextCharInd = 0;
          } else {
            expandBuff(false);
          }
        } else if (available > tokenBegin) {
          available = bufSize;
        } else if ((tokenBegin - available) < 2048) {
          expandBuff(true);
        } else {
          available = tokenBegin;
        }
      }

      try {
        int i = inputReader.read(buffer, maxNextCharInd, available - maxNextCharInd);
        // End of input is reported as an IOException after the reader is closed. The catch undoes
        // the bufpos increment before rethrowing.
        if (i == -1) {
          inputReader.close();
          throw new IOException();
        }
        maxNextCharInd += i;
      } catch (IOException e) {
        --bufpos;
        backup(0);
        if (tokenBegin == -1) {
          tokenBegin = bufpos;
        }
        throw e;
      }
    }

    char c = buffer[bufpos];
    column++;
    if (prevCharIsLF) {
      prevCharIsLF = false;
      // `line += column = 1` sets column to 1 and adds one line. A character after a line feed, or
      // after a carriage return not followed by a line feed, therefore starts a new line, and a CR
      // LF pair counts once.
      line += column = 1;
    } else if (prevCharIsCR) {
      prevCharIsCR = false;
      if (c == '\n') {
        prevCharIsLF = true;
      } else {
        line += column = 1;
      }
    }

    switch (c) {
      case '\r':
        prevCharIsCR = true;
        break;
      case '\n':
        prevCharIsLF = true;
        break;
      case '\t':
        column--;
        // A tab moves column to the next multiple of tabSize. With two characters read, the tab
        // raises column to 3, the decrement brings it back to 2, and 2 + (8 − 2) gives 8.
        column += (tabSize - (column % tabSize));
        break;
      default:
        break;
    }

    bufLineArr[bufpos] = line;
    bufColumnArr[bufpos] = column;

    return c;
  }

  /**
   * Copies the characters from tokenBegin on to the front of arrays that are 2048 larger. When the
   * data wraps, the tail from tokenBegin is followed by indices 0 to bufpos−1. Example: bufSize
   * 4096, tokenBegin 3000 and bufpos 1000 copy 1096 and then 1000 characters, leaving bufpos at
   * 2096.
   */
  public void expandBuff(boolean wrapAroundBuffer) {
    char[] newbuffer = new char[bufSize + 2048];
    int[] newbufline = new int[bufSize + 2048];
    int[] newbufcolumn = new int[bufSize + 2048];

    try {
      if (wrapAroundBuffer) {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufSize - tokenBegin);
        System.arraycopy(buffer, 0, newbuffer, bufSize - tokenBegin, bufpos);
        buffer = newbuffer;

        System.arraycopy(bufLineArr, tokenBegin, newbufline, 0, bufSize - tokenBegin);
        System.arraycopy(bufLineArr, 0, newbufline, bufSize - tokenBegin, bufpos);
        bufLineArr = newbufline;

        System.arraycopy(bufColumnArr, tokenBegin, newbufcolumn, 0, bufSize - tokenBegin);
        System.arraycopy(bufColumnArr, 0, newbufcolumn, bufSize - tokenBegin, bufpos);
        bufColumnArr = newbufcolumn;

        maxNextCharInd = (bufpos += (bufSize - tokenBegin));
      } else {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufSize - tokenBegin);
        buffer = newbuffer;

        System.arraycopy(bufLineArr, tokenBegin, newbufline, 0, bufSize - tokenBegin);
        bufLineArr = newbufline;

        System.arraycopy(bufColumnArr, tokenBegin, newbufcolumn, 0, bufSize - tokenBegin);
        bufColumnArr = newbufcolumn;

        maxNextCharInd = (bufpos -= tokenBegin);
      }
    } catch (Throwable t) {
      throw new Error(t.getMessage());
    }

    bufSize += 2048;
    available = bufSize;
    tokenBegin = 0;
  }

  public String getImage() {
    // When bufpos has wrapped below tokenBegin, the image is the tail from tokenBegin joined with
    // the head up to bufpos.
    if (bufpos >= tokenBegin) return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    else return new String(buffer, tokenBegin, bufSize - tokenBegin) + new String(buffer, 0, bufpos + 1);
  }

  /**
   * inBuf counts the characters readChar must replay, and a negative bufpos wraps around by
   * bufSize.
   */
  public void backup(int amount) {
    inBuf += amount;
    if ((bufpos -= amount) < 0) {
      bufpos += bufSize;
    }
  }
}
