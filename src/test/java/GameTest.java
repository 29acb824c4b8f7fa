/*
 * Checks the game end to end through Phone. Each test starts the MIDlet headless, steers it with
 * key presses and four-digit cheat codes, and polls the game's static fields until a wanted screen
 * or state appears before asserting on them. Screens are named by MainMenu.screenState numbers and
 * menu entries by the index of the text they show, so the tests follow those numbers and the built
 * JAD and text tables. Saving is checked by overwriting a field and calling Game.loadRecord, which
 * must put back the stored value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, each through the running MIDlet: menus, stages, saving, pauses and cheats.
 */
public class GameTest {
    @After
    public void stop() throws Exception {
        // Runs after every test, pass or fail, so each test starts from its own MIDlet.
        Phone.stop();
    }

    /** Walks right until the first enemy of the stage is on the screen. */
    private static void walkToFirstEnemy() throws Exception {
        Phone.down(Phone.RIGHT);
        // The camera trails the player by 100, so cameraX past 40 means playerX past 140, about
        // twenty frames of walking at 6 pixels a frame from x 20.
        Phone.waitFor(() -> Phone.num("Game", "cameraX") > 40);
        Phone.up(Phone.RIGHT);
    }

    private static void waitForStage(int stage) throws Exception {
        // The stage number alone is not enough; gameState 4 must be reached too, so the wait ends
        // with that stage in play.
        Phone.waitFor(() -> Phone.num("Game", "gameState") == 4 && Phone.num("Game", "stageNumber") == stage);
    }

    /** From the main menu: a new game, each of the seven stages cleared with cheat 9265. */
    private static void clearAllStages() throws Exception {
        Phone.newGame();
        for (int stage = 1; stage <= 7; stage++) {
            // Each stage is awaited before the code is typed, so each code reaches a stage in
            // play.
            waitForStage(stage);
            Phone.cheat("9265");
        }
    }

    @Test
    public void firstStartShowsTheLanguageMenu() throws Exception {
        Phone.start();
        Phone.waitForScreen(2);
        // -1 means no language has been chosen yet. Sound starts on, with soundMode 2.
        assertEquals(-1, Phone.num("Game", "language"));
        assertEquals("LANGUAGE", Phone.text(33));
        assertTrue((Boolean) Phone.get("Game", "soundOn"));
        assertEquals(2, Phone.num("Game", "soundMode"));
    }

    @Test
    public void chosenLanguageIsLoadedAndSaved() throws Exception {
        Phone.start();
        Phone.waitForScreen(2);
        // DOWN then SELECT takes the second entry, which sets language 2 and the French texts.
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(3);
        assertEquals(2, Phone.num("Game", "language"));
        assertEquals("JOUER", Phone.text(39));
        // Language is set to 1 in memory, so reading 2 back after loadRecord shows the choice was
        // stored.
        Phone.set("Game", "language", (byte) 1);
        assertTrue((Boolean) Phone.call("Game", "loadRecord"));
        assertEquals(2, Phone.num("Game", "language"));
    }

    @Test
    public void languageForcedByTheJadSkipsTheLanguageMenu() throws Exception {
        // The extra JAD line forces German, language 4, and the start goes straight to the main
        // menu, screen 3.
        Phone.start("UNITYFORCELANGUAGE: DE");
        Phone.waitForScreen(3);
        assertEquals(4, Phone.num("Game", "language"));
        assertEquals("SPIELEN", Phone.text(39));
        Phone.choose(45);
        Phone.waitForScreen(5);
        // Text 33 is the language entry, which the options must not offer here.
        for (byte item : (byte[]) Phone.get("MainMenu", "menuItems")) {
            assertTrue(item != 33);
        }
    }

    @Test
    public void newGameLoadsStageOne() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        // The play menu lists texts 52, 43 and 51, and the next SELECT takes the first of them,
        // 52.
        assertArrayEquals(new byte[] {52, 43, 51}, (byte[]) Phone.get("MainMenu", "menuItems"));
        Phone.press(Phone.SELECT);
        waitForStage(1);
        // Five lives without easy mode, the load bar full, stage 1's four enemies, and stage 1
        // saved at once.
        assertEquals(5, Phone.num("Game", "lives"));
        assertEquals(100, Phone.num("Game", "progressPercent"));
        assertEquals(4, Phone.num("GameStage", "enemyCount"));
        assertEquals(1, Phone.num("Game", "savedStage"));
    }

    @Test
    public void destroyingAnEnemyAddsItsPoints() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        walkToFirstEnemy();
        // SELECT is held until the score first rises. The score must then equal exactly enemy 0's
        // wave points, with enemy 0 in state 2, destroyed.
        Phone.down(Phone.SELECT);
        Phone.waitFor(() -> Phone.num("GameStage", "score") > 0);
        Phone.up(Phone.SELECT);
        assertEquals(((int[][]) Phone.get("Game", "waveScores"))[0][0], Phone.num("GameStage", "score"));
        assertEquals(2, ((byte[]) Phone.get("GameStage", "enemyStates"))[0]);
    }

    @Test
    public void aHitCostsALife() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        walkToFirstEnemy();
        // Standing still, an enemy shot must bring lives from 5 to 4. blinkTimer is read straight
        // after, before its 20 frames of immunity run out.
        Phone.waitFor(() -> Phone.num("Game", "lives") == 4);
        assertTrue(Phone.num("GameStage", "blinkTimer") > 0);
    }

    @Test
    public void clearingAStageLoadsTheNextAndSavesIt() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        // The cheat clears stage 1, worth 700 in all, and stage 2 holds seven enemies.
        Phone.cheat("9265");
        waitForStage(2);
        assertEquals(700, Phone.num("GameStage", "score"));
        assertEquals(7, Phone.num("GameStage", "enemyCount"));
        // Zeroing savedStage and reloading must bring back stage 2 and 700 points from the store.
        Phone.set("Game", "savedStage", (byte) 0);
        Phone.call("Game", "loadRecord");
        assertEquals(2, Phone.num("Game", "savedStage"));
        assertEquals(700, Phone.num("Game", "savedScore"));
    }

    @Test
    public void gameOverLeadsToNameEntryAndTheTable() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        Phone.cheat("9265");
        waitForStage(2);
        // With 0 lives the next hit makes -1, which shows GAME OVER (stageState 1) and then leads
        // to screen 9.
        Phone.set("Game", "lives", (byte) 0);
        walkToFirstEnemy();
        Phone.waitFor(() -> Phone.num("GameStage", "stageState") == 1);
        Phone.waitForScreen(9);
        assertEquals(-1, Phone.num("Game", "savedLives"));
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(11);
        // SELECT accepts the name AAA, which lands in the fifth row of the table with 700.
        assertEquals(700, ((int[]) Phone.get("Game", "highScoreValues"))[4]);
        assertEquals("AAA", ((String[]) Phone.get("Game", "highScoreNames"))[4]);
    }

    @Test
    public void clearingStageSevenShowsTheEnding() throws Exception {
        Phone.toMainMenu();
        clearAllStages();
        // The first full clear shows screen 16 and leaves maxStage 7 and savedLives -2.
        Phone.waitForScreen(16);
        assertEquals(7, Phone.num("Game", "maxStage"));
        assertEquals(-2, Phone.num("Game", "savedLives"));
        // phase leaves 0 once the ending starts, and SELECT then skips it to screen 9.
        Phone.waitFor(() -> Phone.num("MainMenu", "phase") != 0);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(9);
        // a later ending, here the credits, scrolls again after that skip
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(11);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(3);
        clearAllStages();
        // With maxStage already 7, the second clear goes to screen 17 instead, as GameStage then
        // asks for the credits.
        Phone.waitForScreen(17);
        Phone.waitFor(() -> Phone.num("MainMenu", "phase") != 0);
        assertEquals(1, Phone.num("MainMenu", "phase"));
    }

    @Test
    public void pauseAndQuitThenContinue() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        // SOFT_LEFT both pauses and resumes a stage.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.num("GameStage", "pauseState"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num("GameStage", "pauseState"));
        // Pausing then pressing SOFT_RIGHT quits to the main menu but keeps stage 1 saved.
        // Continue (text 53) then reloads it with five lives.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        assertEquals(1, Phone.num("Game", "savedStage"));
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.choose(53);
        waitForStage(1);
        assertEquals(5, Phone.num("Game", "lives"));
    }

    @Test
    public void continueAfterGameOverGivesOneLifeAndNoScore() throws Exception {
        Phone.toMainMenu();
        Phone.newGame();
        // With 0 lives the first hit ends the game. Continue then passes screen 18 and restarts
        // stage 1 with 0 lives, one hit from GAME OVER, and no score.
        Phone.set("Game", "lives", (byte) 0);
        walkToFirstEnemy();
        Phone.waitForScreen(3);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.choose(53);
        Phone.waitForScreen(18);
        Phone.press(Phone.SELECT);
        waitForStage(1);
        assertEquals(0, Phone.num("Game", "lives"));
        assertEquals(0, Phone.num("GameStage", "score"));
    }

    @Test
    public void stageSelectPlaysOneStageAndReturns() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.choose(43);
        Phone.waitForScreen(10);
        // Before any unlock only text 13 is offered, beside entry 51, which other tests choose to
        // leave a menu.
        assertArrayEquals(new byte[] {13, 51}, (byte[]) Phone.get("MainMenu", "menuItems"));
        Phone.press(Phone.SELECT);
        waitForStage(1);
        // The stage is played in bonus mode, so its clear returns to the main menu with
        // stageNumber still 1 and savedStage left at -1.
        assertTrue((Boolean) Phone.get("Game", "bonusMode"));
        Phone.cheat("9265");
        Phone.waitForScreen(3);
        assertEquals(1, Phone.num("Game", "stageNumber"));
        assertEquals(-1, Phone.num("Game", "savedStage"));
    }

    @Test
    public void optionsAreSavedAndDifficultySetsTheLives() throws Exception {
        Phone.toMainMenu();
        Phone.choose(45);
        Phone.waitForScreen(5);
        // The three SELECTs act on the first three entries. The fields are then set against the
        // stored values, so loadRecord must restore easyMode true, sound off and soundMode 0.
        assertArrayEquals(new byte[] {40, 4, 3, 33, 51}, (byte[]) Phone.get("MainMenu", "menuItems"));
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.set("Game", "easyMode", false);
        Phone.set("Game", "soundOn", true);
        Phone.set("Game", "soundMode", (byte) 1);
        Phone.call("Game", "loadRecord");
        assertTrue((Boolean) Phone.get("Game", "easyMode"));
        assertFalse((Boolean) Phone.get("Game", "soundOn"));
        assertEquals(0, Phone.num("Game", "soundMode"));
        Phone.choose(51);
        Phone.waitForScreen(3);
        Phone.newGame();
        // With easy mode stored, a new game starts with three lives instead of five.
        assertEquals(3, Phone.num("Game", "lives"));
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone.toMainMenu();
        Phone.choose(46);
        Phone.waitForScreen(6);
        // Entry 48 of the help screen opens screen 13, whose first line covers walking left. Entry
        // 50 of the main menu opens screen 15.
        Phone.choose(48);
        Phone.waitForScreen(13);
        assertEquals("LEFT OR 4: WALK LEFT.", ((String[]) Phone.get("MainMenu", "lines"))[0]);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(6);
        Phone.choose(51);
        Phone.waitForScreen(3);
        Phone.choose(50);
        Phone.waitForScreen(15);
        assertEquals("MSMIIPLAY", ((String[]) Phone.get("MainMenu", "lines"))[0]);
        Phone.press(Phone.DOWN);
        // DOWN scrolls the text by one line.
        assertEquals(1, Phone.num("MainMenu", "firstVisible"));
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(3);
    }

    @Test
    public void exitShowsTheClosingSplashAndEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.choose(67);
        Phone.waitForScreen(7);
        Phone.press(Phone.SELECT);
        // Text 67 leads to screen 7, and SELECT there sets gameState 15.
        assertEquals(15, Phone.num("Game", "gameState"));
        // until the emulator has been told the game ended, so that it ends no later MIDlet
        Phone.waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("msmiiplay"));
    }

    @Test
    public void systemPauseDuringALoadWaitsForTheSoftKey() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        // gameState 3 holds while the stage loads, so the system pause lands mid-load.
        Phone.waitFor(() -> Phone.num("Game", "gameState") == 3);
        MIDletBridge.getMIDletAccess().pauseApp();
        // The pause stops the game thread and parks the game in state 11. SELECT does nothing
        // there, and SOFT_LEFT resumes the load through to state 4.
        Phone.waitFor(() -> Phone.num("Game", "gameState") == 11 && Phone.get("Game", "gameThread") == null);
        MIDletBridge.getMIDletAccess().startApp();
        Phone.press(Phone.SELECT);
        assertEquals(11, Phone.num("Game", "gameState"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.num("Game", "gameState") == 4);
        // A system pause during play leaves the stage paused, pauseState 1, after startApp.
        // SOFT_LEFT then resumes it.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(() -> Phone.get("Game", "gameThread") == null);
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(1, Phone.num("GameStage", "pauseState"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num("GameStage", "pauseState"));
    }

    @Test
    public void cheatCodes() throws Exception {
        Phone.toMainMenu();
        Phone.cheat("7932");
        // 7932 sets maxStage 7, so stage select lists eight entries.
        assertEquals(7, Phone.num("Game", "maxStage"));
        Phone.choose(39);
        Phone.waitForScreen(4);
        Phone.choose(43);
        Phone.waitForScreen(10);
        assertEquals(8, ((byte[]) Phone.get("MainMenu", "menuItems")).length);
        Phone.choose(51);
        Phone.waitForScreen(4);
        Phone.choose(52);
        waitForStage(1);
        Phone.cheat("2005");
        assertTrue((Boolean) Phone.get("Game", "showFps"));
        Phone.cheat("1415");
        assertTrue((Boolean) Phone.get("Game", "cheatToggle"));
        walkToFirstEnemy();
        // With 1415 on, the test waits until an enemy shot exists and then until none do, and
        // lives must still be 5.
        Phone.waitFor(() -> Phone.num("GameStage", "enemyShotCount") > 0);
        Phone.waitFor(() -> Phone.num("GameStage", "enemyShotCount") == 0);
        assertEquals(5, Phone.num("Game", "lives"));
        Phone.cheat("3589");
        // After 3589 the camera must be back at 0, though the player had walked past x 140.
        assertEquals(0, Phone.num("Game", "cameraX"));
    }
}
