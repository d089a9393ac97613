package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs scripted unit movements. Each queued script moves one unit, or two
 * units at the same time, from one tile to another.
 */
public final class UnitSpawner
{	
	/** The units that the scripts move around */
	private BattleUnit[]	units		= new BattleUnit[5];
	
	/**
	 * One or two scripts run together for the current queue entry; index 1 exists only when the
	 * entry has more than 10 values.
	 */
	private MoveScript[]	scripts;
	private int				scriptIndex;
	/**
	 * Queue of int[] scripts, filled by loadLevel and consumed in order by startNextScript.
	 */
	private Vector			pending;
	
	/**
	 * Spawner state: 1 starts the next script, 2 runs the current scripts, 3 means the queue is
	 * used up.
	 */
	private int				state;
	
	
	/**
	 * Create a new unit on the board with the given parameters
	 * @param type		Unit type ID
	 * @param tx		Tile x
	 * @param ty		Tile y
	 * @param motion
	 * @return the new, invisible unit
	 */
	private static BattleUnit createUnit( int type, int tx, int ty, int motion )
	{
		// Load the resources of this unit type if they are not loaded yet
		if ( !GameScreen.getStage().loadedFlags[type])
		{
			System.out.println("Loading resource during createUnit()");
			LevelEngine.markUnit(type);
		}
		
		BattleUnit unit = new BattleUnit();
		unit.type = type;
		unit.setTile(tx, ty);
		unit.setMotion(motion);
		unit.showHpBar = false;
		return unit;
	}
	
	
	/**
	 * Pull out the next queued script and set it up
	 * 
	 * @return false once all queued scripts have been started
	 */
	private boolean startNextScript()
	{
		// No more scripts in the queue, or none were ever queued
		if ( pending == null || scriptIndex >= pending.size() )
			return false;
		
		
		// A script longer than 10 entries moves a second unit
		
		final int[] script = (int[])pending.elementAt(scriptIndex);
		// Values 0 to 9 describe the first unit and values 10 to 19 the second, so length 20 means
		// two units move together.
		if ( script.length > 10 )
		{
			scripts = new MoveScript[2];
		}
		else
			scripts = new MoveScript[1];
			
			
		scripts[0] = new MoveScript()
		{
			int 		state;
			BattleUnit	unit;
			int 		startX, startY;
			int 		targetX, targetY;
			int 		curX, curY;
			int 		dir;
			int 		speed;

			{
				// Script layout: state, unit type, start tile x and y, target tile x and y,
				// direction, motion, speed, unused.
				state = script[0];
				// A unit type that matches no unit gives null here, and the setMotion call below
				// then throws.
				unit = findUnit( script[1] );
				// Tile to pixel centre with 16 pixel tiles, so tile 5 gives 5 * 16 + 8 = 88.
				startX = script[2] * 16 + 8;
				startY = script[3] * 16 + 8;
				targetX = script[4] * 16 + 8;
				targetY = script[5] * 16 + 8;
				curX = startX;
				curY = startY;
				dir = script[6];
				unit.setMotion(script[7]);
				speed = script[8];
				done = false;
				
				// A speed of zero or -1 in the script falls back to 4 pixels per step.
				if ( speed <= 0 )
					speed = 4;
			}

			/**
			 * Run one step of this script.
			 * 
			 * @return true once the script is finished
			 */
			protected final boolean advance()
			{
				if ( state == 0 )
				{
					if ( this.stepLine(unit) )
					{
						unit.setMotionByDirection( 0 );
						return true;
					}
				}
				else if ( state == 1 )
				{
					if ( waitFrames(unit) )
					{
						unit.setMotionByDirection( 0 );
						return true;
					}
				}
				else if ( state == 2 )
				{
					occupyTile(targetX, targetY);
					// State 100 makes sure the card is activated only once; the script then waits
					// until the stage has nothing active.
					state = 100;
				}
				else if ( state == 100 )
				{
					if ( !GameScreen.getStage().hasActive() )
						return true;
				}
				else if ( state == 3 )
				{
					return this.stepDiagonal(unit);
				}

				return false;
			}

			
			private final boolean stepLine( final BattleUnit unit )
			{
				int speedVal = speed;
			
				// Direction 0 moves up, 1 down, 2 left and 3 right. The target counts as reached
				// once the position meets or passes it, so a speed that does not divide the
				// distance stops past the target.
				switch (dir)	// Which way is this unit moving?
				{
					
					case 0:
					{
						if ( curY <= targetY )
							return true;

						curY -= speedVal;
						break;
					}

					case 1:
					{
						if ( curY >= targetY )
							return true;

						curY += speedVal;
						break;
					}

					case 2:
					{
						if ( curX <= targetX )
							return true;

						curX -= speedVal;
						break;
					}

					case 3:
					{
						if ( curX >= targetX )
							return true;

						curX += speedVal;
						break;
					}

					// Any other direction never reports arrival, so the unit keeps animating in
					// place.
					default:
						break;
				}

				syncPixel(unit);
				unit.advanceFrame(true);
				return false;
			}
		
			

			private final boolean stepDiagonal( final BattleUnit unit )
			{
				// The unit moves 12 pixels right and 12 up each step until it passes one and a
				// half view widths right of the camera or goes above the camera top.
				if ( curX <= GameScreen.getStage().cameraX + 
								GameScreen.getStage().viewWidth + 
								( GameScreen.getStage().viewWidth >> 1 ) &&
							curY >= GameScreen.getStage().cameraY )
				{
					curX += 12;
					curY -= 12;
					syncPixel(unit);
					unit.advanceFrame(false);
					return false;
				}

				return true;	
			}

		

			/**
			 * Advance the unit's animation
			 * 
			 * @param unit
			 * @return the result of advancing the unit's animation
			 */
			private static boolean waitFrames(BattleUnit unit)
			{
				if ( unit.advanceFrame(false) )
					return true;

				return false;
			}

			
			/**
			 * Activate the card lying on the card layer at the given point
			 * 
			 * @param x		Actual xpixel position
			 * @param y		Actual ypixel position
			 */
			private static void occupyTile(int x, int y)
			{
				// Integer division turns the pixel centre back into its tile, so 88 / 16 gives 5.
				int tileX = x / 16;
				int tileY = y / 16;
				Decoration card = (Decoration)GameScreen.getStage().layers[1][tileX][tileY];
				
				if ( card != null ) 
				{
					card.onStepOn(tileX, tileY);
				}
			}
			
			
			private final BattleUnit findUnit( int type )
			{
				if ( getUnits(UnitSpawner.this) == null )
					return null;
				
				for (int k = 0; k < getUnits(UnitSpawner.this).length; k++)
				{
					if ( getUnits(UnitSpawner.this)[k].type == type )
						return getUnits(UnitSpawner.this)[k];
				}

				return null;
			}

			
			private final void syncPixel( final BattleUnit unit )
			{
				unit.pixelX = curX;
				unit.pixelY = curY;
			}
		};			

		
		// The second half of a long script moves a second unit
		if (script.length > 10)
		{
			// The second unit's values are copied out because the anonymous script below reads its
			// own array from index 0.
			final int[] tail = new int[10];
			System.arraycopy(script, 10, tail, 0, tail.length);
			
			scripts[1] = new MoveScript()
			{
				int 		state;
				BattleUnit	unit;
				int 		startX, startY;
				int 		targetX, targetY;
				int 		curX, curY;
				int 		dir;
				int 		speed;

				{
					// Same layout and handling as the first script.
					state = tail[0];
					unit = findUnit(tail[1]);
					startX = tail[2] * 16 + 8;
					startY = tail[3] * 16 + 8;
					targetX = tail[4] * 16 + 8;
					targetY = tail[5] * 16 + 8;
					curX = startX;
					curY = startY;
					dir = tail[6];
					unit.setMotion(tail[7]);
					speed = tail[8];
					done = false;

					if (speed <= 0)
						speed = 4;
				}

				protected final boolean advance()
				{
					if (state == 0)
					{
						if ( this.stepLine(unit) )
						{
							unit.setMotionByDirection(0);
							return true;
						}
					}
					else if (state == 1)
					{
						if ( waitFrames(unit) )
						{
							unit.setMotionByDirection(0);
							return true;
						}
					}
					else if (state == 2)
					{
						occupyTile(targetX, targetY);
						state = 100;
					}
					else if (state == 100)
					{
						if ( !GameScreen.getStage().hasActive() )
							return true;
					}
					else if (state == 3)
					{
						return this.stepDiagonal(unit);
					}

					return false;
				}
			
				
				private final boolean stepLine(final BattleUnit unit)
				{
					int speedVal = speed;
					
					switch (dir)
					{
						case 0:
						{
							if ( curY <= targetY )
								return true;
	
							curY -= speedVal;
							break;
						}
	
						case 1:
						{
							if ( curY >= targetY )
								return true;
	
							curY += speedVal;
							break;
						}
	
						case 2:
						{
							if ( curX <= targetX )
								return true;
	
							curX -= speedVal;
							break;
						}
	
						case 3:
						{
							if ( curX >= targetX )
								return true;
	
							curX += speedVal;
							break;
						}
	
						default:
							break;
					}
	
					syncPixel(unit);
					unit.advanceFrame(true);
					return false;
				}

				
				private final boolean stepDiagonal(final BattleUnit unit)
				{
					if ( curX <= GameScreen.getStage().cameraX +
								GameScreen.getStage().viewWidth +
								( GameScreen.getStage().viewWidth >> 1 ) &&
							curY >= GameScreen.getStage().cameraY)
					{
						curX += 12;
						curY -= 12;
						syncPixel(unit);
						unit.advanceFrame(false);
						return false;
					}

					return true;
				}

				
				private static boolean waitFrames(BattleUnit unit)
				{
					if ( unit.advanceFrame(false) )
						return true;

					return false;
				}


				private static void occupyTile(int x, int y)
				{
					int tileX = x / 16;
					int tileY = y / 16;
					Decoration card = (Decoration)GameScreen.getStage().layers[1][tileX][tileY];
					
					if ( card != null )
						card.onStepOn(tileX, tileY);
				}
				
				
				private final BattleUnit findUnit( int type )
				{
					if ( getUnits(UnitSpawner.this) == null )
						return null;

					for (int k = 0; k < getUnits(UnitSpawner.this).length; k++)
					{
						if ( getUnits(UnitSpawner.this)[k].type == type )
							return getUnits(UnitSpawner.this)[k];
					}

					return null;
				}


				private final void syncPixel( final BattleUnit unit )
				{
					unit.pixelX = curX;
					unit.pixelY = curY;
				}
			};
		}
		
		// The index moves on only after both scripts are built, so each queue entry is started
		// exactly once.
		++scriptIndex;
		return true;
	}
	

	private final void addScript( int[] s )
	{
		if ( pending == null )
			pending = new Vector();
		
		pending.addElement(s);
	}
	
	
	/**
	 * A more readable way to access units
	 * @param spawner
	 * @return Unit objects that is referenced in each spawner
	 */
	private static BattleUnit[] getUnits( UnitSpawner spawner )
	{
		return spawner.units;
	}
	
	
	/**
	 * Create each one of the units that the scripts move around.
	 */
	public UnitSpawner()
	{
		// Unit types must differ from each other, because findUnit returns the first unit with a
		// matching type.
		units[0] = createUnit( 10, 5, 4, 1 );
		units[1] = createUnit( 0, 3, 8, 0 );
		units[2] = createUnit( 4, 4, 8, 0 );
		units[3] = createUnit( 9, 5, 8, 0 );
		units[4] = createUnit( 7, 6, 8, 0 );
	}

	
	protected final void loadLevel( int level )
	{
		// Dropping the queue lets a level be reloaded without old scripts left in it; a level with
		// no scripts leaves pending null.
		pending = null;
		scriptIndex = 0;
		
		switch (level)
		{
			case 0:
			{
				addScript(new int[]	{	0,	10,	5,	4,	5,	7,	1,	9,	12, -1 });
				addScript(new int[]	{	0,	10,	5,	7,	5,	4,	0,	8,	12, -1, 0, 9, 5, 8, 5, 5, 0, 1, 12, -1  });
				addScript(new int[]	{	0,	10,	5,	4,	5,	4,	1,	9,	-1, -1 });
				break;
			}

			case 1:
			{
				addScript(new int[]	{	0,	0,	3,	8,	2,	8, 	2,	10,	-1, -1, 	0, 7, 6,	8,	8,	8, 	3,	11,	-1, -1 });
				addScript(new int[]	{	1,	0,	2,	8, 	2,	4, 	0,	16,	-1, -1, 	1, 7, 8,	8,	8,	4, 	0,	16,	-1, -1 });
				addScript(new int[]	{	0,	0,	2,	8, 	2,	8, 	0,	0,	-1, -1, 	0, 7, 8,	8,	8,	8, 	0,	0,	-1, -1 });
				addScript(new int[]	{	2,	0,	2,	8,	2,	4, 	0,	0,	-1, -1, 	2, 7, 8,	8,	8,	4, 	0,	0,	-1, -1 });
				addScript(new int[]	{	3,	10,	5,	4,	5,	7, 	1,	39,	-1, -1 });
				break;
			}

			default:
				break;
		}

		// The spawner always starts by pulling the first script, even for a level with no cases.
		state = 1;
	}

	
	/**
	 * Move all the units 
	 * @return true once every script has finished
	 */
	protected final boolean advance()
	{
		switch (state)
		{
			case 1:
			{
				if ( !startNextScript() )
				{
					state = 3;
				}
				else
					state = 2;

				break;
			}

			case 2:
			{
				boolean done = true;
				
				// Each unfinished script is stepped once per call, and this call still returns
				// false; completion is seen on the next call, when every done flag is set.
				for ( int k = scripts.length - 1; k >= 0; k-- )
				{
					if ( !scripts[k].done )
					{
						scripts[k].done = scripts[k].advance();
						done = false;
					}
				}

				if (done)
				{
					state = 1;
				}

				break;
			}

			case 3:
			{
				return true;
			}

			default:
				break;
		}

		return false;
	}
	
	
	/**
	 * Draw all the units
	 * @param g
	 */
	protected final void paint( Graphics g )
	{
		int len = units.length;
		for (int i = 0; i < len; i++)
		{
			units[i].paint(g);
		}
	}
	
	
	/**
	 * A scripted move of one unit
	 */
	private abstract class MoveScript
	{
		boolean		done;
		
		abstract boolean advance();
	}
}
