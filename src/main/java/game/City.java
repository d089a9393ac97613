package game;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a city object that can have motion to be able to show the marker moving
 * onto it from another marker.
 */
final class City
{
	/** Current motion and facing */
	public int motion;
	public int faceTo;
	
	int x, y;
	int width, height;
	int level;
	int index;
	int homeX, homeY;
	boolean facingLeft;
	boolean hidden;
	MenuItem sprite;
	public int cityId;
	int frame;

	/**
	 * -1 loops the animation, 0 holds frame 0, and 1 steps frames; -1 and 1 both record the wrap
	 * result that hasMotion checks.
	 */
	private byte motionState;
	private int motionResult = -1;
	
	
	City()
	{
	}
	
	
	City( int cityId, int pos )
	{
		level = pos;
		this.cityId = cityId;
		index = pos;

		// The first call sets the motion and facing used for the bounds lookup. The -1 call then
		// stops the animation but keeps that motion value.
		if (this.cityId == 0)
			setMotion(0);
		else
			setMotion(2);

		setMotion(-1);
		// The bounds are read while motion is 0 or 2, so width and height come from that
		// animation.
		width = SpriteBank.getInstance().boundsValue(5, this, 0, 2);
		height = SpriteBank.getInstance().boundsValue(5, this, 0, 3);
	}


	/**
	 * Set the city to be at the following point on the map
	 * 
	 * @param x
	 * @param y
	 */
	final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		homeX = x;
		homeY = y;
		hidden = false;
		sprite = new MenuItem(97);
		sprite.setPosition(homeX, homeY);
	}

	
	/**
	 * Draw the city and advance its animation
	 */
	final void draw( final Graphics g )
	{
		if (hidden)
			return;

		int drawX = x;
		int drawY = y;
		LevelEngine.drawSprite(g, 5, this, frame, drawX, drawY);
		
		switch (motionState)
		{
			case -1:
			{
				// At the wrap nextFrame has already moved the frame back to 0, so the animation loops.
				motionResult = this.nextFrame();
				break;
			}
			
			case 0:
			{
				frame = 0;
				break;
			}

			case 1:
			{
				motionResult = this.nextFrame();
				break;
			}

			default:
				break;
		}
	}
	
	
	final void moveTo( int x, int y )
	{
		this.x = x;
		this.y = y;
	}
	
	
	final void setMotion( final int dir )
	{
		if ( dir == -1 )
		{
			this.setMotionState(0);
			frame = 0;
		}
		else
		{
			if ( dir == 0 )
				this.setMotionState(1);
			else
				this.setMotionState(-1);
			
			// frame is -1 so that the first nextFrame call moves it to 0.
			frame = -1;
			this.motion = dir;
		}
	}
	
	
	final void faceToward( final City city )
	{
		if ( city.x > x )
		{
			facingLeft = false;
			faceTo = 0;
		}
		else
		{
			facingLeft = true;
			faceTo = 1;
		}
	}
	
	
	private final void setMotionState( int state )
	{
		frame = 0;
		if (state < 0)
			this.motionState = -1;
		else if (state > 0)
			this.motionState = 1;
		else
			this.motionState = 0;
	}
	
	
	private final byte nextFrame()
	{
		try
		{
			int num = SpriteBank.getInstance().countParts(5, this);
			
			// At the wrap the frame goes back to 0, and the index of the last frame is returned as
			// the end signal. Every other step returns -1.
			if ( ++frame >= num )
			{
				frame = 0;
				return (byte)(num - 1);
			}
			else if (frame < 0)
				frame = 0;
		}
		catch (Exception e)
		{
			System.out.println("ID = " + cityId + " motion = " + motion + " faceTo " + faceTo);
		}
		
		return -1;
	}
	
	
	final boolean hasMotion()
	{
		if (motionResult != -1)
			return true;

		return false;
	}
	
	
	final void reset()
	{
		hidden = false;
		x = homeX;
		y = homeY;
		sprite.setPosition(homeX, homeY);

		// As in the constructor, the motion is picked for city id 0 or for other ids and then
		// stopped, so the city stands still.
		if (cityId == 0)
			setMotion(0);
		else
			setMotion(2);

		setMotion(-1);
	}
}
