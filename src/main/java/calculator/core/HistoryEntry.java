/*
 * Gson uses the field names as JSON keys, so the stored array has "result" and "expression" keys
 * and a renamed field would no longer read them.
 */
package calculator.core;

/**
 * One stored calculation, as Gson writes it to and reads it from PREVIOUS_CALCULATION.
 */
public class HistoryEntry {
    public String result;
    public String expression;

    public HistoryEntry(String result, String expression) {
        this.result = result;
        this.expression = expression;
    }
}
