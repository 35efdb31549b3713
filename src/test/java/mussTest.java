import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * Runs the sketch in a window (under Xvfb) with the controller stand-in from stubs/ on
 * /dev/ttyACM0. After setup the draw loop is stopped, so each test steps its frames itself.
 */
public class mussTest {

    static Writer keys;
    static muss sketch;

    @BeforeClass
    public static void start() throws Exception {
        Process controller = new ProcessBuilder("python3", "stubs/piano-controller").start();
        keys = new OutputStreamWriter(controller.getOutputStream());
        new BufferedReader(new InputStreamReader(controller.getInputStream())).readLine();
        sketch = new muss();
        PApplet.runSketch(new String[] {"muss"}, sketch);
        waitFor(() -> sketch.frameCount > 1, 60000);
        sketch.noLoop();
        Thread.sleep(200);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void step() throws InterruptedException {
        int frame = sketch.frameCount;
        sketch.redraw();
        waitFor(() -> sketch.frameCount > frame, 2000);
    }

    /** Waits for the tile to show, then sends a line from the controller. */
    static void answer(String line) throws Exception {
        while (!sketch.tileVisible)
            step();
        keys.write(line + "\n");
        keys.flush();
        waitFor(() -> !sketch.usrTurn, 2000);
        Thread.sleep(200);
    }

    static void click(float x) {
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, (int) x, 500, PApplet.LEFT, 1));
    }

    @Test
    public void startFindsTheController() {
        assertTrue(sketch.firstContact);
        assertEquals("/dev/ttyACM0", Serial.list()[sketch.mPortNum]);
        assertEquals(4, sketch.teclas.size());
        assertTrue(sketch.PcVal >= 1 && sketch.PcVal <= 4);
    }

    @Test
    public void computerTurnShowsTheTileAfterTheTimer() throws Exception {
        while (!sketch.tileVisible)
            step();
        sketch.GenerateValue();
        muss.Tecla t = sketch.teclas.get(sketch.PcVal - 1);
        int hidden = 0;
        while (!sketch.tileVisible) {
            step();
            hidden++;
        }
        assertEquals(22, hidden);
        assertFalse(t.sound.isPlaying());
        for (int frame = 0; frame < 12; frame++) {
            step();
            assertEquals(sketch.tilesOn[t.c], t.tileColor);
            assertTrue(t.sound.isPlaying());
        }
        step();
        assertEquals(sketch.tilesOff[t.c], t.tileColor);
        assertFalse(t.sound.isPlaying());
        step();
        assertFalse(t.sound.isPlaying());
    }

    @Test
    public void controllerLettersAnswerTheirTiles() throws Exception {
        sketch.starsOn = 0;
        for (int tile = 1; tile <= 4; tile++) {
            sketch.PcVal = tile;
            answer("OBYG".substring(tile - 1, tile));
            assertEquals(tile, sketch.starsOn);
            assertFalse(sketch.tileVisible);
        }
        sketch.PcVal = 1;
        answer("G");
        assertEquals(3, sketch.starsOn);
        int tile = sketch.PcVal;
        answer("X");
        assertEquals(3, sketch.starsOn);
        assertEquals(tile, (int) sketch.PcVal);
        // A letter that comes while a frame is being drawn waits for the frame to end.
        step();
        synchronized (sketch) {
            keys.write("O\n");
            keys.flush();
            Thread.sleep(300);
            assertEquals(3, sketch.starsOn);
        }
        waitFor(() -> sketch.starsOn != 3, 2000);
    }

    @Test
    public void clickAnswersTheTileUnderIt() throws Exception {
        sketch.starsOn = 0;
        for (int tile = 1; tile <= 4; tile++) {
            sketch.PcVal = tile;
            click(sketch.teclas.get(tile - 1).position.x + sketch.tileWidth / 2);
            assertEquals(tile, sketch.starsOn);
        }
        int tile = sketch.PcVal;
        click(sketch.teclas.get(0).position.x - sketch.padding / 2);
        click(sketch.teclas.get(3).position.x + sketch.tileWidth + sketch.padding / 2);
        assertEquals(4, sketch.starsOn);
        assertEquals(tile, (int) sketch.PcVal);
    }

    @Test
    public void starsStayBetweenNoneAndFive() {
        sketch.starsOn = 5;
        sketch.setStars(1);
        assertEquals(5, sketch.starsOn);
        sketch.starsOn = 0;
        sketch.setStars(-1);
        assertEquals(0, sketch.starsOn);
    }
}
