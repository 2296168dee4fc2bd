/*
 * Rebuilds the parser's expected-kind list from its choice-point records and wraps it in a
 * ParseException; it reads the parser's choiceLocations, generation, currentToken and masks, and
 * changes none of them.
 */
package support.errors;

import app.expr.parser.ParseException;
import app.expr.parser.Parser;
import app.expr.parser.ParserConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ParseException for a choice point that found no match.
 */
public final class ParseErrors {

  private ParseErrors() {
  }

  /**
   * Lists, as consume does on a mismatch, the given kind (unless -1) and every kind of the choice
   * points recorded at the parser's current generation, and reports them at the token after
   * currentToken, the one that matched no choice.
   */
  public static ParseException fail(Parser parser, int kind) {
    List<int[]> expected = new ArrayList<>();
    for (int k = 0; k < ParserConstants.tokenImage.length; k++) {
      boolean listed = k == kind;
      // The inner loop stops at the first choice point that lists k.
      for (int i = 0; i < parser.choiceLocations.length && !listed; i++) {
        // Kinds 0 to 31 use expectedMask0 and the rest expectedMask1; kind 37 checks bit 5 of
        // expectedMask1[i].
        int mask = k < 32 ? Parser.expectedMask0[i] : Parser.expectedMask1[i];
        listed = parser.choiceLocations[i] == parser.generation && (mask & (1 << (k % 32))) != 0;
      }
      if (listed) {
        // Each kind is listed once, in ascending order, as a one-kind sequence.
        expected.add(new int[] {k});
      }
    }
    return new ParseException(parser.currentToken, expected.toArray(new int[0][]), ParserConstants.tokenImage);
  }
}
