/**
 * A tile is a placeable piece that maintains target/state data.
 *
 * <p>Tiles can be owned by a {@link Creature} or free depending on {@code ownerId} value (-1 for unowned).
 * {@code period} is used to advance {@code score} by whole numbers when time elapses.</p>
 */
public class Tile   implements Notation, Placeable
{
	// class members
	public static Game	 game   = null;
	/**
	 * Static, so all tiles share one level and game, replaced by every constructor.
	 */
	public static Level	 context = null;
	/**
	 * Reference cell for getDistance, shared by every tile and set through setShared or
	 * cacheShared.
	 */
	private static int	 sharedCol = 0;
	private static int	 sharedRow = 0;

	// private members
	private int	  score     = 0;
	/**
	 * Clock second up to which score has been credited; advance moves it in whole periods, so
	 * leftover time carries over.
	 */
	private int	  lastStep  = 0;
	/**
	 * appendCode and toLabel show this value plus one, so the default -1 displays as 0.
	 */
	private byte  rank  = -1;
	/**
	 * Coordinates and period are stored as bytes, so values outside -128 to 127 wrap; for example,
	 * 200 becomes -56.
	 */
	private byte  col;
	private byte  row;
	private byte  period;
	/**
	 * Id of the owning creature, -1 when free; every ownership test compares against it.
	 */
	private byte  ownerId   = -1;


	/** Construct a free tile at given column, row, and period.
	 *
	 * @param level level context
	 * @param col column coordinate
	 * @param row row coordinate
	 * @param period time per score step
	 */
	public Tile(Level level, int col, int row, int period)
	{
		context = level;
		game   = Level.getGame();
		this.col     = (byte)col;
		this.row     = (byte)row;
		this.period  = (byte)period;
		rank  = -1;
	}


	/**
	 * @return true if can be moved
	 */
	public boolean isMovable()
	{
		return true;
	}


	/**
	 * @return true if not currently bound to a creature
	 */
	public boolean isFree()
	{
		return ownerId < 0;
	}


	/**
	 * @return true if bound to creature 0
	 */
	public boolean isOwned()
	{
		return ownerId == 0;
	}


	/**
	 * @return true if bound to a particular creature
	 */
	public boolean isOwnedBy(int idx)
	{
		return ownerId == idx;
	}


	/**
	 * @return true if not bound to creature 0
	 */
	public boolean isTaken()
	{
		// Also true for a free tile, since -1 differs from 0.
		return ownerId != 0;
	}


	/**
	 * @return true if not bound to the given creature
	 */
	public boolean isNotOwnedBy(int idx)
	{
		return ownerId != idx;
	}


	public int getPriority()
	{
		return rank;
	}


	public int getNextPriority()
	{
		return rank + 1;
	}


	public int getRank()
	{
		return rank;
	}


	public int getCol()
	{
		return col;
	}


	public int getRow()
	{
		return row;
	}


	/**
	 * Return the time it takes to add one to the score of this tile.
	 */
	public int getStride()
	{
		return period;
	}


	public int getScore()
	{
		return score;
	}


	/**
	 * Returns the Creature that owns this tile, or {@code null} if free.
	 *
	 * @return owner Creature or null
	 */
	public Creature getOwner()
	{
		if (ownerId < 0)
		{
			return null;
		}
		else
		{
			// Looks the owner up by id through the level.
			return context.getRing(ownerId);
		}
	}


	public int getOwnerId()
	{
		return ownerId;
	}


	public void setPriority(int val)
	{
		rank = (byte)val;
	}


	public void setOwner(Creature ring)
	{
		if (ring == null)
		{
			ownerId = -1;
		}
		else
		{
			// Ids are narrowed to a byte.
			ownerId = (byte)ring.getId();
		}
	}


	public void setScore(int val)
	{
		score = val;
	}


	public void appendCode(StringBuffer buf)
	{
		buf.append(getSymbol());
		buf.append(getNextPriority());
	}


	public String toLabel()
	{
		return "" + getSymbol() + getNextPriority();
	}


	/**
	 * Compute a total score for the tile by traversing the context's cell array and accumulating matching home positions.
	 */
	public int computeScore()
	{
		// Starts from the tile's own score and adds every non-aligned piece whose second home
		// coordinates match this tile, stopping at the first stopped piece.
		int         total  = score;
		final Piece[] cells = context.getCells();

		for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < cells.length); i++)
		{
			final Piece check = cells[i];

			if (check.isStopped())
			{
				break;
			}

			if (check.isNotAligned() && (check.getHomeCol2() == col) && (check.getHomeRow2() == row))
			{
				total += check.getScore();
			}
		}

		return total;
	}


	/** symbol of the owning creature, '#' if free */
	public char getSymbol()
	{
		if (ownerId < 0)
		{
			return '#';
		}

		return context.getRing(ownerId).getInitial();
	}


	public void addScore(int amt)
	{
		score += amt;
	}


	/** distance from the shared position */
	public int getDistance()
	{
		return Game.distance(sharedCol, sharedRow, col, row);
	}


	public int distanceTo(Tile s)
	{
		return Game.distance(s.col, s.row, col, row);
	}


	public int distanceFrom(int col, int row)
	{
		return Game.distance(this.col, this.row, col, row);
	}


	/**
	 * Resolves a piece arriving at this tile that does not belong to its owner.
	 */
	public void attemptMove(Piece piece)
	{
		final int     attack   = piece.getScore();
		final int     attackerId = piece.getCellValue();
		final byte    defenderId  = ownerId;

		// defence is the defending total: the tile's score plus whatever collectCells gathers for it.
		final int defence = score + context.collectCells(this);
		context.shiftSlots(attack, defence, attackerId, defenderId, rank);
		final int outcome = Move.fight(attack, defence);
		// A negative step count means the arriving side wins; its magnitude becomes the new score.
		final boolean taken = outcome < 0;
		byte   formerOwner = -1;
		boolean gone = false;

		if (taken)
		{
			// the arriving piece's owner takes the tile
			score = -outcome;
			formerOwner = ownerId;

			ownerId = (byte)piece.getCellValue();

			// Capturing a free tile halves its period, e.g. 10 to 5, so its score then grows twice
			// as fast in advance.
			if (formerOwner < 0)
			{ // was free
				period /= 2;

				if (Level.guard != 0)
				{
					gone = context.removePiece(formerOwner);
				}
			}
			else
			{
				// gone comes from removePiece for the previous owner; it decides whether
				// notifyMove runs and which creature chooseRing receives.
				gone = context.removePiece(formerOwner);
			}

			if (!gone)
			{
				game.notifyMove(this, attackerId, defenderId, attack, defence);

				if (Level.guard != 0)
				{
					score = outcome;
					game.notifyMove(this, attackerId, defenderId, attack, defence);
				}
			}
		}
		else
		{
			score = outcome;
			game.notifyMove(this, attackerId, defenderId, attack, defence);
		}

		if (gone)
		{
			context.chooseRing(formerOwner);

			if (Level.guard != 0)
			{
				context.chooseRing(-1);
			}
		}
		else
		{
			context.chooseRing(-1);
		}

		// Runs on every path.
		game.notifyTick();
	}


	/**
	 * Absorb by this tile.
	 *
	 * <p>
	 * If the piece color matches, its value is added to the tile. Otherwise, a transfer
	 * is attempted via {@link #attemptMove(Piece)} and the context is activated.
	 * </p>
	 */
	public void absorb(Piece piece)
	{
		// autofuse with color match
		if (ownerId == piece.getCellValue())
		{
			// With Level.guard at 0, a matching piece only adds its score; otherwise it also goes
			// through attemptMove and activates the level.
			score += piece.getScore();

			if (Level.guard == 0)
			{
				return;
			}
		}

		attemptMove(piece);
		context.activate();
	}


	/**
	 * Advances score based on elapsed time.
	 *
	 * @param seconds game clock-based time
	 */
	public void advance(int seconds)
	{
		final int dt = seconds - lastStep;

		// Example: period 4, lastStep 10 and seconds 23 give 13 seconds, or 3 steps. Score rises
		// by 3 and lastStep becomes 22, keeping the spare second.
		if (dt < period)
		{
			return;
		}

		final int ticks = dt / period;

		score += ticks;
		lastStep += ticks * period;
	}


	/**
	 * Sets the shared position used for distance calculations.
	 *
	 * @param col column
	 * @param row row
	 */
	public static void setShared(int col, int row)
	{
		Tile.sharedCol = col;
		Tile.sharedRow = row;
	}


	/**
	 * Cache this tile as the shared position used by distance calculations.
	 */
	public void cacheShared()
	{
		Tile.sharedCol = col;
		Tile.sharedRow = row;
	}


	public int getHomeCol()
	{
		return col;
	}


	public int getHomeRow()
	{
		return row;
	}


	public boolean isAvailable()
	{
		return true;
	}


	public int getKind()
	{
		return 7;
	}


	public void appendSymbol(StringBuffer buf, int pos)
	{
		// Headers for columns 0 to 6; column 0 and unknown positions stay empty.
		buf.setLength(0);

		switch (pos)
		{
			case 0:
				break;

			case 1:
				buf.append(StarStruggle.strings[0]);
				break;

			case 2:
				buf.append('D');
				break;

			case 3:
				buf.append('S');
				break;

			case 4:
				buf.append('P');
				break;

			case 5:
				buf.append('X');
				break;

			case 6:
				buf.append('Y');
				break;
		}
	}


	public void appendDetail(StringBuffer buf, int pos)
	{
		buf.setLength(0);

		switch (pos)
		{
			case 0:
				break;

			case 1:
				appendCode(buf);
				break;

			case 2:
				buf.append(getDistance());
				break;

			case 3:

				// On levels above 0, a tile held by a creature other than 0 shows '?'. Otherwise
				// creature 0's tile shows its own score (followed by computeScore when Level.guard
				// is not 0) and other tiles show computeScore, both through Game.appendTime.
				if ((context.getLevel() > 0) && isTaken() && !isFree())
				{
					buf.append('?');
				}
				else
				{
					if (isOwned())
					{
						Game.appendTime(buf, score);

						if (Level.guard == 0)
						{
							break;
						}
					}

					Game.appendTime(buf, computeScore());
				}

				break;

			case 4:
				buf.append(period);
				break;

			case 5:
				buf.append(col);
				break;

			case 6:
				buf.append(row);
				break;
		}
	}


	public int getColumn()
	{
		// The column value is the owner id, -1 for a free tile.
		return getOwnerId();
	}
}
