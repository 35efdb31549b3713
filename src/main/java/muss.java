/*
 * A full-screen Processing sketch for a four-tile memory game: the computer picks a tile from 1 to
 * 4 and shows it with its sound after a short delay. The player answers by clicking a tile or by a
 * letter sent from a serial device. setup blocks in setPort until a device passes the handshake,
 * then loads images, colors and sounds, builds the tiles and picks the first value. Each draw
 * repaints the background, staff and stars and calls ShowTile for PcVal; answers from mousePressed
 * or serialEvent go through evaluateUsrInput, which changes the star count and calls GenerateValue
 * for the next round. usrTurn and tileVisible, shared by these paths, decide when a tile flashes
 * and when it is drawn.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.serial.Serial;
import processing.sound.SoundFile;

public class muss extends PApplet {

    Serial myPort; 
    String val;
    Integer UsrVal, PcVal;
    Integer mPortNum = 0; 
    /**
     * firstContact is still false by field default when setup calls setPort, so the port search
     * runs; setup sets it true afterwards, which lets serialEvent read input. usrTurn is false
     * while a new tile waits to be flashed and true once it has been; tileVisible stays false
     * during the countdown in timer.
     */
    boolean firstContact, usrTurn, GameOver, nextTile, tileVisible;
    PImage bg, clave;
    float tileWidth, tileHeight;
    float padding = 41;
    /**
     * timer counts down by 0.125 per frame while the tile is hidden; mTimer is the value it is
     * reloaded with.
     */
    float timer, mTimer;
    
    ArrayList<Tecla> teclas, secuencia, currentSequence, flashSequence;
    ArrayList<Star> stars;
    Tecla currentFlashed;
    Tecla selectedTile = null;
    int numTiles = 4;
    final int startSequenceLenght = 0;
    int currentSequenceLenght = 0;
    int currentLevel;
    int[] tilesOff, tilesOn;
    
    SoundFile[] tilesSound;

    public void settings() {
        size(displayWidth, displayHeight);
    }

    public void setup() {
        // Runs before firstContact is set true below, so this call blocks until a handshake
        // succeeds.
        setPort(mPortNum);
        bg = loadImage("resources/imgs/background.jpg");
        bg.resize(displayWidth, displayHeight);
        teclas = new ArrayList();
        stars = new ArrayList();
        tilesOff = new int[] {color(100, 0, 0, 255), color(0, 0, 100, 255), color(100, 100, 0, 255), color(0, 100, 0, 255)};
        tilesOn = new int[]{color(255, 0, 0, 255), color(0, 0, 255, 255), color(255, 255, 0, 255), color(0, 255, 0, 255)};
        tilesSound = new SoundFile[] {new SoundFile(this, "resources/audio/do.wav"), 
            new SoundFile(this, "resources/audio/mi.wav"), 
            new SoundFile(this, "resources/audio/si.wav"), 
        new SoundFile(this, "resources/audio/sol.wav")};
        starsOn = 0;
        firstContact = true;
        usrTurn = GameOver = tileVisible = false;
        mTimer = 2.5f;
        timer = mTimer;
        tileWidth = 250;
        // This is the drawn height from y 306, so tiles run past the bottom of the window;
        // mousePressed also uses it as the lower bound for mouseY.
        tileHeight = this.displayHeight + 306;
        CreateTiles();
        // Must run before the first draw, because draw passes PcVal to ShowTile and a null Integer
        // could not be unboxed to int.
        GenerateValue();
    }

    public synchronized void draw() {
        drawBackground();
        ShowTile(PcVal);
    }
    
    public void drawSheetMusic(){
        clave = loadImage("resources/imgs/key.png");
        image(clave, 66, 38);
        strokeWeight(4);
        stroke(2);
        line(100, 50, width - 100, 50);
        line(100, 90, width - 100, 90);
        line(100, 130, width - 100, 130);
        line(100, 170, width - 100, 170);
        line(100, 210, width - 100, 210);
        strokeWeight(15);
        line(100, 54, 100, 206);
        line(width - 100, 54, width - 100, 206);
    }
    
    public void CreateTiles(){
        teclas = new ArrayList();
        
        println("Creating tiles");
        for(int i = 0; i < numTiles; i++) {
            Tecla t = new Tecla();
            t.c = GetColorIndex(i);
            t.tileColor = tilesOff[t.c];
            t.sound = tilesSound[i];
            // x = 80 + padding*(i+1) + i*tileWidth. For example, tile 2 (i=1) starts at 80 + 82 +
            // 250 = 412. The bounds in mousePressed repeat this formula, so the two must change
            // together.
            t.position = new PVector(80 + padding * (1 + i) + i * tileWidth, 306);
            teclas.add(t);
        }
        
    }
    
    /**
     * tile is 1-based (1 to 4) and maps to index tile - 1. The flash starts only while usrTurn is
     * false; setting usrTurn stops later frames from restarting it and lets serialEvent accept an
     * answer.
     */
    public void ShowTile(int tile){
        Tecla t = teclas.get(tile - 1);
        
        if(!usrTurn){
            t.flash();
            usrTurn = true;
        }
        
        DrawTile(t);
        
    }
    
    public int GetColorIndex(int index) {
        // Wraps the index into the four color pairs; with four tiles the result equals i.
        return index % tilesOff.length;
    }
    
    /**
     * While the tile is hidden, each call advances the countdown instead of drawing. update, which
     * plays the sound and drains flashTimer, runs only once the tile is visible, so the lit period
     * starts when the tile appears.
     */
    public void DrawTile(Tecla t) {
        if(tileVisible){
            noStroke();
            t.update();
            fill(t.tileColor);
            rect(t.position.x, t.position.y, tileWidth, tileHeight);
        }else
            timer();
    }
    
    int starsOn;
    
    /**
     * Called every frame by drawBackground, so the stars are rebuilt and drawn each frame, with
     * the first starsOn lit. y cycles by i % 3, giving 100, 130, 160, 100, 130. x uses integer
     * division: on a 1920-wide window, (1920 - 300) / 5 = 324, so the stars sit at 424, 748, 1072,
     * 1396 and 1720.
     */
    public void CreateStars(){
        stars = new ArrayList();
        int yval = 0;
        for(int i = 0; i < 5; i++){
            Star s = new Star();
            if(i < starsOn)
                s.setOn(true);
            switch(i % 3){
                case 0:
                    yval = 100;
                    break;
                case 1:
                    yval = 130;
                    break;
                case 2:
                    yval = 160;
                    break;
                    
            }
            s.display(((width - 300) / 5) * (i + 1) + 100, yval);
            stars.add(s);
        }
        
    }
    
    /**
     * Adds value (+1 for right, -1 for wrong) and clamps to 0..5, so a wrong answer at 0 stays at
     * 0 and a sixth right answer stays at 5. After clamping starsOn is never negative, so the
     * outer check always passes.
     */
    public void setStars(int value){
         if(starsOn >= 0){
             stars.clear();
            starsOn += value;
            if(starsOn >= 5)
                starsOn = 5;
            if(starsOn <= 0)
                starsOn = 0;
            
            CreateStars();
         }
    }
    
    public void drawBackground() {
        background(bg);
        drawSheetMusic();
        CreateStars();
    }

    /**
     * Holds one tile's color index c, current fill, position and sound. flash arms it, and update,
     * called once per frame while the tile is visible, plays the sound and runs the lit period.
     */
    class Rectangle {

        int c, tileColor;
        public PVector position;
        boolean isFlashed = false, isPlaying = false, isVisible = false, mVisible;
        SoundFile sound;

        private final float flashTimePerFrame = .125f;
        private final float flashTime = 1.5f;
        private float flashTimer = 0;

        public void flash() {
            isFlashed = true;
            // Marks the sound as still due for this flash; playSound clears it after playing, so
            // the sound plays once per flash.
            isPlaying = true;
            isVisible=true;
            // Dropping by 0.125 per update, 1.5 keeps the tile lit for 1.5 / 0.125 = 12 visible
            // frames.
            flashTimer = flashTime;
        }
        
        private void playSound(){
            if (!sound.isPlaying() && isFlashed && isPlaying) {
                sound.play();
                isPlaying = false;
                
            }
        }

        public void showOkMessage()
        {
            textSize(32);
            text("OK!", position.x + 50, position.y + 50);
        }
        
        public void update() {
            
            playSound();
            
            if (isFlashed && flashTimer > 0) {
                tileColor = lerpColor(tilesOff[c], tilesOn[c], flashTimer);
                tileColor = tilesOn[c];
                flashTimer -= flashTimePerFrame;
            } else {
                // When the lit period ends, the sound is stopped even if the file runs longer, and
                // the dim color returns.
                isFlashed = false;
                sound.stop();
                tileColor = tilesOff[c];
            }
        }

    }

    class Tecla extends Rectangle {

        Tecla() {
            super();
        }

        public void pressed() {
            flash();
        }

        public void correct() {
            showOkMessage();
        }
    }
    
    /**
     * PVal is the computer's tile and UVal the answer, both 1 to 4. UVal 0 comes from an
     * unrecognised serial string and is ignored without starting a new round. A match clears
     * usrTurn so ShowTile flashes the answered tile, then adds a star; a mismatch removes one.
     * Either way GenerateValue starts the next round and hides the tile until the countdown ends.
     */
    public void evaluateUsrInput(int PVal, int UVal){
        if(UVal != 0) {
            if(PVal == UVal){
                println("Correct tile");
                usrTurn = false;
                ShowTile(UVal);
                setStars(1);
            }else{
                println("Wrong tile");
                setStars(-1);
            }
            GenerateValue();
        }
    }
    
    public void GenerateValue(){
        
        tileVisible = usrTurn = false;
        // random(1,5) returns a float in [1,5), so the cast gives 1, 2, 3 or 4.
        PcVal = (int)random(1,5);
        println("Juego.GenerateValue.genVal -> " + PcVal);
    } 

        
    /**
     * From 2.5, timer steps through 21 values that are still >= 0 (2.5 down to 0) and then reaches
     * -0.125. The 22nd call shows the tile and reloads the countdown.
     */
    public void timer(){
        if(timer>=0)
            timer-=0.125;
        else{
            tileVisible = true;
            timer = mTimer;
        }
    }
    
        
         
   public void setPort(Integer portNum){
     // Each loop pass makes one attempt. After a failed one, tryNewPort moves mPortNum on and the
     // next pass tries that port.
     while(!firstContact){
        try
        {
          println("Trying port #" + portNum + " -> " + Serial.list()[portNum]);
          myPort = new Serial(this, Serial.list()[portNum], 9600);
          
          if( doHandShake(myPort)){
              firstContact = true;
          }else{
              myPort.stop();
              tryNewPort();
          }
        } catch (Exception e){
            println("SetPortV2.Exception -> " + e);
          tryNewPort();
        }
        // Picks up the index chosen by tryNewPort for the next pass.
        portNum = mPortNum;
      }  
    }
   
   /**
    * When mPortNum reaches the list length, Serial.list()[portNum] throws in setPort. The catch
    * calls this method again, and the else branch resets to 0, so the search cycles through all
    * the ports.
    */
   public void tryNewPort(){
       if(mPortNum < Serial.list().length) {
        mPortNum ++;
        println("tryNewPort.mPortNum->" + mPortNum);
      }else{
        println("tryNewPort.mPortNum->0");
        mPortNum = 0;
      }
      
   }
   
    // Sends 'P' and waits for a line starting with 'M' from the device
    public boolean doHandShake( Serial port) {
        boolean retVal = false;
        try {
            // Makes up to 100 attempts with 1.5 s of delay each, about 150 s per port. Clearing
            // the buffer before each write drops stale bytes, so the line read is a reply to this
            // 'P'.
            for (int i = 100; i > 0 ; i--) {
                println("Try #" + i);
                delay(1000);
                port.clear();
                port.write('P');
                delay(500);

                String myString = port.readStringUntil('\n');
                println(myString);
                if (myString != null) {
                    println(myString);
                    // Only the first character is checked, so any line beginning with M counts as
                    // a reply.
                    if (myString.charAt(0) == 'M') {
                        retVal = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            println("Error with port " + port + " -> " + e);
            port.stop();
            return false;
        }
        return retVal;
    }
 
   
    /**
     * synchronized on the sketch, like draw and mousePressed, so an answer from the serial
     * callback never runs while another of these methods is running. Lines are acted on only when
     * usrTurn is true, after the current tile has flashed; lines arriving at other times are read
     * and dropped.
     */
    public synchronized void serialEvent(Serial thePort){
      // get the ASCII string:
      if(firstContact == true){
         val = thePort.readStringUntil('\n');
         if (val != null && usrTurn){
            UsrVal = 0;
            val = trim(val);
            if(firstContact){
                // O, B, Y and G map to tiles 1 to 4. Any other text leaves UsrVal at 0, and
                // because usrTurn is still cleared below, the next draw flashes the same PcVal
                // tile again.
                switch (val){
                   case "O":
                    UsrVal = 1;
                    break;
                  case "B":
                    UsrVal = 2;
                    break;
                  case "Y":
                    UsrVal = 3;
                    break;
                  case "G":
                    UsrVal = 4;
                    break;
                }
                usrTurn = false;
                println("PianoControls.serialEvent.UsrVal -> "+ UsrVal);
                evaluateUsrInput(PcVal, UsrVal);
              
              }
           
        }
      }
   }
   
   class Star {
  PShape _star;
  private boolean _On = false;
  
  Star(){
    this._star = createShape();
  }
  
  public void setOn(boolean value){
      this._On = value;
      
  }
  
  public void display(float dx, float dy)
  {  
    // The ten vertices alternate between outer points about 50 pixels from the origin and inner
    // points, so (dx, dy) becomes the star's center.
    _star.beginShape();
    
    if(_On)
        _star.fill(0xFFFFEF3D);
    else
        _star.fill(0xFFB5A1A8);
    
    _star.noStroke();
    _star.vertex(0, -50);
    _star.vertex(14, -20);
    _star.vertex(47, -15);
    _star.vertex(23, 7);
    _star.vertex(29, 40);
    _star.vertex(0, 25);
    _star.vertex(-29, 40);
    _star.vertex(-23, 7);
    _star.vertex(-47, -15);
    _star.vertex(-14, -20);
    _star.endShape(CLOSE);
    
    shape(_star, dx, dy);
  }
}
   
    
    // MOUSE CONTROLS
     
     public synchronized void mousePressed()
    {
        // Each test repeats the CreateTiles x formula for tile n (left edge 80 + padding*n +
        // (n-1)*tileWidth, tileWidth wide); for example, tile 1 spans x 121 to 371. Since
        // tileHeight exceeds the window height, any y below 306 passes. Clicks are evaluated
        // whether or not usrTurn is set.
        if (mouseX > (80 + padding) && mouseX < ((80 + padding) + tileWidth) && mouseY > 306 && mouseY < tileHeight) {
                evaluateUsrInput(PcVal, 1);
        }
        
        if (mouseX > ((80 + padding * 2) + tileWidth) && mouseX < (((80 + padding * 2) + tileWidth) + tileWidth) && mouseY > 306 && mouseY < tileHeight) {
            evaluateUsrInput(PcVal, 2);
            
        }
        
        if (mouseX > ((80 + padding * 3) + tileWidth * 2) && mouseX < (((80 + padding * 3) + tileWidth * 2) + tileWidth) && mouseY > 306 && mouseY < tileHeight) {
                evaluateUsrInput(PcVal, 3);
            
        
        }
        
        if (mouseX > ((80 + padding * 4) + tileWidth * 3) && mouseX < (((80 + padding * 4) + tileWidth * 3) + tileWidth) && mouseY > 306 && mouseY < tileHeight) {
                evaluateUsrInput(PcVal, 4);
            
        
      }  
    }
  
    public static void main(String[] passedArgs) {
        // --present runs the sketch full screen, and the last entry names the sketch class; any
        // command-line arguments are appended after it.
        String[] appletArgs = new String[]{"--present", "--window-color=#666666", "--stop-color=#cccccc", "muss"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
  }
}
