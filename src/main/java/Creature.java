/**
 * Drives a computer-controlled player: each creature keeps stats, a level that selects its
 * strategy, and a current target tile, and moves score between tiles through the shared Level. The
 * game and level references are static, so every Creature uses whichever a constructor set last.
 * update picks a target with chooseTarget whenever targetIndex is negative and acts only on ticks
 * that are multiples of interval. On those ticks it either runs engage (levels above 9) or
 * sends an owned tile's score toward the target when shouldSwitch and bonusFor allow it, and then
 * reinforces the guard tile. appendSymbol and appendDetail render the creature as a row of percent
 * columns.
 */
public class Creature   implements Notation
{
	public static final boolean DEBUG = false;
	/**
	 * Static, so shared by every Creature; each constructor overwrites both game and context.
	 */
	public static Game			 game;
	public static Level			 context;
	private int					 id;
	private String				 name;
	private int					 shield;
	private int					 hull;
	private int					 energy    			= -1;
	private int					 level;
	/**
	 * -1 means no target. update calls chooseTarget while it is negative, and each send resets it
	 * to -1 so the next update picks again.
	 */
	private int					 targetIndex		= -1;
	private Tile				 target    			= null;
	private int					 interval		= 0;
	private int					 range			   	= 0;
	private int					 sampleCount		= 0;
	private int					 threshold			= 30;
	private int					 cooldown;
	private Placeable			 guard;
	private int					 hits     			= 2;
	private Piece				 escort    			= null;
	private int					 ticksLeft 			= -1;
	private int					 lastTick  			= 0;

	/**
	 * Creates a Creature with a custom display name and no level.
	 *
	 * @param game game controller
	 * @param level level context
	 * @param id creature ID
	 * @param name display name
	 */
	public Creature(Game game, Level level, int id, String name)
	{
		Creature.game = game;
		context = level;
		this.id = id;
		this.name = name;
		// A level of -1 makes isActive false. initStats is not called here, so interval, range
		// and sampleCount keep their zero defaults.
		this.level = -1;
	}

	/**
	 * Creates a Creature with the given level and initializes its stats.
	 *
	 * @param g reference to the owning Game instance
	 * @param l the containing Level
	 * @param id creature ID
	 * @param initial the creature's initial (used for display purposes)
	 * @param level the creature's level
	 */
	public Creature(Game g, Level l, int id, char initial, int level)
	{
		game  = g;
		context = l;
		this.id    = id;
		this.name  = initial + "-";
		this.level = level;
		initStats(); // allow stats to be set properly
	}

	public boolean isActive()
	{
		return level >= 0;
	}


	public int getId()
	{
		return id;
	}


	public String getName()
	{
		return name;
	}


	public char getInitial()
	{
		return name.charAt(0);
	}


	public int getLevel()
	{
		return level;
	}


	public void resetStats()
	{
		shield = 0;
		hull   = 0;
		energy = 0;
	}


	public void addHull(int amount)
	{
		hull += amount;
	}


	public void addStats(int shield, int hull, int energy)
	{
		this.shield += shield;
		this.hull += hull;
		this.energy += energy;
	}


	public int getHull()
	{
		// When the level is active it is asked to refresh all values before the read, so
		// successive reads can differ; getShield and getEnergy do the same.
		if (context.isActive())
		{
			context.refreshAll();
		}

		return hull;
	}


	public int getShield()
	{
		if (context.isActive())
		{
			context.refreshAll();
		}

		return shield;
	}


	public int getEnergy()
	{
		if (context.isActive())
		{
			context.refreshAll();
		}

		return energy;
	}


	public void appendName(StringBuffer buf)
	{
		buf.append(name);
	}


	/** Randomizes the stats of a creature that has a level. */
	private void initStats()
	{
		sampleCount = 10;
		// Example at level 2 with randomInt returning 4 every time: cooldown 24, range 29,
		// interval 22.
		cooldown    = Game.randomInt(20) + level * 10;
		range       = 5 + Game.randomInt(10) + (level * 10);
		interval = 20 + Game.randomInt(10) - level;

		switch (level)
		{
			// Levels 0 and 1 replace interval with a value that ignores the level; levels 5, 7
			// and 9 only halve the sample count.
			case 0:
			case 1:
				interval = 20 + Game.randomInt(20);
				break;

			case 5:
			case 7:
			case 9:
				sampleCount = 5; // fewer samples
		}
	}


	private void chooseTarget()
	{

		if (Game.randomInt(97) - 1 < level)
		{
			range++;
		}

		int		count   = context.getPieceCount();
		Tile best    = null;
		Tile current = null;
		Tile prevTarget;

		if ((level == 1) || (level == 3))
		{ // pick any tile at random
			targetIndex = Game.randomInt(count);
		}
		else
		{
			// Distances are measured from the piece whose index equals this creature's id, or from
			// the last target above level 11.
			prevTarget = context.getPiece(id);

			if ((level > 11) && (target != null))
			{
				prevTarget = target;
			}

			for (int j = 0; j < sampleCount; j++)
			{
				int index = Game.randomInt(count);

				current = context.getPiece(index);

				// skip the last target
				if (current != target)
				{
					// The first usable sample, or any sample while best is still one of this
					// creature's own tiles, becomes best; when Level.guard is 0 the continue skips
					// the remaining rules for that sample.
					if ((best == null) ||
							best.isOwnedBy(id))
					{
						best = current;
						targetIndex = index;

						if (Level.guard == 0)
						{
							continue;
						}
					}

					switch (level)
					{
						// targeter (aggressive) creatures
						case 0:
						case 2:
						case 10:
						case 12:
						case 13:

							if (!current.isOwnedBy(id))
							{
								// closer to prevTarget, preferred prey
								if (current.distanceTo(prevTarget) < best.distanceTo(prevTarget))
								{
									best = current;
									targetIndex = index;

									if (Level.guard == 0)
									{
										continue;
									}
								}
							}

							break;

						default:
							break;
					}

					// generic rule
					// don't accept internal disputes
					if (!current.isOwnedBy(id))
					{
						// Among tiles not owned by this creature, a shorter stride wins. Above
						// level 10 a free tile also needs energy of at least 10800 / stride, e.g.
						// 900 for stride 12.
						if ((current.getStride() < best.getStride()) && ((level <= 10) || !current.isFree() || (10800 / current.getStride() <= getEnergy())))
						{
							best = current;
							targetIndex = index;
						}
					}
				}
			}
		}
	}


	/**
	 * Bonus kept back when sending from a movable tile; grows with elapsed time.
	 *
	 * @param p the placeable sent from
	 * @return the bonus, never negative
	 */
	private int bonusFor(Placeable p)
	{
		int bonus = 0;

		if (p.isMovable() && (level >= 2))
		{
			int stride = ((Tile)p).getStride();

			if (stride <= threshold)
			{
				// No bonus until 150 seconds have elapsed. Example: 240 seconds and stride 10 give
				// extra 90, bonus 30, diff 30 - 10 + 90/100 = 20, so the bonus is 20.
				int extra = game.elapsedSeconds() - 150;

				if (extra > 0)
				{
					bonus = extra / 3;

					int diff = 30 - stride + (extra / (10 * stride));

					if (diff < bonus)
					{
						bonus = diff;
					}
				}
			}
			else
			{
				return 0;
			}
			if (bonus < 0)
			{
				bonus = 0;    // clips negative to zero
			}
		}

		return bonus;
	}


	private boolean shouldSwitch(Tile current, Tile best)
	{
		if (current.getScore() <= range)
		{
			return false;
		}

		final int bonus = bonusFor(current);

		if ((level > 7) && best.isFree())
		{
			// Above level 7 a free target raises the bar to twice its score plus travel time over
			// its stride. Example: score 10, distance 5, rate 50, timeout 4, stride 2 give 2 * (10
			// + 14 / 2) = 34, so current needs more than 34 plus its bonus.
			int outsideNet = 2 * (best.getScore() + (100 * current.distanceTo(best) / context.getRate() + context.getTimeout()) / best.getStride());

			return current.getScore() > outsideNet + bonus;
		}
		else
		{
			return current.getScore() > range + bonus;
		}
	}


	public void engage(Tile anchor, int currentSecs)
	{
		final int max = context.getCapacity();

		if (escort == null)
		{
			// The escort spawns one column left of the anchor, or at column 1 when the anchor is
			// in column 0. Every captured cell carrying this creature's value is then linked to
			// it, stopping at the first stopped cell.
			int x = anchor.getCol() - 1;

			if (x < 0)
			{
				x = 1;
			}

			escort = context.spawnCellAt(this, x, anchor.getRow(), anchor);
			guard = escort;

			lastTick = -1;

			for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < max); i++)
			{
				Piece check = context.getCell(i);

				if (check.isStopped())
				{
					break;
				}

				if (check.hasCellValue(id) && check.isCaptured() && (check != escort))
				{
					context.linkCell(check, escort, currentSecs);
				}
			}
		}

		if ((!anchor.isFree()) && (currentSecs - lastTick > 60))
		{
			ticksLeft = -1;
		}

		// calculate and set delay
		if ((ticksLeft < 0) && (escort.getScore() > 0))
		{
			context.linkCellPath(escort, anchor, 1, currentSecs);

			ticksLeft = anchor.getScore();
			lastTick = currentSecs;
		}
		else if (lastTick < 0)
		{
			return;
		}
		else
		{
			// The estimate grows by one per anchor stride, and the escort launches once it holds
			// more than twice that. Example: ticksLeft 8, 30 seconds since lastTick and stride 10
			// give 3 ticks, so it needs more than 22.
			int ticks = (currentSecs - lastTick) / anchor.getStride();

			if (escort.getScore() > 2 * (ticksLeft + ticks))
			{
				context.linkCell(escort, anchor, currentSecs);

				// transfer target
				target = anchor;
				targetIndex = -1;
				ticksLeft = -1;
				hits++;

				for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < max); i++)
				{
					Piece check = context.getCell(i);

					if (check.isStopped())
					{
						break;
					}

					if (check.hasCellValue(id) && check.isMoved() && (check.getTarget() == escort))
					{
						context.setCellValue(check, currentSecs);
					}
				}

				// discard the escort
				escort = null;
				guard = null;
			}
		}
	}


	public void update(int tickCount)
	{
		if (targetIndex < 0)
		{
			chooseTarget();
			guard = context.getPiece(id);
		}

		if ((tickCount % interval) != 0)
		{
			return;
		}

		final int count   = context.getPieceCount();
		Tile current = context.getPiece(targetIndex);

		if (level > 9)
		{
			engage(current, tickCount);
		}

		// At level 9 and below, the first owned tile other than the target that passes
		// shouldSwitch sends its score minus its bonus. update then returns, so the guard step is
		// skipped on that tick.
		if ((level <= 9) || (Level.guard != 0))
		{
			for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < count); i++)
			{
				Tile candidate = context.getPiece(i);

				if (targetIndex != i)
				{
					if (candidate.isOwnedBy(id) && shouldSwitch(candidate, current))
					{
						context.linkCellPath(candidate, current, candidate.getScore() - bonusFor(candidate), tickCount);
						hits++;

						target = current;
						targetIndex = -1;
						return;
					}
				}
			}
		}

		// From level 6, owned tiles (any while an escort exists, else only those slower than
		// threshold) whose score beats hits plus bonus send to the guard; below level 8 only the
		// first one does.
		if ((level >= 6) && (guard != null))
		{
			for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < count); i++)
			{
				Tile checkGuard = context.getPiece(i);

				// are we looking at an eligible guard?
				if (checkGuard.isOwnedBy(id) && ((escort != null) || (checkGuard.getStride() > threshold)))
				{
					int bonus = bonusFor(checkGuard);

					if ((checkGuard != guard) && (checkGuard.getScore() > hits + bonus))
					{
						Game.buffer.setLength(0);
						guard.appendCode(Game.buffer);
						context.linkCellPath(checkGuard, guard, checkGuard.getScore() - bonus, tickCount);

						if (level < 8)
						{
							break;
						}
					}
				}
			}
		}
	}


	public boolean isAvailable()
	{
		return true;
	}


	public int getKind()
	{
		return 4;
	}


	public void appendSymbol(StringBuffer buf, int pos)
	{
		buf.setLength(0);

		switch (pos)
		{
			case 0:
				buf.append(StarStruggle.strings[6]);
				buf.append(" %");
				break;

			case 1:
				buf.append('P');
				break;

			case 2:
				buf.append('S');
				break;

			case 3:
				buf.append("St");
				break;
		}
	}


	private void appendPercent(StringBuffer buf, int value, int maximum)
	{
		// A zero maximum or value prints '-' instead of a percent; otherwise, for example, 30 of
		// 120 prints 25.
		if ((maximum == 0) || (value == 0))
		{
			buf.append('-');

			if (Level.guard == 0)
			{
				return;
			}
		}

		buf.append(100 * value / maximum);
	}


	public void appendDetail(StringBuffer buf, int pos)
	{
		final Level ld = game.getSelectedItem();
		buf.setLength(0);

		switch (pos)
		{
			case 0:

				// append name
				buf.append(name);

				if (isActive())
				{
					buf.append(StarStruggle.strings[30]);
				}

				break;

			case 1:
				appendPercent(buf, getEnergy(), ld.getScore());
				break;

			case 2:
				appendPercent(buf, getHull(), ld.getPenalty());
				break;

			case 3:
				appendPercent(buf, getShield(), ld.getPieceCount());
				break;
		}
	}


	public int getColumn()
	{
		return id;
	}
}
