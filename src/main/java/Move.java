/**
 * A Move records a motion from one cell of a Level to another,
 * with its two times and its move number.
 */

public class Move implements Notation
{
  public static Game game = null;		// static access to Game
  
  int fromNumber;
  int toNumber;
  byte fromCell;		// Creature cell id
  byte toCell;		// Creature cell id
  byte moveNumber;
  
  public Move (Game game)
  {
    this.game = game;
    fromNumber = -1;
  }
  
  /**
   * fromNumber is -1 from the constructor, so isSet stays false until setMove stores a
   * non-negative time; isAvailable also rejects a time of 0.
   */
  public boolean isSet() {return (fromNumber >= 0);}
  
  public void setMove (int fromTime, int time, int cellId, int toResponse, byte count)
  {
    fromNumber = fromTime;
    toNumber = time;
    // Both cell ids are narrowed to byte; appendDetail treats a negative toCell as having no
    // destination and shows '#' for it.
    fromCell = (byte)cellId;
    toCell = (byte)toResponse;
    moveNumber = count;
  }
  
  /**
   * Alternately shrinks moveExtent by half of moveAt and moveAt by the new moveExtent. A negative
   * result points to the start side. Example: (10, 30) gives extent 25, then moveAt -15, so 25 is
   * returned. (40, 15) gives extent -5 and returns -40.
   */
  public static int computeSteps (int moveAt, int moveExtent)
  {
	while (true)
	{
	  moveExtent -= moveAt / 2;
	  if (moveExtent <= 0)
	    return -moveAt;
	  
	  moveAt -= moveExtent;
	  if (moveAt < 0 && Level.guard == 0)
	    return moveExtent;
	}
  }
	
  public int getDistance() {return computeSteps (fromNumber, toNumber);}
  
  public boolean isAvailable() {return (fromNumber > 0);}
  public int getKind() {return Game.KIND_FOUR;}
  
  public void appendSymbol (StringBuffer buffer, int art)
  {
    buffer.setLength (0);
	  
    switch (art)
	{
	  case Game.KIND_ZERO:
	    buffer.append (StarStruggle.strings[5]);
		break;
				
	  case Game.KIND_ONE:
	    buffer.append ('A');
		break;

	  case Game.KIND_TWO:
	    buffer.append ('D');
		break;

	  case Game.KIND_THREE:
	    buffer.append ('R');
		break;

	  default:
	    return;
	}
  }
	
  public void appendDetail (StringBuffer buffer, int art)
  {
    buffer.setLength (0);
	
	Level board = game.getSelectedItem();
	char fromCharacter = board.getRing(fromCell).getInitial();
	char toCharacter = '#';
	if (toCell >= 0)
	  toCharacter = board.getRing(toCell).getInitial();
	
	int steps = getDistance();
	
	switch (art)
	{
	  case Game.KIND_ZERO:		// move number
	    // Example: initials B and C with moveNumber 0 give "B>C1", so the count is shown
	    // one-based.
	    buffer.append (new StringBuffer().append (fromCharacter).append (">").append (toCharacter).append ((moveNumber + 1)).toString());
		break;
				
	  case Game.KIND_ONE:		// "A"
	    game.appendTime (buffer, fromNumber);
		break;
				
	  case Game.KIND_TWO:		// "D"
	    game.appendTime (buffer, toNumber);
		break;
				
	  case Game.KIND_THREE:		// "R"
	    // A non-negative distance is shown after the destination initial. A negative one is shown
	    // negated after the start initial, so -40 from computeSteps appears as 40.
	    if (steps >= 0)
		{
		  buffer.append (new StringBuffer().append (toCharacter).append (":").toString());
		  
		  if (Level.guard == 0)
		  {
		    game.appendTime (buffer, steps);
		    return;
		  }
		}
		
	    buffer.append (new StringBuffer().append (fromCharacter).append (":").toString());
	    steps = -steps;
	    game.appendTime (buffer, steps);
	    break;
	    
	  default:
	    return;
	}
  }
	
  public int getColumn() {return fromCell;}
  
} // class Move
