package common;

/** One floating square of EffectsLinearLayout. */
public final class Particle {
    public int x;
    public int y;
    public int size;
    public int colorfulColor;
    public int grayColor;
    /**
     * Whether colorfulColor or grayColor is drawn follows Config.useSecondaryColor.
     */
    public float alpha;
}
