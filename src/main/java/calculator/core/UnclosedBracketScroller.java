/*
 * Scrolls until the close bracket's right edge meets the view's right edge: with getRight 500 and
 * width 300 the scroll x is 200.
 */
package calculator.core;

import com.draretro.MainActivity;

/**
 * Scrolls the bracket row so that its close bracket shows, while a bracket is open.
 */
public class UnclosedBracketScroller implements Runnable {
    private final MainActivity activity;

    public UnclosedBracketScroller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.bracketScrollView.scrollTo(
                activity.closeBracketButton.getRight() - activity.bracketScrollView.getWidth(), 0);
    }
}
