/*
 * Holds int[] attribute lists whose positions index the TypedArray that obtainStyledAttributes
 * returns.
 */
package teldedor.radiovietnam;

/**
 * Styled attribute arrays that the views read with obtainStyledAttributes.
 */
final class Styles {
    static final class ScrimAttrs {
        /** Index 0: the drawable painted as the scrim over the system window insets. */
        static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
    }
}
