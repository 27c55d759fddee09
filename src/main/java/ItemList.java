/*
 * Keeps a scrolling window over an array of Notation items and a horizontal layout of their cells.
 * Vertically, topIndex is the item drawn on the first visible row and cursorRow is the row within
 * the window, so an item's absolute index is their sum; visibleRows from the static owner canvas
 * bounds both. Horizontally, layoutItems gives every cell an x position and a page, and
 * moveSelection moves activePage within those pages. isOnPage, isWrapped and getStart read arrays
 * that exist only after layoutItems has run.
 */
import javax.microedition.lcdui.Font;

/**
 * A paging list of {@link Notation} cells.
 *
 * <p>Terminology:</p>
 * <ul>
 *   <li><b>Page</b>: a group of cells laid out on one line of the screen width.</li>
 *   <li><b>Row</b>: a device row showing one item of the list.</li>
 * </ul>
 *
 * Scrolling uses {@code topIndex} + {@code cursorRow} to move the cursor within the visible window
 * and scroll the list at the margins.
 */
public class ItemList
{
	/**
	 * x where each page's first cell starts.
	 */
	private static final int     MARGIN  = 2;
	/**
	 * Pixels added after every cell.
	 */
	private static final int     SPACING = 3;
	/**
	 * Static, so all lists share the canvas passed to the latest constructor.
	 */
	private static BoardCanvas owner;

	private int         cursorRow = 0;   // device row (0..visibleRows-1) where selector is drawn
	private int         topIndex  = 0;   // index in items[] drawn at device row 0
	private int         selected  = -1;  // absolute index chosen by FIRE, -1 if none
	private int         size;                // number of items
	private Notation[]  items;        // array of items
	private int[]       fontWidths;
	private int[]       left      = null;    // not initialized unless laid out; x position for cell i
	private boolean[]   wrapped   = null;    // not initialized unless laid out; true if cell i was given a negative width
	private int[]       pages     = null;    // not initialized unless laid out; page index for each cell
	/**
	 * Starts at 1, so moveSelection clips to page 0 before any layout.
	 */
	private int         pageCount = 1;       // laid out pages
	private int         activePage = 0;      // highlighted page

	/**
	 * Creates a new ItemList bound to an onscreen canvas.
	 *
	 * @param canvas the canvas used to draw this list
	 * @param rowHeight unused
	 * @param items the array of notation items (cells) displayed by this list
	 */
	public ItemList(BoardCanvas canvas, int rowHeight, Notation[] items)
	{
		owner = canvas;
		this.items = items;
		this.size = items.length;
	}


	/**
	 * Checks to see whether a provided row equals current device row
	 *
	 * @param y device row
	 * @return true if the provided y equals the value of the cursor
	 */
	public boolean isCurrent(int y)
	{
		return y == cursorRow;
	}


	/**
	 * Checks to see whether the list has a selected item.
	 *
	 * @return true if an item is selected
	 */
	public boolean hasFocus()
	{
		return selected >= 0;
	}


	public boolean isOnPage(int cell)
	{
		// The argument indexes cells, so this tells whether that cell sits on the
		// active page.
		return activePage == pages[cell];
	}


	public int getCount()
	{
		return size;
	}


	public int getCursor()
	{
		return cursorRow;
	}


	/**
	 * Returns item index corresponding to device (row) index of the cursor.
	 * <p>
	 * Equal to {@code topIndex + cursorRow}.
	 *
	 * @return absolute item index of the cursor
	 */
	public int getCursorScreen()
	{
		return toAbsolute(cursorRow);
	}


	public Notation getItemAt(int idx)
	{
		// Takes a visible row, not an absolute index.
		return items[toAbsolute(idx)];
	}


	public Notation getItem(int idx)
	{
		return items[idx];
	}


	/**
	 * Returns a device row position of a selected element, if it is on the screen.
	 *
	 * @return row position, or -1 if out of range
	 */
	public int toLocal()
	{
		// With nothing selected, -1 minus topIndex is negative, so this also returns -1.
		return toRelative(selected);
	}


	/**
	 * Returns the selected index if one exists.
	 * <p>
	 * Selected index is global (refers to {@code items[]}), which will be {@code topIndex + cursor}.
	 *
	 * @return absolute index selected, or -1 if none
	 */
	public int getSelected()
	{
		return selected;
	}


	/** Sets a device row for the cursor relative to the window.
	 *  User should check with {@link #getCount()} to ensure cursor will be on a valid item */
	public void setCursor(int pos)
	{
		this.cursorRow = pos;
	}


	/**
	 * Sets an absolute offset for the list of Cells for moving through items
	 *
	 * @param pos position to set
	 */
	public void setOffset(int pos)
	{
		this.topIndex = pos;
	}


	/**
	 * Sets the list of cell items to display.
	 *
	 * @param list array to set
	 */
	public void setItems(Notation[] list)
	{
		// Leaves size unchanged; call setSize to match the new array.
		items = list;
	}


	/**
	 * Sets the number of items in the list.
	 *
	 * @param count item count
	 */
	public void setSize(int count)
	{
		this.size = count;

		final int rows = owner.visibleRows();

		// Example with 5 rows: size 3 and cursor 4 leave topIndex 0 and cursor 2, while size 12
		// with topIndex 9 clamps topIndex to 7. Size 0 leaves the cursor where it was.
		if (size < rows)
		{
			// no paging, reset scroll
			topIndex = 0;

			// snap cursor back if needed
			if ((cursorRow >= size) && (size > 0))
			{
				cursorRow = size - 1;
			}
		}
		else
		{
			// keep scrolling valid
			if (topIndex > size - rows)
			{
				topIndex = size - rows;
			}
		}
	}


	/**
	 * Measures item display sizes and computes x positions and pages for each cell.
	 *
	 * <p>
	 * This method fills {@code left[]} (x position) and {@code pages[]} (page)
	 * arrays and sets {@code pageCount} to the total number of pages produced by the layout.
	 *
	 * @param screenWidth current width of the screen
	 * @param displays minimum pixel width of each cell; a negative value places the cell at its start
	 */
	public void layoutItems(int screenWidth, int[] displays)
	{
		int pos = MARGIN; // cursor x

		// allocate arrays sized to the cells
		left = new int[displays.length];
		wrapped = new boolean[displays.length];
		pages = new int[displays.length];
		pageCount = 0;

		// Each cell is widened to fit its header, which items[0].appendSymbol writes into
		// Game.buffer, so items must not be empty. displays is changed in place.
		for (int i = 0; ((Level.guard != 0) && (i == 0)) || (i < displays.length); i++)
		{
			wrapped[i] = false;

			// negative width marks a cell positioned at its start
			if (displays[i] < 0)
			{
				wrapped[i] = true;
				displays[i] = -displays[i]; // flip back to positive width
			}

			items[0].appendSymbol(Game.buffer, i); // measure the cell's header
			final int pw = Font.getDefaultFont().stringWidth(Game.buffer.toString());

			if (pw > displays[i])
			{
				displays[i] = pw;
			}

			// did not have space for this cell, start a new page
			if ((pos + displays[i] >= screenWidth))
			{
				pos = MARGIN;
				pageCount++;
			}

			left[i] = pos;
			pages[i] = pageCount;

			pos += displays[i];

			// other cells are positioned at their end
			if (!wrapped[i])
			{
				left[i] = pos;
			}

			pos += SPACING;     // spacing between items
		}

		// Turns the last page index into a count.
		pageCount++;
	}


	/**
	 * Translates an absolute item index into the current page row.
	 *
	 * @param idx absolute item index (into {@code items[]})
	 * @return the screen row if item is visible, otherwise -1
	 */
	public int toRelative(int idx)
	{
		final int out = idx - topIndex;

		// Example: topIndex 4 and 5 rows map item 6 to row 2 and item 9 to -1.
		if ((out < 0) || (out >= owner.visibleRows()))
		{
			return -1;
		}

		return out;
	}


	/**
	 * Translates a device-row index into an absolute item index for the paging window.
	 *
	 * @param screen device row
	 * @return absolute item index
	 */
	public int toAbsolute(int screen)
	{
		return screen + topIndex;
	}


	/**
	 * Scrolls upward by {@code amount} cursor steps, adjusting the cursor row and {@code topIndex}.
	 *
	 * <p>
	 * This does move the cursor between rows but will only shift {@code topIndex} at the topmost limit.
	 *
	 * @param amount number of rows to scroll up
	 */
	public void scrollUp(int amount)
	{
		cursorRow -= amount;

		if (cursorRow < 0)
		{ // will be under zero if it scrolls past top

			// move offset to give deficit back to offset
			topIndex += cursorRow;

			// deficit cannot bring index below 0
			if (topIndex < 0)
			{
				topIndex = 0;
			}

			// cursor must stay in window
			cursorRow = 0;
		}
	}


	/**
	 * Scrolls downward by {@code amount} cursor steps, adjusting the cursor row and {@code topIndex}.
	 *
	 * <p>
	 * This does move the cursor between rows but will only shift {@code topIndex} at the bottommost limit.
	 *
	 * @param amount number of rows to scroll down
	 */
	public void scrollDown(int amount)
	{
		final int rows = owner.visibleRows();

		cursorRow += amount;

		// paging disabled, clip cursorRow within bounds of array
		// cannot scroll cursor beyond element count
		if (size <= rows)
		{
			topIndex = 0;

			if (cursorRow >= size)
			{
				cursorRow = size - 1;
			}
		}
		else
		{
			// if pointer is pushing down edge of screen, move list down
			if (cursorRow >= rows)
			{
				// Example: 5 rows, 12 items, topIndex 6, cursor 4, scroll 2: topIndex would become
				// 8, clamps to 7, and the cursor stays on row 4.
				topIndex += (cursorRow - rows + 1);

				// offset cannot move past the end of the array
				if (topIndex > size - rows)
				{
					topIndex = size - rows;
				}

				// cursor stays on the last visible row
				cursorRow = rows - 1;
			}
		}
	}


	/**
	 * Universal scroll interface method. Negative amount to scroll up, positive to scroll down.
	 *
	 * @param amount number of rows to scroll (signed)
	 */
	public void scroll(int amount)
	{
		if (amount < 0)
		{
			// Zero goes to scrollDown, which moves nothing but still re-clamps the cursor.
			scrollUp(-amount);
		}
		else
		{ // 0 = down implicitly
			scrollDown(amount);
		}
	}


	/**
	 * Moves the active page by count, clipped to page min/max bounds.
	 *
	 * @param amount signed number of pages to move
	 * @return true if the page was clipped
	 */
	public boolean moveSelection(int amount)
	{
		// Example with 2 pages: activePage 1 moved by +1 clips back to 1 and returns true.
		activePage += amount;

		if (activePage < 0)
		{
			activePage = 0;

			return true;
		}

		if (activePage >= pageCount)
		{
			activePage = pageCount - 1;

			return true;
		}

		return false;
	}


	/**
	 * Marks the item at the current cursor row as the selected item.
	 */
	public void select()
	{
		// The index is not checked against size.
		selected = toAbsolute(cursorRow);
	}


	/** Clears selection */
	public void deselect()
	{
		selected = -1;
	}


	/**
	 * Returns if this cell was laid out from a negative width.
	 *
	 * @return true if the cell is positioned at its start
	 */
	public boolean isWrapped(int idx)
	{
		// Null before layoutItems has run, like left and pages.
		return wrapped[idx];
	}


	/**
	 * Returns the x coordinate for the cell: its start if wrapped, otherwise its end.
	 *
	 * @return x coordinate
	 */
	public int getStart(int idx)
	{
		return left[idx];
	}
}
