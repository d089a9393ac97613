package game;

import javax.microedition.lcdui.Graphics;

/**
 * This is that little object that moves between locations on the map. Only used on
 * the ingame map screen.
 * 
 */
public final class RoutePlayer
{
	/** Position and id of each city, per world */
	private int[][][] mapData = MenuPanel.cityPoints;
	
	/** This is a list of all the cities that the RoutePlayer must be able to move to */
	City[] cities = new City[mapData[LevelEngine.worldIndex].length];

	private int state;
	
	/** The marker that travels between the cities */
	City marker;
	
	/** The city being travelled to */
	City target;
	
	/**
	 * Dot paths between each pair of neighbouring cities, built once in the constructor.
	 */
	private int[][][] segments;
	private int frame;
	/**
	 * Dots from the previous city to the target, shown one more dot each step.
	 */
	int[][] travelPath;
	
	private int step;
	/**
	 * Points from the access position to the yard, which the marker walks through one per step.
	 */
	int[][] cityPath;
	
	private int waitCount;
	private int pauseCount;
	private boolean moving;

	
	RoutePlayer()
	{
		int i;

		for (i = 0; i < cities.length; i++)
		{
			cities[i] = new City(mapData[LevelEngine.worldIndex][i][2], i);
			cities[i].setPosition(	mapData[LevelEngine.worldIndex][i][0],
									mapData[LevelEngine.worldIndex][i][1]);
		}

		marker = cities[0];
		int len;

		// With no cities, len is -1 and the array allocation throws; the empty catch leaves
		// segments null.
		try
		{
			len = cities.length - 1;
			segments = new int[len][][];
	
			for (i = 0; i < segments.length; i++)
			{
				// Each segment joins city i to city i + 1 with dots 5 pixels apart.
				segments[i] = buildPath(cities[i].x, cities[i].y, cities[i + 1].x, cities[i + 1].y, 5);
			}
		}
		catch (Exception ex)
		{
		}
	}

	
	protected final void moveTo( City city )
	{
		if ( city == null )
			System.out.println("city = null ???");
		
		final int[][] paths = MenuPanel.pathPoints[LevelEngine.worldIndex];
		// pathPoints is looked up by city.index - 1, so the first city, index 0, cannot be a
		// moveTo or warpTo target.
		final int[] pairs = paths[city.index - 1];
		int accessX = pairs[0];
		int accessY = pairs[1];
		int yardX = pairs[2];
		int yardY = pairs[3];
		marker.moveTo(accessX, accessY);
		city.reset();
		hideCitiesBefore(city);
		moving = true;
		target = city;
		marker.faceToward(target);
		marker.setMotion(-1);
		city.faceToward(marker);
		city.setMotion(-1);
		travelPath = buildPath( mapData[LevelEngine.worldIndex][city.index - 1][0], 
				mapData[LevelEngine.worldIndex][city.index - 1][1], 
				target.x, target.y, 5);
		cityPath = buildPath(accessX, accessY, yardX, yardY, 10);
		setState(0);
	}


	protected final void warpTo( City city )
	{
		if ( city == null )
			System.out.println("city = null ???");
			
		hideCitiesBefore(city);
		moving = false;
		target = city;
		marker.faceToward(target);
		marker.setMotion(-1);
		city.faceToward(marker);
		city.setMotion(-1);

		final int[][] paths = MenuPanel.pathPoints[LevelEngine.worldIndex];
		final int[] pairs = paths[city.index - 1];
		int lastX = pairs[2];
		int lastY = pairs[3];
		target.moveTo(target.homeX, target.homeY);
		marker.moveTo(lastX, lastY);
		setState(4);
	}
	
	/**
	 * Skip to the end of the route when the key 1 is pressed or the world is busy
	 */
	protected final void checkSkip()
	{
		// A key code of 1 or a busy world ends the animation early.
		if ( GameCanvas.getWorld().pressedKey == 1 || 
				GameCanvas.getWorld().isFirePressed() )
		{
			requestStop();
		}
	}	
	

	/**
	 * Draw all the cities on the map, along with control the path between them based
	 * on the current state
	 * 
	 * @param g
	 */
	protected final void paint( final Graphics g )
	{
		g.setColor( 0x00FF0000 );
		this.paintRoute(g);

		switch ( state )
		{
			case 0:
			{
				// The travel path is drawn one more dot each frame until it is complete.
				int len = travelPath.length;

				if (frame < len)
					drawPathPartial(g, travelPath, frame);
				else
					drawPath(g, travelPath);

				paintCities(g);
				return;
			}

			case 1:
			{
				drawPath(g, travelPath);
				break;
			}

			case 2:
			{
				drawPath(g, travelPath);
				break;
			}

			
			case 3:
			{
				drawPath(g, travelPath);
				break;
			}

			case 8:
			{
				paintCities(g);
				final int[][] points = { {marker.x - marker.width, marker.y - (marker.height >> 1) },
							   {marker.x + marker.width, marker.y - (marker.height >> 1) }, 
							   {marker.x, 				 marker.y - (marker.height >> 1) }
									};

				// Sprite 40 is shown at three points in turn: left, right, then centre above the
				// marker. Each point moves on once the sprite reports it is selected.
				if (pauseCount < points.length)
				{
					MenuPanel.drawSprite(g, MenuPanel.sprites[40], points[pauseCount][0], points[pauseCount][1], 0);

					if ( MenuPanel.sprites[40].hasWrapped() )
					{
						MenuPanel.sprites[40].setScroll(-1);
						++pauseCount;
					}
				}
				else
					setState(9);

				return;
			}

			case 9:
			{
				paintCities(g);
				MenuPanel.drawSprite(	g,
										MenuPanel.sprites[97],
										target.homeX,
										target.homeY,
										0);
				return;
			}

			default:
				break;
		}

		paintCities(g);
	}

	
	/**
	 * Move over to the next step
	 * @return true once the route has finished
	 */
	protected final boolean step()
	{
		switch (state)
		{
			case 0:
			{
				// The comparison uses the value before the increment, so state 1 starts two steps
				// after the last dot appears.
				if ( frame++ > travelPath.length )
				{
					marker.setMotion( 0 );
					setState(1);
				}
				break;
			}

			case 1:
			{
				// The walk starts at point 1, because point 0 is the access position the marker is
				// already on.
				marker.moveTo(cityPath[step][0], cityPath[step][1]);
				++step;

				if (step >= cityPath.length)
				{
					target.setMotion(2);
					setState(2);
				}
				break;
			}

			case 2:
			{
				if ( marker.hasMotion() )
					marker.setMotion(-1);

				if (target.hasMotion())
				{
					setState(3);
					marker.setMotion(-1);
					target.setMotion(-1);
				}
				break;
			}

			case 3:
			{
				// After the message box is closed the route waits four more steps before reporting
				// done.
				if ( GameCanvas.getWorld().isMessageClear() )
					if (++waitCount > 3)
						return true;

				break;
			}

			case 4:	// This is set when we are warped somewhere
			{
				if ( GameCanvas.getWorld().menu.ready )
				{
					marker.setMotion(1);
					setState(6);
				}
				break;
			}

			case 6:
			{
				if ( marker.frame == 2 )
				{
					target.setMotion(3);
					setState(7);
				}
				break;
			}

			case 7:
			{
				// facingLeft is set by faceToward, so the target slides left when the marker faced
				// left and right otherwise, 15 pixels per step.
				if (marker.facingLeft)
					target.moveTo(target.x - 15, target.y);
				else
					target.moveTo(target.x + 15, target.y);

				// The slide ends when the target is wholly off either edge of the screen.
				if (target.x - (target.width >> 1) > GameCanvas.getWorld().width || 
						target.x + (target.width >> 1) < 0)
				{
					setState(8);
				}

				break;
			}

			case 9:
			{
				if (pauseCount++ > 10)
				{
					target.hidden = true;
					return true;
				}
				break;
			}

			default:
				break;
		}

		return false;
	}
	
	
	private final void paintCities( final Graphics g )
	{
		for (int k = cities.length - 1; k >= 0; k--)
		{
			if ( cities[k] != null && !cities[k].hidden )
				cities[k].draw(g);
		}
	}

	
	/**
	 * Change the state and prepare what the new state needs
	 * 
	 * @param state
	 */
	private final void setState( int state )
	{
		switch (state)
		{
			case 0:
			{
				frame = 0;
				break;
			}
			
			case 1:
			{
				step = 1;
				break;
			}

			case 3:
			{
				// Entering state 3 puts the marker at the end of the yard path, so a skipped walk
				// still ends there.
				snapToEnd();
				waitCount = 0;
				
				int msgX = MenuPanel.sprites[119].width + 10;
				int msgY = MenuPanel.sprites[119].height << 1;
				GameCanvas.getWorld().showImageBox(	MenuPanel.sprites[119], msgX, msgY, (byte)-1);
				break;
			}

			case 8:
			{
				pauseCount = 0;
				MenuPanel.sprites[40].setScroll(-1);
				break;
			}

			case 9:
			{
				MenuPanel.sprites[97].setScroll(-1);
				pauseCount = 0;
				break;
			}

			default:
				break;
		}

		this.state = state;
	}
	
	
	private final int[][] buildPath(int pX, int pY, int dX, int dY, int inc)
	{
		// When the start and end x are equal, moving dX by one pixel keeps the slope division
		// below from dividing by zero.
		if (pX == dX)
			++dX;

		int[][] path;
		if ( Math.abs(pX - dX) > Math.abs(pY - dY) )	// If we are traveling a longer distance horizontally than vertically
			path = horizontalPath(pX, pY, dX, dY, inc);
		else
			path = verticalPath(pX, pY, dX, dY, inc);

		return path;
	}

	
	private static int[][] horizontalPath(int pX, int pY, int dX, int dY, int sep)
	{
		int fx, temp;
		// One point per sep pixels, plus one more when the remainder is over half of sep. A
		// distance of 23 with sep 5 gives 23 / 5 + 1 = 5, then 6 because 3 > 2.
		int numPoints = Math.abs(pX - dX) / sep + 1;
		temp = Math.abs(pX - dX) % sep;

		if (temp > (sep >> 1))
			++numPoints;

		if (pX > dX)
			sep = -sep;

		
		int[][] output = new int[numPoints][2];	// Holds X,Y
		output[0][0] = pX;
		output[0][1] = pY;

		// With a slope scaled by 1000, a rise of 2 over a run of 3 gives 666, so y values are
		// rounded toward zero.
		int a = 1000 * (dY - pY) / (dX - pX);	// Slope, scaled by 1000

		for (int i = 1; i < output.length; i++)
		{
			fx = pX + sep * i;
			temp = a * fx / 1000 + (pY - a * pX / 1000);
			output[i][0] = fx;		// Add point to fill out the path
			output[i][1] = temp;
		}

		// The last point is always forced onto the exact destination.
		output[numPoints - 1][0] = dX;
		output[numPoints - 1][1] = dY;
		return output;
	}
	

	/**
	 * Build the points between two positions that are further apart vertically
	 * than horizontally
	 * 
	 * @param pX	Source X
	 * @param pY	Source Y
	 * @param dX	Destination X
	 * @param dY	Destination Y
	 * @param sep	Number of pixels between the points
	 * @return the points of the path
	 */
	private static int[][] verticalPath(int pX, int pY, int dX, int dY, int sep)
	{
		int fy, fx, temp;
		int numPoints = Math.abs(pY - dY) / sep + 1;
		temp = Math.abs(pY - dY) % sep;
		
		if (temp > (sep >> 1))
			++numPoints;

		if (pY > dY)
			sep = -sep;					// Go the negative direction
		
		
			int[][] output = new int[numPoints][2];
			output[0][0] = pX;
			output[0][1] = pY;
			int a = 1000 * (dY - pY) / (dX - pX);	// Slope, scaled by 1000
	
			for (int i = 1; i < output.length; i++)
			{
				fy = pY + sep * i;
				// Solves the line for x at each y. A slope of 0 divides by zero here, so an end
				// point level with the start throws. buildPath uses this path only when the
				// vertical distance is at least the horizontal one.
				fx = (1000 * fy - (1000 * pY - a * pX)) / a;
				output[i][0] = fx;				// Save our point in the map array
				output[i][1] = fy;
			}
	
			output[numPoints - 1][0] = dX;
			output[numPoints - 1][1] = dY;
			return output;
	}
	

	private final void paintRoute(Graphics g)
	{
		if (target != null)
		{
			if (moving)
			{
				// While moving, segments up to the previous city are drawn; the route into the
				// target is drawn separately from travelPath.
				if (target.level >= 1)
				{
					for (int i = 1; i < target.level; i++)
						drawPath(g, segments[i - 1]);
				}
			}
			else
			{
				// After a warp the route is drawn up to and including the target's segment.
				if (target.level >= 1)
					for (int i = 1; i <= target.level; i++)
						drawPath(g, segments[i - 1]);
			}	
			
			for (int i = 0; i < target.level; i++)	// Paint the sprite at each city
				cities[i].sprite.paintAt(g, 1);
		}
	}
	

	private final void drawPath(Graphics g, int[][] list)
	{
		g.setColor(0x00FF0000);
		
		for (int i = list.length - 1; i >= 0; i--)
		{
			drawDot(g, list[i][0], list[i][1]);
		}
	}	
	

	private final void drawPathPartial(Graphics g, int[][] list, int pts)
	{
		g.setColor(0x00FF0000);
		
		if (pts > list.length)
			pts = list.length;

		for (int i = (pts - 1); i >= 0; i--)
		{
			drawDot(g, list[i][0], list[i][1]);
		}
	}

	
	/**
	 * Draw a small dot from the map
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	private static void drawDot( Graphics g, int x, int y )
	{
		g.fillArc(x, y, 4, 4, 0, 360);
	}
	
	/**
	 * Hide the cities whose index is below the level of the given city
	 * @param c		City that we are centered at
	 */
	private final void hideCitiesBefore(City c)
	{
		for (int i = 0; i < cities.length; i++)
		{
			// index and level are both set from the city's position, so cities before the given
			// one are hidden.
			if (cities[i].index < c.level)
			{
				cities[i].hidden = true;
			}
		}
		// The marker is city 0, so the loop hides it when the target's level is above 0, and it is
		// shown again here.
		marker.hidden = false;
	}

	
	private final void snapToEnd()
	{
		marker.moveTo(cityPath[cityPath.length - 1][0], cityPath[cityPath.length - 1][1]);
	}

	
	/**
	 * Request that the Route Player stop moving and reset to the end of the travel
	 */
	private void requestStop()
	{
		if (moving)
		{
			if (state != 3)
				setState(3);
		}
		else
		{
			if ( state != 9 )
				setState(9);
		}

		marker.setMotion(-1);
	}
}
