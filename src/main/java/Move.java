/**
 * A Move records a battle at a star of a Level: the attack and the defence,
 * the two rings' ids and the star's rank.
 */

public class Move implements Notation
{
  public static Game game = null;		// static access to Game
  
  int attack;
  int defence;
  byte attackerId;		// Creature cell id
  byte defenderId;		// Creature cell id
  byte rank;
  
  public Move (Game game)
  {
    Move.game = game;
    attack = -1;
  }
  
  /**
   * attack is -1 from the constructor, so isSet stays false until setMove stores a
   * non-negative attack; isAvailable also rejects an attack of 0.
   */
  public boolean isSet() {return (attack >= 0);}
  
  public void setMove (int attack, int defence, int attackerId, int defenderId, byte rank)
  {
    this.attack = attack;
    this.defence = defence;
    // Both cell ids are narrowed to byte; appendDetail treats a negative defenderId as having no
    // defender and shows '#' for it.
    this.attackerId = (byte)attackerId;
    this.defenderId = (byte)defenderId;
    this.rank = rank;
  }
  
  /**
   * Alternately shrinks defence by half of attack and attack by the new defence. A negative
   * result means the attacker won. Example: (10, 30) gives defence 25, then attack -15, so 25 is
   * returned. (40, 15) gives defence -5 and returns -40.
   */
  public static int fight (int attack, int defence)
  {
	while (true)
	{
	  defence -= attack / 2;
	  if (defence <= 0)
	    return -attack;
	  
	  attack -= defence;
	  if (attack < 0 && Level.guard == 0)
	    return defence;
	}
  }
	
  public int getOutcome() {return fight (attack, defence);}
  
  public boolean isAvailable() {return (attack > 0);}
  public int getKind() {return Game.KIND_FOUR;}
  
  public void appendSymbol (StringBuffer buffer, int column)
  {
    buffer.setLength (0);
	  
    switch (column)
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
	
  public void appendDetail (StringBuffer buffer, int column)
  {
    buffer.setLength (0);
	
	Level board = game.getSelectedItem();
	char fromCharacter = board.getRing(attackerId).getInitial();
	char toCharacter = '#';
	if (defenderId >= 0)
	  toCharacter = board.getRing(defenderId).getInitial();
	
	int outcome = getOutcome();
	
	switch (column)
	{
	  case Game.KIND_ZERO:		// star rank
	    // Example: initials B and C with rank 0 give "B>C1", so the rank is shown
	    // one-based.
	    buffer.append (fromCharacter).append (">").append (toCharacter).append (rank + 1);
		break;
				
	  case Game.KIND_ONE:		// "A"
	    game.appendTime (buffer, attack);
		break;
				
	  case Game.KIND_TWO:		// "D"
	    game.appendTime (buffer, defence);
		break;
				
	  case Game.KIND_THREE:		// "R"
	    // A non-negative outcome is shown after the defender's initial. A negative one is shown
	    // negated after the attacker's initial, so -40 from fight appears as 40.
	    if (outcome >= 0)
		{
		  buffer.append (toCharacter).append (":");
		  
		  if (Level.guard == 0)
		  {
		    game.appendTime (buffer, outcome);
		    return;
		  }
		}
		
	    buffer.append (fromCharacter).append (":");
	    outcome = -outcome;
	    game.appendTime (buffer, outcome);
	    break;
	    
	  default:
	    return;
	}
  }
	
  public int getColumn() {return attackerId;}
  
} // class Move
