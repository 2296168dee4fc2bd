/*
 * ExprTokenManager's token method fills every field here except next, which it leaves null.
 */
package app.expr.parser;

/**
 * One token of the input: its kind (an index of ParserConstants.tokenImage), its text, where it
 * begins and ends, and the token after it once the parser has fetched that one.
 */
public class Token {
  public int kind;
  public int beginLine, beginColumn, endLine, endColumn;
  public String image;
  public Token next;
}
