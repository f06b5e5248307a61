import java.io.DataInputStream;

/**
 * A block of ready-broken display lines: a 2-byte line count, then each line as readUTF text.
 */
public final class TextBlock {
    public int lineCount;
    private String[] lines;

    public TextBlock(DataInputStream in) {
        try {
            lineCount = in.readUnsignedShort();
            lines = new String[lineCount];
            for (int i = 0; i < lineCount; i++) {
                lines[i] = in.readUTF();
            }
        } catch (Exception e) {
        }
    }

    public final String getLine(int i) {
        return lines[i];
    }
}
