/*
 * Holds the layout fields shared by screen items and, through static state, runs a single picker
 * grid of images. initialize saves and clears the host screen's root menu and left label, sizes a
 * 5 by 5 grid to the smaller screen side and builds enlarged copies of the images for the
 * highlighted cell. Keys and pointer events move the selection through selectCell. Fire, the 5 key
 * or a second tap on the same cell passes the matching AppState.emoticonCodes entry to the screen,
 * and restoreScreen puts the menu and label back. cellWidth and cellHeight stay zero until
 * initialize runs, so paint and the pointer methods need it first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Shows a grid of images (5 by 5 after initialize) and hands the chosen cell's entry of
 * AppState.emoticonCodes to the screen; grid state is static, so only one grid is active at a time.
 */
public class ImageGrid {
    // Constants and Configuration
    private static int gridCols = 5;
    /**
     * Both dimensions start at 5 and initialize sets them to 5 again; gridCols is the row stride
     * in every cell index, col + row * gridCols.
     */
    private static int gridRows = 5;

    /**
     * Whole multiples of the cell size, so the grid can be a few pixels narrower than the space
     * given to it.
     */
    private static int gridWidth;
    private static int gridHeight;

    private static int cellWidth;
    private static int cellHeight;

    /**
     * True from initialize until restoreScreen; exposed through isInitialized.
     */
    private static boolean initialized = false;
    private static Image[] images;
    /**
     * Enlarged copies for the highlighted cell, built by the first initialize and reused by later
     * ones until release clears them, even if a different image array is passed.
     */
    private static Image[] selectedImages;

    /**
     * The host's left label and root menu, saved by initialize and put back by restoreScreen.
     */
    private static String savedText;
    private static ChoiceList savedState;
    private static BaseScreen host;
    private static int imageSize;
    private static int imageOffsetX;
    private static int selectedOffsetX;
    /**
     * Static ints start at 0, so the top-left cell is highlighted until something moves the
     * selection.
     */
    private static int selectedRow;
    private static int selectedCol;
    /**
     * The cell where the last pointer release landed, kept for tap-twice activation; -1 means no
     * pending tap.
     */
    private static int lastRow;
    private static int lastCol;

    public AppCanvas canvas;
    public BaseScreen screen;
    /**
     * Left and top edge of the item; initialize centres the grid horizontally and rests it above
     * the soft key bar.
     */
    public int left;
    public int top;
    public int rowWidth;
    public int height;
    public int anchor;
    public int width;
    public int paddingTop;
    public int paddingBottom;
    /**
     * Filled from the constructor's paddingLeft and paddingRight arguments.
     */
    public int marginLeft;
    public int marginRight;
    public int scrollOffset;
    public int scrollableHeight;
    public int lastPointerY;
    public boolean enabled;
    public boolean focused;
    public int id;
    int kind;

    // ========== INPUT HANDLING ==========
    public boolean onPointerPressed(int x, int y) {
        // rowAt and colAt truncate toward zero, so a point less than one cell above or left of the
        // grid maps to row or column 0.
        int row = rowAt(this, y);
        int col = colAt(this, x);
        // Compares the selected row and the pressed column with the recorded tap cell; when
        // they differ the record is cleared to -1, so a press elsewhere cancels a pending second
        // tap.
        if (selectedRow != lastRow || lastCol != col) {
            lastRow = lastCol = -1;
        }
        // selectCell refuses the cell that is already selected, so pressing it again causes no
        // repaint.
        if (selectCell(row, col)) {
            AppCanvas.getInstance();
            AppCanvas.requestRepaint();
        }
        return true;
    }

    /**
     * Uses the same steps as a press, so the highlight follows the finger across cells.
     */
    public boolean onPointerDragged(int x, int y) {
        int row = rowAt(this, y);
        int col = colAt(this, x);
        if (selectedRow != lastRow || lastCol != col) {
            lastRow = lastCol = -1;
        }
        if (selectCell(row, col)) {
            AppCanvas.getInstance();
            AppCanvas.requestRepaint();
        }
        return true;
    }

    public boolean onPointerReleased(int x, int y) {
        int row = rowAt(this, y);
        int col = colAt(this, x);
        // Tapping cell (1,2) once: the press selects it, and the release finds lastRow at -1 and
        // records (1,2). A second tap keeps that record on press, and its release matches
        // selectedRow 1, column 2 and row 1, so the cell is activated.
        if (selectedRow == lastRow && lastCol == col && lastRow == row) {
            activateItem(this, selectedRow, selectedCol);
            AppCanvas.getInstance();
            AppCanvas.requestRepaint();
            return true;
        }
        // Records this cell as the candidate for a second tap, then selects it if it differs from
        // the current one.
        lastRow = row;
        lastCol = col;
        selectCell(row, col);
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
        return true;
    }

    /**
     * Fire or the 5 key activates the selected cell; the back key restores the
     * screen; the arrow actions move the selection by one cell.
     */
    public boolean onKey(int keyCode, int gameAction) {
        // Fire or the 5 key falls through to activation below; every branch reports the key as
        // handled.
        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (keyCode != AppCanvas.backKeyCode) {
                int dx = 0;
                int dy = 0;
                switch (gameAction) {
                    case Canvas.UP:
                        // dx changes the row and dy the column.
                        dx = 0 - 1;
                        break;
                    case Canvas.LEFT:
                        dy = 0 - 1;
                        break;
                    case Canvas.RIGHT:
                        dy = 0 + 1;
                        break;
                    case Canvas.DOWN:
                        dx = 0 + 1;
                        break;
                }
                // Other game actions leave both deltas at 0, which names the current cell, so
                // selectCell refuses it and the method returns true without a repaint.
                int newCol = selectedCol + dy;
                int newRow = selectedRow + dx;
                if (selectCell(newRow, newCol)) {
                    AppCanvas.getInstance();
                    AppCanvas.requestRepaint();
                    return true;
                }
            } else {
                restoreScreen();
                AppCanvas.getInstance();
                AppCanvas.requestRepaint();
            }
            return true;
        }
        activateItem(this, selectedRow, selectedCol);
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
        return true;
    }

    public boolean onKeyReleased(int keyCode, int gameAction) {
        // Fire or the 5 key also activates on release; the back key restores the screen, and any
        // other key is consumed without effect.
        if (gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            if (keyCode == AppCanvas.backKeyCode) {
                restoreScreen();
                AppCanvas.getInstance();
                AppCanvas.requestRepaint();
            }
            return true;
        }
        activateItem(this, selectedRow, selectedCol);
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
        return true;
    }

    /**
     * Accepts a move only if the cell differs from the current one, lies inside the grid and has
     * an image; on success it stores the row in selectedRow and the column in selectedCol.
     */
    private static boolean selectCell(int row, int col) {
        // Example with 23 images: cell (4,3) gives index 3 + 4 * 5 = 23, which is not below 23, so
        // the empty last cells cannot be selected.
        int index = col + (row * gridCols);
        if ((selectedRow != row || selectedCol != col) &&
                col >= 0 && col < gridCols && row >= 0 && row < gridRows && index < images.length) {
            selectedCol = col;
            selectedRow = row;
            return true;
        } else {
            return false;
        }
    }

    // ========== RENDERING ==========
    public void paint(GraphicsPainter painter) {
        // Cells are drawn in row-major order from the top-left corner; x and y track the current
        // cell's corner.
        int x = this.left;
        int y = this.top;
        // White background, then a black frame drawn twice, one pixel apart, for a two-pixel
        // border.
        painter.setColor(16777215);
        painter.fillRect(x, y, gridWidth, gridHeight);
        painter.setColor(0);
        painter.drawRect(x, y, gridWidth, gridHeight);
        painter.drawRect(x + 1, y + 1, gridWidth, gridHeight);
        int startX = x;
        for (int i = 0; i < images.length; i++) {
            Image img = images[i];
            int offset = imageOffsetX;
            // The cell's own corner is mapped back to a row and column to test for the highlight.
            if (selectedRow == rowAt(this, y) && selectedCol == colAt(this, x)) {
                painter.setColor(3368601);
                painter.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
                painter.setColor(16777215);
                painter.drawRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
                img = selectedImages[i];
                offset = selectedOffsetX;
            }
            // The same offset serves for y because cellWidth and cellHeight are both gridSize / 5;
            // Graphics treats anchor 0 as TOP | LEFT.
            painter.drawImage(img, x + offset, y + offset, 0);
            x += cellWidth;
            painter.setColor(0);
            // Vertical divider at the right edge of the cell just drawn, spanning the full grid
            // height.
            painter.drawLine(x, this.top, x, this.top + gridHeight);
            // After the last cell of a row, a horizontal line is drawn along that row's top edge
            // and x wraps to the start of the next row.
            if (x - startX >= gridWidth) {
                painter.drawLine(startX, y, startX + gridWidth, y);
                x = startX;
                y += cellHeight;
            }
        }
    }

    // ========== IMAGE AND RESOURCE MANAGEMENT ==========
    public static void initialize(ImageGrid grid, Image[] imgArray, BaseScreen ownerScreen) {
        // Saves the host's menu and label and clears both while the grid is shown; restoreScreen
        // reverses this, so the two calls must pair.
        host = ownerScreen;
        savedState = ownerScreen.getRootMenu();
        ownerScreen.setRootMenu(null);
        savedText = ownerScreen.getLeftLabel();
        ownerScreen.setLeftLabel(null);
        int screenWidth = BaseScreen.getScreenWidth();
        int screenHeight = BaseScreen.getScreenHeight();
        int menuHeight = ownerScreen.getSoftKeyHeight();
        // Example: a 240 by 320 screen with a 30 pixel soft key bar gives gridSize 208 and cells
        // of 41. The grid is then 205 pixels, at left 17 and top 320 - 205 - 30 - 3 = 82.
        int gridSize = Math.min(screenWidth, screenHeight) - menuHeight - 2;
        images = imgArray;
        // The first image's width is taken as the size of every image, so imgArray must not be
        // empty.
        imageSize = imgArray[0].getWidth();
        gridRows = gridCols = 5;
        cellWidth = gridSize / gridCols;
        cellHeight = gridSize / gridRows;
        gridWidth = gridCols * cellWidth;
        gridHeight = gridRows * cellHeight;
        grid.left = (screenWidth - gridWidth) / 2;
        grid.top = screenHeight - gridHeight - menuHeight - 3;
        grid.width = gridWidth;
        grid.height = gridHeight;
        // With 16 pixel images in 41 pixel cells, this offset is 12.
        imageOffsetX = (cellWidth - imageSize) / 2;
        // The enlarged size is double the image but at most the cell minus 2: 16 pixel images in
        // 41 pixel cells give 32, centred by a selectedOffsetX of 4.
        int selectedSize = Math.min(imageSize << 1, cellWidth - 2);
        int selectedHeight = Math.min(imageSize << 1, cellHeight - 2);
        if (selectedImages == null) {
            selectedImages = new Image[imgArray.length];
            for (int i = 0; i < imgArray.length; i++) {
                Image source = imgArray[i];
                int width = source.getWidth();
                int height = source.getHeight();
                int[] sourcePixels = new int[width * height];
                source.getRGB(sourcePixels, 0, width, 0, 0, width, height);
                int[] scaledPixels = new int[selectedSize * selectedHeight];
                // nearest-neighbour scaling of the source pixels
                for (int row = 0; row < selectedHeight; row++) {
                    // Each target pixel takes the source pixel at the proportional position;
                    // doubling 16 to 32, target row 5 reads source row 5 * 16 / 32 = 2.
                    int sourceRow = row * height / selectedHeight;
                    for (int col = 0; col < selectedSize; col++) {
                        scaledPixels[selectedSize * row + col] = sourcePixels[width * sourceRow + col * width / selectedSize];
                    }
                }
                selectedImages[i] = Image.createRGBImage(scaledPixels, selectedSize, selectedHeight, true);
            }
        }
        selectedOffsetX = (cellWidth - selectedSize) / 2;
        // Clears any pending second tap from an earlier session.
        lastRow = lastCol = -1;
        lastCol = lastRow = -1;
        initialized = true;
    }

    public static void restoreScreen() {
        // Needs a prior initialize, which sets host and the saved menu and label.
        host.setRootMenu(savedState);
        host.setLeftLabel(savedText);
        initialized = false;
        lastCol = lastRow = -1;
        lastRow = lastCol = -1;
    }
    public final void resetRowWidth() {
        this.rowWidth = this.width;
    }

    public static void release() {
        // Drops both image arrays, so the next initialize rebuilds the enlarged copies.
        images = null;
        selectedImages = null;
    }


    // ========== SCREEN AND LAYOUT MANAGEMENT ==========
    public final BaseScreen getScreen() {
        return this.screen;
    }

    public final void setScreen(BaseScreen screen) {
        this.screen = screen;
    }

    public final void updateWidth() {
        // A screen with a scrollbar loses 6 pixels of width, the same 5 + 1 that AnimatedTextItem
        // subtracts.
        if (this.screen.getScrollbarHeight() <= 0) {
            this.width = BaseScreen.getScreenWidth();
        } else {
            this.width = BaseScreen.getScreenWidth() - 5 - 1;
        }
    }

    // ========== INPUT HANDLING ==========
    public static void activateSelected(ImageGrid grid) {
        // Skips negative values; selectCell only ever stores values from 0 up.
        if (selectedRow >= 0 && selectedCol >= 0) {
            activateItem(grid, selectedRow, selectedCol);
        }
    }

    private static void activateItem(ImageGrid grid, int row, int col) {
        int index = col + (row * gridCols);
        // An index past the code table skips the callback, but the screen is restored either way;
        // the screen must be a ChatRoomManager for the cast.
        if (index < AppState.emoticonCodes.length) {
            String name = AppState.emoticonCodes[index];
            ((ChatRoomManager) grid.screen).onTextPicked(name);
        }
        restoreScreen();
    }

    // ========== SCREEN AND LAYOUT MANAGEMENT ==========
    public boolean contains(int x, int y) {
        // Both edges are inclusive, so a hit area spans width + 1 by height + 1 pixels, and only
        // visible items report hits.
        return this.isVisible() &&
                x >= this.left && x <= this.left + this.width &&
                y >= this.top && y <= this.top + this.height;
    }

    public final int getBottom() {
        return this.top + this.height;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getY() {
        return this.top;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    public final int getScrollableHeight() {
        return this.scrollableHeight;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setTop(int y) {
        this.top = y;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        AppCanvas.getInstance();
        AppCanvas.requestRepaint();
    }

    public ImageGrid(BaseScreen screen) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; all padding is zero.
        this(0, 20, 0, 0, 0, 0, screen);
    }

    public ImageGrid(int x, int anchor, int paddingTop, int paddingBottom, int paddingLeft, int paddingRight, BaseScreen screen) {
        this.left = x;
        this.anchor = anchor;
        this.marginLeft = paddingLeft;
        this.marginRight = paddingRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;
        // screen is set before updateWidth, which reads its scrollbar height.
        this.screen = screen;
        this.canvas = AppCanvas.getInstance();
        this.updateWidth();
    }

    private static int rowAt(ImageGrid grid, int y) {
        // Example: with top 82 and cells of 41, y 130 lies in row (130 - 82) / 41 = 1.
        return (y - grid.top) / cellHeight;
    }

    private static int colAt(ImageGrid grid, int x) {
        return (x - grid.left) / cellWidth;
    }

    // ========== STATE MANAGEMENT ==========
    public static boolean isInitialized() {
        return initialized;
    }

    public int getLayoutHeight() {
        // Returns the shared grid height, the same for every instance and 0 before the first
        // initialize.
        return gridHeight;
    }

    // ========== VISIBILITY AND STATE CONTROL ==========
    public boolean isVisible() {
        return true;
    }

}
