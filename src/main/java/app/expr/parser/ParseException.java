/*
 * Builds the text of a parse error from the last accepted token and the token kinds that could
 * have come next. buildMessage walks the token chain past currentToken to quote what was found,
 * then prints each expected kind sequence by its image. add_escapes makes the quoted token text
 * printable. Parser.consume creates these exceptions with the three constructor arguments.
 */
package app.expr.parser;

public class ParseException extends Exception {

  /**
   * The message is fixed here, and currentToken.next must already exist because its line and
   * column are read.
   */
  public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    super(buildMessage(currentToken, expectedTokenSequences, tokenImage));
    String eol = System.getProperty("line.separator", "\n");
  }

  public ParseException() {
    String eol = System.getProperty("line.separator", "\n");
  }


  /**
   * Parser.consume passes one-kind sequences, so maxSize is 1 and only the offending token is
   * quoted. Each expected kind then gets its own indented line, followed by "..." unless the kind
   * is 0. Every sequence must be non-empty, since its last element is read.
   */
  private static String buildMessage(
      Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    String eol = System.getProperty("line.separator", "\n");
    StringBuffer expected = new StringBuffer();
    int maxSize = 0;
    for (int i = 0; i < expectedTokenSequences.length; i++) {
      if (maxSize < expectedTokenSequences[i].length) {
        maxSize = expectedTokenSequences[i].length;
      }
      for (int j = 0; j < expectedTokenSequences[i].length; j++) {
        expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
      }
      if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
        expected.append("...");
      }
      expected.append(eol).append("    ");
    }
    String retval = "Encountered \"";
    // currentToken is the last accepted token, so the quoted text starts one past it. The walk
    // stops early at kind 0 and prints only that kind's image.
    Token tok = currentToken.next;
    for (int i = 0; i < maxSize; i++) {
      if (i != 0) retval += " ";
      if (tok.kind == 0) {
        retval += tokenImage[0];
        break;
      }
      retval += " " + tokenImage[tok.kind];
      retval += " \"";
      retval += add_escapes(tok.image);
      retval += " \"";
      tok = tok.next;
    }
    retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
    retval += "." + eol;
    if (expectedTokenSequences.length == 1) {
      retval += "Was expecting:" + eol + "    ";
    } else {
      retval += "Was expecting one of:" + eol + "    ";
    }
    retval += expected.toString();
    return retval;
  }

  private static String add_escapes(String str) {
    StringBuffer retval = new StringBuffer();
    char ch;
    for (int i = 0; i < str.length(); i++) {
      switch (str.charAt(i)) {
        case 0:
          continue;
        case '\b':
          retval.append("\\b");
          continue;
        case '\t':
          retval.append("\\t");
          continue;
        case '\n':
          retval.append("\\n");
          continue;
        case '\f':
          retval.append("\\f");
          continue;
        case '\r':
          retval.append("\\r");
          continue;
        case '"':
          retval.append("\\\"");
          continue;
        case '\'':
          retval.append("\\\'");
          continue;
        case '\\':
          retval.append("\\\\");
          continue;
        default:
          if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
            String s = "0000" + Integer.toString(ch, 16);
            retval.append("\\u" + s.substring(s.length() - 4, s.length()));
          } else {
            retval.append(ch);
          }
          continue;
      }
    }
    return retval.toString();
  }

}
