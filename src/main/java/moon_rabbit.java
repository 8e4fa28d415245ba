/*
 * A full-screen Processing sketch that shows a logo until a click or key press, then draws a
 * wobbling figure. The figure is a white curve through twelve spring-driven points, with eyes and
 * a mouth where the curve crosses the vertical centre. Once the logo is gone, each frame updates
 * the body's state machine, draws the body, then applies a post-process shader or mirrors the left
 * half of the centred square, and draws the food ball last. Body and Food each own an FSM whose
 * State objects read and write shared sketch fields such as deltaTime, the mouse values, body,
 * food and saveFrameAfterDraw. Hovering near the mouth opens it and spawns a ball held at the
 * cursor, clicking then feeds it, and moving away drops it under gravity.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PShape;
import processing.core.PVector;
import processing.opengl.PShader;

public class moon_rabbit extends PApplet {

final public static boolean JAVASCRIPT = false;
/**
 * Toggled by 'i' in debug mode; when on, each new figure is captured once after one second, and a
 * new figure is generated after each save.
 */
boolean imageCaptureEnabled = false;
PShader postprocess;

/**
 * Seconds per frame from the measured frameRate, read by the FSM and every state.
 */
float deltaTime;

Minim minim;
/**
 * Set by BodyWaitState; draw wraps that frame in PDF recording, saves a PNG and then clears it.
 */
boolean saveFrameAfterDraw;
Food food;
Body body;
Logo logo;

/**
 * Seconds that 'd' has been held without a break; past 3 it turns debug mode on.
 */
float debugKeyTime = 0;
boolean debugMode = false;

AudioPlayer eatSound;
AudioPlayer ambientSound;
AudioPlayer transitionSound;

/**
 * Mouse velocity in pixels per second, used as the throw velocity when food is dropped.
 */
float mouseVelX = 0;
float mouseVelY = 0;
float lastMouseX = 0;
float lastMouseY = 0;

/**
 * Fraction of screen height; a height of 1080 gives a stroke of about 4.3 px.
 */
float strokeWeight = 0.004f;

public void setup() {
    size(displayWidth, displayHeight, P3D);

    // Load the post processing shader
    postprocess = loadShader("postprocess.glsl");

    smooth(4);
    curveDetail(40);

    minim = new Minim(this);

    // Load objects
    logo = new Logo();

    // Load sounds
    eatSound = minim.loadFile("eat.mp3");
    ambientSound = minim.loadFile("ambient.mp3");
    ambientSound.setGain(-20);
    ambientSound.loop();
    transitionSound = minim.loadFile("transition.mp3");
    transitionSound.setGain(-20);
}

public boolean sketchFullScreen() {
  return true;
}

/**
 * Space re-enters the wait state, whose enterState builds a new figure; 'r' goes back to the logo
 * and discards the body so a fresh one is built.
 */
public void keyPressed() {
    if(debugMode) {
        if(key == ' ') {
            if(body != null) {
                body.fsm.setState(new BodyWaitState());
            }
        }

        if(key == 'r') {
            logo.show = true;
            body = null;
        }

        if(key == 'i') {
            imageCaptureEnabled = !imageCaptureEnabled;
        }
    }
}

public void draw() {

    if(logo.show) {
        logo.draw();
        // 'r' is excluded because the key that just reset to the logo is still held and would
        // dismiss it at once.
        if(mousePressed || (keyPressed && key != 'r')) {
            logo.show = false;
        }
        return;
    }

    if(body == null) {
        body = new Body();
    }
    if(body != null) {
        body.update();
    }

    // Recording starts before anything is drawn so the PDF holds the whole frame.
    if(saveFrameAfterDraw) {
        beginRecord(PDF, getFilename(".pdf"));
    }

    background(0, 0, 0);

    deltaTime = 1.0f / frameRate;

    // At 60 fps deltaTime is about 0.0167, so a 10 px move gives 600 px/s.
    mouseVelX = (mouseX-lastMouseX)/deltaTime;
    mouseVelY = (mouseY-lastMouseY)/deltaTime;

    // Are we activating debug mode?
    if(!debugMode) {
        if(keyPressed && key == 'd') {
            debugKeyTime += deltaTime;
        } else {
            debugKeyTime = 0;
        }
        if(debugKeyTime > 3) {
            eatSound.rewind();
            eatSound.play();
            debugMode = true;
        }
    }

    // A new Food starts in the grabbed state, so the ball appears at the cursor.
    if(body.mouthActive && food == null) {
        food = new Food();
    }

    deltaTime = 1.0f / frameRate;

    mouseVelX = (mouseX-lastMouseX)/deltaTime;
    mouseVelY = (mouseY-lastMouseY)/deltaTime;

    if(body != null) {
        body.draw();
    }

    if (postprocess != null) {
        // Applied before the food is drawn, so the ball is not post-processed.
        filter(postprocess);
    }else {
        // Mirror the left half of the centred square onto the right half
        loadPixels();
        // Left edge of the centred height-by-height square; with 1920 by 1080 it is 420, and
        // column 420 is copied to column 1499.
        int offset = (width-height)/2;
        for (int i=0; i<height; i++) {
          for (int j=0; j<height/2; j++) {
            pixels[i * width + (width - 1 - (j + offset))] = pixels[i * width + (j + offset)];
          }
        }
        updatePixels();
    }

    if(food != null) {
        food.draw();
    }

    // Stored after drawing so the next frame's velocity covers exactly one frame.
    lastMouseX = mouseX;
    lastMouseY = mouseY;

    if(saveFrameAfterDraw) {
        endRecord();
        saveFrame(getFilename(".png"));
        saveFrameAfterDraw = false;
        // Starting a new figure after each capture turns continuous capture into a series of
        // images.
        if(imageCaptureEnabled) {
            body.fsm.setState(new BodyWaitState());
        }
    }
}

/**
 * Builds screenshots/<date>/mr-<date>_HH-MM-SS plus the extension, with nf padding each field to
 * two digits.
 */
public String getFilename(String extension) {
    String date = year()+"-"+nf(month(), 2)+"-"+nf(day(), 2);
    return "screenshots/"+date+"/mr-"+date+"_"+
        nf(hour(), 2)+"-"+nf(minute(), 2)+"-"+nf(second(), 2)+extension;
}

/**
 * Holds twelve line points and three eye points as Generators, plus the mouth geometry; its fsm
 * drives the mouth and eyes.
 */
class Body {
    ArrayList<Generator> linePoints = new ArrayList<Generator>();
    ArrayList<Generator> eyes = new ArrayList<Generator>();
    PVector mouthPoint;
    Generator mouth1 = null;
    Generator mouth2 = null;

    FSM<Body> fsm;

    /**
     * Set by the wait state from the cursor's distance to mouthPoint; draw creates food while it
     * is true.
     */
    boolean mouthActive = false;
    /**
     * Current lip offsets in pixels, eased each draw toward the target offsets the states set.
     */
    float mouthOffsetLow = 0;
    float mouthOffsetHigh = 0;
    float targetMouthOffsetLow = 0;
    float targetMouthOffsetHigh = 0;
    /**
     * Chewing phase in radians, advanced by the wait and eating states.
     */
    float eatTimer = 0;

    float targetEyeScale = 1.0f;

    Body() {
        for(int i=0; i<12; i++) {
            linePoints.add(new Generator());
        }

        for(int i=0; i<3; i++) {
            eyes.add(new Generator());
        }

        fsm = new FSM<Body>(this);
        // enterState calls generate, so the figure exists as soon as the constructor returns.
        fsm.setState(new BodyWaitState());
    }

    public void generate() {
        // With three eyes, truncating random(0, 2) gives 0 or 1; that eye is placed only in the
        // left half.
        int eyeIndex = PApplet.parseInt(random(0, eyes.size()-1));
        for(int i=0; i<eyes.size(); i++) {
            Generator generator = eyes.get(i);
            if(i == eyeIndex) {
                generator.randomizeLeftHalf();
            } else {
                generator.randomize();
            }
        }

        for(int i=0; i<linePoints.size(); i++) {
            linePoints.get(i).randomize();
        }

        // The mouth sits where the line first crosses the vertical centre after the third point
        mouth1 = null;
        mouth2 = null;
        int lastSide = 0;
        for(int i=0; i<linePoints.size(); i++) {
            // Side is 1 left of centre. For sides 1,1,0,0,1 the first change past index 2 is at
            // index 4, so mouth1 is point 3 and mouth2 is point 4.
            int side = (linePoints.get(i).targetX < 0.5f * width ? 1 : 0);
            if(i > 2 && side != lastSide) {
                mouth1 = linePoints.get(i-1);
                mouth2 = linePoints.get(i);
                break;
            }
            lastSide = side;
        }
        // A line with no such crossing has no mouth, so another figure is drawn
        if(mouth1 == null) {
            generate();
            return;
        }

        mouthActive = false;
        mouthOffsetLow = 0;
        mouthOffsetHigh = 0;
        // Sits on the centre line, halfway between the two targets; targets at y 300 and 500 give
        // 400.
        mouthPoint = new PVector(width / 2, lerp(mouth1.targetY, mouth2.targetY, 0.5f));
        food = null;
    }

    public void update() {
        fsm.update();
    }

    public void draw() {
        // The lerp factor is about 0.083 at 60 fps, so offsets ease toward their targets over a
        // few frames.
        mouthOffsetLow = lerp(mouthOffsetLow, targetMouthOffsetLow, deltaTime * 5);
        mouthOffsetHigh = lerp(mouthOffsetHigh, targetMouthOffsetHigh, deltaTime * 5);

        for(int i=0; i<linePoints.size(); i++) {
            linePoints.get(i).update();
        }
        for(int i=0; i<eyes.size(); i++) {
            eyes.get(i).update();
        }

        background(0);

        noFill();
        stroke(255, 255, 255, 255 * 1.0f);
        strokeWeight(strokeWeight * height);
        curveTightness(0);
        // Both passes trace the same curve and differ only in the mouth vertex inserted before
        // mouth2, which uses the high offset on the first pass and the low one on the second, so
        // the mouth opens into two lips.
        for(int j=0; j<2; j++) {
            beginShape();
            for(int i=0; i<linePoints.size(); i++) {
                Generator g = linePoints.get(i);
                // Resetting randomId makes getNextRandom repeat the same sequence each frame, so
                // each point keeps a steady wobble frequency and amplitude.
                g.randomId = 0;
                if(g == mouth2) {
                    if(j == 1) {
                        curveVertex(mouthPoint.x, mouthPoint.y + mouthOffsetLow);
                    } else {
                        curveVertex(mouthPoint.x, mouthPoint.y + mouthOffsetHigh);
                    }
                }

                // Each axis moves by a sine of time at up to 1 Hz with up to 5 px amplitude, using
                // four table values per vertex.
                curveVertex(
                    linePoints.get(i).x + sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(),
                    linePoints.get(i).y + sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom());
            }
            endShape();
        }

        for(int i=0; i<eyes.size(); i++) {
            Generator g = eyes.get(i);
            g.randomId = 0;
            // The first table value gives an eye radius between 0 and 30 px.
            float eyeSize = map(g.getNextRandom(), 0, 1, 0, 30);
            PVector c1 = new PVector(cos(radians(120)) * eyeSize, sin(radians(120)) * eyeSize);
            PVector c2 = new PVector(cos(radians(240)) * eyeSize, sin(radians(240)) * eyeSize);
            PVector c3 = new PVector(cos(degrees(0)) * eyeSize, sin(degrees(0)) * eyeSize);

            c1.add(sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(),
                sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(), 0);
            c2.add(sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(),
                sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(), 0);
            c3.add(sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(),
                sin((millis() / 1000.0f) * g.getNextRandom() * PI * 2.0f) * 5.0f * g.getNextRandom(), 0);

            // The target is 0 while eating, which flattens the eye vertically into a closed shape;
            // the wait state sets it back to 1.
            g.scale = lerp(g.scale, targetEyeScale, deltaTime * 10);

            c1.y *= g.scale;
            c2.y *= g.scale;
            c3.y *= g.scale;

            fill(128, 255, 255);
            noFill();
            // curveVertex draws from the second vertex to the next-to-last one, so repeating the
            // three corners draws segments c1 to c2, c2 to c3 and c3 to c1, which close the loop.
            curveTightness(-2);

            pushMatrix();
            translate(g.x, g.y);

            beginShape();
            curveVertex(c3.x, c3.y);
            curveVertex(c1.x, c1.y);
            curveVertex(c2.x, c2.y);
            curveVertex(c3.x, c3.y);
            curveVertex(c1.x, c1.y);
            curveVertex(c2.x, c2.y);
            endShape(CLOSE);
            popMatrix();
        }
    }

    public PImage getBuffer() {
        return get(0, 0, width, height);
    }
}

class BodyWaitState extends State<Body> {
    /**
     * Limits capture to one per entry into this state.
     */
    boolean imageCaptured = false;
    BodyWaitState() { }

    public void enterState() {
        fsm.target.generate();
        fsm.target.targetEyeScale = 1.0f;
        transitionSound.rewind();
        transitionSound.play();
    }

    public void update() {
        PVector m = new PVector(mouseX, mouseY);
        m.sub(body.mouthPoint);
        float distance = m.mag();

        // The mouth opens within 15 px and closes beyond 30 px and keeps its state in between, so
        // it does not flicker at one border.
        if(distance < 15) {
            fsm.target.mouthActive = true;
        } else if(distance > 30) {
            fsm.target.mouthActive = false;
        }

        // The body waits to close its mouth and the food shrinks away.
        if(mousePressed && food != null && food.fsm.currentState instanceof FoodGrabbedState) {
            fsm.setState(new BodyWaitForEatingState());
            food.fsm.setState(new FoodEatingState());
        }

        // Four chewing cycles per second; the mouth opens by up to 50 px during the positive half
        // of each sine, upper lip up and lower lip down.
        fsm.target.eatTimer += deltaTime * PI * 2 * 4;
        int mouthExtend = fsm.target.mouthActive ? 50 : 0;
        float offset = mouthExtend * max(sin(fsm.target.eatTimer), 0);
        fsm.target.targetMouthOffsetHigh = -offset;
        fsm.target.targetMouthOffsetLow = offset;

        // The one-second delay gives the springs time to settle before capture.
        if(imageCaptureEnabled && stateTime > 1 && !imageCaptured) {
            saveFrameAfterDraw = true;
            imageCaptured = true;
        }
    }
}

class BodyWaitForEatingState extends State<Body> {
    float eatTimerStart;
    BodyWaitForEatingState() { }

    public void enterState() {
        // This equals minus ((eatTimer + PI/2) mod 2PI); eatTimer 10 gives -5.288.
        eatTimerStart = PI * 2 - (fsm.target.eatTimer + (PI * 0.5f)) % (PI * 2) - PI * 2;
    }

    public void update() {
        if(fsm.target.eatTimer > eatTimerStart) {
            fsm.setState(new BodyEatingState());
        }
    }
}

class BodyEatingState extends State<Body> {
    BodyEatingState() { }

    public void enterState() {
        eatSound.rewind();
        eatSound.play();
    }

    public void update() {
        float speed = 4.0f;
        fsm.target.eatTimer += deltaTime * PI * 2 * speed;
        // Both lips move by the same offset; the offset drops to zero once stateTime * 4 passes 3,
        // after 0.75 s.
        float offset = max(sin(fsm.target.eatTimer), 0) * (stateTime * speed > 3 ? 0 : 50);
        fsm.target.targetMouthOffsetHigh = offset;
        fsm.target.targetMouthOffsetLow = offset;

        if(stateTime > 0) {
            fsm.target.targetEyeScale = 0;
        }

        // After 2 s the wait state regenerates the figure and generate clears food.
        if(stateTime > 2.0f) {
            fsm.setState(new BodyWaitState());
        }
    }
}

class Food {
    public float posX;
    public float posY;
    public float velX;
    public float velY;
    public float radius = 25;

    FSM<Food> fsm;

    Food() {
        fsm = new FSM<Food>(this);
        fsm.setState(new FoodGrabbedState());
    }

    public void draw() {
        // The factor exp(-2dt) per frame halves the velocity in about 0.35 s; velocity is in px/s,
        // so position moves by velocity times dt.
        float dt = 1.0f / frameRate;
        float damping = 2.0f;

        // The state runs first, so repositioning and gravity apply before this frame's move.
        fsm.update();

        velX *= exp(-dt * damping);
        velY *= exp(-dt * damping);
        posX += velX * dt;
        posY += velY * dt;

        pushMatrix();
        // Pushed 4 units toward the viewer, so the black disk covers the figure's lines.
        translate(0, 0, 4);
        fill(0, 0, 0);
        ellipse(posX, posY, radius, radius);
        popMatrix();
    }

    public void ApplyGravity() {
        // Ten screen heights per second squared; a height of 1080 gives 10800 px/s².
        float gravity = 10 * height;
        velY += gravity * deltaTime;
    }
}

class FoodGrabbedState extends State<Food> {
    FoodGrabbedState() { }

    public void update() {
        fsm.target.posX = mouseX;
        fsm.target.posY = mouseY;

        // The ball follows the cursor only while the mouth is open; when it closes, the ball is
        // thrown with the cursor's velocity.
        if(!body.mouthActive) {
            fsm.setState(new FoodDroppedState());
            fsm.target.velX = mouseVelX;
            fsm.target.velY = mouseVelY;
        }
    }
}

class FoodDroppedState extends State<Food> {
    FoodDroppedState() { }

    public void update() {
        fsm.target.ApplyGravity();

        // Removed only once it is a full radius below the bottom edge.
        if(fsm.target.posY > height + fsm.target.radius) {
            food = null;
        }
    }
}

class FoodEatingState extends State<Food> {
    FoodEatingState() { }

    public void enterState() {
        // With no update of its own, the invisible ball stays until generate clears food.
        fsm.target.radius = 0;
    }
}
/**
 * A spring-damped point that eases toward a random target, with a table of 20 random values that
 * drives its wobble.
 */
class Generator {
    float x;
    float y;
    float targetX;
    float targetY;
    float velX;
    float velY;

    float scale = 1.0f;
    float[] randomValues;
    int randomId = 0;

    float damping;
    float force;

    Generator() {
        damping = random(20, 30);
        force = random(5, 10);
        randomize();
    }

    /**
     * The increment comes first, so the first call after a reset reads index 1; indices wrap
     * modulo the table length.
     */
    public float getNextRandom() {
        randomId++;
        return randomValues[randomId % randomValues.length];
    }

    public void randomizeLeftHalf() {
        // With 1920 by 1080, x falls between 528 and 960 here and between 528 and 1392 in
        // randomize(); y falls between 108 and 972.
        randomize((width - height) / 2.0f + height * 0.1f, (width - height) / 2.0f + height * 0.5f, height * 0.1f, height * 0.9f);
    }

    public void randomize() {
        randomize((width - height) / 2.0f + height * 0.1f, (width - height) / 2.0f + height * 0.9f, height * 0.1f, height * 0.9f);
    }

    public void randomize(float minX, float maxX, float minY, float maxY) {
        targetX = random(minX, maxX);
        targetY = random(minY, maxY);

        // A fresh table per randomize gives each new figure a different wobble.
        randomValues = new float[20];
        for(int i=0; i<randomValues.length; i++) {
            randomValues[i] = random(1);
        }
    }

    /**
     * x and y start at 0, so a new point springs in from the top-left corner; velX is added
     * without dt, so it is in pixels per frame.
     */
    public void update() {
        float dt = 1.0f / frameRate;
        float forceX = (targetX - x) * force;
        float forceY = (targetY - y) * force;
        velX += forceX * dt;
        velY += forceY * dt;
        velX *= exp(-dt * damping);
        velY *= exp(-dt * damping);
        x += velX;
        y += velY;
    }
}

class Logo {
    PShape shape;
    String file = "logo.svg";
    boolean show = true;

    Logo() {
        // CENTER lets the shape sit centred on the translate below.
        shapeMode(CENTER);
        shape = loadShape(file);
        // Disabling the SVG's own style lets the sketch's stroke and noFill apply.
        shape.disableStyle();
    }

    public void draw() {
        pushMatrix();
        translate(width/2, height/2);
        scale(2.0f);

        background(0);
        noFill();
        stroke(255, 255, 255, 255 * 1.0f);
        // Half the body's stroke weight, because scale(2) doubles it.
        strokeWeight(strokeWeight * (height / 2.0f));
        shape(shape);

        popMatrix();
    }
}
class FSM<T> {
    State currentState;
    T target;

    FSM(T target) {
        this.target = target;
    }

    /**
     * The old state exits before the new one is attached and entered, so enterState can use fsm
     * and target.
     */
    public void setState(State<T> state) {
        if(currentState != null) {
            currentState.exitState();
        }

        currentState = state;
        currentState.fsm = this;
        if(state != null) {
            currentState.enterState();
        }
    }

    public void update() {
        if(currentState != null) {
            // stateTime counts seconds since the state was entered, and states use it for their
            // timing.
            currentState.stateTime += deltaTime;
            currentState.update();
        }
    }
}
/**
 * Base state whose hooks do nothing, so subclasses override only what they need.
 */
class State<T> {
    FSM<T> fsm;
    float stateTime;

    public void enterState() { }
    public void exitState() { }
    public void update() { }
}
     static public void main(String[] passedArgs) {
    // The sketch launches full screen, and any passed arguments are appended to these defaults.
    String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--hide-stop", "moon_rabbit" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
