package common;

/** App-wide switches; useSecondaryColor picks the colourful particle colours of the main screen. */
public final class Config {
    /**
     * The switch is static, so it is shared across the process. It starts false, which selects the
     * grey colours.
     */
    public static boolean useSecondaryColor;
}
