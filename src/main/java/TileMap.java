/*
 * Loads an isometric level and draws it. readBlockTypes must run first, then loadLevel is called
 * repeatedly: the first call parses the map, and each call loads at most one block image.
 * setViewSize must create the off-screen buffer before setScrollPosition fills every cell of it.
 * After that, scrollPixelX and scrollPixelY move a sub-cell offset, and only the column or row
 * that enters the view is redrawn, at the wrap position subTileX/subTileY. drawMap copies the
 * wrapped buffer to the screen in four clipped pieces, then drawObjects draws placements, level
 * objects and the player's layers in back-to-front order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{

	private static final int TILE_SIZE_X = 16;
	private static final int TILE_SIZE_Y = 8;
	private static final int BLOCK_SIZE_Y = 32;
	public int mapWidth = 32;
	public int mapHeight = 32;
	/**
	 * Map extent in buffer cells of 16x8 pixels, plus two spare cells; worked out in loadLevel.
	 */
	public int blockCols;
	public int blockRows;
	/**
	 * Indexed by a tile byte minus one, for tiles below 80; isWalkable treats a 0 entry as
	 * blocked.
	 */
	public static byte walkableTable[] =
	{
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
		0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 
		0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
		1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 
		1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 
		1, 1, 1, 1, 1, 1, 0, 1, 0, 1
	};
	/**
	 * Set only when the map is smaller than the 240x320 screen, to the negative half of the
	 * shortfall; for example, a width of 200 gives (200 - 240) >> 1 = -20.
	 */
	public int offsetX;
	public int offsetY;
	public int mExtNumLities;
	/**
	 * One flag per block type; loadLevel builds an image only for types whose flag is 1.
	 */
	public byte blockFlags[];
	/**
	 * Parallel arrays of length mExtNumLities holding the tile x, tile y, block type and flip flag
	 * of each placement; drawObjects skips a placement with a negative type.
	 */
	public byte mExtPlacmentX[];
	public byte mExtPlacmentY[];
	public byte mExtPlacmentType[];
	public byte mExtPlacmentFlip[];
	public int typeCount;
	/**
	 * Parallel per-type arrays of length typeCount, filled by readBlockTypes and indexed by a
	 * placement's type.
	 */
	private byte typeWidth[];
	private byte typeHeight[];
	private byte typeOffsetX[];
	private byte typeAnchorX[];
	private byte typeAnchorY[];
	private byte typeAnimated[];
	public static int currentLevel;
	public byte tileIndices[];

	public Image mapImags[];
	public boolean hasHorizontalScroll = false;
	public boolean hasVerticalScroll = false;
	private GameScreen game;

	/**
	 * Provides the ground tile images for drawTile; it must be assigned before any cell is
	 * refreshed.
	 */
	public SpriteSheet tileRenderer;
	/**
	 * Index of the next block type that loadLevel looks at; reaching typeCount means loading has
	 * finished.
	 */
	public int loadIndex = 0;
	/**
	 * Reset by drawObjects on each frame and cleared as each player layer is drawn, so every layer
	 * is drawn once per frame.
	 */
	public boolean pendingLayer0 = true;
	public boolean pendingLayer1 = true;
	public boolean pendingLayer2 = true;
	/**
	 * Half-open range of records in game.player.level that loadLevel picked for the current level.
	 */
	public int firstObjIndex = 0;
	public int endObjIndex = 0;
	public static Image mapBuffer; //off-screen buffer for cached tiles
	public static Graphics mapGraphics; //graphics object of Image Buffer
	public static int viewTilesX = 18; //number of tiles in viewport (X axis)
	public static int viewTilesY = 44; //number of tiles in viewport (Y axis)
	public static int bufferWidth = 288; //width of buffer image
	public static int bufferHeight = 352; //height of buffer image
	public int scrollTileX; //top-left Tile X of cached region
	public int scrollTileY; //top-left Tile Y of cached region
	private int subTileX; //tile column in the buffer where the cached region wraps around
	private int subTileY; //tile row in the buffer where the cached region wraps around
	public int maxTileX; //The maximum value of scrollTileX
	public int maxTileY; //The maximum value of scrollTileY
	public int pixelOffsetX; //pixel offset from scroll tile X
	public int pixelOffsetY; //pixel offset from scroll tile Y
	
	public TileMap(GameScreen game)
	{
		this.game = game;
	}

	/**
	 * Reads an unsigned count, then six signed bytes for each type. If the stream fails partway,
	 * typeCount stays set and the arrays stay partly filled.
	 */
	public final void readBlockTypes(DataInputStream datainputstream)
	{
		try
		{
			typeCount = datainputstream.readUnsignedByte();
			System.out.println((new StringBuffer()).append(typeCount).append(": numBType").toString());
			typeWidth = new byte[typeCount];
			typeHeight = new byte[typeCount];
			typeOffsetX = new byte[typeCount];
			typeAnchorX = new byte[typeCount];
			typeAnchorY = new byte[typeCount];
			typeAnimated = new byte[typeCount];
			for(int i = 0; i < typeCount; i++)
			{
				typeWidth[i] = datainputstream.readByte();
				typeHeight[i] = datainputstream.readByte();
				typeOffsetX[i] = datainputstream.readByte();
				typeAnchorX[i] = datainputstream.readByte();
				typeAnchorY[i] = datainputstream.readByte();
				typeAnimated[i] = datainputstream.readByte();
			}

		}
		catch(Exception exception) { }
	}

	public final void loadLevel()
	{
		if(loadIndex == typeCount)
		{
			// Further calls after loading has finished only reset moveCounter.
			game.player.level.moveCounter = 0;
			return;
		}
		if(loadIndex == 0)
		{
			// Each level's data sits at resource index currentLevel + 80.
			DataInputStream datainputstream = game.menuBackground.seekTo(currentLevel + 80);
			// Released before parsing, so the arrays of the previous level are not kept while the
			// new ones are allocated.
			tileIndices = null;
			blockFlags = null;
			mExtPlacmentX = null;
			mExtPlacmentY = null;
			mExtPlacmentType = null;
			mExtPlacmentFlip = null;
			try
			{
				mapWidth = datainputstream.readUnsignedByte();
				mapHeight = datainputstream.readUnsignedByte();
				// With a 32x32 map: isoToPixelX(32, 0) = 1008, plus 16 gives 1024, shifted right
				// by 4 gives 64, plus 2 gives 66 columns. isoToPixelY(32, 32) = 512, shifted right
				// by 3 gives 64, plus 2 gives 66 rows. So maxTileX = 66 - 18 = 48 and maxTileY =
				// 66 - 44 = 22.
				blockCols = (isoToPixelX(mapWidth, 0) + 16 >> 4) + 2;
				blockRows = (isoToPixelY(mapWidth, mapHeight) >> 3) + 2;
				maxTileX = blockCols - viewTilesX;
				maxTileY = blockRows - viewTilesY;
				int i = isoToPixelX(mapWidth, 0) + 16;
				int j = isoToPixelY(mapWidth, mapHeight);
				if(i < 240)
				{
					hasHorizontalScroll = true;
					offsetX = i - 240 >> 1;
				} else
				{
					hasHorizontalScroll = false;
				}
				if(j < 320)
				{
					hasVerticalScroll = true;
					offsetY = j - 320 >> 1;
				} else
				{
					hasVerticalScroll = false;
				}
				// Row-major: the tile at column l, row k is at k * mapWidth + l.
				tileIndices = new byte[mapWidth * mapHeight];
				for(int k = 0; k < mapHeight; k++)
				{
					for(int l = 0; l < mapWidth; l++)
						tileIndices[k * mapWidth + l] = datainputstream.readByte();

				}

				blockFlags = new byte[typeCount];
				for(int i1 = 0; i1 < typeCount; i1++)
					blockFlags[i1] = datainputstream.readByte();

				// A four-byte count, followed by four bytes for each placement.
				mExtNumLities = datainputstream.readInt();
				mExtPlacmentX = new byte[mExtNumLities];
				mExtPlacmentY = new byte[mExtNumLities];
				mExtPlacmentType = new byte[mExtNumLities];
				mExtPlacmentFlip = new byte[mExtNumLities];
				for(int j1 = 0; j1 < mExtNumLities; j1++)
				{
					mExtPlacmentX[j1] = datainputstream.readByte();
					mExtPlacmentY[j1] = datainputstream.readByte();
					mExtPlacmentType[j1] = datainputstream.readByte();
					mExtPlacmentFlip[j1] = datainputstream.readByte();
				}

				mapImags = null;
				mapImags = new Image[typeCount * 2];
				boolean searchingFirst = true;
				boolean searchingEnd = true;
				// Finds the first record whose kind equals currentLevel, and the first whose kind
				// is currentLevel + 1, which ends the range. For kinds [0, 0, 1, 1, 2] and level
				// 1, the range is 2 to 4. If no end record is found, endObjIndex stays at
				// recordCount.
				for(int k1 = 0; k1 < game.player.level.recordCount; k1++)
				{
					if(game.player.level.kinds[k1] == currentLevel && searchingFirst)
					{
						firstObjIndex = k1;
						searchingFirst = false;
					}
					if(game.player.level.kinds[k1] == currentLevel + 1 && searchingEnd)
					{
						endObjIndex = k1;
						searchingEnd = false;
					}
					if(searchingFirst)
						endObjIndex = 0;
					if(searchingEnd)
						endObjIndex = game.player.level.recordCount;
				}

			}
			catch(Exception exception) { }
			// Closed whether or not parsing succeeded.
			game.menuBackground.close();
		}
		// load at most one block image per call
		for(int loaded = 0; loaded < 1;)
		{
			// With flags [0, 1, 1], the first call skips type 0 and loads type 1. The second call
			// loads type 2 and returns with loadIndex 3. The third call takes the early return at
			// the top.
			if(blockFlags[loadIndex] == 1)
			{
				mapImags[loadIndex] = game.menuBackground.createImage(loadIndex);
				loaded++;
			}
			loadIndex++;
			if(loadIndex == typeCount)
				return;
		}
	}

	/**
	 * Example for the horizontal pieces: with subTileX 5, widthRight is 80 and widthLeft is 208.
	 * Buffer x 80 to 287 holds the leftmost visible column, so it is drawn first at blockX, and
	 * buffer x 0 to 79 follows it at blockX + 208.
	 */
	public final void drawMap(Graphics graphics)
	{
		graphics.setColor(0);
		// The whole screen is cleared first, because the buffer need not cover it.
		graphics.fillRect(0, 0, 240, 320);

	    int widthRight  = subTileX * TILE_SIZE_X;      // Width to draw on the right
	    int heightBottom = subTileY * TILE_SIZE_Y;     // Height to draw on the bottom
	    int widthLeft    = bufferWidth  - widthRight;  // Width to draw on the left
	    int heightTop    = bufferHeight - heightBottom;// Height to draw on the top

	    // Shifts the picture left and up by the sub-cell scroll, which is between 0 and 16 pixels
	    // across and between 0 and 8 down.
	    int blockX = - pixelOffsetX;
	    int blockY = - pixelOffsetY;

	    // draw the large block on top-left
	    graphics.setClip(blockX, blockY, widthLeft, heightTop);
	    graphics.drawImage(mapBuffer, blockX - widthRight,
	                       blockY - heightBottom, Graphics.LEFT | Graphics.TOP);

	    // draw the small block on bottom-right
	    graphics.setClip(blockX + widthLeft, blockY + heightTop,
	                     widthRight, heightBottom);
	    graphics.drawImage(mapBuffer, blockX + widthLeft,
	                       blockY + heightTop, Graphics.LEFT | Graphics.TOP);

	    // draw the small block on bottom-left
	    graphics.setClip(blockX, blockY + heightTop,
	                     widthLeft, heightBottom);
	    graphics.drawImage(mapBuffer, blockX - widthRight,
	                       blockY + heightTop, Graphics.LEFT | Graphics.TOP);

	    // draw the small block on top-right
	    graphics.setClip(blockX + widthLeft, blockY,
	                     widthRight, heightTop);
	    graphics.drawImage(mapBuffer, blockX + widthLeft,
	                       blockY - heightBottom, Graphics.LEFT | Graphics.TOP);

	    // reset the clip to the full screen
	    graphics.setClip(0, 0, 240, 320);
	    
	    //draw objects
	    drawObjects(graphics);
	}


	private void drawObjects(Graphics graphics)
	{
		pendingLayer0 = true;
		pendingLayer1 = true;
		pendingLayer2 = true;
		// objIndex carries on from one placement to the next, so each level object is looked at
		// from where the previous placement's scan stopped.
		int objIndex = firstObjIndex;
		for(int k = 0; k < mExtNumLities; k++)
		{
			byte placeX = mExtPlacmentX[k];
			byte placeY = mExtPlacmentY[k];
			if(objIndex < endObjIndex)
			{
				for(int j1 = objIndex; j1 < endObjIndex; j1++)
				{
					byte objX = game.player.level.xs[j1];
					byte objY = game.player.level.ys[j1];
					// objects lying behind this placement are drawn first; the last placement draws all remaining ones
					if(placeY > objY || placeY == objY && placeX > objX || k == mExtNumLities - 1)
					{
						// Only records that are not used and that belong to this level are drawn,
						// and only within a 30-pixel margin of the screen.
						if(game.player.level.usedFlags[j1] == 0 && game.player.level.kinds[j1] == currentLevel)
						
						{
							int screenX = isoToPixelX(objX, objY);
							int screenY = isoToPixelY(objX, objY);
							screenX = worldToScreenX(screenX);
							screenY = worldToScreenY(screenY);
							if(screenX > -30 && screenX < 240 && screenY > -30 && screenY < 320)
							{
								switch(game.player.level.actions[j1])
								{
									case 1: // '\001'
										game.player.menuEffect.selectImage(game.player.level.actionArgs[j1] * 2 + 1);
										// Anchor 0x11 is Graphics.TOP | Graphics.HCENTER. Because
										// the image height is subtracted, its bottom edge sits 10
										// pixels below screenY.
										graphics.drawImage(game.player.menuEffect.currentImage, screenX + 16, (screenY - game.player.menuEffect.currentImage.getHeight()) + 10, 0x11);
										break;

									case 2: // '\002'
									case 5: // '\005'
										game.itemIcons.selectImage(168);
										graphics.drawImage(game.itemIcons.currentImage, screenX + 3, screenY - 7, Graphics.TOP|Graphics.LEFT);
										break;
								}
							}
						}
					} else
					{
						break;
					}
					objIndex++;
				}

			}
			byte type;
			// A placement with a negative type draws nothing itself, but the objects in front of
			// it above have already been drawn.
			if((type = mExtPlacmentType[k]) < 0)
				continue;
			// Any player layer lying behind this placement is drawn before it.
			drawLayersUpTo(graphics, placeX, placeY);
			byte flip = mExtPlacmentFlip[k];
			int drawX;
			// Example with mapHeight 32: placement (3, 2) maps to pixel (512, 40), and the type's
			// anchors then shift the image from there.
			int drawY = isoToPixelY(placeX, placeY) - typeAnchorY[type] - 1;
			if(flip == 1)
			{
				drawX = isoToPixelX(placeX, placeY) - typeWidth[type] + typeAnchorX[type] + 32;
			} else
			{
				drawX = isoToPixelX(placeX, placeY) - typeAnchorX[type];
			}
			drawX = worldToScreenX(drawX);
			drawY = worldToScreenY(drawY);
			if(drawX <= -60 || drawX >= 240 || drawY <= -60 || drawY >= 320)
				continue;
			int frame = 1;
			// Frame 0 shows for 2 ticks out of every 16 and frame 1 for the other 14; animated
			// types take that frame's slice of width typeWidth from a strip.
			if((game.player.frameCounter & 0xf) < 2)
				frame = 0;
			if(typeAnimated[type] != 0)
				GameScreen.drawClippedImage(graphics, mapImags[type], drawX, drawY, frame * typeWidth[type], 0, typeWidth[type], mapImags[type].getHeight());
			else
			if(flip == 0)
				graphics.drawImage(mapImags[type], drawX, drawY, Graphics.TOP|Graphics.LEFT);
			else
			{
				Sprite sprite;
				(sprite = new Sprite(mapImags[type])).defineReferencePixel(0, 0);
				// Transform 2 is Sprite.TRANS_MIRROR. The reference pixel at the top-left moves to
				// the right edge when mirrored, so placing it at drawX + width keeps the image's
				// left edge at drawX.
				sprite.setTransform(2);
				sprite.setRefPixelPosition(drawX + mapImags[type].getWidth(), drawY);
				sprite.paint(graphics);
			}
		}

		// Layers that no placement came after are drawn last, on top of everything else.
		if(pendingLayer0)
			game.player.drawLayer(graphics, 0);
		if(pendingLayer1)
			game.player.drawLayer(graphics, 1);
		if(pendingLayer2)
			game.player.drawLayer(graphics, 2);
	}

	/**
	 * The zBuffer positions are halved to compare with tile coordinates, in row-then-column order.
	 * Example: a layer at (10, 6) becomes (5, 3), and a placement at (4, 4) has tileY 4 > 3, so
	 * the layer is drawn before the placement.
	 */
	private void drawLayersUpTo(Graphics graphics, int tileX, int tileY)
	{
		if(pendingLayer0)
		{
			int layerX = game.player.zBuffers[0].x >> 1;
			int layerY = game.player.zBuffers[0].y >> 1;
			if(tileY > layerY || layerY == tileY && tileX > layerX)
			{
				game.player.drawLayer(graphics, 0);
				pendingLayer0 = false;
			}
		}
		if(pendingLayer1)
		{
			int layerX = game.player.zBuffers[1].x >> 1;
			int layerY = game.player.zBuffers[1].y >> 1;
			if(tileY > layerY || layerY == tileY && tileX > layerX)
			{
				game.player.drawLayer(graphics, 1);
				pendingLayer1 = false;
			}
		}
		if(pendingLayer2)
		{
			int layerX = game.player.zBuffers[2].x >> 1;
			int layerY = game.player.zBuffers[2].y >> 1;
			if(tileY > layerY || layerY == tileY && tileX > layerX)
			{
				game.player.drawLayer(graphics, 2);
				pendingLayer2 = false;
			}
		}
	}

	/**
	 * Adds (mapHeight - 1) * 16 so the leftmost tile, column 0 of the last row, lands at x 0. With
	 * mapHeight 32, (0, 31) gives 0 and (0, 0) gives 496.
	 */
	public final int isoToPixelX(int i, int j)
	{
		int k;
		return k = (i - j) * 16 + (mapHeight - 1) * 16;
	}

	public static int isoToPixelY(int i, int j)
	{
		int k;
		return k = (i + j) * 8;
	}

	/**
	 * i and j must lie inside the map, since the index is not checked. Tile values of 80 and above
	 * are never walkable. A tile the table allows can still count as blocked when
	 * level.tryRandomEvent returns true; that call is made only for such tiles.
	 */
	public final boolean isWalkable(int i, int j)
	{
		int tile;
		if((tile = (tileIndices[j * mapWidth + i] & 0xff) - 1) >= 80)
		{
			for(int l = 0; l < mExtNumLities; l++)
			{
				byte type;
				if((type = mExtPlacmentType[l]) >= 0 && i == mExtPlacmentX[l] && j == mExtPlacmentY[l])
					return false;
			}

			return false;
		}
		if(walkableTable[tile] == 0)
			return false;
		if(game.player.level.tryRandomEvent())
			return false;
		else
			return true;
	}

	/**
	 * Inverts isoToPixelX/isoToPixelY for the column, since x + 2y removes the row term. Example
	 * with mapHeight 32: point (512, 8) gives t = 16, column 0. The remainder takes the sign of t,
	 * so (t - r) / 32 truncates toward zero; any negative t, such as -16, lies before column 0.
	 * Returns -1 outside the map.
	 */
	private int pixelToTileX(int x, int y)
	{
		int t, r;

		t = x + 2 * y - BLOCK_SIZE_Y * mapHeight / 2;
		r = t % BLOCK_SIZE_Y;
		x = (t - r) / BLOCK_SIZE_Y;
		if ((t < 0)||(x >= mapWidth)) {
			x = -1;
		}

		return x;
	}

	/**
	 * Same inversion for the row, using 2y - x. With mapHeight 32, point (512, 8) gives t = 16,
	 * row 0; a negative t lies before row 0. Returns -1 outside the map.
	 */
	private int pixelToTileY(int x, int y)
	{
		int t, r;

		t = 2 * y - x + BLOCK_SIZE_Y * mapHeight / 2;
		r = t % BLOCK_SIZE_Y;
		y = (t - r) / BLOCK_SIZE_Y;
		if ((t < 0)||(y >= mapHeight)) {
			y = -1;
		}

		return y;
	}

	/**
	 * Defaults of 18x44 cells give a 288x352 buffer. This must be called before any refresh,
	 * because refreshTile draws through mapGraphics.
	 */
	public static void setViewSize(int width, int height) {
		viewTilesX = width;
		viewTilesY = height;
		bufferWidth = width << 4;
		bufferHeight = height << 3;

		mapBuffer = Image.createImage(bufferWidth, bufferHeight);
		mapGraphics = mapBuffer.getGraphics();
	}

	  /**
	   * Example with 44 rows, subTileY 0 and y = 1: the row just below the old view, scrollTileY +
	   * 44, is drawn into buffer row (0 + 1 + 44) % 44 = 1, over the row that just left the top.
	   * Adding viewTilesY keeps the value non-negative before the %, so y = -1 gives 43. Callers
	   * pass only 1 or -1.
	   */
	  private boolean scrollByRows(int y) {

		    if(!inRange(scrollTileY + y, 0, maxTileY))
		      return false;

		    int line;

		    if(y > 0)
		      line = scrollTileY + viewTilesY;
		    else
		      line = scrollTileY - 1;

		    scrollTileY += y;

		    subTileY += y + viewTilesY;
		    subTileY %= viewTilesY;

		    for(int i = 0; i < viewTilesX; i++) {
		      refreshTile(scrollTileX + i, line);
		    }
		    return true;
		  }

		  /**
		   * The same as scrollByRows, along the x axis: the entering column replaces the column
		   * that left the view, in the wrapped buffer.
		   */
		  private boolean scrollByColumns(int x) {

		    if(!inRange(scrollTileX + x, 0, maxTileX))
		      return false;

		    int column;

		    if(x > 0)
		      column = scrollTileX + viewTilesX;
		    else
		      column = scrollTileX - 1;

		    scrollTileX += x;

		    subTileX += x + viewTilesX;
		    subTileX %= viewTilesX;

		    for(int i = 0; i < viewTilesY; i++) {
		      refreshTile(column, scrollTileY + i);
		    }
		    return true;
		  }

		  /**
		   * Each buffer cell is 16x8 pixels, and a diagonal splits it between two diamond tiles;
		   * the parity of tileX + tileY chooses which diagonal. One point in each half is mapped
		   * back to a map tile, and each tile is drawn offset and clipped to the cell. Example
		   * with mapHeight 32: cell (31, 0) is odd, so its points are (496, 0), which is off the
		   * map, and (512, 8), which is tile (0, 0). Tile (0, 0) is drawn at the cell's own
		   * origin, and its left half fills the cell.
		   */
		  private void refreshTile(int tileX, int tileY) {

		    if(!intersects(tileX, tileY, scrollTileX, scrollTileY,
		                   viewTilesX, viewTilesY))
		      return;

		    int relTileX = (tileX - scrollTileX + subTileX) % viewTilesX;
		    int relTileY = (tileY - scrollTileY + subTileY) % viewTilesY;

		    int blockX = relTileX << 4;
		    int blockY = relTileY << 3;

		    int pointX1 = 0;
		    int pointY1 = 0;
		    int pointX2 = 0;
		    int pointY2 = 0;
		    int deltaY1 = 0, deltaY2 = 0;
		    
		    if (((tileX + tileY) & 0x01) == 0) {
		      pointX1 = tileX << 4;
		      pointY1 = (tileY << 3) + 8;

		      pointX2 = pointX1 + 16;
		      pointY2 = pointY1 - 8;
		      
		      deltaY1 = 0;
		      deltaY2 = -8;
		    }
		    else {
		      pointX1 = tileX << 4;
		      pointY1 = tileY << 3;

		      pointX2 = pointX1 + 16;
		      pointY2 = pointY1 + 8; 
		      
		      deltaY1 = -8;
		      deltaY2 = 0;
		    }

		    int bottomX = pixelToTileX(pointX1, pointY1);
		    int bottomY = pixelToTileY(pointX1, pointY1);
		    int topX = pixelToTileX(pointX2, pointY2);
		    int topY = pixelToTileY(pointX2, pointY2);



		    // clear the block
		    mapGraphics.setClip(blockX, blockY,
		                    TILE_SIZE_X, TILE_SIZE_Y);
		    mapGraphics.setColor(0);
		    mapGraphics.fillRect(blockX, blockY,
		                    TILE_SIZE_X, TILE_SIZE_Y);

		    // calculate the position to start drawing the block
		    int firstBlockDrawX = blockX - TILE_SIZE_X;
		    int firstBlockDrawY = blockY + deltaY1;

		    int secondBlockDrawX = blockX;
		    int secondBlockDrawY = blockY + deltaY2;

		    // draw the first block
		    if ((bottomX >= 0) && (bottomY >= 0)) {
		      drawTile(mapGraphics, bottomX, bottomY,
		               firstBlockDrawX, firstBlockDrawY);
		    }

		    // draw the second block
		    if ((topX >= 0) && (topY >= 0)) {
		      drawTile(mapGraphics, topX, topY,
		               secondBlockDrawX, secondBlockDrawY);
		    }

		    // restore the clipping region of graphics object
		    mapGraphics.setClip(0, 0, bufferWidth, bufferHeight);

		  }

		private void drawTile(Graphics graphics, int x, int y, int screenX, int screenY)
		{
			int i;
			// Tile values of 96 and above reuse the images of values 96 lower.
			if((i = (tileIndices[y * mapWidth + x] & 0xff) - 1) >= 96)
				i -= 96;

			tileRenderer.selectImage(0 + i);
			graphics.drawImage(tileRenderer.currentImage, screenX, screenY, Graphics.TOP
					| Graphics.LEFT);
		}

	  /**
	   * Resets the wrap and the sub-cell offsets and redraws every cell. This must run after a
	   * level loads, because scrolling redraws only the line that enters the view.
	   */
	  public final void setScrollPosition(int x, int y) {
		  int tx;
		  int ty;

		    tx = clamp(x, 0, maxTileX);
		    ty = clamp(y, 0, maxTileY);

		    scrollTileX = tx;
		    scrollTileY = ty;
		    subTileX = subTileY = 0;
		    pixelOffsetX = pixelOffsetY = 0;

		    for(int j = 0; j < viewTilesY; j++) {
		      for(int i = 0; i < viewTilesX; i++) {
		        refreshTile(scrollTileX + i,
		                    scrollTileY + j);
		      }
		    }
		  }

    private static int clamp(int n, int a, int b) {
    	if (n < a) {
    		return a;
    	}
    	if (n > b) {
    		return b;
    	}
    	return n;
    }

	// a is less than or equal to b
	private static boolean inRange(int n, int a, int b) {
		if (n < a) {
			return false;
		}
		if (n > b) {
			return false;
		}
		return true;
	}

	//도형의 좌표 (x, y)가 (a, b)가 왼쪽상단인 (w, h)짜리 사각형에
	// 들어있는가를 검사
	private static boolean intersects(int x, int y, int a, int b, int w, int h) {
		if (x < a) {
			return false;
		}
		if (y < b) {
			return false;
		}
		if (x >= a + w) {
			return false;
		}
		if (y >= b + h) {
			return false;
		}
		return true;
	}


    /**
     * The step is limited to 16 pixels, so one call crosses at most one column, and the offset
     * stays between 0 and 16. Example: offset 10 plus 12 gives 22; if the column scroll succeeds
     * the offset becomes 6, and at maxTileX it stays at 16.
     */
    public final int scrollPixelX(int distance)
    {
        if(distance > 16)
            distance = 16;

        if(distance < -16)
            distance = -16;

        pixelOffsetX += distance;

        if(pixelOffsetX < 0)
        {
            if(scrollByColumns(-1))
                pixelOffsetX += 16;
            else
            	pixelOffsetX = 0;

            return pixelOffsetX;
        }

        if(pixelOffsetX > 16)
        {
            if(scrollByColumns(1))
            	pixelOffsetX -= 16;
            else
            	pixelOffsetX = 16;

            return pixelOffsetX;
        }

        return pixelOffsetX;
    }

    /**
     * The same as scrollPixelX, with 8-pixel rows.
     */
    public final int scrollPixelY(int distance)
    {
        if(distance > 8)
            distance = 8;

        if(distance < -8)
            distance = -8;

        pixelOffsetY += distance;

        if(pixelOffsetY < 0)
        {
            if(scrollByRows(-1))
            	pixelOffsetY += 8;
            else
            	pixelOffsetY = 0;

            return pixelOffsetY;
        }

        if(pixelOffsetY > 8)
        {
            if(scrollByRows(1))
            	pixelOffsetY -= 8;
            else
            	pixelOffsetY = 8;

            return pixelOffsetY;
        }

        return pixelOffsetY;
    }

    /**
     * Example: with scrollTileX 3 and pixelOffsetX 5, world x 100 maps to 100 - 48 - 5 = 47;
     * offsetX is not applied here.
     */
    public final int worldToScreenX(int x)
    {
        return (x - scrollTileX * 16) - pixelOffsetX;
    }
    
    public final int worldToScreenY(int y)
    {
        return (y - scrollTileY * 8) - pixelOffsetY;
    }

}
