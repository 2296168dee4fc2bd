/*
 * Turns the chars of a SimpleCharStream into Tokens for the parser, one per nextToken call.
 * nextToken skips white space, marks where the token starts in the stream, then picks a rule from
 * the first char. The small helpers read ahead and give chars back to the same stream, so after
 * each rule the stream sits just past the token. token(int, String) then takes the token's text
 * and its begin and end positions from the stream's buffers.
 */
package app.expr.parser;

import java.io.IOException;
import java.util.Arrays;

/**
 * Splits the char stream into tokens, skipping white space. The longest match wins, and a name
 * that spells a keyword is that keyword. A char that begins no token is returned alone as kind 44,
 * so that the parser reports it where it stands.
 */
public class ExprTokenManager implements ParserConstants {
  /**
   * The helpers share this stream: each read advances it and each backup returns chars to it, so
   * its getImage() and bufpos describe the token being built.
   */
  public SimpleCharStream input;

  public ExprTokenManager(SimpleCharStream stream) {
    input = stream;
  }

  public Token nextToken() {
    int c;
    // Each char is read as the possible first char of a token: tokenBegin is -1 while it is read,
    // so that the stream may reuse the whole buffer, and marks it afterwards.
    do {
      input.tokenBegin = -1;
      c = read();
      input.tokenBegin = input.bufpos;
    } while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f');
    switch (c) {
      // At the end the token has kind 0 and an empty image rather than the stream's text.
      case -1: return token(0, "");
      case '(': return token(9);
      case ')': return token(10);
      case '+': return token(11);
      case '-': return token(12);
      case '*': return token(13);
      case '/': return token(14);
      case '^': return token(16);
      case '%': return token(17);
      case ',': return token(18);
      case ';': return token(19);
      case '=': return token(20);
      case '!': return token(28);
      case '@': return token(37);
      case '[': return token(41);
      case ']': return token(42);
      // Two-char operators win over one-char ones: for "<=", follows('>') puts the "=" back and
      // follows('=') takes it, giving 23, while a lone "<" gives 22.
      case '<': return token(follows('>') ? 21 : follows('=') ? 23 : 22);
      case '>': return token(follows('=') ? 25 : 24);
      case '&': return token(follows('&') ? 29 : 26);
      case '|': return token(follows('|') ? 30 : 27);
      // When no closing quote comes, quoted() gives back every char after the quote, so only the
      // quote becomes kind 44 and the rest is read again.
      case '"': return token(quoted() ? 8 : 44);
      case '$':
        // A variable needs a letter right after "$"; otherwise that char is put back and "$" alone
        // is kind 44.
        c = read();
        if (isLetter(c)) {
          nameChars();
          return token(40);
        }
        unread(c);
        return token(44);
      default:
    }
    if (isDigit(c)) {
      digits();
      // A fraction needs a digit after the point, an exponent one after "e" and its sign; else
      // what was read for them is left for the next token.
      if (follows('.') && digits() == 0) {
        // For "1." the point is given back, so the number is "1" and the point starts the next
        // token.
        input.backup(1);
      }
      if (follows('e') || follows('E')) {
        // For "2e+" sign is 1 and two chars are given back, leaving "2" as the number; the
        // exponent rule also applies without a fraction, as in "2e3".
        int sign = follows('+') || follows('-') ? 1 : 0;
        if (digits() == 0) {
          input.backup(1 + sign);
        }
      }
      return token(38);
    }
    if (isLetter(c)) {
      nameChars();
      Token token = token(39);
      // Only the keywords' images are a quoted run of letters.
      int keyword = Arrays.asList(tokenImage).indexOf("\"" + token.image + "\"");
      // indexOf gives -1 when the name is no keyword; the whole image is compared, so "andy" stays
      // a name though it begins with "and".
      if (keyword > 0) {
        token.kind = keyword;
      }
      return token;
    }
    return token(44);
  }

  private static boolean isDigit(int c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isLetter(int c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  /** The next char, or -1 at the end of the input. */
  private int read() {
    try {
      return input.readChar();
    } catch (IOException e) {
      return -1;
    }
  }

  /** Leaves a char that was read for the next read; the end of the input needs nothing. */
  private void unread(int c) {
    if (c != -1) {
      input.backup(1);
    }
  }

  /** Takes the next char if it is the given one. */
  private boolean follows(char expected) {
    int c = read();
    if (c == expected) {
      return true;
    }
    unread(c);
    return false;
  }

  /** Takes a run of digits and returns its length. */
  private int digits() {
    int count = 0;
    int c;
    // The first non-digit, or -1, ends the run and is given back.
    while (isDigit(c = read())) {
      count++;
    }
    unread(c);
    return count;
  }

  /** Takes the letters, digits and "_" that follow the first letter of a name. */
  private void nameChars() {
    int c;
    do {
      c = read();
    } while (isLetter(c) || isDigit(c) || c == '_');
    unread(c);
  }

  /** After an opening quote: takes the text up to the closing one, or nothing if none comes. */
  private boolean quoted() {
    int count = 0;
    int c;
    while ((c = read()) != '"') {
      if (c == -1) {
        // count is the number of chars taken after the quote, so backing up by it leaves the
        // stream just after the opening quote.
        input.backup(count);
        return false;
      }
      count++;
    }
    return true;
  }

  private Token token(int kind) {
    return token(kind, input.getImage());
  }

  private Token token(int kind, String image) {
    Token token = new Token();
    token.kind = kind;
    token.image = image;
    // The begin position is that of the char at tokenBegin and the end position that of the last
    // char read; the end token after "1 +" is therefore placed at column 3.
    token.beginLine = input.bufLineArr[input.tokenBegin];
    token.beginColumn = input.bufColumnArr[input.tokenBegin];
    token.endLine = input.bufLineArr[input.bufpos];
    token.endColumn = input.bufColumnArr[input.bufpos];
    return token;
  }
}
