/**
 * A Piece belongs to a Creature cell and moves from its issue position
 * (col,row) towards its target, which is a Tile or another Piece.
 */

public class Piece implements Notation, Placeable
{
  public static Game game = null;		// static access to Game
  public static Level board = null;		// static access to level

  /**
   * Below 0 the piece is stopped. While started, the timer also serves as the piece's score:
   * addScore raises it, and advance hands it to a Piece target.
   */
  private int timer;
  /**
   * Holds the arrival count while moving (>= 0), minus the waiting count while displaced (< 0), or
   * -99 once captured. The state tests below read these ranges.
   */
  private int value;			// -99 when captured
  private Placeable target;		// target position or Piece
  /**
   * Issue position kept as bytes, so values outside -128..127 wrap when stored.
   */
  private byte col,row;		// issue position
  private Creature owner;		// owner Creature
	
  /**
   * Each construction overwrites the static board and game shared by all pieces, so every Piece
   * reads the Level passed most recently.
   */
  public Piece (Level level)
  {
    this.timer = -1;
    Piece.board = level;
    game = Level.getGame();
  }
	
  public boolean isMovable() {return false;}
  
  public boolean isStarted() {return (timer >= 0);}
  public boolean isStopped() {return (timer < 0);}
  public boolean isOwned() {return (timer >= 0 && owner.getId() == 0);}
  public boolean hasCellValue (int id) {return (owner.getId() == id);}
  public boolean isPending() {return (timer >= 0 && owner.getId() != 0);}
  public boolean isCaptured() {return (timer >= 0 && value == -99);}	// value == -99
  /**
   * True only for a started, uncaptured piece with value 0 whose issue position equals the
   * target's current home.
   */
  public boolean isExactMatch() {
    if (timer < 0 || value == -99)
	  return false;
	  
    return (value == 0 && col == target.getHomeCol() && row == target.getHomeRow());
  }
	
  public boolean isDisplaced() {
    if (timer < 0 || value == -99)
	  return false;
	  
	if (value >= 0)
	  return false;
	
	return (col != target.getHomeCol() || row != target.getHomeRow());
  }		// value < 0
  /**
   * For value 0 it is true only when the issue position equals the target's home. For negative
   * values it matches isDisplaced. Whenever it holds, the interpolation methods return the issue
   * position unchanged.
   */
  public boolean isNotAligned() {
  if (timer < 0 || value == -99)
	  return false;
	  
	if (value > 0)
	  return false;
	if (value == 0) {
	  if (col != target.getHomeCol())
	    return false;
	    
	  return (row == target.getHomeRow());
	}
	  
    return (col != target.getHomeCol() || row != target.getHomeRow());
  }		// value <= 0
  /**
   * Moving means started, value >= 0, and the issue position not yet at the target's home; -99 is
   * already excluded by the value < 0 test.
   */
  public boolean isMoved() {
  	if (timer < 0)
	  return false;
	  
    if (value < 0)
	  return false;
	
	return (col != target.getHomeCol() || row != target.getHomeRow());
  }
	
  public boolean isOffTrack() {
    if (timer < 0 || value == -99)
	  return false;
	
	return (col != target.getHomeCol() || row != target.getHomeRow());
  }
  
  /**
   * Exact class comparison against the sample instances in Game, so a subclass of Tile or Piece
   * matches neither test.
   */
  public boolean hasTileTarget() {return (target.getClass() == Game.EMPTY_TILE.getClass());}
  public boolean hasPieceTarget() {return (target.getClass() == Game.EMPTY_PIECE.getClass());}
	
  public int getScore() {return timer;}
  public Creature getOwner() {return owner;}
  public int getCellValue() {return (owner == null) ? -1 : owner.getId();}
  public Placeable getTarget() {return target;}
  public Tile getTileTarget() {return (Tile)target;}
  public Piece getPieceTarget() {return (Piece)target;}
  public int getValue() {return value;}
  public int getHomeCol2() {return col;}
  public int getHomeRow2() {return row;}
  /**
   * Captured or untargeted pieces are drawn at their issue cell, others at the target's home,
   * which for a Piece target is its interpolated position.
   */
  public int getDisplayCol() {
  	if (value == -99)
	  return col;
	
	if (target == null)
	  return col;
	
	return target.getHomeCol();
  }
  public int getDisplayRow() {
  	if (value == -99)
	  return row;
	
	if (target == null)
	  return row;
	  
	return target.getHomeRow();
  }
  
  /**
   * Writes the owner initial, then '>' plus the target code while moving, or '~' when captured.
   * Otherwise it writes '@' followed by the tile at the issue cell when displaced, or the target
   * code.
   */
  public void appendCode (StringBuffer buffer)
  {
	buffer.append (getCellChar());
	
	if (isMoved())
	{
	  buffer.append ('>');
	  target.appendCode (buffer);
	  return;
	}
	
	if (isCaptured())
	{
	  buffer.append ('~');
	  if (Level.guard == 0)
	  {
	    target.appendCode (buffer);
	    return;
	  }
	}
	
	buffer.append ('@');
	if (isDisplaced())
	{
	  Tile piece = board.getPieceAt (col, row);
	  if (piece != null)
	  {
	    piece.appendCode (buffer);
	    if (Level.guard == 0)
	      return;
	  }
	  buffer.append (StarStruggle.strings[29]);
	  return;
	}
	
	target.appendCode (buffer);
  }
	 
	public String getLabel() {return null;}
  public void addScore (int increment) {timer += increment;}
  public char getCellChar() {return (owner == null) ? '#' : owner.getInitial();}	
  /**
   * Backs off from the target toward the issue point by the remaining travel, scaled by the board
   * rate. Example: rate 100, value 50 and doneCount 30 give extent 20. With col 0, target col 40
   * on the same row and distance 40, the result is 40 - 40*20/40 = 20.
   */
  public int interpolateCol (int doneCount)
  {
    if (isCaptured() || isNotAligned())	// not valid
      return col;
      
  	int extent = board.getRate() * (value - doneCount) / 100;
    int toHomeCol = target.getHomeCol();
	int dist = target.distanceFrom (col, row);
	if (dist == 0)
	  return toHomeCol;
	  
    return toHomeCol - ((toHomeCol - col) * extent / dist);
  }
  
  /**
   * Row counterpart of interpolateCol, with the same zero-distance shortcut.
   */
  public int interpolateRow (int doneCount)
  {
    if (isCaptured() || isNotAligned())	// not valid
      return row;
      
    int extent = board.getRate() * (value - doneCount) / 100;
    int toHomeRow = target.getHomeRow();
    int dist = target.distanceFrom (col, row);
	if (dist == 0)
	  return toHomeRow;
	  
    return toHomeRow - ((toHomeRow - row) * extent / dist);
  }
  
  public int getRange()
  {
  	if (isCaptured() || isNotAligned())	// not valid
      return 0;
    
    return target.distanceFrom (col, row);
  }
  
  public int scaledDelta (int doneCount)
  {
    return (board.getRate() * (value - doneCount) / 100);
  }
  
  /**
   * Same formula as interpolateCol, but distance and scaled remainder are passed in, so relocate
   * computes them once for both axes.
   */
  public int lerpCol (int dist, int extent)
  {
    if (isCaptured() || isNotAligned())	// not valid
      return col;
      
  	int toDestCol = target.getHomeCol();
	return toDestCol - (((toDestCol - col) * extent) / dist);
  }
  
  public int lerpRow (int dist, int extent)
  {
    if (isCaptured() || isNotAligned())	// not valid
      return row;
      
  	int toDestRow = target.getHomeRow();
	return toDestRow - (((toDestRow - row) * extent) / dist);
  }
  
  /**
   * As a Placeable, a piece's home is where it is now at the board's done count, so pieces
   * targeting it chase a moving point.
   */
  public int getHomeCol() {
    return interpolateCol (board.getDoneCount());
  }
  
  public int getHomeRow() {
    return interpolateRow (board.getDoneCount());
  }
  
  public int distanceFrom (int offCol, int offRow) {
    // distance from the current position to point (offCol, offRow)
	return Game.distance (getHomeCol(), getHomeRow(), offCol, offRow);
  }
  
  /**
   * Returns early unless the piece is away from its target. A displaced piece waits until score
   * reaches -value and then gets an arrival count. On arrival it merges into its target and stops,
   * and the listener hears of each change.
   */
  public void advance (int score)
  {
	if (!isOffTrack())
	  return;
	  
    if (value < 0)
	{	// displaced: turn the waiting time into an arrival time
	  if (score < -value)
	    return;
	  
	  // Arrival equals travel time plus start time. Example: value -20, distance 40 and rate 100
	  // at score 20 give 40*100/100 + 20 = 60.
	  value = target.distanceFrom (col, row) * 100 / board.getRate() - value;
	  game.notifyPiece (this);
	}
	
	if (score < value)
	  return;
	
	// A Tile target is advanced to the arrival count and absorbs the piece; a Piece target instead
	// gains this piece's score.
	if (hasTileTarget())
	{
	  Tile tile = getTileTarget();
	  tile.advance (value);
	  tile.absorb (this);
	  
	  if (Level.guard != 0)
	    getPieceTarget().addScore (getScore());
	} else
	{
	  getPieceTarget().addScore (getScore());
	}
	// Resetting the timer marks the piece stopped, so isOffTrack turns false and later calls
	// return at once.
	resetTimer();
	
	game.notifyPiece (this);
  }
  
  /**
   * Computes the current point on the track, finds a nearest piece that is not exactly there, then
   * stores that point as the issue position and marks the piece captured.
   */
  public void relocate (int score)
  {
  	int dist = getRange();
	
	int extent = scaledDelta (score);
	
	int destCol = lerpCol (dist, extent);
	int destRow = lerpRow (dist, extent);
	
	int jog = -1;
	
	// step sideways until the nearest target is not on the spot itself
	do
	{
	  target = board.findNearestPiece (destCol, destRow);
	  if (target.distanceFrom (destCol, destRow) != 0)
	    break;
	  
	  // Steps left from the blocked spot and turns right once column 0 is reached; for example, a
	  // blocked (0,5) moves on to (1,5).
	  if (destCol == 0)
	    jog = 1;
	
	  destCol += jog;
	}
	while (Level.guard == 0);
    col = (byte)destCol;
	row = (byte)destRow;
	value = -99;
  }
	
  /**
   * Stopped pieces are never listed and started pieces of cell 0 always are; others only while not
   * displaced and the board level is below 2.
   */
  public boolean isAvailable()
  {
    if (isStopped())
	  return false;
	
	if (isOwned())
	  return true;
	
	if (isDisplaced())
	  return false;
	
	return (board.getLevel() < 2);
  }
  
  public int getKind() {return Game.KIND_FOUR;}

  /**
   * append the symbol for the given column
   */
  public void appendSymbol (StringBuffer buffer, int column)
  {
    buffer.setLength (0);
	
    switch (column)
	{
	  case Game.KIND_ZERO:		// ignore
	    break;
				
	  case Game.KIND_ONE:
	    buffer.append (StarStruggle.strings[1]);
		break;

	  case Game.KIND_TWO:
	    buffer.append ('t');
		break;

	  case Game.KIND_THREE:
	    buffer.append ('S');
		break;
	  
	  default:
		break;
	}
  }
   
  /**
   * append the detail text for the given column
   */
		
  public void appendDetail (StringBuffer buffer, int column)
  {
    buffer.setLength (0);
	
	int toGo;
	
	switch (column)
	{
	  case Game.KIND_ZERO:
	  	if (!isCaptured())
		  return;
		
	    if (board.containsCell (this))
		  buffer.append('!');
		
		break;
		
	  case Game.KIND_ONE:
		appendCode(buffer);
		break;
			
	  case Game.KIND_TWO:		// remaining count while moving
	    if (!isOffTrack())
		  return;
		
		// Both moving and displaced pieces show the count left: value, or -value, minus the
		// board's done count, floored at 0. For example, value 60 at done count 45 shows 15.
		int arrival = value;
		if (isDisplaced())
		  arrival = -arrival;
		toGo = arrival - board.getDoneCount();
		  
		if (toGo < 0)
	      toGo = 0;
		buffer.append (toGo);
		break;

	  case Game.KIND_THREE:
		// On levels above 0, started pieces of other cells show '?' instead of their timer.
		if (board.getLevel() > 0 && isPending()) {
		  buffer.append('?');
		} else {
	      game.appendTime (buffer, timer);
		}
		break;
		
	  default:
		break;
	}
  } // Piece.appendDetail()
	
  /**
   * Unlike getCellValue, this has no null check, so the owner must be set.
   */
  public int getColumn() {return owner.getId();}
    
  public void setTimer (int timer) {this.timer = timer;}
  
  public void loadFrom (Tile tile)
  {
    col = (byte)tile.getCol();
	row = (byte)tile.getRow();
  }
  
  public void setTarget (Placeable target) {this.target = target;}
  public void setCell (Creature cell) {this.owner = cell;}
  public void setValue (int value) {this.value = value;}
  /**
   * Stores the count negated, which puts a started piece into the displaced, waiting state that
   * advance reads.
   */
  public void setNegatedValue (int value) {this.value = -value;}
  public void setCol (int col) {this.col = (byte)col;}
  public void setRow (int row) {this.row = (byte)row;}
  public void resetTimer() {timer = -1;}
   
} // class Piece
