/*
 * Draws an isometric tile map of diamond tiles, each 32 pixels wide and 16 high, onto a 128x128
 * screen, together with level objects, map entries and three heroes. readFrameTable sets the image
 * count; loadLevel then reads the map over several calls. setViewSize must run before loadLevel,
 * because loadLevel takes maxOriginX and maxOriginY from tileCols and tileRows. setViewPosition
 * paints a wrapping off-screen buffer of 16x8 cells. scrollHorizontal and scrollVertical move a
 * sub-cell offset and shift the buffer by one column or row, repainting only the strip that comes
 * into view. render copies the buffer and then draws the objects in depth order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMapRenderer {
    public SpriteSheet tileSheet;
    public int mapWidth = 32;
    public int mapHeight = 32;
    /**
     * firstEntryIndex and lastEntryIndex bound the half-open range of mapState entries that belong
     * to the current level.
     */
    public int firstEntryIndex = 0;
    public int lastEntryIndex = 0;
    /**
     * screenX and screenY hold the map's extent in buffer cells (16 and 8 pixels), with a margin
     * added in loadLevel.
     */
    public int screenX;
    public int screenY;
    /**
     * Indexed by tile byte minus one; a 0 entry marks a tile that blocks movement.
     */
    public static byte[] tileWalkable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1};
    public int loadIndex = 0;
    /**
     * Each flag is set at the start of drawObjects and cleared once that hero has been drawn
     * between objects, so no hero is drawn twice in a frame.
     */
    public boolean hero0Pending = true;
    public boolean hero1Pending = true;
    public boolean hero2Pending = true;
    public byte[] tileMap;
    /**
     * The frame tables below are indexed by image number and filled by readFrameTable: size,
     * anchor and whether the image is a strip of animation frames.
     */
    private byte[] frameWidths;
    private byte[] frameHeights;
    private byte[] frameOriginX;
    private byte[] frameAnchorX;
    private byte[] frameAnchorY;
    private byte[] frameTiled;
    public int imageCount;
    /**
     * A 1 marks an image that this level uses, and loadLevel creates only those images.
     */
    public byte[] imageFlags;
    /**
     * The four object arrays run in parallel over objectCount placed objects. An image index below
     * 0 draws nothing.
     */
    public byte[] objectTileX;
    public byte[] objectTileY;
    public byte[] objectImageIndex;
    public int offsetX;
    public int offsetY;
    /**
     * Reads an unsigned count, then six signed bytes per image. imageCount sizes imageFlags and
     * images in loadLevel, so this must run first. A read failure leaves the remaining table
     * entries at 0.
     */
    public final void readFrameTable(DataInputStream dis) {
        try {
            imageCount = dis.readUnsignedByte();
            frameWidths = new byte[imageCount];
            frameHeights = new byte[imageCount];
            frameOriginX = new byte[imageCount];
            frameAnchorX = new byte[imageCount];
            frameAnchorY = new byte[imageCount];
            frameTiled = new byte[imageCount];
            for (int frame = 0; frame < imageCount; frame++) {
                frameWidths[frame] = dis.readByte();
                frameHeights[frame] = dis.readByte();
                frameOriginX[frame] = dis.readByte();
                frameAnchorX[frame] = dis.readByte();
                frameAnchorY[frame] = dis.readByte();
                frameTiled[frame] = dis.readByte();
            }
        } catch (Exception _e) {
        }
    }
    public Image[] images;
    public boolean hasOffsetX = false;
    public boolean hasOffsetY = false;
    public byte[] objectFlipMode;
    public int objectCount;
    public static int levelIndex;
    private GameScreen context;
    /**
     * Loads a level over several calls. The first call reads the map header and data, and each
     * call loads at most one flagged image. Once loadIndex reaches imageCount, the next call
     * resets mapState.tick. With imageCount 0 the level is never read.
     */
    public final void loadLevel() {
        if (loadIndex == imageCount) {
            context.game.mapState.tick = 0;
            return;
        }
        if (loadIndex == 0) {
            // Level data is stream 52 plus levelIndex in mapSheet; the image for frame i is
            // created from the same sheet later.
            DataInputStream dis = context.mapSheet.openStream(52 + levelIndex);
            tileMap = null;
            imageFlags = null;
            objectTileX = null;
            objectTileY = null;
            objectImageIndex = null;
            objectFlipMode = null;
            try {
                mapWidth = dis.readUnsignedByte();
                mapHeight = dis.readUnsignedByte();
                // Example for an 8x8 map: isoX(8,0) = 128 + 112 = 240, and (240 + 16) >> 4 = 16,
                // plus 2 gives screenX 18. isoY(8,8) = 128, and 128 >> 3 = 16, plus 6 gives
                // screenY 22. With 10 columns, maxOriginX = 8.
                screenX = ((isoX(mapWidth, 0) + 16) >> 4) + 2;
                screenY = (isoY(mapWidth, mapHeight) >> 3) + 6;
                maxOriginX = screenX - tileCols;
                maxOriginY = screenY - tileRows;
                int mapW = isoX(mapWidth, 0) + 16;
                int mapH = isoY(mapWidth, mapHeight);
                // A map narrower than the 128-pixel screen gets a negative centring offset; for
                // example, a width of 96 gives (96 - 128) >> 1 = -16.
                if (mapW < 128) {
                    hasOffsetX = true;
                    offsetX = (mapW - 128) >> 1;
                } else {
                    hasOffsetX = false;
                }
                if (mapH < 128) {
                    hasOffsetY = true;
                    offsetY = (mapH - 128) >> 1;
                } else {
                    hasOffsetY = false;
                }
                tileMap = new byte[mapWidth * mapHeight];
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        tileMap[row * mapWidth + col] = dis.readByte();
                    }
                }
                imageFlags = new byte[imageCount];
                for (int frame = 0; frame < imageCount; frame++) {
                    imageFlags[frame] = dis.readByte();
                }
                objectCount = dis.readInt();
                objectTileX = new byte[objectCount];
                objectTileY = new byte[objectCount];
                objectImageIndex = new byte[objectCount];
                objectFlipMode = new byte[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    objectTileX[i] = dis.readByte();
                    objectTileY[i] = dis.readByte();
                    objectImageIndex[i] = dis.readByte();
                    objectFlipMode[i] = dis.readByte();
                }
                // Slots 0 to imageCount-1 line up with the frame tables; loadLevel fills only
                // flagged slots there, and the rest stay null.
                images = new Image[imageCount * 2];
                boolean findFirst = true;
                boolean findLast = true;
                // firstEntryIndex is the first entry whose level equals levelIndex.
                // lastEntryIndex is the first entry of level levelIndex+1, or entryCount if there
                // is none. drawObjects relies on entries being grouped by level in this order.
                for (int entry = 0; entry < context.game.mapState.entryCount; entry++) {
                    if (context.game.mapState.levels[entry] == levelIndex && findFirst) {
                        firstEntryIndex = entry;
                        findFirst = false;
                    }
                    if (context.game.mapState.levels[entry] == levelIndex + 1 && findLast) {
                        lastEntryIndex = entry;
                        findLast = false;
                    }
                    if (findFirst) {
                        lastEntryIndex = 0;
                    }
                    if (findLast) {
                        lastEntryIndex = context.game.mapState.entryCount;
                    }
                }
            } catch (Exception _e) {
            }
            context.mapSheet.close();
        }
        // loads at most one flagged image per call
        int loaded = 0;
        // Unflagged images are skipped within the same call, and the loop returns at the top of
        // the next pass after one load. With flags {0,1,1}, the first call loads image 1 and
        // leaves loadIndex at 2. The second call loads image 2, leaving loadIndex at 3, and the
        // third call takes the early return that resets tick.
        do {
            if (loaded >= 1) {
                return;
            }
            if (imageFlags[loadIndex] == 1) {
                images[loadIndex] = context.mapSheet.createImage(loadIndex);
                loaded++;
            }
            loadIndex++;
        } while (loadIndex != imageCount);
    }
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public final void render(Graphics gfx) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        // the tile buffer wraps around, so it is drawn in four clipped parts
        int wrapPixelsX = wrapX * 16;
        int wrapPixelsY = wrapY * 8;
        int mainWidth = bufferWidth - wrapPixelsX;
        int mainHeight = bufferHeight - wrapPixelsY;
        int baseX = -scrollX;
        int baseY = -scrollY;
        // Buffer column wrapX holds originTileX. With 10 columns and wrapX 3, wrapPixelsX is 48
        // and mainWidth is 112. Buffer pixels 48 to 159 land at baseX, and pixels 0 to 47 follow
        // them from baseX + 112.
        gfx.setClip(baseX, baseY, mainWidth, mainHeight);
        // Anchor 20 is TOP | LEFT.
        gfx.drawImage(bufferImage, baseX - wrapPixelsX, baseY - wrapPixelsY, 20);
        // The remaining three parts draw the wrapped corner, the bottom strip and the right strip,
        // each shifted so that the buffer's low columns or rows follow the main region.
        gfx.setClip(baseX + mainWidth, baseY + mainHeight, wrapPixelsX, wrapPixelsY);
        gfx.drawImage(bufferImage, baseX + mainWidth, baseY + mainHeight, 20);
        gfx.setClip(baseX, baseY + mainHeight, mainWidth, wrapPixelsY);
        gfx.drawImage(bufferImage, baseX - wrapPixelsX, baseY + mainHeight, 20);
        gfx.setClip(baseX + mainWidth, baseY, wrapPixelsX, mainHeight);
        gfx.drawImage(bufferImage, baseX + mainWidth, baseY - wrapPixelsY, 20);
        gfx.setClip(0, 0, 128, 128);
        drawObjects(gfx);
    }
    public static Sprite spriteBuffer;
    /**
     * Objects are drawn in array order, which serves as back-to-front order (by row, then column).
     * Map entries of this level are merged in, and each hero is drawn just before the first object
     * lying after its cell. Any hero not yet drawn goes on top at the end.
     */
    private void drawObjects(Graphics gfx) {
        hero0Pending = true;
        hero1Pending = true;
        hero2Pending = true;
        int entryIndex = firstEntryIndex;
        for (int objIndex = 0; objIndex < objectCount; objIndex++) {
            byte objX = objectTileX[objIndex];
            byte objY = objectTileY[objIndex];
            if (entryIndex < lastEntryIndex) {
                for (int entry = entryIndex; entry < lastEntryIndex; entry++) {
                    byte batX = context.game.mapState.xs[entry];
                    byte batY = context.game.mapState.ys[entry];
                    // An entry is drawn when it lies earlier in row-then-column order than this
                    // object. When the current object is the last one, all remaining entries are
                    // drawn. At the first later entry the scan stops, so entries must be sorted
                    // the same way. Done entries and entries of another level are skipped but
                    // still advance entryIndex.
                    if (objY > batY || objY == batY && objX > batX || objIndex == objectCount - 1) {
                        if (context.game.mapState.done[entry] == 0 && context.game.mapState.levels[entry] == levelIndex) {
                            int isoPos = isoX(batX, batY);
                            int isoPosY = isoY(batX, batY);
                            int screenPos = toScreenX(isoPos);
                            int screenPosY = toScreenY(isoPosY);
                            // Culls entries more than 30 pixels off the top or left, or starting
                            // past the 128-pixel screen.
                            if (screenPos > -30 && screenPos < 128 && screenPosY > -30 && screenPosY < 128) {
                                switch (context.game.mapState.kinds[entry]) {
                                    case 1: {
                                        // Kind 1 uses sprite frame values*2+1 and is drawn with
                                        // anchor 17 (TOP | HCENTER). It is centred 16 pixels right
                                        // of the tile's left corner, with its bottom 10 pixels
                                        // below the tile top.
                                        context.game.spriteSheet.selectFrame(0 + context.game.mapState.values[entry] * 2 + 1);
                                        gfx.drawImage(context.game.spriteSheet.image, screenPos + 16, screenPosY - context.game.spriteSheet.image.getHeight() + 10, 17);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                    entryIndex++;
                }
            }
            byte imgIndex;
            // Objects with a negative image index still take part in the entry merge above, but
            // draw nothing themselves.
            if ((imgIndex = objectImageIndex[objIndex]) >= 0) {
                drawLayersUpTo(gfx, objX, objY);
                byte flipMode = objectFlipMode[objIndex];
                int drawY = isoY(objX, objY) - frameAnchorY[imgIndex] - 1;
                int drawX;
                // Mirroring flips the anchor inside the 32-pixel tile width. For width 20 and
                // anchorX 4, the unflipped left edge is at iso - 4, and the flipped one is at iso
                // + 8, so the right edge lies at iso + 28.
                if (flipMode == 1) {
                    drawX = isoX(objX, objY) - frameWidths[imgIndex] + frameAnchorX[imgIndex] + 32;
                } else {
                    drawX = isoX(objX, objY) - frameAnchorX[imgIndex];
                }
                int screenX = toScreenX(drawX);
                int screenY = toScreenY(drawY);
                if (screenX > -60 && screenX < 128 && screenY > -60 && screenY < 128) {
                    int animFrame = 1;
                    // Shows frame 0 for 2 of every 16 ticks and frame 1 otherwise.
                    if ((context.game.frameCount & 15) < 2) {
                        animFrame = 0;
                    }
                    if (frameTiled[imgIndex] != 0) {
                        // A tiled image holds its frames side by side, so the source x is
                        // animFrame times the frame width.
                        GameScreen.drawClippedImage(gfx, images[imgIndex], screenX, screenY, animFrame * frameWidths[imgIndex], 0, frameWidths[imgIndex], images[imgIndex].getHeight());
                    } else {
                        if (flipMode == 0) {
                            gfx.drawImage(images[imgIndex], screenX, screenY, 20);
                        } else {
                            // Mirroring (transform 2) moves reference pixel (0,0) to the image's
                            // top-right corner. Placing it at screenX + width keeps the mirrored
                            // image's left edge at screenX.
                            spriteBuffer.setImage(images[imgIndex], images[imgIndex].getWidth(), images[imgIndex].getHeight());
                            spriteBuffer.defineReferencePixel(0, 0);
                            spriteBuffer.setTransform(2);
                            spriteBuffer.setRefPixelPosition(screenX + images[imgIndex].getWidth(), screenY);
                            spriteBuffer.paint(gfx);
                        }
                    }
                }
            }
        }
        if (hero0Pending) {
            context.game.drawHero(gfx, 0);
        }
        if (hero1Pending) {
            context.game.drawHero(gfx, 1);
        }
        if (hero2Pending) {
            context.game.drawHero(gfx, 2);
        }
    }
    /**
     * Hero positions are halved before they are compared with tile cells. A hero at posX 7 and
     * posY 4 sits in cell (3,2). It is drawn before an object at (5,2) or in row 3, but not before
     * one at (2,2).
     */
    private void drawLayersUpTo(Graphics gfx, int tileX, int tileY) {
        if (hero0Pending) {
            int heroX = context.game.heroes[0].posX >> 1;
            int heroY = context.game.heroes[0].posY >> 1;
            if (tileY > heroY || heroY == tileY && tileX > heroX) {
                context.game.drawHero(gfx, 0);
                hero0Pending = false;
            }
        }
        if (hero1Pending) {
            int heroX = context.game.heroes[1].posX >> 1;
            int heroY = context.game.heroes[1].posY >> 1;
            if (tileY > heroY || heroY == tileY && tileX > heroX) {
                context.game.drawHero(gfx, 1);
                hero1Pending = false;
            }
        }
        if (hero2Pending) {
            int heroX = context.game.heroes[2].posX >> 1;
            int heroY = context.game.heroes[2].posY >> 1;
            if (tileY > heroY || heroY == tileY && tileX > heroX) {
                context.game.drawHero(gfx, 2);
                hero2Pending = false;
            }
        }
    }
    public TileMapRenderer(GameScreen ctx) {
        context = ctx;
        // The 10x10 image only creates the shared Sprite; drawObjects swaps in the real image with
        // setImage before each mirrored draw.
        spriteBuffer = new Sprite(Image.createImage(10, 10));
    }
    // isometric projection of a map cell to pixel coordinates
    public final int isoX(int col, int row) {
        // Example for mapHeight 8: cell (0,7) gives 0, the leftmost corner, and cell (7,0) gives
        // 224. The added (mapHeight-1)*16 keeps every cell at x 0 or more.
        return (col - row) * 16 + (mapHeight - 1) * 16;
    }
    public static int isoY(int col, int row) {
        return (col + row) * 8;
    }
    public final boolean isWalkable(int col, int row) {
        int tileID;
        // Tile bytes are read unsigned and shifted down by one. Ids of 80 and above are always
        // blocked, whatever object stands there.
        if ((tileID = (tileMap[row * mapWidth + col] & 255) - 1) >= 80) {
            for (int obj = 0; obj < objectCount; obj++) {
                if (objectImageIndex[obj] >= 0 && col == objectTileX[obj] && row == objectTileY[obj]) {
                    return false;
                }
            }
            return false;
        }
        if (tileWalkable[tileID] == 0) {
            return false;
        }
        // Only an otherwise walkable step reaches the random-event roll. Each call may therefore
        // trigger an event, and a triggered event refuses the step.
        if (context.game.mapState.tryRandomEvent()) {
            return false;
        }
        return true;
    }
    private int screenToTileX(int screenX, int screenY) {
        // Inverts isoX/isoY. Since 2*isoY+isoX-16*mapHeight = 32*col-16, a point inside column c
        // gives raw in 32c..32c+31. Java's % keeps the sign, so raw -31..-1 also yields 0 and is
        // turned away as lying before column 0.
        int raw = 2 * screenY + screenX - 32 * mapHeight / 2;
        int remainder = raw % 32;
        int tileX = (raw - remainder) / 32;
        if (raw >= 0 && tileX < mapWidth) return tileX;
        return -1;
    }
    private int screenToTileY(int screenX, int screenY) {
        // The expression reduces to 32*row + 16 at a tile's projected corner, so truncating
        // division by 32 recovers the row. Raw values below 0 are rejected as screenToTileX does.
        int raw = 2 * screenY - screenX + 16 * mapHeight;
        int remainder = raw % 32;
        int tileY = (raw - remainder) / 32;
        if (raw >= 0 && tileY < mapHeight) return tileY;
        return -1;
    }
    public static int tileCols = 10;
    public static int tileRows = 24;
    public static int bufferHeight = 160;
    public static int bufferWidth = 192;
    /**
     * Each buffer cell is 16x8 pixels, so 10 columns and 24 rows give a 160x192 image. The shared
     * buffer is replaced, so setViewPosition must repaint it.
     */
    public static void setViewSize(int cols, int rows) {
        tileCols = cols;
        tileRows = rows;
        bufferWidth = cols << 4;
        bufferHeight = rows << 3;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }
    public int originTileX;
    public int originTileY;
    /**
     * wrapX and wrapY give the buffer column and row that currently hold originTileX and
     * originTileY. This lets scrolling reuse the buffer without copying it.
     */
    private int wrapX;
    private int wrapY;
    public int maxOriginX;
    public int maxOriginY;
    private boolean shiftRows(int delta) {
        if (!inRange(originTileY + delta, 0, maxOriginY)) return false;
        // Moving down, the old origin plus tileRows becomes the new bottom row. Moving up, the old
        // origin minus 1 becomes the new top row. Either row is painted into the buffer row just
        // vacated.
        int redrawRow = delta > 0 ? originTileY + tileRows : originTileY - 1;
        originTileY = originTileY + delta;
        // Adding tileRows keeps the sum non-negative before the modulo: wrapY 0 with delta -1
        // becomes 23 for 24 rows.
        wrapY += delta + tileRows;
        wrapY %= tileRows;
        for (int col = 0; col < tileCols; col++) {
            redrawTile(originTileX + col, redrawRow);
        }
        return true;
    }
    private boolean shiftColumns(int delta) {
        if (!inRange(originTileX + delta, 0, maxOriginX)) return false;
        int redrawCol = delta > 0 ? originTileX + tileCols : originTileX - 1;
        originTileX = originTileX + delta;
        wrapX += delta + tileCols;
        wrapX %= tileCols;
        for (int row = 0; row < tileRows; row++) {
            redrawTile(redrawCol, originTileY + row);
        }
        return true;
    }
    private void redrawTile(int col, int row) {
        if (!rectContains(col, row, originTileX, originTileY, tileCols, tileRows)) return;
        // A view cell maps to a buffer cell that is rotated by the wrap offset, modulo the view
        // size.
        int bufCol = (col - originTileX + wrapX) % tileCols;
        int bufRow = (row - originTileY + wrapY) % tileRows;
        int bufPixX = bufCol << 4;
        int bufPixY = bufRow << 3;
        int x0;
        int y0;
        int dx;
        int dy;
        int leftOffY;
        int rightOffY;
        // each buffer cell is covered by two diamond-shaped map tiles
        if ((col + row & 1) == 0) {
            x0 = col << 4;
            y0 = (row << 3) + 8;
            dx = 16;
            dy = -8;
            leftOffY = 0;
            rightOffY = -8;
        } else {
            x0 = col << 4;
            y0 = row << 3;
            dx = 16;
            dy = 8;
            leftOffY = -8;
            rightOffY = 0;
        }
        // The two ends of the cell's diagonal lie on a diamond edge, and each is mapped back to
        // the map tile on its side. A result of -1 means off the map and leaves that half black.
        int sx0 = screenToTileX(x0, y0);
        int sy0 = screenToTileY(x0, y0);
        int sx1 = screenToTileX(x0 + dx, y0 + dy);
        int sy1 = screenToTileY(x0 + dx, y0 + dy);
        bufferGraphics.setClip(bufPixX, bufPixY, 16, 8);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(bufPixX, bufPixY, 16, 8);
        // Both 32-pixel tiles are drawn overlapping the 16x8 clip, one starting 16 pixels left of
        // the cell and one at the cell. Each is raised by 8 pixels where its diamond starts above
        // the cell.
        int bufPixX1 = bufPixX - 16;
        int bufPixY1 = bufPixY + leftOffY;
        int bufPixX2 = bufPixX + 0;
        int bufPixY2 = bufPixY + rightOffY;
        if (sx0 >= 0 && sy0 >= 0) {
            drawTile(bufferGraphics, sx0, sy0, bufPixX1, bufPixY1);
        }
        if (sx1 >= 0 && sy1 >= 0) {
            drawTile(bufferGraphics, sx1, sy1, bufPixX2, bufPixY2);
        }
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }
    private void drawTile(Graphics gfx, int col, int row, int destX, int destY) {
        int tileIndex = (tileMap[row * mapWidth + col] & 255) - 1;
        // Tile ids of 96 and above reuse the frames 96 places lower; for example, byte 100 gives
        // id 99 and draws frame 3.
        if (tileIndex >= 96) {
            tileIndex = tileIndex - 96;
        }
        tileSheet.selectFrame(0 + tileIndex);
        gfx.drawImage(tileSheet.image, destX, destY, 20);
    }
    /**
     * Needs a loaded map, for maxOriginX and maxOriginY, and a buffer from setViewSize. Scroll and
     * wrap are reset, and every view cell is repainted.
     */
    public final void setViewPosition(int col, int row) {
        originTileX = clamp(col, 0, maxOriginX);
        originTileY = clamp(row, 0, maxOriginY);
        scrollX = wrapX = 0;
        scrollY = wrapY = 0;
        for (int r = 0; r < tileRows; r++) {
            for (int c = 0; c < tileCols; c++) {
                redrawTile(originTileX + c, originTileY + r);
            }
        }
    }
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
    private static boolean inRange(int value, int min, int max) {
        if (value < min) return false;
        if (value > max) return false;
        return true;
    }
    private static boolean rectContains(int px, int py, int rx, int ry, int rw, int rh) {
        if (px < rx) return false;
        if (py < ry) return false;
        if (px >= rx + rw) return false;
        if (py >= ry + rh) return false;
        return true;
    }
    public int scrollX;
    public int scrollY;
    /**
     * The step is clamped to 16 pixels, so one call shifts at most one column. scrollX stays
     * within 0 to 16 inclusive. For example, 10 + 10 = 20 shifts right and becomes 4, or stays at
     * 16 at the map edge; the new offset is returned.
     */
    public final int scrollHorizontal(int delta) {
        if (delta > 16) delta = 16;
        if (delta < -16) delta = -16;
        scrollX += delta;
        if (scrollX < 0) {
            if (shiftColumns(-1)) scrollX += 16;
            else scrollX = 0;
            return scrollX;
        }
        if (scrollX > 16) {
            if (shiftColumns(1)) scrollX -= 16;
            else scrollX = 16;
            return scrollX;
        }
        return scrollX;
    }
    /**
     * Works like scrollHorizontal, using 8-pixel rows and a range of 0 to 8.
     */
    public final int scrollVertical(int delta) {
        if (delta > 8) delta = 8;
        if (delta < -8) delta = -8;
        scrollY += delta;
        if (scrollY < 0) {
            if (shiftRows(-1)) scrollY += 8;
            else scrollY = 0;
            return scrollY;
        }
        if (scrollY > 8) {
            if (shiftRows(1)) scrollY -= 8;
            else scrollY = 8;
            return scrollY;
        }
        return scrollY;
    }
    /**
     * Takes a world pixel x, as returned by isoX, and gives its screen x for the current origin
     * and scroll offset.
     */
    public final int toScreenX(int col) {
        return col - originTileX * 16 - scrollX;
    }
    public final int toScreenY(int row) {
        return row - originTileY * 8 - scrollY;
    }
}
