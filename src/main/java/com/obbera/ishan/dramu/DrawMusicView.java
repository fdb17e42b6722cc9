/*
 * Turns finger strokes on a grid of 14 columns by 7 rows of note tiles into sound and into a
 * recording that can be replayed. A render thread calls onDraw in a loop. On first use onDraw
 * builds the tile layer (mBitmap) and the stroke layer (pBitmap); on every frame it stacks the
 * stroke layer over the tile layer, saves sheets, and starts playback when playmusic is 1. The
 * touch helpers draw strokes and pass each point to DrawingToSoundMapping, which plays the tile's
 * note and appends a copy of the tile to MegaTileStore. Every gesture is also logged to fing1, so
 * RenderSaved can feed it back through the same helpers. Playback runs StartMusicPlayProcess on
 * its own thread, which shares the view's flags and tile tables with the render and touch code.
 */
package com.obbera.ishan.dramu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.SoundPool;
import android.util.FloatMath;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The public fields act as the control surface: callers set flags such as playmusic, SuperErace,
 * IsNewMsheet or Isrepeat, and the render thread or the playback thread acts on them on its next
 * pass.
 */
public class DrawMusicView extends SurfaceView implements SurfaceHolder.Callback {   
	
	/**
	 * Each use in this class checks it for null first, so with no pool set every sound call does
	 * nothing.
	 */
	public static SoundPool soundPool; 
	/**
	 * Maps the view's sound ids to SoundPool sample ids. Key 1 is looked up for every note of the
	 * first instrument, and keys 8 to 21 for the other two instruments.
	 */
	public static HashMap<Integer, Integer> soundsMap; 
    /**
     * Left and right volume passed to every SoundPool.play call.
     */
    public float Svolume;      
    /**
     * Set when the surface is destroyed and cleared when it is created. While true, onDraw draws
     * nothing, playback stops looping, and any sound request pauses the pool instead of playing.
     */
    public boolean superstop =false;
    // Finger movement
    private float mX, mY;  // finger1 coordination 
    private float mX2, mY2;// Finger2 coordination 
    private float mdx,mdy; // finger1's last move difference
    private float m2dx,m2dy;// finger2's last move difference 
    private float evx,evy;// coordinates of the last touch event
    /**
     * Set to 1 by a tap. PaintTiles and any stroke move reset it to 0.
     */
    public int RearrangeTiles=0; // flag of updating the tiles 
    /**
     * Pixels a finger must move on one axis before a stroke segment is drawn. A release within
     * this distance of the press on both axes counts as a tap.
     */
    private static final float TOUCH_TOLERANCE = 4;  
    int soundid1;
    /**
     * Hold the 1-based column (1 to 14) and row (1 to 7) of the tile under the last mapped point.
     */
    private int playnum,playnumy;// to identify which tile to fill 
    public int soundresult; // stream id of the last played sound
    private float mxclick,myclick;// Click Tolerance 
    private float dxclick,dyclick; //Click and finger up tolerance 
    /**
     * Instrument used for the sound a tap plays: 1 and 2 pick the first and second sample sets,
     * and any other value picks the third.
     */
    public int lastpainttype =1;  
    private int painttypeInd; // Finger2 paint type 
    public int midsoundid=0;
    public int tiletextcolor = android.R.color.black;  
    public int Prev_Inst_type =0;// which instrument 
    public int TileCounter =0;
    
    /**
     * Tile key plus instrument digit of the last tile finger one reached. For example, key "31"
     * with instrument 2 gives "312". A point that maps to the same string is not recorded again.
     */
    String PreviousTileName = "";
    int PreviousYcord=0;
    int PreviousXcord=0;
    
    /**
     * Same bookkeeping for finger two, kept apart so the two fingers do not suppress each other's
     * tiles.
     */
    String sleeplessPreviousTileName = "";
    int sleeplessPreviousYcord=0;
    int sleeplessPreviousXcord=0;
    
    int tempsoundid=0;
    int clearind=0;       
    /**
     * At 0, the next playmusic request may start a playback thread. It is set to 1 once a thread
     * starts, and back to 0 by a new touch or when that thread finishes.
     */
    int PlayInd=0;      
    /**
     * True while a playback thread runs; onTouchEvent ignores all input meanwhile.
     */
    boolean isPlaying=false;     
    int previousplaytime=0;
    
    // Add order counters for the recorded tiles
    int P1addorderNum=0; 
    int P2addorderNum=0;
    int P3addorderNum=0;
    
    // Sets the Gradient for the tiles fill in 
    private LinearGradient gradiantwhite = new LinearGradient(0, 0, 20, 40, 
    		 Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP); 
 
    /**
     * Pixel width and height of one tile. A width of 0 means the bitmaps and tiles must be built,
     * which onDraw does on its next pass.
     */
    public int BasicWidthUnit=0;
    public int BasicHeightUnit=0;
    /**
     * Instrument of finger one, from 1 to 3. The value 9 turns off the mapping from strokes to
     * sounds.
     */
    public int painttype=1;      
    /**
     * Tempo index stored with each recorded tile and event. makethredsleeps turns 0 to 4 into gaps
     * of 850, 300, 230, 165 and 115 ms.
     */
    public int SpeedCounter=1; 
    /**
     * Set to 1 to have onDraw snapshot the current sheet and start playback. onDraw resets it to 0
     * on the same pass.
     */
    public int playmusic=0; 
    /**
     * Becomes 1 when a playback thread starts. Together with IsStillPlaying, it turns on the note
     * animation in onDraw.
     */
    public int playMusicBackGround=0;
    public Boolean SuperErace=false;// Clears sheets and tiles on the next draw
    /**
     * Set to 1 for every played tile and to 3 when playback ends.
     */
    public int ultimateplay=0;
    /**
     * True from the start of playback until it ends. While true, playSound stays silent unless
     * Isrepeat is set, and onDraw shows the saved sheet of the note being played whenever any
     * sheets are saved.
     */
    public Boolean IsStillPlaying=false; 
    /**
     * When true, playback uses the current SpeedCounter for every gap instead of each tile's
     * stored speed.
     */
    public Boolean IsPlySpeedChng=false;
    /**
     * Asks the next onDraw to store the current sheet and clear the drawing for a new one.
     */
    public Boolean IsNewMsheet=false;
    /**
     * When true, moves draw and record nothing, and a tap only plays the tile's note without
     * changing it.
     */
    public Boolean DrwingModeoff=false;  
    /**
     * Keeps the playback loop running and lets sounds play while IsStillPlaying is true.
     */
    public Boolean Isrepeat=false;

    
    // ---- Save the seperate sheets ------------------------------------------------------------------------------
    ArrayList<Bitmap> bitmapArray = new ArrayList<Bitmap>();      
    /**
     * Number of notes played in the current playback run.
     */
    public int playcount=0;
    /**
     * Index of the sheet being drawn. Each recorded tile stores it, and bitmapArray holds one
     * snapshot per index.
     */
    public int sheetcount =0;
    /**
     * Sheet that onDraw shows during playback, taken from the tilesheet field of the tile just
     * played.
     */
    public int sheetshowcount =0;
    public boolean Issheetchange=false; 
    
    
    // ---------------- Tile Array ---------------------------------------------
    private Hashtable<String,Tile> TilesStore = new Hashtable<String, Tile>();
    /**
     * Copies of tiles in the order strokes reached them; StartMusicPlayProcess plays this list
     * from first to last.
     */
    public ArrayList<Tile> MegaTileStore = new ArrayList<Tile>();  
    /**
     * Every touch step in order, with its instrument, sheet and speed, so that RenderSaved can
     * redraw and re-record the piece.
     */
    public ArrayList<InputRecreateFing> fing1 = new ArrayList<InputRecreateFing>();
    /**
     * Filled only by FillReturnMsg.
     */
    public ArrayList<InputRecreateFing> remoteMsg = new ArrayList<InputRecreateFing>();
	
    // ----- Blurr Paint -----------------------------------------------------------------------------------------
    Paint pnt=null;
    /**
     * Text paint for the note labels drawn during the playback animation; its text size changes
     * every frame.
     */
    Paint pnttxtAnima=null;
    public Paint _redpaintSimple;
    /**
     * The blur paints are wide, blurred copies of the simple paints. They draw a glow behind a
     * playing tile's label in its instrument's colour.
     */
    public Paint _redpaintBlur;
    public Paint _greenpaintSimple;
    public Paint _greenpaintBlur;
    public Paint _bluepaintSimple;
    public Paint _bluepaintBlur;
    /**
     * Water-drop image, later scaled to half a tile. green holds the same image scaled to a whole
     * tile and is drawn over each animating tile.
     */
    public Bitmap red;
    public Bitmap green;   
    Paint  Borderpaint=null;
    /**
     * Render thread that calls onDraw in a loop. surfaceCreated replaces it with a fresh thread
     * each time the surface appears.
     */
    public TutorialThread _thread;   
    
        // Canvas 
    private Paint       mPaint; // Tile 1
    /**
     * mCanvas draws into mBitmap, the tile layer, and pCanvas draws into pBitmap, the stroke
     * layer. onDraw stacks the stroke layer over the tile layer.
     */
    private Canvas      mCanvas;
    private Bitmap      mBitmap;  
    private Bitmap      pBitmap; // player bitmap
    
    private Paint       mBitmapPaint;  
    /**
     * Each stroke is drawn twice, once with a solid 3 px paint and once with a 4 px blurred paint,
     * which gives lines a soft edge.
     */
    private Paint       mPaintBlur; 
    private Canvas      pCanvas;
    private Paint       pBitmapPaint;
    private Paint       mPaint2;   // Tile 2
    private Paint       mPaintBlur2; 
    private Paint       mPaint3;  //Tile 3
    private Paint       mPaintBlur3;    
   
    /**
     * Note labels read from a resource array. The code indexes entries 0 to 6, so the array needs
     * at least seven entries.
     */
    public String[] mnotes;     
 
       
    /**
     * Registers for surface callbacks, builds every paint, decodes the drop image and reads the
     * note labels. Bitmaps are created later in onDraw, once the canvas size is known.
     */
    public DrawMusicView(Context context) { 
    	super(context);  
    	getHolder().addCallback(this); 
    	  

    	    // border around tiles  
    	    Borderpaint = new Paint();      
    	    Borderpaint.setColor(Color.MAGENTA);
    	    Borderpaint.setStyle( Paint.Style.STROKE);
    	    Borderpaint.setStrokeWidth(1);   
 
    	    pnt = new Paint();      
    	    pnt.setColor(Color.WHITE); 
    	    pnt.setStrokeWidth(2);    
    	    Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD); 
    	    pnt.setTextSize(18);
    	    pnt.setTypeface(tf); 
    	    
    	    pnttxtAnima = new Paint();      
    	    pnttxtAnima.setColor(Color.WHITE);
    	    pnttxtAnima.setTextSize(8);
    	    pnttxtAnima.setTypeface(tf);
    		
    	    // ------------------------------ Read Blurr ------------------------------------------------------   	    
    		_redpaintSimple = new Paint();  
    		_redpaintSimple.setAntiAlias(true);    		
    		_redpaintSimple.setDither(true);    	    
    		_redpaintSimple.setColor(Color.RED);
    		_redpaintSimple.setStrokeWidth(5);    
    		_redpaintSimple.setStyle(Paint.Style.STROKE);
    		_redpaintSimple.setStrokeJoin(Paint.Join.ROUND);
    		_redpaintSimple.setStrokeCap(Paint.Cap.ROUND);
    		 
    		
    		// Copies every setting of the simple red paint, then widens the stroke to 30 px and
    		// adds a blur of radius 15.
    		_redpaintBlur = new Paint();
    		_redpaintBlur.set(_redpaintSimple);  
    		_redpaintBlur.setColor(Color.RED);
    		_redpaintBlur.setStrokeWidth(30);  
    		_redpaintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));  
    		
    		
    	// GREEN Paint
    		_greenpaintSimple = new Paint();  
    		_greenpaintSimple.setAntiAlias(true);    		
    		_greenpaintSimple.setDither(true);    	    
    		_greenpaintSimple.setColor(Color.GREEN);
    		_greenpaintSimple.setStrokeWidth(5);    
    		_greenpaintSimple.setStyle(Paint.Style.STROKE);
    		_greenpaintSimple.setStrokeJoin(Paint.Join.ROUND);
    		_greenpaintSimple.setStrokeCap(Paint.Cap.ROUND);
    		 
    		
    		_greenpaintBlur = new Paint();
    		_greenpaintBlur.set(_greenpaintSimple);  
    		_greenpaintBlur.setColor(Color.GREEN);
    		_greenpaintBlur.setStrokeWidth(30);  
    		_greenpaintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));      	     		 		 		
    		
    		
    	// Blue Paint
    		_bluepaintSimple = new Paint();  
    		_bluepaintSimple.setAntiAlias(true);    		
    		_bluepaintSimple.setDither(true);    	    
    		_bluepaintSimple.setColor(Color.BLUE);
    		_bluepaintSimple.setStrokeWidth(5);    
    		_bluepaintSimple.setStyle(Paint.Style.STROKE);
    		_bluepaintSimple.setStrokeJoin(Paint.Join.ROUND);
    		_bluepaintSimple.setStrokeCap(Paint.Cap.ROUND);
    		 
    		
    		_bluepaintBlur = new Paint();
    		_bluepaintBlur.set(_bluepaintSimple);  
    		_bluepaintBlur.setColor(Color.BLUE);
    		_bluepaintBlur.setStrokeWidth(30);  
    		_bluepaintBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));      	     		 		 		

    		// --------------------- Bitmap Drop ---------------------------------------
    		red = BitmapFactory.decodeResource(getResources(), R.drawable.waterdrop);
    		
    		
    		mPaint = new Paint();
    		
    		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    		pBitmapPaint = new Paint(Paint.DITHER_FLAG);  
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.parseColor("#4CAF50"));  //Green Color
            // SRC mode writes the paint's pixels, alpha included, over whatever lies beneath.
            // Crossing strokes therefore replace each other instead of blending.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mPaint.setAlpha(160);  
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND); 
            mPaint.setStrokeWidth(3);

        	mPaintBlur = new Paint();
        	mPaintBlur.set(mPaint);   
        	mPaintBlur.setColor(Color.parseColor("#4CAF50")); 
        	mPaintBlur.setStrokeWidth(4);
        	mPaintBlur.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        	
        	// Blue  
        	mPaint2 = new Paint();
            mPaint2.setAntiAlias(true);
            mPaint2.setDither(true);
            mPaint2.setColor(Color.BLUE);
            mPaint2.setAlpha(160);  
            mPaint2.setStyle(Paint.Style.STROKE); 
            mPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mPaint2.setStrokeJoin(Paint.Join.ROUND);
            mPaint2.setStrokeCap(Paint.Cap.ROUND); 
            mPaint2.setStrokeWidth(3);

            
            mPaintBlur2 = new Paint();
        	// Takes the green stroke paint's style and SRC mode, then switches to blue with a 4 px
        	// stroke and a 5 px blur.
        	mPaintBlur2.set(mPaint);  
        	mPaintBlur2.setColor(Color.BLUE);
        	mPaintBlur2.setStrokeWidth(4);
        	mPaintBlur2.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        	
        	// Red
        	mPaint3 = new Paint();
            mPaint3.setAntiAlias(true);
            mPaint3.setDither(true);
            mPaint3.setColor(Color.RED); 
            mPaint3.setAlpha(160); 
            mPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            mPaint3.setStyle(Paint.Style.STROKE);
            mPaint3.setStrokeJoin(Paint.Join.ROUND);
            mPaint3.setStrokeCap(Paint.Cap.ROUND); 
            mPaint3.setStrokeWidth(3);

        	mPaintBlur3 = new Paint();
        	mPaintBlur3.set(mPaint);  
        	mPaintBlur3.setColor(Color.RED);
        	mPaintBlur3.setStrokeWidth(4);
        	mPaintBlur3.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
        	
        		  
        	// ------------------------------ Read Blurr End ----------------------------------------------  
        	mnotes =getResources().getStringArray(R.array.mnotes); 
		        	
        	// This first thread is never started here; surfaceCreated makes and starts its own.
        	_thread =new TutorialThread(getHolder(), this);   
        	 		
    }

// ------------------- Mapping Drawing into Sounds ----------------------------------------------- 
   
    public void playSound(int sound,float fSpeed) {    	      	            
        // Plays only while the surface is alive and either no playback is running or Isrepeat is
        // set. Otherwise it pauses every active stream.
        if (!superstop && (Isrepeat || !IsStillPlaying)){
            try {               
                // Errors from the pool are swallowed, so a failed sound never stops the touch
                // thread or the playback thread.
                Soundpoolplay(sound,fSpeed);
            } catch (Exception  e) {}
        }
        else if(soundPool!=null) {         	
            soundPool.autoPause();
        }
    }  

  /**
   * Builds the 98 tiles of the grid into TilesStore, each a white rectangle with a note label,
   * then paints them on the tile layer. It runs only when BasicWidthUnit is nonzero, so onDraw
   * sets a provisional unit first. Here the units become the canvas width over 14 and the height
   * over 7; for example, 1000 by 600 px gives 71 by 85.
   */
  public void DrawTiles(){     
	  if (BasicWidthUnit!=0){
	    int x1 = mCanvas.getWidth()/14;// 14 columns  
	    int y1 = mCanvas.getHeight()/7;// 7 rows   
	    BasicWidthUnit = x1;
	    BasicHeightUnit = y1;
 
		    for(int j=0;j<=6;j++){
		    	for(int i=0;i<=13;i++){
		    		 
		    		    int x = i*x1;
		    		    int y = j*y1; 
				        ShapeDrawable mDrawable = new ShapeDrawable(new RectShape());  
				        mDrawable.getPaint().setShader(gradiantwhite);   
				        
				        // On a 1000 px canvas, column 13 spans 923 to 1000: its right edge adds
				        // the 6 px left over after 14 columns of 71.
				        if (i==13){
				        		mDrawable.setBounds(x, y, x+x1 +mCanvas.getWidth() - (i*x1+x1), y+y1);      	 
				        } // last column takes the remaining width
				        else 
				        	mDrawable.setBounds(x, y, x+x1, y+y1);   
				                   
						   // Keys are the 1-based column followed by the row, so column 12, row 3
						   // gives "123". DrawingToSoundMapping and UpdateTile build keys the same
						   // way.
						   String stilename = Integer.toString(i+1)+ Integer.toString(j+1);  
						   String displaytext = "OO"; 
				          // Column i gets label mnotes[i mod 7] and a colour for that note, so
				          // columns 7 to 13 repeat the pattern of columns 0 to 6.
				          switch(i)
						   { 
							case 0:
								displaytext = mnotes[0];
								tiletextcolor=Color.BLACK;
						         break;  
							case 1 :
								displaytext = mnotes[1]; 
								tiletextcolor=Color.parseColor("#F3B414");
								break;  
							case 2 : 
								displaytext = mnotes[2];
								 tiletextcolor=Color.BLUE;
								break;   
							case 3 :
								displaytext = mnotes[3];
								 tiletextcolor=Color.CYAN;
								break; 
							case 4 :
								displaytext = mnotes[4];
								 tiletextcolor=Color.GREEN;
								break; 
							case 5 :
								displaytext = mnotes[5];
								 tiletextcolor=Color.RED;
								break; 
							case 6 : 
								displaytext = mnotes[6]; 
								 tiletextcolor=Color.MAGENTA;
								break; 
							case 7 :
								displaytext = mnotes[0];
								 tiletextcolor=Color.BLACK;
								break; 
							case 8 : 
								displaytext = mnotes[1];
								tiletextcolor=Color.parseColor("#F3B414");
								break; 
							case 9 :
								displaytext = mnotes[2];
								 tiletextcolor=Color.BLUE;
								break; 
							case 10 : 
								displaytext = mnotes[3];
								 tiletextcolor=Color.CYAN;
								break; 
							case 11 : 
								displaytext = mnotes[4]; 
								 tiletextcolor=Color.GREEN;
								break; 
							case 12 : 
								displaytext = mnotes[5]; 
								 tiletextcolor=Color.RED;
								break; 
							case 13 :
								displaytext = mnotes[6];
								 tiletextcolor=Color.MAGENTA;
								break; 
				         } 
				       
						// For example, column index 9 gives 10, which folds to sound id 3 and
						// matches label mnotes[2].
						midsoundid = i+1;
						if (midsoundid>7){ midsoundid = midsoundid-7; } // 14 columns share the 7 notes
						Tile t = new Tile(x,y,mDrawable,midsoundid, displaytext, tiletextcolor);   
				        // Replaces any tile already stored under the key, so a rebuild also resets
				        // notes that taps had changed.
				        TilesStore.put(stilename,t);
		    	} 
		    }  	   
		    
		    PaintTiles(0);
	  } 
    } 
     
    /**
     * Draws every tile and its label onto the tile layer, plus magenta grid lines along the top
     * edge of each row and the left edge of each column. Only the argument 0 draws anything;
     * RearrangeTiles is cleared in every case.
     */
    public void PaintTiles(int RestructTile){  
    	if (RestructTile==0){
	         for (Tile t : TilesStore.values()) {  
	        	 t.shape.draw(mCanvas);      
	        	 pnt.setColor(t.TileTextColor);
	        	 // The label starts a quarter tile left of the tile centre, so a short note name
	        	 // sits roughly centred.
	        	 mCanvas.drawText(t.tiletext, t.shape.getBounds().centerX()-BasicWidthUnit/4, t.shape.getBounds().centerY(), pnt);
	        	 for (int i=0;i<=6;i++){ 
	        		 mCanvas.drawLine( 0 ,  BasicHeightUnit * i, mCanvas.getWidth(), BasicHeightUnit * i, Borderpaint );  
	        	 }  
	        	 for (int j=0;j<=13;j++){ 
	        		 mCanvas.drawLine(  BasicWidthUnit * j, 0 ,  BasicWidthUnit * j,  mCanvas.getHeight(), Borderpaint );  
	        	 }
	         }
    	 }   
    	RearrangeTiles=0;
    }  
/**
 * Makes a separate Tile holding the stored tile's values as they are now, so later changes to the
 * live tile do not alter the recording. BubbleY and animateflip2 are not copied, and shape refers
 * to the same drawable object.
 */
public Tile GetCopyOfTile(Tile T2){
	Tile T1= new Tile();
	
	T1.corX = T2.corX;
	T1.corY = T2.corY;
	T1.shape = T2.shape;
	T1.soundid = T2.soundid;
	T1.tiletext = T2.tiletext;
	T1.X_Direction_const = T2.X_Direction_const;
	T1.AddOrder = T2.AddOrder;
	T1.SortOrder = T2.SortOrder;
	T1.Ins_type = T2.Ins_type;
	T1.tilekey = T2.tilekey;
	T1.animateFlip = T2.animateFlip;
	T1.speed = T2.speed;
	T1.TileTextColor = T2.TileTextColor;
	T1.sleepless = T2.sleepless;
	T1.tilesheet = T2.tilesheet;
	
	return T1;
}

/**
 * Finds the tile under a stroke point. When the point enters a different tile, or the instrument
 * changes, it records a copy of that tile in MegaTileStore and plays it. SecondPaint selects
 * finger two's bookkeeping and marks the tile sleepless. Nothing happens when painttype is 9 or
 * when no tile exists for the key.
 */
public void DrawingToSoundMapping(float x1, float y1, int painttypeInd2, Boolean SecondPaint){  
	if (painttype!=9)
	{ 
	        // With 80 px tiles, x = 170 gives ceil(2.125) = 3. A point exactly on the left or top
	        // edge gives 0, and a point past the grid gives 15 or 8, so these are clamped into 1
	        // to 14 and 1 to 7.
	        playnum = (int) FloatMath.ceil(x1/BasicWidthUnit) ;
		    playnumy= (int)  FloatMath.ceil (y1/BasicHeightUnit);             
	   
	    	if (playnum==0) playnum=1;
	    	if (playnum==15) playnum=14;
		    if (playnumy==0) playnumy=1;
		    if (playnumy==8) playnumy=7; 
		    String tilename = String.valueOf(playnum) + String.valueOf(playnumy);  
		      
		    if (SecondPaint==false){
				    		
			    int y1pnt = Math.abs(PreviousYcord) - Math.abs(playnumy);  
			    int x1pnt = Math.abs(PreviousXcord) - Math.abs(playnum);
			    
			    y1pnt = Math.abs(y1pnt);
			    x1pnt = Math.abs(x1pnt); 
		 
			    	// The compared string includes the instrument, so redrawing the same tile with
			    	// another instrument counts as a new tile.
			    	if (((tilename +painttypeInd2).equalsIgnoreCase(PreviousTileName)==false)||((y1pnt >BasicHeightUnit) && (x1pnt >BasicWidthUnit))){ 
			    		Tile t;   
							         if (TilesStore.get(tilename)!=null){   
							        	// The live tile is changed in place and then copied, so
							        	// TilesStore shows the values of each tile's latest
							        	// recording.
							        	t =  TilesStore.get(tilename);  
							        	t.tilekey = tilename;
							        	t.X_Direction_const = playnum; 
							        	t.BubbleY=1;  
							        	t.tilesheet=sheetcount;  
							        	
									       if (painttypeInd2==1) { 
									    	   t.Ins_type = 1;  
									    	   // One counter orders the tiles of all three
									    	   // instruments and both fingers, so AddOrder gives a
									    	   // single drawing sequence. SortOrder tags that
									    	   // number with A, B or C by instrument.
									    	   P1addorderNum++;
									    	   t.AddOrder = P1addorderNum;
									    	   t.SortOrder = String.valueOf(t.AddOrder) + "A";
									    	   t.speed = SpeedCounter;  
									    	   
									    	   MegaTileStore.add(GetCopyOfTile(t)); 
									    	   
						        	           playSound(t.soundid,1.0f);         	    
						        	        } 
									       
							         if (painttypeInd2==2) { 
								    	   t.Ins_type = 2;  
								    	   P1addorderNum++;
							    	       t.AddOrder = P1addorderNum;
								    	   t.SortOrder = String.valueOf(t.AddOrder) + "B";
								    	   t.speed = SpeedCounter;  
								    	    
								    	   MegaTileStore.add(GetCopyOfTile(t)); 
								    	        	           
								    	   // Instrument 2 uses sound ids 8 to 14 and instrument 3
								    	   // uses 15 to 21, obtained by adding 7 or 14 to the
								    	   // tile's note.
								    	   playSound(t.soundid+7,1.0f);
								    	}
								    	  
									       
						         if (painttypeInd2==3) { 
							    	   t.Ins_type = 3;  
							    	   P1addorderNum++;
						    	       t.AddOrder = P1addorderNum;
							    	   t.SortOrder = String.valueOf(t.AddOrder) + "C";
							    	   t.speed = SpeedCounter;
							    	   
							    	   MegaTileStore.add(GetCopyOfTile(t)); 
							    	        	           
								       playSound(t.soundid+14,1.0f);
								    	}
						       }   
							         
								// Updated even when no tile was found, so the same key is not
								// looked up again on every move inside it.
								PreviousTileName =tilename+painttypeInd2;   
					    		PreviousYcord=playnumy;
					    		PreviousXcord=playnum ; 
	  		    	}
		   } // Finger one
		  	else{  
				    int y1pnt2 = Math.abs(PreviousYcord) - Math.abs(playnumy);  
				    int x1pnt2 = Math.abs(PreviousXcord) - Math.abs(playnum);
				    
				    y1pnt2 = Math.abs(y1pnt2);
				    x1pnt2 = Math.abs(x1pnt2);  
 			    	if (((tilename +painttypeInd2).equalsIgnoreCase(sleeplessPreviousTileName)==false)||((y1pnt2>BasicHeightUnit) && (x1pnt2>BasicWidthUnit))){ 
			    		  Tile t;  
							         if (TilesStore.get(tilename)!=null){
							        	  t =  TilesStore.get(tilename); 
							        	  t.tilekey = tilename;
							        	  t.X_Direction_const = playnum; 
							        	  t.BubbleY=1;  
							        	  t.tilesheet=sheetcount; 
							        	  // Marks tiles reached by finger two. During playback,
							        	  // the gap after such a note can shrink to 15 ms, so the
							        	  // next note sounds almost together with it.
							        	  t.sleepless = true;
							        	  
									       if (painttypeInd2==1) { 
									    	   t.Ins_type = 1;  
									    	   P1addorderNum++;
									    	   t.AddOrder = P1addorderNum;
									    	   t.SortOrder = String.valueOf(t.AddOrder) + "A";
									    	   t.speed = SpeedCounter;    
									    	   
									    	   MegaTileStore.add(GetCopyOfTile(t)); 
									    	   
						        	           playSound(t.soundid,1.0f);         	       
						        	        } 
									       
							         if (painttypeInd2==2) { 
								    	   t.Ins_type = 2;  
								    	   P1addorderNum++;
							    	       t.AddOrder = P1addorderNum;
								    	   t.SortOrder = String.valueOf(t.AddOrder) + "B";
								    	   t.speed = SpeedCounter;    
								    	  
								    	   MegaTileStore.add(GetCopyOfTile(t)); 
								    	        	           
								    	   playSound(t.soundid+7,1.0f); 
								    	}
								    	  
									       
						         if (painttypeInd2==3) { 
							    	   t.Ins_type = 3;  
							    	   P1addorderNum++;
						    	       t.AddOrder = P1addorderNum;
							    	   t.SortOrder = String.valueOf(t.AddOrder) + "C";
							    	   t.speed = SpeedCounter;
							    	   
							    	   MegaTileStore.add(GetCopyOfTile(t)); 
							    	       	           
								       playSound(t.soundid+14,1.0f); 
								    	}
						       }   
							         
							    sleeplessPreviousTileName =tilename+painttypeInd2;   
						    	sleeplessPreviousYcord=playnumy;
						    	sleeplessPreviousXcord=playnum ; 
 			    	}// eof for out put the music msg on tiles 
		  	} // Finger two
		  
	}// eof for playshape 
} // eof for drawing to music 
  
// ---------------------------------------- Sound Play ---------------------------------------------------------
public void StartMusicPlayProcess(){  
      // Runs on the playback thread. After clearing all animation flags, it walks MegaTileStore in
      // recorded order; for each tile it flags the live tile for the bubble animation, plays the
      // note for its instrument and sleeps for the tile's tempo. The pass repeats while Isrepeat
      // is true and superstop is false. Afterwards the state flags are reset so that onDraw
      // returns to the live drawing.
      if (!superstop){
		int prev_inst_type=0;
		playcount=0;
	    SortMusicEvents();  
	    while (Isrepeat && (!superstop)) {    	   
	      for (int i = 0; i<=MegaTileStore.size()-1 ; i++){ 
	    	
	    	Tile t = MegaTileStore.get(i);
	    	
	    	// Flags the live grid tile rather than the copy, because onDraw animates tiles from
	    	// TilesStore; BubbleY = 1 restarts its 40-frame animation.
	    	TilesStore.get(t.tilekey).animateFlip=1;
	    	TilesStore.get(t.tilekey).Ins_type = t.Ins_type;
	    	TilesStore.get(t.tilekey).BubbleY=1;   
	    	TilesStore.get(t.tilekey).speed = t.speed;   
	    	 
	    	// A finger-two note whose instrument differs from the note before it is followed by
	    	// only 15 ms. For example, type 1, then a sleepless type 2, then type 1 plays the last
	    	// two almost together. A sleepless note of the same instrument as the note before it
	    	// keeps the normal gap.
	    	boolean IsSleepLess=false;
	    	if (t.sleepless){
		    	if (prev_inst_type==t.Ins_type)
		    	  IsSleepLess=false;
		    	else
		    	  IsSleepLess=true;
	    	}  
	    	prev_inst_type=t.Ins_type;
	    	
	    	if (t.Ins_type==1){
	             playSound(t.soundid,1.0f);
	             makethredsleeps(t.soundid,t.speed,IsSleepLess);   
	             playcount = playcount +1;    
	    	} 
	    	if (t.Ins_type==2){  
	           	 playSound(t.soundid+7,1.0f);
	           	 makethredsleeps(t.soundid+7,t.speed,IsSleepLess);
	           	 playcount = playcount +1;
	           	 
	    	} 
	    	if (t.Ins_type==3){
	              playSound(t.soundid+14,1.0f);
	              makethredsleeps(t.soundid+14,t.speed,IsSleepLess);
	              playcount =playcount +1; 
	             } 	  
	    	
	    	// Shows the sheet the tile was drawn on, so playback flips through the sheets in step
	    	// with the notes.
	    	sheetshowcount = t.tilesheet;  
	    	playmusic=0;
	    	ultimateplay=1;  
	    
	    }
	  } 
      // PlayInd stays 1 until SoundRunnable sets it back to 0, so onDraw cannot start a second run
      // meanwhile.
      PlayInd=1;    
      ultimateplay=3;
      playMusicBackGround=0;
      IsStillPlaying=false;
      IsPlySpeedChng=false;
      }   
}     

/**
 * Pauses the playback thread between notes. Speeds 0 to 4 wait 850, 300, 230, 165 and 115 ms, any
 * other value does not wait, and a sleepless note waits 15 ms. IsPlySpeedChng swaps in the current
 * SpeedCounter. When playback may not sound, the method pauses the pool instead of waiting.
 */
public void makethredsleeps(int s_id, int speed,Boolean sleepless){   
	
	  try {            
		  if (!superstop && (Isrepeat || !IsStillPlaying)) {
			if (IsPlySpeedChng) 
				speed = SpeedCounter; 
			if (sleepless){
				Thread.sleep(15);
			}
			else{
		          if (speed == 0) Thread.sleep(850); 
				  if (speed == 1) Thread.sleep(300);
				  if (speed == 2) Thread.sleep(230);
				  if (speed == 3) Thread.sleep(165);
				  if (speed == 4) Thread.sleep(115);   
			}  
		  }
		  else if(soundPool!=null) {
			  soundPool.autoPause();
		  }
		  
      }catch (InterruptedException e) {  }
}  

/**
 * Clears the animation flag on every live tile before a playback run, so only tiles played in this
 * run animate.
 */
public void SortMusicEvents(){    
    	 for (Tile t : TilesStore.values()) {   	
    		t.animateFlip=0;
    	}   
}
 
/**
 * Any size change ends the playing state, so onDraw stops showing saved sheets.
 */
@Override 
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
	IsStillPlaying = false;
}  
 
/**
 * Clears the stop flags and starts a new render thread each time the surface becomes available. A
 * Java Thread can be started only once, so the old thread is never restarted.
 */
@Override
public void surfaceCreated(SurfaceHolder holder) {     
	superstop=false;
	IsStillPlaying = false;
	Isrepeat=false;	
	_thread = new TutorialThread(getHolder(), this);
	_thread.setRunning(true); 
	_thread.start(); 
}
/**
 * Restarts rendering when the current thread is not running, using the same fresh-thread rule as
 * surfaceCreated.
 */
public void startDramuThread(){
	if (!_thread._run){ 
		_thread = new TutorialThread(getHolder(), this);
		_thread.setRunning(true);
		_thread.start(); 
	}
}
 
@Override
public void surfaceDestroyed(SurfaceHolder holder) {
		 // Mutes sound and sets superstop first, so the playback thread and onDraw stop. It then
		 // stops the render thread and waits for it, retrying after each interrupt, because the
		 // surface may not be drawn to once this callback returns.
		 if(soundPool!=null) {
      			 soundPool.autoPause();
      		 }
		 superstop=true; 
		 IsStillPlaying=false;
		 if (_thread!=null){
			 _thread.setRunning(false);
		     boolean retry = true;
		     while(retry) {
			    	 try { 
						_thread.join(); 
						retry = false;
			     	} catch (InterruptedException e) { 
				      // we will try it again and again... 
				      }       	
				} 
		  }
}  

/**
 * TutorialThread calls this for each frame with the surface canvas, under drawLock. The steps run
 * in order: a SuperErace reset, then either starting playback or building the bitmaps, then
 * composing the layers, handling a new sheet, and drawing the playback animation on top.
 */
@Override
protected void onDraw(Canvas canvas) {    	
		super.onDraw(canvas);
		if (!superstop){    
		 // SuperErace drops all sheets, tiles and recorded notes. Setting BasicWidthUnit to 0
		 // makes the branch below rebuild the bitmaps and grid in this same pass.
		 if (SuperErace) {  
			    playmusic =0;
			    BasicWidthUnit = 0;// Cause for drawing the Sheet
			    playMusicBackGround=0;
			    IsNewMsheet=false;
			   
			    bitmapArray.clear();
			   
			    Issheetchange=false;
		        sheetcount=0;
		        sheetshowcount=0;
			    TilesStore.clear();     
			    if (playMusicBackGround==0) MegaTileStore.clear(); 

			    SuperErace=false;    	
		        }  
			    if (playmusic==1) {   
			 
			        // Saves the stroke layer as the current sheet before playback: it is appended
			        // when sheetcount equals the list size, and otherwise replaces the last entry.
			        // For example, after one new sheet the list has 2 entries and sheetcount is 1,
			        // so entry 1 is replaced.
			        if (bitmapArray.size()>0){
			        		if (sheetcount==bitmapArray.size()){
					            	bitmapArray.add(Bitmap.createBitmap(pBitmap));
					            } 
					            else{
					            	bitmapArray.remove(bitmapArray.size()-1);
					            	bitmapArray.add(Bitmap.createBitmap(pBitmap));
					            }  
			        } 
			        
					            playmusic =0;  
					            // Starts at most one playback thread, since PlayInd stays 1 until
					            // the thread ends or a new touch clears it; isPlaying blocks touch
					            // input meanwhile.
					            if (PlayInd==0){   
					            	// Sound Play In New Thread 
					            	IsStillPlaying = true;
										SoundRunnable sr =new SoundRunnable();  
										Thread musicT = new Thread(sr);  
									      isPlaying=true;  
										    playMusicBackGround=1;     
										    musicT.start();          
									 
					    	            playmusic =0;
					    	            PlayInd=1;
								
					    		 }
					            
				 }  
				 else 
				 {
					// Or if the Bitmap Is not initialized or if it was over written ; then i try to reinit.
				     if (playmusic==0 && BasicWidthUnit ==0){    
		 				// Both layers match the canvas size. ARGB_8888 keeps the transparency that
		 				// lets the tile layer show through the stroke layer drawn above it.
		 				mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		 				pBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		 		    
		 			    mCanvas = new Canvas(mBitmap);
		 				pCanvas = new Canvas(pBitmap);   
		 				// nonzero units so that DrawTiles runs; it sets the final units
		 				BasicHeightUnit = ((canvas.getHeight())+2)/7;
						BasicWidthUnit = ((canvas.getWidth())+2)/7;
						DrawTiles();
						// green is scaled to a whole tile and red to half a tile, both from the
						// red image as it is at this point.
						green = Bitmap.createScaledBitmap(red, BasicWidthUnit, BasicHeightUnit, true);
						red = Bitmap.createScaledBitmap(red, BasicWidthUnit/2, BasicHeightUnit/2, true);
						
				    } 
				}
			    playmusic =0;  

	            if (RearrangeTiles==1){    
	               PaintTiles(0);         	    
	            } 
	            
	            if (playMusicBackGround==0) canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint); else canvas.drawColor(android.R.color.white, PorterDuff.Mode.CLEAR);
	                       
	            // The tile layer goes first and the stroke layer on top. During playback with
	            // saved sheets, the saved sheet of the current note takes the place of the live
	            // stroke layer.
	            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);      
	            if (bitmapArray.size()>0 && IsStillPlaying) 
	            	 canvas.drawBitmap(bitmapArray.get(sheetshowcount), 0, 0, pBitmapPaint);
	            
	            else 
	            	canvas.drawBitmap(pBitmap, 0, 0, pBitmapPaint);

	            // For a new sheet, the current strokes are saved as in the playback branch, then
	            // one more copy is appended as the slot for the new sheet. The list then holds
	            // sheetcount + 1 entries: starting from none it gives 2 entries with sheetcount 1,
	            // and the next new sheet replaces entry 1 and appends entry 2.
	            if (IsNewMsheet){
	            	 
	            	 if (sheetcount==bitmapArray.size()){ 
		            	bitmapArray.add(Bitmap.createBitmap(pBitmap));
		            }
	            	 else{ 
		            	bitmapArray.remove(bitmapArray.size()-1);
		            	bitmapArray.add(Bitmap.createBitmap(pBitmap));
		            } 
	            	 
					sheetcount=sheetcount+1;
					bitmapArray.add(Bitmap.createBitmap(pBitmap));
					IsNewMsheet=false;
					
					// All layers are cleared and the grid repainted, so the new sheet starts with
					// only the tiles. The slot just appended still holds the old strokes until the
					// next save replaces it.
					canvas.drawColor(android.R.color.black, PorterDuff.Mode.CLEAR);
					mCanvas.drawColor(android.R.color.black, PorterDuff.Mode.CLEAR);
                	pCanvas.drawColor(android.R.color.black, PorterDuff.Mode.CLEAR);
                 
                	PaintTiles(0); 
                	
					 
				}  
	               
	            // Bubble animation for played notes lasts 40 frames per flagged tile. Frames 1 to
	            // 20 draw a glow in the instrument's colour, the label shrinks from size 39 to 0
	            // as BubbleY rises, and the drop image is drawn over the tile.
	            if (playMusicBackGround==1 && IsStillPlaying){
	            	 
		 		         for (Tile t : TilesStore.values()) {  
		            	         
		            	  
		            	if (t.animateFlip==1 && t.BubbleY<=40  ){   	
		 		        	  if ((t.Ins_type==1) && (t.BubbleY<=20)){	 
		 			                canvas.drawText(t.tiletext, t.shape.getBounds().centerX(), t.shape.getBounds().centerY(), _greenpaintBlur);
		 			  
		 			                  _greenpaintBlur.setStrokeWidth(40);
		 			               
		 			          } 
		 		        	  
		 		        	  if ((t.Ins_type==2) && (t.BubbleY<=20)){	   
		 			                canvas.drawText(t.tiletext, t.shape.getBounds().centerX(), t.shape.getBounds().centerY(), _bluepaintBlur);
		 			 
		 			                  _bluepaintBlur.setStrokeWidth(40);
		 			               
		 			          }   
		 		        	  
		 		        	  if ((t.Ins_type==3) && (t.BubbleY<=20)){	  
		 			                canvas.drawText(t.tiletext, t.shape.getBounds().centerX(), t.shape.getBounds().centerY(), _redpaintBlur);
		 			 
		 			                  _redpaintBlur.setStrokeWidth(40);
		 			               
		 			          }  
		 					  
		 			              pnttxtAnima.setTextSize(40-t.BubbleY);
                             canvas.drawText(t.tiletext, t.shape.getBounds().centerX(), t.shape.getBounds().centerY(), pnttxtAnima); 

 		        	          canvas.drawBitmap(green, t.shape.getBounds().left,t.shape.getBounds().top, null);
		 				          t.BubbleY++;
 				          }// EOF animate 1
		 				  	    
		 		        	
		 		       }// EOF For loop
	 		        
	 		         
			}//EOF BG Animation
	                
 	   } // EOF superstop
	}/////////////////////////////////////////////////////// eof on Draw 


	
/**
 * Feeds the events in fing1 back through the touch helpers, passing false so nothing is recorded
 * twice. Events are 10 ms apart, with 20 ms more after a new sheet so the render thread can act on
 * IsNewMsheet before later strokes land. Up and pointer-down events call UpdateTile, so notes
 * change again just as they did when recorded.
 */
public void RenderSaved(){ 
	  
	 try { 
		 Thread.sleep(20);    
		} catch (InterruptedException e1) { 
			e1.printStackTrace();
		} 
	 
	 InputRecreateFing inf;
	 
	 for (int i = 0; i<=fing1.size()-1 ; i++){
		 inf = fing1.get(i);	    	 
		 String iaction = inf.action; 
			 	// Re-recorded tiles get the speed they had when first drawn. Entries with other
			 	// names, such as those from addsizeInfo, match no case but still set SpeedCounter.
			 	SpeedCounter = inf.speedcounter;
			 	switch(iaction)
                 {   
                  case "ACTION_DOWN0": touch_start(inf.X, inf.Y);   // Finger1 
                           break; 
                  case "ACTION_DOWN1": touch_start_finger2(inf.X, inf.Y); // finger2 ; 
				  break;
                  case "ACTION_MOVE0": touch_move(inf.X, inf.Y, inf.painttypeInd,false); // f1
				  break;
                  case "ACTION_MOVE1": touch_move_finger2(inf.X, inf.Y, inf.painttypeInd,false); // f2
                  break;
                  case "ACTION_POINTER_DOWN0": touch_start(inf.X, inf.Y);   
                                      UpdateTile(inf.X, inf.Y); 
                 break;
                  case "ACTION_POINTER_DOWN1": touch_start_finger2(inf.X, inf.Y);  
                                      UpdateTile(inf.X, inf.Y);
				 break;
                  case "ACTION_UP0": touch_up(inf.X, inf.Y); // finger1 is up 
				 break; 
                 
                  case "NewSheet": IsNewMsheet=true;  
	                      try {  
							 Thread.sleep(20);   
						} catch (InterruptedException e1) { 
							e1.printStackTrace();
						}  
	                   break; 
	                 
                  } 
			 			 
			  try {  
				 Thread.sleep(10);   
			  } catch (InterruptedException e) { 
	          }  
		} 
		 
	}

/**
 * Appends an entry under the given name that carries the current tile width and height in its X
 * and Y fields, with instrument 0, sheet 0 and speed 99.
 */
public void addsizeInfo(String name){
	 fing1.add(new InputRecreateFing(
				 name,BasicWidthUnit,BasicHeightUnit,0,0,99
				 ));  
	 
} 

/**
 * Builds an event with the same fields as those in fing1, but appends it to remoteMsg.
 */
public void FillReturnMsg(String action,float x,float y,int painttype,int Sheetcount,int speedcounter){
	InputRecreateFing obj = new InputRecreateFing();
	obj.action  = action;
	obj.X  = x;
	obj.Y  = y;
	obj.painttypeInd = painttype;
	obj.sheetcount   = Sheetcount;
	obj.speedcounter = speedcounter;
	
	remoteMsg.add(obj); 
} 

/**
 * Appends a marker that makes RenderSaved start a new sheet at this point of the replay.
 */
public void addRenderNewSheet()
{
	 fing1.add(new InputRecreateFing(
			 "NewSheet",0,0,0,0,0
			 )); 
} 

// ----------- Touch Event 1 --------------------------------------------------------- 

@Override
public boolean onTouchEvent(MotionEvent event) {   
		// All touches are ignored while a playback thread runs. Any other touch clears PlayInd so
		// the next playmusic request can start playback. The second finger plays the next
		// instrument: painttype 1 gives 2, 2 gives 3, and 3 wraps to 1.
		if (!isPlaying){
			clearind=0; 
			PlayInd=0;
			painttypeInd = painttype + 1 ;
			if (painttype>=3) painttypeInd=1; 
     
			// Finger one is pointer 0 and finger two is pointer 1; any further pointers are
			// ignored.
			int maskedAction = event.getActionMasked();
			evx = event.getX();
			evy = event.getY();   
			switch (maskedAction) {  
				case MotionEvent.ACTION_DOWN:   
					touch_start(evx, evy);  
					// Down and up events are recorded even in DrwingModeoff, so a replay still
					// performs the taps.
					fing1.add(new InputRecreateFing("ACTION_DOWN0",evx,evy,painttype,sheetcount,SpeedCounter));
					if (event.getPointerCount()>1){  
						if (!DrwingModeoff){
							 touch_start_finger2(event.getX(1), event.getY(1));
							 fing1.add(new InputRecreateFing("ACTION_DOWN1",event.getX(1),event.getY(1),painttypeInd,sheetcount,SpeedCounter));
						}
					}
				
					break; 
				case MotionEvent.ACTION_MOVE: 
					if (!DrwingModeoff){  
						touch_move(event.getX(0), event.getY(0), painttype,true);
						if (event.getPointerCount()>1){
							touch_move_finger2(event.getX(1), event.getY(1),painttypeInd,true); 
						}
					}		 
					break; 
				case MotionEvent.ACTION_UP: 
					touch_up(evx, evy); 
					fing1.add(new InputRecreateFing("ACTION_UP0",evx,evy,painttype,sheetcount,SpeedCounter));
					
					break;  
				// When a second finger lands, both stroke anchors are reset and each finger's
				// position counts as a tap on its tile, which cycles that tile's note.
				case MotionEvent.ACTION_POINTER_DOWN: 
					if (!DrwingModeoff){
						touch_start(event.getX(0), event.getY(0));
						UpdateTile(event.getX(0),event.getY(0));  
						fing1.add(new InputRecreateFing("ACTION_POINTER_DOWN0",event.getX(0),event.getY(0),painttype,sheetcount,SpeedCounter));
						if (event.getPointerCount()>1){									
								touch_start_finger2(event.getX(1), event.getY(1));
								UpdateTile(event.getX(1),event.getY(1));  
		
								fing1.add(new InputRecreateFing("ACTION_POINTER_DOWN1",event.getX(1),event.getY(1),painttypeInd,sheetcount,SpeedCounter));
						}
					}
				  
					break;   
				
				
			  } 
		}
			
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

  // --------------------------- Finger Functions --------------------------

	private void touch_start(float x, float y) { 
           
	        // Sets the stroke anchor, plus the press position that touch_up uses to tell a tap
	        // from a drag.
	        mX = x;
	        mY = y;  
            mxclick = x;
            myclick = y;  
	}
	private void touch_start_finger2(float x, float y) {
	
        mX2 = x;
        mY2 = y; 
	}
   /**
    * Draws a segment from the anchor to the new point in the instrument's colour, then maps the
    * point to a tile. A jump of more than 100 px on either axis is ignored. A move of 4 px or less
    * is also ignored without moving the anchor, so small moves add up: from anchor 100,100, a move
    * to 103,102 draws nothing, and a later move to 106,100 draws.
    */
   private void touch_move(float x, float y,int ispainttypeInd,Boolean orignalTouch) {
		        
		        mdx = Math.abs(x - mX);
		        mdy = Math.abs(y - mY);
		    	if (mdx>100 || mdy>100) return;

		        if (mdx > TOUCH_TOLERANCE || mdy > TOUCH_TOLERANCE) { 
		         
		            RearrangeTiles=0; 


                    if (ispainttypeInd==1) {
			           
			            pCanvas.drawLine(mX, mY, x, y, mPaint);
			            pCanvas.drawLine(mX, mY, x, y, mPaintBlur);
		            }
		            if (ispainttypeInd==2) {
		            	pCanvas.drawLine(mX, mY, x, y, mPaint2);
			            pCanvas.drawLine(mX, mY, x, y, mPaintBlur2);
		            }
		            if (ispainttypeInd==3) {
		            	pCanvas.drawLine(mX, mY, x, y, mPaint3);
			            pCanvas.drawLine(mX, mY, x, y, mPaintBlur3);
		            }  
   
		            mX = x;
		            mY = y;
		            
		            // Mapping uses the point after the anchor has moved. The event is recorded
		            // only when it came from a real touch, not from RenderSaved.
		            DrawingToSoundMapping(x,y,ispainttypeInd,false);
  
		            if (orignalTouch)  
		            	fing1.add(new InputRecreateFing("ACTION_MOVE0",x,y,ispainttypeInd,sheetcount,SpeedCounter));
		        
		        }
	      
	}
   /**
    * Works like touch_move for finger two, with its own anchor and with finger two's bookkeeping
    * in DrawingToSoundMapping.
    */
   private void touch_move_finger2(float x, float y,int ispainttypeInd,Boolean orignalTouch) {
			    if (ispainttypeInd==21) return;
		   		      	
		        m2dx = Math.abs(x - mX2);
		        m2dy = Math.abs(y - mY2);
		        
		        if (m2dx>100 || m2dy>100) return;

		        if (m2dx > TOUCH_TOLERANCE || m2dy > TOUCH_TOLERANCE) {
	 
		            RearrangeTiles=0;    

		            if (ispainttypeInd==1) {
                 
			            pCanvas.drawLine(mX2, mY2, x, y, mPaint);
			            pCanvas.drawLine(mX2, mY2, x, y, mPaintBlur);
		            }
		            if (ispainttypeInd==2) {
			            pCanvas.drawLine(mX2, mY2, x, y, mPaint2);
			            pCanvas.drawLine(mX2, mY2, x, y, mPaintBlur2);
		            }
		            if (ispainttypeInd==3) {
			            pCanvas.drawLine(mX2, mY2, x, y, mPaint3);
			            pCanvas.drawLine(mX2, mY2, x, y, mPaintBlur3);
		            }  
  

		            mX2 = x;
		            mY2 = y;
   
		            DrawingToSoundMapping(x,y,ispainttypeInd,true);
 
		            if (orignalTouch)  
		            	fing1.add(new InputRecreateFing("ACTION_MOVE1",x,y,ispainttypeInd,sheetcount,SpeedCounter));
		        
		        } 
	}

    private void touch_up(float x,float y) {  
          
	    	dxclick = Math.abs(x - mxclick);
	        dyclick = Math.abs(y - myclick);
	        // A release counts as a tap when it stayed within 4 px of the press on both axes. A
	        // tap changes the tile's note and asks for the grid to be repainted.
	        if (dxclick<TOUCH_TOLERANCE  && dyclick<TOUCH_TOLERANCE)
	        {  
	           UpdateTile(x,y); 
		       RearrangeTiles=1;   
		    }  
		}
	      
	// ------------------------- Handing Click Event ------------------------------------------------- 

    public void UpdateTile(float x, float y){ 
		   // Maps the point to a tile the same way DrawingToSoundMapping does. With DrwingModeoff,
		   // it only plays the tile's note on lastpainttype's instrument. Otherwise it advances
		   // the note by one, updates the label and colour, and plays the new note; for example, a
		   // tile on note 3 becomes note 4 with label mnotes[3] in cyan.
		   try {   
	    	  playnum = (int) FloatMath.ceil(x/BasicWidthUnit) ;
		      playnumy= (int)  FloatMath.ceil (y/BasicHeightUnit);          
		   
		    	if (playnum==0) playnum=1;
		    	if (playnum==15) playnum=14;
			    if (playnumy==0) playnumy=1;
			    if (playnumy==8) playnumy=7;
			           
			    String tilename = String.valueOf(playnum) + String.valueOf(playnumy);    

		        if (TilesStore.get(tilename)!=null){	  	      
					Tile t =  TilesStore.get(tilename);
							 
					soundid1 = t.soundid; 
					if (DrwingModeoff){
						if (lastpainttype ==1) { playSound(t.soundid,1.0f); }
						else if (lastpainttype ==2) { playSound(t.soundid+7,1.0f);  }
						else { playSound(t.soundid+14,1.0f);}
					}  
					else	
					{        
			        	  // Notes run from 1 to 7, and any value of 7 or more wraps to 1.
			        	  if (soundid1>=7) soundid1=1; else  soundid1=soundid1+1;  
			        	  t.soundid=soundid1;
			        	  	  
			        	  switch(soundid1){ 
			        	  case 1:
			        		  t.tiletext = mnotes[0];
			        		  t.TileTextColor=Color.BLACK;   
			  			    		break;  
						  case 2:
							  t.tiletext = mnotes[1];
								t.TileTextColor=Color.parseColor("#F3B414");  
							     break;
						  case 3:
							  t.tiletext = mnotes[2];
						       t.TileTextColor=Color.BLUE;
							     break;
						  case 4:
							  t.tiletext = mnotes[3]; 
						       t.TileTextColor=Color.CYAN;
							     break; 
						  case 5:
							  t.tiletext = mnotes[4]; 	
						       t.TileTextColor=Color.GREEN; 
							     break;    
						  case 6:
							  t.tiletext = mnotes[5];
								t.TileTextColor=Color.RED; 
							     break;
						  case 7:
							  t.tiletext = mnotes[6];
						       t.TileTextColor=Color.MAGENTA;
							     break;  
					
						  
			        	  }  
			  		        t.animateflip2 = 4; 
			  		        t.BubbleY=8;
			        	  if (lastpainttype ==1) { playSound(t.soundid,1.0f); }
			        	  else if (lastpainttype ==2) { playSound(t.soundid+7,1.0f); }
			        	  else {playSound(t.soundid+14,1.0f);}
			        	  TilesStore.put(tilename,t);   
				  }
		        }
	        }catch (Exception e){
			}
	}   
	  
    
    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        super.onCreateContextMenu(menu);
    }
	  

  /**
   * Turns a view sound id into a SoundPool call. Ids 1 to 7 use rate 0.25 + id × 0.25, so note 1
   * plays at 0.5 and note 7 at 2.0, the full range SoundPool accepts. Ids 8 and up play their own
   * sample at rate 1.0. If soundsMap has no entry for the id, unboxing null throws and the catch
   * drops the call.
   */
  public void Soundpoolplay(int SoundID,float fSpeed){
	 // ids 1..7 all play sample 1 at a pitch chosen by the note
	 if (SoundID<=7){
	 	fSpeed = (float) ( 0.25 + (SoundID * 0.25) );
	    SoundID = 1;
	 }
	 try {                
	        if ((SoundID<=14)&(SoundID>7)) fSpeed = 1.0f;
	        if (SoundID>=15) fSpeed=1.0f;
            
	         if (superstop) {
				 if(soundPool!=null) { 
					 soundPool.autoPause();       
			     }
				 return;
			  }
	         if(soundPool!=null) {  
	            // Priority 1 and no looping; the returned stream id is kept in soundresult.
	            soundresult = soundPool.play(soundsMap.get(SoundID), Svolume, Svolume, 1, 0, fSpeed);
	            if (soundresult>=300) soundPool.setPriority(299, 2);
			 }
         
	    } catch (Exception  e) {
	    	
	    }
}  

 /**
  * Applies the same id and rate mapping as Soundpoolplay, once, when the object is built. The play
  * call happens in run, on whatever thread runs it.
  */
 public class MyRunnable implements Runnable {
	  private int s_id;
	  private float fSpeed;   
	  
	     // Constructor that initializes the MyRunnable object's s_id field
	     public MyRunnable(int sound_id,float speed){
	    	   int SoundID = sound_id;
	    	   float fSpeed1 = speed;
	    	   
	    	   if (sound_id<=7){
	    		 	fSpeed1 = (float) ( 0.25 + (sound_id * 0.25) );
	    		    SoundID = 1;
	    		 }
	   
	            if ((SoundID<=14)&(SoundID>7)) fSpeed1 = 1.0f;
	            if (SoundID>=15) fSpeed1=1.0f;
	            
	          this.s_id = SoundID;
	          this.fSpeed =fSpeed1;
	     } 
	
	  @Override
	  public void run()
	  {
		     try {        
						 if (superstop) {
							 if(soundPool!=null) { 
								 soundPool.autoPause();       
						     }
							 return;
						  }
				         if(soundPool!=null) {   
							  Log.i("prdelesh", "prd soundid="+s_id+ " rate= "+fSpeed);
							  soundresult = soundPool.play(soundsMap.get(s_id), Svolume, Svolume, 1, 0, fSpeed);
					          if (soundresult>=300) soundPool.setPriority(299, 2);
						 } 
			    } catch (Exception  e) {
			    	
			    }
			  	    	  
	  
	  }
 }
 
 /**
  * Body of the playback thread that onDraw starts. It lowers its own priority, runs
  * StartMusicPlayProcess to the end, then clears isPlaying and PlayInd so touches and a new
  * playback are allowed again. If the view is already stopped, it only pauses the pool.
  */
 public class SoundRunnable implements Runnable {
		 @Override
		 public void run()
		 {    if (superstop) {  
		             try {  
			        	 if(soundPool!=null) { 
			        		 soundPool.autoPause();   
					     }
					}catch(Exception e) {
				    }
			     
			         return;         
			  } else{

				         android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				         StartMusicPlayProcess();
	  
					  isPlaying=false;
		              PlayInd=0;
			  }
		 }
	 }
		 
	 /**
	  * One recorded input event: action name, position, instrument, sheet and speed. writeObject
	  * and readObject handle the six fields in a fixed order, so both must change together;
	  * writeUTF throws if action is null.
	  */
	 public class InputRecreateFing  implements Serializable {
		  private static final long serialVersionUID = 1L;    
		  // Finger input
	      public String action;
	      public float X;
	      public float Y;
	      public int painttypeInd;
	      public int sheetcount;
	      public int speedcounter;
	      
	      /**
	       * Used by FillReturnMsg, which sets the fields one by one.
	       */
	      public InputRecreateFing(){
	      } 
	      
	     public InputRecreateFing(String Action, float x, float y, int painttype,int sheetc,int speedc){
	          action = Action;
	          X = x;
	          Y = y;    
	          painttypeInd=painttype;
	          sheetcount=sheetc;
	          speedcounter=speedc;
	     }
	     
	     private void writeObject(ObjectOutputStream out) throws IOException {
	          out.writeUTF(action);
	          out.writeFloat(X);
	          out.writeFloat(Y);
	          out.writeInt(painttypeInd);
	          out.writeInt(sheetcount);
	          out.writeInt(speedcounter);
	    }

	    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	          action = in.readUTF();
	          X = in.readFloat();
	          Y = in.readFloat();
	          painttypeInd = in.readInt();
	          sheetcount = in.readInt();
	          speedcounter = in.readInt(); 
	      }

	
	}

	/**
	 * One grid cell. The same class serves both the live tiles in TilesStore and the recorded
	 * copies in MegaTileStore.
	 */
	class Tile {   

		/**
		 * Tempo index at recording time.
		 */
		public int speed=0;
		/**
		 * Column number, 1 to 14, set when the tile is recorded.
		 */
		public int X_Direction_const  =0; 
		public int AddOrder  =0; 
		public String  SortOrder  =""; 
		/**
		 * Instrument 1 to 3 once recorded; 0 means the tile has never been painted.
		 */
		public int Ins_type  =0; 
		public String  tilekey  =""; 
		/**
		 * Set to 1 while the tile is in its playback bubble animation. BubbleY counts the frames,
		 * and drawing stops after frame 40.
		 */
		public int animateFlip    =0;   
		public int BubbleY  =0; 
		public int animateflip2  =0; 
	    public int TileTextColor =  android.R.color.black ; 
	    public Boolean sleepless = false;
	    /**
	     * Index of the sheet the tile was recorded on.
	     */
	    public int tilesheet=0;
		
	    /**
	     * Top-left pixel of the tile.
	     */
	    public float corX;
	    public float corY;
	    public ShapeDrawable shape;
	    /**
	     * Note from 1 to 7. The instrument adds 0, 7 or 14 to give the sound id.
	     */
	    public int soundid; 
	    public String tiletext; 
          
	    Tile(){
	           
	    }
	    
	    Tile(float x, float y, ShapeDrawable s, int soundnum, String text,int tiletxtclr) { 
	    	corX = x;
	        corY = y;
	        shape = s;   
	        soundid = soundnum; 
	        tiletext = text; 
	        TileTextColor = tiletxtclr;  

	    }    

	}
	
	
	/**
	 * Render loop: while _run is true, it locks the surface canvas, calls the view's onDraw under
	 * drawLock and posts the frame. The finally block posts even after an exception, so the
	 * surface is released. setRunning(false) ends the loop after the current frame.
	 */
	class TutorialThread extends Thread {

		private boolean _run = false;
		private SurfaceHolder _surfaceHolder;  
		private DrawMusicView _panel;
		private final Object drawLock = new Object();

		public TutorialThread(SurfaceHolder surfaceHolder, DrawMusicView panel) { 
			_surfaceHolder = surfaceHolder;
			_panel = panel;
		} 

		public void setRunning(boolean run) { 
			_run = run;  
		}
 
		@Override 
		public void run() {
			Canvas c;
			while (_run) { 
				c = null; 
				try {  

					// Passing null as the dirty rectangle locks the whole surface.
					c = _surfaceHolder.lockCanvas(null);    
				    synchronized(drawLock) {   
						 _panel.onDraw(c);      
				     }
					
				}finally {     
					// do this in a finally so that if an exception is thrown
					 // during the above, we don't leave the Surface in an
					// inconsistent state                
					if (c != null) { 
						 try { 
							    _surfaceHolder.unlockCanvasAndPost(c);  
						} catch (Exception e) {
 
						} 
					}    
				}
			}

		}
	}

}
