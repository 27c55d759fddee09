/*
 * Draws a game board of pieces and cells plus several list screens, and turns key and pointer
 * input into list navigation, zoom and pan, and moves that are passed to Level. The state field
 * picks the active view, and menus[state] gives that view's list; the board view has no list.
 * initMenus must run before setLevel, because setLevel writes into the menus array that initMenus
 * creates, and drawing or input in any state but info expects setLevel to have run. When the app
 * reports a message, paint overlays a word-wrapped hint panel built in the shared Game.text
 * buffer. Board height and row size can be saved and restored through writeState and readState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Canvas whose paint output and input handling both depend on the current state and on the current
 * Level.
 */
public class BoardCanvas extends Canvas {
  // Number of states reachable by stepping left/right (the info state is not).
  private static final int STATE_COUNT = 5;

  /**
   * State numbers also index menus, so each state's list sits at menus[state]; the board state
   * maps to null.
   */
  private static final int STATE_BOARD = 0;
  private static final int STATE_CELL = 1;
  private static final int STATE_PIECE = 2;
  private static final int STATE_RESOURCE = 3;
  private static final int STATE_SUMMARY = 4;
  /**
   * Entered only through initMenus; moveState never steps out of it, and only setLevel leaves it,
   * switching to the board.
   */
  private static final int STATE_INFO = 5;

  private static final int COLOR_WHITE = 0xffffff;

  private static final int COLOR_BLACK = 0x000000;
  /**
   * Fill colour of the hint panel drawn by paint.
   */
  private static final int COLOR_PANEL = 0xffff88;

  private Game game;

  private Level level;

  private StarStruggle app;

  private int width;

  private int height;
  /**
   * Height of one list row in pixels. It starts as the app's line height and can be replaced by
   * applySettings or readState.
   */
  private int cellSize;
  /**
   * Lifts bottom-aligned text so it sits centred in its row. drawMenuLabels sets it to (cellSize -
   * line height) / 2, so a 20 px row with 16 px text gives 2.
   */
  private int scrollOffsetY = 0;

  /**
   * Font widths measured once in initMenus; the column width arrays for every list are built from
   * them.
   */
  private int markWidth;
  private int colonWidth;
  private int bangWidth;
  private int digitWidth2;
  private int digitWidth3;
  private int digitWidth4;

  private ItemList rootMenu;
  private ItemList pieceMenu;
  private ItemList cellMenu;

  private ItemList resourceMenu;

  private ItemList summaryMenu;

  /**
   * Has STATE_COUNT + 1 slots so that STATE_INFO (5) can hold the root list next to the four level
   * lists.
   */
  private ItemList[] menus;

  private int state;

  /**
   * Pixels per board unit. viewX and viewY are the board coordinates shown at the left and bottom
   * screen edges.
   */
  private int zoom;
  private int viewX = 0;
  private int viewY = 0;

  private int spareX;

  private int spareY;
  private int spareFlag = 0;

  private Command okCommand = null;

  private Command cancelCommand = null;

  /**
   * Eight colours, picked by owner id or column id modulo the array length.
   */
  private int[] palette;

  /**
   * messageIndex picks the hint text at strings[54 + messageIndex]. scrollIndex counts wrapped
   * hint lines hidden at the top of the panel.
   */
  private int messageIndex = 0;
  private int scrollIndex = 0;

  /**
   * Takes the screen size once, at construction. Row size comes from the app's line height. No
   * lists exist until initMenus runs.
   */
  public BoardCanvas(Game game, StarStruggle app) {
    this.game = game;
    this.app = app;
    width = getWidth();
    height = getHeight();
    cellSize = app.getLineHeight();

    palette = new int[8];
    palette[0] = 0xff0000;
    palette[1] = 0x00ff00;
    palette[2] = 0x00ffff;
    palette[3] = 0xffff00;
    palette[4] = 0xff00ff;
    palette[5] = 0xaa0000;
    palette[6] = 0x888888;
    palette[7] = 0x0022ff;
  }

  public boolean isInfoState() {
    return state == STATE_INFO;
  }

  public int boardHeight() {
    return height;
  }

  public int cellSize() {
    return cellSize;
  }

  public int rootMenuIndex() {
    return rootMenu.getCursorScreen();
  }

  /**
   * Measures font widths, then builds the root list from the game's items and starts in the info
   * state, where that list is drawn. The level lists are built later, in setLevel.
   */
  public void initMenus() {
    state = STATE_INFO;
    Font defaultFont = Font.getDefaultFont();
    markWidth = defaultFont.stringWidth("M");
    colonWidth = defaultFont.stringWidth(":");
    bangWidth = defaultFont.stringWidth("!");
    digitWidth2 = defaultFont.stringWidth("99");
    digitWidth3 = defaultFont.stringWidth("199");
    digitWidth4 = defaultFont.stringWidth("999");
    int[] columnWidths = new int[4];
    columnWidths[0] = -3 * markWidth;
    columnWidths[1] = digitWidth2;
    columnWidths[2] = digitWidth2;
    columnWidths[3] = digitWidth4;
    rootMenu = new ItemList(this, width, game.getItems());
    rootMenu.layoutItems(width, columnWidths);
    menus = new ItemList[STATE_COUNT + 1];
    menus[STATE_INFO] = rootMenu;
  }

  /**
   * Switches to the board view for a new level. It chooses the first hint from the level number,
   * fits the zoom to the screen, rebuilds the cell, piece, resource and summary lists with their
   * column layouts, and refills menus. Level 0 starts at hint 1, level 1 at hint 13, and any later
   * level at 14.
   */
  public void setLevel(Level level) {
    int guard = Level.guard;
    this.level = level;
    state = STATE_BOARD;
    switch (this.level.getLevel()) {
      case 0:
        messageIndex = 1;
        if (guard != 0) {
          Game.lastIndex++;
          messageIndex = 14;
        }
        break;
      case 1:
        messageIndex = 13;
        if (guard != 0) {
          messageIndex = 14;
        }
        break;
      default:
        messageIndex = 14;
        break;
    }
    // Divides the shorter screen side by the board size so the whole board fits. For example,
    // 240x320 with size 60 gives zoom 4, while size 300 gives 0, which is raised to 1 below.
    if (width < height) {
      zoom = width / this.level.getSize();
      if (guard != 0) {
        zoom = height / this.level.getSize();
      }
    } else {
      zoom = height / this.level.getSize();
    }
    if (zoom == 0) {
      zoom = 1;
    }
    viewX = 0;
    viewY = 0;
    int[] columnWidths = new int[4];
    columnWidths[0] = bangWidth;
    columnWidths[1] = -6 * markWidth;
    columnWidths[2] = digitWidth2;
    columnWidths[3] = digitWidth4;
    cellMenu = new ItemList(this, width, this.level.getCells());
    cellMenu.layoutItems(width, columnWidths);
    int[] columnWidths2 = new int[7];
    columnWidths2[0] = bangWidth;
    columnWidths2[1] = -(markWidth + digitWidth2);
    columnWidths2[2] = digitWidth2;
    columnWidths2[3] = digitWidth4;
    columnWidths2[4] = digitWidth2;
    columnWidths2[5] = digitWidth2;
    columnWidths2[6] = digitWidth2;
    pieceMenu = new ItemList(this, width, this.level.getPieces());
    pieceMenu.layoutItems(width, columnWidths2);
    int[] columnWidths3 = new int[4];
    columnWidths3[0] = -4 * markWidth;
    columnWidths3[1] = digitWidth4;
    columnWidths3[2] = digitWidth4;
    columnWidths3[3] = markWidth + colonWidth + digitWidth4;
    resourceMenu = new ItemList(this, width, this.level.getSlots());
    resourceMenu.layoutItems(width, columnWidths3);
    int[] columnWidths4 = new int[4];
    columnWidths4[0] = -5 * markWidth;
    columnWidths4[1] = digitWidth2;
    columnWidths4[2] = digitWidth2;
    columnWidths4[3] = digitWidth2;
    summaryMenu = new ItemList(this, width, this.level.getRings());
    summaryMenu.layoutItems(width, columnWidths4);
    menus[STATE_BOARD] = null;
    menus[STATE_CELL] = cellMenu;
    menus[STATE_PIECE] = pieceMenu;
    menus[STATE_RESOURCE] = resourceMenu;
    menus[STATE_SUMMARY] = summaryMenu;
    menus[STATE_INFO] = rootMenu;
    // The cell and resource lists start empty; syncCell and resetResourceCursor set their sizes
    // later.
    cellMenu.setSize(0);
    resourceMenu.setSize(0);
    this.level.getFirstPiece().cacheShared();
    repaint();
  }

  /**
   * One row is kept for the column headers. With height 208 and cellSize 16 this gives 13 - 1 = 12
   * rows.
   */
  public int visibleRows() {
    return height / cellSize - 1;
  }

  /**
   * Moves on only when the hint now shown is the given one. Each trigger therefore advances the
   * hint at most once, and triggers that arrive out of order are ignored. The scroll position of
   * the new hint resets to its top.
   */
  public void advanceMessage(int message) {
    if (messageIndex == message) {
      messageIndex++;
      scrollIndex = 0;
    }
  }

  public void refreshMenus() {
    pieceMenu.deselect();
    cellMenu.deselect();
  }

  public int toScreenX(int boardCol) {
    return zoom * (boardCol - viewX);
  }

  /**
   * Board rows grow upward while screen y grows downward, so rows are measured up from the bottom
   * edge. With zoom 2, viewY 10 and row 15, y = height - 10.
   */
  public int toScreenY(int boardRow) {
    return height - zoom * (boardRow - viewY);
  }

  /**
   * White is the fallback when colour is off or the index is negative.
   */
  public void setPaletteColor(Graphics g, int index) {
    g.setColor(COLOR_WHITE);
    if (app.isColorEnabled()) {
      if (index >= 0) {
        g.setColor(palette[index % palette.length]);
      }
    }
  }

  /**
   * Skips units outside the visible area of cols by rows board units. The disc diameter is 50 *
   * zoom / stride, clamped to 1..7*zoom. With zoom 2, stride 20 gives 5; stride 200 gives 0, which
   * becomes 1.
   */
  public void drawUnit(Graphics g, Tile unit, int cols, int rows) {
    int localPx = unit.getCol();
    int localPy = unit.getRow();
    if (localPx < viewX) {
      return;
    }
    if (localPy < viewY) {
      return;
    }
    if (localPx > viewX + cols) {
      return;
    }
    if (localPy > viewY + rows) {
      return;
    }
    int localSize = 50 * zoom / unit.getStride();
    if (localSize < 1) {
      localSize = 1;
    }
    if (localSize > 7 * zoom) {
      localSize = 7 * zoom;
    }
    int localHalf = localSize / 2;
    setPaletteColor(g, unit.getOwnerId());
    g.fillArc(toScreenX(localPx) - localHalf, toScreenY(localPy) - localHalf, localSize, localSize, 0, 360);
  }

  /**
   * Draws a line from the cell's display position to its position interpolated at the done count.
   * From level 2 on, pending cells get no line.
   */
  public void drawCellLink(Graphics g, Piece cell, int done) {
    setPaletteColor(g, cell.getCellValue());
    if (level.getLevel() > 1) {
      if (cell.isPending()) {
        return;
      }
    }
    g.drawLine(toScreenX(cell.getDisplayCol()), toScreenY(cell.getDisplayRow()), toScreenX(cell.interpolateCol(done)), toScreenY(cell.interpolateRow(done)));
  }

  /**
   * At zoom 1 nothing is drawn. Otherwise an owned cell gets a cross with arms zoom pixels long at
   * its home point, plus a circle once zoom exceeds 2.
   */
  public void drawCellMarker(Graphics g, Piece cell, int done) {
    if (zoom > 1) {
      if (cell.isOwned()) {
        int mx = toScreenX(cell.getHomeCol2());
        int my = toScreenY(cell.getHomeRow2());
        setPaletteColor(g, cell.getCellValue());
        g.drawLine(mx, my - zoom, mx, my + zoom);
        g.drawLine(mx - zoom, my, mx + zoom, my);
        if (zoom > 2) {
          g.drawArc(mx - zoom / 2, my - zoom / 2, zoom, zoom, 0, 360);
        }
      }
    }
  }

  /**
   * Paints a black background, then cell links and markers, then pieces, so that pieces appear on
   * top. When Level.guard is zero, a moved cell gets only its link and no marker.
   */
  public void drawBoard(Graphics g) {
    int guard = Level.guard;
    g.setColor(COLOR_BLACK);
    g.fillRect(0, 0, width, height);
    int done = level.getDoneCount();
    for (int i = 0; i < level.getCapacity(); i++) {
      Piece cell = level.getCell(i);
      if (cell.isMoved()) {
        drawCellLink(g, cell, done);
        if (guard == 0) {
          continue;
        }
      }
      if (cell.isCaptured()) {
        drawCellMarker(g, cell, done);
      }
    }
    // The visible area in board units, used by drawUnit to skip off-screen pieces.
    int cols = width / zoom;
    int rows = height / zoom;
    for (int i2 = 0; i2 < level.getPieceCount(); i2++) {
      Tile unit = level.getPiece(i2);
      drawUnit(g, unit, cols, rows);
    }
  }

  /**
   * Puts '!' beside each piece row whose piece is the Tile target of an owned, off-track cell.
   * Rows come from toRelative and are skipped when they fall outside the page. The
   * header takes row 0 and text is bottom-aligned, so y is (row + 2) * cellSize - scrollOffsetY;
   * for example row 0 with a 16 px row and offset 2 gives 30.
   */
  public void drawMarks(Graphics g) {
    int guard = Level.guard;
    if (pieceMenu.hasFocus() || cellMenu.hasFocus()) {
      g.setColor(COLOR_BLACK);
      // A '!' in the header shows that a piece or cell is selected.
      g.drawChar('!', 2, cellSize - scrollOffsetY, Graphics.LEFT | Graphics.BOTTOM);
    }
    for (int i = 0; i < level.getCapacity(); i++) {
      Piece cell = level.getCell(i);
      if (cell.isOwned()) {
        if (cell.isOffTrack()) {
          if (cell.hasTileTarget()) {
            Tile unit = cell.getTileTarget();
            int row = pieceMenu.toRelative(unit.getRank());
            if (row >= 0) {
              if (row < visibleRows()) {
                int ry = (row + 2) * cellSize - scrollOffsetY;
                // The cursor row has a black highlight, so with Level.guard zero its mark is drawn
                // in white to stay visible.
                if (row == pieceMenu.getCursor()) {
                  g.setColor(COLOR_WHITE);
                  if (guard != 0) {
                    g.setColor(COLOR_BLACK);
                  }
                } else {
                  g.setColor(COLOR_BLACK);
                }
                g.drawChar('!', 2, ry, Graphics.LEFT | Graphics.BOTTOM);
              }
            }
          }
        }
      }
    }
  }

  public void drawWarning(Graphics g) {
    if (pieceMenu.hasFocus() || cellMenu.hasFocus()) {
      g.setColor(COLOR_BLACK);
      g.drawChar('!', 2, cellSize - scrollOffsetY, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Only available items take a row, so y grows only for them. Each row gets a band in its column
   * colour when colour is on; the current row then gets a black fill inset by 2 px.
   */
  public void drawMenuHighlights(Graphics g, ItemList menu) {
    int y = 0;
    int displayCount = menu.getCount();
    if (visibleRows() < displayCount) {
      displayCount = visibleRows();
    }
    for (int i = 0; i < displayCount; i++) {
      Notation item = menu.getItemAt(i);
      if (item.isAvailable()) {
        y += cellSize;
        if (app.isColorEnabled()) {
          int paletteIndex = item.getColumn();
          if (paletteIndex >= 0) {
            g.setColor(palette[paletteIndex % palette.length]);
            g.fillRect(0, y, width, cellSize);
          }
        }
        if (menu.isCurrent(i)) {
          g.setColor(COLOR_BLACK);
          g.fillRect(2, y + 2, width - 3, cellSize - 3);
        }
      }
    }
  }

  /**
   * Draws the list column by column, taking the column count from item 0's getKind. For each
   * column on the current page it draws the header symbol in row 0 and then one detail line per
   * available visible item. All text sits at the column's getStart x, right-aligned unless the
   * column is wrapped. Text is assembled in the shared Game.text buffer.
   */
  public void drawMenuLabels(Graphics g, ItemList menu) {
    int guard = Level.guard;
    int displayCount = menu.getCount();
    if (visibleRows() < displayCount) {
      displayCount = visibleRows();
    }
    scrollOffsetY = (cellSize - app.getLineHeight()) / 2;
    Notation item = menu.getItem(0);
    int columns = item.getKind();
    for (int i = 0; i < columns; i++) {
      if (menu.isOnPage(i)) {
        g.setColor(COLOR_BLACK);
        int y = cellSize - scrollOffsetY;
        int alignment;
        if (menu.isWrapped(i)) {
          alignment = Graphics.LEFT | Graphics.BOTTOM;
          if (guard != 0) {
            alignment = Graphics.RIGHT | Graphics.BOTTOM;
          }
        } else {
          alignment = Graphics.RIGHT | Graphics.BOTTOM;
        }
        item.appendSymbol(Game.text, i);
        int headerX = menu.getStart(i);
        g.drawString(Game.text.toString(), headerX, y, alignment);
        for (int j = 0; j < displayCount; j++) {
          item = menu.getItemAt(j);
          // White text keeps the current row readable on the black fill from drawMenuHighlights.
          if (menu.isCurrent(j)) {
            g.setColor(COLOR_WHITE);
            if (guard != 0) {
              g.setColor(COLOR_BLACK);
            }
          } else {
            g.setColor(COLOR_BLACK);
          }
          if (item.isAvailable()) {
            y += cellSize;
            item.appendDetail(Game.text, i);
            g.drawString(Game.text.toString(), headerX, y, alignment);
          }
        }
      }
    }
  }

  /**
   * The outer box is rows + 1 high to include the header, and the separators are drawn from the
   * bottom up. With 3 rows and 16 px rows the box is 64 tall, with lines at 48, 32 and 16. The
   * selected item, from toLocal, is outlined, in white when it is also the cursor row, which has a
   * black fill.
   */
  public void drawMenuFrame(Graphics g, ItemList menu) {
    g.setColor(COLOR_BLACK);
    int rows = menu.getCount();
    if (rows > visibleRows()) {
      rows = visibleRows();
    }
    int boxX = 0;
    int y = (rows + 1) * cellSize;
    g.drawRect(boxX, 0, width, y);
    int boxRight = boxX + width;
    for (int j = 0; j < rows; j++) {
      y -= cellSize;
      g.drawLine(boxX, y, boxRight, y);
    }
    int p = menu.toLocal();
    if (p >= 0) {
      if (p == menu.getCursor()) {
        g.setColor(COLOR_WHITE);
      }
      g.drawRect(boxX + 1, (p + 1) * cellSize + 1, width - 2, cellSize - 2);
    }
  }

  /**
   * The order matters: colour bands go first, text over them, then frame and marks on top.
   */
  public void drawPieceMenu(Graphics g) {
    drawMenuHighlights(g, pieceMenu);
    drawMenuLabels(g, pieceMenu);
    drawMenuFrame(g, pieceMenu);
    if (pieceMenu.isOnPage(0)) {
      drawMarks(g);
    }
  }

  public void drawCellMenu(Graphics g) {
    drawMenuHighlights(g, cellMenu);
    drawMenuLabels(g, cellMenu);
    drawMenuFrame(g, cellMenu);
    if (cellMenu.isOnPage(0)) {
      drawWarning(g);
    }
  }

  public void drawResourceMenu(Graphics g) {
    drawMenuHighlights(g, resourceMenu);
    drawMenuLabels(g, resourceMenu);
    drawMenuFrame(g, resourceMenu);
  }

  public void drawSummaryMenu(Graphics g) {
    drawMenuHighlights(g, summaryMenu);
    drawMenuLabels(g, summaryMenu);
    drawMenuFrame(g, summaryMenu);
  }

  public void drawRootMenu(Graphics g) {
    drawMenuHighlights(g, rootMenu);
    drawMenuLabels(g, rootMenu);
    drawMenuFrame(g, rootMenu);
  }

  /**
   * Clears to white and draws the view for the current state. When Level.guard is zero only that
   * view is drawn; otherwise each case falls through and the views of all later states are drawn
   * over it. The hint panel comes last, so it stays on top.
   */
  public void paint(Graphics g) {
    int guard = Level.guard;
    g.setColor(COLOR_WHITE);
    g.fillRect(0, 0, width, height);
    switch (state) {
      case STATE_BOARD:
        drawBoard(g);
        if (guard == 0) {
          break;
        }
      case STATE_CELL:
        drawCellMenu(g);
        if (guard == 0) {
          break;
        }
      case STATE_PIECE:
        drawPieceMenu(g);
        if (guard == 0) {
          break;
        }
      case STATE_RESOURCE:
        drawResourceMenu(g);
        if (guard == 0) {
          break;
        }
      case STATE_SUMMARY:
        drawSummaryMenu(g);
        if (guard == 0) {
          break;
        }
      case STATE_INFO:
        drawRootMenu(g);
        break;
      default:
        break;
    }
    if (app.hasMessage()) {
      String message = StarStruggle.strings[54 + messageIndex];
      Game.text.setLength(0);
      Game.text.append(StarStruggle.strings[51]).append(": ");
      // The first character is '*' or the digit of the state the hint belongs to.
      char mark = message.charAt(0);
      // Converts an ASCII digit to its value; for '*' the result is never compared, because the
      // first test already succeeds.
      int choice = mark - 48;
      boolean appended = false;
      // A hint marked '*' or marked with the current state is shown as is. Otherwise strings[52]
      // is shown when the hint's state is higher than the current one, and strings[53] when it is
      // not. For example, state 0 with mark '2' shows strings[52].
      if (mark == '*' || choice == state) {
        Game.text.append(message.substring(1));
        appended = guard == 0;
      }
      if (!appended) {
        if (state < choice) {
          Game.text.append(StarStruggle.strings[52]);
          if (guard != 0) {
            Game.text.append(StarStruggle.strings[53]);
          }
        } else {
          Game.text.append(StarStruggle.strings[53]);
        }
      }
      // The panel is 5/6 of the width, placed at the right. Its height leaves two and a half rows
      // above it but is at least half the screen. With 180x200 and 20 px rows: w = 150, h = 150,
      // cx = 30.
      int w = 5 * width / 6;
      int h = height - 2 * cellSize - cellSize / 2;
      if (h < height / 2) {
        h = height / 2;
      }
      int cx = width - w;
      int cxBorder = cx - 2;
      int cy = height - h;
      g.setColor(COLOR_PANEL);
      g.fillRect(cxBorder, cy, w, h);
      g.setColor(COLOR_BLACK);
      g.drawRect(cxBorder, cy, w - 1, h - 1);
      int px = cx;
      int py = cy;
      Font font = Font.getDefaultFont();
      int line = 0;
      int ch = 0;
      int i2 = 0;
      // Word-wrapped text; lines before scrollIndex are laid out but not drawn.
      while (true) {
        int wordWidth = 0;
        // Measures one word. A word runs up to the next space, so each word after the first
        // carries its leading space.
        do {
          char wordCh = Game.text.charAt(i2);
          wordWidth += font.charWidth(wordCh);
          i2++;
        } while ((i2 < Game.text.length()) && (Game.text.charAt(i2) != ' '));
        // A word wraps only when the line already has text, so a word wider than the panel is
        // still drawn on a line of its own. py moves only for lines at or after scrollIndex, so
        // hidden lines take no space. Drawing stops once py passes the bottom.
        if (px != cx && px + wordWidth > width) {
          px = cx;
          if (line >= scrollIndex) {
            py += cellSize;
          }
          if (py > height) {
            return;
          }
          line++;
          // skip the space that ended the previous line
          ch++;
        }
        for (; ch < i2; ch++) {
          char ch2 = Game.text.charAt(ch);
          if (line >= scrollIndex) {
            g.drawChar(ch2, px, py, Graphics.TOP | Graphics.LEFT);
          }
          px += font.charWidth(ch2);
        }
        if (ch >= Game.text.length()) {
          return;
        }
      }
    }
  }

  /**
   * Does nothing for a piece with score zero, or when level.advanceTo(elapsed) returns true.
   * Otherwise it shows message 43 if the piece is no longer owned, or 44 if its score dropped
   * during the advance, and else links a path using the score from before the advance.
   */
  private void tryMoveUnit(Tile selectedPiece, Placeable cell, int elapsed) {
    int origSize = selectedPiece.getScore();
    if (origSize == 0) {
      return;
    }
    if (level.advanceTo(elapsed)) {
      return;
    }
    if (!selectedPiece.isOwned()) {
      app.showMessage(StarStruggle.strings[43]);
    } else {
      if (origSize > selectedPiece.getScore()) {
        app.showMessage(StarStruggle.strings[44]);
      } else {
        level.linkCellPath(selectedPiece, cell, origSize, elapsed);
      }
    }
  }

  /**
   * Acts with the selected cell on a piece, after letting the level advance to the elapsed time.
   * An exact-match cell that is neither started nor owned is refused with message 45.
   */
  private void tryActOnCell(Piece cell, Placeable selectedPiece, int elapsed) {
    int origSize = cell.getScore();
    if (level.advanceTo(elapsed)) {
      return;
    }
    if (cell.isExactMatch()) {
      if (!cell.isStarted()) {
        if (!cell.isOwned()) {
          app.showMessage(StarStruggle.strings[45]);
          return;
        }
      }
      // When the cell's home is at the piece itself, the cell's score is merged into the piece.
      // The cell's timer is reset, the cells re-sorted and the game notified, and no link is made.
      if (selectedPiece.distanceFrom(cell.getHomeCol(), cell.getHomeRow()) == 0) {
        selectedPiece.addScore(cell.getScore());
        cell.resetTimer();
        level.sortCells();
        game.notifyPiece(cell);
        return;
      }
      level.linkCell(cell, selectedPiece, elapsed);
      // When Level.guard is zero an exact-match cell is only linked; otherwise a path link is
      // added as well.
      if (Level.guard == 0) {
        return;
      }
    }
    level.linkCellPath(cell, selectedPiece, origSize, elapsed);
  }

  /**
   * Refuses, with message 46, a cell whose value is not later than the elapsed time; otherwise it
   * sets the value after letting the level advance.
   */
  private void tryEditCell(Piece cell, int elapsed) {
    if (cell.getValue() <= elapsed) {
      app.showMessage(StarStruggle.strings[46]);
      return;
    }
    if (level.advanceTo(elapsed)) {
      return;
    }
    level.setCellValue(cell, elapsed);
  }

  /**
   * The form item must be a TextField holding a decimal integer. Integer.parseInt throws
   * NumberFormatException otherwise, and that exception reaches the caller.
   */
  private int readFormInt(int fieldIndex, Form form) {
    TextField field = (TextField) form.get(fieldIndex);
    return Integer.parseInt(field.getString());
  }

  /**
   * Field 0 holds the row size and field 1 the board height; app.refresh runs after both are read.
   */
  public void applySettings(Form form) {
    int size = readFormInt(0, form);
    // A row size of 0 is refused like a non-number, since rows are counted by dividing by it.
    if (size == 0) {
      throw new NumberFormatException();
    }
    cellSize = size;
    height = readFormInt(1, form);
    app.refresh();
  }

  /**
   * With a cell selected, pressing a piece acts on that cell with the piece under the cursor. With
   * nothing selected, the first press selects the piece and may advance hint 5. A second press on
   * the same row deselects it, and a press on a different row tries a move between the two pieces.
   */
  private void handlePieceSelect(int elapsed) {
    level.getFirstPiece().cacheShared();
    int cur = pieceMenu.getCursorScreen();
    if (cellMenu.hasFocus()) {
      int target = cellMenu.getSelected();
      tryActOnCell(level.getCell(target), level.getPiece(cur), elapsed);
      cellMenu.deselect();
    } else {
      int target = pieceMenu.getSelected();
      if (target < 0) {
        pieceMenu.select();
        Tile picked = level.getPiece(pieceMenu.getSelected());
        picked.cacheShared();
        if (picked.isFree()) {
          advanceMessage(5);
        }
      } else if (target == cur) {
        pieceMenu.deselect();
      } else {
        Tile selectedPiece = level.getPiece(target);
        Tile cursorPiece = level.getPiece(cur);
        // The owned piece is the source. If the selected piece is unowned and the cursor piece
        // owned, the cursor piece moves onto it; if the selected piece is owned, it moves onto the
        // cursor piece.
        if (!selectedPiece.isOwned()) {
          if (cursorPiece.isOwned()) {
            tryMoveUnit(cursorPiece, selectedPiece, elapsed);
            if (Level.guard != 0) {
              tryMoveUnit(selectedPiece, cursorPiece, elapsed);
            }
          }
        } else {
          tryMoveUnit(selectedPiece, cursorPiece, elapsed);
        }
        pieceMenu.deselect();
      }
    }
  }

  /**
   * Pending cells ignore presses. Pressing the selected cell again deselects it, and pressing a
   * captured cell while another cell or a piece is selected acts on that pair. Otherwise, a moved
   * cell is edited from level 2 on; any other cell is selected unless displaced, and its home
   * point becomes the shared position.
   */
  private void handleCellSelect(int elapsed) {
    level.getFirstPiece().cacheShared();
    int cur = cellMenu.getCursorScreen();
    Piece pressedCell = level.getCell(cur);
    if (pressedCell.isPending()) {
      return;
    }
    if (cellMenu.hasFocus()) {
      int target = cellMenu.getSelected();
      if (cur == target) {
        cellMenu.deselect();
      } else if (pressedCell.isCaptured()) {
        tryActOnCell(level.getCell(target), pressedCell, elapsed);
        cellMenu.deselect();
      }
    } else {
      if (pieceMenu.hasFocus()) {
        if (pressedCell.isCaptured()) {
          tryMoveUnit(level.getPiece(pieceMenu.getSelected()), pressedCell, elapsed);
          pieceMenu.deselect();
        }
      } else if (pressedCell.isMoved()) {
        if (game.getLevel() < 2) {
          return;
        }
        tryEditCell(pressedCell, elapsed);
      } else {
        if (!pressedCell.isDisplaced()) {
          cellMenu.select();
        }
        Tile.setShared(pressedCell.getHomeCol2(), pressedCell.getHomeRow2());
      }
    }
  }

  /**
   * Raises or lowers a value of the selected piece or cell; this does nothing on level 0. relative
   * is -1 for keypad input, while a pointer row must match the selected row. For a piece it spawns
   * a cell with 1 (raise) or score - 1 (lower), then switches to the cell list with the cursor at
   * the top and selected.
   */
  private void handleAxisPress(boolean increase, int relative) {
    if (game.getLevel() == 0) {
      return;
    }
    ItemList list = menus[state];
    if (list == null) {
      return;
    }
    if (!list.hasFocus()) {
      return;
    }
    if (relative >= 0) {
      if (relative != list.toLocal()) {
        return;
      }
    }
    if (state == STATE_PIECE) {
      Tile selected = level.getPiece(pieceMenu.getSelected());
      if (!selected.isOwned()) {
        return;
      }
      if (level.hasReadyCell()) {
        return;
      }
      int score = selected.getScore();
      // At least 2 is needed so that both 1 and score - 1 are positive.
      if (score < 2) {
        return;
      }
      int delta = 1;
      if (!increase) {
        delta = score - 1;
      }
      Piece created = level.spawnCell(selected, delta);
      created.setTarget(selected);
      level.sortCells();
      state = STATE_CELL;
      pieceMenu.deselect();
      cellMenu.setOffset(0);
      cellMenu.setCursor(0);
      cellMenu.select();
      return;
    }
    if (state == STATE_CELL) {
      Piece cell = level.getCell(cellMenu.getSelected());
      if (!cell.isOwned()) {
        return;
      }
      if (cell.isExactMatch()) {
        Placeable target = cell.getTarget();
        int targetScore = target.getScore();
        int cellScore = cell.getScore();
        if (increase) {
          if (targetScore == 0) {
            return;
          }
          // The step is about a tenth, rounded: 24 gives 2, 25 gives 3, and 3 gives 0, which is
          // raised to 1. Score moves between the cell and its target, so their total stays the
          // same.
          int step = (targetScore + 5) / 10;
          if (step == 0) {
            step = 1;
          }
          cell.addScore(step);
          target.addScore(-step);
          // When Level.guard is zero a raise ends here; otherwise the lowering step below runs
          // after it.
          if (Level.guard == 0) {
            return;
          }
        }
        if (cellScore == 0) {
          return;
        }
        int reverseStep = (cellScore + 5) / 10;
        if (reverseStep == 0) {
          reverseStep = 1;
        }
        cell.addScore(-reverseStep);
        target.addScore(reverseStep);
        return;
      }
      if (cell.isCaptured()) {
        if (level.hasReadyCell()) {
          return;
        }
        int score = cell.getScore();
        if (score < 2) {
          return;
        }
        int delta = 1;
        if (!increase) {
          delta = score - 1;
        }
        Piece created = level.spawnCell(cell, delta);
        if (created == null) {
          return;
        }
        created.setTarget(cell);
        level.sortCells();
        cellMenu.deselect();
        cellMenu.setOffset(0);
        cellMenu.setCursor(0);
        cellMenu.select();
      }
    }
  }

  private void scrollMenu(int delta) {
    ItemList list = menus[state];
    if (list != null) {
      list.scroll(delta);
    }
    repaint();
  }

  /**
   * Sets the view origin half a screen before the point, so the point lands mid-screen. With width
   * 240 and zoom 4, viewX = col - 30.
   */
  private void centerOn(int col, int row) {
    int full = 2 * zoom;
    viewX = col - width / full;
    viewY = row - height / full;
  }

  /**
   * Doubles zoom and keeps one half of the old view on each axis. A true flag moves the origin by
   * half the old span, keeping the right or upper half; false keeps the left or lower half. With
   * width 240 and zoom 2 the shift is 120 - 60 = 60. Keys 1, 3, 7 and 9 map to the four corners.
   */
  private void setZoomCenter(boolean x, boolean y) {
    int full = 2 * zoom;
    if (x) {
      viewX += width / zoom - width / full;
    }
    if (y) {
      viewY += height / zoom - height / full;
    }
    zoom = full;
  }

  /**
   * Doubling zoom and moving the origin by a quarter of the old span keeps the centre. With width
   * 240 and zoom 2 to 4 the shift is 60 - 30 = 30: the old span 0..120 becomes 30..90, centred at
   * 60.
   */
  private void zoomIn() {
    zoom *= 2;
    int full = 2 * zoom;
    viewX += width / zoom - width / full;
    viewY += height / zoom - height / full;
  }

  /**
   * Halving zoom and moving the origin back by half the new... more precisely, by width / (2 *
   * zoom) keeps the centre. At zoom 1 the view instead resets to the board origin.
   */
  private void zoomOut() {
    if (zoom <= 1) {
      viewX = 0;
      viewY = 0;
      zoom = 1;
    } else {
      int full = 2 * zoom;
      viewX += width / full - width / zoom;
      viewY += height / full - height / zoom;
      zoom /= 2;
    }
  }

  /**
   * Moves half a screen per step. A positive dy moves the view up, because board rows grow upward.
   */
  private void panView(int dx, int dy) {
    viewX += dx * width / (2 * zoom);
    viewY += dy * height / (2 * zoom);
    repaint();
  }

  /**
   * The active list's moveSelection is called first. The state steps only when there is no list or
   * that call returns true, and it never leaves the info state or the range 0..4. Entering the
   * piece, summary or resource views then advances the matching hint.
   */
  private void moveState(int delta) {
    boolean handled = true;
    ItemList list = menus[state];
    if (list != null) {
      handled = list.moveSelection(delta);
    }
    if ((handled) && (state != STATE_INFO)) {
      int next = state + delta;
      if (next >= 0 && next < STATE_COUNT) {
        state = next;
      }
    }
    if (state == STATE_PIECE) {
      advanceMessage(2);
    }
    if (state == STATE_PIECE) {
      advanceMessage(8);
    }
    if (state == STATE_SUMMARY) {
      advanceMessage(10);
    }
    if (state == STATE_RESOURCE) {
      advanceMessage(11);
    }
    repaint();
  }

  /**
   * Game actions UP, LEFT, RIGHT, DOWN and FIRE are matched first. Other keys are matched by code:
   * KEY_POUND, KEY_STAR and KEY_NUM0 to KEY_NUM9. An Error thrown while handling a key is caught,
   * so that key has no further effect.
   */
  protected void keyPressed(int keyCode) {
    try {
      int guard = Level.guard;
      switch (getGameAction(keyCode)) {
        // Up scrolls the hint back and scrolls any list state up, and pans the board up. When
        // Level.guard is zero, list states do not pan.
        case UP:
          if (scrollIndex > 0) {
            scrollIndex--;
          }
          if (state > 0) {
            scrollMenu(-1);
            if (guard == 0) {
              return;
            }
          }
          panView(0, 1);
          return;
        case LEFT:
          moveState(-1);
          return;
        case RIGHT:
          advanceMessage(1);
          moveState(1);
          return;
        case DOWN:
          scrollIndex++;
          if (state > 0) {
            scrollMenu(1);
            if (guard == 0) {
              return;
            }
          }
          panView(0, -1);
          return;
        // Fire does nothing in the info state. The elapsed time is read once, so both handlers use
        // the same time.
        case FIRE: {
          if (state == STATE_INFO) {
            return;
          }
          int elapsed = game.elapsedSeconds();
          if (state == STATE_PIECE) {
            handlePieceSelect(elapsed);
            if (guard == 0) {
              app.notifyChanged();
              return;
            }
          }
          if (state == STATE_CELL) {
            handleCellSelect(elapsed);
          }
          app.notifyChanged();
          return;
        }
        default:
          switch (keyCode) {
            case KEY_POUND:
              handleAxisPress(true, -1);
              repaint();
              return;
            case KEY_STAR:
              handleAxisPress(false, -1);
              repaint();
              return;
            // '0' zooms out, but only on the board.
            case KEY_NUM0:
              if (state == STATE_BOARD) {
                zoomOut();
                repaint();
              }
              return;
            // Keys 1, 2 and 3 page up by one less than a screen in list states. On the board, 1
            // and 3 zoom into the upper-left and upper-right halves, and 2 pans up.
            case KEY_NUM1:
              if (state > 0) {
                scrollMenu(-(visibleRows() - 1));
                if (guard == 0) {
                  return;
                }
              }
              setZoomCenter(false, true);
              repaint();
              return;
            case KEY_NUM2:
              if (state > 0) {
                scrollMenu(-(visibleRows() - 1));
                if (guard == 0) {
                  return;
                }
              }
              panView(0, 1);
              return;
            case KEY_NUM3:
              if (state > 0) {
                scrollMenu(-(visibleRows() - 1));
                if (guard == 0) {
                  return;
                }
              }
              setZoomCenter(true, true);
              repaint();
              return;
            case KEY_NUM4:
              if (state == STATE_BOARD) {
                panView(-1, 0);
              }
              return;
            // '5' zooms in on the board; from the piece or cell list it centres on the cursor
            // item. Any of these then shows the board. It does nothing on level 0 or in the info
            // state, which only setLevel leaves.
            case KEY_NUM5:
              if (game.getLevel() == 0 || state == STATE_INFO) {
                return;
              }
              if (state == STATE_BOARD) {
                zoomIn();
                if (guard == 0) {
                  state = STATE_BOARD;
                  repaint();
                  return;
                }
              }
              if (state == STATE_PIECE) {
                Tile current = level.getPiece(pieceMenu.getCursorScreen());
                centerOn(current.getCol(), current.getRow());
                if (guard == 0) {
                  state = STATE_BOARD;
                  repaint();
                  return;
                }
              }
              if (state == STATE_CELL) {
                Piece current = level.getCell(cellMenu.getCursorScreen());
                centerOn(current.getHomeCol(), current.getHomeRow());
              }
              state = STATE_BOARD;
              repaint();
              return;
            case KEY_NUM6:
              if (state == STATE_BOARD) {
                panView(1, 0);
              }
              return;
            // Keys 7, 8 and 9 page down in list states. On the board, 7 and 9 zoom into the
            // lower-left and lower-right halves, and 8 pans down.
            case KEY_NUM7:
              if (state > 0) {
                scrollMenu(visibleRows() - 1);
                if (guard == 0) {
                  return;
                }
              }
              setZoomCenter(false, false);
              repaint();
              return;
            case KEY_NUM8:
              if (state > 0) {
                scrollMenu(visibleRows() - 1);
                if (guard == 0) {
                  return;
                }
              }
              panView(0, -1);
              return;
            case KEY_NUM9:
              if (state > 0) {
                scrollMenu(visibleRows() - 1);
                if (guard == 0) {
                  return;
                }
              }
              setZoomCenter(true, false);
              repaint();
              return;
            default:
              break;
          }
          break;
      }
    } catch (Error e) {
    }
  }

  /**
   * The outer sixteenth of the width on each side acts as left or right: in the header it steps
   * the state, on a row it lowers or raises. Elsewhere, a header tap pages up and a tap below the
   * last row pages down; other taps move the cursor to that row and act as fire. With 16 px rows,
   * py 40 gives row 1; the header gives -1.
   */
  protected void pointerPressed(int px, int py) {
    int guard = Level.guard;
    int edge = width / 16;
    int row = py / cellSize - 1;
    ItemList list = menus[state];
    handled: {
      if (px < edge) {
        if (row < 0) {
          moveState(-1);
          return;
        }
        handleAxisPress(false, row);
        if (guard == 0) {
          break handled;
        }
      }
      if (px > 15 * edge) {
        if (row < 0) {
          moveState(1);
          return;
        }
        handleAxisPress(true, row);
        if (guard == 0) {
          break handled;
        }
      }
      if (list != null) {
        int visible = visibleRows();
        if (visible > list.getCount()) {
          visible = list.getCount();
        }
        if (row < 0) {
          scrollMenu(-(visible - 1));
          if (guard == 0) {
            break handled;
          }
        }
        if (row >= visible) {
          scrollMenu(visible - 1);
          if (guard == 0) {
            break handled;
          }
        }
        list.setCursor(row);
        int elapsed = game.elapsedSeconds();
        if (state == STATE_PIECE) {
          handlePieceSelect(elapsed);
          if (guard == 0) {
            break handled;
          }
        }
        if (state == STATE_CELL) {
          handleCellSelect(elapsed);
        }
      }
    }
    repaint();
  }

  /**
   * Writes 3 bytes, the height as a short and the row size as one byte, and returns the next free
   * offset.
   */
  public int writeState(byte[] data, int off) {
    Game.writeShort(data, off, height);
    off += 2;
    data[off++] = (byte) cellSize;
    return off;
  }

  /**
   * Reads the same 3 bytes in the order writeState wrote them and returns the offset after them.
   */
  public int readState(byte[] data, int off) {
    height = Game.readShort(data, off);
    off += 2;
    cellSize = data[off++];
    return off;
  }

  /**
   * Sizes the resource list to the number of active slots and moves its cursor and scroll to the
   * top.
   */
  public void resetResourceCursor() {
    resourceMenu.setSize(level.countActiveSlots());
    resourceMenu.setCursor(0);
    resourceMenu.setOffset(0);
  }

  /**
   * Resizes the cell list to the level's count of cells of its kind.
   */
  public void syncCell(Piece cell) {
    cellMenu.setSize(level.countCellsOfKind());
  }

  public void setCells(Piece[] cells) {
    cellMenu.setItems(cells);
  }
}
