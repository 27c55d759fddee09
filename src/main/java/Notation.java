/**
 * Text notation of an item, given per column
 */

public interface Notation 
{
  public boolean isAvailable();
  public int getKind();
  /**
   * art selects the column; implementations clear the buffer, then write that column's heading or
   * value.
   */
  public void appendSymbol (StringBuffer buffer, int art);
  public void appendDetail (StringBuffer buffer, int art);
  public int getColumn();
  
} // interface Notation
