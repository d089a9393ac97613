package game;

import java.util.Vector;

/**
 * Finds moves for the unit on a start tile, either as a single step or as a full A* path of [x, y]
 * rows.
 */
public final class PathFinder {

	// unit standing on the start unit
	private BattleUnit unit;
	
	public int moveMode;
	
	protected int  startX, startY, targetX, targetY;  
	private Vector openList, closedList, path;
	
	
	private int[][] pathArray;

	// search nodes by map position
	private PathNode[][] nodes;
	PathFinder origin;
	
	/**
	 * Returns null when the target tile is blocked or no step or path exists. Modes 3, 4 and 5
	 * return a 2x2 array whose row 1 holds the step and row 0 is left at zero. Every other mode
	 * runs the A* search.
	 */
	protected final int[][] findMove(int mode, int startX, int startY, int moveToX, int moveToY) {		
		unit = GameScreen.getStage().getUnitAt(startX, startY);
		
		if (GameScreen.getStage().isBlocked(moveToX, moveToY))
			return null;
		
		moveMode = mode;
		// modes 3, 4 and 5 only take a single step toward the target
		if (mode == 3)
		{
			// Mode 3 steps vertically when already in the target column, otherwise horizontally.
			int moveX = startX, moveY = startY;
			if (moveToX == startX)
				moveY +=  (moveToY > startY ? 1 : -1) *  1;
			else
				moveX +=  (moveToX > startX ? 1 : -1) *  1; 

			if (!isPassable(moveX, moveY))
				return null;
			
			int[][] newMove = new int [2][2];
			newMove[1][0] = moveX;
			newMove[1][1] = moveY;
			return newMove;
		}
		else if (mode == 4)
		{
			// Mode 4 steps horizontally when already in the target row, otherwise vertically.
			int moveX = startX, moveY = startY;
			if (moveToY == startY)
				moveX +=  (moveToX > startX ? 1 : -1) *  1;
			else
				moveY +=  (moveToY > startY ? 1 : -1) *  1; 

			if (!isPassable(moveX, moveY))
				return null;
			
			int[][] newMove = new int [2][2];
			newMove[1][0] = moveX;
			newMove[1][1] = moveY;
			return newMove;
		}
		else if (mode == 5)
		{
			// Mode 5 tries horizontal first and falls back to a vertical step, which fails when
			// the target shares the start row.
			int moveX = startX, moveY = startY;
			if (moveToX == startX)
				moveY +=  (moveToY > startY ? 1 : -1) *  1;
			else
			{
				moveX +=  (moveToX > startX ? 1 : -1) *  1; 
				if (!isPassable(moveX, moveY))
				{
					//blocked horizontally, step vertically instead
					if (moveToY == startY)
						return null;
					
					moveX = startX;
					moveY +=  (moveToY > startY ? 1 : -1) *  1; 
				}
			}

			if (!isPassable(moveX, moveY))
				return null;
			
			int[][] newMove = new int [2][2];
			newMove[1][0] = moveX;
			newMove[1][1] = moveY;
			return newMove;
		}
		
		   return search(startX, startY, moveToX, moveToY);

	}

	final PathNode[][] getNodes() {
		return nodes;
	}

	final Vector getPath() {
		return path;
	}

    /**
	 * A* search for a path.
	 *
	 * @param  startX start x coordinate
	 * @param  startY start y coordinate
	 * @param  targetX target x coordinate
	 * @param  targetY target y coordinate

	 * @return path as an integer array or null as failure.
	 */
	private int[][] search(final int startX, final int startY, final int targetX, final int targetY) {
		
		// The node grid is rebuilt for every search so nodes from an earlier search never leak in.
		// The targets are stored before any PathNode is created, because priorities read them.
		nodes = new PathNode[GameScreen.getStage().mapCols][GameScreen.getStage().mapRows];
		this.startX = startX; this.startY = startY;
		this.targetX = targetX; this.targetY = targetY;
		path = new Vector();
		openList = new Vector(); closedList = new Vector();
		PathNode start = new PathNode(this,startX, startY);
		nodes[startX][startY] = start;
		openList.addElement(start);
		expand(startX, startY);
		// If the path wasn't found, find the closest to the target location
		if (path.size() <= 1) {
			int minDist = Integer.MAX_VALUE;
			PathNode best = null;
			for (int i = 0; i < closedList.size(); i++) {
				  int dist;
				  if ((dist=((PathNode)closedList.elementAt(i)).heuristic()) < minDist) {
					  minDist = dist;
					  best = (PathNode)closedList.elementAt(i);
				  }
			}
			if (best != null) {
				path.addElement(best);
				best.pushPath();
			}
		}
		// A path holding only the start node is no move at all.
		if (path.size() <= 1) 
			return null;
		// The path vector runs target-first, so it is read backwards to give start-first rows. For
		// example, path [target, mid, start] gives rows start, mid, target.
		pathArray = new int[path.size()][2];
		int step = 0;
		for (int i = path.size()-1; i >= 0; i--) {
		    final PathNode next = (PathNode)path.elementAt(i);
		    pathArray[step][0] = next.x;
		    pathArray[step++][1] = next.y;
		}
		return pathArray;
	}

	
	/**
	 * Recursive A* search.
	 *
	 * @param  nodeX x of the node to expand
	 * @param  nodeY y of the node to expand
	 */
	private void expand(final int nodeX, final int nodeY) {
		
		for (int i = 0; i < openList.size(); i++) {
			      final PathNode p = (PathNode)openList.elementAt(i);
			      if (p.x == nodeX  && p.y == nodeY) {
				        closedList.addElement(p);
						    openList.removeElementAt(i);
						break;
			      }
		}
		// movement type 0 uses orthogonal neighbors only, type 1 diagonal ones as well
		if (GameData.unitStats[unit.type][5] == 0)
		{
		          relax(nodeX, nodeY, 0);
				  relax(nodeX, nodeY, 1);
				  relax(nodeX, nodeY, 2);
				  relax(nodeX, nodeY, 3);
		}
		else if (GameData.unitStats[unit.type][5] == 1)
		{
		          relax(nodeX, nodeY, 0);
				  relax(nodeX, nodeY, 1);
				  relax(nodeX, nodeY, 2);
				  relax(nodeX, nodeY, 3);
		          relax(nodeX, nodeY, 4);
		          relax(nodeX, nodeY, 5);
		          relax(nodeX, nodeY, 6);
		          relax(nodeX, nodeY, 7);
		}
		
		  int min = Integer.MAX_VALUE;
		  int index = -1;
		  for (int i = 0; i < openList.size(); i++) {
			      final PathNode child = (PathNode)openList.elementAt(i);
			      if (child.x == targetX && child.y == targetY) {
				        path.addElement(child);
				 	    child.pushPath();
						return;
			      }
    				int p = child.priorityWith(child.cost);
			    if (p < min) {
				        min = p;
						index = i;
			    }
		  }
		  // An index of -1 happens only when the open list is empty, so the search ends with
		  // whatever the path holds.
		  if (index == -1) return; 
		  if (openList.size() == 0) { path = null; return; }
		  final PathNode cheapest = (PathNode)openList.elementAt(index);
		  expand(cheapest.x, cheapest.y);
	}

	/**
	 * Updates a tile to a point to its reachable neighbors.
	 *
	 * @param  nodeX		x of the node being expanded
	 * @param  nodeY		y of the node being expanded
	 * @param  direction	neighbor direction enumeration
	 */
	private void relax(final int nodeX, final int nodeY, final int direction) {
		
		int dx = 0, dy = 0; // Translation to the neighbor
		int cost = 0;       // Direct cost to the neighbor
		switch(direction) {
		      case   0: dy = -1; cost = 10; break;
		      case   1: dy =  1; cost = 10; break;
		      case   2: dx = -1; cost = 10; break;
		      case   3: dx =  1; cost = 10; break;
		      case   4: dy = -1; dx = -1; cost = 14; break;
		      case   5: dy = -1; dx =  1; cost = 14; break;
		      case   6: dy =  1; dx = -1; cost = 14; break;
		      case   7: dy =  1; dx =  1; cost = 14; break;
		}
		
		if (!isPassable(nodeX+dx, nodeY+dy))
		  return;
		
		PathNode neighbor = nodes[nodeX+dx][nodeY+dy];
		// A neighbor seen for the first time takes the current node as parent and joins the open
		// list. A known neighbor is only reparented when the new cost is lower.
		if (neighbor == null) {
	        neighbor = new PathNode(this,nodeX+dx, nodeY+dy);
		    neighbor.setParent(nodeX, nodeY);
		    neighbor.setCost(nodes[nodeX][nodeY].cost + cost);
		    nodes[nodeX+dx][nodeY+dy] = neighbor;
			openList.addElement(neighbor);
			return;
		}
		if (nodes[nodeX][nodeY].cost+cost < neighbor.cost) {
		      neighbor.setParent(nodeX, nodeY);
		      neighbor.setCost(nodes[nodeX][nodeY].cost+cost);
		}
	}
	
	
	
	/**
	 * Tells if the path can go through the point.
	 *
	 * @param  x x coordinate.
	 * @param  y y coordinate.
	 * @return true when the point is accessible; otherwise false
	 */
	private boolean isPassable(final int x, final int y) {
		//handle potential out of bounds
		try
		{
			 //check unit collision
			 BattleUnit behind;
			 // A unit on the tile blocks in modes 1, 2, 5 and 6. Mode 0 ignores units, and the
			 // target tile is never blocked by its own occupant.
			 if ((behind = (BattleUnit)GameScreen.getStage().layers[2][x][y]) != null &&
				!(x == targetX && y == targetY) && moveMode != 0)
			 {
				 if (moveMode == 1)
					 return false;
				 else if (moveMode == 2)
					 return false;
				 else if (moveMode == 6)
					 return false;
				 else if (moveMode == 5)
					 return false;
			 }	 
			 //check building collision
			 Decoration d;
			 if ((d = (Decoration)GameScreen.getStage().layers[1][x][y]) != null)
			 {
				 // Decoration type 22 is passable regardless of mode or terrain.
				 if (d.kind == 22)
					 return true;
				 if (moveMode == 6)
				 {
					 // Mode 6 is blocked only when both column 4 and column 2 of the tier stats
					 // are -1. Other modes are blocked by column 4 alone.
					 if (GameData.tierStats[d.kind][4] == -1 && 
						 GameData.tierStats[d.kind][2] == -1)
						 return false;
				 }
				 else 
				 {
				    if (GameData.tierStats[d.kind][4] == -1)
				        return false;
				    else if (GameData.tierStats[d.kind][4] == 0 &&
							 moveMode != 0 &&
							 moveMode != 1 &&
							 moveMode == 2)
						return false;
				 }
			 }
			 
			 
			 //check terrain collision
			 MoveState unstable;
			 // An empty terrain cell is passable. Otherwise the tile is passable exactly when
			 // blocksFor returns true for the unit's movement type.
			 if (GameScreen.getStage().layers[0][x][y] == null ||
			     (unstable = (MoveState)GameScreen.getStage().layers[0][x][y]).allows(GameData.unitStats[unit.type][5]))
				return true;
				
			 else
				return false;
		}
		catch (Exception outOfBounds)
		{
			return false;
		}
	}
	
	
}
