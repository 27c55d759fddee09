/**
 * Holds one level's state: rings (Creature), pieces (Tile) scattered around the centre of a square
 * of side size, a growable pool of cells (Piece), and a fixed set of Move slots, plus a four-row
 * summary through Notation. Callers construct it, call initialize to build rings and pieces, then
 * drive time with advanceTo, which updates rings, pieces and cells and re-sorts the cells.
 * sortCells keeps stopped cells at the end of the array, so most cell loops stop at the first
 * stopped cell. The Game reference is static and shared by every Level, and chooseRing sets the
 * result that ends advancing.
 */
public class Level implements Notation {
    public static final int LIMIT_A = 5;
    public static final int LIMIT_B = 20;
    public static final int LIMIT_C = 10;
    public static final int SIDE_COUNT = 3;

    /**
     * Shared by all Level instances; each constructor overwrites it with its own game.
     */
    public static Game game = null;

    /**
     * Set from the constructor's level; it picks the ring-level spread in initialize and the text
     * and colour in appendDetail and getColumn.
     */
    private int level = 0;
    private int index;
    private int size;
    /**
     * Shown after "0." in appendDetail, so 33 reads as 0.33.
     */
    private int rate = 33;
    /**
     * Added to the value in linkCell before it is negated.
     */
    private int timeout;
    private int score;
    private int penalty;
    private boolean active;
    /**
     * Last time step processed by advanceTo; steps at or below it are never replayed.
     */
    private int doneCount = 0;
    /**
     * Counts processed steps and is passed to each living ring's update, separately from the
     * caller's time.
     */
    private int tick = 0;
    private Creature[] rings;
    private Tile[] pieces;
    /**
     * Next free index in pieces while buildRings fills it; stepping it back makes the next
     * addPiece overwrite a rejected piece.
     */
    private int pieceIndex = 0;
    private Piece[] cells;
    private int slotCount = 10;
    private Move[] slots;
    private int spare = 0;
    /**
     * Stays -1 until chooseRing; any value above zero makes advanceTo report the level as
     * finished.
     */
    private int result;
    private int ringCount;
    private int pieceCount;
    /**
     * Always the current length of cells; obtainFreeCell grows it by ten.
     */
    private int capacity;

    /**
     * Static counter, bumped by initialize whenever Game.lastIndex is non-zero.
     */
    public static int guard;

    public Level(int index, Game game, int size, int level, int ringCount, int pieceCount, int rate) {
        this.timeout = 5;
        this.spare = 0;
        this.pieceIndex = 0;
        this.slotCount = 10;
        this.doneCount = 0;
        this.tick = 0;
        this.index = index;
        Level.game = game;
        this.size = size;
        this.level = level;
        this.ringCount = ringCount;
        this.pieceCount = pieceCount;
        this.capacity = 20;
        this.rate = rate;
        this.result = -1;
        this.active = true;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Scans only up to the first stopped cell, relying on sortCells having moved stopped cells to
     * the end.
     */
    public boolean hasReadyCell() {
        for (int i = 0; i < this.cells.length; i++) {
            Piece piece = this.cells[i];
            if (piece.isStopped()) {
                return false;
            }
            if (piece.isExactMatch()) {
                return true;
            }
        }
        return false;
    }

    public boolean containsCell(Piece piece) {
        for (int i = 0; i < this.cells.length; i++) {
            Piece piece2 = this.cells[i];
            if (piece2.isStopped()) {
                return false;
            }
            if (piece2.getTarget() == piece) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the slots, rings, pieces and cells of this level.
     *
     * @param origin passed to the first ring; its first character is skipped when lettering the others
     */
    public void initialize(String origin) {
        // Every slot gets a Move up front, so shiftSlots can recycle them without allocating.
        this.slots = new Move[this.slotCount];
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i] = new Move(game);
        }
        this.rings = new Creature[this.ringCount];
        this.rings[0] = new Creature(game, this, 0, origin);
        boolean flag = true;
        // The range passed to randomInt when picking each ring's level: 6 normally, 2 at level 0
        // and 4 at level 1.
        int spread = 6;
        if (this.level < 2) {
            spread = 2 * this.level + 2;
        }
        char letter = 'A';
        for (int ringIndex = 1; ringIndex < this.ringCount; ringIndex++) {
            // Skips the letter that begins origin, so no two rings share a letter.
            if (letter == origin.charAt(0)) {
                letter++;
            }
            // If no earlier ring reached level 2*level, the last ring uses a range of 2 before its
            // level is drawn.
            if (ringIndex == this.ringCount - 1 && flag) {
                spread = 2;
            }
            int ringLevel = 2 * this.level - Game.randomInt(spread) + 1;
            if (ringLevel >= 2 * this.level) {
                flag = false;
            }
            this.rings[ringIndex] = new Creature(game, this, ringIndex, letter++, ringLevel);
        }
        this.pieces = new Tile[this.pieceCount];
        this.cells = new Piece[this.capacity];
        for (int i = 0; i < this.capacity; i++) {
            this.cells[i] = new Piece(this);
        }
        // Piece order matters: buildRings puts the ring pieces first, sortPieces leaves them in
        // place, so piece i goes to ring i.
        this.buildRings(this.size / 2);
        this.sortPieces();
        for (int i = 0; i < this.ringCount; i++) {
            this.pieces[i].setOwner(this.rings[i]);
        }
        for (int i = 0; i < this.pieceCount; i++) {
            this.pieces[i].setPriority(i);
        }
        // Unowned pieces count double: a stride of 40 adds 90 when owned and 180 when not.
        for (int i = 0; i < this.pieceCount; i++) {
            Tile p = this.pieces[i];
            if (p.getOwnerId() < 0) {
                this.score += 3600 / (p.getStride() / 2);
            } else {
                this.score += 3600 / p.getStride();
            }
        }
        if (Game.lastIndex != 0) {
            guard++;
        }
    }

    public static Game getGame() {
        return game;
    }

    public int getIndex() {
        return index;
    }

    public int getResult() {
        return result;
    }

    public int getSize() {
        return size;
    }

    public int getLevel() {
        return level;
    }

    public int getDoneCount() {
        return doneCount;
    }

    public int getRingCount() {
        return ringCount;
    }

    public Creature getRing(int index) {
        return rings[index];
    }

    public Creature[] getRings() {
        return rings;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public Tile getFirstPiece() {
        return pieces[0];
    }

    public Tile[] getPieces() {
        return pieces;
    }

    public Tile getPiece(int index) {
        return pieces[index];
    }

    public int getCapacity() {
        return capacity;
    }

    public Piece getCell(int index) {
        return cells[index];
    }

    public Piece[] getCells() {
        return cells;
    }

    public Creature getPieceOwner(int index) {
        return pieces[index].getOwner();
    }

    public Move[] getSlots() {
        return slots;
    }

    public int getPieceOwnerId(int index) {
        return pieces[index].getOwnerId();
    }

    public int getScore() {
        return score;
    }

    public int getPenalty() {
        return penalty;
    }

    public int getRate() {
        return rate;
    }

    public int getTimeout() {
        return timeout;
    }

    public void activate() {
        active = true;
    }

    public int countStartedCells() {
        int count = 0;
        // Counts across the whole array rather than stopping at the first stopped cell.
        for (int index = 0; index < this.cells.length; index++) {
            if (this.cells[index].isStarted()) {
                count++;
            }
        }
        return count;
    }

    public int countCellsOfKind() {
        int count = 0;
        for (int index = 0; index < this.cells.length; index++) {
            if (this.cells[index].isAvailable()) {
                count++;
            }
        }
        return count;
    }

    public int computeRingTotal() {
        int total = 1;
        for (int ringIndex = 1; ringIndex < ringCount; ringIndex++) {
            // Since + binds tighter than ^, this is 3 XOR (1 + ring level), so level 2 gives 0 and
            // level 3 gives 7; ring 0 is skipped, the division is integer, and zero elapsed
            // seconds throws ArithmeticException.
            total += 3600 * (3 ^ 1 + this.rings[ringIndex].getLevel()) / game.elapsedSeconds();
        }
        return total;
    }

    public void chooseRing(int ringIndex) {
        // Ring 0 sets result 99, which ends advanceTo.
        if (ringIndex == 0) {
            this.result = 99;
            return;
        }
        // Result becomes a dominant ring's index or -1; a negative argument stops here with that
        // value.
        this.result = findLargestRing();
        if (ringIndex < 0) {
            return;
        }
        // If any ring after the first still has energy, the game is told about the chosen ring and
        // the result stays; otherwise result drops to 0.
        for (int i = 1; i < this.ringCount; i++) {
            if (this.rings[i].getEnergy() > 0) {
                game.notifyCell(this.rings[ringIndex]);
                return;
            }
        }
        this.result = 0;
    }

    /**
     * Shifts every slot one place back and reuses the last one as the newest at index 0.
     */
    public void shiftSlots(int attack, int defence, int attackerId, int defenderId, byte rank) {
        // Takes the oldest slot, shifts the rest toward the end, and refills it as the newest at
        // index 0.
        Move slot = slots[slotCount - 1];
        for (int i = slotCount - 1; i > 0; i--) {
            slots[i] = slots[i - 1];
        }
        slot.setMove(attack, defence, attackerId, defenderId, rank);
        slots[0] = slot;
    }

    public int countActiveSlots() {
        int total = 0;
        for (int index = 0; index < this.slotCount; index++) {
            if (this.slots[index].isSet()) {
                total++;
            }
        }
        return total;
    }

    public void refreshAll() {
        // Penalty and ring stats are rebuilt from scratch on each call, so calling it again does
        // not double-count.
        this.penalty = 0;
        for (int i = 0; i < this.ringCount; i++) {
            this.rings[i].resetStats();
        }
        for (int i = 0; i < this.pieceCount; i++) {
            Tile p = this.pieces[i];
            this.penalty += p.getScore();
            int ownerId = p.getOwnerId();
            if (ownerId >= 0) {
                // Each owned piece gives its owner a count of 1, its score and 3600/stride.
                this.rings[ownerId].addStats(1, p.getScore(), 3600 / p.getStride());
            }
        }
        for (int i = 0; i < this.capacity; i++) {
            Piece piece = this.cells[i];
            // Stops at the first cell that is not started, leaving the cells after it uncounted.
            if (!piece.isStarted()) {
                return;
            }
            this.penalty += piece.getScore();
            int owner = piece.getCellValue();
            if (owner >= 0) {
                this.rings[owner].addHull(piece.getScore());
            }
        }
    }

    public Tile findNearestPiece(int col, int row) {
        Tile p = null;
        // Starting at 9999 means a piece counts only if closer than that; strict < keeps the
        // earliest of equally near pieces, and null is returned when none qualifies.
        int shortest = 9999;
        for (int index = 0; index < this.pieceCount; index++) {
            Tile p2 = this.pieces[index];
            int dist = p2.distanceFrom(col, row);
            if (dist < shortest) {
                shortest = dist;
                p = p2;
            }
        }
        return p;
    }

    private Tile findPieceAt(int col, int row, int from, int to) {
        // Bounds are inclusive; when to is below from, nothing is checked and null is returned.
        for (int index = from; index <= to; index++) {
            Tile p = this.pieces[index];
            if (p.getCol() == col && p.getRow() == row) {
                return p;
            }
        }
        return null;
    }

    public Tile getPieceAt(int col, int row) {
        return this.findPieceAt(col, row, 0, this.pieceCount - 1);
    }

    public int collectCells(Tile p) {
        int num = 0;
        for (int index = 0; index < this.cells.length; index++) {
            Piece piece = this.cells[index];
            if (piece.isStopped()) {
                break;
            }
            // Gathers cells that are not aligned and whose home matches the piece, summing their
            // scores and resetting their timers.
            if (piece.isNotAligned() && p.getCol() == piece.getHomeCol() && p.getRow() == piece.getHomeRow()) {
                num += piece.getScore();
                piece.resetTimer();
                game.notifyPiece(piece);
            }
        }
        // Sorting only when something was collected avoids reordering when no cell changed.
        if (num > 0) {
            this.sortCells();
        }
        return num;
    }

    private Tile addPiece(int radius, int angle, int offset) {
        int base = size / 2;
        // The position is measured from the centre size/2, with the sine subtracted from the row.
        Tile piece = new Tile(this, base + Game.cosineAngle(radius, angle), base - Game.sineAngle(radius, angle), offset);
        pieces[pieceIndex] = piece;
        pieceIndex++;
        return piece;
    }

    private void buildRings(int radius) {
        // Pieces are placed in three bands: ring pieces on a circle, then a middle band from limit
        // up to 3*limit-1, then an inner disc filling up to pieceCount.
        int total = pieceCount / 2;
        int limit = radius / 3;
        int width = 2 * limit - 1;

        // one piece per ring, evenly spread on a circle (angles in thousandths of a radian)
        for (int index = 0; index < ringCount; index++) {
            int distance = radius / 2 + Game.randomInt(18);
            // Angles start at 785 and step FULL_CIRCLE/ringCount; with four rings they are 785,
            // 2355, 3926 and 5497.
            addPiece(distance, Game.FULL_CIRCLE / 8 + index * Game.FULL_CIRCLE / ringCount, 3);
        }
        // a placed piece that lands on an existing one is dropped again
        for (int index = ringCount; index < total; index++) {
            int distance = limit + Game.randomInt(width);
            Tile piece = addPiece(distance, Game.randomInt(Game.FULL_CIRCLE), 15 + Game.randomInt(84));
            // The check covers ringCount to pieceIndex-2, so it skips the ring pieces and the
            // piece just added; a clash drops it and leaves fewer pieces in this band.
            if (findPieceAt(piece.getCol(), piece.getRow(), ringCount, pieceIndex - 2) != null) {
                pieceIndex--;
            }
        }
        // Inner-disc pieces are checked only against others from this loop, which repeats until
        // the array is full.
        int index2 = pieceIndex;
        do {
            Tile piece = addPiece(Game.randomInt(limit), Game.randomInt(Game.FULL_CIRCLE), 3 + Game.randomInt(96));
            if (findPieceAt(piece.getCol(), piece.getRow(), index2, pieceIndex - 2) != null) {
                pieceIndex--;
            }
        } while (pieceIndex < pieceCount);
    }

    /**
     * True when p1 should come after p2: stopped last, then unavailable, then displaced; unmoved
     * before moved unless p1 is not an exact match; moved cells by ascending value.
     */
    private static boolean isLowerPriority(Piece p1, Piece p2) {
        // Testing p2 first means two stopped cells never swap, so stopped cells settle at the end.
        if (p2.isStopped()) {
            return false;
        } else if (p1.isStopped()) {
            return true;
        } else if (!p2.isAvailable()) {
            return false;
        } else if (!p1.isAvailable()) {
            return true;
        } else if (p2.isDisplaced()) {
            return false;
        } else if (p1.isDisplaced()) {
            return true;
        } else if (!p1.isMoved()) {
            if (p1.isExactMatch()) {
                return false;
            }
            return p2.isExactMatch();
        } else if (!p2.isMoved()) {
            return true;
        } else {
            return p1.getValue() > p2.getValue();
        }
    }

    /**
     * Bubble-sorts the cells by priority until a pass makes no swap.
     */
    public void sortCells() {
        // Passes repeat until one makes no swap.
        while (true) {
            boolean sorted = true;
            for (int i = 1; i < capacity; i++) {
                Piece p1 = this.cells[i - 1];
                Piece p2 = this.cells[i];
                if (isLowerPriority(p1, p2)) {
                    this.cells[i - 1] = p2;
                    this.cells[i] = p1;
                    sorted = false;
                }
            }
            if (sorted) {
                return;
            }
        }
    }

    /**
     * True when p1 is farther from the first piece than p2, meaning the two must swap.
     */
    private boolean isOrderedBefore(Tile p1, Tile p2) {
        Tile p0 = this.pieces[0];

        return p0.distanceFrom(p1.getCol(), p1.getRow()) > p0.distanceFrom(p2.getCol(), p2.getRow());
    }

    /**
     * Bubble-sorts the pieces from index ringCount on by ascending distance from the first piece.
     */
    public void sortPieces() {
        Tile p0 = this.pieces[0];

        while (true) {
            boolean sorted = true;
            // Starting at ringCount+1 compares from index ringCount on, so the ring pieces before
            // it keep their places.
            for (int index = this.ringCount + 1; index < pieceCount; index++) {
                Tile p1 = this.pieces[index - 1];
                Tile p2 = this.pieces[index];
                if (this.isOrderedBefore(p1, p2)) {
                    this.pieces[index - 1] = p2;
                    this.pieces[index] = p1;
                    sorted = false;
                }
            }
            if (sorted) {
                return;
            }
        }
    }

    /**
     * Returns the first stopped cell, growing the cell array by ten when there is none.
     */
    public Piece obtainFreeCell() {
        for (int i = 0; i < capacity; i++) {
            if (cells[i].isStopped()) {
                return cells[i];
            }
        }
        // When no cell is stopped the array grows: capacity 20 becomes 30, old cells are copied,
        // and cells[20], the first new one, is returned.
        int oldCapacity = capacity;
        capacity += 10;
        Piece[] grown = new Piece[capacity];
        for (int i = 0; i < oldCapacity; i++) {
            grown[i] = cells[i];
        }
        for (int i = oldCapacity; i < capacity; i++) {
            grown[i] = new Piece(this);
        }
        this.cells = grown;
        // The game gets the new array, since cell references taken from the old one no longer
        // reach the new cells.
        game.notifyPieces(this.cells);
        return this.cells[oldCapacity];
    }

    public Piece spawnCell(Placeable p, int i) {
        Piece piece = this.obtainFreeCell();
        piece.setCol(p.getHomeCol());
        piece.setRow(p.getHomeRow());
        piece.setCell(p.getOwner());
        // The timer is charged to the source: a timer of 4 takes 4 from its score.
        piece.setTimer(i);
        p.addScore(-i);
        piece.setValue(0);
        piece.setTarget(null);
        game.notifyPiece(piece);
        return piece;
    }

    public Piece spawnCellAt(Creature creature, int col, int row, Tile p) {
        Piece piece = this.obtainFreeCell();
        piece.setCol(col);
        piece.setRow(row);
        piece.setCell(creature);
        piece.setTimer(0);
        // Starts with value -99 and timer 0, aimed at the given piece.
        piece.setValue(-99);
        piece.setTarget(p);
        game.notifyPiece(piece);
        return piece;
    }

    public void linkCell(Piece piece, Placeable p, int i) {
        piece.setTarget(p);
        // With timeout 5, i = 7 stores the negation of 12; cells are re-sorted because the value
        // sets their order.
        piece.setNegatedValue(i + timeout);
        sortCells();
        game.notifyPiece(piece);
    }

    public void linkCellPath(Placeable p1, Placeable p2, int i, int j) {
        // The new cell starts at p1's home with timer i and is sent to p2 with j.
        this.linkCell(this.spawnCell(p1, i), p2, j);
    }

    public void setCellValue(Piece cell, int i) {
        cell.relocate(i);
        this.sortCells();
    }

    /**
     * Stops the cells of a ring that owns no piece any more.
     *
     * @return false when the index is negative or the ring still owns a piece
     */
    public boolean removePiece(int ringIndex) {
        if (ringIndex < 0) {
            return false;
        }
        for (int index = 0; index < this.pieceCount; index++) {
            if (this.pieces[index].getOwnerId() == ringIndex) {
                return false;
            }
        }
        // Each match resets that cell's timer and re-sorts the cells, which reorders the array, so
        // the scan restarts until a full pass finds no cell of this ring.
        while (true) {
            boolean done = true;
            for (int index = 0; index < capacity; index++) {
                Piece piece = this.cells[index];
                if (piece.isStopped()) {
                    break;
                }
                if (piece.getCellValue() == ringIndex) {
                    piece.resetTimer();
                    this.sortCells();
                    game.notifyPiece(piece);
                    done = false;
                    break;
                }
            }
            if (done) {
                return true;
            }
        }
    }

    /**
     * Returns the index of the largest ring if it is at least five times as large as every other, else -1.
     */
    public int findLargestRing() {
        // Strict > keeps the first of equally strong rings; with strengths 50, 9 and 10 it returns
        // 0, but raising 10 to 11 gives -1 because 50 < 55.
        int maxIndex = -1;
        int maxSize = -1;
        for (int index = 0; index < ringCount; index++) {
            int size = rings[index].getHull();
            if (size > maxSize) {
                maxSize = size;
                maxIndex = index;
            }
        }
        for (int index = 0; index < ringCount; index++) {
            if (index != maxIndex && maxSize < 5 * rings[index].getHull()) {
                return -1;
            }
        }
        return maxIndex;
    }

    /**
     * Advances the level one step at a time up to the given time.
     *
     * @return true once a result is set
     */
    public boolean advanceTo(int time) {
        // Earlier steps are replayed one at a time: with doneCount 3 and time 6, steps 4 and 5 run
        // first, each ending at once if a result is set.
        for (int step = doneCount + 1; step < time; step++) {
            if (advanceTo(step)) {
                return true;
            }
        }
        // A time at or below doneCount changes nothing and only reports the result.
        if (time > doneCount) {
            active = true;
            for (int i = 0; i < ringCount; i++) {
                Creature ring = rings[i];
                if (ring.isActive()) {
                    ring.update(tick);
                }
            }
            tick++;
            for (int i = 0; i < pieceCount; i++) {
                pieces[i].advance(time);
            }
            for (int i = 0; i < capacity; i++) {
                Piece piece = cells[i];
                if (piece.isStopped()) {
                    break;
                }
                piece.advance(time);
            }
            doneCount = time;
            sortCells();
        }
        // Only a result above zero counts as finished; a result of 0 or -1 does not.
        return result > 0;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns the number of rows.
     *
     * @return 4
     */
    public int getKind() {
        return 4;
    }

    /**
     * Sets the title of a row in the buffer.
     *
     * @param buffer the string buffer.
     * @param i      the row.
     */
    public void appendSymbol(StringBuffer buffer, int i) {
        buffer.setLength(0);
        switch (i) {
            case 0:
                buffer.append(StarStruggle.strings[7]);
                break;
            case 1:
                buffer.append(StarStruggle.strings[6]);
                break;
            case 2:
                buffer.append(StarStruggle.strings[0]);
                break;
            case 3:
                buffer.append(StarStruggle.strings[28]);
                break;
            default: {
                return;
            }
        }
    }

    /**
     * Sets the value of a row in the buffer.
     *
     * @param buffer the string buffer.
     * @param index  the row.
     */
    public void appendDetail(StringBuffer buffer, int index) {
        buffer.setLength(0);
        switch (index) {
            case 0:
                // Level 0 and 1 each show a fixed label; higher levels show strings[2] and
                // level-1, so level 3 shows "2".
                if (this.level < 2) {
                    if (this.level == 0) {
                        buffer.append(StarStruggle.strings[3]);
                        return;
                    }
                    buffer.append(StarStruggle.strings[4]);
                    return;
                }
                buffer.append(StarStruggle.strings[2]);
                buffer.append(this.level - 1);
                return;
            case 1:
                buffer.append(this.ringCount);
                return;
            case 2:
                buffer.append(this.pieceCount);
                return;
            case 3:
                // Rate 33 reads "0.33", but rate 5 reads "0.5".
                buffer.append("0.");
                buffer.append(this.rate);
                return;
            default:
                return;
        }
    }

    public int getColumn() {
        // Levels above 1 give colour 0, level 1 gives 3, and 0 or below gives 1.
        if (level > 1) {
            return 0;
        }
        if (level == 1) {
            return 3;
        }
        return 1;
    }
}
