/*
 * Loads a level file through LevelData and turns its per-layer cell lists into TileLayer objects.
 * load reads every section in a fixed order and copies the map size, tile size, tile sets, sheet
 * images, layer cells, markers and palette into fields; buildLayers does nothing until load has
 * filled layerData. When cutMapImg is set, the images are built for the first layer only and
 * handed to every later layer.
 */
package game;

import javax.microedition.lcdui.Image;
import level.LayerCell;
import level.LevelData;
import level.TileCell;
import level.TileImage;
import level.TileLayer;
import level.TileSet;

public final class TileMap {

    public short mapWidth;
    public short mapHeight;
    private byte tileWidth;
    private byte tileHeight;
    public TileSet[] tileSets;
    private TileImage[] sheets;
    private TileCell[][] layerData;
    public LayerCell[][] cells;//2d
    public byte[] attributes;
    public TileLayer[] layers;

    public final void load(String mapPath) {
        String string = mapPath;
        TileMap tileMap = this;
        LevelData levelData = new LevelData();
        ((LevelData) levelData).setResourcePath(string);
        LevelData data = levelData;
        ((LevelData) levelData).loadHeader();
        ((LevelData) data).loadEntries();
        ((LevelData) data).loadObjects();
        ((LevelData) data).loadRegions();
        ((LevelData) data).loadCells();
        ((LevelData) data).loadFrames();
        ((LevelData) data).loadGroups();
        ((LevelData) data).loadMarkers();
        // mapWidth and mapHeight are in the same units as the tile size, since buildLayers divides
        // one by the other.
        tileMap.mapWidth = ((LevelData) levelData).width;
        tileMap.mapHeight = ((LevelData) levelData).height;
        tileMap.tileWidth = ((LevelData) levelData).tileWidth;
        tileMap.tileHeight = ((LevelData) levelData).tileHeight;
        tileMap.tileSets = ((LevelData) levelData).entries;
        tileMap.sheets = ((LevelData) levelData).objects;
        tileMap.layerData = ((LevelData) levelData).cells;
        tileMap.cells = ((LevelData) levelData).markers;
        tileMap.attributes = ((LevelData) levelData).palette;
    }

    public final void buildLayers() {
        if (layerData != null && layerData.length > 0) {
            // the first layer builds the images, the later layers share them
            Image[] loadedImgs = null;
            short[] loadedS = null;
            layers = new TileLayer[layerData.length];//tile layers
            for (int i = 0; layerData != null && i < layerData.length; i++) {
                int temp = 0;
                int recX;
                // E.g. a width of 250 with tiles 16 wide leaves 10, giving 15 + 1 = 16 columns; a
                // width of 256 gives exactly 16.
                if ((recX = mapWidth % tileWidth) > 0) {//recX : column count, a partial tile counts as one
                    recX = mapWidth / tileWidth + 1;
                } else {
                    recX = mapWidth / tileWidth;
                }
                int recY = 0;
                if ((recY = mapHeight % tileHeight) > 0) {//recY : row count, a partial tile counts as one
                    recY = mapHeight / tileHeight + 1;
                } else {
                    recY = mapHeight / tileHeight;
                }
                // Every layer gets the same grid size and the shared sheets and tile sets; the
                // last argument is this layer's cell count.
                layers[i] = new TileLayer(sheets, tileSets, recX, recY, tileWidth, tileHeight, layerData[i].length);
                for (int j = 0; layerData[i] != null && j < layerData[i].length; j++) {
                    // Cells are handed over in stored order, each as its kind, value and flags.
                    layers[i].setCell(layerData[i][j].kind, layerData[i][j].value, layerData[i][j].flags);
                }
                // Without cutMapImg, buildImages is never called here.
                if (GameMIDlet.instance.cutMapImg) {
                    if (loadedImgs == null) {
                        layers[i].buildImages();
                        loadedImgs = layers[i].images;
                        loadedS = layers[i].imageIds;
                    } else {
                        // Later layers get the first layer's image and id arrays before their own
                        // buildImages call.
                        layers[i].images = loadedImgs;
                        layers[i].imageIds = loadedS;
                        layers[i].buildImages();
                    }
                }
            }
        }
    }
}
