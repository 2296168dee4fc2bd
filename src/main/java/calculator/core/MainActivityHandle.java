package calculator.core;

/**
 * What MainActivity hands to its fling listener to be reached through.
 */
public interface MainActivityHandle {
}
