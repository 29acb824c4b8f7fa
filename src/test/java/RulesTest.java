import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The rules the jobs rest on: sprite slots, text wrapping, the parsed waves and key map, and the
 * sound cooldown.
 */
public class RulesTest {
    /**
     * Index 4 is what getSlotWidth returns.
     */
    private static final short[] FRAME = {0, 0, 0, 0, 8, 9};

    @Test
    public void spriteSlotsAreReusedAndGrow() {
        for (int id = 100; id < 115; id++) {
            Sprite.register(id, null, FRAME);
        }
        assertEquals(15, Sprite.slotCount);
        // a duplicate id keeps its slot, a freed slot is taken before appending
        Sprite.register(100, null, new short[] {0, 0, 0, 0, 1, 1});
        // The row stays at width 8, so the new frames for the re-registered id are ignored.
        assertEquals(8, Sprite.frameTable[0][4]);
        Sprite.unregister(103);
        Sprite.register(120, null, FRAME);
        assertEquals(120, Sprite.slotIds[3]);
        assertEquals(15, Sprite.slotCount);
        // full tables grow by five and keep what they held
        Sprite.register(121, null, new short[] {0, 0, 0, 0, 4, 5});
        assertEquals(20, Sprite.slotIds.length);
        assertEquals(16, Sprite.slotCount);
        // Row 14, for id 114, survives the copy into the larger tables.
        assertEquals(9, Sprite.frameTable[14][5]);
        assertEquals(15, new Sprite(121).slot);
        assertEquals(4, new Sprite(121).getSlotWidth());
        // The tables are static, so every id is freed to leave them empty for other tests.
        for (int id = 100; id < 122; id++) {
            Sprite.unregister(id);
        }
    }

    @Test
    public void wrapTextBreaksAtWordsAndParagraphs() {
        Game.fontAdvance = new byte[81];
        java.util.Arrays.fill(Game.fontAdvance, (byte) 5);
        Game.fontSpacing = 1;
        // "AB" is 5 + 1 + 5; a space counts as a glyph
        assertEquals(11, Game.textWidth("AB"));
        // "AA BB" is 5 × 5 + 4 = 29 and fits in 30, and adding " CC" would not.
        assertArrayEquals(new String[] {"AA BB", "CC"}, Game.wrapText("AA BB CC", 30));
        // A word wider than the limit (8 × 5 + 7 = 47 > 20) is kept whole on its own line.
        assertArrayEquals(new String[] {"AAAAAAAA", "B"}, Game.wrapText("AAAAAAAA B", 20));
        // Each '~' ends a line, so two in a row leave an empty one.
        assertArrayEquals(new String[] {"A", "", "B"}, Game.wrapText("A~~B", 100));
        assertArrayEquals(new String[] {""}, Game.wrapText("   ", 100));
    }

    @Test
    public void wavesAndSwappedSoftKeysAreParsed() throws Exception {
        Phone.start("SOFTKEY_SWAP: Y");
        Phone.waitForScreen(2);
        assertArrayEquals(new byte[] {4, 7, 10, 13, 16, 20, 24}, (byte[]) Phone.get("Game", "waveCounts"));
        assertArrayEquals(new short[] {260, 380, 537, 681}, ((short[][]) Phone.get("Game", "waveXs"))[0]);
        assertArrayEquals(new byte[] {0, 40, 0, 0}, ((byte[][]) Phone.get("Game", "waveYs"))[0]);
        assertArrayEquals(new byte[] {0, 2, 0, 1}, ((byte[][]) Phone.get("Game", "waveFrames"))[0]);
        assertArrayEquals(new byte[] {14, 14, 14, 14}, ((byte[][]) Phone.get("Game", "waveSprites"))[0]);
        assertArrayEquals(new byte[] {32, 28, 32, 42}, ((byte[][]) Phone.get("Game", "waveDelays"))[0]);
        assertArrayEquals(new int[] {0, 600, 1200, 1800}, ((int[][]) Phone.get("Game", "waveTimes"))[0]);
        assertArrayEquals(new int[] {100, 200, 100, 300}, ((int[][]) Phone.get("Game", "waveScores"))[0]);
        byte[] keys = (byte[]) Phone.get("Game", "keyMap");
        StringBuilder soft = new StringBuilder();
        // The key map is flat pairs: a key code and then its value.
        for (int k = 0; k < keys.length; k += 2) {
            if (keys[k] == 6 || keys[k] == 7) {
                soft.append(keys[k]).append('=').append(keys[k + 1]).append(' ');
            }
        }
        assertEquals("6=9 6=17 7=8 7=16 ", soft.toString());
        // the right soft key now selects in the menus
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        Phone.stop();
    }

    @Test
    public void soundsWaitForTheCooldownAndReopenClosedPlayers() throws Exception {
        Phone.start();
        Phone.waitForScreen(2);
        // the game thread stops, so only the test plays sounds
        Phone.set("Game", "paused", true);
        // The game thread must have cleared itself before the fields below are set.
        Phone.waitFor(() -> Phone.get("Game", "gameThread") == null);
        Phone.set("Game", "gameState", (byte) 4);
        Phone.set("Game", "soundMode", (byte) 2);
        // -1 is what playSound leaves when no sound starts, as the theme and missing-player checks
        // below show.
        assertEquals(-1L, Phone.get("SoundManager", "cooldownUntil"));
        Object first = Phone.get("SoundManager", "explosionPlayer");
        Phone.call("SoundManager", "playSound", 1);
        long until = (Long) Phone.get("SoundManager", "cooldownUntil");
        assertTrue(until > System.currentTimeMillis() + 500);
        Phone.call("SoundManager", "playSound", 2);
        // A second sound inside the cooldown leaves the deadline as it was.
        assertEquals(until, Phone.get("SoundManager", "cooldownUntil"));
        // `first` was read before any sound played, so playing the explosion leaves a different
        // player in the field.
        assertNotSame(first, Phone.get("SoundManager", "explosionPlayer"));
        // the theme plays in a stage only with sound mode 1
        Phone.set("SoundManager", "cooldownUntil", 0L);
        Phone.call("SoundManager", "playSound", 0);
        assertEquals(-1L, Phone.get("SoundManager", "cooldownUntil"));
        // a pickup that the host closed at its end plays again
        Phone.call("SoundManager", "playSound", 2);
        Player pickup = (Player) Phone.get("SoundManager", "pickupPlayer");
        Phone.waitFor(() -> pickup.getState() == Player.CLOSED);
        Phone.set("SoundManager", "cooldownUntil", 0L);
        Phone.call("SoundManager", "playSound", 2);
        assertNotSame(pickup, Phone.get("SoundManager", "pickupPlayer"));
        assertEquals(Player.STARTED, ((Player) Phone.get("SoundManager", "pickupPlayer")).getState());
        // a player that could not be created is left out, and no cooldown starts
        Phone.set("SoundManager", "explosionPlayer", null);
        Phone.set("SoundManager", "cooldownUntil", 0L);
        Phone.call("SoundManager", "playSound", 1);
        assertEquals(-1L, Phone.get("SoundManager", "cooldownUntil"));
        Phone.stop();
    }
}
