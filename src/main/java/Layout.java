/**
 * Screen layout constants.
 */
public final class Layout {
    // Width of the title menu panel: one 4-glyph label plus its frame.
    public static final int menuWidth = 66;
}
