/*
 * JUnit tests that launch the moon_rabbit sketch full screen with a temporary sketch folder, then
 * post mouse and key events to it and poll its public fields (frameCount, body, food, state
 * machines, sounds, debug flags) until the expected behaviour shows. start waits for setup to
 * finish, and startFigure also presses once to leave the logo. Every input helper posts one event
 * and then waits two frames, so the assertions that follow see the processed result. A one-frame
 * state is caught through a post hook registered on the sketch. After each test the sketch and its
 * window are disposed.
 */
import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Each test starts the sketch as main() does, in full screen, and drives it with Processing events.
public class moon_rabbitTest {
    /**
     * Each test gets its own empty sketch path, so the screenshot folder checked later holds only
     * files this test wrote, and JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder sketchPath = new TemporaryFolder();
    moon_rabbit sketch;
    /**
     * Volatile because post sets it on the sketch's animation thread while the test thread reads
     * it.
     */
    volatile boolean waitedForEating;

    /**
     * An assumption rather than an assertion, so every test is skipped, not failed, on that
     * architecture.
     */
    @BeforeClass public static void needsJoglNatives() {
        assumeFalse("JOGL 2.1.5-01 has no natives for linux-aarch64", "aarch64".equals(System.getProperty("os.arch")));
    }

    void start() throws Exception {
        sketch = new moon_rabbit();
        PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop",
            "--sketch-path=" + sketchPath.getRoot(), "moon_rabbit" }, sketch);
        // Up to ten seconds for the sound to load and more than two frames to be drawn, so events
        // are never posted before setup is done.
        waitFor(10, () -> sketch.transitionSound != null && sketch.frameCount > 2);
    }

    void startFigure() throws Exception {
        start();
        leaveLogo();
    }

    void leaveLogo() throws Exception {
        // The body is created while the press is held, so the release is sent only once it exists.
        mouse(MouseEvent.PRESS, 0, 0);
        waitFor(5, () -> sketch.body != null);
        mouse(MouseEvent.RELEASE, 0, 0);
    }

    @After public void stop() {
        if(sketch != null) {
            sketch.dispose();
            // Disposes the sketch and then its window, so no full-screen window stays open into
            // the next test.
            sketch.frame.dispose();
        }
    }

    // Called by the sketch after each frame once registered, to see a state that lasts one frame.
    public void post() {
        // body is null until the logo is left, hence the guard before reading its state.
        if(sketch.body != null && sketch.body.fsm.currentState instanceof moon_rabbit.BodyWaitForEatingState) {
            waitedForEating = true;
        }
    }

    void waitFor(double seconds, Callable<Boolean> condition) throws Exception {
        // The deadline is in milliseconds, e.g. 2.5 s gives now + 2500; the condition is polled
        // every 10 ms and the test fails once the deadline passes with it still false.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while(!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    void frames(int count) throws Exception {
        // The count is taken before waiting, so frames(2) from frame 40 returns once frame 42 is
        // reached, within five seconds.
        int frame = sketch.frameCount;
        waitFor(5, () -> sketch.frameCount >= frame + count);
    }

    void mouse(int action, float x, float y) throws Exception {
        // Coordinates are cut to int, with the left button and a click count of one.
        sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, PApplet.LEFT, 1));
        frames(2);
    }

    void key(int action, char key) throws Exception {
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, key));
        frames(2);
    }

    void tap(char key) throws Exception {
        key(KeyEvent.PRESS, key);
        key(KeyEvent.RELEASE, key);
    }

    void holdDebugKey(double seconds) throws Exception {
        key(KeyEvent.PRESS, 'd');
        // The key stays down for this real time before the release is posted.
        Thread.sleep((long) (seconds * 1000));
        key(KeyEvent.RELEASE, 'd');
    }

    void assertMouthWhereLineCrossesCentre(moon_rabbit.Body body) {
        // Passes only when exactly one mouth target is left of the centre: with width 1920,
        // targets 900 and 1000 give true and false.
        assertNotEquals(body.mouth1.targetX < 0.5f * sketch.width, body.mouth2.targetX < 0.5f * sketch.width);
    }

    @Test public void startShowsLogoAndLoopsAmbientSound() throws Exception {
        start();
        assertEquals(sketch.displayWidth, sketch.width);
        assertEquals(sketch.displayHeight, sketch.height);
        assertTrue(sketch.logo.show);
        assertNotNull(sketch.logo.shape);
        assertNotNull(sketch.postprocess);
        assertNotNull(sketch.eatSound);
        assertTrue(sketch.ambientSound.isLooping());
        // Three more frames without input still leave no body, so the logo stays.
        frames(3);
        assertNull(sketch.body);
    }

    @Test public void pressLeavesLogoForFigure() throws Exception {
        startFigure();
        assertFalse(sketch.logo.show);
        assertTrue(sketch.body.fsm.currentState instanceof moon_rabbit.BodyWaitState);
        // Exact match: the mouth starts at half the integer width, e.g. 1920 / 2 = 960.
        assertEquals(sketch.width / 2, sketch.body.mouthPoint.x, 0);
    }

    @Test public void figureWhoseLineStaysOnOneSideAfterThirdPointIsRedrawn() throws Exception {
        start();
        // With this seed, the first figure's line points 3 to 11 all keep point 2's side of the centre.
        sketch.randomSeed(879);
        leaveLogo();
        assertMouthWhereLineCrossesCentre(sketch.body);
    }

    @Test public void figureIsMirroredInCentredSquare() throws Exception {
        startFigure();
        // Gives the figure a second to be drawn before the screen is captured.
        Thread.sleep(1000);
        BufferedImage screen = new Robot().createScreenCapture(new Rectangle(0, 0, sketch.width, sketch.height));
        // offset is the left edge of the centred square, e.g. (1920 - 1080) / 2 = 420; column 420
        // is then compared with column 1499.
        int offset = (sketch.width - sketch.height) / 2, lit = 0;
        for(int y=0; y<sketch.height; y++) {
            for(int x=offset; x<sketch.width/2; x++) {
                // The figure is white on black, so one channel is enough; the last blit may round.
                int left = screen.getRGB(x, y) & 0xff;
                assertEquals("pixel " + x + "," + y, left, screen.getRGB(sketch.width - 1 - x, y) & 0xff, 2);
                if(left > 128) lit++;
            }
        }
        // Needs over 100 bright pixels, so a blank screen, mirrored trivially, cannot pass.
        assertTrue(lit > 100);
    }

    @Test public void hoverAtMouthHoldsFoodAndMovingAwayDropsIt() throws Exception {
        startFigure();
        PVector mouth = sketch.body.mouthPoint;
        // Ten pixels from the mouth is close enough to make food appear and be held; 45 pixels,
        // used below, lets it go.
        mouse(MouseEvent.MOVE, mouth.x + 10, mouth.y);
        waitFor(2, () -> sketch.food != null);
        moon_rabbit.Food food = sketch.food;
        assertTrue(sketch.body.mouthActive);
        assertTrue(food.fsm.currentState instanceof moon_rabbit.FoodGrabbedState);
        assertEquals(mouth.x + 10, food.posX, 1);
        assertEquals(mouth.y, food.posY, 1);
        // Sideways, so that only gravity takes it below the screen.
        mouse(MouseEvent.MOVE, mouth.x + 45, mouth.y);
        assertFalse(sketch.body.mouthActive);
        assertTrue(food.fsm.currentState instanceof moon_rabbit.FoodDroppedState);
        waitFor(3, () -> sketch.food == null);
        assertTrue(food.posY > sketch.height);
    }

    @Test public void pressAtOpenMouthFeedsFigure() throws Exception {
        startFigure();
        moon_rabbit.Body body = sketch.body;
        PVector mouth = body.mouthPoint;
        mouse(MouseEvent.MOVE, mouth.x, mouth.y);
        waitFor(2, () -> sketch.food != null);
        moon_rabbit.Food food = sketch.food;
        // Registered only now, so post can catch the waiting-for-eating state that lasts a single
        // frame.
        sketch.registerMethod("post", this);
        mouse(MouseEvent.PRESS, mouth.x, mouth.y);
        waitFor(2, () -> body.fsm.currentState instanceof moon_rabbit.BodyEatingState);
        // The same for the next figure, drawn in place of this one after eating.
        sketch.randomSeed(1270);
        // Taken before the release, so the check below requires eating to last more than 1.5 s.
        long eating = System.currentTimeMillis();
        mouse(MouseEvent.RELEASE, 0, 0);
        // The one-frame state must have passed between the press and the release.
        assertTrue(waitedForEating);
        waitFor(2, () -> sketch.eatSound.position() > 0);
        assertEquals(0, food.radius, 0);
        assertEquals(0, body.targetEyeScale, 0);
        waitFor(4, () -> body.fsm.currentState instanceof moon_rabbit.BodyWaitState);
        assertTrue(System.currentTimeMillis() - eating > 1500);
        // A new mouth point object shows that the figure was redrawn.
        assertNotSame(mouth, body.mouthPoint);
        assertMouthWhereLineCrossesCentre(body);
        assertNull(sketch.food);
    }

    @Test public void holdingDebugKeyTurnsDebugModeOn() throws Exception {
        startFigure();
        key(KeyEvent.PRESS, 'd');
        long held = System.currentTimeMillis();
        waitFor(6, () -> sketch.debugMode);
        // The key must be held more than 2.5 s before debug mode turns on; the eat sound then
        // plays.
        assertTrue(System.currentTimeMillis() - held > 2500);
        waitFor(2, () -> sketch.eatSound.position() > 0);
    }

    @Test public void debugKeysRegenerateResetAndCapture() throws Exception {
        startFigure();
        // Held for 3.5 s, long enough to turn debug mode on.
        holdDebugKey(3.5);
        assertTrue(sketch.debugMode);

        moon_rabbit.Body body = sketch.body;
        PVector mouth = body.mouthPoint;
        // In debug mode, space redraws the figure and returns it to waiting.
        tap(' ');
        assertTrue(body.fsm.currentState instanceof moon_rabbit.BodyWaitState);
        assertNotSame(mouth, body.mouthPoint);

        // r goes back to the logo, and x leaves it again with a new body.
        tap('r');
        assertTrue(sketch.logo.show);
        assertNull(sketch.body);
        tap('x');
        waitFor(2, () -> sketch.body != null);
        assertNotSame(body, sketch.body);

        tap('i');
        assertTrue(sketch.imageCaptureEnabled);
        // Screenshots are expected in a folder named after today's date in this format.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File folder = new File(sketchPath.getRoot(), "screenshots/" + date);
        Object first = sketch.body.fsm.currentState;
        // Waits for two state changes, so the second state is timed as a whole, and files exist
        // before the folder is listed.
        waitFor(3, () -> sketch.body.fsm.currentState != first);
        Object second = sketch.body.fsm.currentState;
        long replaced = System.currentTimeMillis();
        waitFor(4, () -> sketch.body.fsm.currentState != second);
        assertTrue(System.currentTimeMillis() - replaced > 900);
        List<String> names = Arrays.asList(folder.list());
        for(String name : names) {
            // Each name is expected to look like mr-<date>_hh-mm-ss with a pdf or png ending and
            // must not be empty.
            assertTrue(name, name.matches("mr-" + date + "_\\d\\d-\\d\\d-\\d\\d\\.(pdf|png)"));
            assertTrue(name, new File(folder, name).length() > 0);
        }
        assertTrue(names.stream().anyMatch(name -> name.endsWith(".pdf")));
        assertTrue(names.stream().anyMatch(name -> name.endsWith(".png")));

        // A second i turns capture off, and the state then stays the same for 1.5 s.
        tap('i');
        assertFalse(sketch.imageCaptureEnabled);
        Object last = sketch.body.fsm.currentState;
        Thread.sleep(1500);
        assertSame(last, sketch.body.fsm.currentState);
    }

    @Test public void harmlessMistakesChangeNothing() throws Exception {
        start();
        // Outside debug mode, r leaves the logo showing.
        tap('r');
        assertTrue(sketch.logo.show);
        leaveLogo();

        // Two holds that add up to more than three seconds.
        holdDebugKey(1.5);
        // Neither hold is long enough on its own, and the two are not added together.
        holdDebugKey(2);
        assertFalse(sketch.debugMode);

        Object state = sketch.body.fsm.currentState;
        // Without debug mode none of these keys changes the state, the logo or capture.
        tap(' ');
        tap('r');
        tap('i');
        assertSame(state, sketch.body.fsm.currentState);
        assertFalse(sketch.logo.show);
        assertFalse(sketch.imageCaptureEnabled);
    }
}
