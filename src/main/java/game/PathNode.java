/*
 * Search node for PathFinder's A* search: holds a map cell, the step cost from the start and a
 * parent link. Distances use ten times the Manhattan distance to the target of the stage's shared
 * PathFinder. pushPath appends each ancestor to that finder's path.
 */
package game;

public final class PathNode {
	          int x, y;
              PathNode parent;	
              int cost; 
              private final PathFinder owner;
				
			public PathNode(final PathFinder owner, final int x, final int y) {
			 this.owner = owner;
			 this.x = x; this.y = y;
			 owner.origin = GameScreen.getStage().pathFinder;
			}
			
			final int priorityWith(final int cost) {
			    // Example: a node at (2,3) with target (5,1) and cost 20 scores 10*(3+2)+20 = 70.
			    return 10*(Math.abs(x - owner.origin.targetX) + 
			    			     Math.abs(y - owner.origin.targetY)) + cost; 
			}
			
			final int heuristic(){
			 return 10*(Math.abs(x - owner.origin.targetX) + Math.abs(y - owner.origin.targetY));
			}
			
			final void setParent(final int parentX, final int parentY) {
			 this.parent = owner.origin.getNodes()[parentX][parentY];
			}
			
			
			final void setCost(final int cost) {
	    		 this.cost = cost;
                 heuristic();
                 priorityWith(cost);
			}
			
			
			final void pushPath() {
		      if (parent == null) return;
		      owner.origin.getPath().addElement(parent);
		      parent.pushPath();
			}
			

	}
