/*
 * A brick-breaking game drawn on a SurfaceView. When the surface appears, a background thread
 * starts a loop that measures elapsed time, advances the ball, bricks and falling bonuses only
 * while the state is PLAYING, and redraws on every pass. Touch events arrive on the UI thread,
 * move the paddle and advance the state machine through launch, pause, next level and restart,
 * while the loop reads the same fields. loadLevel builds a brick grid sized by level and ends in
 * resetBall, and fullReset chains both for a new game.
 */
package com.example.cassebrique3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

class GameView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    // --- PALETTE DE COULEURS VARIÉE (PASTEL) ---
    private val softPalette = listOf(
        Color.parseColor("#FFB7B2"), // Pastel Red
        Color.parseColor("#FFDAC1"), // Pastel Orange
        Color.parseColor("#E2F0CB"), // Pastel Green
        Color.parseColor("#B5EAD7"), // Pastel Mint
        Color.parseColor("#C7CEEA"), // Pastel Periwinkle
        Color.parseColor("#F3D1F4"), // Pastel Pink
        Color.parseColor("#AFCBFF"), // Pastel Sky
        Color.parseColor("#BFFCC6"), // Pastel Lime
        Color.parseColor("#FFF5BA"), // Pastel Lemon
        Color.parseColor("#FFCCF9"), // Pastel Magenta
        Color.parseColor("#D5AAFF"), // Pastel Lavender
        Color.parseColor("#85E3FF"), // Pastel Cyan
        Color.parseColor("#97EDC1"), // Pastel Aquamarine
        Color.parseColor("#FFB3BA"), // Pastel Light Red
        Color.parseColor("#FFFFD1")  // Pastel Cream
    )

    // --- LOGIQUE DE GÉNÉRATION ---
    private val paddleHeight = 40f
    /**
     * Row count for level 1. loadLevel adds one row per level above 1, capped at 16, so level 4
     * gets 6 rows.
     */
    private var baseRows = 3                   // Démarre à 3 lignes

    private var gameThread: Thread? = null
    /**
     * Volatile because surfaceDestroyed clears it on the UI thread while run polls it on the game
     * thread. The loop exits at its next check.
     */
    @Volatile private var isRunning = false
    private val paint = Paint()

    enum class GameState { INIT, READY, PLAYING, PAUSED, GAME_OVER, LEVEL_CLEARED }
    /**
     * Written by touch handling on the UI thread and by physics on the game thread, and read every
     * frame. Volatile makes each write visible to the other thread.
     */
    @Volatile private var state = GameState.INIT
    private var score = 0; private var lives = 3;
    private val maxLives = 5
    private var level = 1
    /**
     * run increments this every 0.1 s, and its parity drives the blinking text and the blinking
     * harmful bonuses, so one on-off cycle lasts 0.2 s.
     */
    private var flashFrameCount = 0

    // --- VITESSE & PROGRESSION ---
    private var baseSpeed = 450f
    /**
     * The ramp in updatePhysics stops at this value, but applyPowerUp can still move baseSpeed
     * between 300 and 1200.
     */
    private val targetBaseSpeed = 800f    // The Ramp Goal
    /**
     * Going from 450 to 800 at 15 px/s² takes about 23 s of PLAYING time. Only fullReset restores
     * 450, so the ramp carries over across lost lives and levels.
     */
    private val speedIncrement = 15f      // Pixels per seconde * seconde (Gain fixe)

    // --- OBJETS ---
    private var ballX = 0f; private var ballY = 0f; private var ballRadius = 15f;
    /**
     * Velocity in px/s. resetBall overwrites it with baseSpeed on both axes, with a random
     * horizontal sign.
     */
    private var ballSpeedX = baseSpeed; private var ballSpeedY = -baseSpeed
    /**
     * Seconds of fireball left, counted down by updatePhysics.
     */
    private var isFireball = false; private var fireballTimer = 0f

    /**
     * paddleY is set once in surfaceCreated to 400 px above the bottom. resetBall restores the
     * width to 220, so width bonuses last only until the next lost life or level.
     */
    private var paddleX = 0f; private var paddleY = 0f; private var paddleWidth = 220f

    /**
     * Reused every frame. ballRect must be re-set whenever the ball centre moves, because the
     * collision tests read it. domeRect is twice the paddle height so that its upper half-ellipse
     * fills the paddle rectangle.
     */
    private val ballRect = RectF(); private val paddleRect = RectF(); private val domeRect = RectF()
    // A tap refills these lists on the UI thread while the loop draws them on its own thread.
    private val bricks = CopyOnWriteArrayList<Brick>()
    private val powerUps = CopyOnWriteArrayList<PowerUp>()

    /**
     * isDanger marks the harmful bonuses, which drawElements draws blinking red and yellow.
     * FIREBALL's colour is also the ball colour while the fireball is active.
     */
    enum class PowerUpType(val color: Int, val label: String, val isDanger: Boolean) {
        SPEED_UP(Color.parseColor("#AEC6CF"), "VITESSE+", true),
        SPEED_DOWN(Color.parseColor("#77DD77"), "VITESSE-", false),
        PADDLE_GROW(Color.parseColor("#FDFD96"), "LARGEUR+", false),
        PADDLE_SHRINK(Color.parseColor("#FF6961"), "LARGEUR-", true),
        LIFE_UP(Color.parseColor("#CB99C9"), "VIE+", false),
        LIFE_DOWN(Color.parseColor("#CFCFC4"), "VIE-", true),
        FIREBALL(Color.parseColor("#FFB347"), "FEU !", false)
    }

    /**
     * points are awarded only when health reaches 0. drawElements shows any brick above 1 health
     * as dark grey.
     */
    data class Brick(val rect: RectF, var color: Int, val points: Int, var health: Int)
    /**
     * rect is moved in place by offset as the bonus falls.
     */
    data class PowerUp(var rect: RectF, val type: PowerUpType)

    /**
     * Registering the callback makes the surface lifecycle start and stop the game thread.
     */
    init { holder.addCallback(this) }

    /**
     * Sets up level 1 only on the first creation with a laid-out view. On later recreations the
     * state is no longer INIT, so play resumes where it was. A new thread is started each time.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (state == GameState.INIT && width > 0) {
            paddleY = height - 400f
            fullReset()
            state = GameState.READY
        }
        isRunning = true; gameThread = Thread(this).apply { start() }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    /**
     * Blocks until the game thread ends, so that no lockCanvas call runs against a destroyed
     * surface. The join is retried if interrupted.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isRunning = false
        var retry = true
        while (retry) {
            try { gameThread?.join(); retry = false } catch (e: InterruptedException) { e.printStackTrace() }
        }
    }

    /**
     * deltaTime is in seconds, and physics scales every move by it. There is no frame cap, so the
     * pace depends on how fast lockCanvas returns.
     */
    override fun run() {
        var lastTime = System.nanoTime()
        var flashTimer = 0f
        while (isRunning) {
            val now = System.nanoTime(); val deltaTime = (now - lastTime) / 1_000_000_000f; lastTime = now
            flashTimer += deltaTime; if (flashTimer >= 0.1f) { flashFrameCount++; flashTimer = 0f }
            // In READY the ball sits on top of the paddle centre and follows the paddle as it is
            // dragged.
            if (state == GameState.PLAYING) updatePhysics(deltaTime)
            else if (state == GameState.READY) { ballX = paddleX + paddleWidth / 2; ballY = paddleY - ballRadius }
            drawGame()
        }
    }

    /**
     * Returns without drawing if the surface is invalid or cannot be locked. The unlock sits in
     * finally, so the canvas is posted even if drawing throws. INIT draws only the background.
     */
    private fun drawGame() {
        if (!holder.surface.isValid) return
        val canvas: Canvas = holder.lockCanvas() ?: return
        try {
            canvas.drawColor(Color.parseColor("#121212"))

            when(state) {
                GameState.READY -> {
                    drawElements(canvas);
                    if (flashFrameCount % 2 == 0) drawTextCentered(canvas, "TOUCHE POUR LANCER", Color.WHITE, 50f, -50f)
                }
                GameState.PLAYING -> drawElements(canvas)
                GameState.PAUSED -> { drawElements(canvas); drawTextCentered(canvas, "PAUSE", Color.LTGRAY, 120f, -50f) }
                GameState.LEVEL_CLEARED -> { drawElements(canvas); drawTextCentered(canvas, "NIVEAU $level TERMINÉ", Color.parseColor("#B5EAD7"), 80f, -50f) }
                GameState.GAME_OVER -> { drawElements(canvas); drawTextCentered(canvas, "GAME OVER", Color.parseColor("#FFB7B2"), 120f, -50f) }
                else -> {}
            }
        } finally { holder.unlockCanvasAndPost(canvas) }
    }

    /**
     * The Paint is shared, so each section sets the colour, style and text size it needs rather
     * than relying on earlier state.
     */
    private fun drawElements(canvas: Canvas) {
        paint.color = Color.WHITE
        paint.textSize = 45f
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText("SCORE: $score", 40f, 100f, paint)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("NIVEAU $level", width/2f, 100f, paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText("$lives VIES", width - 120f, 100f, paint)
        paint.textAlign = Paint.Align.LEFT

        // DESSIN DES BRIQUES
        bricks.forEach {
            // Armored bricks show dark grey while above 1 health, then their stored grey.
            paint.color = if (it.health > 1) Color.parseColor("#4A4A4A") else it.color
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(it.rect, 12f, 12f, paint)
        }

        // DESSIN DES BONUS
        for (p in powerUps) {
            // Harmful bonuses switch to red fill, yellow outline and white text on even flash
            // counts.
            val isFlash = p.type.isDanger && flashFrameCount % 2 == 0
            paint.style = Paint.Style.FILL
            paint.color = if(isFlash) Color.RED else p.type.color
            canvas.drawRoundRect(p.rect, 20f, 20f, paint)

            paint.style = Paint.Style.STROKE
            paint.color = if(isFlash) Color.YELLOW else Color.WHITE
            paint.strokeWidth = 5f
            canvas.drawRoundRect(p.rect, 20f, 20f, paint)

            paint.style = Paint.Style.FILL
            paint.color = if(isFlash) Color.WHITE else Color.BLACK
            paint.textSize = 30f
            paint.isFakeBoldText = true
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(p.type.label, p.rect.centerX(), p.rect.centerY() + 10f, paint)
        }
        // Cleared here because drawTextCentered uses the same Paint later in the frame.
        paint.isFakeBoldText = false

        // DESSIN DU PADDLE
        paint.color = Color.parseColor("#EEEEEE")
        // Collisions use this 40 px rectangle, and the arc drawn over it covers the same area.
        paddleRect.set(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight)
        domeRect.set(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight * 2)
        // Starting at 180° and sweeping 180° draws only the top half of the ellipse, with
        // useCenter false.
        canvas.drawArc(domeRect, 180f, 180f, false, paint)

        // DESSIN DE LA BALLE
        paint.color = if(isFireball) PowerUpType.FIREBALL.color else Color.WHITE
        canvas.drawCircle(ballX, ballY, ballRadius, paint)
    }

    /**
     * The order matters: speed ramp, fireball timer, movement, walls, floor, paddle, bricks,
     * bonuses, then the level-clear check. A floor loss returns early and skips all later
     * collisions that frame.
     */
    private fun updatePhysics(dt: Float) {
        // --- PROGRESSION DE VITESSE RAMP ---
        // Si on n'a pas atteint la vitesse cible, on ajoute un gain fixe en pixels/s*s.
        if (baseSpeed < targetBaseSpeed) {
            // At dt 0.016 this adds 0.24 px/s. It changes only baseSpeed; the ball's actual
            // velocity takes it up at the next paddle bounce.
            baseSpeed += (speedIncrement * dt)
        }

        // When the timer reaches zero, bricks go back to deflecting the ball.
        if (isFireball) { fireballTimer -= dt; if (fireballTimer <= 0f) isFireball = false }

        // La vitesse actuelle est basée sur le Ramp.
        // On conserve la direction, mais on s'assure que la vitesse est contrainte par baseSpeed lors des rebonds Paddle.

        ballX += ballSpeedX * dt
        ballY += ballSpeedY * dt
        ballRect.set(ballX - ballRadius, ballY - ballRadius, ballX + ballRadius, ballY + ballRadius)

        // Murs
        if (ballX - ballRadius < 0) { ballX = ballRadius; ballSpeedX *= -1 }
        else if (ballX + ballRadius > width) { ballX = width - ballRadius; ballSpeedX *= -1 }

        // Plafond
        if (ballY - ballRadius < 0) { ballY = ballRadius; ballSpeedY *= -1 }

        // PERTE DE VIE
        if (ballY + ballRadius > height) {
            lives--;
            // resetBall puts the state back to READY, so the player relaunches with a tap.
            if (lives <= 0) state = GameState.GAME_OVER else resetBall()
            return
        }

        // REBOND PADDLE/BALL
        paddleRect.set(paddleX, paddleY, paddleX + paddleWidth, paddleY + paddleHeight)
        // The paddle is treated as an arc whose centre lies far below it, and the ball is
        // reflected off that arc's normal.
        if (RectF.intersects(ballRect, paddleRect)) {

            // --- LOGIQUE DE RÉFLEXION SOUPLE ---
            // On simule le Paddle comme une surface courbe.

            val dampedSurfaceCenterX = paddleX + paddleWidth / 2f
            // The centre sits one paddle width below the bottom edge. Example: paddle x 0 to 220,
            // y 1000 to 1040 gives centre (110, 1260). A ball at (220, 985) gets a normal of
            // (0.371, -0.928), about 22° from vertical.
            val dampedSurfaceCenterY = paddleRect.bottom + paddleWidth // Centre placé sous le paddle pour adoucir la courbe

            // Calculer le vecteur normal (direction de la "simulation de courbe")
            var normX = ballX - dampedSurfaceCenterX
            var normY = ballY - dampedSurfaceCenterY

            // length is zero only if the ball centre lies on that point, far below the paddle.
            val length = sqrt(normX * normX + normY * normY)
            normX /= length
            normY /= length

            // Formule de réflexion : V' = V - 2*(V·N)*N
            val dot = ballSpeedX * normX + ballSpeedY * normY

            // With incoming (0, 450) and the normal above, dot is -417.6, giving (309.9, -325.1):
            // the same length, deflected toward the edge that was hit.
            ballSpeedX -= 2 * dot * normX
            ballSpeedY -= 2 * dot * normY

            // On normalise à la vitesse actuelle (baseSpeed)
            val reflectedLength = sqrt(ballSpeedX*ballSpeedX + ballSpeedY*ballSpeedY)
            // Rescaling to baseSpeed is where the ramp and speed bonuses reach the ball. After
            // this, a vertical component above -100 (too flat, or downward) is replaced by
            // -baseSpeed, keeping X.
            ballSpeedX = ballSpeedX / reflectedLength * baseSpeed
            ballSpeedY = ballSpeedY / reflectedLength * baseSpeed

            // On s'assure d'un angle minimal pour ne pas avoir un mouvement purement horizontal
            if (ballSpeedY > -100f) ballSpeedY = -baseSpeed // Si la vitesse Y est trop faible, forcer la sortie vers le haut

            // Correction position
            ballY = paddleRect.top - ballRadius
            // Re-synced so the brick checks below use the corrected position.
            ballRect.set(ballX - ballRadius, ballY - ballRadius, ballX + ballRadius, ballY + ballRadius)
        }

        // COLLISIONS BRIQUES (parcours de la dernière à la première)
        for (i in bricks.indices.reversed()) {
            // The loop walks backwards, so removeAt(i) does not shift the indices still to be
            // visited.
            val b = bricks[i]
            if (RectF.intersects(ballRect, b.rect)) {
                // A normal ball flips only its vertical direction, even on side hits, and is
                // pushed clear above or below the brick according to its new direction.
                if (!isFireball) {
                    ballSpeedY *= -1
                    ballY = if(ballSpeedY > 0) b.rect.bottom + ballRadius else b.rect.top - ballRadius
                }
                // Armored bricks need three hits. A fireball passes through and damages every
                // brick it overlaps on each frame.
                b.health--
                if (b.health <= 0) {
                    score += b.points
                    // 20% chance of a bonus, with the type picked uniformly from the seven.
                    if (Random.nextInt(100) < 20) {
                        val pType = PowerUpType.values().random()
                        val w = 160f; val h = 70f
                        // The bonus is 160×70 px, centred on the destroyed brick.
                        powerUps.add(PowerUp(RectF(b.rect.centerX()-w/2, b.rect.centerY()-h/2, b.rect.centerX()+w/2, b.rect.centerY()+h/2), pType))
                    }
                    bricks.removeAt(i)
                }
                // A normal ball handles at most one brick per frame; a fireball keeps going.
                if (!isFireball) break
            }
        }

        // LOGIQUE POWERUPS
        for (i in powerUps.indices.reversed()) {
            val p = powerUps[i]
            // Bonuses fall at 300 px/s. They are caught if they touch the paddle rectangle and
            // dropped once below the view.
            p.rect.offset(0f, 300f * dt)
            if (RectF.intersects(p.rect, paddleRect)) {
                applyPowerUp(p.type)
                powerUps.removeAt(i)
            } else if (p.rect.top > height) { powerUps.removeAt(i) }
        }

        // Checked last, so a bonus caught this frame is still applied before the level ends, and a
        // LIFE_DOWN that took the last life keeps GAME_OVER.
        if (bricks.isEmpty() && state != GameState.GAME_OVER) state = GameState.LEVEL_CLEARED
    }

    /**
     * Keeps speed within 300 to 1200, width within 100 to the view width minus 40, and lives
     * within maxLives. For example, SPEED_UP at 800 gives 960. LIFE_DOWN can end the game
     * outright.
     */
    private fun applyPowerUp(type: PowerUpType) {
        when(type) {
            PowerUpType.SPEED_UP -> baseSpeed = min(1200f, baseSpeed * 1.2f) // Augmente la vitesse de base
            PowerUpType.SPEED_DOWN -> baseSpeed = max(300f, baseSpeed * 0.8f) // Diminue la vitesse de base
            PowerUpType.PADDLE_GROW -> paddleWidth = min(width - 40f, paddleWidth + 80f)
            PowerUpType.PADDLE_SHRINK -> paddleWidth = max(100f, paddleWidth - 60f)
            PowerUpType.LIFE_UP -> if(lives < maxLives) lives++
            PowerUpType.LIFE_DOWN -> { lives--; if(lives <= 0) state = GameState.GAME_OVER }
            PowerUpType.FIREBALL -> { isFireball = true; fireballTimer = 5f }
        }
    }

    /**
     * loadLevel ends in resetBall, which leaves the state at READY.
     */
    private fun fullReset() {
        score = 0; lives = 3; level = 1
        baseSpeed = 450f // Speed reset au début
        loadLevel()
    }

    private fun loadLevel() {
        // Integer division widens the grid every second level: levels 1 and 2 get 6 columns and
        // level 5 gets 8, capped at 20. Each cell leaves a 2 px gap, and the grid starts 180 px
        // down.
        powerUps.clear(); bricks.clear(); val cols = min(20, 6 + (level - 1) / 2); val rows = min(16, baseRows + (level - 1)); val bw = width.toFloat() / cols; val bh = 45f

        // La couleur de la brique est choisie aléatoirement dans une palette qui s'élargit.
        val colorsToUse = min(15, 4 + (level - 1) / 2)
        // The palette grows from 4 colours at level 1 to all 15 by level 23.
        val palette = softPalette.take(colorsToUse)

        for (r in 0 until rows) {
            // Lower rows are worth more. Example: level 5, row 2 gives (25 + 15) = 40 points, or
            // 120 if armored.
            val rowPoints = (5 + r * 5)
            for (c in 0 until cols) {
                val x = c * bw + 2f; val y = r * bh + 180f; val rect = RectF(x, y, x + bw - 2f, y + bh - 2f)
                // From level 5 on, 15% of bricks are grey with 3 health and triple points.
                val isArmored = level >= 5 && Random.nextInt(100) < 15; val mult = if(isArmored) 3 else 1; val health = if(isArmored) 3 else 1; val color = if (isArmored) Color.GRAY else palette.random()
                bricks.add(Brick(rect, color, (level * 5 + rowPoints) * mult, health))
            }
        }
        resetBall()
    }

    /**
     * Also cancels the fireball and restores the paddle width. Both axes start at baseSpeed, so
     * the ball launches at 45° with speed baseSpeed×√2.
     */
    private fun resetBall() {
        paddleWidth = 220f; paddleX = width/2f - paddleWidth/2f; ballX = paddleX + paddleWidth/2; ballY = paddleY - ballRadius
        // La vitesse initiale est toujours baseSpeed
        ballSpeedX = if (Random.nextBoolean()) baseSpeed else -baseSpeed; ballSpeedY = -baseSpeed; isFireball = false; state = GameState.READY
    }

    /**
     * yOffset shifts the text baseline from the vertical centre; negative values move it up.
     */
    private fun drawTextCentered(canvas: Canvas, text: String, color: Int, size: Float, yOffset: Float = 0f) {
        paint.color = color; paint.textSize = size; paint.textAlign = Paint.Align.CENTER
        canvas.drawText(text, width/2f, height/2f + yOffset, paint)
    }

    /**
     * Runs on the UI thread. In PLAYING, only a tap in the 200 px top-right corner pauses, and any
     * tap resumes. A cleared level advances on tap, and game over restarts on tap.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> when(state) {
                GameState.READY -> state = GameState.PLAYING
                GameState.PLAYING -> { if (event.y < 200f && event.x > width - 200f) state = GameState.PAUSED }
                GameState.PAUSED -> state = GameState.PLAYING
                GameState.LEVEL_CLEARED -> { level++; loadLevel() }
                GameState.GAME_OVER -> fullReset()
                else -> {}
            }
            MotionEvent.ACTION_MOVE -> if (state == GameState.PLAYING || state == GameState.READY) {
                // The paddle is centred on the finger and clamped inside the view. In READY the
                // ball follows it through run.
                paddleX = event.x - paddleWidth / 2; if (paddleX < 0) paddleX = 0f; if (paddleX + paddleWidth > width) paddleX = width - paddleWidth
            }
        }
        // Returning true consumes the gesture, so MOVE events keep arriving after DOWN.
        return true
    }
}
