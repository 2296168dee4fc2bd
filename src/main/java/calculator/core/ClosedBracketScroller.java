/*
 * Each run sets MainActivity's bracketScrollView back to horizontal scroll 0; the scroller keeps
 * only the activity it was built with.
 */
package calculator.core;

import com.draretro.MainActivity;

/**
 * Scrolls the bracket row back to its start once every bracket is closed.
 */
public class ClosedBracketScroller implements Runnable {
    private final MainActivity activity;

    public ClosedBracketScroller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bracketScrollView.scrollTo(0, 0);
    }
}
