/*
 * Loads images from a resource named "/" plus one character, laid out as an unsigned count byte,
 * then that many int offsets, then the image data. In sequential mode, readImage decodes the frame
 * at currentIndex straight from the open stream. When preloadCount is positive, the bytes before
 * offsets[preloadCount] are read into pixelData, and createImage or selectFrame decode frames from
 * memory. selectFrame goes through an optional cache keyed by frame and palette, which fills an
 * empty slot or else the least-used one. Errors are swallowed and give null images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private char resourceKey;
    public int imageCount = 0; //图像总数
    private int preloadCount = 0;
    private byte[] pixelData;
    private int[] offsets;
    public Image image;

    private DataInputStream stream;
    /**
     * Frame the stream is positioned at; readImage and getStream advance it by one.
     */
    private int currentIndex; //当前帧序号

    private int cacheSize = 128;
    private Image[] cachedImages; //缓存的图像
    private short[] cachedKeys; // 缓存对应的帧序号
    private byte[] cacheUses; //缓存使用频次
    private byte[] cachePalettes; //缓存标记
    /**
     * Slot where the replacement scan starts.
     */
    private int cacheNext = 0; //置换下一位置

	public SpriteSheet(char resId, int preloadCount, int cacheLen) {
		this.resourceKey = resId;
		this.preloadCount = preloadCount;
		this.currentIndex = 0;

        try {
            InputStream res = "".getClass().getResourceAsStream("/" + resourceKey);
            stream = new DataInputStream(res);

            imageCount = stream.readUnsignedByte();
            offsets = new int[ imageCount ];
            for (int i = 0; i < imageCount; ++i) { // 读入
                offsets[i] = stream.readInt();
            }
        } catch (Exception e) {
        }

        cacheSize = cacheLen; //缓存长度
        loadPixels();
        // After the preload, the stream sits at frame preloadCount, so sequential reads continue
        // from there.
        currentIndex = preloadCount;
    }

    private void loadPixels() {
        // With preloadCount 0 or less, neither pixelData nor the cache arrays are allocated, so only
        // sequential readImage calls apply.
        if (preloadCount <= 0) { // 无效，则直接退出
            return;
        }

        // 读入一整帧给pixelData
        try {
            // offsets[preloadCount] serves as a byte length here, so every frame before preloadCount
            // is loaded in one block.
            pixelData = new byte[ offsets[preloadCount] ];
            stream.readFully(pixelData);
        } catch (Exception e) {
        }

        if (cacheSize > 0) {
            cachedImages = new Image[cacheSize];
            cachedKeys = new short[cacheSize];
            cacheUses = new byte[cacheSize];
            cachePalettes = new byte[cacheSize];

            clear();
        }
    }

	// 移位到第idx帧
    public final DataInputStream openStream(int frameIdx) {
        closeStream(stream);
        
        try {
            stream = new DataInputStream(("").getClass().getResourceAsStream("/" + resourceKey));
            // Example: with 10 images and offsets[3] = 500, the skip is 1 + 40 + 500 = 541 bytes.
            int pos = 1 + (imageCount << 2) + offsets[frameIdx]; //表头+帧偏移
            stream.skipBytes(pos);
        } catch (Exception e) {
            closeStream(stream);
        }

        currentIndex = frameIdx;
        return stream;
    }

    // 关闭
    public final void close() {
        closeStream(stream);
        stream = null;
    }

    private static void closeStream(DataInputStream stream) {
        if (stream != null) {
            try { stream.close(); } catch (Exception e) { }
        }
    }
	
	// 读取下一帧
    public final DataInputStream getStream() {
        // Assumes the caller reads exactly one frame from the returned stream.
        ++currentIndex;
        return stream;
    }

	// 读取图像
    public final Image readImage() {
        Image result = null;
        try {
            // A frame's length is the gap to the next offset.
            int dataLen = offsets[currentIndex + 1] - offsets[currentIndex]; // 为图像大小
            byte[] bytes = new byte[dataLen];
            stream.readFully(bytes); // 读入
            result = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
        ++currentIndex;
        return result;
    }

	// 从缓存中查找对应帧序号的图像
    private Image getCachedImage(int frameIdx, byte[] palettes, int palette) {
        if (cacheSize > 0) {
            for (int idx = 0; idx < cacheSize; ++idx) {
                // A null palette set matches any cached entry for the frame. Otherwise the stored
                // palette number must match as well.
                if (cachedKeys[idx] == frameIdx && (palettes == null || cachePalettes[idx] == palette)) {
                    ++cacheUses[idx]; // 使用记录+1
                    return cachedImages[idx];
                }
            }

			// 缓存中没有,找空位或使用次数最少的位置替换
            int fewestUses = 99999;
            int insertPos = 0;
            int searchPos = cacheNext;
            for (int n = 0; n < cacheSize; ++n, ++searchPos) {
                if (searchPos >= cacheSize) searchPos = 0; //重新扫
                if (cachedKeys[searchPos] == -1) { // -1代表无效，则不用找了
                    insertPos = searchPos;
                    break;
                }
                if (cacheUses[searchPos] < fewestUses) {
                    fewestUses = cacheUses[searchPos];
                    insertPos = searchPos;
                }
            }

			// 读入新图片
            cachedImages[insertPos] = decodeImage(frameIdx, palettes, palette);
			// 重置记录
            cacheUses[insertPos] = 1;
            cachedKeys[insertPos] = (short) frameIdx;
            cachePalettes[insertPos] = (byte) palette;
			return cachedImages[insertPos];
        }
        return decodeImage(frameIdx, palettes, palette);
    }

	// 清除所有缓存
    public final void clear() {
        image = null;
        for (int idx = 0; idx < cacheSize; ++idx) {
            // -1 marks an empty slot. clear needs the cache arrays, which exist only when
            // preloadCount and cacheSize are both positive.
            cachedKeys[idx] = -1; //-1代表无效
            cacheUses[idx] = 0;
            cachedImages[idx] = null;
            cachePalettes[idx] = -1;
        }
    }
	
	public final void selectFrame(int frameIdx) {
        // Stores the result in the image field and ignores palettes.
        image = getCachedImage(frameIdx, null, -1);
    }
	
	public final Image createImage(int index) {
        Image img = null;
        int offset;
        try {
            offset = offsets[index];
			
            int dataLen = offsets[index + 1] - offset;
            // A zero-length frame yields null.
            if (dataLen == 0) {
                return null;
            }
            img = Image.createImage(pixelData, offset, dataLen);
        } catch (Exception e) {
        }
        return img;
    }

    private Image decodeImage(int index, byte[] palettes, int palette) {
        Image img = null;
        try {
            int offset = offsets[index]; //位置
            int dataLen = offsets[index + 1] - offsets[index]; //长度
            if (dataLen == 0) {
                return null;
            }

            // 用palettes中第palette组调色板数据覆盖图像中的调色板
            if (palettes != null) {
                // palettes[0] holds the colour count n, and each palette is n*3+4 bytes long.
                // Example: n=16 gives 52 bytes, with palette 2 starting at 105.
                int colorLen = palettes[0] * 3 + 4;
                // The palette bytes are written into pixelData 41 bytes into the frame, and the
                // change stays for any later decode of that frame.
                System.arraycopy(palettes, 1 + palette * colorLen, pixelData, offset + 41, colorLen);
            }
            img = Image.createImage(pixelData, offset, dataLen);
        } catch (Exception e) {
        }

        return img;
    }
}
