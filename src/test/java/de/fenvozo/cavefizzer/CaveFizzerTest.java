/*
 * Runs the real CaveFizzer headlessly against mocked libGDX services and a mocked ActionResolver,
 * feeding input by stubbing Gdx.input and calling render() one frame at a time. setUp replaces
 * every Gdx global before each test, and start() then builds and creates a fresh game, so each
 * test sees a new game and a new preferences file. Helpers reach into the game's fields to place
 * the fizzer and rocks directly, so crashes and passes happen on a known frame. Assertions check
 * game state, score, sounds and which resolver calls were made.
 */
package de.fenvozo.cavefizzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.stubbing.Answer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.GdxNativesLoader;

import de.fenvozo.cavefizzer.CaveFizzer.GameState;
import de.fenvozo.cavefizzer.CaveFizzer.Rock;

/**
 * Drives the real game without a window, on an 800x480 screen: the scene band runs from y 15 to
 * 465, and the buttons' centres are at y 352 in screen coordinates (y down).
 */
public class CaveFizzerTest {
    /**
     * The buttons sit on one row, with Play centred at x 400 and Scores at x 520, in screen
     * coordinates.
     */
    private static final int BUTTON_Y = 352, PLAY_X = 400, SCORES_X = 520;
    /**
     * The scene band's bottom in scene coordinates: the 480-high screen minus the band's top at
     * 465 leaves 15.
     */
    private static final float SCENE_BOTTOM = 15;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ActionResolver resolver = mock(ActionResolver.class);
    private final Sound sound = mock(Sound.class);
    /**
     * Keeps the shared generator so restoreRandom can put it back after a test swaps
     * MathUtils.random for a rigged one.
     */
    private final Random random = MathUtils.random;
    private File prefsFile;
    private CaveFizzer game;

    @BeforeClass
    public static void loadNatives() {
        GdxNativesLoader.load();
    }

    @Before
    public void setUp() {
        Gdx.files = new HeadlessFiles();
        // Every newSound call returns the same mock, so verify(sound) counts plays of all the
        // game's sounds together.
        Gdx.audio = mock(Audio.class);
        when(Gdx.audio.newSound(any())).thenReturn(sound);
        GL20 gl = mock(GL20.class);
        // Shader and program creation get handle 1, and the answer below reports 1 only for
        // compile and link status queries; every other queried parameter reads 0.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        Answer<Void> status = call -> {
            int name = call.getArgument(1);
            boolean ok = name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS;
            call.<IntBuffer>getArgument(2).put(0, ok ? 1 : 0);
            return null;
        };
        doAnswer(status).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
        doAnswer(status).when(gl).glGetProgramiv(anyInt(), anyInt(), any());
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = mock(Graphics.class);
        when(Gdx.graphics.getWidth()).thenReturn(800);
        when(Gdx.graphics.getHeight()).thenReturn(480);
        when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 60f);
        Gdx.input = mock(Input.class);
        Gdx.app = mock(Application.class);
        when(Gdx.app.getType()).thenReturn(ApplicationType.Desktop);
        // Each getPreferences("CaveFizzer") call builds a new HeadlessPreferences over a file in
        // the temporary folder. Values flushed by the game can then be reread by savedPrefs(), as
        // after a restart.
        prefsFile = new File(folder.getRoot(), "CaveFizzer");
        when(Gdx.app.getPreferences("CaveFizzer")).thenAnswer(call -> savedPrefs());
    }

    @After
    public void restoreRandom() {
        MathUtils.random = random;
    }

    private Preferences savedPrefs() {
        return new HeadlessPreferences(Gdx.files.absolute(prefsFile.getPath()));
    }

    private void start() {
        game = new CaveFizzer(resolver);
        game.create();
    }

    private void tap(int x, int y) throws InterruptedException {
        Thread.sleep(80); // taps less than 75 ms apart are ignored
        // justTouched is true for exactly one render and then reset, so later frames see no touch.
        when(Gdx.input.justTouched()).thenReturn(true);
        when(Gdx.input.getX()).thenReturn(x);
        when(Gdx.input.getY()).thenReturn(y);
        game.render();
        when(Gdx.input.justTouched()).thenReturn(false);
    }

    private void startRun() throws InterruptedException {
        start();
        tap(PLAY_X, BUTTON_Y);
        // Any tap away from the buttons, here at screen y 100, turns Start into a running game.
        tap(PLAY_X, 100);
    }

    /** Puts the fizzer at rest at (x, y) for one frame. */
    private void flyTo(float x, float y) {
        // Zeroing the velocity as well removes any fall or thrust carried in from earlier frames,
        // so the next frame starts from rest at the given point.
        game.fizzerPosition.set(x, y);
        game.fizzerVelocity.setZero();
        game.render();
    }

    private void crashOnTheGround() {
        // Keeps x and drops the fizzer to scene y 45, 30 above the band's bottom, where the tests
        // expect a ground crash.
        flyTo(game.fizzerPosition.x, SCENE_BOTTOM + 30);
    }

    /** Stands the first rock on the ground, dx from the fizzer. */
    private void standFirstRock(float dx) {
        Rock rock = game.rocks.first();
        // Replaces whichever image the random side choice gave the rock with game.rock, so setting
        // it at SCENE_BOTTOM stands it on the ground.
        rock.image = game.rock;
        rock.position.set(game.fizzerPosition.x + dx, SCENE_BOTTOM);
    }

    private boolean newHighScore() throws ReflectiveOperationException {
        // The field is read by reflection because the test cannot access it directly.
        Field field = CaveFizzer.class.getDeclaredField("newHighScore");
        field.setAccessible(true);
        return field.getBoolean(game);
    }

    @Test
    public void startShowsTheIntroWithAds() {
        start();
        assertEquals(GameState.Intro, game.gameState);
        verify(resolver).showAds(true);
        verify(resolver).setTrackerScreenName("de.fenvozo.cavefizzer.Intro");
    }

    @Test
    public void onlyATapOnPlayGetsReadyAndHidesAds() throws InterruptedException {
        start();
        tap(100, 100);
        assertEquals(GameState.Intro, game.gameState);
        verify(resolver, never()).showAds(false);
        tap(PLAY_X, BUTTON_Y);
        assertEquals(GameState.Start, game.gameState);
        verify(resolver).showAds(false);
    }

    @Test
    public void nextTapStartsTheRunWithFiveRocksAndThrusts() throws InterruptedException {
        startRun();
        assertEquals(GameState.Running, game.gameState);
        assertEquals(5, game.rocks.size);
        // thrust, then one frame of gravity
        assertEquals(200, game.fizzerVelocity.x, 0);
        assertEquals(330, game.fizzerVelocity.y, 0);
        verify(sound).play(0.5f);
    }

    @Test
    public void rocksNeverRunFourOnOneSideAtStartOrWhenRecycled() throws InterruptedException {
        // nextBoolean always returns true, so every random side choice comes out the same. The
        // test then checks that the game still never lets four rocks in a row take the rockDown
        // side.
        MathUtils.random = new Random() {
            @Override
            public boolean nextBoolean() {
                return true;
            }
        };
        startRun();
        StringBuilder sides = new StringBuilder();
        // Four rounds of five rocks give a 20-letter string; the 'D's are rocks using
        // game.rockDown. Between rounds the fizzer jumps to mid-screen, 151 past the last rock
        // (peek() is the Array's last element).
        for (int i = 0; i < 4; i++) {
            for (Rock rock : game.rocks) {
                sides.append(rock.image == game.rockDown ? 'D' : 'U');
            }
            // a jump past the last rock sends all five ahead again, in order
            flyTo(game.rocks.peek().position.x + 151, 240);
        }
        assertEquals(GameState.Running, game.gameState);
        assertFalse(sides.toString(), sides.toString().contains("DDDD"));
    }

    @Test
    public void aPassedRockCountsOnce() throws InterruptedException {
        startRun();
        // The rock is placed 80 behind the fizzer, and two frames still score 1, so a rock is
        // counted once and not on every frame after it is passed.
        standFirstRock(-80);
        game.render();
        game.render();
        assertEquals(1, game.score);
        assertEquals(GameState.Running, game.gameState);
    }

    @Test
    public void crashOnTheGroundEndsTheRunAndKeepsTheBest() throws Exception {
        startRun();
        game.score = 3;
        crashOnTheGround();
        assertEquals(GameState.GameOver, game.gameState);
        verify(sound).play();
        // The first showAds(true) comes when the intro is shown, the second at game over.
        verify(resolver, times(2)).showAds(true);
        verify(resolver).setTrackerScreenName("de.fenvozo.cavefizzer.GameOver");
        assertTrue(newHighScore());
        // read again from the file, as after a restart
        assertEquals(3, savedPrefs().getInteger("highScore"));
    }

    @Test
    public void touchingARockABumpOrTheCeilingEndsTheRun() throws InterruptedException {
        startRun();
        // First case: a rock 40 behind the fizzer, with the fizzer lowered to y 150, overlaps it.
        standFirstRock(-40);
        flyTo(game.fizzerPosition.x, 150);
        assertEquals(GameState.GameOver, game.gameState);

        startRun();
        Rectangle bump = game.ceilingRectangles.first();
        // Second case: 50 below the y of the first ceiling bump, at the bump's x.
        flyTo(bump.x, bump.y - 50);
        assertEquals(GameState.GameOver, game.gameState);

        startRun();
        // With the bumps cleared, only the ceiling's top edge can end the third run at y 400.
        game.ceilingRectangles.clear();
        flyTo(game.fizzerPosition.x, 400);
        assertEquals(GameState.GameOver, game.gameState);
        // The crash sound is played with no volume argument, unlike the thrust at 0.5, so this
        // counts only the three crashes.
        verify(sound, times(3)).play();
    }

    @Test
    public void aTieIsNoNewHighScore() throws Exception {
        // The best score of 5 is flushed to the file before the game starts; equalling it does not
        // set newHighScore.
        savedPrefs().putInteger("highScore", 5).flush();
        startRun();
        game.score = 5;
        crashOnTheGround();
        assertFalse(newHighScore());
    }

    @Test
    public void onlyASignedInPlayerSubmitsScoreAndReachedAchievements() throws InterruptedException {
        startRun();
        // The mocked resolver reports signed out by default, so this first crash at score 25 must
        // reach no games-service call.
        game.score = 25;
        crashOnTheGround();
        verify(resolver, never()).submitScoreGPGS(anyInt());
        verify(resolver, never()).unlockAchievementGPGS(anyString());

        when(resolver.getSignedInGPGS()).thenReturn(true);
        startRun();
        game.score = 25;
        crashOnTheGround();
        verify(resolver).submitScoreGPGS(25);
        verify(resolver).unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_1");
        verify(resolver).unlockAchievementGPGS("ACHIEVEMENT_ID_PLACEHOLDER_2");
        // Score 25 unlocks exactly the two achievements above and no others.
        verify(resolver, times(2)).unlockAchievementGPGS(anyString());
    }

    @Test
    public void playReplaysOnlyOnceTheFizzerHasLanded() throws InterruptedException {
        startRun();
        game.score = 2;
        crashOnTheGround();
        // A tap straight after the crash is ignored while the fizzer is still falling.
        tap(PLAY_X, BUTTON_Y);
        assertEquals(GameState.GameOver, game.gameState);
        // Thirty frames of 1/60 s, half a second, let the fizzer land before Play is tapped again.
        for (int i = 0; i < 30; i++) {
            game.render();
        }
        tap(PLAY_X, BUTTON_Y);
        assertEquals(GameState.Start, game.gameState);
        // Replaying clears the score and removes all rocks; the next run starts with a fresh set.
        assertEquals(0, game.score);
        assertEquals(0, game.rocks.size);
    }

    @Test
    public void scoresButtonOnAndroidLogsInOrShowsTheLeaderboard() throws InterruptedException {
        // The Scores button is exercised with the app type set to Android. The first tap, while
        // signed out, only calls loginGPGS. Once signed in, the second tap opens the leaderboard,
        // and the game stays on the intro both times.
        when(Gdx.app.getType()).thenReturn(ApplicationType.Android);
        start();
        tap(SCORES_X, BUTTON_Y);
        verify(resolver).loginGPGS();
        verify(resolver, never()).getLeaderboardGPGS();
        when(resolver.getSignedInGPGS()).thenReturn(true);
        tap(SCORES_X, BUTTON_Y);
        verify(resolver).getLeaderboardGPGS();
        assertEquals(GameState.Intro, game.gameState);
    }
}
