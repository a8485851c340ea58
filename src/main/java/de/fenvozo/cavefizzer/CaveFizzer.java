/*
 * Runs a side-scrolling cave game on an ApplicationAdapter: create sizes four cameras to an
 * 800-unit-wide world, loads textures, sounds and fonts, and resets the world, after which each
 * render call clears the screen, runs updateWorld and then drawWorld. updateWorld reads touches,
 * applies thrust and gravity, scrolls the camera, recycles ground, background, rocks and ceiling
 * boxes, and tests collisions. drawWorld paints a half-speed parallax background, the foreground
 * and text chosen by GameState. A tap leads from Intro to Start, the next tap spawns rocks and
 * enters Running, a collision enters GameOver, and once the character rests on the floor the play
 * button restarts through resetWorld. The best score persists in Preferences, and scores, ads and
 * screen names go to the ActionResolver.
 */
package de.fenvozo.cavefizzer;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Animation.PlayMode;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

public class CaveFizzer extends ApplicationAdapter {
    /**
     * Upward speed set on each touch while running; it replaces the vertical velocity rather than
     * adding to it, so with GRAVITY at -1200 a climb lasts 350/1200 ≈ 0.29 s and rises about
     * 350²/(2·1200) ≈ 51 units.
     */
    private static final float FIZZER_JUMP_IMPULSE = 350;
    private static final float GRAVITY = -1200;
    private static final float FIZZER_VELOCITY_X = 200;

    /**
     * The states follow Intro, Start, Running, GameOver, and the play button leads from Intro or
     * GameOver back to Start.
     */
    enum GameState {
        Intro, Start, Running, GameOver;
    }

    /**
     * Replaced in create by centerY, so the character starts midway up the screen whatever its
     * height.
     */
    private float fizzerStartY = 240;
    private static final float FIZZER_START_X = 50;
    /**
     * Horizontal gap between consecutive rocks; five rocks span 5 × 200 = 1000 units, which is
     * also how far a recycled rock jumps ahead.
     */
    private static final float ROCK_DISTANCE = 200;
    /**
     * Height of the playable band; gameHeight is never allowed below it, and any extra height is
     * split above and below the band.
     */
    private static final float SCENE_HEIGHT = 450;
    private static final String CAVE_FIZZER = "CAVE FIZZER";
    private static final String GET_READY = "GET READY";
    private static String clickToThrust = "CLICK TO THRUST UP";
    private static final String GAME_OVER = "GAME OVER";
    private static final String SCORE = "Score: ";
    private static final String BEST = "Best: ";
    private static final String NEW_HIGH_SCORE = "New high score!";
    private static final String ATTRIBUTION =
            "Cave rocks and background by Kenney.nl --- "
                    + "Zorque font by Alex Sample --- "
                    + "The Fizzer, programmer art by Sam Example --- "
                    + "Thanks to Gemserk for their image button tips --- "
                    + "Thanks to Chris Placeholder c.s. for creating and maintaining libGDX";
    /**
     * How far below sceneTop the top of the character may reach before it counts as hitting the
     * ceiling.
     */
    private static final float CEILING_LEVEL = 20;
    ShapeRenderer shapeRenderer;
    SpriteBatch batch;
    /**
     * camera follows the character, bgCamera moves at half that speed for parallax, uiCamera stays
     * put so unprojected touches match the button coordinates, and scoreCamera stays fixed for
     * on-screen text.
     */
    OrthographicCamera camera, uiCamera, bgCamera;
    TextureRegion background, ground, fire;
    /**
     * World x where the first of the two side-by-side ground and background tiles starts; each
     * only ever grows by whole tile widths.
     */
    float groundOffsetX = 0, backgroundOffsetX = 0;
    TextureRegion ceiling, rock, rockDown;
    Animation fizzer;
    BitmapFont scoreFont;
    Vector2 fizzerPosition = new Vector2();
    Vector2 fizzerVelocity = new Vector2();
    float fizzerStateTime = 0;
    Vector2 gravity = new Vector2();
    // array containing our obstacles
    Array<Rock> rocks = new Array<>();
    /**
     * Hit boxes for the bumps hanging from the ceiling texture, moved forward by the ceiling width
     * as they leave the view.
     */
    Array<Rectangle> ceilingRectangles = new Array<>();
    GameState gameState = GameState.Intro;
    int score = 0;
    /**
     * Three boxes that together follow the character's outline (bottom quarter, a narrower second
     * quarter, a 38-wide top half), rebuilt from the current position every frame.
     */
    Rectangle rectFizzer1 = new Rectangle();
    Rectangle rectFizzer2 = new Rectangle();
    Rectangle rectFizzer3 = new Rectangle();
    /**
     * Working box for whichever rock is being tested in the collision loop.
     */
    Rectangle rectRock1 = new Rectangle();
    Music music;
    Sound explode;
    Sprite fizzerSprite;
    private TextureRegion keyFrame;
    private int rotation = 270;
    private Sound burst;
    private Texture fizzerDead;
    /**
     * Cleared only when the character reaches the floor; the game-over screen and restart wait for
     * it, so after a crash the character falls to the ground first.
     */
    private boolean alive = true;
    private OrthographicCamera scoreCamera;
    private float gameWidth;
    private float gameHeight;
    private float centerY;
    private float sceneTop;
    private float sceneBottom;
    private float textWidth;
    private float textHeight;
    private BitmapFont getReadyFont;
    private float textX;
    private float textY;
    private BitmapFont textFont;
    private BitmapFont gameOverFont;
    /**
     * Reused for each handled touch; unproject overwrites x and y with world coordinates.
     */
    private Vector3 pos = new Vector3();
    private TextureRegion playButton;
    private TextureRegion scoresButton;
    private float playButtonX;
    private float playButtonY;
    private float scoresButtonX;
    private float scoresButtonY;
    private BitmapFont titleFont;
    /**
     * Touch areas for the buttons, centred on each button image with a radius of half its width.
     */
    private Circle circlePlayButton;
    private Circle circleScoresButton;
    private int highScore;
    private boolean newHighScore;
    private float shiftRight;
    private BitmapFont attributionFont;
    /**
     * previousIsDown and sameDirectionCount carry over between initializeRocks and the recycling
     * in updateWorld, so the limit on same-side runs spans both.
     */
    private boolean previousIsDown;
    private int sameDirectionCount;
    private ActionResolver actionResolver;
    /**
     * Time of the last touch that was acted on; touches within 75 ms of it are ignored.
     */
    private long timestampTouchHandled;
    private static Preferences prefs;

    public CaveFizzer(ActionResolver actionResolver) {
        this.actionResolver = actionResolver;
    }

    @Override
    public void create() {
        shapeRenderer = new ShapeRenderer();
        batch = new SpriteBatch();

        // Create the cameras
        gameWidth = 800;
        // Height follows the screen's aspect ratio at a fixed width of 800: 1280×720 gives
        // 800/1280×720 = 450, 1024×768 gives 600, and 2400×1080 gives 360, which is raised to 450.
        gameHeight = gameWidth / Gdx.graphics.getWidth() * Gdx.graphics.getHeight();
        if (gameHeight < SCENE_HEIGHT) {
            gameHeight = SCENE_HEIGHT;
        }
        centerY = gameHeight / 2;
        // The band is centred vertically; for gameHeight 600, centerY is 300, sceneTop 525 and
        // sceneBottom 75.
        sceneTop = centerY + SCENE_HEIGHT / 2;
        sceneBottom = centerY - SCENE_HEIGHT / 2;
        fizzerStartY = centerY;
        camera = new OrthographicCamera();
        // All four cameras share the same viewport; they differ only in how their x position is
        // driven later.
        camera.setToOrtho(false, gameWidth, gameHeight);
        bgCamera = new OrthographicCamera();
        bgCamera.setToOrtho(false, gameWidth, gameHeight);
        uiCamera = new OrthographicCamera();
        uiCamera.setToOrtho(false, gameWidth, gameHeight);
        scoreCamera = new OrthographicCamera();
        scoreCamera.setToOrtho(false, gameWidth, gameHeight);
        uiCamera.update();

        // Load background, ground, rock and character images
        background = new TextureRegion(new Texture("background.png"));
        ground = new TextureRegion(new Texture("ground.png"));
        // ceiling is a mirrored ground
        ceiling = new TextureRegion(ground);
        // Flipping both axes turns the ground strip upside down and mirrors it left to right so it
        // can hang from sceneTop.
        ceiling.flip(true, true);
        rock = new TextureRegion(new Texture("rock.png"));
        // rockDown is a mirrored rock
        rockDown = new TextureRegion(rock);
        rockDown.flip(false, true);
        Texture frame1 = new Texture("fizzer1.png");
        frame1.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        Texture frame2 = new Texture("fizzer2.png");
        Texture frame3 = new Texture("fizzer3.png");
        fizzerDead = new Texture("fizzerdead.png");
        // Each frame lasts 0.25 s and frame2 appears twice, giving the cycle 1, 2, 3, 2 before the
        // ping-pong play mode is applied.
        fizzer = new Animation(0.25f, new TextureRegion(frame1), new TextureRegion(frame2),
                new TextureRegion(frame3), new TextureRegion(frame2));
        fizzer.setPlayMode(PlayMode.LOOP_PINGPONG);
        fire = new TextureRegion(new Texture("fire03.png"));
        fire.flip(false, true);
        playButton = new TextureRegion(new Texture("button_play.png"));
        scoresButton = new TextureRegion(new Texture("button_scores.png"));

        // Load our sounds
        explode = Gdx.audio.newSound(Gdx.files.internal("explode.wav"));
        burst = Gdx.audio.newSound(Gdx.files.internal("burst.wav"));

        // One generator makes all five fonts, with parameter.size set before each generateFont;
        // the generator is released once they exist, and the fonts are kept until dispose.
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("zorque.ttf"));
        FreeTypeFontParameter parameter = new FreeTypeFontParameter();
        parameter.size = 32;
        scoreFont = generator.generateFont(parameter);
        parameter.size = 42;
        getReadyFont = generator.generateFont(parameter);
        parameter.size = 32;
        textFont = generator.generateFont(parameter);
        parameter.size = 42;
        gameOverFont = generator.generateFont(parameter);
        parameter.size = 42;
        titleFont = generator.generateFont(parameter);
        generator.dispose();

        attributionFont = new BitmapFont(Gdx.files.internal("arial.fnt"));
        attributionFont.setScale(0.35f);

        // Calculate place for play and scores button
        if (Gdx.app.getType() == ApplicationType.Android) {
            playButtonX = gameWidth / 2 - playButton.getRegionWidth() / 2 - 120;
        } else {
            playButtonX = gameWidth / 2 - playButton.getRegionWidth() / 2;
        }
        playButtonY = centerY - 160;
        scoresButtonX = gameWidth / 2 - scoresButton.getRegionWidth() / 2 + 120;
        scoresButtonY = centerY - 160;
        // getRegionWidth is an int, so halving it truncates; the circle centre is offset by half
        // the width on both axes.
        circlePlayButton = new Circle(playButtonX + playButton.getRegionWidth() / 2, playButtonY
                + playButton.getRegionWidth() / 2, playButton.getRegionWidth() / 2);
        // circleScoresButton is only created on Android, and its one use in updateWorld checks the
        // same platform first.
        if (Gdx.app.getType() == ApplicationType.Android) {
            circleScoresButton = new Circle(scoresButtonX + scoresButton.getRegionWidth() / 2,
                    scoresButtonY + scoresButton.getRegionWidth() / 2,
                    playButton.getRegionWidth() / 2);
            clickToThrust = "TAP TO THRUST UP";
        }

        // Seeding the key with 0 means resetWorld and checkHighScore always find a stored best
        // score.
        prefs = Gdx.app.getPreferences("CaveFizzer");
        if (!prefs.contains("highScore")) {
            prefs.putInteger("highScore", 0);
        }
        // Must come after the cameras, sceneTop and prefs are set, since resetWorld reads all
        // three.
        resetWorld();

        // Show ads on the intro screen
        actionResolver.showAds(true);
        actionResolver.setTrackerScreenName("de.fenvozo.cavefizzer.Intro");
    }

    @Override
    public void dispose() {
        // Releases the native resources created in create; the textures are reached through their
        // regions.
        shapeRenderer.dispose();
        batch.dispose();
        // ceiling and rockDown share the ground and rock textures, and frame2 is listed twice
        // (a texture ignores a second dispose).
        background.getTexture().dispose();
        ground.getTexture().dispose();
        rock.getTexture().dispose();
        for (TextureRegion frame : fizzer.getKeyFrames()) {
            frame.getTexture().dispose();
        }
        fizzerDead.dispose();
        fire.getTexture().dispose();
        playButton.getTexture().dispose();
        scoresButton.getTexture().dispose();
        explode.dispose();
        burst.dispose();
        scoreFont.dispose();
        getReadyFont.dispose();
        textFont.dispose();
        gameOverFont.dispose();
        titleFont.dispose();
        attributionFont.dispose();
        super.dispose();
    }

    /**
     * Restores everything a new run needs except gameState, which the caller sets; rocks are
     * emptied here and only created again when a tap leaves Start.
     */
    private void resetWorld() {
        alive = true;
        // game state resets
        score = 0;
        // Reloading from prefs picks up any best score that checkHighScore wrote during the last
        // run.
        highScore = prefs.getInteger("highScore");
        newHighScore = false;
        // initialize the world
        groundOffsetX = 0;
        backgroundOffsetX = 0;
        fizzerPosition.set(FIZZER_START_X, fizzerStartY);
        fizzerVelocity.set(0, 0);
        gravity.set(0, GRAVITY);
        // FIZZER_START_X 50 plus the 350 lead used in updateWorld also gives 400, so the first
        // updated frame does not jump.
        camera.position.x = gameWidth / 2;
        bgCamera.position.x = gameWidth / 2;
        rocks.clear();
        ceilingRectangles.clear();
        // Ceiling boxes go back to their starting x, which matches groundOffsetX 0.
        initializeCeilingRectangles();
    }

    /**
     * Lays out five rocks 200 apart, starting 700 plus FIZZER_START_X ahead of the character:
     * tapped at x 290, they land at 1040, 1240 … 1840. When isDown is true a flipped rock hangs
     * from sceneTop, otherwise an upright rock sits on sceneBottom. The count of repeats restarts
     * for the first rock, so a run from an earlier game is not carried over.
     */
    private void initializeRocks() {
        // initialize the rocks
        for (int i = 0; i < 5; i++) {
            boolean isDown = MathUtils.randomBoolean();
            if (i <= 0 || isDown != previousIsDown) {
                sameDirectionCount = 0;
            } else {
                sameDirectionCount++;
            }
            // The fourth rock in a row on one side reaches a count of 3 and is moved to the other
            // side: down, down (1), down (2), down (3) becomes up.
            if (sameDirectionCount >= 3) {
                isDown = !isDown; // switch direction after too many rocks
                                  // on the same side
            }
            rocks.add(new Rock(FIZZER_START_X + fizzerPosition.x + 700 + i * ROCK_DISTANCE,
                    isDown ? sceneTop - rock.getRegionHeight() : sceneBottom, isDown ? rockDown
                            : rock));
            previousIsDown = isDown;
        }
    }

    /**
     * Fixed boxes matching bumps in the ceiling image, measured from x 0 and hanging down from
     * sceneTop by their own heights.
     */
    private void initializeCeilingRectangles() {
        ceilingRectangles.add(new Rectangle(67, sceneTop - 65, 84, 65));
        ceilingRectangles.add(new Rectangle(170, sceneTop - 38, 35, 38));
        ceilingRectangles.add(new Rectangle(372, sceneTop - 55, 63, 55));
        ceilingRectangles.add(new Rectangle(455, sceneTop - 40, 45, 40));
        ceilingRectangles.add(new Rectangle(560, sceneTop - 60, 90, 60));
    }

    /**
     * Advances one frame of simulation; it must run before drawWorld, which reads the positions,
     * offsets and state it sets.
     */
    private void updateWorld() {
        float deltaTime = Gdx.graphics.getDeltaTime();

        // don't let the game get too slow
        if (deltaTime > 0.15f) {
            deltaTime = 0.15f;
        }

        // advance the fizzer's animation
        fizzerStateTime += deltaTime;

        // check input and apply to velocity & state
        if (Gdx.input.justTouched()
                && System.currentTimeMillis() - timestampTouchHandled > 75) {
            timestampTouchHandled = System.currentTimeMillis();
            pos.x = Gdx.input.getX();
            pos.y = Gdx.input.getY();
            // Turns the y-down screen position into world coordinates of the fixed uiCamera, the
            // same space as the button circles.
            uiCamera.unproject(pos);
            if (gameState == GameState.Start) {
                initializeRocks();
                gameState = GameState.Running;
            }
            if (gameState == GameState.Intro
                    || (gameState == GameState.GameOver && !alive)) {
                if (circlePlayButton.contains(pos.x, pos.y)) {
                    // Leaving Intro skips resetWorld because create already reset the world.
                    if (gameState != GameState.Intro) {
                        resetWorld();
                    }
                    gameState = GameState.Start;
                    actionResolver.showAds(false);
                }
                if (Gdx.app.getType() == ApplicationType.Android
                        && circleScoresButton.contains(pos.x, pos.y)) {
                    // Opens the leaderboard when signed in, otherwise starts a sign-in.
                    if (actionResolver.getSignedInGPGS()) {
                        actionResolver.getLeaderboardGPGS();
                    } else {
                        actionResolver.loginGPGS();
                    }
                }
            }
            if (gameState == GameState.Running) {
                // Thrust is the only place x velocity is set, so the character drifts right at 200
                // units per second from its first thrust or bounce until a crash zeroes it.
                fizzerVelocity.set(FIZZER_VELOCITY_X, FIZZER_JUMP_IMPULSE);
                burst.play(0.5f);
            }
        }

        // Gravity is scaled by deltaTime, so the fall is the same at any frame rate.
        fizzerVelocity.mulAdd(gravity, deltaTime);
        // Before a run, any drop below centerY − 20 triggers a fresh thrust, so the character bobs
        // between about centerY − 20 and centerY + 31 while drifting right.
        if ((gameState == GameState.Start || gameState == GameState.Intro)
                && fizzerPosition.y < centerY - 20) {
            // keep the fizzer bouncing before the game starts
            fizzerVelocity.set(FIZZER_VELOCITY_X, FIZZER_JUMP_IMPULSE);
        }
        // Velocity is updated before position, so the position step already uses this frame's
        // gravity.
        fizzerPosition.mulAdd(fizzerVelocity, deltaTime);

        // move the camera, make it follow the fizzer
        camera.position.x = fizzerPosition.x + 350;

        // when the ground crosses the camera, move it by its width
        if (camera.position.x - groundOffsetX > ground.getRegionWidth() + 400) {
            groundOffsetX += ground.getRegionWidth();
        }

        // move the background camera
        bgCamera.position.x = camera.position.x / 2 + gameWidth / 2;
        // and its background sprites
        if (bgCamera.position.x - backgroundOffsetX > background.getRegionWidth()
                + 400) {
            backgroundOffsetX += background.getRegionWidth();
        }

        // Box sizes come from the first animation frame; for a 64×96 frame they would be (x+20, y,
        // 42, 24), (x+24, y+24, 24, 24) and (x+18, y+48, 38, 48).
        rectFizzer1.set(fizzerPosition.x + 20, fizzerPosition.y,
                fizzer.getKeyFrames()[0].getRegionWidth() - 22,
                fizzer.getKeyFrames()[0].getRegionHeight() / 4);
        rectFizzer2.set(fizzerPosition.x + 24, fizzerPosition.y
                + fizzer.getKeyFrames()[0].getRegionHeight() / 4,
                fizzer.getKeyFrames()[0].getRegionWidth() - 40,
                fizzer.getKeyFrames()[0].getRegionHeight() / 4);
        rectFizzer3.set(fizzerPosition.x + fizzer.getKeyFrames()[0].getRegionWidth() / 2 - 14,
                fizzerPosition.y + fizzer.getKeyFrames()[0].getRegionHeight() / 2, 38,
                fizzer.getKeyFrames()[0].getRegionHeight() / 2);

        // collision detection
        if (gameState == GameState.Running) {
            for (Rock r : rocks) {
                // A rock fully past the left edge jumps 1000 ahead, 200 beyond the last rock, so
                // spacing holds: 1040 becomes 2040. Its side is drawn again under the same-side
                // rule and counted is cleared so it can score again.
                if (camera.position.x - r.position.x > 400 + r.image.getRegionWidth()) {
                    boolean isDown = MathUtils.randomBoolean();
                    if (isDown != previousIsDown) {
                        sameDirectionCount = 0;
                    } else {
                        sameDirectionCount++;
                    }
                    if (sameDirectionCount >= 3) {
                        isDown = !isDown; // switch direction after too many
                                          // rocks on the same side
                    }
                    previousIsDown = isDown;
                    r.position.x += 5 * ROCK_DISTANCE;
                    r.position.y = isDown ? sceneTop - rock.getRegionHeight() : sceneBottom;
                    r.image = isDown ? rockDown : rock;
                    r.counted = false;
                }
                // Let's allow a few pixels slack when detecting collisions with
                // rocks, say 10 px. Adjust relevant values if working with
                // different size rocks!
                rectRock1.set(r.position.x + (r.image.getRegionWidth() - 30) / 2 + 20,
                        r.position.y, 20, r.image.getRegionHeight() - 10);
                // Keeps a copy of the box on the rock for drawCollisionGeometry.
                r.boundingRectangle.set(r.position.x + (r.image.getRegionWidth() - 30) / 2 + 20,
                        r.position.y, 20, r.image.getRegionHeight() - 10);
                if (rectFizzer1.overlaps(rectRock1) || rectFizzer2.overlaps(rectRock1)
                        || rectFizzer3.overlaps(rectRock1)) {
                    // Plays the explosion only on the move into GameOver, so several overlapping
                    // boxes in one frame give a single sound.
                    if (gameState != GameState.GameOver) {
                        explode.play();
                    }
                    gameState = GameState.GameOver;
                    // stop the fizzer horizontally
                    fizzerVelocity.x = 0;
                    handleGameOver();
                }

                // A rock scores once its x is behind the character's x; counted stops it scoring
                // again until it is recycled.
                if (r.position.x < fizzerPosition.x && !r.counted) {
                    score++;
                    r.counted = true;
                }
            }

            for (Rectangle ceilingRectangle : ceilingRectangles) {
                if (rectFizzer1.overlaps(ceilingRectangle)
                        || rectFizzer2.overlaps(ceilingRectangle)
                        || rectFizzer3.overlaps(ceilingRectangle)) {
                    if (gameState != GameState.GameOver) {
                        explode.play();
                    }
                    gameState = GameState.GameOver;
                    fizzerVelocity.x = 0;
                    handleGameOver();
                }
            }
            // fizzer hits ground or ceiling?
            if (fizzerPosition.y < sceneBottom + ground.getRegionHeight() - 20
                    || fizzerPosition.y + fizzer.getKeyFrames()[0].getRegionHeight()
                            > sceneTop - CEILING_LEVEL) {
                explode.play();
                gameState = GameState.GameOver;
                fizzerVelocity.x = 0;
                handleGameOver();
            }
        }
        // ceiling rectangles need to keep up with the camera
        for (Rectangle ceilingRectangle : ceilingRectangles) {
            if (camera.position.x - ceilingRectangle.x > 400 + ceilingRectangle.width) {
                ceilingRectangle.x += ceiling.getRegionWidth();
            }
        }
        // the fizzer lands on the ground and is dead
        if (fizzerPosition.y < sceneBottom + 22) {
            fizzerPosition.y = sceneBottom + 22;
            alive = false;
        }

    }

    /**
     * checkHighScore runs first so newHighScore is already set when drawWorld shows the result.
     */
    private void handleGameOver() {
        checkHighScore();
        submitScore();
        actionResolver.showAds(true);
        actionResolver.setTrackerScreenName("de.fenvozo.cavefizzer.GameOver");
    }

    /**
     * Does nothing when not signed in. The thresholds add up, so a score of 60 unlocks the first
     * three achievements.
     */
    private void submitScore() {
        if (actionResolver.getSignedInGPGS()) {
            actionResolver.submitScoreGPGS(score);
            if (score >= 10) {
                actionResolver.unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_1");
            }
            if (score >= 25) {
                actionResolver.unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_2");
            }
            if (score >= 50) {
                actionResolver.unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_3");
            }
            if (score >= 100) {
                actionResolver.unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_4");
            }
            if (score >= 250) {
                actionResolver.unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_5");
            }
        }
    }

    private void checkHighScore() {
        // Strict comparison, so tying the best score neither flags a new one nor writes to
        // storage.
        if (score > highScore) {
            highScore = score;
            newHighScore = true;
            prefs.putInteger("highScore", highScore);
            prefs.flush();
        }
    }

    /**
     * Both moving cameras are updated first so their combined matrices reflect this frame's
     * positions before any drawing.
     */
    private void drawWorld() {
        camera.update();
        bgCamera.update();

        // have the background move in parallax
        batch.setProjectionMatrix(bgCamera.combined);
        batch.begin();
        batch.draw(background, backgroundOffsetX, sceneBottom);
        batch.draw(background, backgroundOffsetX + background.getRegionWidth(), sceneBottom);
        // On screens taller than the scene, a 60-unit strip above sceneTop is filled in the clear
        // colour; the batch is ended around the ShapeRenderer pass and restarted after it.
        if (gameHeight > SCENE_HEIGHT) {
            batch.end();
            shapeRenderer.begin(ShapeType.Filled);
            shapeRenderer.setProjectionMatrix(bgCamera.combined);
            shapeRenderer.setColor(0.5921569f, 0.44313726f, 0.2901961f, 1);
            shapeRenderer.rect(backgroundOffsetX, sceneTop, background.getRegionWidth(), 60);
            shapeRenderer.rect(backgroundOffsetX + background.getRegionWidth(), sceneTop,
                    background.getRegionWidth(), 60);
            shapeRenderer.end();
            batch.begin();
        }
        // switch to the main camera for the foreground
        batch.setProjectionMatrix(camera.combined);

        // draw rocks
        for (Rock rock : rocks) {
            batch.draw(rock.image, rock.position.x, rock.position.y);
        }

        // draw the ground
        batch.draw(ground, groundOffsetX, sceneBottom);
        batch.draw(ground, groundOffsetX + ground.getRegionWidth(), sceneBottom);

        // draw the ceiling
        batch.draw(ceiling, groundOffsetX, sceneTop - ceiling.getRegionHeight());
        batch.draw(ceiling, groundOffsetX + ceiling.getRegionWidth(), sceneTop
                - ceiling.getRegionHeight());

        // Drawn in background coordinates at x = 800 × 1.5 = 1200, it scrolls in from the right
        // once bgCamera passes 800, that is once the main camera passes 800 and the character
        // passes x 450.
        if (gameState == GameState.Intro) {
            batch.setProjectionMatrix(bgCamera.combined);
            textHeight = attributionFont.getBounds(ATTRIBUTION).height;
            attributionFont.setColor(Color.BLACK);
            attributionFont.draw(batch, ATTRIBUTION, gameWidth * 1.5f, textHeight + 4);
            batch.setProjectionMatrix(camera.combined);
        }

        // draw the fizzer
        keyFrame = fizzer.getKeyFrame(fizzerStateTime);
        rotation = 270;
        // The flame shows only while climbing faster than 10 units per second, centred under the
        // character and 30 units below it.
        if (fizzerVelocity.y > 10) {
            batch.draw(fire, fizzerPosition.x + keyFrame.getRegionWidth() / 2f - fire.getRegionWidth()
                    / 2, fizzerPosition.y - 30);
        }
        if (alive) {
            batch.draw(keyFrame, fizzerPosition.x, fizzerPosition.y);
        } else {
            batch.draw(fizzerDead, fizzerPosition.x, fizzerPosition.y);
        }
        batch.end();

        batch.setProjectionMatrix(uiCamera.combined);
        batch.begin();
        // Draw the UI texts and buttons
        if (gameState == GameState.Intro) {
            batch.setProjectionMatrix(scoreCamera.combined);
            textWidth = titleFont.getBounds(CAVE_FIZZER).width;
            textHeight = titleFont.getBounds(CAVE_FIZZER).height;
            textX = gameWidth / 2 - textWidth / 2;
            textY = centerY + textHeight / 2 + 20;
            titleFont.setColor(Color.BLACK);
            titleFont.draw(batch, CAVE_FIZZER, textX + 2, textY - 2);
            titleFont.setColor(Color.BLUE);
            titleFont.draw(batch, CAVE_FIZZER, textX, textY);
            batch.draw(playButton, playButtonX, playButtonY);
            if (Gdx.app.getType() == ApplicationType.Android) {
                batch.draw(scoresButton, scoresButtonX, scoresButtonY);
            }
        }
        if (gameState == GameState.Start) {
            batch.setProjectionMatrix(scoreCamera.combined);
            textWidth = getReadyFont.getBounds(GET_READY).width;
            textHeight = getReadyFont.getBounds(GET_READY).height;
            textX = gameWidth / 2 - textWidth / 2;
            textY = centerY + textHeight / 2 + 20;
            getReadyFont.setColor(0.8352941f, 0.9254902f, 0.96862745f, 1);
            getReadyFont.draw(batch, GET_READY, textX + 2, textY - 2);
            getReadyFont.setColor(1, 0.827451f, 0, 1);
            getReadyFont.draw(batch, GET_READY, textX, textY);
            textWidth = textFont.getBounds(clickToThrust).width;
            textHeight = textFont.getBounds(clickToThrust).height;
            textX = gameWidth / 2 - textWidth / 2;
            // The second line sits 52 units below the first, measured from its baseline.
            textY = textY - 52;
            textFont.setColor(0.8352941f, 0.9254902f, 0.96862745f, 1);
            textFont.draw(batch, clickToThrust, textX + 2, textY - 2);
            textFont.setColor(1, 0.827451f, 0, 1);
            textFont.draw(batch, clickToThrust, textX, textY);
        }
        // Waits for the character to land, so the result and buttons appear only after the fall.
        if (gameState == GameState.GameOver && !alive) {
            batch.setProjectionMatrix(scoreCamera.combined);
            textWidth = gameOverFont.getBounds(GAME_OVER).width;
            textHeight = gameOverFont.getBounds(GAME_OVER).height;
            textX = gameWidth / 2 - textWidth / 2;
            textY = centerY + textHeight / 2 + 60;
            gameOverFont.setColor(Color.BLACK);
            gameOverFont.draw(batch, GAME_OVER, textX + 2, textY - 2);
            gameOverFont.setColor(Color.RED);
            gameOverFont.draw(batch, GAME_OVER, textX, textY);
            // Labels end at gameWidth/2 + 30 and values start at gameWidth/2 + 40, a 10-unit gap:
            // a 120-wide label runs from 310 to 430 and its value starts at 440.
            shiftRight = 30;
            textWidth = scoreFont.getBounds(SCORE).width;
            textX = gameWidth / 2 - textWidth + shiftRight;
            textY = textY - 50;
            scoreFont.setColor(Color.BLACK);
            scoreFont.draw(batch, SCORE, textX + 2, textY - 2);
            scoreFont.setColor(Color.WHITE);
            scoreFont.draw(batch, SCORE, textX, textY);
            scoreFont.setColor(Color.BLACK);
            textX = gameWidth / 2 + 10 + shiftRight;
            scoreFont.setColor(Color.BLACK);
            scoreFont.draw(batch, String.valueOf(score), textX + 2, textY - 2);
            scoreFont.setColor(Color.WHITE);
            scoreFont.draw(batch, String.valueOf(score), textX, textY);
            // A new high score replaces the Best line rather than appearing beside it.
            if (newHighScore) {
                textWidth = scoreFont.getBounds(NEW_HIGH_SCORE).width;
                textX = gameWidth / 2 - textWidth / 2;
                textY = textY - 40;
                scoreFont.setColor(Color.BLACK);
                scoreFont.draw(batch, NEW_HIGH_SCORE, textX + 2, textY - 2);
                scoreFont.setColor(Color.WHITE);
                scoreFont.draw(batch, NEW_HIGH_SCORE, textX, textY);
                scoreFont.setColor(Color.BLACK);
            } else {
                textWidth = scoreFont.getBounds(BEST).width;
                textX = gameWidth / 2 - textWidth + shiftRight;
                textY = textY - 40;
                scoreFont.setColor(Color.BLACK);
                scoreFont.draw(batch, BEST, textX + 2, textY - 2);
                scoreFont.setColor(Color.WHITE);
                scoreFont.draw(batch, BEST, textX, textY);
                scoreFont.setColor(Color.BLACK);
                textX = gameWidth / 2 + 10 + shiftRight;
                scoreFont.setColor(Color.BLACK);
                scoreFont.draw(batch, String.valueOf(highScore), textX + 2, textY - 2);
                scoreFont.setColor(Color.WHITE);
                scoreFont.draw(batch, String.valueOf(highScore), textX, textY);
            }
            batch.draw(playButton, playButtonX, playButtonY);
            if (Gdx.app.getType() == ApplicationType.Android) {
                batch.draw(scoresButton, scoresButtonX, scoresButtonY);
            }
        }
        if (gameState == GameState.Running) {
            batch.setProjectionMatrix(scoreCamera.combined);
            scoreFont.setColor(Color.BLACK);
            // The live score starts at x 400, the screen's centre, with the same 2-unit shadow.
            scoreFont.draw(batch, "" + score, 402, sceneTop - 12);
            scoreFont.setColor(Color.WHITE);
            scoreFont.draw(batch, "" + score, 400, sceneTop - 10);
        }
        batch.end();

    }

    /**
     * Outlines in main-camera coordinates the play-button circle, the ceiling limit across the
     * current view, the ceiling boxes, each rock's stored box and the three character boxes from
     * the last updateWorld.
     */
    private void drawCollisionGeometry() {
        // draw collision rectangles for the fizzer and obstacles
        shapeRenderer.begin(ShapeType.Line);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.setColor(Color.RED);
        shapeRenderer.circle(circlePlayButton.x, circlePlayButton.y, circlePlayButton.radius);
        shapeRenderer.line(camera.position.x - 400, sceneTop - CEILING_LEVEL, camera.position.x
                + 400, sceneTop - CEILING_LEVEL);
        for (Rectangle ceilingRectangle : ceilingRectangles) {
            shapeRenderer.rect(ceilingRectangle.x, ceilingRectangle.y, ceilingRectangle.width,
                    ceilingRectangle.height);
        }
        for (Rock rock : rocks) {
            shapeRenderer.rect(rock.boundingRectangle.x, rock.boundingRectangle.y,
                    rock.boundingRectangle.width, rock.boundingRectangle.height);
        }
        shapeRenderer.rect(rectFizzer1.x, rectFizzer1.y, rectFizzer1.width, rectFizzer1.height);
        shapeRenderer.rect(rectFizzer2.x, rectFizzer2.y, rectFizzer2.width, rectFizzer2.height);
        shapeRenderer.rect(rectFizzer3.x, rectFizzer3.y, rectFizzer3.width, rectFizzer3.height);
        shapeRenderer.end();
    }

    @Override
    public void render() {
        // Same colour as the strip drawn above sceneTop, so the area outside the scene blends with
        // it.
        Gdx.gl.glClearColor(0.5921569f, 0.44313726f, 0.2901961f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        updateWorld();
        drawWorld();
    }

    @Override
    public void resize(int width, int height) {

        super.resize(width, height);
    }

    /**
     * A scrolling obstacle: position is the bottom-left corner used for drawing, image picks the
     * hanging or standing version, counted marks that it has scored, and boundingRectangle keeps
     * its latest collision box.
     */
    static class Rock {
        Vector2 position = new Vector2();
        TextureRegion image;
        boolean counted;
        Rectangle boundingRectangle = new Rectangle();

        public Rock(float x, float y, TextureRegion image) {
            this.position.x = x;
            this.position.y = y;
            this.image = image;
        }
    }

}
