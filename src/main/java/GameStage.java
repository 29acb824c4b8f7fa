/*
 * Plays one stage of a side-scrolling shooter from Game's wave tables. The constructor sizes the
 * tables and the world. loadPart must then run until every enemy sprite exists, because update
 * reads a sprite for each enemy, and initLevel puts everything at its start. After that, update
 * and draw run once a frame. update moves the player, camera, shots and explosions, and moves each
 * enemy from waiting to on the field to destroyed. It turns a lost last life or an empty field
 * into a timed message that hands control back to Game, and all of this lives in static fields
 * until release drops them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One stage of play: the wave group Game.stageNumber - 1 walked through from left to right. Enemies
 * stand where waves.txt puts them, appear by time and position and fire level shots; the player
 * walks, jumps and shoots. All members are static like Game's, and the instance only marks that a
 * stage is loaded.
 */
public final class GameStage {
    /**
     * Starts from Game.score in the constructor and grows by each destroyed enemy's wave score.
     * initLevel does not reset it, so a restart keeps it.
     */
    public static int score;
    /**
     * 0 playing, 1 paused. Game.stopGame and Game.restart set 1 when the phone interrupts a stage.
     */
    public static byte pauseState;

    // the ground line, where feet and enemy heights are measured from
    private static final int GROUND_Y = 260;
    private static final int WALK_SPEED = 6;
    /**
     * Take-off speed, with gravity taking 2 a frame. A jump reads 14, 26, 36, 44, 50, 54, 56, 56,
     * 54 and so on down to 14, peaking 56 pixels up, and lands at 0 on the fifteenth frame.
     */
    private static final int JUMP_SPEED = 14;
    private static final int SHOT_SPEED = 12;
    private static final int ENEMY_SHOT_SPEED = 5;
    /**
     * After a shot fireTimer is 3, and the next three frames count it to 2, 1 and 0. The third of
     * them may fire again, so a held key fires every third frame.
     */
    private static final int FIRE_DELAY = 3;
    /**
     * Frames of immunity after a hit. draw hides the player while bit 1 of this timer is set.
     */
    private static final int BLINK_FRAMES = 20;
    private static final int MESSAGE_FRAMES = 20;
    /**
     * Capacity of each pool of player shots, enemy shots and explosions. A shot or blast asked for
     * while its pool is full is not made.
     */
    private static final int MAX_SHOTS = 16;

    /**
     * 0 playing, 1 GAME OVER shown, 2 MISSION COMPLETE shown. stateTimer counts the frames left.
     */
    private static byte stageState;
    /**
     * Decremented before the test, so from MESSAGE_FRAMES = 20 it reaches -1 on the 21st update,
     * and the message stays up that long.
     */
    private static int stateTimer;

    /**
     * Row of Game's wave tables for this stage, stageNumber minus one.
     */
    private static int group;
    private static int enemyCount;
    /**
     * Number of sprites loadPart has made so far; release frees only these.
     */
    private static int enemiesLoaded;
    /**
     * Enemies not yet destroyed. destroyEnemy lowers it, and 0 clears the stage.
     */
    private static int enemiesLeft;
    private static int worldWidth;
    private static Sprite[] enemies;
    /**
     * Per enemy: 0 waiting, 1 on the field, 2 destroyed.
     */
    private static byte[] enemyStates;
    /**
     * Frames an on-field enemy has waited since its last shot.
     */
    private static int[] enemyTimers;

    /**
     * World x of the player's left edge, kept between 0 and worldWidth minus the frame width.
     */
    private static int playerX;
    /**
     * Height of the feet above GROUND_Y. 0 means standing, the only time a jump may start.
     */
    private static int playerJump;
    private static int playerSpeedY;
    private static boolean facingLeft;
    private static int fireTimer;
    private static int blinkTimer;

    // player shots, enemy shots and explosions: world positions and a direction or frame each
    private static int[] shotXs, shotYs, shotDirs;
    /**
     * Live entries are 0 to shotCount - 1. A spent entry is overwritten by the last one, so order
     * is not kept; the enemy-shot and blast pools work the same way.
     */
    private static int shotCount;
    private static int[] enemyShotXs, enemyShotYs, enemyShotDirs;
    private static int enemyShotCount;
    private static int[] blastXs, blastYs, blastFrames;
    private static int blastCount;

    public GameStage() {
        score = Game.score;
        pauseState = 0;
        // Cleared here because update sets one of them when stage 7 is cleared outside bonus mode.
        Game.endingRequested = false;
        Game.creditsRequested = false;
        group = Game.stageNumber - 1;
        enemyCount = Game.waveCounts[group];
        enemiesLoaded = 0;
        // Sized now and filled by loadPart, so slots past enemiesLoaded are still null.
        enemies = new Sprite[enemyCount];
        enemyStates = new byte[enemyCount];
        enemyTimers = new int[enemyCount];
        shotXs = new int[MAX_SHOTS];
        shotYs = new int[MAX_SHOTS];
        shotDirs = new int[MAX_SHOTS];
        enemyShotXs = new int[MAX_SHOTS];
        enemyShotYs = new int[MAX_SHOTS];
        enemyShotDirs = new int[MAX_SHOTS];
        blastXs = new int[MAX_SHOTS];
        blastYs = new int[MAX_SHOTS];
        blastFrames = new int[MAX_SHOTS];
        // the world ends one screen past the last enemy
        worldWidth = 240;
        for (int i = 0; i < enemyCount; i++) {
            if (Game.waveXs[group][i] + 240 > worldWidth) {
                worldWidth = Game.waveXs[group][i] + 240;
            }
        }
    }

    /**
     * One of the thirteen load steps: creates the next thirteenth of the enemy sprites.
     */
    public static final void loadPart() {
        // Rounds up so thirteen steps always cover every enemy. Four enemies load one a step and
        // are done in four steps, the other nine steps adding none; thirty load three a step and
        // are done in ten.
        int last = enemiesLoaded + (enemyCount + 12) / 13;
        if (last > enemyCount) {
            last = enemyCount;
        }
        for (; enemiesLoaded < last; enemiesLoaded++) {
            Sprite enemy = new Sprite(Game.waveSprites[group][enemiesLoaded]);
            enemy.frame = Game.waveFrames[group][enemiesLoaded];
            enemies[enemiesLoaded] = enemy;
        }
        // Thirteen steps add 91 to the bar, whatever the enemy count.
        Game.progressPercent += 7;
    }

    /**
     * (Re)starts the stage: every enemy waiting, the player on the ground at the left end, no
     * shots.
     */
    public static final void initLevel() {
        // Score and Game.lives are not touched here. Destroyed enemies go back to waiting, and
        // enemiesLeft is refilled to match.
        stageState = 0;
        for (int i = 0; i < enemyCount; i++) {
            enemyStates[i] = 0;
            enemyTimers[i] = 0;
        }
        enemiesLeft = enemyCount;
        playerX = 20;
        playerJump = 0;
        playerSpeedY = 0;
        facingLeft = false;
        fireTimer = 0;
        blinkTimer = 0;
        shotCount = 0;
        enemyShotCount = 0;
        blastCount = 0;
        Game.cameraX = 0;
        Game.cameraY = 0;
    }

    /**
     * Destroys every enemy still standing, which clears the stage.
     */
    public static final void applyCheat() {
        for (int i = 0; i < enemyCount; i++) {
            // Skipping destroyed enemies keeps enemiesLeft from dropping twice. Waiting enemies
            // are destroyed too, each adding its points, a sound and a blast while the pool has
            // room, and enemiesLeft ends at 0 for update to turn into the complete message.
            if (enemyStates[i] != 2) {
                destroyEnemy(i);
            }
        }
    }

    private static final void destroyEnemy(int i) {
        Sprite enemy = enemies[i];
        enemyStates[i] = 2;
        enemiesLeft--;
        score += Game.waveScores[group][i];
        // The blast is centred on the enemy's frame. Callers check first that the enemy is not
        // already destroyed.
        addBlast(Game.waveXs[group][i] + enemy.getFrameWidth() / 2, enemyTop(i) + enemy.getFrameHeight() / 2);
        SoundManager.playSound(1);
    }

    private static final void addBlast(int x, int y) {
        // A blast past MAX_SHOTS is dropped, while the enemy is still counted as destroyed.
        if (blastCount < MAX_SHOTS) {
            blastXs[blastCount] = x;
            blastYs[blastCount] = y;
            blastFrames[blastCount] = 0;
            blastCount++;
        }
    }

    private static final int enemyTop(int i) {
        // waveYs is a height above the ground line, so waveY 40 and a 30-pixel frame give a top of
        // 260 - 40 - 30 = 190.
        return GROUND_Y - Game.waveYs[group][i] - enemies[i].getFrameHeight();
    }

    private static final int playerTop() {
        // Same rule for the player, with the jump height in place of the wave height.
        return GROUND_Y - playerJump - Game.playerSprite.getFrameHeight();
    }

    public static final void update() {
        // While paused nothing moves. Game.keyHeld8 resumes, and Game.keyHeld9 goes to
        // Game.enterTransition.
        if (pauseState == 1) {
            if (Game.keyHeld8) {
                pauseState = 0;
            } else if (Game.keyHeld9) {
                Game.enterTransition();
            }
            return;
        }
        // During a message only the timer runs. The pause key is read after this switch, so a
        // message cannot be paused.
        switch (stageState) {
            case 1:
                if (--stateTimer < 0) {
                    Game.leaveStage();
                }
                return;
            case 2:
                if (--stateTimer < 0) {
                    // Ending stage 7 outside bonus mode asks for the credits when Game.maxStage is
                    // already 7 and for the ending otherwise. Any other clear goes to
                    // Game.nextLevel.
                    if (Game.stageNumber == 7 && !Game.bonusMode) {
                        if (Game.maxStage == 7) {
                            Game.creditsRequested = true;
                        } else {
                            Game.endingRequested = true;
                        }
                        Game.leaveStage();
                    } else {
                        Game.nextLevel();
                    }
                }
                return;
        }
        if (Game.keyHeld8) {
            pauseState = 1;
            return;
        }

        // walk, with the camera following and both clamped to the world
        int playerWidth = Game.playerSprite.getFrameWidth();
        // Left wins when both walk keys are held.
        if (Game.keyHeld4) {
            facingLeft = true;
            playerX -= WALK_SPEED;
        } else if (Game.keyHeld5) {
            facingLeft = false;
            playerX += WALK_SPEED;
        }
        if (playerX < 0) {
            playerX = 0;
        } else if (playerX > worldWidth - playerWidth) {
            playerX = worldWidth - playerWidth;
        }
        // Keeps the player 100 pixels from the screen's left edge. In a 940-wide world, playerX
        // 500 gives cameraX 400, playerX 60 gives -40 clamped to 0, and playerX 900 gives 800
        // clamped to 700.
        Game.cameraX = playerX - 100;
        if (Game.cameraX < 0) {
            Game.cameraX = 0;
        } else if (Game.cameraX > worldWidth - 240) {
            Game.cameraX = worldWidth - 240;
        }

        // jump
        if (Game.keyHeld2 && playerJump == 0) {
            playerSpeedY = JUMP_SPEED;
        }
        playerJump += playerSpeedY;
        // Once the sum drops to 0 or below, the player lands at exactly 0 and stops.
        if (playerJump > 0) {
            playerSpeedY -= 2;
        } else {
            playerJump = 0;
            playerSpeedY = 0;
        }

        // fire
        if (fireTimer > 0) {
            fireTimer--;
        }
        if (Game.keyHeld6 && fireTimer == 0 && shotCount < MAX_SHOTS) {
            // Starts at the player's facing edge, halfway down the frame.
            shotXs[shotCount] = facingLeft ? playerX : playerX + playerWidth;
            shotYs[shotCount] = playerTop() + Game.playerSprite.getFrameHeight() / 2;
            shotDirs[shotCount] = facingLeft ? -SHOT_SPEED : SHOT_SPEED;
            shotCount++;
            fireTimer = FIRE_DELAY;
        }

        // enemies appear by time and position, then fire every waveDelays frames
        long elapsed = System.currentTimeMillis() - msmiiplay.game.startTime;
        for (int i = 0; i < enemyCount; i++) {
            int x = Game.waveXs[group][i];
            switch (enemyStates[i]) {
                case 0:
                    // Both must hold: the enemy's time has come, and part of its frame lies in the
                    // 240-pixel view from cameraX. Once on the field it stays there, even after
                    // the camera moves off it.
                    if (elapsed >= Game.waveTimes[group][i] && x + enemies[i].getFrameWidth() > Game.cameraX && x < Game.cameraX + 240) {
                        enemyStates[i] = 1;
                    }
                    break;
                case 1:
                    // A delay of 0 means the enemy never fires. With delay 30 it fires on its 30th
                    // and 60th frames on the field. A full pool leaves the timer past the delay,
                    // so it fires as soon as a slot frees.
                    if (Game.waveDelays[group][i] > 0 && ++enemyTimers[i] >= Game.waveDelays[group][i] && enemyShotCount < MAX_SHOTS) {
                        enemyTimers[i] = 0;
                        // Aims at the player's side and leaves from that edge of the enemy.
                        boolean left = playerX < x;
                        enemyShotXs[enemyShotCount] = left ? x : x + enemies[i].getFrameWidth();
                        enemyShotYs[enemyShotCount] = enemyTop(i) + enemies[i].getFrameHeight() / 2;
                        enemyShotDirs[enemyShotCount] = left ? -ENEMY_SHOT_SPEED : ENEMY_SHOT_SPEED;
                        enemyShotCount++;
                    }
                    break;
            }
        }

        // player shots: destroy the first enemy on the field they meet
        for (int s = shotCount - 1; s >= 0; s--) {
            shotXs[s] += shotDirs[s];
            boolean spent = shotXs[s] < Game.cameraX || shotXs[s] > Game.cameraX + 240;
            // Off-screen shots skip the test. The first on-field enemy hit, in table order, takes
            // the shot, so one shot destroys at most one enemy.
            for (int i = 0; i < enemyCount && !spent; i++) {
                if (enemyStates[i] == 1) {
                    int x = Game.waveXs[group][i];
                    int top = enemyTop(i);
                    // Only the shot's point is tested. The left and top edges count as inside; the
                    // right and bottom edges do not.
                    if (shotXs[s] >= x && shotXs[s] < x + enemies[i].getFrameWidth() && shotYs[s] >= top && shotYs[s] < top + enemies[i].getFrameHeight()) {
                        destroyEnemy(i);
                        spent = true;
                    }
                }
            }
            if (spent) {
                shotCount--;
                shotXs[s] = shotXs[shotCount];
                shotYs[s] = shotYs[shotCount];
                shotDirs[s] = shotDirs[shotCount];
            }
        }

        // enemy shots: a hit costs a life unless cheat 1415 is on or the player still blinks
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // Taken once for every enemy shot, after this frame's jump.
        int top = playerTop();
        for (int s = enemyShotCount - 1; s >= 0; s--) {
            enemyShotXs[s] += enemyShotDirs[s];
            boolean spent = enemyShotXs[s] < Game.cameraX || enemyShotXs[s] > Game.cameraX + 240;
            if (!spent && enemyShotXs[s] >= playerX && enemyShotXs[s] < playerX + playerWidth && enemyShotYs[s] >= top && enemyShotYs[s] < top + Game.playerSprite.getFrameHeight()) {
                spent = true;
                // The shot is spent even when no life is taken.
                if (!Game.cheatToggle && blinkTimer == 0) {
                    Game.lives--;
                    blinkTimer = BLINK_FRAMES;
                    addBlast(enemyShotXs[s], enemyShotYs[s]);
                }
            }
            if (spent) {
                enemyShotCount--;
                enemyShotXs[s] = enemyShotXs[enemyShotCount];
                enemyShotYs[s] = enemyShotYs[enemyShotCount];
                enemyShotDirs[s] = enemyShotDirs[enemyShotCount];
            }
        }

        // explosions run through the four frames of sprite 18
        for (int b = blastCount - 1; b >= 0; b--) {
            // Removed once the count passes 3, with the same swap as the shots.
            if (++blastFrames[b] > 3) {
                blastCount--;
                blastXs[b] = blastXs[blastCount];
                blastYs[b] = blastYs[blastCount];
                blastFrames[b] = blastFrames[blastCount];
            }
        }

        // Lives are checked first, so losing the last life on the frame the field empties still
        // gives GAME OVER. A hit at 0 lives makes -1 and ends the stage.
        if (Game.lives < 0) {
            stageState = 1;
            stateTimer = MESSAGE_FRAMES;
        } else if (enemiesLeft == 0) {
            stageState = 2;
            stateTimer = MESSAGE_FRAMES;
            SoundManager.playSound(2);
        }
    }

    public static final void draw(Graphics g) {
        // backdrop, scrolling at half speed
        int tileW = Game.backdropTile.getWidth();
        int tileH = Game.backdropTile.getHeight();
        g.setClip(0, 0, 240, GROUND_Y);
        for (int y = 0; y < GROUND_Y; y += tileH) {
            // Tiles start left of the screen by the half-speed offset modulo the tile width.
            // cameraX 300 and a 64-wide tile give 150 % 64 = 22, so tiles start at x -22.
            for (int x = -((Game.cameraX / 2) % tileW); x < 240; x += tileW) {
                g.drawImage(Game.backdropTile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // ground
        tileW = Game.groundTile.getWidth();
        tileH = Game.groundTile.getHeight();
        // The ground strip runs from GROUND_Y to 299, 39 pixels, and scrolls at full camera speed.
        g.setClip(0, GROUND_Y, 240, 299 - GROUND_Y);
        for (int y = GROUND_Y; y < 299; y += tileH) {
            for (int x = -(Game.cameraX % tileW); x < 240; x += tileW) {
                g.drawImage(Game.groundTile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            if (enemyStates[i] == 1) {
                enemies[i].setAnchorX(Game.waveXs[group][i]);
                enemies[i].setAnchorY(enemyTop(i));
                enemies[i].draw(g);
            }
        }
        // the player blinks after a hit
        if ((blinkTimer & 2) == 0) {
            Game.playerSprite.flipped = facingLeft;
            Game.playerSprite.setAnchorX(playerX);
            Game.playerSprite.setAnchorY(playerTop());
            Game.playerSprite.draw(g);
        }
        // One sprite serves both kinds of shot: frame 0 for the player's, 1 for the enemies'.
        // Shots and blasts are drawn at world x minus cameraX.
        Game.shotSprite.frame = 0;
        for (int s = 0; s < shotCount; s++) {
            Game.shotSprite.drawAt(g, shotXs[s] - Game.cameraX, shotYs[s]);
        }
        Game.shotSprite.frame = 1;
        for (int s = 0; s < enemyShotCount; s++) {
            Game.shotSprite.drawAt(g, enemyShotXs[s] - Game.cameraX, enemyShotYs[s]);
        }
        for (int b = 0; b < blastCount; b++) {
            Game.explosionSprite.frame = blastFrames[b];
            Game.explosionSprite.drawAt(g, blastXs[b] - Game.cameraX, blastYs[b]);
        }

        // The clip is widened again so the score, lives and messages draw over the whole screen.
        g.setClip(0, 0, 240, 299);
        Game.drawText(g, Integer.toString(score), 2, 2, false);
        String lives = Game.texts[20] + " " + Game.lives;
        // Right-aligned with a 2-pixel margin from 240.
        Game.drawText(g, lives, 238 - Game.textWidth(lives), 2, false);
        switch (stageState) {
            case 1:
                Game.drawTextCentered(g, Game.texts[18], 140, false);
                break;
            case 2:
                Game.drawTextCentered(g, Game.texts[19], 140, false);
                break;
        }
        if (pauseState == 1) {
            Game.drawTextCentered(g, Game.texts[1], 140, true);
            MainMenu.leftSoftKey = 2;
            MainMenu.rightSoftKey = 11;
            MainMenu.drawSoftKey(g, true);
            MainMenu.drawSoftKey(g, false);
        }
    }

    /**
     * Drops the stage's sprites and tables. A second call finds nothing left to drop.
     */
    public static final void release() {
        if (enemies != null) {
            // Only loaded sprites are visited, so a stage released before its load finished skips
            // the null slots.
            for (int i = 0; i < enemiesLoaded; i++) {
                enemies[i].releaseScript();
                enemies[i] = null;
            }
        }
        enemies = null;
        enemyStates = null;
        enemyTimers = null;
        enemyCount = 0;
        enemiesLoaded = 0;
        shotXs = shotYs = shotDirs = null;
        enemyShotXs = enemyShotYs = enemyShotDirs = null;
        blastXs = blastYs = blastFrames = null;
        shotCount = 0;
        enemyShotCount = 0;
        blastCount = 0;
    }
}
