package level;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One layer of a tile map: cols x rows cells set in row order by setCell.
 * A cell's kind is its tile, 1-based into the tiles (0 = empty); its value is the
 * Sprite transform the tile is drawn with.
 */
public final class TileLayer {
	private TileImage[] tiles;
	private TileSet[] tileSets;
	private int cols;
	private byte tileWidth;
	private byte tileHeight;
	private byte[] kinds;
	private byte[] transforms;
	private int count;
	public Image[] images;
	public short[] imageIds;

	public TileLayer(TileImage[] tiles, TileSet[] tileSets, int cols, int rows, byte tileWidth, byte tileHeight, int cellCount) {
		this.tiles = tiles;
		this.tileSets = tileSets;
		this.cols = cols;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.kinds = new byte[cellCount];
		this.transforms = new byte[cellCount];
	}

	public final void setCell(byte kind, byte value, byte flags) {
		this.kinds[this.count] = kind;
		this.transforms[this.count] = value;
		this.count++;
	}

	private Image imageOf(TileImage tile) {
		for (int i = 0; this.tileSets != null && i < this.tileSets.length; i++) {
			if (this.tileSets[i].id == tile.type) {
				return this.tileSets[i].image;
			}
		}
		return null;
	}

	// cuts every tile out of its set once; later layers share the cut images
	public final void buildImages() {
		if (this.images != null || this.tiles == null) {
			return;
		}
		this.images = new Image[this.tiles.length];
		this.imageIds = new short[this.tiles.length];
		for (int i = 0; i < this.tiles.length; i++) {
			Image image = imageOf(this.tiles[i]);
			if (image != null) {
				this.images[i] = Image.createImage(image, this.tiles[i].x, this.tiles[i].y, this.tiles[i].width, this.tiles[i].height, 0);
				this.imageIds[i] = (short) (i + 1);
			}
		}
	}

	public final void render(Graphics g) {
		int clipX = g.getClipX() - this.tileWidth;
		int clipY = g.getClipY() - this.tileHeight;
		int clipRight = g.getClipX() + g.getClipWidth();
		int clipBottom = g.getClipY() + g.getClipHeight();
		for (int i = 0; i < this.count; i++) {
			int k = this.kinds[i] - 1;
			if (k < 0 || this.tiles == null || k >= this.tiles.length) {
				continue;
			}
			int x = (i % this.cols) * this.tileWidth;
			int y = (i / this.cols) * this.tileHeight;
			if (x < clipX || y < clipY || x >= clipRight || y >= clipBottom) {
				continue;
			}
			TileImage tile = this.tiles[k];
			if (this.images != null && this.images[k] != null) {
				g.drawRegion(this.images[k], 0, 0, tile.width, tile.height, this.transforms[i], x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				Image image = imageOf(tile);
				if (image != null) {
					g.drawRegion(image, tile.x, tile.y, tile.width, tile.height, this.transforms[i], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
