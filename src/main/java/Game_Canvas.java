/*
 * Drives a full-screen MIDP canvas as a state machine keyed on Constants.State_Game. A worker
 * thread repaints every 100 ms, and paint hands each frame to one Paint_State_ method per state.
 * Key and pointer handlers likewise route to per-state routines that change the state. Each state
 * change that needs new art calls Load_Imagenes, which first drops the shared Constants images and
 * then loads the set for the new state. Timed steps inside paint compare System.currentTimeMillis
 * against stored timestamps, so animation, the question countdown and the random results advance
 * only while frames are painted, and all text comes from one shared CTextBuffer.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game_Canvas extends Canvas 
    implements Runnable
{
    /**
     * Worker thread that runs the repaint loop; started by the constructor and cleared once the
     * loop ends.
     */
    Thread m_thread = null;
    /**
     * Set only by the Exit menu item; the run loop checks it before each repaint and then shuts
     * the MIDlet down.
     */
    boolean Exit_Game = false;

    CSound m_Sound= null;
    
    /**
     * Holds text indices for the menu buttons. When the cover screen ends, its five zero entries
     * are replaced by a reference to Constants.Item_Main_Menu. Its length sets how many buttons
     * are drawn, hit-tested and reachable with up and down.
     */
    int Items_Menu[] = new int[5];

    Main Game;
    
    /**
     * Line count of the last DivideCadena call. Callers read it right after splitting to know how
     * many entries to draw, and the help scroll keys use it as the bottom limit, so any other
     * split in between changes that limit.
     */
    int lineas=0;
    /**
     * One buffer for all text: run fills it with the alphabet lines, then Inicializa_Texto refills
     * it with the chosen language file.
     */
    CTextBuffer Texto;

    Persister Bd_Games=null;
	/**
	 * Holds the path of the chosen language file; an empty store sends the cover screen to the
	 * language picker.
	 */
	Persister Bd_Idioms=null;    

    /**
     * One timestamp shared by the logo, cover, loading, result, flag-slide and game-frame timers.
     * Only one state paints at a time so they do not collide, but a newly entered state starts
     * from the stamp the previous state left.
     */
    long Time_Prev = 0;

    /**
     * Selected menu row, kept between 0 and Items_Menu.length - 1 by the up and down keys and set
     * directly by a touch on a button.
     */
    int Indice_Menu = 0;
    
    /**
     * Position in Constants.Logo of the logo now shown, counted from 0.
     */
    int Index_Logo=0;
    
    /**
     * Resource path read by Inicializa_Texto; replaced either by the path saved in Bd_Idioms or by
     * the flag chosen on the language screen.
     */
    String Idioma_Text="/unicode_en.txt";
    
     /**
      * Appended to both record store names in the constructor.
      */
     String Name_Game="CheatTester";  
		
	/**
	 * Separate timestamps for the heart scroll, question countdown, shown reading and arrow
	 * bounce, so each runs at its own rate inside one game frame.
	 */
	long Time_Corazon=0;    
     
       
     long Time_Question=0;
     long Time_Pulso=0;
    long Time_Flecha=0;
     

    /**
     * Shared by two states: the loading screen grows it as the width of the revealed full bar, and
     * the game screen moves it from 0 down to minus one heart width as the heart strip offset.
     */
    int auxAnimationBarX=0;     
    /**
     * Reading drawn next to the red dot while the key is held; redrawn from random(33, 38) every
     * 140 ms.
     */
    int pulso=32;  
    
    /**
     * Frame number, counted from 1, of the six-frame Rollo_Img strip.
     */
    int tiledRodillo=1;	
    
    /**
     * Set when the average of the three probabilities exceeds 50. Load_Imagenes reads it in state
     * 12 to choose the green or red result button, and the result screen picks text 49 or 50 from
     * it.
     */
    boolean resultTrue=false;
    /**
     * True once the language screen has been opened from the main menu; only then is the back
     * button drawn and the left soft key allowed to return without choosing.
     */
    boolean commingMenu=false;
    /**
     * Frame, from 1 to 5, of the five-frame Result_Img strip, drawn at random when the loading bar
     * fills.
     */
    int tiledResuld=1;
    /**
     * Frame number, counted from 1, of the six-frame Aguja_Img strip.
     */
    int tiledAguja=1;
    
    
    
    /**
     * Counts finished five-second periods, starting at 1. Reaching 5 (after four periods) with the
     * key still held ends the test and opens the loading screen.
     */
    int questionNumber=1;
    
    /**
     * Text index of the question shown while the key is held, drawn from 13 to 39.
     */
    int questionCurrent=1;
    
   	/**
   	 * Countdown within a period: it drops by one each second and refills to 5 at zero.
   	 */
   	int seconds=5;     
    /**
     * fingerPress is true while the start key or touch is held after a test began, and starProcess
     * marks a test in progress. errorProcess marks a release before the test finished; keyReleased
     * clears the first two and sets it.
     */
    boolean fingerPress=false;
    boolean starProcess=false;
    
    boolean errorProcess=false;
    
    /**
     * Result values drawn when the loading bar fills: voice and temperature readings, a pulse
     * rate, and a probability for each. TotalResult is the integer average of the three
     * probabilities.
     */
    int voiceAnalisis=1;
    int voiceAnalisisProbabilty=1;
    int temperature=1;
    int temperatureProbalility=1;
    int pusloResult=1;
    int pusloResultProbalility=1;
    int TotalResult=0;
    
    /**
     * Phase of the result screen's count-up. The loading screen sets it to 2, it then steps to 4,
     * 6, 7 and 8, and values above 7 enable the result button and the key that leaves the screen.
     */
    int beginAnimation=1;
    /**
     * Values shown during the count-up; each climbs by one per timed step toward its target and is
     * reset to 0 before each result screen.
     */
    int Aux_voiceAnalisis = 0;
    int Aux_voiceAnalisisProbabilty = 0;
    int Aux_temperature = 0;
    int Aux_temperatureProbalility = 0;
    int Aux_pusloResult = 0;
    int Aux_pusloResultProbalility = 0;
    int Aux_TotalResult = 0;
    

		    
    /**
     * Creates the sound player, text buffer and both record stores before starting the worker
     * thread, since run uses Texto at once to read the alphabet.
     */
    Game_Canvas(Main view)
    {
        Game = view;
        setFullScreenMode(true); 
        m_Sound = new CSound();
        m_Sound.initializeSound((byte)4);
        
        Texto= new CTextBuffer();
        
               
        Bd_Games= new Persister("Bd_Games"+Name_Game);                
        Bd_Idioms= new Persister("Bd_Idioms"+Name_Game);
        
        

        // The thread is started last so every field it reads is already set.
        m_thread = new Thread(this);
        m_thread.start();
    }
  
    public char[][] escogerAlfabeto() {
		int No_Palabras = 0;
		int Contador_Lineas = 2;
		char[][] datostexto = new char[10][26];
		InputStream is = null;
		int N_fila = 0;

		try {
			is = getClass().getResourceAsStream("/Alfabeto_unicode.txt");
			// Texto is reused: Inicializa_Texto initialises it again with the language file, so
			// the alphabet lines last only until the grid is built.
			Texto.initialize(null, is, 58, 630);
			while (Texto.getText(Contador_Lineas) != null) {
				// A row holds 26 characters, so the 27th moves to the next row and the column
				// restarts at 0.
				if (No_Palabras > 25) {
					N_fila++;
					No_Palabras = 0;
				}
				datostexto[N_fila][No_Palabras] = Texto.getText(
						Contador_Lineas).charAt(0);
				No_Palabras++;

				Contador_Lineas++;
			}
			is.close();
			is = null;
		} catch (IOException e) {
		}

		return datostexto;
	}
    
    
    /**
     * Runs on the worker thread: builds the font grid, enters state 0 and loads the logos, then
     * requests a repaint every 100 ms until Exit_Game is set.
     */
    public void run()
    {
        // The grid must exist before the first paint, since every text draw passes
        // Constants.fontMapChars.
        Constants.fontMapChars=escogerAlfabeto();
		// State 0 is set before Load_Imagenes so that call loads the logo images.
		Constants.State_Game=0;               
        Load_Imagenes();
                
        
        // Starts the shared timer so the first logo stays for a full 2 seconds.
        Time_Prev = System.currentTimeMillis();
    	
        while(!Exit_Game)
        {    
            repaint();
            try
            {
               
                m_thread.sleep(100);
            }
            catch(InterruptedException ie)
            {}
        }
        // Once the loop ends, the MIDlet is told to exit and the canvas drops its references,
        // stopping sound player 0 last.
        Game.exitMIDlet();
        Game = null;
        m_thread = null;
        m_Sound.stop( (byte)0 );
        m_Sound = null;
        
    }
    
    /**
     * Clears the Constants image fields so the previous state's art can be collected before
     * Load_Imagenes loads the next set; System.gc only requests a collection.
     */
    void Reiniciar_Variables(){
    
    	Constants.Cover=null;
    	Constants.Cover_Title=null;
    	
    	// The counter runs from 1 to the array length to match Load_Imagenes, which names the
    	// files logo1.png onward.
    	for (int i=1;i<=Constants.Logo.length;i++)
        	Constants.Logo[i-1]=null;
    	        
    	Constants.Backg_Process=null;
    	Constants.BarrEmpty=null;
    	Constants.BarrFull=null;
    	Constants.Backg_Menu_Title=null;
    	
    	Constants.Boton_Menu=null;
    	Constants.Rollo_Img=null;
    	Constants.Info_Detector=null;
    	Constants.Window_Small=null;
    	Constants.Aguja_Img=null;
    	
    	Constants.corazon=null;
    	Constants.PuntoRojo=null;
    	Constants.Flecha=null;
    	
    	
    	
    	for (int i=0;i<Constants.Flags.length;i++)
    	Constants.Flags[i]=null;
    	Constants.Flecha_Izq=null;
    	Constants.Flecha_Der=null;
    	Constants.Button_Back=null;
    	Constants.Button_Ok=null;
    	Constants.Backg_Menu_Title=null;
    	
    	Constants.Result_Img=null;
    	Constants.Boton_Result=null;
    	
    	System.gc();
    }
    
    
    /**
     * Loads the images for the current Constants.State_Game, so callers set the new state first.
     * Both fonts are reloaded on every call. States 5 and 6 have no case: the menu switches to
     * them without calling this method, so they draw with the images state 2 loaded. An
     * IOException stops loading at the failing image and is swallowed.
     */
    void Load_Imagenes(){
    	
    	   	Reiniciar_Variables();
    	
    	try
        {
           Constants.Fonts_Med=Image.createImage("/white_med.png");
           Constants.Fonts_Peq=Image.createImage("/green_peq.png");
           	
           switch( Constants.State_Game){
           case 0:
            for (int i=1;i<=Constants.Logo.length;i++)
            	Constants.Logo[i-1]=Image.createImage("/logo"+i+".png");
            
           break;	 
           
           case 1:
        	 Constants.CoverNew=Image.createImage("/titel.png");
           	// Full-screen backgrounds are stretched to the canvas size with CreateScaledImage; the
           	// scaled copy replaces the unscaled image in the same field.
           	Constants.CoverNew=CreateScaledImage(Constants.CoverNew,getWidth(),getHeight());
           break;

		     case 2:
		     Constants.Cover=Image.createImage("/window.png");
           	Constants.Cover=CreateScaledImage(Constants.Cover,getWidth(),getHeight());
           	
           	
           	
           Constants.Backg_Menu_Title= Image.createImage("/logo_small.png");
           Constants.Boton_Menu=Image.createImage("/button_menu.png");
           
           Constants.Button_Ok=Image.createImage("/ok.png");
           
           Constants.Flecha_Help=Image.createImage("/flecha_help.png");
           
           // Marker drawn beside the selected menu button.
           Constants.IdentifiMenuChoosed=Image.createImage("/flecha_menu.png");
           break;
           
           case 7:
           	
            Constants.Cover=Image.createImage("/window.png");
           	Constants.Cover=CreateScaledImage(Constants.Cover,getWidth(),getHeight());

            // Flag files are bandera0.png upward, one per language; the index matches the switch
            // in Key_State_Language.
            for (int i=0;i<Constants.Flags.length;i++)
            	Constants.Flags[i]=Image.createImage("/bandera"+i+".png");  
            
            Constants.Flecha_Izq=Image.createImage("/flecha_left.png");
            Constants.Flecha_Der=Image.createImage("/flecha_rigth.png");
            
           	Constants.Button_Back=Image.createImage("/x.png");
            Constants.Button_Ok=Image.createImage("/ok.png");
            Constants.Backg_Menu_Title= Image.createImage("/logo_small.png");
            break;
           
            
           case 8:
           	
            Constants.Backg_Process=Image.createImage("/background.png");
           	Constants.Backg_Process=CreateScaledImage(Constants.Backg_Process,getWidth(),getHeight());
           	
            Constants.BarrEmpty=Image.createImage("/bar_empty.png");
            Constants.BarrFull=Image.createImage("/bar_full.png");
            Constants.Window_Small=Image.createImage("/window_small.png");
           break;           
           case 10:
           	                
          	// Imagenes wraps frame strips; the roller and needle strips are drawn by frame number
          	// with a sixth of the strip width per frame.
          	Constants.Rollo_Img= new Imagenes(Image.createImage("/linea.png"));
            Constants.Info_Detector=Image.createImage("/window_proc.png");
           	Constants.Window_Small=Image.createImage("/window_small.png");
            Constants.Aguja_Img= new Imagenes(Image.createImage("/aguja.png")); 
                     
            Constants.corazon=Image.createImage("/corazon.png");                     	
      		Constants.PuntoRojo=Image.createImage("/punto-rojo.png");                        
            Constants.Flecha=Image.createImage("/flecha.png");
            Constants.Backg_Menu_Title= Image.createImage("/logo_small.png");
            
            
            // Dimming layer scaled to the screen, drawn over the game view while no test is held
            // and after an early release.
            Constants.Transparent=Image.createImage("/blacklayer.png");
            Constants.Transparent=CreateScaledImage(Constants.Transparent,getWidth(),getHeight());
            
           	
           break;
           case 12:
        	 Constants.Cover=Image.createImage("/window.png");
           	 Constants.Cover=CreateScaledImage(Constants.Cover,getWidth(),getHeight());
           
           	
           	
           Constants.Backg_Menu_Title= Image.createImage("/logo_small.png");
           
           Constants.Result_Img= new Imagenes(Image.createImage("/barras.png"));
           
           // The loading screen sets resultTrue before it calls this method, so the button colour
           // matches the verdict.
           if (resultTrue)
           	Constants.Boton_Result=Image.createImage("/result_green.png");
           	else
           	Constants.Boton_Result=Image.createImage("/result_red.png");
           	
           	
           	break;  
           }           
        }   
        catch(IOException ie){}
    }

    
    /**
     * Hands the frame to the painter for the current state; a state number with no case draws
     * nothing.
     */
    public void paint(Graphics g)
    { 
    	switch( Constants.State_Game)
        {    
    	
        case 0:
        	Paint_State_Logo(g);
        break;
        
        case 1:
        	Paint_State_Cover(g);
        break;
        
        case 2:
        	Paint_State_Main_Menu(g);
        break;
                  
        case 5:
        	Paint_State_About(g);
        break;
        
        case 6:
            Paint_State_Help(g);
        break;
        
        case 7:
        	Paint_State_Language(g);
        break;
        
        case 8:
        	Paint_State_Loading(g);
        break;
        
        case 9:
        	Paint_State_Sonido(g);
        break;
        
        case 10:
        	Paint_State_Main_Game(g);
        break;
        
        case 12:
        	Paint_State_Result(g);
        break;

        }
    
    }
    
    
    /**
     * Draws the result screen and advances its count-up. The strip frame comes from tiledResuld.
     * The text block shows one measure at a time while beginAnimation is 2, 4 or 6, the total from
     * phase 7, and the verdict button and text from phase 8.
     */
    void Paint_State_Result(Graphics g){
    
    	 g.drawImage(Constants.Cover,0,0,Graphics.TOP | Graphics.LEFT);
           
         g.drawImage(Constants.Backg_Menu_Title,(this.getWidth()-Constants.Backg_Menu_Title.getWidth())/2,20,Graphics.TOP | Graphics.LEFT);
           
 
            
         // Result_Img holds five frames side by side, so a frame is a fifth of the strip width,
         // centred horizontally.
         Constants.Result_Img.paint(g, tiledResuld,(this.getWidth()-(Constants.Result_Img.Aux_Image.getWidth()/5))/2,Constants.Pos_Line_Result_Y, Constants.Result_Img.Aux_Image.getHeight(),Constants.Result_Img.Aux_Image.getWidth()/5); 
           
           
           
           
          
          
          String ResultPart[] = new String[4];
          
        // Only phases 2, 4 and 6 fill ResultPart; the guard keeps all four entries set before they
        // are drawn.
        if (beginAnimation==4|| beginAnimation==2|| beginAnimation==6){ 
           
          if (beginAnimation==2){      	
          	ResultPart[0]=Texto.getText(42);
          	// The measured value itself is shown at once; only the probability beside it counts
          	// up.
          	ResultPart[1]=String.valueOf(voiceAnalisis)+"%";
          	
          	ResultPart[2]=Texto.getText(43);
          	ResultPart[3]=String.valueOf(Aux_voiceAnalisisProbabilty)+"%";
          }
          else          
           if (beginAnimation==4){
          	
          	ResultPart[0]=Texto.getText(44);
          	ResultPart[1]=String.valueOf(temperature)+"C";
          	
          	ResultPart[2]=Texto.getText(45);
          	ResultPart[3]=String.valueOf(Aux_temperatureProbalility)+"%";
            
           }else    
           
           if (beginAnimation==6) {
          	
          	ResultPart[0]=Texto.getText(46);
          	ResultPart[1]=String.valueOf(pusloResult)+"/MIN";
          	
          	ResultPart[2]=Texto.getText(47);
          	ResultPart[3]=String.valueOf(Aux_pusloResultProbalility)+"%";
           }  
              
          int pos_y=Constants.Pos_Result_Text_Y;
          	for (int i=0;i<ResultPart.length;i++){
           
                   
                   
                   // Entries under 28 characters fit on one line. Longer ones are wrapped by
                   // DivideCadena at 28 and drawn 11 px apart, starting 6 px above the slot.
                   if (ResultPart[i].length()<28){
	                        Util_2.drawString(g,this.getWidth()/2,pos_y,Graphics.HCENTER,Constants.Fonts_Peq,ResultPart[i],Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	                   	}else{ 
	                   	String Mens[] = new String[10];
	                   	Mens[0]=ResultPart[i];
	                   	Mens=DivideCadena(Mens,28,1);
	                	int pos_int_Y=pos_y-6;        	
	               	
	               	for (int h=0;h< lineas;h++){
	               		Util_2.drawString(g,this.getWidth()/2,pos_int_Y,Graphics.HCENTER,Constants.Fonts_Peq,Mens[h].trim(),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	               		pos_int_Y+=11;
	               	}
	               	}
              	// Each entry takes a fixed slot of Dif_Result pixels; the total line sits three
              	// slots below the first.
              	pos_y+=Constants.Dif_Result;
           	
           	
           	}
         	
         }
     	
     	if (beginAnimation>6)
          Util_2.drawString(g,this.getWidth()/2,Constants.Pos_Result_Text_Y+(Constants.Dif_Result*3),Graphics.HCENTER,Constants.Fonts_Med,Texto.getText(48)+" "+String.valueOf(Aux_TotalResult)+"%",Constants.fontYellowModulos_Med,Constants.fontMapChars,15,true);
             
         if (beginAnimation>7){
         	g.drawImage(Constants.Boton_Result,(this.getWidth()-Constants.Boton_Result.getWidth())/2,Constants.Pos_Boton_Result_Y,Graphics.TOP | Graphics.LEFT);
         	if (resultTrue)
         	Util_2.drawString(g,this.getWidth()/2,Constants.Pos_Boton_Result_Text_Y,Graphics.HCENTER,Constants.Fonts_Peq,Texto.getText(49),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
        	else
        	Util_2.drawString(g,this.getWidth()/2,Constants.Pos_Boton_Result_Text_Y,Graphics.HCENTER,Constants.Fonts_Peq,Texto.getText(50),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
         }
         
         
         
         
         
         
         // Every 30 ms, at most once per paint, the current phase moves its counter one step, or
         // moves to the next phase once the counter reaches its target. The checks are separate
         // ifs in rising order, so finishing a phase lets the next one take its first step in the
         // same pass. Starting at 2, the phase jumps by 2 to 4, then 4 to 6, 6 to 7 and 7 to 8,
         // where counting stops.
         if (System.currentTimeMillis()-Time_Prev >=30){ 
        	Time_Prev= System.currentTimeMillis(); 
            
           
             // Phases 1, 3 and 5 count the raw readings; the loading screen starts the sequence at
             // 2, and the jumps of 2 from there pass over them.
             if (beginAnimation==1){
            	if (Aux_voiceAnalisis<voiceAnalisis)
            		Aux_voiceAnalisis++;          	
            	else
           		beginAnimation+=2;
            }
             
             if (beginAnimation==2){
            	if (Aux_voiceAnalisisProbabilty<voiceAnalisisProbabilty)
            		Aux_voiceAnalisisProbabilty++;          	
            	else
           		beginAnimation+=2;
            }
           
              if (beginAnimation==3){
            	if (Aux_temperature<temperature)
            		Aux_temperature++;          	
            	else
            		beginAnimation+=1;
            }
           
             if (beginAnimation==4){
            	if (Aux_temperatureProbalility<temperatureProbalility)
            		Aux_temperatureProbalility++;          	
            	else
            		beginAnimation+=2;
           	}
            
           if (beginAnimation==5){
            	if (Aux_pusloResult<pusloResult)
            		Aux_pusloResult++;          	
            	else
           		beginAnimation+=1;
            }
           if (beginAnimation==6){
            	if (Aux_pusloResultProbalility<pusloResultProbalility)
            		Aux_pusloResultProbalility++;          	
            	else
           		beginAnimation+=1;
            }	
            
            if (beginAnimation==7){
            	if (Aux_TotalResult<TotalResult)
            		Aux_TotalResult++;          	
            	else
           		beginAnimation+=1;
            }
            
          
           
            
           
        }
         
          
        
          
      
         

          
    }

    
    
    /**
     * Draws the loading window and a bar that fills over time, then rolls the results and switches
     * to the result screen.
     */
    void Paint_State_Loading(Graphics g){

     	g.drawImage(Constants.Backg_Process,0,0,Graphics.TOP | Graphics.LEFT);
    	
     	g.drawImage( Constants.Window_Small,(this.getWidth()-Constants.Window_Small.getWidth())/2,(this.getHeight()-Constants.Window_Small.getHeight())/2,Graphics.TOP | Graphics.LEFT);
        Util_2.drawString(g,this.getWidth()/2,(this.getHeight()-Constants.Window_Small.getHeight())/2+16,Graphics.HCENTER,Constants.Fonts_Peq,Texto.getText(40),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);	  	                    	        	
     
        
        g.drawImage(Constants.BarrEmpty,(this.getWidth()-Constants.BarrEmpty.getWidth())/2,(this.getHeight()-Constants.Window_Small.getHeight())/2+Constants.Pos_Bar_Loading_Y,Graphics.TOP | Graphics.LEFT);
        
         
        // The clip exposes only the left auxAnimationBarX pixels of the full bar drawn over the
        // empty one, which makes the fill grow. The clip is reset right after so later draws are
        // not cut.
        g.setClip((this.getWidth()-Constants.BarrFull.getWidth())/2,0,auxAnimationBarX,this.getHeight());
        g.drawImage(Constants.BarrFull,(this.getWidth()-Constants.BarrFull.getWidth())/2,(this.getHeight()-Constants.Window_Small.getHeight())/2+Constants.Pos_Bar_Loading_Y,Graphics.TOP | Graphics.LEFT);
        
        g.setClip( 0,0, getWidth(), getHeight());
        
        
        if (System.currentTimeMillis()-Time_Prev >=50){ 
            Time_Prev= System.currentTimeMillis(); 
            // The bar grows 4 px per step; a 120 px bar, for example, fills in 30 steps, taking at
            // least 1.5 seconds at 50 ms per step.
            auxAnimationBarX +=4;           
           	if (auxAnimationBarX>=Constants.BarrEmpty.getWidth()){
           		auxAnimationBarX=0;
           		// The state changes before Load_Imagenes is called below, so the result screen's
           		// images load; resultTrue, which that load reads, is set before it.
           		Constants.State_Game=12;
           		
           		tiledResuld=random(1,5);           		
           		voiceAnalisis=random(25,80); System.out.println("1 "+voiceAnalisis);
           		voiceAnalisisProbabilty=random(25,80); System.out.println("2 "+voiceAnalisisProbabilty);
           		temperature=random(33,38);
           		temperatureProbalility=random(25,80); System.out.println("3 "+temperatureProbalility);
           		pusloResult=random(40,140);
           		pusloResultProbalility=random(25,80);System.out.println("4 "+pusloResultProbalility);
           		           		
           		// Integer average: (60 + 45 + 52) / 3 = 157 / 3 = 52, which is over 50 and gives a
           		// true result; a sum of 150 gives exactly 50, which is false.
           		TotalResult=(voiceAnalisisProbabilty+temperatureProbalility+pusloResultProbalility)/3; 
           		
           		if(TotalResult>50)
           			resultTrue=true;
           			else
           			resultTrue=false;
           			
           		
           			
           		
           		Load_Imagenes();
           		
           		// The count-up restarts at phase 2 with every shown counter at zero.
           		beginAnimation=2;
           		Aux_voiceAnalisis = 0;
    		    Aux_voiceAnalisisProbabilty = 0;
    		    Aux_temperature = 0;
    		    Aux_temperatureProbalility = 0;
    		    Aux_pusloResult = 0;
    		    Aux_pusloResultProbalility = 0;
    		    Aux_TotalResult = 0;
    		    
           		}
    	}
    }
        
    /**
     * Shows the title image for 2 seconds. It then goes to the language picker when no language is
     * stored, or to the main menu with the saved language loaded.
     */
    void Paint_State_Cover(Graphics g){
    	
    	
    	g.drawImage(Constants.CoverNew,0,0,Graphics.TOP | Graphics.LEFT);
     
         if (System.currentTimeMillis()-Time_Prev >=2000){
             Time_Prev= System.currentTimeMillis(); 
             // Items_Menu now refers to the shared Constants array rather than a copy.
             Items_Menu= Constants.Item_Main_Menu;
             	
              // If Bd_Idioms.numRegistros is 0, the language screen opens. Otherwise the stored
              // record's first entry is used as the text resource path.
              String[] cad=Bd_Idioms.registro();                           
              if (Bd_Idioms.numRegistros==0){                      
	              Constants.State_Game=7;  
	              Load_Imagenes();
	              // Centres the first flag; the null check covers a flag that failed to load.
	              if (Constants.Flags[0]!=null)
	             	Constants.Aux_Deslizante_X= this.getWidth()/2-Constants.Flags[0].getWidth()/2;                     
	           }else{
	           				                    
	                  // Inicializa_Texto must run before state 2 paints, since the menu labels
	                  // come from Texto.
	                  Idioma_Text= cad[0];
	                     Inicializa_Texto();
	                     
	                 Constants.State_Game=2;  
	              Load_Imagenes();
	          }             
        	}
    } 
    
    /**
     * Refills Texto from the resource at Idioma_Text, replacing whatever it held; an IOException
     * is swallowed.
     */
    public void Inicializa_Texto(){
    	try
            {
               InputStream is = getClass().getResourceAsStream(Idioma_Text);
                Texto.initialize( null,is, 6653, 110 );              
                is.close();
            }
            catch(IOException ie){           
            	
            }
    }
    
    /**
     * Shows each logo centred for 2 seconds, the first on an orange fill and the rest on white,
     * then moves to the cover state after the last one.
     */
    void Paint_State_Logo(Graphics g){
    	
    	if (Index_Logo==0)
    	g.setColor(0xFE802B);
    	else
    	g.setColor( 0xFFFFFF );
    	
        g.fillRect( 0, 0, getWidth(), getHeight() );
    	
        g.drawImage(Constants.Logo[Index_Logo],(this.getWidth()-Constants.Logo[Index_Logo].getWidth())/2,(this.getHeight()-Constants.Logo[Index_Logo].getHeight())/2,Graphics.TOP | Graphics.LEFT);
    
         if (System.currentTimeMillis()-Time_Prev >=2000){
             Time_Prev= System.currentTimeMillis(); 
             if (Index_Logo<Constants.Logo.length-1)
             	Index_Logo++;             	
             else{       
             	Constants.State_Game=1;  
             	Load_Imagenes();            	
             }
           }
    }
    
    /**
     * Draws the flag carousel. The current flag is clipped to the strip between the two arrows, so
     * a sliding flag is hidden where the arrows sit, and animationFlags then moves it one step.
     */
    public void Paint_State_Language(Graphics g){
        g.drawImage(Constants.Cover,0,0,Graphics.TOP | Graphics.LEFT);
           g.drawImage(Constants.Backg_Menu_Title,(this.getWidth()-Constants.Backg_Menu_Title.getWidth())/2,20,Graphics.TOP | Graphics.LEFT);   
           
           
         // The clip starts 4 px right of the left arrow's width and ends 4 px left of the right
         // arrow's width from the right edge.
         g.setClip(4+Constants.Flecha_Izq.getWidth(), 0, this.getWidth()-Constants.Flecha_Der.getWidth()-4-(4+Constants.Flecha_Izq.getWidth()), this.getHeight());
         
         g.drawImage(Constants.Flags[Constants.Index_Flags],Constants.Aux_Deslizante_X,Constants.Flags_Pos_Y,Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, 0, this.getWidth(), this.getHeight());   
          
          
           
           // Arrow positions are fixed at (20,190) and (195,190); Touch_State_Idiom tests the same
           // coordinates, so both must change together.
           g.drawImage(Constants.Flecha_Izq,20,190,Graphics.TOP | Graphics.LEFT);
           g.drawImage(Constants.Flecha_Der,195,190,Graphics.TOP | Graphics.LEFT);
           
           
           
           g.drawImage(Constants.Button_Ok,this.getWidth()-Constants.Button_Ok.getWidth(),this.getHeight()-Constants.Button_Ok.getHeight(),Graphics.TOP | Graphics.LEFT);
           
                   
            if (commingMenu)
           	g.drawImage(Constants.Button_Back,2,this.getHeight()-Constants.Button_Back.getHeight(),Graphics.TOP | Graphics.LEFT);
           	
           
     	animationFlags();
    }

    public void Paint_State_Sonido(Graphics g){
    }
    
    
    
    /**
     * Draws one button per Items_Menu entry, stacked from Pos_Butt_Menu_Y with a step of the
     * button height plus Pos_Dif_Menu_Y; Touch_State_Main_Menu repeats this layout for
     * hit-testing.
     */
    void Paint_State_Main_Menu(Graphics g){      

           
            g.drawImage(Constants.Cover,0,0,Graphics.TOP | Graphics.LEFT);
           
            g.drawImage(Constants.Backg_Menu_Title,(this.getWidth()-Constants.Backg_Menu_Title.getWidth())/2,20,Graphics.TOP | Graphics.LEFT);

             int i=0;        	
            	int pos_y=Constants.Pos_Butt_Menu_Y;
            	int pos_text_y=Constants.Pos_Text_Menu_Y;
                int pos_x=this.getWidth()/2-Constants.Boton_Menu.getWidth()/2;
                   
            	while (i<Items_Menu.length){            		            		
            		g.drawImage(Constants.Boton_Menu,pos_x,pos_y,Graphics.TOP | Graphics.LEFT); 
            		          		
            		// The selected row also gets the marker 3 px left of its button; the label is
            		// drawn the same either way.
            		if (Indice_Menu==i){
            			g.drawImage(Constants.IdentifiMenuChoosed,pos_x-Constants.IdentifiMenuChoosed.getWidth()-3,pos_y+8,Graphics.TOP | Graphics.LEFT);            		
           					Util_2.drawString(g,this.getWidth()/2,pos_text_y,Graphics.HCENTER,Constants.Fonts_Med,Texto.getText(Items_Menu[i]),Constants.fontYellowModulos_Med,Constants.fontMapChars,15,true);
            		}else{
            			Util_2.drawString(g,this.getWidth()/2,pos_text_y,Graphics.HCENTER,Constants.Fonts_Med,Texto.getText(Items_Menu[i]),Constants.fontYellowModulos_Med,Constants.fontMapChars,15,true);
            		} 
            		            		
            		pos_y+=Constants.Boton_Menu.getHeight()+Constants.Pos_Dif_Menu_Y;
            		pos_text_y+=Constants.Boton_Menu.getHeight()+Constants.Pos_Dif_Menu_Y;
            		 i++;
            	}                   
              
            
   
    }
    
    /**
     * Paints the test screen and runs its timers. errorProcess shows text 10 with a bouncing
     * arrow, and an idle screen shows text 9 with the arrow. Otherwise the question countdown
     * runs. While the key is held, the question, the reading and the animations are drawn and
     * advanced.
     */
    void Paint_State_Main_Game(Graphics g){
    	g.setColor( 0x000000 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
         
         // Rollo_Img has six frames side by side; tiledRodillo picks one.
         Constants.Rollo_Img.paint(g, tiledRodillo ,(this.getWidth()-(Constants.Rollo_Img.Aux_Image.getWidth()/6))/2,Constants.Pos_Rodillo_Y, Constants.Rollo_Img.Aux_Image.getHeight(),Constants.Rollo_Img.Aux_Image.getWidth()/6);          
         
         
          
         g.drawImage(Constants.Window_Small,0,0,Graphics.TOP | Graphics.LEFT);
         
         // While the key is held, the current question is wrapped at 30 characters and drawn 12 px
         // apart; otherwise the screen is dimmed and text 11 is shown.
         if (fingerPress){
         
         String Mens1[] = new String[10];
         Mens1[0]=Texto.getText(questionCurrent);
         Mens1=DivideCadena(Mens1,30,1);
	   		int pos_Y1=16;        	
	   		
	   		for (int i=0;i< lineas;i++){
	   			Util_2.drawString(g,this.getWidth()/2,pos_Y1,Graphics.HCENTER,Constants.Fonts_Peq,Mens1[i].trim(),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	   			pos_Y1+=12;
	   		}
	  }else{
	  		g.drawImage(Constants.Transparent,0,0,Graphics.TOP | Graphics.LEFT); 
	  		Util_2.drawString(g,this.getWidth()/2,16,Graphics.HCENTER,Constants.Fonts_Peq,Texto.getText(11),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	  }	  	                    	        	
       
        
        Constants.Aguja_Img.paint(g, tiledAguja,(this.getWidth()-(Constants.Aguja_Img.Aux_Image.getWidth()/6))/2,Constants.Pos_Aguja_Y, Constants.Aguja_Img.Aux_Image.getHeight(),Constants.Aguja_Img.Aux_Image.getWidth()/6); 
      
           
           
           
           
           g.drawImage(Constants.Info_Detector,0,getHeight()-Constants.Info_Detector.getHeight(),Graphics.TOP | Graphics.LEFT);
         
         
            
            
          	// The heart strip is two copies side by side, clipped to one heart width. Shifting
          	// both left by auxAnimationBarX and resetting at minus one width makes the strip
          	// scroll without a gap.
          	g.setClip(Constants.Pos_Corazon_X, 0, Constants.corazon.getWidth(), this.getHeight());
          	g.drawImage(Constants.corazon,Constants.Pos_Corazon_X+auxAnimationBarX,getHeight()-Constants.Info_Detector.getHeight()+Constants.Pos_Corazon_Y,Graphics.TOP | Graphics.LEFT);
            g.drawImage(Constants.corazon,Constants.Pos_Corazon_X+Constants.corazon.getWidth()+auxAnimationBarX,getHeight()-Constants.Info_Detector.getHeight()+Constants.Pos_Corazon_Y,Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
                                
           
         
         
             
           
          
         
          if (errorProcess){
          	
         	g.drawImage(Constants.Transparent,0,0,Graphics.TOP | Graphics.LEFT); 
          	g.drawImage(Constants.Flecha,(this.getWidth()-Constants.Flecha.getWidth())/2,Constants.Pos_Flecha_Current,Graphics.TOP | Graphics.LEFT); 	
          	String Mens[] = new String[10];
            	Mens[0]=Texto.getText(10);
            	Mens=DivideCadena(Mens,30,1);
            	int pos_Y=Constants.Info_Main_GameText_Y;     	
            	
            	for (int i=0;i< lineas;i++){
            		Util_2.drawString(g,this.getWidth()/2,pos_Y,Graphics.HCENTER,Constants.Fonts_Peq,Mens[i].trim(),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
            		pos_Y+=12;
            	}
            
            	
            	if (System.currentTimeMillis()-Time_Flecha >=400){ 
            		Time_Flecha= System.currentTimeMillis();
            		// Toggles between the two arrow heights every 400 ms.
            		Constants.Pos_Flecha_Current= (Constants.Pos_Flecha_Y==Constants.Pos_Flecha_Current)?Constants.Pos_Flecha_Y2:Constants.Pos_Flecha_Y;
            	}
          		
          	
	      }else if((!fingerPress&&!starProcess)){
	       	g.drawImage(Constants.Flecha,(this.getWidth()-Constants.Flecha.getWidth())/2,Constants.Pos_Flecha_Current,Graphics.TOP | Graphics.LEFT); 
	       	String Mens[] = new String[10];
	       	Mens[0]=Texto.getText(9);
	       	Mens=DivideCadena(Mens,30,1);
	       	int pos_Y=Constants.Info_Main_StarGameText_Y;
	           	
	       	for (int i=0;i< lineas;i++){
	       		Util_2.drawString(g,this.getWidth()/2,pos_Y,Graphics.HCENTER,Constants.Fonts_Peq,Mens[i].trim(),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	       		pos_Y+=12;
	       	}
	       	
	       	if (System.currentTimeMillis()-Time_Flecha >=400){ 
	       		Time_Flecha= System.currentTimeMillis();
	       		Constants.Pos_Flecha_Current= (Constants.Pos_Flecha_Y==Constants.Pos_Flecha_Current)?Constants.Pos_Flecha_Y2:Constants.Pos_Flecha_Y;
	       	}
      }else if (System.currentTimeMillis()-Time_Question >=1000){
      		Time_Question= System.currentTimeMillis(); 
              seconds--; 
             if (seconds==0){ 
             seconds=5;
             	questionNumber++; 
             
             if (questionNumber==5){
              if (fingerPress){ 
              
              		// The state is set before Load_Imagenes so the loading images load; the flags
              		// and counters are reset so the next test begins idle.
              		Constants.State_Game=8;
              		Load_Imagenes();
              		
            	  	fingerPress=false;
            		starProcess=false;	
            		errorProcess=false;
            		
            		questionNumber=1;
            		
              		tiledRodillo=1;
                	tiledAguja=1;
	            }
	            
            }else questionCurrent= random(13,39);
            
           }
       }
       if (fingerPress){
         
              
             
             g.drawImage(Constants.PuntoRojo,Constants.Pos_PRojo_X,getHeight()-Constants.Info_Detector.getHeight()+Constants.Pos_PRojo_Y,Graphics.TOP | Graphics.LEFT);                                     
          
     	
         
           
        	Util_2.drawString(g,Constants.Pos_Text_Puls_X,getHeight()-Constants.Info_Detector.getHeight()+Constants.Pos_Text_Puls_Y,Graphics.HCENTER,Constants.Fonts_Med,String.valueOf(pulso)+" C",Constants.fontYellowModulos_Med,Constants.fontMapChars,15,true);
          }
           
           
      // The reading changes every 140 ms whether or not it is drawn.
      if (System.currentTimeMillis()-Time_Pulso >=140){ 
             Time_Pulso= System.currentTimeMillis(); 
             pulso=random(33,38);
      }
      
      if (System.currentTimeMillis()-Time_Corazon >=30){ 
            Time_Corazon= System.currentTimeMillis(); 
            if(fingerPress){ 
                
               // The heart moves 6 px left per 30 ms step. With a 30 px heart, for example,
               // offsets run 0, -6, -12, -18, -24, -30, and -30 resets to 0.
               auxAnimationBarX -=6;
                 if (auxAnimationBarX<=-Constants.corazon.getWidth())
                 auxAnimationBarX=0;
                 

            }
          }
      
        
        if (System.currentTimeMillis()-Time_Prev >=200){
            Time_Prev= System.currentTimeMillis(); 
            
            if (fingerPress){ 
	            tiledRodillo++;
	            tiledAguja++; 
	             
	             
					// After the first pass the roller loops over frames 3 to 6, while the needle
					// loops over all six.
					if (tiledRodillo>6)
					tiledRodillo=3;
					if (tiledAguja>6)
					tiledAguja=1; 
				}
          }
                   
    }

    /**
     * Draws each Constants.aboutInfo string centred, 14 px apart, under the title, with the OK
     * button in the bottom-right corner.
     */
    void Paint_State_About(Graphics g){
    	 g.drawImage(Constants.Cover,0,0,Graphics.TOP | Graphics.LEFT);
	     g.drawImage(Constants.Backg_Menu_Title,(this.getWidth()-Constants.Backg_Menu_Title.getWidth())/2,20,Graphics.TOP | Graphics.LEFT);
        int pos_Y=Constants.Pos_About_Y;
        for (int i=0;i<Constants.aboutInfo.length;i++){
        	Util_2.drawString(g,this.getWidth()/2,pos_Y,Graphics.HCENTER,Constants.Fonts_Peq,Constants.aboutInfo[i],Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
        	pos_Y+=14;
        }
        
        g.drawImage(Constants.Button_Ok,this.getWidth()-Constants.Button_Ok.getWidth(),this.getHeight()-Constants.Button_Ok.getHeight(),Graphics.TOP | Graphics.LEFT);
    }

    // One generator for every draw: a new one per call is seeded from the clock, so draws made
    // within one millisecond would all give the same value.
    private Random r = new Random();

    // Draws values until one falls within [min, max]
    private int random(int min, int max) {
    	int t ;
    	
    	do {            
        	t = r.nextInt() % (max + 1);
        } while (t < min);
        
        return t;
 	}
    
    	// Splits the text into lines of Num_Max_Caracter characters, breaking at spaces; stores the line count in lineas
    	public String[] DivideCadena(String []Cad_Ref,int Num_Max_Caracter,int No_Cad){
    		// For each of the first No_Cad strings, tam chunks of width N are cut. A chunk that
    		// does not end in a space is cut back to its last space and padded to width N, and the
    		// start advances only that far. The shortfall goes into otro and tam is recomputed, so
    		// the extra line is counted. Leading spaces are then removed, and whatever follows the
    		// last chunk becomes the final line. Example: with N = 10, "hello world foo bar" gives
    		// "hello", "world" and " foo bar", so lineas is 3, and callers trim each line.
    		String []texpartes = new String[100];
    		int cuenta_texpartes=0;int otro=0,fin;
    					
    		byte k=0;
    		
    		for (byte i=0;i<No_Cad;i++){
    			otro=0;
    			int inicio=0;
    			fin=Num_Max_Caracter;
    			// In the example the starting count is 19 / 10 = 1 chunk, raised to 2 after the
    			// first short cut.
    			int tam=Cad_Ref[i].length()/Num_Max_Caracter;
    			for (int m=0;m<tam;m++){
    				texpartes[cuenta_texpartes]=Cad_Ref[i].substring(inicio,fin);
    				
    				// The search runs from the last position down to 1, so a space at position 0
    				// is never used as a break.
    				if (texpartes[cuenta_texpartes].charAt(Num_Max_Caracter-1)!=' '){    								
    						for (int h=Num_Max_Caracter-1;h>0;h--)
    						if (texpartes[cuenta_texpartes].charAt(h)==' '){		
    							texpartes[cuenta_texpartes]=texpartes[cuenta_texpartes].substring(0,h);
    										
    								for (k=0;k<(Num_Max_Caracter-h);k++){
    										texpartes[cuenta_texpartes]+=" ";
    								}
    							inicio+=h;
    							fin=inicio+Num_Max_Caracter;		
    							otro+=(Num_Max_Caracter-h);
    							
    							// In the example, cutting "hello worl" back to "hello" adds 5 to
    							// otro, so tam becomes (19 + 5) / 10 = 2.
    							tam=(Cad_Ref[i].length()+otro)/Num_Max_Caracter;
    							break;
    						}
    					}
    					else{    	                		
    					 // A chunk ending exactly at a space is kept whole, and the next chunk
    					 // starts right after it.
    					 inicio=fin;
    					 fin+=Num_Max_Caracter;
    					}   
    					 int f=0;
    					 // Strips leading spaces left by a break, so " world" becomes "world".
    					 while (texpartes[cuenta_texpartes].charAt(f)==' '){
    							    						
    							f++;
    						}
    					 
    				texpartes[cuenta_texpartes]=texpartes[cuenta_texpartes].substring(f,Num_Max_Caracter);
    				cuenta_texpartes++; 
    			}
    				
    				
    			 // In both branches fin stays at inicio + N, so this recovers the start of the
    			 // unread tail.
    			 inicio=fin-Num_Max_Caracter;
    			 fin=Cad_Ref[i].length();
    			 texpartes[cuenta_texpartes]=Cad_Ref[i].substring(inicio,fin);
    			 cuenta_texpartes++;
    		}	
    		
    		// The line count is passed back only through lineas; the returned array is always 100
    		// long.
    		lineas =cuenta_texpartes;
    		
    		
    		return  texpartes;
    	}
    
    /**
     * Wraps help text 8 at 30 characters and draws Lineas_State_Help lines from gscroll, 12 px
     * apart; the down arrow shows while more lines remain below.
     */
    void Paint_State_Help(Graphics g){
    	 g.drawImage(Constants.Cover,0,0,Graphics.TOP | Graphics.LEFT);
	     g.drawImage(Constants.Backg_Menu_Title,(this.getWidth()-Constants.Backg_Menu_Title.getWidth())/2,20,Graphics.TOP | Graphics.LEFT);
	        
	     
	    	String []Mens= new String[10];
	    	Mens[0]=Texto.getText(8);
	    	Mens=DivideCadena(Mens,30,1);
	    	
	    	
	        
	    	int pos_Y=Constants.Pos_Help_Y;    	
	    	for (int i=0+Constants.gscroll;i<Constants.Lineas_State_Help+Constants.gscroll;i++){
	    		Util_2.drawString(g,this.getWidth()/2,pos_Y,Graphics.HCENTER,Constants.Fonts_Peq,Mens[i].trim(),Constants.fontYellowModulos_Peq,Constants.fontMapChars,10,true);
	    		pos_Y+=12;
	    	}
	    	
	    	
    	
	    	
	    	
	    	if (Constants.gscroll+Constants.Lineas_State_Help != lineas)
	    	g.drawImage(Constants.Flecha_Help,this.getWidth()/2-Constants.Flecha_Help.getWidth()/2,this.getHeight()-Constants.Button_Ok.getHeight()-Constants.Flecha_Help_Y,Graphics.TOP | Graphics.LEFT);       	
    	
	    	
	        g.drawImage(Constants.Button_Ok,this.getWidth()-Constants.Button_Ok.getWidth(),this.getHeight()-Constants.Button_Ok.getHeight(),Graphics.TOP | Graphics.LEFT);
    }
      
    
    
    
    /**
     * Only the game state reacts. Letting go while the key is held ends the test early: both run
     * flags are cleared and errorProcess is set, so the next paint shows the retry message.
     * pointerReleased also calls this method.
     */
    protected void keyReleased(int keyCode) {
        int gameKey=0;
        // getGameAction throws IllegalArgumentException for an invalid key code; the catch leaves
        // gameKey at 0.
        try   {
            gameKey = getGameAction(keyCode);
        }catch(Exception e){}
        
        switch(Constants.State_Game){        
           case 10:
	           	if (fingerPress){
	        		fingerPress=false;
	        		starProcess=false;
					errorProcess=true;
	           	}
           	
           
           break;
       }
    }

	/**
	 * Routes a key to the handler for the current state; the touch handlers also call this with
	 * synthetic codes, such as KEY_NUM5 for a tap on OK.
	 */
	protected void keyPressed( int keyCode )
	{
		int gameKey=0;
		try{	
			gameKey=getGameAction( keyCode );
		}catch(Exception e){}
                
        switch(Constants.State_Game){
        
           case 2:
            Key_State_Main_Menu(keyCode,gameKey);
           break;
           
           case 5:
            // About and help share one handler, which checks the state again.
            Key_State_About_Help(keyCode,gameKey);
           break;
           
           case 6:
            Key_State_About_Help(keyCode,gameKey);
           break;
           
           case 7:
            Key_State_Language(keyCode,gameKey);
           break;
           
           case 10:
            Key_State_Main_Game(keyCode,gameKey);
            
           break;
           
          case 12:
            Key_State_Result(keyCode,gameKey);
           break;
           
          
            
          
    }
         
        
    } 
    
    
    
    /**
     * Each 20 ms step slides the flag 40 px toward the centre position (screen width minus flag
     * width, halved), then clamps it there and clears the slide flag. Example: on a 240 px screen
     * with a 100 px flag the centre is 70. A right press starts at -135, passes 65 after five
     * steps and reaches 105 on the sixth, which clamps to 70.
     */
    void animationFlags(){
	    if (System.currentTimeMillis()-Time_Prev >=20){ 
               Time_Prev= System.currentTimeMillis(); 
               
            if (Constants.Press_Der){
		          Constants.Aux_Deslizante_X+=40;
		             if (Constants.Aux_Deslizante_X>(this.getWidth()-Constants.Flags[Constants.Index_Flags].getWidth())/2){
		             Constants.Aux_Deslizante_X=(this.getWidth()-Constants.Flags[Constants.Index_Flags].getWidth())/2;
		             Constants.Press_Der=false;
		   			}
            }else if (Constants.Press_Izq){
		          Constants.Aux_Deslizante_X-=40;
		                if (Constants.Aux_Deslizante_X<(this.getWidth()-Constants.Flags[Constants.Index_Flags].getWidth())/2){
		                 Constants.Aux_Deslizante_X=(this.getWidth()-Constants.Flags[Constants.Index_Flags].getWidth())/2;
		                 Constants.Press_Izq=false;
		                }
            }
    	}    
    }
    
    
    public void Key_State_Language(int key, int gamekey){
    	// The left soft key returns to the menu only when the screen was opened from it, keeping
    	// the current language.
    	if(isLeftSoftkeyPressed(key, gamekey)) {
    	   if (commingMenu){
    	   Constants.State_Game=2;    	   	
    	   Load_Imagenes();
    	   }
    	}else if (gamekey==Canvas.FIRE||key==Canvas.KEY_NUM5||isRightSoftkeyPressed(key, gamekey)){
    	   // The state is set to 2 before the final Load_Imagenes so the menu art loads, and
    	   // Inicializa_Texto reloads the labels before that.
    	   Constants.State_Game=2;   
    	   Bd_Idioms.borrartodo();
    	   switch (Constants.Index_Flags)   {
                
                case 0:
                	Idioma_Text= "/unicode_es.txt";
                break;
                
                case 1:
                	Idioma_Text= "/unicode_it.txt";
                break;
                
                case 2:
                	Idioma_Text= "/unicode_al.txt";
                break;
                
                case 3:
                	Idioma_Text= "/unicode_fr.txt";
                break;
                
                
                case 4:
                    	Idioma_Text= "/unicode_en.txt";
                break;
                
                case 5:
                		Idioma_Text= "/unicode_ru.txt";
                break;
                
                
                case 6:
                		Idioma_Text= "/unicode_pl.txt";
                break;
                
                case 7:
                		Idioma_Text= "/unicode_cz.txt";
                break;
            }
                        Inicializa_Texto();
        	 Bd_Idioms.base(Idioma_Text);
        	 
        	 Load_Imagenes();
    	   
    	} else if (gamekey==Canvas.LEFT||key==Canvas.KEY_NUM4){ 
    		// Left and right are ignored while a slide is still running.
    		if (!Constants.Press_Der&&!Constants.Press_Izq){
                // The index wraps over all the flags. The new flag starts off-screen at 354 (left
                // press) or -135 (right press) and slides in from there.
                Constants.Index_Flags--;
                if (Constants.Index_Flags<0)
                Constants.Index_Flags=Constants.Flags.length-1; 
                
                Constants.Aux_Deslizante_X=240+114;
                Constants.Press_Izq=true;
            }
    	}else if (gamekey==Canvas.RIGHT||key==Canvas.KEY_NUM6){
            	if (!Constants.Press_Der&&!Constants.Press_Izq){
                // Wraps from the last flag to the first.
                Constants.Index_Flags++;
                if (Constants.Index_Flags>Constants.Flags.length-1)
                Constants.Index_Flags=0;  
                Constants.Aux_Deslizante_X=-135;
                Constants.Press_Der=true;
            }
        }     
    }
     
     
    /**
     * OK returns to the menu. Up and down move gscroll between 0 and lineas minus
     * Lineas_State_Help; with 12 lines and 8 visible, for example, it stops at 4.
     */
    public void Key_State_About_Help( int key, int gamekey)
    { 
        if(gamekey==Canvas.FIRE||key==Canvas.KEY_NUM5||isRightSoftkeyPressed(key, gamekey))      
        {
            switch (Constants.State_Game){
        
            	case 5:
            		Constants.State_Game=2;
            	break;   
            
            	case 6:
            		Constants.State_Game=2;
            	break;        
            	
            }  
            
                
        }else if (gamekey==Canvas.UP||key==Canvas.KEY_NUM2){
         
             if (Constants.gscroll-1>=0)
                
                Constants.gscroll--;
        }else if (gamekey==Canvas.DOWN||key==Canvas.KEY_NUM8){
            if (Constants.gscroll+Constants.Lineas_State_Help+1<=lineas)
                
                Constants.gscroll++;
        }              
    }
         
     /**
      * Accepted only once the count-up reaches phase 8; returning to the menu reloads its images.
      * The run flags set here are cleared again when a new test is chosen from the menu.
      */
     public void Key_State_Result( int key, int gamekey)
    { 
        if(gamekey==Canvas.FIRE||key==Canvas.KEY_NUM5)
        {
     
        		if (beginAnimation>7){
        		Constants.State_Game=2;
	            Load_Imagenes();
        		starProcess=true;
		   		fingerPress=true;
            	Time_Question=System.currentTimeMillis();
            	errorProcess=false;
           	}
       	} 
         
    
    }
    
    
    
    /**
     * Starts a test if none is running: marks the key as held and restarts the question timer, so
     * the first second counts from this press.
     */
    public void Key_State_Main_Game( int key, int gamekey)
    { 
        if(gamekey==Canvas.FIRE||key==Canvas.KEY_NUM5)
        {
        		
        		if (!starProcess){
        		starProcess=true;
		   		fingerPress=true;
            	Time_Question=System.currentTimeMillis();
            	errorProcess=false;
           	}
       	} 
         
    
    }
    
    
    
    
       /**
        * FIRE acts on the selected item. Item 0 resets the test flags and counters, picks a first
        * question and opens state 10. Item 1 opens the language screen from the menu, 2 resets
        * help scrolling and opens help, 3 opens about, and 4 sets Exit_Game so the run loop ends.
        */
       public void Key_State_Main_Menu(int key,int gamekey){         
         
       	if(isLeftSoftkeyPressed(key, gamekey)) {
    	   // the left soft key does nothing in the main menu
    	} else if (gamekey==Canvas.FIRE||key==Canvas.KEY_NUM5){
        	
        switch (Constants.State_Game){
        	
        	case 2:
	            switch (Indice_Menu)
	            {
	                case 0:
	                
	          			questionCurrent= random(13,39);
		               	fingerPress=false;
		            	starProcess=false;
		            	errorProcess=false;
		            	
		            	
		            	questionNumber=1;
		                
		                tiledRodillo=1;
		                tiledAguja=1;
	                
	                	Constants.State_Game=10;                
	                	Load_Imagenes();	                
	                	
	                	
	                break;
	                
	                case 1:
	                
	                	commingMenu=true;
	                	Constants.State_Game=7;
	                	Load_Imagenes();
	                	if (Constants.Flags[0]!=null)
	                	Constants.Aux_Deslizante_X= this.getWidth()/2-Constants.Flags[0].getWidth()/2; 
	                	
	                break;
	                
	                case 2:
	                
	                Constants.gscroll=0;
	                
	                	Constants.State_Game=6;
	                break;
	                
	                case 3:
	                 Constants.State_Game=5;
	                break;
	                
	                case 4:
	                 Exit_Game=true;
	                 break;
	            } 
            break;
            
           
         } 
         }else if(gamekey==Canvas.UP||key==Canvas.KEY_NUM2){
             // Up and down stop at the first and last rows instead of wrapping.
             if (Indice_Menu-1>=0)                
                Indice_Menu--;
         }else if (gamekey==Canvas.DOWN||key==Canvas.KEY_NUM8){
            if (Indice_Menu+1<=Items_Menu.length-1)                
                Indice_Menu++;
         }      
        
    }
    
    
    
    
         public void pointerDragged(int x, int y){        
            	
         }
    
        
        /**
         * Touches become simulated key presses through per-state hit tests; in the result state
         * any touch acts as OK.
         */
        public void pointerPressed(int x, int y){
           switch (Constants.State_Game){
           case 2:      
           	     
           
                  Touch_State_Main_Menu( x,  y);           
           break;          
           
           case 5:
                  Touch_State_Help( x,  y);
           break;
           
           case 6:
                  Touch_State_Help( x,  y);
           break;
           
           case 7:
                  Touch_State_Idiom( x,  y);
           break;

           case 10:
           	  	Touch_State_Main_Game(  x,  y);
           break;
           
           case 12:
           	  // Routes to Key_State_Result through keyPressed, which acts only once the count-up
           	  // is done.
           	  keyPressed( Canvas.KEY_NUM5);
           break;
           
          
           }
        }

        
        public void Touch_State_Main_Game(int x, int y){        
	           	  // The touch zone is an 80 px wide band, centred horizontally, over the detector
	           	  // panel at the bottom. Pressing there starts a test, and any release in this
	           	  // state goes to keyReleased.
	           	  if (x>=getWidth()/2-40&&x<=getWidth()/2+40 && y>=getHeight()-Constants.Info_Detector.getHeight()&&y<=getHeight())
        		 	 keyPressed( Canvas.KEY_NUM5); 
           }
        
        
        
         public void Touch_State_Idiom(int x, int y){ 
            
                
            	  // Hit tests run in order: OK in the bottom-right corner, the back area
            	  // bottom-left, the current flag, then the two arrows. The first match wins.
            	  if (x>=getWidth()-Constants.Button_Ok.getWidth()&&(y>=getHeight()-Constants.Button_Ok.getHeight())) 
            		  keyPressed( Canvas.KEY_NUM5); 
        	
         	  else if (x>=0&&x<=Constants.Button_Back.getWidth() && y>=getHeight()-Constants.Button_Ok.getHeight())
           		  keyPressed( -21);  
           	  
           	  else if (x>=Constants.Aux_Deslizante_X&&x<=Constants.Aux_Deslizante_X+Constants.Flags[Constants.Index_Flags].getWidth()&&y>=Constants.Flags_Pos_Y&&y<=Constants.Flags_Pos_Y+Constants.Flags[Constants.Index_Flags].getHeight())
            	  keyPressed( Canvas.KEY_NUM5);
             else if (x>=20&&x<=20+Constants.Flecha_Izq.getWidth() && y>=190&&y<=190+Constants.Flecha_Izq.getHeight())
            	  keyPressed( Canvas.KEY_NUM4);
                  
             else if (x>=195&&x<=195+Constants.Flecha_Izq.getWidth() && y>=190&&y<=190+Constants.Flecha_Izq.getHeight())
            	  keyPressed( Canvas.KEY_NUM6);
            
            
            
         }
         
         
         public void Touch_State_Help(int x, int y){
             // Only the OK corner responds; scrolling uses keys only.
             if (x>=getWidth()-Constants.Button_Ok.getWidth()&&(y>=getHeight()-Constants.Button_Ok.getHeight())) 
            	  keyPressed( Canvas.KEY_NUM5);
         }
         
         
         /**
          * Walks the buttons with the same start and step as Paint_State_Main_Menu; a hit selects
          * that row and presses FIRE through keyPressed.
          */
         public void Touch_State_Main_Menu( int x, int y){ 
            	int Pos_Button_Y=Constants.Pos_Butt_Menu_Y;
                int i = 0;
                int pos_x=this.getWidth()/2-Constants.Boton_Menu.getWidth()/2;
                
                while (i < Items_Menu.length){                
                    if (x>=pos_x&&x<=pos_x+Constants.Boton_Menu.getWidth() && y>=Pos_Button_Y&& y<=Pos_Button_Y+ Constants.Boton_Menu.getHeight()){                	
                    	
                  		Indice_Menu = i;
                     	keyPressed( Canvas.KEY_NUM5);                    	
                     break;                    
                    }
                    i++;
                    
                    Pos_Button_Y+= Constants.Boton_Menu.getHeight()+Constants.Pos_Dif_Menu_Y;                
                }
            }        
        
        
         public void pointerReleased(int x, int y)
	    {
	        switch (Constants.State_Game){
	        
           
           // Any release in the game state counts as letting go of the start key.
           case 10:
         	  keyReleased( Canvas.KEY_NUM5);
           break; 
           
           
         }
    	
    }
         
         
         
         
         /**
          * Nearest-neighbour resize: each target pixel copies the source pixel at xx * oldWidth /
          * newWidth and yy * oldHeight / newHeight, using integer division. Scaling 120 px to 240
          * px maps target columns 0 and 1 both to source column 0, doubling each pixel; shrinking
          * skips pixels instead. Alpha is kept because the RGB image is created with processAlpha
          * true, and both pixel arrays are held in memory at once.
          */
         static public Image CreateScaledImage(Image imgOldImage, int iNewWidth, int iNewHeight )
        {

            Image imgNewImage = null;

            int iOldWidth = imgOldImage.getWidth();
            int iOldHeight = imgOldImage.getHeight();

            int[] iOldRGBArray = new int[ iOldWidth * iOldHeight ];
            imgOldImage.getRGB( iOldRGBArray, 0, iOldWidth, 0, 0, iOldWidth, iOldHeight );

            int[] iNewRGBArray = new int[ iNewWidth * iNewHeight ];

            for( int yy = 0; yy < iNewHeight; ++yy )
            {
            	int dy = yy * iOldHeight / iNewHeight;
                for( int xx = 0; xx < iNewWidth; ++xx )
                {
                	int dx = xx * iOldWidth / iNewWidth;

                    iNewRGBArray[ iNewWidth * yy + xx ] = iOldRGBArray[ iOldWidth * dy + dx ];
                }
            }

            imgNewImage = Image.createRGBImage( iNewRGBArray, iNewWidth, iNewHeight, true );

            iOldRGBArray = null;
            iNewRGBArray = null;

            return imgNewImage;
        }
         
         
   	   /**
   	    * Plays only when Constants.Sonido_On is set: the slot is freed, loaded with the MIDI file,
   	    * prefetched and started, in that order.
   	    */
   	   public void playSound(byte index, String strFileSound)
       {
           if (Constants.Sonido_On) 
           {
               m_Sound.m_bSoundEnabled = true;
               m_Sound.deallocate(index);
               m_Sound.loadMIDI(strFileSound,index);
               m_Sound.prefetch(index);
               m_Sound.play(index);
        }
       }
   	    
   	   
   	   /**
   	    * Restarts player 0 with the given file when getPlayerState reports 0 for it.
   	    */
   	   void Check_Sound(String name)
       {
           if( 0 == m_Sound.getPlayerState((byte)0) ) 
           {
           
               m_Sound.stop((byte)0);
               playSound( (byte)0 , name );
              
           }
       }
   	    
   	    public static final boolean isRightSoftkeyPressed( int keyCode,
   	        int gameAction )
   	    {
   	        // && binds tighter than ||, so each keyCode test pairs with the game-action test just
   	        // before it, and keyCode 112 matches with any game action. 1 << 31 is
   	        // Integer.MIN_VALUE. None of the codes is a Canvas constant, so only the listed values
   	        // count as the right soft key.
   	        return ( gameAction == 0 && keyCode == -22 )
   	            || ( ( gameAction == 1 << 31 ) || gameAction == 0 )
   	                && keyCode == -7 || ( gameAction == Canvas.FIRE || gameAction == 0 )
   	                && keyCode == -4 || gameAction == 0 && keyCode == 57346
   	            || gameAction == Canvas.FIRE && keyCode == -7 || gameAction == 0
   	            && keyCode == 22 || gameAction == 0 && keyCode == -203
   	            || keyCode == 112;
   	    }

   	    public static final boolean isLeftSoftkeyPressed( int keyCode,
   	        int gameAction )
   	    {
   	        // Same structure as the right soft key test with the left-key codes; Touch_State_Idiom
   	        // sends -21 to reach it.
   	        return ( gameAction == 0 && keyCode == -21 )
   	            || ( ( gameAction == 1 << 31 ) || gameAction == 0 )
   	                && keyCode == -6 || ( gameAction == Canvas.FIRE || gameAction == 0 )
   	                && keyCode == -1 || gameAction == 0 && keyCode == 57345
   	            || gameAction == Canvas.FIRE && keyCode == -6 || gameAction == 0
   	            && keyCode == 21 || gameAction == 0 && keyCode == -202
   	            || keyCode == 113;
   	    }
   	    
   	    
          
  
}
