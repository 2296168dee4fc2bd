/*
 * Binds a list of HistoryEntry rows to a RecyclerView: onCreateViewHolder inflates the given
 * layout at screen width, onBindViewHolder fills the expression and result texts and wires the
 * taps, and the item count is the list size, blanks included. The list is read at every bind, so
 * what it holds at bind time is what shows.
 */
package calculator.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draretro.R;

import java.util.List;

/**
 * Shows the stored calculations, one row each. The context is the activity, which hears a tap on
 * a row as a HistoryClickListener and one on its delete control as a DeleteListener. Blank entries
 * pad the end of the list: they show empty and take neither.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    public interface DeleteListener {
        void onHistoryDelete(int position);
    }

    private final Context context;
    private final int layout;
    private final List<HistoryEntry> historyEntries;
    private final int screenWidth;

    public HistoryAdapter(Context context, int layout, List<HistoryEntry> historyEntries, int screenWidth) {
        this.context = context;
        this.layout = layout;
        this.historyEntries = historyEntries;
        this.screenWidth = screenWidth;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // The row's width is forced to screenWidth, overriding the width the layout file gives.
        view.getLayoutParams().width = screenWidth;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final HistoryEntry historyEntry = historyEntries.get(position);
        holder.expression.setText(historyEntry.expression);
        holder.result.setText(historyEntry.result);
        boolean blank = historyEntry.expression.isEmpty();
        // INVISIBLE rather than GONE keeps a blank row laid out like a real one.
        holder.delete.setVisibility(blank ? View.INVISIBLE : View.VISIBLE);
        // Listeners are cleared for blanks because holders are reused: a holder that once showed a
        // real entry would otherwise keep its old taps.
        holder.itemView.setOnClickListener(blank ? null
                : v -> ((HistoryClickListener) context).onHistoryClick(historyEntry));
        holder.delete.setOnClickListener(blank ? null
                : v -> ((DeleteListener) context).onHistoryDelete(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return historyEntries.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView expression, result;
        final View delete;

        ViewHolder(View itemView) {
            super(itemView);
            expression = itemView.findViewById(R.id.history_expression);
            result = itemView.findViewById(R.id.history_result);
            delete = itemView.findViewById(R.id.history_delete);
        }
    }
}
