/*
 * Parses a rule string made of bracketed conditions joined by '&' or '|', and evaluates it against
 * the current stage. The constructor runs parseAll: parseParts splits the text into parts and ops,
 * then parseRules turns each part into an Entry for a unit at a tile, a group destroyed or a turn
 * reached. evaluate tests every Entry and folds the results with combine; evaluateFor checks only
 * position entries against one unit. The checks read the stage's pendingUnits, its layers[2] unit
 * grid, selectedUnit and turn, and write selectedUnit back into that grid.
 */
package game;

import java.util.Vector;

public final class RuleSet
{
   public RuleSet(String rule)
   {
      parseAll(rule);
   }
   
   /**
    * Builds one result per entry: kind 0 checks position, kind 1 checks destruction, kind 2 is
    * true once the stage turn reaches r.turn, and any other kind is false.
    */
   protected final boolean evaluate()
   {
      int i;
      boolean[] results = new boolean[ i = rules.size() ];
      for(int index = 0; index < i; ++index) {
         Entry r = (Entry)rules.elementAt(index);
         switch(r.kind) {
            case 0:
               results[ index ] = checkPosition(r);
               break;
            case 1:
               results[ index ] = checkDestroyed(r);
               break;
            case 2:
               if(GameScreen.getStage().turn >= r.turn)
                  results[ index ] =  true;
               else
                  results[ index ] =  false;
               break;
            default:
               results[ index ] = false;
               break;
         }
      }
      
      return combine(results, ops);
   }
   
   /**
    * True as soon as any position entry matches u through matchesEntry. Destroy and turn entries
    * and ops are not read, so position entries act as an OR.
    */
   protected final boolean evaluateFor(BattleUnit u)
   {
      Entry r;
      int i = rules.size();

      for(int index = 0; index < i; ++index) {
         r = (Entry)rules.elementAt(index);
         switch(r.kind) {
            case 0:
               boolean result = matchesEntry(r, u);
               if(result) return true;
               break;
         }
      }
      
      return false;
   }
   
   /**
    * There is no precedence; the fold runs left to right. For values T,F,F with ops '&','|': T&F =
    * F, then F|F = F. A '|' returns early once the result is true. Operators with no result after
    * them are not read. arr must hold at least one element.
    */
   private static boolean combine(boolean[] arr, char[] op)
   {
      boolean rv = arr[0];

      // An operator other than '|' or '&' leaves rv as it was and skips its operand.
      for(int i = 0; i < op.length && i + 1 < arr.length; ++i) {
         if(op[i] == '|') {
            if(rv) return rv;
            else   rv = rv || arr[i + 1];
         } else if(op[i] == '&') {
            rv = rv && arr[i + 1];
         }
      }
      return rv;
   }

   private static boolean matches(BattleUnit u, int tx, int ty) {
      if(u.tileX == tx && u.tileY == ty) return true;
      else                            return false;
   }
   
   /**
    * The rule holds when no unit of the target group is still alive. type >= 0 is one unit type,
    * -1 is player units, and anything else (-1000 for "E") is computer units. A
    * pending unit of the group makes the rule false.
    */
   private final static boolean checkDestroyed(Entry r)
   {
      Vector o = GameScreen.getStage().pendingUnits;

      for(int i = o.size() - 1; i >= 0; --i) {
         BattleUnit u = (BattleUnit)o.elementAt(i);
         
         if(r.type >= 0) {
            if(u.type == r.type) return false;
         } else if(r.type == -1) {
            if(!u.isComputerUnit()) return false;
         } else {
            if(u.isComputerUnit()) return false;
         }
      }

      // layers[2] is indexed [x][y]. selectedUnit is written into its tile before the scan so it
      // is counted, and the write stays in the grid afterwards.
      Object[][] array = GameScreen.getStage().layers[2];

      if(GameScreen.getStage().selectedUnit != null) {
         int sx = GameScreen.getStage().selectedUnit.tileX;
         int sy = GameScreen.getStage().selectedUnit.tileY;
         
         array[sx][sy] = GameScreen.getStage().selectedUnit;
      }

      // For a single type, the scan runs from the highest x and y down, and the first unit of that
      // type decides the result by its dead flag. A type with no unit on the grid counts as
      // destroyed.
      if(r.type >= 0) {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(u.type == r.type) {
                  if(u.dead) return true;
                  else       return false;
               } else
                  continue;
            }
         }
         return true;
      } else if(r.type == -1) {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(!u.isComputerUnit()) {
                  if(!u.dead) return false;
                  else
                     continue;
               } else
                  continue;
            }
         }
         return true;
      } else {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(u.isComputerUnit()) {
                  if(!u.dead) return false;
                  else
                     continue;
               } else
                  continue;
            }
         }
         return true;
      }
   }
   
   /**
    * For a single type, any pending unit of that type makes the rule true wherever it is.
    * Otherwise the first unit of that type in the grid scan decides by its tile. For a group,
    * every unit of the group must stand on (r.x, r.y), so two such units on different tiles give
    * false; an empty group gives true.
    */
   private final boolean checkPosition(Entry r)
   {
      if(r.type >= 0) {
         Vector o = GameScreen.getStage().pendingUnits;

         for(int i = o.size() - 1; i >= 0; --i) {
            BattleUnit u = (BattleUnit)o.elementAt(i);

            if(u.type == r.type) return true;
         }
      }

      Object[][] array = GameScreen.getStage().layers[2];

      if(GameScreen.getStage().selectedUnit != null) {
         int sx = GameScreen.getStage().selectedUnit.tileX;
         int sy = GameScreen.getStage().selectedUnit.tileY;
         
         array[sx][sy] = GameScreen.getStage().selectedUnit;
      }
      
      if(r.type >= 0) {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(u.type == r.type) return matches(u, r.x, r.y);
            }
         }
         return false;
      } else if(r.type == -1) {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(!u.isComputerUnit()) {
                  boolean m = matches(u, r.x, r.y);
                  if(!m) return false;
               } else
                  continue;
            }
         }
         return true;
      } else {
         for(int x = array.length - 1; x >= 0; --x) {
            for(int j = array[x].length - 1; j >= 0; --j) {
               BattleUnit u = (BattleUnit)array[x][j];
               if(u == null) continue;
               
               if(u.isComputerUnit()) {
                  boolean m = matches(u, r.x, r.y);
                  if(!m) return false;
               } else
                  continue;
            }
         }
         return true;
      }
   }
   
   /**
    * Checks that u belongs to the entry's type or group, then that it stands on the entry's tile.
    */
   private final boolean matchesEntry(Entry e, BattleUnit u)
   {
      if(e.type >= 0) {
         if(u.type == e.type)
            return matches(u, e.x, e.y);
         else
            return false;
      } else if(e.type == -1) {
         if(!u.isComputerUnit())
            return matches(u, e.x, e.y);
         else
            return false;
      } else {
         if(u.isComputerUnit())
            return matches(u, e.x, e.y);
         else
            return false;
      }
   }

   /**
    * Fields an entry kind does not set keep Integer.MAX_VALUE. A kind other than 0, 1 or 2 only
    * sets kind.
    */
   private static final class Entry
   {
      int kind;
      int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE;
      int type = Integer.MAX_VALUE;
      int turn = Integer.MAX_VALUE;

      Entry(int k, int[] args) {
         kind = k;
         switch(k) {
            case 0: //UNIT
               type = args[0];
               x = args[1];
               y = args[2];
               break;
            case 1: // DESTROY
               type = args[0];
               break;
            case 2: //ENDTURN
               turn = args[0];
         }
      }
   }
   
   /**
    * Each '[...]' becomes a part, and the character right after its ']' becomes an operator. For
    * example, "[M(3)<4,5>]&[U{10}]" gives parts "M(3)<4,5>" and "U{10}" with ops ['&'], because
    * nothing follows the last ']'.
    */
   private void parseParts(String source)
   {
      Vector tok = new Vector(), opTok = new Vector();
      
      for(int i = 0, start, end; i < source.length(); i = end + 1) {
         start = source.indexOf('[', i) + 1;
         end = source.indexOf(']', i);
         if(start == -1 || end == -1) break;
         // Moves end to the first ']' after the opening '['.
         for(; end < start; end = source.indexOf(']', end+1));

         // The character after ']' is stored as an operator whatever it is.
         if(end + 1 < source.length()) {
            opTok.addElement(String.valueOf(source.charAt(end + 1)));
         }

         tok.addElement(source.substring(start, end));
      }
      
      parts = new String[tok.size()];
      ops = new char[opTok.size()];

      int size = tok.size();
      for(int i = 0; i < size; i++) {
         parts[i] = (String)tok.elementAt(i);

         // ops normally holds one fewer element than parts, so the last part gets none.
         if(i < opTok.size()) {
            ops[i] = ((String)opTok.elementAt(i)).charAt(0);
         }
      }
   }

   /**
    * Builds at most one Entry per part, from the first 'D', 'M' or 'U' found. A part with none of
    * these adds no entry, which moves later results out of line with ops. A type id that is not
    * "O", "E" or an integer throws NumberFormatException.
    */
   private void parseRules(String source)
   {
      int typeId;

      if(rules == null) rules = new Vector();

      for(int i = 0; i < source.length(); i++) {
         char s = source.charAt(i);
         if(s == 'D') {
            String uSig = between(source, '(', ')');
             
            // "O" maps to -1 (player), "E" maps to -1000 (computer), and any other text must
            // be an integer type id.
            if(uSig.equals("O")) {
               typeId = -1;
            } else if(uSig.equals("E")) {
               typeId = -1000;
            } else {
               typeId = Integer.parseInt(uSig);
            }
             
            int[] args = new int[] {typeId};

            rules.addElement(new Entry(1, args));

            break;
         } else if(s == 'M') {
            String uSig = between(source, '(', ')');
            
            if(uSig.equals("O")) {
               typeId = -1;
            } else if(uSig.equals("E")) {
               typeId = -1000;
            } else {
               typeId = Integer.parseInt(uSig);
            }
            
            // Coordinates are "x,y" inside angle brackets; for example, "<4,5>" gives x=4 and y=5.
            String coords = between(source, '<', '>');

            int c = coords.indexOf(',');
            int x = Integer.parseInt(coords.substring(0, c));
            int y = Integer.parseInt(coords.substring(c + 1, coords.length()));

            int[] args = new int[] {typeId, x, y};

            rules.addElement(new Entry(0, args));
            
            break;
         } else if(s == 'U') {
            String turn = between(source, '{', '}');

            int turnNo = Integer.parseInt(turn);

            int[] args = new int[] {turnNo};

            rules.addElement(new Entry(2, args));
            
            break;
         }
      }
   }
   
   private void parseAll(String r)
   {
      parseParts(r);
      for(int i = 0; i < parts.length; i++) {
         parseRules(parts[i]);
      }
   }
   
   /**
    * Returns the text between the first start character and the first end character after it. For
    * example, between("M(12)<3,4>", '(', ')') returns "12".
    */
   private static String between(String source, char start, char end)
   {
      int s = source.indexOf(start);
      int e;
      
      for(e = source.indexOf(end); e < s; e = source.indexOf(end, e+1));
      
      return source.substring(s +1, e);
   }

   /**
    * parts holds the raw bracket texts, ops the operators between them, and rules the parsed
    * entries in order.
    */
   String[] parts;
   char[] ops;
   Vector rules;
}
