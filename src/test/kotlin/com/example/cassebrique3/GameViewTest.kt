/*
 * Exercises GameView under Robolectric, with ShadowWindowSurfaceView supplying a holder that hands
 * out bitmap canvases, counts posted frames and keeps the last one. Each test launches the app
 * from its launch intent, takes the GameView from the content frame and starts its loop with
 * surfaceCreated; the After hook calls surfaceDestroyed. Private fields and methods are reached by
 * reflection. Tests either watch the live loop through frame counts and drawn text, polling with
 * waitFor, or stop it with playStepped and advance updatePhysics by a fixed dt, placing the ball
 * by hand.
 */
package com.example.cassebrique3

import android.app.Activity
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import com.example.cassebrique3.GameView.Brick
import com.example.cassebrique3.GameView.GameState
import com.example.cassebrique3.GameView.PowerUp
import com.example.cassebrique3.GameView.PowerUpType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

// The app launched as a launcher does; GameView's state is read and set by reflection.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWindowSurfaceView::class], qualifiers = "w411dp-h891dp-xxhdpi")
class GameViewTest {
    private lateinit var activity: Activity
    private lateinit var view: GameView
    /**
     * The cast holds only because the Config installs ShadowWindowSurfaceView, whose getHolder
     * returns a WindowHolder; without it this line throws.
     */
    private val holder get() = view.holder as ShadowWindowSurfaceView.WindowHolder

    @Before fun start() {
        // Resolving the launcher entry through the package manager, instead of naming a class,
        // lets the first test check that the launcher opens MainActivity; the !! fails setup if
        // there is no launch intent.
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.example.cassebrique3")!!
        @Suppress("UNCHECKED_CAST")
        activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // setContentView makes the GameView the only child of the android.R.id.content frame.
        view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
        view.surfaceCreated(holder) // as the system does, after layout
    }

    @After fun leave() = view.surfaceDestroyed(holder)

    /**
     * getDeclaredField sees only members declared on GameView itself, private ones included once
     * isAccessible is set; a wrong name throws NoSuchFieldException.
     */
    private fun field(name: String) = GameView::class.java.getDeclaredField(name).apply { isAccessible = true }
    private operator fun get(name: String): Any? = field(name).get(view)
    /**
     * Writes go straight to the backing field, so no setter or clamp in GameView runs; this is how
     * tests put the game directly into states such as GAME_OVER.
     */
    private operator fun set(name: String, value: Any?) = field(name).set(view, value)
    /**
     * Only for Float fields; Int fields such as score or lives would fail this cast.
     */
    private fun f(name: String) = this[name] as Float
    /**
     * Takes the first declared method with that name, whatever its parameters, so the arguments
     * must match that method's signature.
     */
    private fun call(name: String, vararg args: Any) =
        GameView::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(view, *args)
    /**
     * With the default 0.001 s, a ball at 450 px/s moves 0.45 px per step, so one step reaches a
     * collision set up a pixel away.
     */
    private fun step(dt: Float = 0.001f) = call("updatePhysics", dt)
    /**
     * Read afresh on each use, so after loadLevel the getter returns whatever list the field then
     * holds; mutating it changes the game directly.
     */
    @Suppress("UNCHECKED_CAST") private val bricks get() = this["bricks"] as MutableList<Brick>
    @Suppress("UNCHECKED_CAST") private val powerUps get() = this["powerUps"] as MutableList<PowerUp>
    private val state get() = this["state"] as GameState

    /**
     * MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; y defaults to
     * 1500, well below the pause corner.
     */
    private fun touch(action: Int, x: Float, y: Float = 1500f) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    private fun tap(x: Float = 600f, y: Float = 1500f) = touch(MotionEvent.ACTION_DOWN, x, y)
    private fun drag(x: Float) = touch(MotionEvent.ACTION_MOVE, x)
    /**
     * Polls every 5 ms for up to 5 s (5_000_000_000 ns) and fails with the given label at the
     * deadline; used wherever the loop thread must catch up.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!check()) { assertTrue("timed out: $what", System.nanoTime() < end); Thread.sleep(5) }
    }
    /**
     * Lists, in drawing order, the texts drawn into the last posted canvas through its
     * ShadowCanvas; empty until a frame is posted. Each lockCanvas makes a new Canvas, so the list
     * covers one frame.
     */
    private fun frameTexts() = holder.lastFrame?.let { Shadow.extract<ShadowCanvas>(it) }
        ?.let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }.orEmpty()
    private fun waitForText(text: String) = waitFor(text) { text in frameTexts() }
    /**
     * Snapshots ballY and waits for it to change, which shows the running loop is moving the ball.
     */
    private fun waitForBallToMove() { val y = f("ballY"); waitFor("ball moves") { f("ballY") != y } }

    // Stops the loop, so that the test steps the game's own physics with a fixed dt.
    private fun playStepped() { view.surfaceDestroyed(holder); this["state"] = GameState.PLAYING }
    /**
     * y grows downward, so a negative vy moves the ball up.
     */
    private fun place(x: Float, y: Float, vx: Float = 0f, vy: Float = 0f) {
        this["ballX"] = x; this["ballY"] = y; this["ballSpeedX"] = vx; this["ballSpeedY"] = vy
    }
    /**
     * Starts the ball 14 px under the brick's bottom moving up at 450 px/s and takes one step; the
     * asserts show the ball kept 15 px from what it touches, so it already overlaps the brick. dx
     * shifts it sideways from the brick's centre.
     */
    private fun hitFromBelow(b: Brick, dx: Float = 0f) { place(b.rect.centerX() + dx, b.rect.bottom + 14f, 0f, -450f); step() }

    @Test fun start_launcherOpensFullScreenGame_levelOneLaidOut_loopDraws() {
        assertEquals(MainActivity::class.java, activity.javaClass)
        assertNull(activity.actionBar)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // 18 bricks in 6 distinct columns means three rows at level 1, the first at y = 180.
        assertEquals(18, bricks.size)
        assertEquals(6, bricks.map { it.rect.left }.distinct().size)
        assertEquals(180f, bricks.minOf { it.rect.top })
        assertTrue(bricks.all { it.color in (this["softPalette"] as List<*>) })
        // Paddle 400 px above the bottom edge and 220 px wide; the ball starts over its centre,
        // paddleX + 110.
        assertEquals(listOf(view.height - 400f, 220f, f("paddleX") + 110f), listOf(f("paddleY"), f("paddleWidth"), f("ballX")))
        assertEquals(GameState.READY, state)
        listOf("SCORE: 0", "NIVEAU 1", "3 VIES", "TOUCHE POUR LANCER").forEach { waitForText(it) }
        val frames = holder.framesPosted
        // More than ten further posts show the loop keeps drawing rather than stopping after one
        // frame.
        waitFor("frames") { holder.framesPosted > frames + 10 }
    }

    @Test fun drag_putsPaddleUnderFinger_keptOnScreen_ballRidesInReady() {
        drag(600f)
        // The paddle is centred under the finger: 600 − 220 / 2 = 490.
        assertEquals(490f, f("paddleX"))
        waitFor("ball on the paddle") { f("ballX") == 600f }
        drag(10f)
        // x = 10 would give −100, clamped to 0; at the right edge the clamp is width − 220.
        assertEquals(0f, f("paddleX"))
        drag(view.width - 10f)
        assertEquals(view.width - 220f, f("paddleX"))
        tap(); drag(300f)
        // Dragging still steers in PLAYING after the launching tap, 300 − 110 = 190; in PAUSED the
        // drag is ignored.
        assertEquals(190f, f("paddleX"))
        this["state"] = GameState.PAUSED; drag(600f)
        assertEquals(190f, f("paddleX"))
    }

    @Test fun tap_inReady_launchesBallUpAt450_leftOrRight() {
        // If the sign were a fair coin, forty resets would miss one side with chance 2 × 0.5^40,
        // so seeing both signs is near certain.
        assertEquals(setOf(-450f, 450f), (1..40).map { call("resetBall"); f("ballSpeedX") }.toSet())
        tap()
        assertEquals(GameState.PLAYING, state)
        assertEquals(listOf(450f, -450f), listOf(abs(f("ballSpeedX")), f("ballSpeedY")))
        waitForBallToMove()
    }

    @Test fun ballPhysics_wallsCeilingCurvedPaddleAndSpeedRamp() {
        playStepped()
        // At x = 10 moving left, the ball is put back to x = 15 and vx flips to +450; the right
        // wall and the ceiling mirror this.
        place(10f, 1000f, -450f, -450f); step()
        assertEquals(listOf(15f, 450f), listOf(f("ballX"), f("ballSpeedX")))
        place(view.width - 10f, 1000f, 450f, -450f); step()
        assertEquals(listOf(view.width - 15f, -450f), listOf(f("ballX"), f("ballSpeedX")))
        place(600f, 10f, 450f, -450f); step()
        assertEquals(listOf(15f, 450f), listOf(f("ballY"), f("ballSpeedY")))

        // Paddle centre at x=610: straight up there, tilted at the edge, always at the base speed.
        this["paddleX"] = 500f; this["baseSpeed"] = 600f
        val top = f("paddleY")
        // Ball centre over the paddle centre, 500 + 110 = 610, falling: it leaves straight up at
        // −baseSpeed and sits 15 px above the paddle's top.
        place(610f, top - 10f, 0f, 450f); step()
        assertEquals(0f, f("ballSpeedX"), 0.01f); assertEquals(-f("baseSpeed"), f("ballSpeedY"), 0.01f)
        assertEquals(top - 15f, f("ballY"))
        place(720f, top - 10f, 0f, 450f); step()
        // The normal points from a centre a paddleWidth below the paddle to the ball, moved 0.45 px down.
        assertEquals(2 * atan2(110f, 40f + 220f + 9.55f), atan2(f("ballSpeedX"), -f("ballSpeedY")), 0.01f)
        // The bounce keeps the speed at baseSpeed, 600, whatever the angle.
        assertEquals(f("baseSpeed"), hypot(f("ballSpeedX"), f("ballSpeedY")), 0.1f)
        place(720f, top - 10f, 450f, 10f); step()
        // Even arriving almost sideways, (450, 10), at the same point, the ball leaves with vy
        // exactly −baseSpeed.
        assertEquals(-f("baseSpeed"), f("ballSpeedY"))

        place(600f, 1000f); this["baseSpeed"] = 450f
        // One second of play with the ball mid-screen raises baseSpeed by 15: 450 to 465.
        step(1f)
        assertEquals(465f, f("baseSpeed"))
        this["baseSpeed"] = 799f
        // From 799 the first second gives 814 and the second adds nothing, so the ramp only runs
        // below a limit above 799 and at most 814.
        step(1f); step(1f)
        assertEquals(814f, f("baseSpeed"))
    }

    @Test fun normalBall_bouncesOffFirstBrickHit_destroysItAndScores() {
        playStepped()
        val hit = bricks[17]
        // The offset puts the ball's centre on bricks[17]'s left edge; only that one brick is
        // destroyed.
        hitFromBelow(bricks[16], hit.rect.left - bricks[16].rect.centerX())
        assertEquals(17, bricks.size)
        assertFalse(hit in bricks)
        // bricks[17] is in the third row, so at level 1 it is worth 1 × 5 + 5 + 2 × 5 = 20.
        assertEquals(1 * 5 + 5 + 2 * 5, this["score"])
        assertEquals(listOf(450f, hit.rect.bottom + 15f), listOf(f("ballSpeedY"), f("ballY")))
    }

    @Test fun brickPoints_byLevelAndRow_armoredFromLevel5_threeHitsTriplePoints() {
        playStepped()
        fun pointsOk(level: Int) = bricks.all {
            // Row index is (top − 180) / 45; e.g. level 5, row 2, health 3 gives (25 + 5 + 10) × 3
            // = 120.
            it.health in setOf(1, 3) && it.points == (level * 5 + 5 + ((it.rect.top - 180f) / 45f).toInt() * 5) * it.health
        }
        this["level"] = 4; call("loadLevel")
        assertTrue(pointsOk(4) && bricks.all { it.health == 1 })
        this["level"] = 5
        // Armoured bricks are random at level 5, so the level is reloaded up to 20 times until one
        // appears.
        repeat(20) { if (bricks.none { it.health == 3 }) call("loadLevel") }
        assertTrue(pointsOk(5))
        val armored = bricks.first { it.health == 3 }
        bricks.retainAll { it === armored }
        hitFromBelow(armored); hitFromBelow(armored)
        // Two hits take health from 3 to 1 and score nothing; the third removes the brick and adds
        // its full, already tripled points.
        assertEquals(listOf(1, 0), listOf(armored.health, this["score"]))
        hitFromBelow(armored)
        assertTrue(bricks.isEmpty()); assertEquals(armored.points, this["score"])
    }

    @Test fun fireball_passesThroughAndDamagesEveryBrickItOverlaps_for5s() {
        playStepped()
        call("applyPowerUp", PowerUpType.FIREBALL)
        // Half the brick's width from its centre puts the ball on the edge shared with its
        // neighbour; the fireball removes both, 18 to 16, and keeps going up at −450.
        hitFromBelow(bricks[16], bricks[16].rect.width() / 2)
        assertEquals(16, bricks.size)
        assertEquals(-450f, f("ballSpeedY"))
        place(600f, 1000f); step(4.9f)
        // After 4.9 s the effect is still on; 0.2 s more crosses 5 s and ends it.
        assertTrue(this["isFireball"] as Boolean)
        step(0.2f)
        assertFalse(this["isFireball"] as Boolean)
    }

    @Test fun bonus_dropsOneTimeInFive_fallsAt300_caughtApplies_missedVanishes() {
        playStepped()
        var drops = 0
        repeat(1000) {
            // Each trial gets a fresh single one-hit brick and no bonuses, so powerUps.size after
            // the hit counts that trial's drop.
            bricks.clear(); bricks.add(Brick(RectF(500f, 500f, 600f, 545f), 0, 10, 1)); powerUps.clear()
            hitFromBelow(bricks[0]); drops += powerUps.size
        }
        // At one in five, 1000 trials average 200 drops with a standard deviation of about 12.6;
        // 140..260 is nearly five deviations either way.
        assertTrue("$drops drops", drops in 140..260)
        // The paddle at x = 0 is clear of the bonus falling at x 500 to 660.
        powerUps.clear(); this["paddleX"] = 0f
        place(600f, 1000f)
        val missed = PowerUp(RectF(500f, 100f, 660f, 170f), PowerUpType.LIFE_UP)
        powerUps.add(missed); step(1f)
        // Falls 300 px in 1 s: top 100 to 400.
        assertEquals(400f, missed.rect.top)
        missed.rect.offsetTo(500f, view.height - 10f); step(0.1f)
        // Pushed past the bottom, it is dropped without effect and lives stay at 3.
        assertTrue(powerUps.isEmpty()); assertEquals(3, this["lives"])
        val top = f("paddleY")
        // Inside the paddle's span 0 to 220 and 20 px above its top, the bonus reaches it within
        // 30 px of fall and is caught, adding a life.
        powerUps.add(PowerUp(RectF(30f, top - 90f, 190f, top - 20f), PowerUpType.LIFE_UP)); step(0.1f)
        assertTrue(powerUps.isEmpty()); assertEquals(4, this["lives"])
    }

    @Test fun eachBonus_appliesWithinItsBound() {
        playStepped()
        val w = view.width.toFloat()
        // Each row is type, field, value before, expected after; the second of each pair meets the
        // bound: speed 1200 max and 300 min, width up to view width − 40 and down to 100, lives
        // capped at 5.
        for ((type, name, before, after) in listOf(
            listOf(PowerUpType.SPEED_UP, "baseSpeed", 500f, 600f), listOf(PowerUpType.SPEED_UP, "baseSpeed", 1100f, 1200f),
            listOf(PowerUpType.SPEED_DOWN, "baseSpeed", 500f, 400f), listOf(PowerUpType.SPEED_DOWN, "baseSpeed", 350f, 300f),
            listOf(PowerUpType.PADDLE_GROW, "paddleWidth", 220f, 300f), listOf(PowerUpType.PADDLE_GROW, "paddleWidth", w - 60f, w - 40f),
            listOf(PowerUpType.PADDLE_SHRINK, "paddleWidth", 220f, 160f), listOf(PowerUpType.PADDLE_SHRINK, "paddleWidth", 130f, 100f),
            listOf(PowerUpType.LIFE_UP, "lives", 5, 5), listOf(PowerUpType.LIFE_DOWN, "lives", 2, 1),
        )) {
            this[name as String] = before; call("applyPowerUp", type!!)
            assertEquals("$type", after, this[name])
        }
        assertEquals(GameState.PLAYING, state)
        this["lives"] = 1; call("applyPowerUp", PowerUpType.LIFE_DOWN)
        assertEquals(GameState.GAME_OVER, state)
    }

    @Test fun ballBelowBottom_costsLife_lastLifeGameOver_tapRestarts() {
        playStepped()
        this["paddleWidth"] = 300f; this["paddleX"] = 0f
        // Ball below the bottom edge: one life lost, back to READY, paddle reset to 220 px and
        // centred.
        place(600f, view.height + 20f, 0f, 450f); step()
        assertEquals(listOf(2, GameState.READY), listOf(this["lives"], state))
        assertEquals(listOf(220f, view.width / 2f - 110f), listOf(f("paddleWidth"), f("paddleX")))
        this["lives"] = 1; this["state"] = GameState.PLAYING
        place(600f, view.height + 20f, 0f, 450f); step()
        assertEquals(GameState.GAME_OVER, state)
        this["score"] = 500; this["level"] = 3; this["baseSpeed"] = 700f
        // Restarts the loop that playStepped stopped, so the game-over screen gets drawn.
        view.surfaceCreated(holder)
        waitForText("GAME OVER")
        tap()
        // A tap on game over resets level, score, lives, speed and bricks and waits in READY; the
        // next tap launches.
        assertEquals(listOf(1, 0, 3, 450f, 18, GameState.READY), listOf("level", "score", "lives", "baseSpeed").map { this[it] } + bricks.size + state)
        tap()
        waitForBallToMove()
    }

    @Test fun restartsAndNextLevels_withLoopRunning_neverKillTheLoop() {
        val loop = this["gameThread"] as Thread
        // 300 taps on the test thread race the running loop; the loop must stay alive and keep
        // posting.
        repeat(150) {
            this["state"] = GameState.GAME_OVER; tap()
            this["state"] = GameState.LEVEL_CLEARED; tap()
        }
        assertTrue(loop.isAlive)
        val frames = holder.framesPosted
        waitFor("frames") { holder.framesPosted > frames }
    }

    @Test fun pause_onlyFromTopRightCorner_freezesPlay_anyTapResumes() {
        tap()
        // Of these three taps, only the top-right one pauses.
        for ((x, y) in listOf(100f to 100f, view.width - 100f to 300f)) { tap(x, y); assertEquals(GameState.PLAYING, state) }
        tap(view.width - 100f, 100f)
        assertEquals(GameState.PAUSED, state)
        waitForText("PAUSE")
        val y = f("ballY"); val frames = holder.framesPosted
        waitFor("frames") { holder.framesPosted > frames + 20 }
        // Twenty frames later the ball has not moved, so pause stops physics but not drawing.
        assertEquals(y, f("ballY"))
        tap()
        assertEquals(GameState.PLAYING, state)
        waitForBallToMove()
    }

    @Test fun lastBrickGone_levelCleared_tapLaysOutNextLevel_layoutCaps() {
        playStepped()
        val last = bricks.last()
        bricks.retainAll { it === last }
        powerUps.add(PowerUp(RectF(0f, 500f, 160f, 570f), PowerUpType.LIFE_UP))
        hitFromBelow(last)
        assertEquals(GameState.LEVEL_CLEARED, state)
        val speed = f("baseSpeed")
        view.surfaceCreated(holder)
        waitForText("NIVEAU 1 TERMINÉ")
        tap()
        // Next level: 24 bricks, bonuses cleared, ball speed carried over.
        assertEquals(listOf(2, 24, 0, speed, GameState.READY), listOf(this["level"], bricks.size, powerUps.size, f("baseSpeed"), state))
        tap()
        waitForBallToMove()

        view.surfaceDestroyed(holder)
        // Distinct left and top edges count columns and rows: rows reach 16 by level 14 and stay
        // there, while columns reach 20 by level 31.
        for ((level, cols, rows) in listOf(Triple(5, 8, 7), Triple(14, 12, 16), Triple(31, 20, 16))) {
            this["level"] = level; call("loadLevel")
            assertEquals(listOf(cols, rows), listOf(bricks.map { it.rect.left }.distinct().size, bricks.map { it.rect.top }.distinct().size))
        }
    }

    @Test fun surfaceDestroyed_joinsLoop_createdAgain_gameGoesOn() {
        tap(); this["score"] = 70
        val loop = this["gameThread"] as Thread
        view.surfaceDestroyed(holder)
        // The loop thread has ended by the time surfaceDestroyed returns.
        assertFalse(loop.isAlive)
        view.surfaceCreated(holder)
        // A new thread starts, and state, score, level and bricks carry over.
        assertTrue(this["gameThread"] !== loop)
        assertEquals(listOf(GameState.PLAYING, 70, 1, 18), listOf(state, this["score"], this["level"], bricks.size))
        waitForBallToMove()
    }
}
