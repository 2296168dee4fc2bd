/*
 * Receives the entry of a tapped history row; HistoryAdapter casts its context to this type to
 * deliver it.
 */
package calculator.core;

public interface HistoryClickListener {
    void onHistoryClick(HistoryEntry historyEntry);
}
