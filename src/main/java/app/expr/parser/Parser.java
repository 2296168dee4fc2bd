/*
 * Checks a token sequence against an expression grammar by recursive descent without building any
 * result. parseProgram calls parseLogical, which chains down through parseComparison,
 * parseMultiplicative, parseUnary and parsePrimary; each level loops over the next while the
 * lookahead is one of its joining kinds. All methods share one cursor: currentToken, the lazily
 * filled next chain, the cached lookaheadKind and the generation counter. When a level stops or
 * skips an optional part, it records generation in choiceLocations. consume turns the entries
 * recorded at the failing position, plus the kind it wanted, into the expected list of a
 * ParseException.
 */
package app.expr.parser;

import support.errors.ParseErrors;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public final class Parser implements ParserConstants {
  /**
   * currentToken is the last accepted token. It starts as an empty Token whose next link heads the
   * chain of tokens read so far.
   */
  public Token currentToken, lastToken;
  public ExprTokenManager tokenSource;
  public SimpleCharStream charStream;
  /**
   * -1 means the next kind has not been looked at since the last consume. Every switch reads this
   * cache or calls peekKind to fill it.
   */
  public int lookaheadKind;
  /**
   * Counts successful consumes, so two equal values name the same input position.
   */
  public int generation;
  public int[] expectedTokens;
  /**
   * One slot per choice point, indexed 0–24 like the rows of expectedMask0 and expectedMask1. A
   * slot equal to generation means that point was passed at the current position without taking
   * its alternatives.
   */
  public final int[] choiceLocations = new int[25];
  public List<int[]> expectedList = new ArrayList<>();
  /**
   * Holds the kind consume wanted between a mismatch and its entry in the expected set, and -1
   * otherwise.
   */
  public int expectedKind = -1;

  public Parser(InputStream stream) {
    try {
      // A null encoding makes SimpleCharStream build a default-charset reader, which does not
      // throw the declared UnsupportedEncodingException; any such exception is rethrown unchecked.
      charStream = new SimpleCharStream(stream, null, 1, 1);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    tokenSource = new ExprTokenManager(charStream);
    currentToken = new Token();
    lookaheadKind = -1;
    generation = 0;
    // Starting every slot at -1 keeps them all from matching generation 0 before anything is
    // recorded.
    for (int i = 0; i < 25; i++)
      choiceLocations[i] = -1;
  }

  public final void parseProgram()
          throws ParseException {
    // The listed kinds are exactly those parsePrimary can begin with. If parsePrimary gains a new
    // starting kind, this list, the argument-list list and the mask rows must change with it.
    switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
      case 8:
      case 9:
      case 11:
      case 12:
      case 28:
      case 38:
      case 39:
      case 40:
      case 41:
        parseLogical();
        break;
      case 0:
        // Empty program okay
        break;
      default:
        choiceLocations[0] = generation;
        throw ParseErrors.fail(this, -1);
    }
    // Whatever the logical chain leaves unconsumed must be kind 0. Trailing tokens therefore fail
    // here, with the kinds that could have continued the expression listed as expected.
    consume(0);
  }

  public final void parseLogical()
          throws ParseException {
    // Accepts one or more comparisons separated by kinds 26, 27 or 29–36, left to right. For kinds
    // 8 26 8, the first 8 is a comparison, 26 is consumed, the second 8 is another comparison, and
    // the loop ends at whatever follows.
    label_1:
    while (true) {
      parseComparison();
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 26:
        case 27:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
          break;
        default:
          // The stop is recorded rather than failed, because a caller may still accept the next
          // token. If none does, consume lists this point's separator kinds as alternatives.
          choiceLocations[1] = generation;
          break label_1;
      }
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 26:
          consume(26);
          break;
        case 27:
          consume(27);
          break;
        case 29:
          consume(29);
          break;
        case 30:
          consume(30);
          break;
        case 31:
          consume(31);
          break;
        case 32:
          consume(32);
          break;
        case 33:
          consume(33);
          break;
        case 34:
          consume(34);
          break;
        case 35:
          consume(35);
          break;
        case 36:
          consume(36);
          break;
        default:
          choiceLocations[2] = generation;
          throw ParseErrors.fail(this, -1);
      }
    }
  }

  public final void parseComparison()
          throws ParseException {
    // Joins parseMultiplicative results with kinds 20–25. These bind more loosely than 11 and 12
    // and more tightly than the logical separators.
    label_2:
    while (true) {
      parseMultiplicative();
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
          break;
        default:
          choiceLocations[3] = generation;
          break label_2;
      }
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 20:
          consume(20);
          break;
        case 21:
          consume(21);
          break;
        case 22:
          consume(22);
          break;
        case 23:
          consume(23);
          break;
        case 24:
          consume(24);
          break;
        case 25:
          consume(25);
          break;
        default:
          choiceLocations[4] = generation;
          throw ParseErrors.fail(this, -1);
      }
    }
  }

  public final void parseMultiplicative()
          throws ParseException {
    // Joins parseUnary results with kinds 11 or 12. parsePrimary also takes 11 or 12 as a prefix,
    // so after a complete operand one of them is taken here as a joiner, and a second one right
    // after it becomes the prefix of the next primary.
    label_3:
    while (true) {
      parseUnary();
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 11:
        case 12:
          break;
        default:
          choiceLocations[5] = generation;
          break label_3;
      }
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 11:
          consume(11);
          break;
        case 12:
          consume(12);
          break;
        default:
          choiceLocations[6] = generation;
          throw ParseErrors.fail(this, -1);
      }
    }
  }

  public final void parseUnary()
          throws ParseException {
    // Joins primaries with kinds 13–16, the tightest-binding joiners in the chain.
    label_4:
    while (true) {
      parsePrimary();
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 13:
        case 14:
        case 15:
        case 16:
          break;
        default:
          choiceLocations[7] = generation;
          break label_4;
      }
      switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
        case 13:
          consume(13);
          break;
        case 14:
          consume(14);
          break;
        case 15:
          consume(15);
          break;
        case 16:
          consume(16);
          break;
        default:
          choiceLocations[8] = generation;
          throw ParseErrors.fail(this, -1);
      }
    }
  }



  public final void parsePrimary()
          throws ParseException {
    // A primary is an optional 28, an optional 11 or 12, one core form and an optional trailing
    // 17, in that order.
    switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
      case 28:
        consume(28);
        break;
      default:
        choiceLocations[9] = generation;
    }
    switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
      case 11:
      case 12:
        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
          case 11:
            consume(11);
            break;
          case 12:
            consume(12);
            break;
          default:
            choiceLocations[10] = generation;
            throw ParseErrors.fail(this, -1);
        }
        break;
      default:
        choiceLocations[11] = generation;
    }
    // The core form is a single 8 or 38, a nested logical chain between 9 and 10, or a form opened
    // by 39, 40 or 41. Only the last of these may take an argument list, and any other kind fails
    // after recording choice point 14.
    switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
      case 8:
      case 38:
        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
          case 8:
            consume(8);
            break;
          case 38:
            consume(38);
            break;
          default:
            choiceLocations[24] = generation;
            throw ParseErrors.fail(this, -1);
        }
        break;
      case 9:
        consume(9);
        parseLogical();
        consume(10);
        break;
      case 39:
      case 40:
      case 41:
        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
          case 39:
          case 41:
            switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
              case 39:
                consume(39);
                break;
              case 41:
                // After 41 come one or more pieces and a closing 42. Each piece is a 37, or a 39
                // followed by raw tokens of the listed kinds that are not parsed as nested
                // expressions. Trace for 41 39 9 10 37 42: 39 starts a piece, 9 and 10 are raw
                // tokens, 37 ends the run and forms another piece, and 42 closes the form.
                consume(41);
                label_5:
                while (true) {
                  switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                    case 37:
                      consume(37);
                      break;
                    case 39:
                      consume(39);
                      label_6:
                      while (true) {
                        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                          case 9:
                          case 10:
                          case 11:
                          case 12:
                          case 13:
                          case 15:
                          case 16:
                          case 18:
                          case 22:
                          case 24:
                          case 26:
                          case 27:
                          case 28:
                          case 38:
                            break;
                          default:
                            choiceLocations[19] = generation;
                            break label_6;
                        }
                        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                          case 9:
                            consume(9);
                            break;
                          case 10:
                            consume(10);
                            break;
                          case 11:
                            consume(11);
                            break;
                          case 12:
                            consume(12);
                            break;
                          case 13:
                            consume(13);
                            break;
                          case 15:
                            consume(15);
                            break;
                          case 16:
                            consume(16);
                            break;
                          case 18:
                            consume(18);
                            break;
                          case 22:
                            consume(22);
                            break;
                          case 24:
                            consume(24);
                            break;
                          case 26:
                            consume(26);
                            break;
                          case 27:
                            consume(27);
                            break;
                          case 28:
                            consume(28);
                            break;
                          case 38:
                            consume(38);
                            break;
                          default:
                            choiceLocations[20] = generation;
                            throw ParseErrors.fail(this, -1);
                        }
                      }
                      break;
                    default:
                      choiceLocations[21] = generation;
                      throw ParseErrors.fail(this, -1);
                  }
                  // Only 37 or 39 continues the piece loop; anything else leaves it, and
                  // consume(42) then checks the close.
                  switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                    case 37:
                    case 39:
                      break;
                    default:
                      choiceLocations[22] = generation;
                      break label_5;
                  }
                }
                consume(42);
                break;
              default:
                choiceLocations[23] = generation;
                throw ParseErrors.fail(this, -1);
            }
            break;
          case 40:
            consume(40);
            break;
          default:
            choiceLocations[12] = generation;
            throw ParseErrors.fail(this, -1);
        }
        // Optional argument list
        switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
          case 9:
            consume(9);
            switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
              case 8:
              case 9:
              case 11:
              case 12:
              case 28:
              case 38:
              case 39:
              case 40:
              case 41:
                label_7:
                while (true) {
                  parseLogical();
                  switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                    case 18:
                    case 19:
                      break;
                    default:
                      choiceLocations[16] = generation;
                      break label_7;
                  }
                  switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
                    case 18:
                      consume(18);
                      break;
                    case 19:
                      consume(19);
                      break;
                    default:
                      choiceLocations[17] = generation;
                      throw ParseErrors.fail(this, -1);
                  }
                }
                break;
              default:
                choiceLocations[18] = generation;
            }
            consume(10);
            break;
          default:
            choiceLocations[13] = generation;
        }
        break;
      default:
        choiceLocations[14] = generation;
        throw ParseErrors.fail(this, -1);
    }
    switch ((lookaheadKind == -1) ? peekKind() : lookaheadKind) {
      case 17:
        consume(17);
        break;
      default:
        choiceLocations[15] = generation;
    }
  }

  /**
   * Reuses a token already fetched by peekKind before asking tokenSource for a new one. On a kind
   * match it bumps generation and returns the token.
   */
  public final Token consume(int kind) throws ParseException {
    Token oldToken = currentToken;
    if (currentToken.next != null) {
      currentToken = currentToken.next;
    } else {
      currentToken = currentToken.next = tokenSource.nextToken();
    }
    // Clearing the cache here makes the next switch read the token after the one just taken.
    lookaheadKind = -1;
    if (currentToken.kind == kind) {
      generation++;
      return currentToken;
    }
    // Restoring currentToken makes the exception's currentToken.next the offending token, whose
    // position the message reports.
    currentToken = oldToken;
    expectedKind = kind;

    expectedList.clear();
    // One slot per kind 0–44 collects the wanted kind plus the mask rows of every choice point
    // recorded at this same generation. Example: for a lone 8 followed by 10, consume(8) makes
    // generation 1 and the returning levels record points 15, 7, 5, 3 and 1. consume(0) then fails
    // on 10, listing kind 0 and the kinds in those five rows.
    boolean[] la1tokens = new boolean[45];
    if (expectedKind >= 0) {
      la1tokens[expectedKind] = true;
      expectedKind = -1;
    }
    for (int i = 0; i < 25; i++) {
      if (choiceLocations[i] == generation) {
        for (int j = 0; j < 32; j++) {
          // Bit j of expectedMask0 marks kind j, and bit j of expectedMask1 marks kind 32+j.
          // expectedMask1 bits above 12 would index past the 45 slots.
          if ((expectedMask0[i] & (1 << j)) != 0) {
            la1tokens[j] = true;
          }
          if ((expectedMask1[i] & (1 << j)) != 0) {
            la1tokens[32 + j] = true;
          }
        }
      }
    }
    // Each kind becomes a one-element sequence in ascending order, and buildMessage prints them
    // one per line.
    for (int i = 0; i < 45; i++) {
      if (la1tokens[i]) {
        expectedTokens = new int[1];
        expectedTokens[0] = i;
        expectedList.add(expectedTokens);
      }
    }
    int[][] exptokseq = new int[expectedList.size()][];
    for (int i = 0; i < expectedList.size(); i++) {
      exptokseq[i] = expectedList.get(i);
    }
    throw new ParseException(currentToken, exptokseq, tokenImage);
  }

  /** Returns the kind of the next token, fetching it from the token manager if needed. */
  public final int peekKind() {
    Token current = currentToken;
    Token next = current.next;
    // lastToken gets currentToken.next before any fetch, so it stays null when the next token has
    // to be read here. Fetched tokens are linked into the chain so that consume reuses them.
    lastToken = next;
    if (next == null) {
      next = tokenSource.nextToken();
      current.next = next;
    }
    return lookaheadKind = next.kind;
  }

  // Token kinds expected at each choice point: bits of the first table are kinds 0-31,
  // bits of the second are kinds 32-44.
  public static int[] expectedMask0, expectedMask1;

  static {
    // Row i belongs to choiceLocations[i]. A new choice point needs a row in both tables and a
    // raise of the 25 used for choiceLocations and for the loop in consume.
    expectedMask0 = new int[]{
            0x10001b01,
            0xec000000,
            0xec000000,
            0x03f00000,
            0x03f00000,
            0x00001800,
            0x00001800,
            0x0001e000,
            0x0001e000,
            0x10000000,
            0x00001800,
            0x00001800,
            0x00000000,
            0x00000200,
            0x00000300,
            0x00020000,
            0x000c0000,
            0x000c0000,
            0x10001b00,
            0x1d45be00,
            0x1d45be00,
            0x00000000,
            0x00000000,
            0x00000000,
            0x00000100,
    };
    expectedMask1 = new int[]{
            0x3c0,
            0x01f,
            0x01f,
            0x000,
            0x000,
            0x000,
            0x000,
            0x000,
            0x000,
            0x000,
            0x000,
            0x000,
            0x380,
            0x000,
            0x3c0,
            0x000,
            0x000,
            0x000,
            0x3c0,
            0x040,
            0x040,
            0x0a0,
            0x0a0,
            0x280,
            0x040,
    };

  }

}
