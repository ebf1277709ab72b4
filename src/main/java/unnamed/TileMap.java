/*
 * Loads one tile map from a .bin resource and keeps, per tile, an image index and a collision
 * flag. It moves objects against blocking tiles and registry objects and scrolls a camera held in
 * static fields. It draws the visible tiles and then the on-screen objects. setViewport must set
 * the visible size before scrollCamera and render do useful work. scrollCamera moves the camera
 * and the first tile column and row that render starts from. moveObject resolves movement pixel by
 * pixel through blockedHorizontally and blockedVertically, which read the same flag grid as
 * getCollision. An object's x is its horizontal centre and its y is its feet, with height reaching
 * upward.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//- 地图管理器
public final class TileMap {

    /**
     * Static, in world pixels. The constructor and scrollCamera write these, and render and
     * isOnScreen read them.
     */
    public static int cameraX = 0;      // 地图横坐标
    public static int cameraY = 0;      // 地图纵坐标
    /**
     * Copied from GameCanvas when the class initialises, not updated afterwards.
     */
    public static final int screenWidth=GameCanvas.screenWidth; // 可视宽度
    public static final int screenHeight=GameCanvas.screenHeight;// 可视高度
 
    private int mapWidth;               // 地图象素宽度
    public int mapHeight;              // 地图象素高度
    private int tileWidth;              // tile象素宽度
    public int tileHeight;             // tile象素高度
    private int mapColumns;             // 地图横占tile数
    private int mapRows;                // 地图纵占tile数
    
    /**
     * The low 8 bits pick the image, bits 0x100 and 0x200 choose the draw transform, and bits
     * 0x400 to 0x2000 set the collision flag. An empty cell is -1.
     */
    private int[][] tileIndices;        // [column][row] tile序号及标志位
    
    /**
     * Flags 1 to 3 come from bits 0x800, 0x1000 and 0x2000. Sideways moves stop only at 0, and
     * downward moves also stop at 1 under some conditions.
     */
    private byte[][] collisionFlags;    // 每个tile的碰撞类型 [row][column]: 0 = 阻挡, -1 = 无
    
    public Image[] images;         // 存放Tile图片引用
    
    public TileInfo[] mapEntries;     // 存放地图物体参考
    
    /**
     * Rebuilt with five groups on each render, so every drawn object's layer must be 0 to 4.
     */
    private GameObject[][] drawLists;   // 用于地图物体排序用
    private boolean drawTiles = true;   // draw tiles
    private short viewportWidth;      // 可视屏幕象素宽
    private short viewportHeight;       // 可视屏幕象素高
    private short visibleWidth;        // 可渲染屏幕象素宽
    private short visibleHeight;        // 可渲染屏幕象素高
    /**
     * Half the space left over when the map is smaller than the viewport, which centres the map.
     */
    private short offsetX;              // 可渲染屏幕X起点
    private short offsetY;              // 可渲染屏幕Y起点
    private short drawX;
    private short drawY;
    /**
     * Only scrollCamera changes these after the constructor, and only when the camera moves.
     */
    private short startColumn;          
    private short startRow;
    /**
     * The largest camera position that keeps the view inside the map, or 0 when the map is smaller
     * than the viewport.
     */
    private short maxCameraX;           // 相机最大横坐标
    private short maxCameraY;

    //构造函数
    public TileMap(int mapId){
        // The camera is static, so each new map starts from the top-left corner.
        cameraX = 0;
        cameraY = 0;
        // 显示窗口
        viewportWidth = 0;
        viewportHeight = 0;
        // 渲染窗口
        visibleWidth = 0;
        visibleHeight = 0;
 
        cameraX = 0;
        cameraY = 0;
        //initialize tilemap
        startColumn = 0;
        startRow = 0;
        maxCameraX = 0;
        offsetX = 0;
        maxCameraY = 0;
        offsetY = 0;
        // mapId indexes MapConfig.mapResourceNames, so valid ids are 0 to 7. GameObject.loadTables
        // is called only after the map has loaded.
        loadMap(MapConfig.mapResourceNames[mapId]);//装载地图
        GameObject.loadTables();
    }
  
    //* Gets the collision flag of the tile the point is on
     
    public final int getCollision(final int x, final int y) {
        // x and y are pixels. There is no bounds check, so a point off the map throws
        // ArrayIndexOutOfBoundsException.
        return this.collisionFlags[y / this.tileHeight][x / this.tileWidth];
    }

    private void loadMap(final String name) {
        try {
            //装载地图
            final DataInputStream dataInputStream = new DataInputStream(Draw.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".bin").toString()));
            // The header gives pixel height and width as shorts, tile height and width as bytes,
            // then rows and columns. One short per cell follows, row by row.
            this.mapHeight = dataInputStream.readShort();
            this.mapWidth = dataInputStream.readShort();
            this.tileHeight = dataInputStream.readByte();
            this.tileWidth = dataInputStream.readByte();
            this.mapRows = dataInputStream.readShort();
            this.mapColumns = dataInputStream.readShort();
            // The two grids are indexed opposite ways: [column][row] for images and [row][column]
            // for flags.
            this.tileIndices = new int[this.mapColumns][this.mapRows];
            this.collisionFlags = new byte[this.mapRows][this.mapColumns];
            for (int i = 0; i < this.mapRows; ++i) {
                for (int j = 0; j < this.mapColumns; ++j) {
                    final short cell = dataInputStream.readShort();
                    this.tileIndices[j][i] = cell;
                    // This check must come first because -1 has every bit set and would otherwise
                    // become flag 0.
                    if (cell != -1) {
                        // The bits are tested from 0x400 upward and the first match wins. For
                        // example, 0x0C05 has both 0x400 and 0x800 and gets flag 0.
                        if ((cell & 0x400) != 0x0) {
                            this.collisionFlags[i][j] = 0;
                            continue;
                        }
                        if ((cell & 0x800) != 0x0) {
                            this.collisionFlags[i][j] = 1;
                            continue;
                        }
                        if ((cell & 0x1000) != 0x0) {
                            this.collisionFlags[i][j] = 2;
                            continue;
                        }
                        if ((cell & 0x2000) != 0x0) {
                            this.collisionFlags[i][j] = 3;
                            continue;
                        }
                    }
                    this.collisionFlags[i][j] = -1;
                }
            }
            //读取物体
            final short entryCount = dataInputStream.readShort();
            if (this.mapEntries != null) {
                this.mapEntries = new TileInfo[0];
            }
            this.mapEntries = new TileInfo[entryCount];
            for (int k = 0; k < entryCount; ++k) {
                this.mapEntries[k] = new TileInfo(this, dataInputStream.readUTF(), dataInputStream.readByte(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readByte(), dataInputStream.readByte());
            }
            dataInputStream.close();
        }
        catch (final Exception ex) {
            // The error is printed and not rethrown, so fields read before it keep their values.
            ex.printStackTrace();
        }
    }
    
    //- 计算地图碰撞
    public final void moveObject(final GameObject gameObject, final int[] blockingLists) {
        // Moves horizontally first, then vertically, so the vertical test uses the new x. Each
        // pixel step is tested and the move is cut to the last free step. Example: dx=5 blocked at
        // step 3 moves 2. blockingLists names the objectLists groups that also block; null means tiles
        // only.
        if (gameObject.vx != 0) {
            // 逐步检测，遇阻挡时缩短位移
            if (gameObject.vx > 0) {
                // Step 0 is tested too, so an object already inside a wall gets vx = 0 - 1 = -1
                // and moves one pixel back.
                for (int step = 0; step <= gameObject.vx; ++step) {
                    if (blockedHorizontally(gameObject, blockingLists, step)) {
                        gameObject.vx = step - 1;
                        break;
                    }
                }
            }
            else {
                for (int step = 0; step >= gameObject.vx; --step) {
                    if (blockedHorizontally(gameObject, blockingLists, step)) {
                        gameObject.vx = step + 1;
                        break;
                    }
                }
            }
            // vx keeps the shortened value, so after the call it holds the distance actually
            // moved.
            gameObject.move(gameObject.vx, 0);
        }
        if (gameObject.vy != 0) {
            if (gameObject.vy > 0) {
                for (int step = 0; step <= gameObject.vy; ++step) {
                    if (blockedVertically(gameObject, blockingLists, step)) {
                        gameObject.vy = step - 1;
                        break;
                    }
                }
            }
            else {
                for (int step = 0; step >= gameObject.vy; --step) {
                    if (blockedVertically(gameObject, blockingLists, step)) {
                        gameObject.vy = step + 1;
                        break;
                    }
                }
            }
            gameObject.move(0, gameObject.vy);
        }
    }
    

    private boolean blockedHorizontally(final GameObject gameObject, final int[] blockingLists, final int step) {
        // The edges are x plus or minus half the width, shifted by step. For example, x 50, width
        // 16 and step 3 give right 61 and left 45.
        final int right = step + gameObject.x + (gameObject.width >> 1);
        final int left = step + gameObject.x - (gameObject.width >> 1);
        if (blockingLists != null) {
            for (int i = 0; i < blockingLists.length; ++i) {
                for (int j = 0; j < ObjectRegistry.objectLists[blockingLists[i]].length; ++j) {
                    final GameObject other = ObjectRegistry.objectLists[blockingLists[i]][j];
                    // Tests against the other object's hit box 2. It blocks when this object's
                    // feet lie within that box's vertical span, and the object starts wholly on
                    // one side while the shifted edge reaches the box's near side.
                    if (gameObject != other && gameObject.y >= other.y + other.hitY(2) && gameObject.y <= other.y + other.hitY(2) + other.hitHeight(2) && ((gameObject.x - gameObject.width / 2 > other.x + other.hitWidth(2) / 2 && left <= other.x + other.hitWidth(2) / 2) || (gameObject.x + gameObject.width / 2 < other.x - other.hitWidth(2) / 2 && right >= other.x - other.hitWidth(2) / 2))) {
                        return true;
                    }
                }
            }
        }
        // Checks every pixel row from the head, y minus height, down to the feet at y.
        for (int k = gameObject.y - gameObject.height; k <= gameObject.y; ++k) {
            // A test point off the map ends the check as not blocked, so tiles never stop an
            // object leaving the map.
            if (k / this.tileHeight > this.mapRows - 1 || right / this.tileWidth > this.mapColumns - 1 || k / this.tileHeight < 0 || left / this.tileWidth < 0) {
                return false;
            }
            // Only flag 0 blocks sideways movement; flags 1 to 3 let the object pass.
            if (this.collisionFlags[k / this.tileHeight][right / this.tileWidth] == 0 || this.collisionFlags[k / this.tileHeight][left / this.tileWidth] == 0) {
                return true;
            }
        }
        return false;
    }
    
    private boolean blockedVertically(final GameObject gameObject, final int[] blockingLists, final int step) {
        // The bottom and top of the object after moving step pixels.
        final int feet = step + gameObject.y;
        final int head = step + gameObject.y - gameObject.height;
        if (blockingLists != null) {
            for (int i = 0; i < blockingLists.length; ++i) {
                for (int j = 0; j < ObjectRegistry.objectLists[blockingLists[i]].length; ++j) {
                    final GameObject other = ObjectRegistry.objectLists[blockingLists[i]][j];
                    // Only on-screen objects count, and only as a floor. It blocks when the object
                    // overlaps horizontally, its feet start above the top of box 2, and the
                    // shifted feet reach that top.
                    if (gameObject != other && isOnScreen(other) && gameObject.x + gameObject.width / 2 >= other.x - other.hitWidth(2) / 2 && gameObject.x - gameObject.width / 2 <= other.x + other.hitWidth(2) / 2 && gameObject.y < other.y + other.hitY(2) && feet >= other.y + other.hitY(2)) {
                        return true;
                    }
                }
            }
        }
        // Checks each pixel column across the object's width.
        for (int k = gameObject.x - gameObject.width / 2; k <= gameObject.x + gameObject.width / 2; ++k) {
            // A positive step is a downward move, and step 0 or an upward move takes the else
            // branch.
            if (step > 0) {
                //检查是否超出地图范围
                if (feet / this.tileHeight > this.mapRows - 1 || k / this.tileWidth > this.mapColumns - 1 || head / this.tileHeight < 0 || k / this.tileWidth < 0) {
                    return false;
                }
                // A flag-1 tile stops a downward move only when the feet are in it and the pixel
                // just above them is in an empty tile. An object below or already inside such a
                // tile moves on.
                if (this.collisionFlags[feet / this.tileHeight][k / this.tileWidth] == 0 || this.collisionFlags[head / this.tileHeight][k / this.tileWidth] == 0 || (this.collisionFlags[(head + gameObject.height) / this.tileHeight][k / this.tileWidth] == 1 && this.collisionFlags[(head - 1 + gameObject.height) / this.tileHeight][k / this.tileWidth] == -1)) {
                    return true;
                }
            }
            else {
                //检查是否超出地图范围
                if (feet / this.tileHeight > this.mapRows - 1 || k / this.tileWidth > this.mapColumns - 1 || head / this.tileHeight < 0 || k / this.tileWidth < 0) {
                    return false;
                }
                if (this.collisionFlags[feet / this.tileHeight][k / this.tileWidth] == 0 || this.collisionFlags[head / this.tileHeight][k / this.tileWidth] == 0) {
                    return true;
                }
                continue;
            }
        }
        return false;
    }

    /**
     * 测试对象是否在屏幕可视范围内
     */
     
    public static final boolean isOnScreen(final GameObject gameObject) {
        // Allows a 10-pixel margin and uses the fixed screen size rather than the viewport. With
        // cameraX 0 and width 176, x from -9 to 185 passes.
        if (gameObject.x > TileMap.cameraX - 10 && gameObject.x < TileMap.cameraX + TileMap.screenWidth + 10 && gameObject.y > TileMap.cameraY - 10 && gameObject.y < TileMap.cameraY + TileMap.screenHeight + 10) {
            return true;
        }
        return false;
    }
    
    /**
     * 地图渲染
     */
    public final void render(final Graphics graphics) {
        // 保存画笔旧的值
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        
        // 设置画笔裁剪区到可见Map窗口内
        graphics.clipRect(this.drawX, this.drawY, this.visibleWidth, this.visibleHeight);
        
        // drawX and drawY are the centring offsets set by setViewport.
        int startX = this.drawX;
        int startY = this.drawY;
        
        //tile的象素宽和高
        final int tileWidth = this.tileWidth;
        final int tileHeight = this.tileHeight;
       
     
        // 因为相机可是卷动一个tile显示，所以看起来象素级，因此增加以下参数
        // 这个参数表示当前绘图绘点的位置是在屏幕上一个象素级别的点，而不是tile级别
        startX -= cameraX % tileWidth;
        startY -= cameraY % tileHeight;
        
        // 计算Map横纵格局上的tile点位置，按tile级别计算
        final short startColumn = this.startColumn;
        final short startRow = this.startRow;
        
        // 计算可视窗口上横纵象素暗含点位置
        final int endColumn = (cameraX + this.visibleWidth - 1) / tileWidth;
        final int endRow = (cameraY + this.visibleHeight - 1) / tileHeight;
        
        //绘制Tiles
        if (this.drawTiles) {
            int tileY = startY;
            for (int i = startRow; i <= endRow; ++i) {
                int tileX = startX;
                for (int j = startColumn; j <= endColumn; ++j) {
                    final int tileIndex;
                    // Indices of 100 and above are skipped, including empty cells, since -1 & 0xFF
                    // is 255.
                    if ((tileIndex = this.getTileIndex(j, i)) < 100) {
                        // Both flip bits give transform 3, 0x100 alone gives 1 and 0x200 alone
                        // gives 2. Draw.drawImageFlipped interprets the value.
                        Draw.drawImageFlipped(graphics, this.images[this.getTileIndex(j, i)], tileX, tileY, ((this.tileIndices[j][i] & 0x300) == 0x300) ? 3 : (Draw.hasFlag(this.tileIndices[j][i], 256) ? 1 : (Draw.hasFlag(this.tileIndices[j][i], 512) ? 2 : 0)));
                    }
                    tileX += tileWidth;
                }
                tileY += tileHeight;
            }
        }
        
        //还原画笔旧的值
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // When the map is narrower than the viewport, bars in colour 0 fill the space on both
        // sides of the centred map.
        if (this.visibleWidth < this.viewportWidth) {
            graphics.setColor(0);
            graphics.fillRect(0, this.drawY, this.offsetX, this.viewportHeight - this.offsetY);
            graphics.fillRect(this.drawX + this.visibleWidth, 0, this.viewportWidth - this.offsetX - this.visibleWidth, this.offsetY + this.visibleHeight);
        }
        // The same for space above and below a map shorter than the viewport.
        if (this.visibleHeight < this.viewportHeight) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.offsetX + this.visibleWidth, this.offsetY);
            graphics.fillRect(this.drawX, this.drawY + this.visibleHeight, this.viewportWidth - this.offsetX, this.viewportHeight - this.offsetY - this.visibleHeight);
        }
        
        //调用Draw的resetGraphics函数
        Draw.drawEffect(graphics);
        
        this.drawLists = new GameObject[5][0];
        // 收集屏幕内的物体并按层分组
        for (int k = 0; k < ObjectRegistry.objectLists.length; ++k) {
            final GameObject[] list = ObjectRegistry.objectLists[k];
            for (int l = 0; l < list.length; ++l) {
                final GameObject gameObject = list[l];
                // The registry lists are scanned in order 0 to 14, and only objects passing
                // isOnScreen are grouped.
                if (isOnScreen(gameObject)) {
                    int insertAt = this.drawLists[gameObject.layer].length;
                    for (int m = 0; m < this.drawLists[gameObject.layer].length; ++m) {
                        if (gameObject.layer > this.drawLists[gameObject.layer][m].layer) {
                            insertAt = m;
                            break;
                        }
                    }
                    this.drawLists[gameObject.layer] = GameObject.resize(this.drawLists[gameObject.layer], insertAt, 1);
                    this.drawLists[gameObject.layer][insertAt] = gameObject;
                }
            }
        }
        // 每层内按y坐标排序
        for (int layer = 0; layer < this.drawLists.length; ++layer) {
            final GameObject[] list = this.drawLists[layer];
            // Bubble sort by ascending y, so objects lower on screen are drawn later, over the
            // others.
            for (int end = list.length - 1; end >= 0; --end) {
                for (int m = 0; m < end; ++m) {
                    // The strict comparison leaves objects with equal y in their collected order.
                    if (list[m].y > list[m + 1].y) {
                        final GameObject swap = list[m];
                        list[m] = list[m + 1];
                        list[m + 1] = swap;
                    }
                }
            }
        }
        // 按层次依次绘制对象
        for (int layer = 0; layer < this.drawLists.length; ++layer) {
            for (int m = 0; m < this.drawLists[layer].length; ++m) {
                this.drawLists[layer][m].draw(graphics);
            }
        }
    }
    
    //- 可视化渲染区域
    public final void setViewport(final int width, final int height) {
        this.viewportWidth = (short)width;
        this.viewportHeight = (short)height;
        // What render can fill is the smaller of the viewport and the map.
        this.visibleWidth = (short)Math.min(this.viewportWidth, this.mapWidth);
        this.visibleHeight = (short)Math.min(this.viewportHeight, this.mapHeight);
        // For example, map width 160 and viewport 176 give -16, so offsetX is 8 and maxCameraX is
        // clamped to 0.
        this.maxCameraX = (short)(this.mapWidth - width);
        if (this.maxCameraX < 0) {
            this.offsetX = (short)(-this.maxCameraX >> 1);
            this.maxCameraX = 0;
        }
        else {
            this.offsetX = 0;
        }
        this.maxCameraY = (short)(this.mapHeight - height);
        if (this.maxCameraY < 0) {
            this.offsetY = (short)(-this.maxCameraY >> 1);
            this.maxCameraY = 0;
        }
        else {
            this.offsetY = 0;
        }
        // render clips to and draws from these, so the map sits centred within the viewport.
        this.drawX = this.offsetX;
        this.drawY = this.offsetY;
    }
    
    //相机跟随主角角色,目标位置,相机移动多少百分比
    public final void scrollCamera(final int targetX, final int targetY, final int percentX, final int percentY) {
        // targetX and targetY are the world point to centre on; percentX and percentY are the
        // percent of the remaining distance to move per call.
        //定位点的位置，X,Y位置
        final int goalX = targetX - (this.visibleWidth >> 1);
        final int goalY = targetY - (this.visibleHeight >> 1);
        
        int stepX = 0;
        if (goalX != TileMap.cameraX) {
            //相机每次移动剩余距离的percentX%，至少移动1象素
            stepX = (goalX - TileMap.cameraX) * percentX / 100;
            if (Math.abs(stepX) <= 0) {
                // When the integer step rounds to 0, as for a distance of 3 at 20 percent, it
                // moves 1 pixel so the camera still reaches the goal.
                stepX = ((goalX < TileMap.cameraX) ? -1 : 1);
            }
        }
        int stepY = 0;
        if (goalY != TileMap.cameraY) {
            stepY = (goalY - TileMap.cameraY) * percentY / 100;
            if (Math.abs(stepY) <= 0) {
                stepY = ((goalY < TileMap.cameraY) ? -1 : 1);
            }
        }
        //移动相机的坐标位置
        int newX = TileMap.cameraX + stepX;
        int newY = TileMap.cameraY + stepY;
        
        //检测相机移动值不要超出地图大小
        if (newX < 0) {
            newX = 0;
        }
        else if (newX > this.maxCameraX) {
            newX = this.maxCameraX;
        }
        if (newY < 0) {
            newY = 0;
        }
        else if (newY > this.maxCameraY) {
            newY = this.maxCameraY;
        }
        //如果相机发生移动
        if (newX != TileMap.cameraX || newY != TileMap.cameraY) {
            //修改相机位置
            TileMap.cameraX = (short)newX;
            // The camera and the first tile column and row change together, only when the camera
            // actually moved, and render relies on them matching.
            TileMap.cameraY = (short)newY;
            //记录新的起始点
            this.startColumn = (short)(TileMap.cameraX / this.tileWidth);
            // Divides by the tile size, giving the first tile column and row.
            this.startRow = (short)(TileMap.cameraY / this.tileHeight);
        }
    }
    //- 获取横纵坐标上的tile序号
    private int getTileIndex(final int column, final int row) {
        // Keeps only the low 8 bits, dropping the transform and collision bits, so the result is 0
        // to 255.
        return this.tileIndices[column][row] & 0xFF;
    }

    public static TileInfo[] removeAt(final TileInfo[] array, final int index, final int size) {
        // Returns a copy without the entry at index; size is not read. Example: length 4 with
        // index 1 keeps items 0, 2 and 3. An empty array throws NegativeArraySizeException.
        final int length = array.length;
        final TileInfo[] shorter = new TileInfo[length - 1];
        System.arraycopy(array, 0, shorter, 0, index);
        System.arraycopy(array, index + 1, shorter, index, length - 1 - index);
        return shorter;
    }
}
