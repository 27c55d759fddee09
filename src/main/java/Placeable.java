/**
 * Interface for entities that can be placed on the board.
 *
 * <p>
 * The interface provides convenience access to owner and an identity code.
 * </p>
 */
public interface Placeable
{
	/**
	 * @return true if this object is owned by creature 0.
	 */
	public boolean isOwned();


	/**
	 * @return true if this object is movable
	 */
	public boolean isMovable();


	/**
	 * @return current score
	 */
	public int getScore();


	/**
	 * @return the Creature this object is associated with, or null
	 */
	public Creature getOwner();


	/**
	 * Appends a code string representing the placeable to buf.
	 *
	 * @param buf buffer
	 */
	public void appendCode(StringBuffer buf);


	/**
	 * Column of the home position; Tile returns its own column, and getHomeRow its row.
	 */
	public int getHomeCol();


	public int getHomeRow();


	/**
	 * Distance between the home position and the given cell; Tile computes it with Game.distance.
	 */
	public int distanceFrom(int col, int row);


	/**
	 * add a score to this object
	 *
	 * @param amount score to add
	 */
	public void addScore(int amount);
}
