/*
 * Draws a radio tuning panel: two frequency lines built from digit images, a 3×4 keypad, and two
 * sliders for squelch and gain. All positions are scaled from a 1080×1845 reference layout to the
 * canvas. onTouch only records what was touched (a key number or a slider drag) and calls
 * invalidate. onDraw then applies the pending key, redraws everything, and pushes any changes to
 * the IQ source and the scheduler. setSource must be called before entries and slider releases can
 * reach the radio; until then only the display changes. setDisplayFrequency fills the top line
 * from a frequency in Hz.
 */
package com.jalsavan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Acts as its own touch listener, so all touch handling goes through onTouch. State is shared
 * between the touch callbacks and onDraw through fields rather than passed along.
 */
public class DrawView extends View implements OnTouchListener {
	private Context context;
	private Paint paint = new Paint();
	private AudioManager mAudioManager;
	private boolean isInit = false;
    /**
     * Key pressed on the last release, or 99 for none. onDraw consumes it and resets it to 99, so
     * each press is applied only once.
     */
    private int numTouche = 99;
    private int gain;
	/**
	 * Frequency in Hz built from the bottom-line digits when the validate key is processed.
	 */
	private long frequenceCommandee;
	private RectF mRect;
	private long seuilSquelch;
	private static long freqLue;
	private static long frequency;

	/**
	 * Ratios of the canvas size to the 1080×1845 reference image. Every layout constant is
	 * multiplied by these once, on the first draw.
	 */
	private float feY;
	private float feX;
	/**
	 * Gain-table steps per pixel of slider travel.
	 */
	private float feGain;
	/**
	 * Squelch-threshold units per pixel of slider travel.
	 */
	private float feSeuilSquelch;
	private float ratioImage;
	private int width;
	private int height;
	/**
	 * Digits of the bottom (entry) line, index 0 rightmost. Index 3 is the decimal point and is
	 * never read for a digit. 99 marks a position not yet entered, which is drawn as a dash.
	 */
	private int[] ifreqB = new int[7];
	/**
	 * Digits of the top (active) line, same layout as ifreqB. Until it is filled it keeps Java's
	 * default zeros, so it first shows 000.000.
	 */
	private int[] ifreqH = new int[7];
	private int incBas;
	private int incHaut;
	private IQSourceInterface source = null;
	private Scheduler scheduler = null;
	
	/**
	 * Bounds in Hz that a validated entry must fall within, inclusive at both ends.
	 */
	public static final long FREQ_MIN=117975000;
	public static final long FREQ_MAX=137000000;
	/**
	 * Layout constants below are in pixels of the reference image and only become screen pixels
	 * once scaled by feX or feY in onDraw.
	 */
	public static final int ECART_TOUCHE_X=251;
	public static final int ECART_TOUCHE_Y=224;
	public static final int TAILLE_TOUCHE_X=182;
	public static final int TAILLE_TOUCHE_Y=188;
	public static final int POS_TOUCHE1_X=196;
	public static final int POS_TOUCHE1_Y=548;
	public static final int POS_ECRAN_X=140;
	public static final int POS_ECRAN_Y=126;
	public static final int TAILLE_ECRAN_X=800;
	public static final int TAILLE_ECRAN_Y=296;
	public static final int POS_CARACT_HAUT1_X=623;
	public static final int POS_CARACT_HAUT1_Y=156;
	public static final int TAILLE_CARACT_HAUT_X=72;
	public static final int TAILLE_CARACT_HAUT_Y=118;
	public static final int POS_CARACT_BAS1_X=703;
	public static final int POS_CARACT_BAS1_Y=318;
	public static final int TAILLE_CARACT_BAS_X=56;
	public static final int TAILLE_CARACT_BAS_Y=90;
	public static final int TAILLE_POINT_BAS_X=30;
	public static final int TAILLE_POINT_BAS_Y=90;
	public static final int TAILLE_POINT_HAUT_X=38;
	public static final int TAILLE_POINT_HAUT_Y=118;
	public static final int INTER_CARACT_BAS=5;
	public static final int INTER_CARACT_HAUT=5;
	public static final int POS_CURSOR_MINI_X=218;
	public static final int POS_CURSOR_MAXI_X=792;
	public static final int TAILLE_CURSOR_X=71;
	public static final int TAILLE_CURSOR_Y=82;
	public static final int POS_CURSOR_SQUELCH_Y=1466;
	public static final int POS_CURSOR_GAIN_Y=1580;
	public static final int TAILLE_IMAGE_X=1080;
	public static final int TAILLE_IMAGE_Y=1845;
	/**
	 * Range that the squelch slider maps onto: the leftmost position gives SEUIL_SQUELCH_MIN and
	 * the rightmost roughly SEUIL_SQUELCH_MAX.
	 */
	public static final long SEUIL_SQUELCH_MIN=5000000;
	public static final long SEUIL_SQUELCH_MAX=35000000;
	/**
	 * Gain values selected by the gain slider index 0 to 28. Index 0 is treated as automatic gain
	 * in onDraw rather than sent as a value.
	 */
	public static final int[] POSSIBLE_GAIN_VALUES={
		0,   9,  14,  27,  37,  77,  87, 125, 144, 157,
		166, 197, 207, 229, 254, 280, 297, 328, 338, 364,
		372, 386, 402, 421, 434, 439, 445, 480, 496
	};
	/**
	 * Must equal the length of POSSIBLE_GAIN_VALUES (29), since feGain maps the full slider travel
	 * onto indices 0 to NB_VALEUR_GAIN-1.
	 */
	public static final int NB_VALEUR_GAIN=29;
	
	private int ecartToucheX;
	private int ecartToucheY;
	private int tailleToucheX;
	private int tailleToucheY;
	private int posTouche1X;
	private int posTouche1Y;
	private int posEcranX;
	private int posEcranY;
	private int tailleEcranX;
	private int tailleEcranY;
	private int posCarHaut1X;
	private int posCarHaut1Y;
	private int tailleCarHautX;
	private int tailleCarHautY;
	private int posCarBas1X;
	private int posCarBas1Y;
	private int tailleCarBasX;
	private int tailleCarBasY;
	private int taillePointBasX;
	private int taillePointBasY;
	private int taillePointHautX;
	private int taillePointHautY;
	private int interCaractBas;
	private int interCaractHaut;
	private int posCursorMiniX;
	private int posCursorMaxiX;
	private int tailleCursorX;
	private int tailleCursorY;
	private int posCursorSquelchX;
	private int posCursorSquelchY;
	private int posCursorGainX;
	private int posCursorGainY;
	
	/**
	 * True while a drag that started on the matching slider is in progress. Set on ACTION_DOWN and
	 * cleared on ACTION_UP or ACTION_CANCEL. These are static, so they are shared by every
	 * DrawView instance.
	 */
	private static boolean cursorSquelchActivated=false;
	private static boolean cursorGainActivated=false;
	/**
	 * Set during a drag and consumed on the first draw after release, so the radio is updated once
	 * per drag instead of on every move.
	 */
	private static boolean demandeReglageSquelch=false;
	private static boolean demandeReglageGain=false;
	
	
	public DrawView(Context context) {
		super(context);

		isInit=false;
		this.context=context;
		setOnTouchListener(this);

	}

	@Override
	public void onDraw(Canvas canvas) {
			
		// Layout is computed here, not in the constructor, because the canvas size is only known
		// at draw time. It is done once, from the first canvas.
		if (!isInit)
		{
			isInit=true;
			cursorSquelchActivated=false;
			cursorGainActivated=false;
			incBas=0;
			incHaut=0;
			numTouche=99;
			for (int i=0;i<7;i++) ifreqB[i]=99;
			width=canvas.getWidth();
			height=canvas.getHeight();
			// Example on a 540×922 canvas: feX = 0.5 and feY ≈ 0.4997, so the first key's left
			// edge becomes (int)(196×0.5) = 98.
			feY=(float)height/TAILLE_IMAGE_Y;
			feX=(float)width/TAILLE_IMAGE_X;
			ratioImage=(float)TAILLE_IMAGE_Y/TAILLE_IMAGE_X;

			posTouche1X=(int)(POS_TOUCHE1_X*feX);
			posTouche1Y=(int)(POS_TOUCHE1_Y*feY);
			ecartToucheX=(int)(ECART_TOUCHE_X*feX);
			ecartToucheY=(int)(ECART_TOUCHE_Y*feY);
			tailleToucheX=(int)(TAILLE_TOUCHE_X*feX);
			tailleToucheY=(int)(TAILLE_TOUCHE_Y*feY);
			posEcranX=(int)(POS_ECRAN_X*feX);
			posEcranY=(int)(POS_ECRAN_Y*feY);
			tailleEcranX=(int)(TAILLE_ECRAN_X*feX);
			tailleEcranY=(int)(TAILLE_ECRAN_Y*feY);
			posCarHaut1X=(int)(POS_CARACT_HAUT1_X*feX);
			posCarHaut1Y=(int)(POS_CARACT_HAUT1_Y*feY);
			tailleCarHautX=(int)(TAILLE_CARACT_HAUT_X*feX);
			tailleCarHautY=(int)(TAILLE_CARACT_HAUT_Y*feY);
			posCarBas1X=(int)(POS_CARACT_BAS1_X*feX);
			posCarBas1Y=(int)(POS_CARACT_BAS1_Y*feY);
			tailleCarBasX=(int)(TAILLE_CARACT_BAS_X*feX);
			tailleCarBasY=(int)(TAILLE_CARACT_BAS_Y*feY);
			taillePointBasX=(int)(TAILLE_POINT_BAS_X*feX);
			taillePointBasY=(int)(TAILLE_POINT_BAS_Y*feY);
			taillePointHautX=(int)(TAILLE_POINT_HAUT_X*feX);
			taillePointHautY=(int)(TAILLE_POINT_HAUT_Y*feY);
			interCaractBas=(int)(INTER_CARACT_BAS*feX);
			interCaractHaut=(int)(INTER_CARACT_HAUT*feX);
			tailleCursorX=(int)(TAILLE_CURSOR_X*feX);
			tailleCursorY=(int)(TAILLE_CURSOR_Y*feY);
			posCursorMiniX=(int)(POS_CURSOR_MINI_X*feX);
			posCursorMaxiX=(int)(POS_CURSOR_MAXI_X*feX);
			// Both slider cursors start at the left end, meaning minimum squelch and gain index 0.
			posCursorSquelchX=(int)(POS_CURSOR_MINI_X*feX);
			posCursorSquelchY=(int)(POS_CURSOR_SQUELCH_Y*feY);
			posCursorGainX=(int)(POS_CURSOR_MINI_X*feX);
			posCursorGainY=(int)(POS_CURSOR_GAIN_Y*feY);
			
			// At feX = 1 the travel is 792 − 218 = 574 px, so the factor is 30000000 / 574 ≈
			// 52264.8 per pixel.
			feSeuilSquelch=(float)(SEUIL_SQUELCH_MAX-SEUIL_SQUELCH_MIN)/(posCursorMaxiX-posCursorMiniX);
			feGain=(float)(NB_VALEUR_GAIN-1)/(posCursorMaxiX-posCursorMiniX);
			
			// Starts the bottom line as all dashes.
			clear(canvas);
		}
		
		// Applies the key recorded by the last ACTION_UP. A redraw without a new press finds 99
		// and skips this.
		if (numTouche!=99)
		{
			switch(numTouche)
			{
				// Digit keys shift the entry left one position and put the new digit at the right
				// end. Typing 1,2,1,5,0,0 leaves ifreqB reading 121.500.
				case 0:decaleFreqB();ifreqB[0]=0;
					   afficheFrequenceBas(canvas);
					   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
					   break;
				case 1:decaleFreqB();ifreqB[0]=1;
				   	   afficheFrequenceBas(canvas);
					   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
				   	   break;	
				case 2:decaleFreqB();ifreqB[0]=2;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
				   	   if (incBas==7) incBas=0;
				   	   if (incBas==3) incBas+=1;
			   	   	   break;
				case 3:decaleFreqB();ifreqB[0]=3;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 4:decaleFreqB();ifreqB[0]=4;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 5:decaleFreqB();ifreqB[0]=5;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 6:decaleFreqB();ifreqB[0]=6;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 7:decaleFreqB();ifreqB[0]=7;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 8:decaleFreqB();ifreqB[0]=8;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				case 9:decaleFreqB();ifreqB[0]=9;
			   	   	   afficheFrequenceBas(canvas);
			   	   	   incBas+=1;
					   if (incBas==7) incBas=0;
					   if (incBas==3) incBas+=1;
			   	   	   break;
				// Key 10 is the bottom-left keypad cell. It discards the entry.
				case 10:clear(canvas);
		   	   	   		break;
				// Key 12 is the bottom-right keypad cell. It validates the entry.
				case 12:int itemp[]=new int[7];
						// Composes kHz from the six digit positions and then converts to Hz. For
						// the digits 121.500 this gives 121500 kHz, then 121500000 Hz. If fewer
						// than six digits were typed, ifreqB[6] is still 99, which adds 9900000
						// kHz and always fails the range check.
						frequenceCommandee=ifreqB[6]*100000L+ifreqB[5]*10000L+ifreqB[4]*1000L+ifreqB[2]*100L+ifreqB[1]*10L+ifreqB[0];
						frequenceCommandee*=1000L;
						// An out-of-range entry is wiped and nothing is sent to the radio.
						if ((frequenceCommandee>FREQ_MAX)||(frequenceCommandee<FREQ_MIN))
						{
							clear(canvas);
						}
						else
						{
							// Swaps the two lines: the validated entry becomes the top line and
							// the previous top frequency moves down to the bottom line.
							for (int i=0;i<7;i++) itemp[i]=ifreqH[i];
							for (int i=0;i<7;i++) ifreqH[i]=ifreqB[i];
							for (int i=0;i<7;i++) ifreqB[i]=itemp[i];
							// Mise a jour frequence du radio
							if (source != null)
								source.setFrequency(frequenceCommandee);
							// Mise a jour frequence du scheduler audio
							if (scheduler != null)
								scheduler.setChannelFrequency(frequenceCommandee);
						}
                        break;
				default:
						break;
			}
		}
		// Reset unconditionally so the same key is not reapplied on later redraws.
		numTouche=99;
		
		afficheFrequenceHaut(canvas);
		afficheFrequenceBas(canvas);
		
		// Gestion cursor squelch
		afficheCursorSquelch(canvas);
		// Si cursor deplace par l'utilisateur, on active la demande de reglage du squelch
		if (cursorSquelchActivated) demandeReglageSquelch=true;
		// Sinon, quand on passe 1 seule fois dans cette boucle, on effectue la modification du squelch
		else if (demandeReglageSquelch)
		{
			demandeReglageSquelch=false;
			// The cast truncates the per-pixel factor before multiplying. At feX = 1 with the
			// cursor 287 px from the left end, 52264 × 287 + 5000000 = 19999768.
			seuilSquelch=SEUIL_SQUELCH_MIN+(long)feSeuilSquelch*(posCursorSquelchX-posCursorMiniX);
			if (scheduler != null)
				scheduler.setSeuilSquelch(seuilSquelch);
		}
		
		// Gestion cursor gain
		afficheCursorGain(canvas);
		// Si cursor deplace par l'utilisateur, on active la demande de reglage du gain
		if (cursorGainActivated) demandeReglageGain=true;
		// Sinon, quand on passe 1 seule fois dans cette boucle, on effectue la modification du gain
		else if (demandeReglageGain)
		{
			demandeReglageGain=false;
			// Rounds the slider position to a table index from 0 to 28. Example at feX 1 with the
			// cursor at 287 px from the left end: 28/574*287 = 14.0, plus 0.5 truncates to 14,
			// which selects 254.
			gain=(int)(0.5+((feGain*(posCursorGainX-posCursorMiniX))));
			// The casts require the source to be an RtlsdrSource; any other IQSourceInterface
			// implementation throws ClassCastException here.
			if (source != null)
			{
				// Index 0, the leftmost slider position, switches to automatic gain instead of
				// sending a table value.
				if (gain == 0){
					((RtlsdrSource)source).setManualGain(false);
					((RtlsdrSource)source).setAutomaticGainControl(true);
				} else {
					((RtlsdrSource)source).setManualGain(true);
					((RtlsdrSource)source).setGain(POSSIBLE_GAIN_VALUES[gain]);
					((RtlsdrSource)source).setIFGain(POSSIBLE_GAIN_VALUES[gain]);
				}
			}
		}
		
		// Redrawn on every frame: a green outline around the first key and a red one around the
		// display area.
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.GREEN);
		mRect=new RectF(posTouche1X,posTouche1Y,posTouche1X+tailleToucheX,posTouche1Y+tailleToucheY);
		canvas.drawRect(mRect, paint);
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.RED);
		mRect=new RectF(posEcranX,posEcranY,posEcranX+tailleEcranX,posEcranY+tailleEcranY);
		canvas.drawRect(mRect, paint);
	}
	
	@Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning true for every action keeps this listener receiving the whole gesture,
        // including the MOVE and UP events of a drag.
        int maskedAction = event.getActionMasked();

        switch (maskedAction)
        {
                case MotionEvent.ACTION_DOWN:
                        // A press can start a slider drag. Keys are only resolved on release, so
                        // dragging from a key does not enter a digit.
                        int xt=(int)(event.getX());
                        int yt=(int)(event.getY());
                		// Si demande de deplacement cursor squelch, on l'active
                		if (toucheCursorSquelch(xt,yt)) cursorSquelchActivated=true;
                		// Si demande de deplacement cursor gain, on l'active
                		if (toucheCursorGain(xt,yt)) cursorGainActivated=true;
                        break;

                case MotionEvent.ACTION_UP:
                		// On desactive les reglages de squelch et gain
                		cursorSquelchActivated=false;
                		cursorGainActivated=false;
                        // Releasing ends any drag, so the next onDraw sees the drag flag cleared
                        // with a pending request and applies the setting once.
                        xt=(int)(event.getX());
                        yt=(int)(event.getY());
                        if (mAudioManager==null)
                        	mAudioManager = (AudioManager) getContext()
                                                .getSystemService(Context.AUDIO_SERVICE);
                        // The system service is fetched lazily on the first release, before the
                        // key-press click needs it.
                        numTouche=getNumTouche(xt,yt);
                        if (numTouche!=99)
                        {
                        	// on fait un petit signal sonore
							mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD,
														  1.0f);
                        }
                        // Every release redraws, so a released slider is applied in onDraw.
                        invalidate();
                        break;

                // Deplacement des curseurs
                case MotionEvent.ACTION_MOVE:
                		// Si demande de deplacement cursor squelch
                		if (cursorSquelchActivated)
                		{
                			// The touch x becomes the cursor's left edge, clamped to the travel
                			// range, so the values derived in onDraw stay within their ranges.
                			int posCursorSquelchXt=(int)(event.getX());
                			if (posCursorSquelchXt<posCursorMiniX) posCursorSquelchX=posCursorMiniX;
                			else if (posCursorSquelchXt>posCursorMaxiX) posCursorSquelchX=posCursorMaxiX;
                			else posCursorSquelchX=posCursorSquelchXt;
                			invalidate();
                		}
                		// Si demande de deplacement cursor gain
                		if (cursorGainActivated)
                		{
                			int posCursorGainXt=(int)(event.getX());
                			if (posCursorGainXt<posCursorMiniX) posCursorGainX=posCursorMiniX;
                			else if (posCursorGainXt>posCursorMaxiX) posCursorGainX=posCursorMaxiX;
                			else posCursorGainX=posCursorGainXt;
                			invalidate();
                		}
                        break;

                // A cancelled gesture ends the drag without resolving a key or redrawing. Any
                // pending slider change is applied at the next draw.
                case MotionEvent.ACTION_CANCEL:
                        // On désactive les reglages de squelch et gain
                        cursorSquelchActivated=false;
                        cursorGainActivated=false;
                        break;
                }
                
        return true;
	}
	
	/**
	 * Because onTouch always returns true, the framework does not reach this method for events the
	 * listener handles.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	/**
	 * Hit-tests a 3-column by 4-row key grid and returns 1–9 for the first three rows, then 10, 0
	 * and 12 for the last row; 99 means no key was hit. At feX = feY = 1, a tap at (500, 1300)
	 * falls in column 1 (447–629) and row 3 (1220–1408), giving 11, which becomes 0.
	 */
	public int getNumTouche(int ix,int iy)
	{
		int numTouch=99;
		int xmin,xmax,ymin,ymax;
		for (int i=0;i<3;i++)
		{
			xmin=posTouche1X+ecartToucheX*(i);
			xmax=xmin+tailleToucheX;
			for (int j=0;j<4;j++)
			{
				ymin=posTouche1Y+ecartToucheY*(j);
				ymax=ymin+tailleToucheY;
				// Strict comparisons exclude the exact key borders. Taps in the gaps between keys
				// return 99.
				if ( (ix>xmin) && (ix<xmax) &&
				     (iy>ymin) && (iy<ymax) )
				{
					// Column i and row j map to j×3 + i + 1. Renumbering 11 as 0 puts zero in the
					// middle of the bottom row.
					numTouch=(j*3)+i+1;
					if (numTouch==11) numTouch=0;
				}
			}
		}
		
		return numTouch;
	}
	
	/**
	 * The hit box starts at the cursor's top-left corner and is 1.5 times the cursor size,
	 * extending right and down. At feX = 1 that is 106 px wide.
	 */
	public boolean toucheCursorSquelch(int ix,int iy)
	{
		int xmin,xmax,ymin,ymax;
		xmin=posCursorSquelchX;
		xmax=xmin+(int)(tailleCursorX*1.5f);
		ymin=posCursorSquelchY;
		ymax=ymin+(int)(tailleCursorY*1.5f);
		if ( (ix>xmin) && (ix<xmax) &&
		 (iy>ymin) && (iy<ymax) ) return true;
		else return false;
	}
	
	/**
	 * Same hit box as toucheCursorSquelch, tested against the gain cursor's position.
	 */
	public boolean toucheCursorGain(int ix,int iy)
	{
		int xmin,xmax,ymin,ymax;
		xmin=posCursorGainX;
		xmax=xmin+(int)(tailleCursorX*1.5f);
		ymin=posCursorGainY;
		ymax=ymin+(int)(tailleCursorY*1.5f);
		if ( (ix>xmin) && (ix<xmax) &&
		 (iy>ymin) && (iy<ymax) ) return true;
		else return false;
	}
	
	/**
	 * Resets the entry to all 99 and draws dashes plus the decimal point. The MHz label is not
	 * drawn here; afficheFrequenceBas draws it.
	 */
	public void clear(Canvas canvas)
	{
		for (int i=0;i<7;i++)
		{
			ifreqB[i]=99;
		}
		incBas=0;
		int posCarX,posCarY=posCarBas1Y;
		Bitmap mBitmap;
		
		for (int i=0;i<7;i++)
		{
			// Position 3 holds the decimal point. It is shifted right by a third of a digit width
			// and drawn narrower. At feX = 1 it starts at 703 − 183 + 18 = 538.
			if (i==3)
			{
				posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i))+(tailleCarBasX/3);
				mRect=new RectF(posCarX,posCarY,posCarX+taillePointBasX,posCarY+taillePointBasY);
				mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.pointh);
				canvas.drawBitmap(mBitmap, null, mRect,null);
			}
			else
			{
				posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
				mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
				mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.tiret);
				canvas.drawBitmap(mBitmap, null, mRect,null);
			}
		}
	}
	
	public void afficheCursorSquelch(Canvas canvas)
	{
		mRect=new RectF(posCursorSquelchX,posCursorSquelchY,posCursorSquelchX+tailleCursorX,posCursorSquelchY+tailleCursorY);
		Bitmap mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.curseur);
		canvas.drawBitmap(mBitmap, null, mRect,null);
	}
	
	public void afficheCursorGain(Canvas canvas)
	{
		mRect=new RectF(posCursorGainX,posCursorGainY,posCursorGainX+tailleCursorX,posCursorGainY+tailleCursorY);
		Bitmap mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.curseur);
		canvas.drawBitmap(mBitmap, null, mRect,null);
	}
	
	/**
	 * Draws the bottom line right to left from posCarBas1X, with digit i placed at posCarBas1X − i
	 * × (digit width + gap), and the MHz label to the right of position 0.
	 */
	public void afficheFrequenceBas(Canvas canvas)
	{
		int posCarX,posCarY=posCarBas1Y;
		Bitmap mBitmap;
		
		// The label starts one digit slot right of position 0 and is two digit widths wide.
		posCarX=posCarBas1X+tailleCarBasX+interCaractBas;
		mRect=new RectF(posCarX,posCarY,posCarX+(tailleCarBasX*2),posCarY+tailleCarBasY);
		mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.mhertzh);
		canvas.drawBitmap(mBitmap, null, mRect,null);
		
		for (int i=0;i<7;i++)
		{
			if (i==3)
			{
				posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i))+(tailleCarBasX/3);
				mRect=new RectF(posCarX,posCarY,posCarX+taillePointBasX,posCarY+taillePointBasY);
				mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.pointh);
				canvas.drawBitmap(mBitmap, null, mRect,null);
			}
			else
			{
				// Values 0–9 draw the matching digit image and 99 draws a dash. Any other value
				// leaves the slot undrawn.
				switch(ifreqB[i])
				{
					case 0:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.zeroh);
					       canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 1:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.unh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 2:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.deuxh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 3:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.troish);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 4:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.quatreh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 5:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.cinqh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 6:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.sixh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 7:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.septh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 8:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.huith);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 9:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.neufh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
				   		   break;
					case 99:posCarX=posCarBas1X-(((tailleCarBasX+interCaractBas)*i));
						    mRect=new RectF(posCarX,posCarY,posCarX+tailleCarBasX,posCarY+tailleCarBasY);
						    mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.tiret);
						    canvas.drawBitmap(mBitmap, null, mRect,null);
					   		break;
					default:
						   break;
				}
			}
		}
	}
	
	/**
	 * Same drawing scheme as afficheFrequenceBas, using the larger top-line sizes and the ifreqH
	 * digits.
	 */
	public void afficheFrequenceHaut(Canvas canvas)
	{
		int posCarX,posCarY=posCarHaut1Y;
		Bitmap mBitmap;
		
		posCarX=posCarHaut1X+tailleCarHautX+interCaractHaut;
		mRect=new RectF(posCarX,posCarY,posCarX+(tailleCarHautX*2),posCarY+tailleCarHautY);
		mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.mhertzh);
		canvas.drawBitmap(mBitmap, null, mRect,null);
		
		for (int i=0;i<7;i++)
		{
			if (i==3)
			{
				posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i))+(tailleCarHautX/3);
				mRect=new RectF(posCarX,posCarY,posCarX+taillePointHautX,posCarY+taillePointHautY);
				mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.pointh);
				canvas.drawBitmap(mBitmap, null, mRect,null);
			}
			else
			{
				switch(ifreqH[i])
				{
					case 0:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
						   mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.zeroh);
					       canvas.drawBitmap(mBitmap, null, mRect,null);
					   	   break;
					case 1:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.unh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 2:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.deuxh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 3:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.troish);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 4:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.quatreh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 5:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.cinqh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 6:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.sixh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 7:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.septh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 8:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.huith);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 9:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						   mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
					       mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.neufh);
						   canvas.drawBitmap(mBitmap, null, mRect,null);
						   break;
					case 99:posCarX=posCarHaut1X-(((tailleCarHautX+interCaractHaut)*i));
						    mRect=new RectF(posCarX,posCarY,posCarX+tailleCarHautX,posCarY+tailleCarHautY);
						    mBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.tiret);
						    canvas.drawBitmap(mBitmap, null, mRect,null);
							break;
					default:
						   break;
				}
			}
		}
	}
	
	/**
	 * Moves each digit one place left, skipping the point at index 3. The old ifreqB[6] is dropped
	 * and ifreqB[0] is left for the caller to overwrite.
	 */
	public void decaleFreqB()
	{
		ifreqB[6]=ifreqB[5];
		ifreqB[5]=ifreqB[4];
		ifreqB[4]=ifreqB[2];
		ifreqB[2]=ifreqB[1];
		ifreqB[1]=ifreqB[0];
	}

	/**
	 * Either argument may be null; onDraw checks both before every use.
	 */
	public void setSource(IQSourceInterface source, Scheduler scheduler) {
		this.source = source;
		this.scheduler = scheduler;
	}

	/**
	 * Splits a frequency in Hz into top-line digits down to kHz, dropping anything below 1 kHz. It
	 * does not call invalidate, so the new value appears at the next draw.
	 */
	public void setDisplayFrequency(long frequency) {
		freqLue=frequency;
		// The repeated subtraction of 100000000 assumes a hundreds-of-MHz digit of 1. For
		// 121500000 the digits come out as 1, 2, 1, then 5, 0, 0, which display as 121.500.
		ifreqH[6]=(int)(freqLue)/100000000;
		ifreqH[5]=(int)(freqLue-100000000)/10000000;
		ifreqH[4]=(int)(freqLue-100000000-(ifreqH[5]*10000000))/1000000;
		ifreqH[2]=(int)(freqLue-100000000-(ifreqH[5]*10000000)-(ifreqH[4]*1000000))/100000;
		ifreqH[1]=(int)(freqLue-100000000-(ifreqH[5]*10000000)-(ifreqH[4]*1000000)-(ifreqH[2]*100000))/10000;
		ifreqH[0]=(int)(freqLue-100000000-(ifreqH[5]*10000000)-(ifreqH[4]*1000000)-(ifreqH[2]*100000)-(ifreqH[1]*10000))/1000;
	}
}
