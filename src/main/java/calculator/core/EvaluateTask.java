/*
 * Evaluates the display text by recursive descent: execute calls sum, and each level calls the
 * next tighter one, sum to product to power to unary to primary, with primary calling sum again
 * inside brackets. All levels share position, an index into text that each advances past what it
 * takes, and peek skips spaces before every look. A failure anywhere surfaces as
 * NumberFormatException and ends in NaN, as does text left over after the outer sum.
 */
package calculator.core;

import com.draretro.MainActivity;

/**
 * Evaluates the expression as the display writes it and stores the value in activity.result at
 * once, so that the caller's showResult(result) on the next line shows it. The value is NaN when
 * the text is not one whole expression.
 *
 * <p>Numbers take "." and the "," group separators, which are ignored. Postfix "%" (a hundredth)
 * and prefix "−", "-" and "√" bind first, then "^", then "×" and "/", then "+" and "−"; each
 * level is read left to right. A "√" right after an operand multiplies it: "9√4" is 18.
 */
public class EvaluateTask {
    private final MainActivity activity;
    private final String text;
    private int position;

    public EvaluateTask(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    public void execute() {
        // Reset on every call, so the same task can be executed again.
        position = 0;
        double value;
        try {
            value = sum();
            if (peek() != 0) {
                // Text left after the outer sum, such as the ")" of "2)", makes the whole value
                // NaN.
                value = Double.NaN;
            }
        } catch (NumberFormatException incomplete) {
            value = Double.NaN;
        }
        activity.result = value;
    }

    /** The next char after any spaces, or 0 at the end of the text. */
    private char peek() {
        while (position < text.length() && text.charAt(position) == ' ') {
            position++;
        }
        return position < text.length() ? text.charAt(position) : 0;
    }

    private double sum() {
        double value = product();
        while (true) {
            char c = peek();
            if (c == '+') {
                position++;
                value += product();
            } else if (c == '−' || c == '-') {
                position++;
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() {
        double value = power();
        while (true) {
            char c = peek();
            if (c == '×') {
                position++;
                value *= power();
            } else if (c == '/') {
                position++;
                // Division follows double arithmetic: dividing by zero gives an infinity or NaN,
                // with no exception.
                value /= power();
            } else if (c == '√') {
                value *= power();
            } else {
                return value;
            }
        }
    }

    private double power() {
        double value = unary();
        while (peek() == '^') {
            position++;
            // The loop folds left to right, so "2^3^2" is 64, and the exponent may be signed, as
            // in "2^−1".
            value = Math.pow(value, unary());
        }
        return value;
    }

    private double unary() {
        char c = peek();
        if (c == '−' || c == '-') {
            position++;
            // Negation binds tighter than "^": "−2^2" is (−2) squared, 4.
            return -unary();
        }
        if (c == '√') {
            position++;
            return Math.sqrt(unary());
        }
        double value = primary();
        while (peek() == '%') {
            position++;
            value /= 100;
        }
        return value;
    }

    /** A bracketed sum or a number; Double.parseDouble refuses an empty or malformed one. */
    private double primary() {
        if (peek() == '(') {
            position++;
            double value = sum();
            if (peek() != ')') {
                throw new NumberFormatException("unclosed bracket");
            }
            position++;
            return value;
        }
        int start = position;
        // Spaces end a number, since this loop does not skip them; "1,234.5" parses as 1234.5,
        // while "1.2.3" or no digits at all makes parseDouble throw.
        while (position < text.length() && ("0123456789.,".indexOf(text.charAt(position)) >= 0)) {
            position++;
        }
        return Double.parseDouble(text.substring(start, position).replace(",", ""));
    }
}
