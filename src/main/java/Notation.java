/**
 * Text notation of an item, given per column
 */

public interface Notation 
{
  public boolean isAvailable();
  public int getKind();
  /**
   * Implementations clear the buffer, then write the given column's heading or
   * value.
   */
  public void appendSymbol (StringBuffer buffer, int column);
  public void appendDetail (StringBuffer buffer, int column);
  public int getColumn();
  
} // interface Notation
