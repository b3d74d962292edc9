/*
 * Loads a tiled platform level from a binary resource, answers tile collision queries and draws
 * two tile layers over a scrolling background. initLevelData fills the static grids: levelBoard
 * maps each board-sized block of the world to a board index, and boardPlatform keeps four
 * collision flags per tile. isCollide walks a movement segment one tile at a time through
 * isPointCollide. paintLevel uses the same grids to pick which layer tiles fall on screen. World y
 * grows upward, so every stored row and every screen y is flipped against the board or screen
 * height.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

abstract class PlatformGameEngine {

		// I.
		// Glowne stale
	protected final static int SCREEN_WIDTH			= 176;
	protected final static int SCREEN_HEIGHT		= 208;
	
    /**
     * Camera offset in pixels, shared by the paint methods; it measures from the left and bottom
     * edges of the world.
     */
    protected static int screenPositionX		= 0;
	protected static int screenPositionY		= 0;    
		
		// Stale kolizji
	protected final static int	COLLIDE_TYPE_UP			= 3;
	protected final static int	COLLIDE_TYPE_LEFT		= 2;
	protected final static int	COLLIDE_TYPE_RIGHT		= 1;
	protected final static int	COLLIDE_TYPE_DOWN		= 0;
	
		// Stale podziaow bitowych
	protected final static int BIT_MOVE			= 10;
	protected final static int BIT_MOVE_VALUE	= 1<<BIT_MOVE;
	/**
	 * 1<<5 = 32, the square root of BIT_MOVE_VALUE.
	 */
	protected final static int BIT_MOVE_VALUE_SQRT = 1<<(BIT_MOVE/2);

		// Animacje poziomu
	protected GameAnimation[] animation;
	protected final static byte BOARD_LAYER2_STATIC = 1;
	protected final static byte BOARD_LAYER3_STATIC = 2;
	
		// Tworzenie poziomow	
	protected static byte levelWidth;
	protected static byte levelHeight;
	/**
	 * Indexed [block x][block y], with rows flipped; it holds board index + 1, so 0 marks a block
	 * with no board.
	 */
	protected static byte[][] levelBoard;

		// Rozmiar planszy
	protected static int BOARD_WIDTH;
	protected static int BOARD_HEIGHT;

		// Rozmiar sektorow
	protected static int sectorWidth;
	protected static int sectorHeight;

	protected static int bitSectorWidth;
	protected static int bitSectorHeight;

	protected byte sectorOffsetX;
	protected byte sectorOffsetY;
	
		// Dane o planszach
	protected byte boardNumber;
	protected static byte[] boardPositionX;
	protected static byte[] boardPositionY;
	/**
	 * [board][tile x][4 * tile y + collide type]; true means that side of the tile blocks
	 * movement.
	 */
	protected static boolean[][][] boardPlatform;
	protected byte[][][] boardLayerTwo;
	protected boolean[] isAnimationTwo;
	protected byte[][][] boardLayerThree;
	protected boolean[] isAnimationThree;	
    protected final static byte triggerTypeMax = 100;
	protected byte[][] triggerType;
	protected byte[][] triggerSectorX;
	protected byte[][] triggerSectorY;
	
	/**
	 * Fixed point point where isCollide last found a hit; only written on a hit.
	 */
	protected static int collisionX;
	protected static int collisionY;
	
	protected Image gradient;
	protected Image landscape;
	
	protected PlatformGameEngine()
	{
	}
	
	/**
	 * Returns the smallest positive width of frame 0 over all animations, or -1 when none is
	 * positive; paintLevel skips tile drawing unless the result is positive.
	 */
	public static int countCellWidth( GameAnimation animation )
	{
		int sectorWidth = -1;
		for( int i = 0; i < animation.getAnimationNum(); i++ )
		{
			
			int w = animation.getWidth( i, 0 );
			if( w > 0 )
			{
				if( w < sectorWidth || sectorWidth == -1)
					sectorWidth = w;
			}
		}
		return sectorWidth;
	}

	public static int countCellHeight( GameAnimation animation )
	{
		int sectorHeight = -1;
		for( int i = 0; i < animation.getAnimationNum(); i++ )
		{
			
			int h = animation.getHeight( i, 0 );
			if( h > 0 )
			{
				if( h < sectorHeight || sectorHeight == -1)
					sectorHeight = h;
			}
		}
		return sectorHeight;
	}
	
	/**
	 * Slot 0 of the array stays null; layer 2 sets the tile cell size. The isAnimationTwo and
	 * isAnimationThree flags that initLevelData fills are passed into the animations here.
	 */
	protected void initLevelAnimations( MIDlet midlet )
	{	// animacje poziomu

		animation = new GameAnimation[3];
	
		animation[ BOARD_LAYER2_STATIC ]	= new GameAnimation( midlet, "layer2.ani", "layer2", isAnimationTwo, SCREEN_WIDTH, SCREEN_HEIGHT ); 
		animation[ BOARD_LAYER3_STATIC ]	= new GameAnimation( midlet, "layer3.ani", "layer3", isAnimationThree, SCREEN_WIDTH, SCREEN_HEIGHT ); 
		
		sectorWidth		 = countCellWidth( animation[BOARD_LAYER2_STATIC] );
		sectorHeight	 = countCellHeight( animation[BOARD_LAYER2_STATIC] );
		
	}

	/**
	 * Drops every level array so it can be collected; initLevelData must run again before any
	 * collision or paint call reads the grids.
	 */
	protected void closeLevelData()
	{
		animation = null;
		
		levelBoard = null;
		
		boardPositionX = null;
		boardPositionY = null;
		boardPlatform = null;
		
		isAnimationTwo = null;
		isAnimationThree = null;
		
		boardLayerTwo = null;
		boardLayerThree = null;
		
		triggerType = null;
		triggerSectorX = null;
		triggerSectorY = null;				
	}

	/**
	 * Thrown inside initLevelData only; its catch ends the load early.
	 */
	private void bad() throws Exception
	{
		throw new Exception("Bledna mapa");
	}
	
	/**
	 * Reads the level resource in one fixed sequential order: a header, then one record per board
	 * holding layer 2, layer 3, the packed collision tiles and the triggers. On any exception the
	 * streams are closed and the method returns, leaving whatever arrays were built so far.
	 */
	protected void initLevelData( MIDlet midlet, String _levelFileName )
	{
		InputStream is				= null;
		DataInputStream dis			= null;
		try
		{
			is = midlet.getClass().getResourceAsStream( _levelFileName );
			dis = new DataInputStream( is );

			// Several header and record bytes are read into empty only to keep the stream aligned.
			byte empty			= dis.readByte();		// tilemap_id
			empty				= dis.readByte();		// tilemap_offset - nie uzywane parametry
			levelWidth			= dis.readByte();		// board width 
			levelHeight			= dis.readByte();		// board height
			BOARD_WIDTH			= dis.readByte(); 		// sector Width
			BOARD_HEIGHT		= dis.readByte();		// sector Height
			empty				= dis.readByte();		// sector offset x
			empty				= dis.readByte();		// sector offset y
			
			// Doubles whatever cell size is current, before the fixed point sizes below are
			// derived from it.
			if( Game.isDoublePixel )
			{
				sectorWidth 	= sectorWidth * 2;
				sectorHeight	= sectorHeight * 2;
			}			
			empty				= dis.readByte();		// anim speed

			sectorOffsetX		= dis.readByte();		// Offset X plansz 
			sectorOffsetY		= dis.readByte();		// Offset Y plansz 
		
			boardNumber 		= (byte)dis.readShort();	// Ilosc plansz 	
			bitSectorWidth		= sectorWidth << BIT_MOVE;
			bitSectorHeight		= sectorHeight << BIT_MOVE;
		
				// Tworzymy tablice
			levelBoard			= new byte[ levelWidth ][ levelHeight ];
			
			boardPositionX		= new byte[ boardNumber ];
			boardPositionY		= new byte[ boardNumber ];
			boardPlatform 		= new boolean[ boardNumber ][BOARD_WIDTH][ 4 * BOARD_HEIGHT ];

			boardLayerTwo		= new byte[ boardNumber ][][];
			boardLayerThree		= new byte[ boardNumber ][][];	
			triggerType 		= new byte[ boardNumber ][];
			triggerSectorX 		= new byte[ boardNumber ][];
			triggerSectorY 		= new byte[ boardNumber ][];
		
			isAnimationTwo 		= new boolean[256];
			isAnimationThree	= new boolean[256];

				// Czytanie danych o planszach
			for( int i = 0; i < boardNumber; i++ )	// Wczytywanie plansz
			{
				empty		= dis.readByte();		// board id
				empty		= dis.readByte();		// background id, nieuzywane
				byte _levelPosX		= dis.readByte();		// pozycja X na mapie planszy
				byte _levelPosY		= dis.readByte();		// pozycja Y na mapie planszy
			
					// Ustawienie w odpowiednim polu dla nowej planszy
				levelBoard[ _levelPosX ][ levelHeight - _levelPosY - 1 ] = (byte)( i + 1 );
			
					// Ustawienie pozycji planszy
				boardPositionX[i] = _levelPosX;
				boardPositionY[i] = (byte)(levelHeight - _levelPosY -1);
			
				// Tilemap 0 must be empty; any count above zero aborts the load.
				short _sectorNumber	= dis.readShort();
				if( _sectorNumber > 0 )	// tilemap 0
					bad();
			
				_sectorNumber	= dis.readShort();		// tilemap 1
				if( _sectorNumber > 0 )
				{
					// Only boards with layer 2 tiles get a grid; paintBoardPart2 uses the null as
					// a skip signal.
					boardLayerTwo[i] = new byte[BOARD_WIDTH][BOARD_HEIGHT];
				}
				for( int j = 0; j < _sectorNumber; j++ )
				{
					byte _sectorType	= dis.readByte();
					short _sectorPos	= (short)dis.readUnsignedByte();
					
					{
						// The byte is read as unsigned and then reduced by one, so stored value 1
						// flags animation 0 and stored value -1 (255) flags animation 254.
						int anim = _sectorType;
						if( anim < 0 )
							anim += 256;
						anim--;
						isAnimationTwo[ anim ] = true;
					}
					
					// The position byte is a row-major index. Example: BOARD_WIDTH 11 and position
					// 25 gives column 3 and file row 2, stored at row BOARD_HEIGHT - 3.
					byte _sectorPosX = (byte)( _sectorPos % BOARD_WIDTH );
					byte _sectorPosY = (byte)( _sectorPos / BOARD_WIDTH );
					boardLayerTwo[i][_sectorPosX][ BOARD_HEIGHT - _sectorPosY - 1] = _sectorType;
				}
			
				// Skips ceil(count / 4) bytes; for example, 9 sectors skip 3 bytes.
				byte _positionNumber = ( ( _sectorNumber%4 == 0 ) ? (byte)( _sectorNumber/4 ) : (byte)( _sectorNumber/4 + 1 ) );
				for( int j = 0; j < _positionNumber; j++ )
				{		// wczytywanie pozycji animacji
					empty				= dis.readByte();
				}
									
				_sectorNumber	= dis.readShort();		// sectors 4
				if( _sectorNumber > 0 )
				{
					boardLayerThree[i] = new byte[BOARD_WIDTH][BOARD_HEIGHT];
				}
				for( int j = 0; j < _sectorNumber; j++ )
				{
					byte _sectorType	= dis.readByte();
					short _sectorPos	= (short)dis.readUnsignedByte();
					
					{
						int anim = _sectorType;
						if( anim < 0 )
							anim += 256;
						anim--;
						isAnimationThree[ anim ] = true;
					}					
										
					byte _sectorPosX = (byte)( _sectorPos % BOARD_WIDTH );
					byte _sectorPosY = (byte)( _sectorPos / BOARD_WIDTH );		
					
					boardLayerThree[i][_sectorPosX][ BOARD_HEIGHT - _sectorPosY - 1] = _sectorType;
				}
				
				_positionNumber = ( ( _sectorNumber%4 == 0 ) ? (byte)( _sectorNumber/4 ) : (byte)( _sectorNumber/4 + 1 ) );
				for( int j = 0; j < _positionNumber; j++ )
				{		// wczytywanie pozycji animacji
					empty				= dis.readByte();
				}								
				
				// Three more sector lists must all be empty, or the load is aborted.
				_sectorNumber	= dis.readShort();		// sectors 3 -> zawsze 0?
				if( _sectorNumber > 0 )
					bad();
				_sectorNumber	= dis.readShort();		// sectors 2 -> zawsze 0?
				if( _sectorNumber > 0 )
					bad();
				_sectorNumber	= dis.readShort();		// sectors 1 -> zawsze 0?
				if( _sectorNumber > 0 )
					bad();				
			
					// wczytywanie zawartosci tilemapy
				for( int j = 0; j < BOARD_WIDTH * BOARD_HEIGHT / 2; j++ )
				{
					short _platformType	= (short)dis.readUnsignedByte();
					
					int _platformA		= _platformType & ( 15 );
					
					// Reverses the nibble's bit order, so file bit 3 lands on COLLIDE_TYPE_DOWN
					// and file bit 0 on COLLIDE_TYPE_UP. Example: 0b1000 becomes 0b0001, which
					// sets only the DOWN flag.
					_platformA			= ( ( ( _platformA >> 3 ) & 1 ) ) | ( ( ( _platformA >> 2 ) & 1 ) << 1 ) | ( ( ( _platformA >> 1 ) & 1 ) << 2 ) | ( ( ( _platformA >> 0 ) & 1 ) << 3 );
					
					int _platformB		= ( _platformType >> 4 ) & ( 15 );
					
					_platformB			= ( ( ( _platformB >> 3 ) & 1 ) ) | ( ( ( _platformB >> 2 ) & 1 ) << 1 ) | ( ( ( _platformB >> 1 ) & 1 ) << 2 ) | ( ( ( _platformB >> 0 ) & 1 ) << 3 );
					int _platformAPosX	= ( j * 2 ) % BOARD_WIDTH;
					int _platformBPosX	= ( j * 2 + 1 ) % BOARD_WIDTH;
					// Example: BOARD_WIDTH 11 and j = 6 puts tile A at index 12, column 1, file
					// row 1, stored row BOARD_HEIGHT - 2.
					int _platformAPosY	= BOARD_HEIGHT - 1 - ( j * 2 )/BOARD_WIDTH;
					int _platformBPosY	= BOARD_HEIGHT - 1 - ( j * 2 + 1 )/BOARD_WIDTH;
					
						// Pierwsz melemnt
					boardPlatform[ i ][ _platformAPosX ][ 4 * _platformAPosY + 0 ] = ( (_platformA&1) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformAPosX ][ 4 * _platformAPosY + 1 ] = ( ( (_platformA>>1) &1 ) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformAPosX ][ 4 * _platformAPosY + 2 ] = ( ( (_platformA>>2) &1 ) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformAPosX ][ 4 * _platformAPosY + 3 ] = ( ( (_platformA>>3) &1 ) == 1 ) ? true : false;
					
						// Drugi element
					boardPlatform[ i ][ _platformBPosX ][ 4 * _platformBPosY + 0 ] = ( (_platformB&1) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformBPosX ][ 4 * _platformBPosY + 1 ] = ( ( (_platformB>>1) &1 ) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformBPosX ][ 4 * _platformBPosY + 2 ] = ( ( (_platformB>>2) &1 ) == 1 ) ? true : false;
					boardPlatform[ i ][ _platformBPosX ][ 4 * _platformBPosY + 3 ] = ( ( (_platformB>>3) &1 ) == 1 ) ? true : false;						

				}
				_sectorNumber = dis.readShort();			// Wyzwalacze sektorow
				// Each trigger keeps its type and tile position; its short parameters are read and
				// discarded.
				triggerType[ i ] = new byte[ _sectorNumber ];
				triggerSectorX[ i ] = new byte[ _sectorNumber ];
				triggerSectorY[ i ] = new byte[ _sectorNumber ];
				
				for( int j = 0; j < _sectorNumber; j++ )
				{
					triggerType[ i ][ j ] = dis.readByte();				// typ triggera
					triggerSectorX[ i ][ j ] = dis.readByte();			// x sektora
					// The row is flipped to match the upward y used everywhere else.
					triggerSectorY[ i ][ j ] = (byte)(BOARD_HEIGHT - 1 - dis.readByte());			// y sektora
					byte _parameterNumber = dis.readByte();
					for( int k = 0; k < _parameterNumber; k++ )
					{
						dis.readShort();								// parametr
					}
				}
			
				// The final per-board list must be empty, or the load is aborted.
				_sectorNumber = dis.readShort();
				if( _sectorNumber > 0 )
					bad();
				
			}
			dis.close();
			dis = null;
			is = null;
		}
		catch( Exception e )
		{
			if( is != null )
			{
				try
				{
						is.close();
				}
				catch( Exception ed )
				{}
				is = null;
			}
			if( dis != null )
			{
				try
				{
						dis.close();
				}				
				catch( Exception ed )
				{}
				dis = null;
			}
		}
	}
	

	
	
	/**
	 * Takes a fixed point x; the shift binds before >=, so the limit is the level width in tiles
	 * times 1024.
	 */
	protected final static boolean isOutOffMapX( int x )
	{
		return ( x < 0 || x >= ( levelWidth * BOARD_WIDTH ) << BIT_MOVE );
	}	
	
	
	protected final static boolean isPointInRect( int x, int y, int x1, int y1, int x2, int y2 )
	{
		return ( x >= x1 && x <= x2 && y >= y1 && y <= y2 );
	}

		// x0, y0 -> aktualna pozycja punktu ( x[i], y[x] )
		// x1, y1 -> nowa pozycja punktu ( x[i], y[i] )
	protected static boolean isCollide( int x0, int y0, int x1, int y1, int collideType )
	{
int dx = x1 - x0;
int dy = y1 - y0;

			if( x0 != x1 || y0 != y1 )
			{
				// When |dx| > |dy|, dx cannot be zero; in the other branch at least one delta is
				// nonzero and |dy| >= |dx|, so dy cannot be zero either.
				if( Math.abs( dx ) > Math.abs( dy ) )
				{		// Idziemy wzgledem osi x
					// Slope in fixed point. Example: dx 4096 and dy 1024 give fdy 256, so y gains
					// 256 for each 1024 step in x.
					int fdy = ( dy << BIT_MOVE ) / dx;

					int xi, yi;
					int k = BIT_MOVE_VALUE;
			
					if( x1 > x0 )
					{						
						yi = y0;
						for( xi = x0; xi < x1; xi += k )
						{
							if( isPointCollide( xi, yi, collideType ) )
							{
								collisionX = xi; collisionY = yi;
								return true;
							}
							yi += fdy;
						}
					}
					else
					{						
						yi = y0;
						for( xi = x0; xi > x1; xi -= k )
						{
							if( isPointCollide( xi, yi, collideType ) )
							{
								collisionX = xi; collisionY = yi;
								return true;
							}
							
							// Moving left reverses the per-step change, because fdy was computed
							// against the signed dx.
							yi -= fdy;
						}
					}
				}
				else
				{		// idziemy wzgledem osi y
					int fdx = ( dx << BIT_MOVE ) / dy;

					int xi, yi;
					int k = BIT_MOVE_VALUE;
			
					if( y1 > y0 )
					{						
						xi = x0;
						for( yi = y0; yi < y1; yi += k )
						{		// badamy dla danych x i y
							if( isPointCollide( xi, yi, collideType ) )
							{
								collisionX = xi; collisionY = yi;
								return true;
							}
							xi += fdx;
						}
					}
					else
					{						
						xi = x0;
						for( yi = y0; yi > y1; yi -= k )
						{		// badamy dla danych x i y
							if( isPointCollide( xi, yi, collideType ) )
							{
								collisionX = xi; collisionY = yi;
								return true;
							}
							xi -= fdx;							
						}
					}
				}				
			}			
						
			if( isPointCollide( x1, y1, collideType ) )
			{
				collisionX = x1; collisionY = y1;
				return true;
			}
			
			return false;
	}
	
	/**
	 * Takes fixed point coordinates. Negatives are rejected before the shift, since >> would round
	 * them down into a valid tile. Points outside the level or in a block with no board never
	 * collide.
	 */
	protected static boolean isPointCollide( int _x, int _y, int collideType )
	{
		if( _x < 0 || _y < 0 )
			return false;
		int x = _x >> BIT_MOVE;
		int y = _y >> BIT_MOVE;
		if( x >= levelWidth * BOARD_WIDTH || y >= levelHeight * BOARD_HEIGHT )
			return false;
		// Example: _x = 5*1024 + 300 gives tile x 5; the block index is the tile index divided by
		// the board size, and the board position turns it into a board-local tile.
		int i = levelBoard[ x / BOARD_WIDTH ][ y / BOARD_HEIGHT ] - 1;
		if( i < 0 )
			return false;
		int sx = x - boardPositionX[i] * BOARD_WIDTH;
		int sy = y - boardPositionY[i] * BOARD_HEIGHT;		
		int sby = sy * 4 + collideType;
		if( boardPlatform[i][sx][sby] )
			return true;		
		return false;
	}

	/**
	 * Unlike isPointCollide, this takes tile coordinates, not fixed point ones, and changes one
	 * flag in the loaded grid.
	 */
	protected static void setCollision( int x, int y, int collideType, boolean collision )
	{
		if( x < 0 || y < 0 || x >= levelWidth * BOARD_WIDTH || y >= levelHeight * BOARD_HEIGHT )
			return;
		int i = levelBoard[ x / BOARD_WIDTH ][ y / BOARD_HEIGHT ] - 1;
		if( i < 0 )
			return;
		int sx = x - boardPositionX[i] * BOARD_WIDTH;
		int sy = y - boardPositionY[i] * BOARD_HEIGHT;
		int sby = sy * 4 + collideType;
		boardPlatform[i][sx][sby] = collision;
	}
	
	/**
	 * Metoda bazowa obslugi rysowania. Powinna byc uzupelniona w klasach dziedziczacych.
	 */
	protected abstract void paintObjects( Graphics g );
	
	/**
	 * Returns false when the tile's block has no board or the board has no layer 2 grid.
	 * paintLevel reacts by jumping to the next board. A zero cell draws nothing but still returns
	 * true.
	 */
	protected boolean paintBoardPart2( Graphics _g, int _boardX, int _boardY )
	{
		int _boardNumber = levelBoard[ _boardX / BOARD_WIDTH ][ _boardY / BOARD_HEIGHT ] - 1;		
		if( _boardNumber == -1 )
			return false;
			
		if( boardLayerTwo[_boardNumber] != null )
		{
			int _boardPosX = _boardX % BOARD_WIDTH;
			int _boardPosY = _boardY % BOARD_HEIGHT;			
			
			if( boardLayerTwo[_boardNumber][_boardPosX][_boardPosY] != 0 )
			{
				int image = boardLayerTwo[_boardNumber][_boardPosX][_boardPosY];
				// Same unsigned-minus-one mapping used when loading, so the cell value picks
				// animation value - 1.
				if( image < 0 )
					image += 256;
				image--;
				int x = _boardX * sectorWidth - screenPositionX;
				// Converts the upward world row to a downward screen y. Example: sectorHeight 16,
				// row 0 and screenPositionY 0 give 208 - 16 = 192, the bottom row of the screen.
				int y = SCREEN_HEIGHT - ( ( _boardY + 1 ) * sectorHeight - screenPositionY );
				animation[ BOARD_LAYER2_STATIC ].paintAnimationQuick( image, x, y, _g );					
			}	
		
			return true;
		}
		else
		{
			return false;
		}			
	}
	
	/**
	 * Same as paintBoardPart2 but for layer 3 tiles and the layer 3 animation.
	 */
	protected boolean paintBoardPart3( Graphics _g, int _boardX, int _boardY )
	{
		int _boardNumber = levelBoard[ _boardX / BOARD_WIDTH ][ _boardY / BOARD_HEIGHT ] - 1;		
		if( _boardNumber == -1 )
			return false;
			
		if( boardLayerThree[_boardNumber] != null )
		{
			int _boardPosX = _boardX % BOARD_WIDTH;
			int _boardPosY = _boardY % BOARD_HEIGHT;
			
			if( boardLayerThree[_boardNumber][_boardPosX][_boardPosY] != 0 )
			{
				int image = boardLayerThree[_boardNumber][_boardPosX][_boardPosY];
				if( image < 0 )
					image += 256;
				image--;
				int x = _boardX * sectorWidth - screenPositionX;
				int y = SCREEN_HEIGHT - ( ( _boardY + 1 ) * sectorHeight - screenPositionY );
				animation[ BOARD_LAYER3_STATIC ].paintAnimationQuick( image, x, y, _g );
			}
		
			return true;
		}
		else
		{
			return false;
		}
				
	}
	
	/**
	 * Draws all of layer 2 and then all of layer 3 over it, so layer 3 tiles cover layer 2.
	 * Objects are drawn last, even when the cell size is unknown and the tile passes are skipped.
	 */
	protected void paintLevel( Graphics _g )
	{
				// Zmienne obslugujace pozycje plansz na ekranie
		int _width					= 0;
		int _height					= 0;
		int _sX						= 0;
		int _sY						= 0;
		int o						= 3;
		if( sectorWidth > 0 && sectorHeight > 0 )
		{
			// Rounds the visible tile count up. Example: 176 / 16 = 11 exactly, so no extra column
			// is added, while a 15 pixel cell gives 11 and then 12.
			_width						= SCREEN_WIDTH / sectorWidth;
			_height						= SCREEN_HEIGHT / sectorHeight;			
			
			if( _width * sectorWidth < SCREEN_WIDTH )
				_width++;
			if( _height * sectorHeight < SCREEN_HEIGHT )
				_height++;
			
			_sX							= screenPositionX / sectorWidth;
			_sY							= screenPositionY / sectorHeight;
		
			int i,j;
			
			
			int startY = _sY;
			// A margin of o - 1 = 2 extra rows above and 2 extra columns to the left covers tiles
			// whose images overlap the visible area; the ranges are then clamped to the level.
			int endY = _sY + _height + o - 1;
			if( startY < 0 )
			{
				startY = 0;
			}
			if( endY >= levelHeight * BOARD_HEIGHT )
			{
				endY = levelHeight * BOARD_HEIGHT - 1;
			}			
			
			
			boolean m;
			
			
			for( j = startY; j <= endY; j++ )
			{
				int startX = _sX - o + 1;
				int endX = _sX + _width;
				if( startX < 0 )
				{
					startX = 0;
				}
				if( endX >= levelWidth * BOARD_WIDTH )
				{
					endX = levelWidth * BOARD_WIDTH - 1;
				}
				for( i = startX; i <= endX; )
				{
					m = paintBoardPart2( _g, i, j );
					if( m )
					{
						i++;
					}
					else
					{
						// Jumps to the first column of the next board. Example: BOARD_WIDTH 11 and
						// i = 14 moves on to 22.
						i = ((i/BOARD_WIDTH) + 1) * BOARD_WIDTH;
					}
				}
			}
			
			startY = _sY;
			endY = _sY + _height + o - 1;
			if( startY < 0 )
			{
				startY = 0;
			}
			if( endY >= levelHeight * BOARD_HEIGHT )
			{
				endY = levelHeight * BOARD_HEIGHT - 1;
			}			
			
			for( j = startY; j <= endY; j++ )
			{
				int startX = _sX - o + 1;
				int endX = _sX + _width;
				if( startX < 0 )
				{
					startX = 0;
				}
				if( endX >= levelWidth * BOARD_WIDTH )
				{
					endX = levelWidth * BOARD_WIDTH - 1;
				}
				for( i = startX; i <= endX; )
				{
					m = paintBoardPart3( _g, i, j );
					if( m )
					{
						i++;
					}
					else
					{
						i = ((i/BOARD_WIDTH) + 1) * BOARD_WIDTH;
					}
				}
			}
		}
		paintObjects( _g );
	}
	
	/**
	 * Static so it can run with images and a camera position that do not come from a loaded level.
	 */
	public static void _paintBackground( Image gradient, Image landscape, int screenPositionX, int screenPositionY, int backgroundColor, Graphics g )
	{
		if( gradient != null )
		{
			// The gradient sits on the bottom edge and repeats across the width; without a
			// gradient the whole screen is filled with the given color.
			int y = SCREEN_HEIGHT - gradient.getHeight();
			
			for( int i = 0; i < SCREEN_WIDTH; i+= gradient.getWidth() )
				MainCanvas.drawImage( gradient, i, y, Graphics.TOP|Graphics.LEFT,g,Game.isDoublePixel );			
		}
		else
		{
			g.setColor( backgroundColor );
			g.fillRect( 0,0,SCREEN_WIDTH, SCREEN_HEIGHT );		
		}

		if( landscape != null )
		{
				// Scroling x
			int d = 3;
			int x = -( (screenPositionX/d) % landscape.getWidth() );
			int y = SCREEN_HEIGHT + ( screenPositionY/d );
			// The image is anchored by its bottom edge at y; drawing is skipped once it lies fully
			// above or below the screen.
			if( y <= 0 || (y - landscape.getHeight() ) >= SCREEN_HEIGHT )
				return;
			
			for( ; x < SCREEN_WIDTH; x+=landscape.getWidth() )
				MainCanvas.drawImage( landscape, x, y, Graphics.LEFT|Graphics.BOTTOM,g,Game.isDoublePixel );
		}		
	}
	
	/**
	 * Draws with the instance's images and the shared camera offset.
	 */
	protected void paintBackground( int backgroundColor, Graphics g )
	{
		_paintBackground( gradient, landscape, screenPositionX, screenPositionY, backgroundColor, g );
	}
}
