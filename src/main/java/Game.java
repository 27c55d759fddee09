/*
 * Holds the Level items built for the player's level, which one is selected, the player's name and
 * level, a start time, and a Random seeded once. Events go to a single GameListener. startClock
 * must run before buildItems, because randomInt uses the Random it creates, and setListener must
 * run before any notify call. Static helpers give fixed-point sine and cosine scaled by 1000,
 * integer square root and distance, a short time format, and big-endian byte images used by save
 * and load.
 */
import java.util.Date;
import java.util.Random;

/**
 * The Game holds the Level's, the player's name and level and a clock,
 * and offers integer math and byte image helpers.
 */

public class Game
{
  public static StringBuffer nameBuffer = new StringBuffer (20);
  public static StringBuffer buffer = new StringBuffer (20);
  public static StringBuffer text = new StringBuffer (20);
  public static final boolean DEBUG = false;
  public static final boolean ENABLED = true;
  
  public static final int KIND_ZERO = 0;
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  public static final int KIND_THREE = 3;
  public static final int KIND_FOUR = 4;
  public static final int KIND_FIVE = 5;
  public static final int KIND_SIX = 6;
  public static final int KIND_SEVEN = 7;
  public static final int KIND_EIGHT = 8;
  public static final int KIND_NINE = 9;
  public static final int KIND_TEN = 10;
  public static final int KIND_ELEVEN = 11;
  public static final int KIND_TWELVE = 12;
  public static final int KIND_THIRTEEN = 13;
  public static final int KIND_FOURTEEN = 14;
  public static final int KIND_FIFTEEN = 15;
  public static final int KIND_LIMIT = KIND_EIGHT;
  
  /**
   * Sample instances whose classes Piece compares against to tell a Tile target from a Piece
   * target. Building EMPTY_PIECE also sets Piece.board to null until another Piece is built.
   */
  public static final Tile EMPTY_TILE = new Tile (null, 0, 0, 0);
  public static final Piece EMPTY_PIECE = new Piece (null);
  
  public static final int QUARTER_TURN = 25;
  public static final int HALF_TURN = 50;
  
  public static final int SCALE = 1000;		// integer arithmetic scale
  
  public static final int FULL_CIRCLE = 6283;		// 2 pi radians, scaled by 1000
  
  /**
   * sine adds seven terms, at depth 0 through 6, before returning.
   */
  public static final int MAX_DEPTH = 6;		// series terms
  private int itemCount;
  private int selected;
  private Level[] items;
  
  private long startTime;
  
  private static Random random = null;
  
  private GameListener listener = null;
  
  private int level = 0;
  private String name = "X";
  
  public static int lastIndex = 0;
  
  public int getLevel() {return level;}
  public Level getSelectedItem() {return items[selected];}
  public int getItemCount() {return (itemCount);}
  public Level[] getItems() {return items;}
  public Level getItem (int item) {return items[item];}
  
  public String getName() {return name;}
  /**
   * A name is kept only if its first character lies from 'A' through '[', the character after 'Z'.
   * A leading '[' also sets level 3.
   */
  public void setName (String name) {
    char first;
	if (name.length() == 0 || (first = name.charAt(0)) < 'A' || first > '[')
	  return;
    if (first == '[')
      level = 3;		// force advanced levels
	  
	this.name = name;
  }
  
  /**
   * The Random is seeded from the first start time only; later calls just restart the clock.
   */
  public void startClock()
  {
    startTime = new Date().getTime();
	
	if (random == null)
	  random = new Random (startTime);
  }
  
  /**
   * Restarts the clock and initializes the chosen Level with the player's name; index must lie
   * within items.
   */
  public void select (int index)
  {
    startTime = new Date().getTime();
    
    selected = index;
    items[selected].initialize (name);
  }
  
  /**
   * The player level only rises: it becomes the selected Level's level plus one when that is
   * higher.
   */
  public void updateLevel() {
    int newLevel = getSelectedItem().getLevel() + 1;
	
	if (newLevel > level)
	  level = newLevel;
  }
  
  /**
   * Level 0 gives 3 items, level 1 gives 6, and level 2 or more gives 13 (seven, three and three).
   * Groups for higher levels are placed first, so the three items built in every case end the
   * array.
   */
  public void buildItems()
  {
    itemCount = 13;
    if (level == 0)
      itemCount = 3;
    if (level == 1)
      itemCount = 6;
    items = new Level[itemCount];
    
    int index = 0;
    
    if (level > 1)
    {
      for (int zone = 0; zone < 3; zone++)
      {
        // randomInt(n) adds 0 to n-1, so here the fourth argument ranges from 2 to 4.
        items[index] = new Level (index, this, 88, 2 + randomInt (3), 3 + randomInt (6), 10 + randomInt (20), 33);
	    index++;
      }
      items[index] = new Level (index, this, 88, 4, 18 + randomInt (4), 25 + randomInt (16), 33);
	  index++;
      items[index] = new Level (index, this, 88, 4, 3 + randomInt (5), 60 + randomInt (29), 33);
	  index++;
      items[index] = new Level (index, this, 88, 5, 3 + randomInt (5), 15 + randomInt (8), 33);
	  index++;
      items[index] = new Level (index, this, 88, 6, 3 + randomInt (5), 10 + randomInt (20), 33);
	  index++;
    }
    
    if (level > 0)
    {
      for (int moon = 0; moon < 3; moon++)
      {
        items[index] = new Level (index, this, 88, 1, 3 + randomInt (3), 16 + randomInt (10), 33);
	    index++;
      }
    }
    
    for (int planet = 0; planet < 3; planet++)
    {
      items[index] = new Level (index, this, 88, 0, 3 + randomInt (2), 12 + randomInt (8), 33);
      index++;
    }
  }
  
  public static int randomInt (int limit)
  {
    // Folds nextInt into 0..limit-1 by remainder and sign flip; -7 with limit 3 gives -1, then 1.
    // limit must be positive.
    int randInt = random.nextInt() % limit;
	
	return (randInt >= 0) ? randInt : -randInt;
  }
 
  // series for amplitude * sin (angle / SCALE), starting from 1
  public static int sine (int amplitude, int angle)
  {
    int depth = 0;
    int sum = 1;
    int t = amplitude;
    int i = 1;
    int sign = 1;
    
    while (true)
    {
      // Each term comes from the last by two integer divisions, so precision is lost at every
      // step. Example: amplitude 1000 and angle 500 give 501, then 501 - 20 = 481, and later terms
      // round to 0, close to 1 + 1000 * sin(0.5).
      t = t * angle / (i * SCALE);
      sum += sign * t;
      if (depth >= MAX_DEPTH)
        return sum;
      
      depth++;
      i++;
      t = t * angle / (i * SCALE);
      i++;
      sign = -sign;
    }
  }
  
  public static int cosine (int amplitude, int angle)
  {
    // Uses sin(pi/2 - x), with FULL_CIRCLE / 4 = 1570 as the scaled quarter turn.
    return sine (amplitude, FULL_CIRCLE / 4 - angle);
  }
  
  // sine over the full circle, by quadrant
  public static int sineAngle (int amplitude, int angle)
  {
    // Expects angle from 0 to FULL_CIRCLE and mirrors it into the first quadrant, so the series
    // argument stays within a quarter turn, then fixes the sign per quadrant.
    if (angle <= FULL_CIRCLE / 2)
	{
	  if (angle <= FULL_CIRCLE / 4)
	    return sine (amplitude, angle);		// first quadrant => +
	  
      return sine (amplitude, FULL_CIRCLE / 2 - angle);	// second quadrant => +
	}
	if (angle <= FULL_CIRCLE * 3 / 4)
      return -sine (amplitude, angle - FULL_CIRCLE / 2);	// third quadrant => -      
	
	return -sine (amplitude, FULL_CIRCLE - angle);		// fourth quadrant => -
  }
  
  // cosine over the full circle, by quadrant
  public static int cosineAngle (int amplitude, int angle)
  {
    if (angle <= FULL_CIRCLE / 2)
	{
	  if (angle <= FULL_CIRCLE / 4)
	    return cosine (amplitude, angle);
	 	
      // Cosine is negative in the second quadrant, so the mirrored value is negated.
      return -cosine (amplitude, FULL_CIRCLE / 2 - angle);
	}
	if (angle <= FULL_CIRCLE * 3 / 4)
      return -cosine (amplitude, angle - FULL_CIRCLE / 2);
	
	return cosine (amplitude, FULL_CIRCLE - angle);
  }

  public static int sqrt (int delta) {
    // 50 is the starting guess for Newton's method.
    return sqrtNewton (delta, 50);
  }	// Game.sqrt()
  
  // Newton's method, at most 25 steps
  public static int sqrtNewton (int delta, int guess)
  {
    // Example: for delta 1600 from guess 50, 1600/50 = 32 gives 41, 1600/41 = 39 gives 40, and
    // 1600/40 = 40 returns 40. For delta 2 the guess settles at 1 while 2/1 stays 2, so the
    // 25-step cap ends the loop.

	for (int step = 0; step < 25; step++)
	{
      // A guess of 0 is raised to 1 to avoid dividing by zero, as happens when delta is 0 and the
      // guess halves down.
      if (guess <= 0)
        guess = 1;
	  int quotient = delta / guess;
        
      if (quotient == guess)
        return guess;
    
      guess = (quotient + guess) / 2;
    }
    return guess;
  }
  
    /**
   * Determine the (magnitude) distance between two points.
   */
  
  public static int distance (int x0, int y0, int x1, int y1)
  {
    int deltaX = (x0 - x1);
    int deltaY = (y0 - y1);
    
    // Euclidean distance, with the squares summed in int and the root taken by the integer sqrt
    // above.
    return sqrt (deltaX * deltaX + deltaY * deltaY);
  } // Game.distance()
  
  // appends the value cut to at most two digits and a ':' per cut
  public static void appendTime (StringBuffer buffer, int value)
  {
    // Each cut divides by 100 and adds one ':'. Example: 12345 becomes 123, then 1, printed as
    // "1::"; 1000 prints "10:", and 999 stays "999".
    int cuts = 0;
	
    if (value > 999)
    {
      value /= 100;
      cuts++;
      while (value > 99)
      {
        value /= 100;
	    cuts++;
      }
    }
    buffer.append (value);
    
      for (int i = 0; i < cuts; i++)
        buffer.append (':');
  }
  
  /**
   * Milliseconds since the last startClock or select, divided down to whole seconds.
   */
  public int elapsedSeconds() {return ((int)(new Date().getTime() - startTime)) / 1000;}
  
  public static void writeInt (byte[] image, int index, int value)
  {
    // Big-endian: the highest byte goes first at index, four bytes in all.
    image[index++] = (byte)((value >> 24) & 0x00ff);
    image[index++] = (byte)((value >> 16) & 0x00ff);
    image[index++] = (byte)((value >> 8) & 0x00ff);
	image[index] = (byte)(value & 0x00ff);
  }
  
  public static int readInt (byte[] image, int offset)
  {
    // Reverses writeInt; for example, bytes 0, 0, 1, 44 give 256 * 1 + 44 = 300. The sign goes
    // with the highest byte only, as in readShort.
    int value = 1;
    int b1 = image[offset++];
    if (b1 < 0)
	{
	  value = -1;
	  b1 = -b1;
	}
	
    int b2 = image[offset++];
    if (b2 < 0)
      b2 += 256;
    int lowValue = value * 256 * b1 + b2;
    
    b1 = image[offset++];
    if (b1 < 0)
      b1 += 256;
    lowValue = 256 * lowValue + b1;
    b1 = image[offset++];
    if (b1 < 0)
      b1 += 256;
    
    return (256 * lowValue + b1);
  }
  
  public static void writeShort (byte[] image, int index, int value)
  {
    // Clamps to the signed 16-bit range before writing two bytes, high byte first.
    if (value > 32767)
	  value = 32767;
	if (value < -32768)
	  value = -32768;
	
    image[index++] = (byte)((value >> 8) & 0x00ff);
	image[index] = (byte)(value & 0x00ff);
  }
  
  public static int readShort (byte[] image, int index)
  {
    // Reverses writeShort for non-negative values: 1000 is written as 3 and 232 and read back as
    // 256 * 3 + 232.
    int value = 1;
    int b1 = image[index++];
    if (b1 < 0)
	{
	  value = -1;
	  b1 = -b1;
	}
	
    int b2 = image[index++];
    if (b2 < 0)
      b2 += 256;
    
    return (value * (256 * b1) + b2);
  }
  
  public static void writeBool (byte[] image, int index, boolean value)
  {
    if (value)
	  image[index] = 1;
	else
	  image[index] = 0;
  }
  
  /**
   * Any nonzero byte reads as true.
   */
  public static boolean readBool (byte[] image, int index) {return image[index] != 0;}
  
  // writes the name into 8 bytes, padded with zeroes
  public static void writeName (byte[] image, int index, String name)
  {
    // Each char is cut to its low byte, and names longer than 8 are truncated.
    for (int i = 0; i < 8; i++)
    {
	  byte nameByte = 0;
	  
	  if (i < name.length())
		nameByte = (byte)name.charAt (i);
	  image[index++] = nameByte;
	}
  }
  
  public static String readName (byte[] image, int index)
  {
    // Reuses the shared static nameBuffer; zero bytes are skipped wherever they appear, not only
    // at the end.
    nameBuffer.setLength (0);
    
	for (int nameIndex = 0; nameIndex < 8; nameIndex++)
    {
	  byte nameByte = image[index++];
	  
	  if (nameByte != 0)
	    nameBuffer.append ((char)nameByte);
	}
    
    return nameBuffer.toString();
  }
  /**
   * Image layout is one level byte, then 8 name bytes, 9 in all; the returned index is where the
   * next field starts. load reads in the same order.
   */
  public int save (byte[] image, int index)
  {
    // game level + name
    
    image[index++] = (byte)level;
	
	writeName (image, index, name);
	index += 8;
	
    return index;
  }
  
  public int load (byte[] image, int index)
  {
    level = image[index++];
	name = readName (image, index);
	index += 8;
	
    return index;
  }
    
  /**
   * listener is null until this is called, so any notify call before it throws a
   * NullPointerException.
   */
  public void setListener (GameListener listener) {this.listener = listener;}
  public void notifyTick() {listener.onTick (this);}
  public void notifyMove (Tile tile, int attackerId, int defenderId, int attack, int defence)
  {
    listener.onMove (this, tile, attackerId, defenderId, attack, defence);
  }
  public void notifyPiece (Piece piece) {listener.onPieceChanged (this, piece);}
  public void notifyPieces (Piece[] issued) {listener.onPiecesChanged (this, issued);}
  public void notifyCell (Creature cell) {listener.onCellChanged (this, cell);}
} // class Game
