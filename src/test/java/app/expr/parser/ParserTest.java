/*
 * Feeds strings through Parser.parseProgram and checks both what parses and the exact
 * ParseException text: the token met, its line and column, and the kinds listed after "Was
 * expecting one of:". The error tests pin the token manager's choices, such as longest match,
 * keyword lookup and tab columns, through the parser's messages.
 */
package app.expr.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ParserTest {

    private static void parse(String input) throws ParseException {
        // The string is encoded as UTF-8 bytes and read as an input stream, as a file would be.
        new Parser(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8))).parseProgram();
    }

    private static String error(String input) {
        try {
            parse(input);
        } catch (ParseException e) {
            // Line separators differ by platform; turning them into "\n" lets the expected
            // messages use one form.
            return e.getMessage().replace(System.lineSeparator(), "\n");
        }
        fail("parsed: " + input);
        // fail always throws, so this return is never reached; Java still requires a returned
        // value.
        return null;
    }

    @Test
    public void parsesTheGrammar() throws ParseException {
        // Empty input and white space alone both parse as a program.
        parse("");
        parse(" \t\r\n\f");
        parse("1 + 2 * 3");
        parse("max(1, 2; 3) >= 2 and !$x");
        parse("[@ Net sales (EU) 2019] % + \"a\"");
        parse("f() <> -2.5e-3 mod x_1 ^ 2 || a && b | c & d xor e nand f nor g xnor h or i <= 1");
    }

    @Test
    public void parsesInputLongerThanTheBuffer() throws ParseException {
        StringBuilder sum = new StringBuilder("1");
        // Each step adds " +\n 22", so the input runs past 10000 chars over well over a thousand
        // lines.
        while (sum.length() < 10000) {
            sum.append(" +\n 22");
        }
        parse(sum.toString());
        // A single 9001-char variable token must also be read, with "+ 1" after it.
        parse("$" + "x".repeat(9000) + " + 1");
    }

    @Test
    public void consumeMismatchNamesTokenPositionAndNextKinds() {
        String message = error("1 2");
        // After the operand "1" a second number is out of place; it is reported at column 3, and
        // the list names what may follow an operand, from the end of input to operators and
        // keywords.
        assertTrue(message, message.startsWith("Encountered \" <NUMBER> \"2 \"\" at line 1, column 3.\n"));
        for (String kind : new String[] {"<EOF>", "\"+\"", "\"*\"", "\"%\"", "\">=\"", "\"and\"", "\"xnor\""}) {
            assertTrue(message, message.contains("\n    " + kind));
        }
        // An open bracket puts ")" among the kinds that may follow.
        assertTrue(message, error("(1").contains("\n    \")\" ..."));
        // "#" begins no token, so it arrives as <UNKNOWN>.
        assertTrue(error("1 # 2").startsWith("Encountered \" <UNKNOWN> \"# \"\" at line 1, column 3."));
    }

    @Test
    public void choicePointFailureListsWhatBeginsAnOperand() {
        String expected = "Was expecting one of:\n    <STRING> ...\n    \"(\" ...\n    \"+\" ...\n    \"-\" ...\n"
                + "    \"!\" ...\n    <NUMBER> ...\n    <IDENTIFIER> ...\n    <VARIABLE> ...\n    \"[\" ...\n";
        // The end token sits at the column of the last char, the "+" at column 3, and the message
        // is compared whole, down to the four spaces after the list.
        assertEquals("Encountered \"<EOF>\" at line 1, column 3.\n" + expected + "    ", error("1 +"));
        // A ")" where an operand must begin yields the same operand list, at column 5.
        assertTrue(error("1 + )").startsWith("Encountered \" \")\" \") \"\" at line 1, column 5.\n" + expected));
        // With no closing quote only the quote is a token, at column 1.
        assertTrue(error("\"open").startsWith("Encountered \" <UNKNOWN> \"\\\" \"\" at line 1, column 1."));
    }

    @Test
    public void positionsFollowTabsAndLineBreaks() {
        // "\r\n" is one line break and a tab moves to column 9, so in "\t2 3" the 2 is at column 9
        // and the 3 at column 11.
        assertTrue(error("1\t+\r\n\t2 3").startsWith("Encountered \" <NUMBER> \"3 \"\" at line 2, column 11."));
        assertTrue(error("1 +\r\r)").startsWith("Encountered \" \")\" \") \"\" at line 3, column 1."));
    }

    @Test
    public void longestMatchAndKeywords() {
        // "<=" is one token, so the stray second "2" is the error, at column 8.
        assertTrue(error("1 <= 2 2").contains("at line 1, column 8."));
        // An "e" with no exponent digits is given back and read as a name at column 4.
        assertTrue(error("1.5e").startsWith("Encountered \" <IDENTIFIER> \"e \"\" at line 1, column 4."));
        // "and" is a keyword that needs a right operand, and the input ends first.
        assertTrue(error("a and").startsWith("Encountered \"<EOF>\""));
        // "andy" is one name, so the error comes at the "1" after it.
        assertTrue(error("andy 1").startsWith("Encountered \" <NUMBER> \"1 \"\""));
    }
}
