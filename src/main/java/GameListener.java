/**
 * Receives what Game's notify methods forward: ticks, single or batched piece changes, moves and
 * cell changes.
 */
public interface GameListener
{
  public void onTick (Game game);
  public void onPieceChanged (Game game, Piece piece);
  public void onPiecesChanged (Game game, Piece[] issued);
  public void onMove (Game game, Tile tile, int attackerId, int defenderId, int attack, int defence);
  public void onCellChanged (Game game, Creature cell);
} // interface GameListener
