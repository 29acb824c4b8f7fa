/*
 * Drives the whole program through one full-screen canvas and one game thread. The constructor
 * reads application properties, the saved record and the key map. run then steps once per frame of
 * about 100 ms through a state machine on gameState: splash screens (0, 1, 15), menu (2),
 * step-by-step stage loading (3), play (4), the switch from menu to loading (5) and stage
 * unloading (12), with 11 and 13 as the paused forms of 3 and 12. Key callbacks turn key codes
 * into action codes through keyMap and set static keyHeld flags; during play they only store the
 * code in pendingKey, and the loop applies it. Packaged files are read as count-prefixed text
 * lines, palette-spliced images, length-prefixed sprite blocks and a glyph table for a bitmap
 * font. Settings, progress and high scores live in one record that saveRecord and loadRecord must
 * write and read in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every field and most methods are static, so this one canvas instance is only the target for
 * display events and the Runnable handed to gameThread.
 */
public final class Game extends Canvas implements Runnable {
    /**
     * Set while run's loop is active; a second call to run returns at once while it is true.
     */
    public static boolean running;
    /**
     * Dispatched on by run, paint, keyPressed, keyReleased and pressKey; 11 and 13 are entered
     * from 3 and 12 by action 16 or by stopGame.
     */
    public static byte gameState;
    /**
     * Set by hideNotify and by the closing splash, which ends run's loop after the current frame;
     * cleared only by restart.
     */
    public static boolean paused;

    public static msmiiplay midlet;
    public static MainMenu screen;
    public static GameStage stage;
    /**
     * Flat list of pairs read from keys.txt: even slots hold a key code, odd slots the action it
     * maps to.
     */
    public static byte[] keyMap;
    /**
     * One flag per action code, set by pressKey and cleared by releaseKey and stopGame; action 10
     * has no flag because it starts cheat entry instead.
     */
    public static boolean keyHeld0,keyHeld1,keyHeld2,keyHeld3,keyHeld4,keyHeld5,keyHeld6,keyHeld7,keyHeld8,keyHeld9,keyHeld11,keyHeld12,keyHeld13,keyHeld14,keyHeld15,keyHeld16;
    public static boolean keyHeld17 = false;
    /**
     * During play keyPressed stores the absolute key code here and keyReleased resets it to -1, so
     * the game thread, not the UI thread, runs the mapping.
     */
    public static int pendingKey = -1;
    /**
     * The code the game loop last passed to pressKey, or -1; each frame it is compared with
     * pendingKey to detect presses and releases.
     */
    public static int lastKey = -1;
    /**
     * 2 when the Sound-Default property is Y, else 0, until loadRecord replaces it; loading step
     * 100 plays sound 0 only when it is 1 and sound 11 otherwise.
     */
    public static byte soundMode;
    public static boolean soundOn;
    public static boolean cheatEntry;
    /**
     * Counts down from 3 as digits arrive; the place value of each digit is chosen from it, and
     * the code is checked once it drops below zero.
     */
    public static int cheatDigitsLeft = 3;
    public static int cheatValue;
    public static boolean cheatToggle;
    public static String version = "0.0.0";
    public static String vendor = "Unkown";
    public static String appName = "Unknown";
    public static boolean soundPresent;
    public static boolean soundDefault;
    public static boolean softKeySwap;
    public static String forcedLanguage;
    /**
     * Incremented once per loop frame; leaveStage, nextLevel-free menu changes and loading reset
     * it to 0, which can make one fps reading negative.
     */
    public static int frameCounter;
    public static long lastFpsTime;
    public static int lastFrameCount;
    /**
     * Frames counted in the last window of at least 1000 ms, shown only when showFps is on.
     */
    public static int fps;
    public static boolean showFps;
    public static int spareIntH;
    public static int spareIntI;
    public static byte stageNumber;
    public static boolean easyMode;
    public static boolean bonusMode;
    /**
     * -1 until a game starts; a negative value when a stage ends marks game over in leaveStage.
     */
    public static byte lives = -1;
    public static int score;
    /**
     * Percent shown by drawProgressBar while loading; drawProgressBar clamps values above 100.
     */
    public static byte progressPercent;
    /**
     * Step counter for states 3 and 12; run increments it after every frame of those states, so
     * each case below runs once.
     */
    public static byte loadStep;
    /**
     * Phase of the menu-time asset loading in advanceLoading; it stops at 4.
     */
    public static byte loadPhase;
    public static int loadingBarY;
    public static int loadingBarWidth;
    public static Image splashLogo;
    public static long splashDeadline;
    public static Image scrollArrows;
    public static byte scrollArrowsWidth;
    public static byte scrollArrowsHeight;
    public static Image backdropTile;
    public static Image groundTile;
    public static Sprite playerSprite;
    public static Sprite shotSprite;
    public static Sprite explosionSprite;
    public static Image fontSilver;
    public static Image fontGold;
    public static boolean fontLoaded = false;
    public static short[] fontOffsetX;
    public static short[] fontOffsetY;
    public static byte[] fontAdvance;
    public static byte fontHeight;
    public static byte fontMaxAdvance;
    public static byte fontSpacing;
    public static String[] texts;
    /**
     * 1 to 5 select the EN, FR, IT, DE and ES text files; -1 means no language chosen yet, which
     * makes advanceLoading open menu state 2 instead of 3.
     */
    public static byte language = -1;
    public static boolean languageForced = false;
    public static int textCount;
    public static boolean textsLoaded = false;
    /**
     * Kept in descending order, because leaveStage treats the last entry as the lowest score to
     * beat. highScoreNames is parallel to this array.
     */
    public static int[] highScoreValues = {1000, 900, 800, 700, 600};
    public static String[] highScoreNames = {"A A", "B B", "C C", "D D", "E E"};
    /**
     * -2 after the ending, -1 after a game over, otherwise the lives to resume with; restoreStage
     * copies the three saved values back into play.
     */
    public static byte savedLives = -2;
    public static byte savedStage = -1;
    public static int savedScore = -1;
    /**
     * Highest stage recorded as finished; nextLevel raises it, and the ending and one cheat set it
     * to 7.
     */
    public static byte maxStage = 1;
    /**
     * Seven slots filled in file order by loadWaves; a slot whose count is 0 keeps null arrays in
     * the other tables.
     */
    public static byte[] waveCounts;
    public static short[][] waveXs;
    public static byte[][] waveYs, waveFrames, waveSprites;
    public static byte[][] waveDelays;
    public static int[][] waveTimes, waveScores;
    /**
     * Sprite number, doubled, of the next unread block in the stream loadSprite is reading;
     * loadAssets resets it together with spriteHeaderSize.
     */
    public static int nextSpriteIndex;
    public static int spriteHeaderSize = 0;
    /**
     * Set to five seconds ahead by leaveStage when the ending or credits screen opens.
     */
    public static long slowUntil;
    public static int cameraX, cameraY;
    /**
     * Checked by leaveStage in this order after bonusMode: the ending wins over the credits.
     */
    public static boolean endingRequested;
    public static boolean creditsRequested;
    /**
     * Only the public constructor calls this, to switch the canvas to full-screen before anything
     * else.
     */
    private Game(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    /**
     * Parses /waves.txt as a small state machine: a line with a single count starts a slot, and
     * when it is not 0 the next seven non-empty lines hold the comma-separated x, y, frame,
     * sprite, delay, time and score values of that slot. For example "3" followed by "10,20,30"
     * gives waveCounts[slot] = 3 and waveXs[slot] = {10, 20, 30}, and the slot index moves on
     * after the score line.
     */
    private static final void loadWaves() {
        String[] lines = readLines("/waves.txt");
        byte parseState = 0;
        byte entityIndex = 0;
        int lineCount = lines.length;
        waveCounts = new byte[7];
        waveXs = new short[7][];
        waveYs = new byte[7][];
        waveFrames = new byte[7][];
        waveSprites = new byte[7][];
        waveDelays = new byte[7][];
        waveTimes = new int[7][];
        waveScores = new int[7][];
        for (int i = 0; i < lineCount; i++) {
            Vector fields = splitString(lines[i], ',');
            int n = fields.size();
            // A zero-length line gives no fields and is ignored in every state, so blank lines may
            // sit anywhere in the file.
            if (n != 0) {
                int k;
                switch (parseState) {
                    case 0:
                        // In state 0 a line with more than one field leaves the count as it was,
                        // so a fresh slot with count 0 is skipped.
                        if (n == 1) {
                            waveCounts[entityIndex] = Byte.parseByte(((String) fields.elementAt(0)).trim());
                        }
                        if (waveCounts[entityIndex] == 0) {
                            entityIndex++;
                        } else {
                            parseState = 1;
                        }
                        continue;
                    case 1:
                        // The arrays take the length of each line, so the seven lines of one slot
                        // are not required to have the same number of values.
                        waveXs[entityIndex] = new short[n];
                        for (k = 0; k < n; k++) {
                            waveXs[entityIndex][k] = Short.parseShort(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 2;
                        continue;
                    case 2:
                        waveYs[entityIndex] = new byte[n];
                        for (k = 0; k < n; k++) {
                            waveYs[entityIndex][k] = Byte.parseByte(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 3;
                        continue;
                    case 3:
                        waveFrames[entityIndex] = new byte[n];
                        for (k = 0; k < n; k++) {
                            waveFrames[entityIndex][k] = Byte.parseByte(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 4;
                        continue;
                    case 4:
                        waveSprites[entityIndex] = new byte[n];
                        for (k = 0; k < n; k++) {
                            waveSprites[entityIndex][k] = Byte.parseByte(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 5;
                        continue;
                    case 5:
                        waveDelays[entityIndex] = new byte[n];
                        for (k = 0; k < n; k++) {
                            waveDelays[entityIndex][k] = Byte.parseByte(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 6;
                        continue;
                    case 6:
                        waveTimes[entityIndex] = new int[n];
                        for (k = 0; k < n; k++) {
                            waveTimes[entityIndex][k] = Integer.parseInt(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 7;
                        continue;
                    case 7:
                        waveScores[entityIndex] = new int[n];
                        for (k = 0; k < n; k++) {
                            waveScores[entityIndex][k] = Integer.parseInt(((String) fields.elementAt(k)).trim());
                        }
                        parseState = 0;
                        entityIndex++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns null when reading fails. With a palette path, the image file holds an int data
     * length, an int splice offset and the data, and the palette file holds an int length and its
     * bytes. For example 100 data bytes, offset 40 and 30 palette bytes give 130 bytes: data 0 to
     * 39, palette at 40 to 69, then the last 60 data bytes at 70 to 129.
     */
    public static final Image loadImage(String name, String palettePath) {
        Image img = null;
        DataInputStream dis = null;
        try {
            if (palettePath != null) {
                // splice the palette block into the image bytes at the stored offset
                dis = new DataInputStream(name.getClass().getResourceAsStream(name));
                try {
                    byte[] data = new byte[dis.readInt()];
                    int paletteStart = dis.readInt();
                    dis.readFully(data);
                    dis.close();
                    // Clearing the reference after each close keeps the finally block from closing
                    // the same stream twice.
                    dis = null;
                    dis = new DataInputStream(name.getClass().getResourceAsStream(palettePath));
                    byte[] palette = new byte[dis.readInt()];
                    dis.readFully(palette);
                    dis.close();
                    dis = null;
                    byte[] imageData = new byte[data.length + palette.length];
                    System.arraycopy(data, 0, imageData, 0, paletteStart);
                    System.arraycopy(palette, 0, imageData, paletteStart, palette.length);
                    System.arraycopy(data, paletteStart, imageData, paletteStart + palette.length, data.length - paletteStart);
                    img = Image.createImage(imageData, 0, imageData.length);
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                }
            } else {
                img = Image.createImage(name);
            }
        } catch (IOException ex) {
        }

        return img;
    }

    /**
     * Reads a file whose first line is the number of lines that follow, and returns exactly that
     * many lines. A line ends only at a byte 10; byte 13 is dropped, so both line-end styles work,
     * but the last line must end with a newline too. If reading fails midway, the lines read so
     * far are returned with the rest null, and the method returns null when the count line itself
     * cannot be read.
     */
    private static final String[] readLines(String name) {
        String[] lines = null;
        int count = -1;
        int index = 0;
        StringBuffer buffer = new StringBuffer();
        int buffered = 0;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(name.getClass().getResourceAsStream(name));
            try {
                while (index != count) {
                    boolean readingLine = false;
                    buffer.setLength(0);
                    while (!readingLine) {
                        byte b = dis.readByte();
                        switch (b) {
                            case 10:
                                readingLine = true;
                                break;
                            case 13:
                                break;
                            default:
                                // Masking with 255 maps each byte to a char from 0 to 255, so
                                // Latin-1 accented letters in the files match the glyph string
                                // used by drawChar.
                                buffer.append((char) (b & 255));
                        }
                    }

                    // the first line holds the number of lines that follow
                    if (count == -1) {
                        count = Integer.parseInt(buffer.toString().trim());
                        lines = new String[count];
                    } else {
                        // The outer loop ends when index reaches count; a count of 0 returns an
                        // empty array after reading only the first line.
                        lines[index++] = buffer.toString();
                    }
                }
            } finally {
                dis.close();
            }
        } catch (IOException ex) {
        }

        return lines;
    }

    /**
     * Reads one sprite block from a stream shared by successive calls and registers it under
     * spriteId. The short read at the first call is the highest doubled index accepted, and any
     * request above it returns without reading. When sub is ahead of nextSpriteIndex, one
     * length-prefixed chunk is skipped for each step between them, two per sprite, since each
     * block holds an image chunk and a point chunk. loadAssets asks for 0, 1, 2, 3 in order, so no
     * skipping happens there.
     */
    public static final void loadSprite(int spriteId,int index,boolean pointNew,DataInputStream dis) throws IOException {
        byte[] imageData;
        short[] points = null;
        int sub = index*2;
        // Index 0, or the -1 that loadAssets stores for a fresh stream, means the stream is at its
        // header.
        if (sub==0 || spriteHeaderSize==-1) {
            spriteHeaderSize = dis.readShort();
        }
        if (sub>spriteHeaderSize) {
            return;
        }
        if (sub > nextSpriteIndex){
            for(int i=nextSpriteIndex;i<sub;i++) {
                int skipLen = dis.readInt();
                dis.skip(skipLen);
            }
        }
        imageData = new byte[dis.readInt()];
        for(int i=0;i<imageData.length;i++)
            imageData[i] = dis.readByte();
        // The point chunk is an int size, one short that is discarded, then (size - 1) / 2 shorts;
        // a size of 9 gives 4 points.
        int pointSize = dis.readInt();
        dis.readShort();
        pointSize = pointSize -1;
        points = new short[pointSize/2];
        for(int k=0;k< points.length;k++) {
            points[k] = dis.readShort();
        }

        Sprite.register(spriteId,Image.createImage(imageData, 0, imageData.length),points);
        // Points at the next block, so the following call with index + 1 reads straight on without
        // skipping.
        nextSpriteIndex=sub+2;
    }

    /**
     * Loads the shared art: m4.bin holds a short that is skipped and three length-prefixed images
     * (scroll arrows, backdrop tile, ground tile). static.bin holds four sprite blocks, registered
     * as ids 26, 14, 25 and 18, of which 26, 18 and 25 also get Sprite objects here. A read error
     * is ignored and leaves the later fields null; releaseResources unregisters the same four ids.
     */
    private static final void loadAssets() {
        byte[] data = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream("/m4.bin".getClass().getResourceAsStream("/m4.bin"));
            try {
                dis.readShort();
                data = new byte[dis.readInt()];
                for(int k = 0; k < data.length; k++)
                    data[k] = dis.readByte();
                scrollArrows = Image.createImage(data, 0, data.length);
                // The byte casts keep only the low 8 bits, so these hold the true size only for
                // images up to 127 pixels.
                scrollArrowsWidth = (byte)scrollArrows.getWidth();
                scrollArrowsHeight = (byte)scrollArrows.getHeight();

                data = new byte[dis.readInt()];
                for(int k = 0; k < data.length; k++)
                    data[k] = dis.readByte();
                backdropTile = Image.createImage(data, 0, data.length);

                data = new byte[dis.readInt()];
                for(int k = 0; k < data.length; k++)
                    data[k] = dis.readByte();
                groundTile = Image.createImage(data, 0, data.length);
                dis.close();
                dis = null;

                // Resetting the cursor makes the first loadSprite call read this file's header.
                nextSpriteIndex = 0;
                spriteHeaderSize = -1;
                dis = new DataInputStream("/static.bin".getClass().getResourceAsStream("/static.bin"));
                loadSprite(26,0,false,dis);
                loadSprite(14,1,false,dis);
                loadSprite(25,2,false,dis);
                loadSprite(18,3,false,dis);
                dis.close();
                dis = null;

                playerSprite = new Sprite(26);
                explosionSprite = new Sprite(18);
                shotSprite = new Sprite(25);
            } finally {
                if (dis != null) {
                    dis.close();
                }
            }
        }
        catch(IOException ex){
        }
    }

    /**
     * Writes the whole save as one record: language, five name and score pairs, soundMode,
     * soundOn, easyMode, savedLives, savedStage, savedScore and maxStage. loadRecord reads the
     * same fields in the same order, so a change to one must be made in both. Any failure is
     * ignored, so the previous record stays in place.
     */
    public static final void saveRecord() {
        try {

            RecordStore rs = RecordStore.openRecordStore("MetalSlug2", true);
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;

            try {
                baos = new ByteArrayOutputStream();
                (dos = new DataOutputStream(baos)).writeByte(language);

                // high scores
                for (int i = 0; i < highScoreNames.length; i++) {
                    dos.writeUTF(highScoreNames[i]);
                    dos.writeInt(highScoreValues[i]);
                }

                // sound
                dos.writeByte(soundMode);
                dos.writeBoolean(soundOn);

                // game settings
                dos.writeBoolean(easyMode);
                dos.writeByte(savedLives);
                dos.writeByte(savedStage);
                dos.writeInt(savedScore);
                dos.writeByte(maxStage);

                dos.flush();
                byte[] record = baos.toByteArray();
                dos.close();
                // A new store's first added record gets ID 1, which both the setRecord call below
                // and loadRecord's getRecord(1) rely on.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(record, 0, record.length);
                } else {
                    rs.setRecord(1, record, 0, record.length);
                }

            } finally {
                rs.closeRecordStore();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Opens the store without creating it and returns false when it is missing, empty, short or
     * unreadable; the constructor then writes a fresh record. Fields read before a failure keep
     * their new values. A language stored in the record is applied only when no language was
     * forced by the application properties.
     */
    private static boolean loadRecord() {
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            // open the record store
            rs = RecordStore.openRecordStore("MetalSlug2", false);
            byte[] record;
            try {
                // read the saved record
                record = rs.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(record));
                try {
                    // language
                    byte lang = dis.readByte();
                    if (!languageForced) {
                        language = lang;
                    }

                    // highscore
                    for (int i = 0; i < highScoreNames.length; i++) {
                        highScoreNames[i] = dis.readUTF();
                        highScoreValues[i] = dis.readInt();
                    }

                    // sound
                    soundMode = dis.readByte();
                    soundOn = dis.readBoolean();

                    // game settings
                    easyMode = dis.readBoolean();
                    savedLives = dis.readByte();
                    savedStage = dis.readByte();
                    savedScore = dis.readInt();
                    maxStage = dis.readByte();

                } finally {
                    dis.close();
                }
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            return true;
        } catch (IOException ex) {
        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }

        return false;
    }

    /**
     * Drops the loaded texts and marks them unloaded, so the next loadTexts rereads the whole
     * file. With keepSpace the first 33 strings survive in a new array, which requires texts to
     * hold at least 33 entries; without it texts becomes null and textCount 0.
     */
    public static final void resizeTexts(boolean keepSpace) {
        String[] backup = null;
        if (keepSpace) {
            backup = new String[33];
            System.arraycopy(texts, 0, backup, 0, backup.length);
        }
        for (int i = 0; i < textCount; i++) {
            texts[i] = null;
        }
        if (keepSpace) {
            texts = backup;
            textCount = backup.length;
        } else {
            texts = null;
            textCount = 0;
        }

        textsLoaded = false;
    }

    /**
     * Maps language to a text file and loads it once. Any value outside 1 to 5, including -1,
     * loads EN.txt without changing language. The stream opened here only tests that the file
     * exists; readLines opens it again.
     */
    public static final void loadTexts() {
        if (textsLoaded) {
            return;
        }
        String path;
        switch (language) {
            case 1:
                path = "/EN.txt";
                break;
            case 2:
                path = "/FR.txt";
                break;
            case 3:
                path = "/IT.txt";
                break;
            case 4:
                path = "/DE.txt";
                break;
            case 5:
                path = "/ES.txt";
                break;
            default:
                path = "/EN.txt";
                break;
        }

        InputStream is = null;

        // fall back to English when the language file is missing
        try {
            // A missing file gives a null stream, and any error while probing is treated the same
            // way: English is loaded and language becomes 1.
            if ((is = "".getClass().getResourceAsStream(path)) == null) {
                path = "/EN.txt";
                language = 1;
            }
        } catch (Throwable t) {
            path = "/EN.txt";
            language = 1;
        }
        if (is != null) {
            try {
                is.close();
                is = null;
            } catch (Throwable tt) {
            }
        }

        texts = readLines(path);
        textCount = texts.length;
        textsLoaded = true;
    }

    /**
     * The glyph's position in this string is its index into the font tables; for example '+' is 0,
     * the digits 1 to 10, the space 11 and 'A' 12. Lowercase letters are absent, so texts must be
     * uppercase. An unknown character draws nothing and returns 0, although the callers still add
     * fontSpacing after it. highlight picks the silver sheet, otherwise gold.
     */
    public static final int drawChar(Graphics g, char ch, int startX, int y, boolean highlight) {
        int index = "+0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\u00df!#%'()*,-.:?@\\\u00bf\u00a1$\u00a9/".indexOf(ch);

        if (index == -1) {
            return 0;
        }
        int x = startX;
        int advance = fontAdvance[index];

        // The whole font sheet is drawn shifted so the glyph lands at (x, y), and the clip limits
        // it to one cell. The clip is left changed, which is why drawChars and drawText save and
        // restore it.
        g.setClip(x, y, advance, fontHeight);
        g.drawImage(highlight ? fontSilver : fontGold, x - fontOffsetX[index], y - fontOffsetY[index], Graphics.TOP | Graphics.LEFT);
        return advance;

    }

    /**
     * Same drawing loop as drawText, for a char array; the caller's clip is saved first and
     * restored at the end because drawChar changes it.
     */
    public static final void drawChars(Graphics g, char[] s, int startX, int y, boolean highlight) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int x = startX;
        for (char ch : s) {
            int width = drawChar(g, ch, x, y, highlight);
            // Each glyph moves x by its advance plus fontSpacing: with advances 7 and 6 and a
            // spacing of 1, "AB" puts A at startX and B at startX + 8.
            x += width + fontSpacing;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawText(Graphics g, String str, int startX, int y, boolean highlight) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int x = startX;
        for (int i = 0, len = str.length(); i < len; i++) {
            int width = drawChar(g, str.charAt(i), x, y, highlight);
            x += width + fontSpacing;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Centres text on the 240-pixel screen width. The width counts one pixel per character plus
     * the advances, one more than textWidth gives with the spacing of 1 that loadFont sets; "AB"
     * with advances 7 and 6 gives 15 and startX (240 - 15) / 2 = 112. Every character must be in
     * the glyph string, because its index goes straight into fontAdvance.
     */
    public static final void drawTextCentered(Graphics g, String text, int y, boolean highlight) {
        int textWidth = text.length();
        for (int i = text.length() - 1; i >= 0; i--) {
            int charIndex = "+0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\u00df!#%'()*,-.:?@\\\u00bf\u00a1$\u00a9/".indexOf(text.charAt(i));
            textWidth += fontAdvance[charIndex];
        }
        int startX = (240 - textWidth) / 2;
        drawText(g, text, startX, y, highlight);
    }

    /**
     * Splits on a single delimiter after trimming. A delimiter is appended when missing so the
     * last field is captured, and a trailing one adds no empty field: "1, 2,3" and "1, 2,3," both
     * give "1", " 2", "3". Adjacent delimiters give empty fields, and fields are not trimmed,
     * which is why callers trim them. Positions are shorts, so strings must stay under 32768
     * characters.
     */
    private static final Vector splitString(String str, char delimiter) {
        Vector result = new Vector();
        if (str == null || str.length() == 0) {
            return result;
        }
        str = str.trim();
        if (!str.endsWith(String.valueOf(delimiter))) {
            str = new StringBuffer().append(str).append(delimiter).toString();
        }

        short lastPos = 0;
        short pos = (short) str.indexOf(delimiter, 0);
        while (pos >= 0) {
            result.addElement(str.substring(lastPos, pos));
            lastPos = (short) (pos + 1);
            pos = (short) str.indexOf(delimiter, lastPos);
        }

        return result;
    }

    /**
     * Null text with a positive width returns null, and blank text returns one empty line. Each
     * '~'-separated paragraph starts on a new line, and an empty paragraph adds a blank line, so
     * "A~~B" gives "A", "", "B".
     */
    public static final String[] wrapText(String text, int maxWidth) {
        if (text == null && maxWidth > 0) {
            return null;
        }
        Vector lines = new Vector();

        if (text.trim().length() == 0) {
            lines.addElement("");
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            lines.setSize(0);
            return result;
        }

        // '~' separates paragraphs; words are wrapped to fit maxWidth
        Vector paragraphs = splitString(text, '~');
        for (int i = 0; i < paragraphs.size(); i++) {
            if (((String) paragraphs.elementAt(i)).length() == 0) {
                lines.addElement("");
            } else {
                Vector words = splitString((String) paragraphs.elementAt(i), ' ');
                StringBuffer line = new StringBuffer();
                line.append((String) words.elementAt(0));
                for (short j = 1; j < words.size(); j++) {
                    String word = (String) words.elementAt(j);
                    // Greedy fill: a word joins the current line only if the joined text measures
                    // at most maxWidth, otherwise the line is stored and the word opens the next
                    // one. A single word wider than maxWidth is never broken and gets a line of
                    // its own.
                    if (textWidth(new StringBuffer().append(line.toString()).append(" ").append(word).toString()) > maxWidth) {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else {
                        line.append(" ");
                    }
                    line.append(word);
                }

                lines.addElement(line.toString());
                line.setLength(0);
                words.setSize(0);
            }
            // Each paragraph's words stay on lines of their own; a word never continues the last
            // line of the paragraph before.
            lines.trimToSize();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        lines.setSize(0);
        return result;
    }

    /**
     * Width of the string as drawText lays it out, without the spacing after the last glyph:
     * (length - 1) * fontSpacing plus each known glyph's advance. "AB" with advances 7 and 6 and
     * spacing 1 gives 14; an unknown character adds only spacing, and an empty string gives
     * -fontSpacing.
     */
    public static final int textWidth(String str) {
        int width = (str.length() - 1) * fontSpacing;
        int i = str.length();

        while (i-- > 0) {
            int index = "+0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\u00df!#%'()*,-.:?@\\\u00bf\u00a1$\u00a9/".indexOf(str.charAt(i));
            if (index != -1) {
                width += fontAdvance[index];
            }
        }

        return width;
    }

    /**
     * Loads the font once: two colourings of the same glyph sheet, made with two palettes, plus
     * font.dat, which holds a glyph count byte, the glyph height byte and for each glyph an x
     * offset short, a y offset short and an advance byte. The count is a signed byte, so the table
     * holds at most 127 glyphs. fontLoaded is set even when font.dat cannot be read, so a failed
     * load is not tried again.
     */
    private static final void loadFont() {
        if (fontLoaded) {
            return;
        }
        fontSilver = loadImage("/font.img", "/silver.plt");
        fontGold = loadImage("/font.img", "/gold.plt");
        DataInputStream fon = null;
        try {
            fon = new DataInputStream("/font.dat".getClass().getResourceAsStream("/font.dat"));
            try {
                byte count = fon.readByte();

                fontOffsetX = new short[count];
                fontOffsetY = new short[count];
                fontAdvance = new byte[count];

                fontHeight = fon.readByte();
                fontMaxAdvance = 0;

                for (int i = 0; i < count; i++) {
                    fontOffsetX[i] = fon.readShort();
                    fontOffsetY[i] = fon.readShort();
                    fontAdvance[i] = fon.readByte();

                    if (fontAdvance[i] > fontMaxAdvance) {
                        fontMaxAdvance = fontAdvance[i];
                    }
                }
                fontSpacing = 1;

            } finally {
                fon.close();
            }
        } catch (IOException ex) {
        }

        fontLoaded = true;
    }

    /**
     * Draws a bar of the given box size with bevel rows and a fill from the left. For height 7 at
     * y 150 the rows are 151 and 155 as the outer pair, 152 and 154 as the inner pair and 153 as
     * the middle. The fill covers rows y + 1 to y + height - 2 over (width - 2) columns scaled by
     * percent; width 144 at 50 percent fills (50 * 142) / 100 = 71 pixels. A percent of 0 or below
     * draws no fill, and the clip is left set to the box.
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int percent) {
        if (percent > 100) {
            percent = 100;
        }
        g.setClip(x, y, width + 1, height + 1);
        g.setColor(0, 0, 0);
        g.fillRect(x, y, width, height);

        int t = y + 1;
        int b = y + height - 2;
        int l = x + 1;
        int r = x + width - 2;

        g.setColor(153, 34, 0);
        g.drawLine(l, t, r, t);
        g.setColor(255, 204, 0);
        g.drawLine(l, b, r, b);

        t++;
        b--;

        // Short bars get only the rows that fit: the inner pair needs at least one row between the
        // outer rows.
        if (t < b) {
            g.setColor(204, 85, 0);
            g.drawLine(l, t, r, t);
            g.setColor(255, 153, 17);
            g.drawLine(l, b, r, b);

            t++;
            b--;
        }

        if (t <= b) {
            g.setColor(238, 119, 0);
            for (int i = t; i <= b; i++) {
                g.drawLine(l, i, r, i);
            }
        }

        int fillWidth = (percent * (width - 2)) / 100;
        if (fillWidth > 0) {
            g.setColor(255, 255, 187);
            g.fillRect(l, y + 1, fillWidth, height - 2);
        }
    }

    /**
     * Clears the 240 by 299 area and paints matching bands at the top and bottom; the value
     * returned, 66, is the y just below the lowest top band (61 + 5).
     */
    private static int drawBackground(Graphics g) {
        g.setClip(0, 0, 240, 299);
        g.setColor(5596757);
        g.fillRect(0, 0, 240, 299);
        g.setColor(2245666);
        g.fillRect(0, 0, 240, 47);
        g.fillRect(0, 252, 240, 47);
        g.fillRect(0, 48, 240, 8);
        g.fillRect(0, 243, 240, 8);
        g.fillRect(0, 61, 240, 5);
        g.fillRect(0, 233, 240, 5);
        return 66;
    }

    // actions below 11 belong to gameplay, the rest to the menus
    private static final byte mapKey(int key) {
        // Scans every pair for the code: in play (state 4) the first matching action below 11 is
        // returned, in the menu (state 2) the first one at 11 or above, and in any other state the
        // last match. If the code is mapped to actions 4 and 12, state 4 gives 4 and state 2 gives
        // 12. -99 means no mapping, and codes above 127 never match because keyMap holds bytes.
        byte action=-99;
        for (int k = 0; k < keyMap.length; k += 2) {
            if (key == keyMap[k]) {
                action = keyMap[k + 1];
                if ((gameState == 4 && action < 11) || (gameState == 2 && action >= 11)) {
                    return action;
                }
            }
        }
        return action;
    }

    /**
     * Each non-empty line of keys.txt must read "code=action" with both parts fitting in a byte,
     * or parsing throws. The array has a pair for every line, so each blank line leaves a 0, 0
     * pair at the end. This must run after softKeySwap is known, because the swap is applied while
     * parsing.
     */
    private static final void loadKeyMap() {
        String[] lines = readLines("/keys.txt");
        keyMap = new byte[lines.length * 2];
        int index = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0) {
                int k = lines[i].indexOf('=');
                String code = lines[i].substring(0, k).trim();
                String action = lines[i].substring(k + 1).trim();
                keyMap[index++] = Byte.parseByte(code);
                keyMap[index++] = Byte.parseByte(action);

                // With the swap property set, actions 8 and 9 and actions 16 and 17 trade places,
                // which flips what the two soft keys do.
                if (softKeySwap) {
                    switch (keyMap[index - 1]) {
                        case 8:
                            keyMap[index - 1] = 9;
                            break;
                        case 9:
                            keyMap[index - 1] = 8;
                            break;
                        case 16:
                            keyMap[index - 1] = 17;
                            break;
                        case 17:
                            keyMap[index - 1] = 16;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends the current stage and returns to the menu (state 2), choosing the next screen: bonus
     * play goes back to screen 3, the ending saves a finished game and opens screen 16, credits
     * open screen 17. Otherwise the game is saved and a score that beats the lowest high score
     * when no lives are left opens screen 9; a score of 650 against a last entry of 600 qualifies.
     */
    public static final void leaveStage() {
        // Keeps the score from before the stage's own total is copied in, so that a save with
        // lives left stores it rather than the new total.
        int prevScore = score;
        gameState = 2;
        score = GameStage.score;
        GameStage.release();
        Game.stage = null;
        if (bonusMode) {
            screen = new MainMenu((byte) 3);
            if (soundOn) {
                SoundManager.playSound(0);
            }
        } else if (endingRequested) {
            savedLives = -2;
            savedStage = Game.stageNumber;
            savedScore = 0;
            maxStage = 7;
            saveRecord();
            screen = new MainMenu((byte) 16);
            slowUntil = System.currentTimeMillis() + 5000L;
        } else if (creditsRequested) {
            screen = new MainMenu((byte) 17);
            slowUntil = System.currentTimeMillis() + 5000L;
        } else {
            // A negative lives count is a game over: the save keeps the stage but sets the score
            // to 0 and savedLives to -1.
            if (lives < 0) {
                savedLives = -1;
                savedStage = Game.stageNumber;
                savedScore = 0;
                saveRecord();
            } else {
                savedScore = prevScore;
                saveRecord();
            }
            if (lives <= 0 && score > highScoreValues[highScoreValues.length - 1]) {
                screen = new MainMenu((byte) 9);
            } else {
                screen = new MainMenu((byte) 3);
                if (soundOn) {
                    SoundManager.playSound(0);
                }
            }
        }
        frameCounter = 0;
    }

    /**
     * Called when a stage is won. Bonus play returns straight to the menu. Otherwise the next
     * stage's lives, number and score become the saved values and state 3 reloads from step 0, so
     * finishing stage 2 queues stage 3.
     */
    public static final void nextLevel() {
        score = GameStage.score;
        if (bonusMode) {
            GameStage.release();
            Game.stage = null;
            screen = new MainMenu((byte) 3);
            gameState = 2;
        } else {
            // maxStage records the stage just finished, before stageNumber moves on. Nothing is
            // stored here; step 1 of state 3 saves the new saved values.
            if (stageNumber > maxStage) {
                maxStage = stageNumber;
            }
            stageNumber++;
            savedLives = lives;
            savedStage = Game.stageNumber;
            savedScore = score;
            progressPercent = 0;
            loadStep = 0;
            gameState = 3;
        }
    }

    /**
     * Starts state 12, which unloads the stage over several frames and reopens the menu. The score
     * is recorded for saving except in bonus play, and the left soft key label is cleared.
     */
    public static final void enterTransition() {
        progressPercent = 0;
        loadStep = 0;
        if (!bonusMode) {
            savedScore = score;
        }
        gameState = 12;
        MainMenu.leftSoftKey = 0;
    }

    /**
     * Bonus play uses bonusId as the stage number with a zero score and 5 lives, or 3 in easy
     * mode, and changes no saved values.
     */
    public static final void startBonusStage(byte bonusId) {
        bonusMode = true;
        stageNumber = bonusId;
        score = 0;
        lives = 5;
        if (easyMode) {
            lives = 3;
        }
        MainMenu.startGame();
    }

    /**
     * Rereads the record to get the saved stage, lives and score; if that fails, the values
     * already in memory are used.
     */
    public static final void restoreStage() {
        bonusMode = false;
        loadRecord();
        stageNumber = savedStage;
        lives = savedLives;
        score = savedScore;
        MainMenu.startGame();
    }

    /**
     * Writes the starting values to the record before play begins, so quitting during the first
     * stage still resumes at stage 1.
     */
    public static final void startNewGame() {
        bonusMode = false;
        stageNumber = 1;
        score = 0;
        lives = 5;
        if (easyMode) {
            lives = 3;
        }
        savedStage = 1;
        savedScore = 0;
        savedLives = lives;
        saveRecord();
        MainMenu.startGame();
    }

    /**
     * Clears the flag of the action the code maps to in the current state; action 10 and unmapped
     * codes (-99) change nothing.
     */
    private static final void releaseKey(int code) {
        switch (mapKey(code)) {
            case 0: keyHeld0 = false; break;
            case 1: keyHeld1 = false; break;
            case 2: keyHeld2 = false; break;
            case 3: keyHeld3 = false; break;
            case 4: keyHeld4 = false; break;
            case 5: keyHeld5 = false; break;
            case 6: keyHeld6 = false; break;
            case 7: keyHeld7 = false; break;
            case 8: keyHeld8 = false; break;
            case 9: keyHeld9 = false; break;
            case 10: break;
            case 11: keyHeld11 = false; break;
            case 12: keyHeld12 = false; break;
            case 13: keyHeld13 = false; break;
            case 14: keyHeld14 = false; break;
            case 15: keyHeld15 = false; break;
            case 16: keyHeld16 = false; break;
            case 17: keyHeld17 = false; break;
        }
    }

    /**
     * In play any release ends the pending press, and the loop releases lastKey on its next frame;
     * elsewhere the flag is cleared at once. Negative codes are treated by their absolute value,
     * as in keyPressed.
     */
    @Override
    public final void keyReleased(int code) {
        if (gameState == 4) {
            pendingKey = -1;
        } else {
            releaseKey(Math.abs(code));
        }
    }

    /**
     * While loading or unloading (states 3, 11, 12, 13) only action 16 does anything, toggling
     * between running and paused. Otherwise it handles cheat digits, then sets the action's flag.
     * The result matters only to the play loop: false makes it clear pendingKey, so on the next
     * frame the key is released even if still held, which turns those actions into single presses;
     * true keeps the flag set until the real release.
     */
    private static final boolean pressKey(final int code) {
        final byte action = mapKey(code);
        if (gameState == 3) {
            if (action == 16) {
                gameState = 11;
            }
            return true;
        } else if (gameState == 11) {
            if (action == 16) {
                gameState = 3;
            }
            return true;
        } else if (gameState == 12) {
            if (action == 16) {
                gameState = 13;
            }
            return true;
        } else if (gameState == 13) {
            if (action == 16) {
                gameState = 12;
            }
            return true;
        } else {
            // four-digit cheat code entry, most significant digit first
            if (cheatEntry) {
                int multiplier = 0;
                switch (cheatDigitsLeft--) {
                    case 0:
                        multiplier = 1;
                        break;
                    case 1:
                        multiplier = 10;
                        break;
                    case 2:
                        multiplier = 100;
                        break;
                    case 3:
                        multiplier = 1000;
                        break;
                }
                // Each key counts as the digit (code - '0'): the keys 9, 2, 6, 5 give 9000 + 200 +
                // 60 + 5 = 9265. The completed value is compared with five fixed codes, each
                // calling a stage method or toggling a flag.
                cheatValue += multiplier * (code - '0');
                if (cheatDigitsLeft < 0) {
                    switch (cheatValue) {
                        case 9265:
                            GameStage.applyCheat();
                            break;
                        case 3589:
                            GameStage.initLevel();
                            break;
                        case 1415:
                            cheatToggle = !cheatToggle;
                            break;
                        case 7932:
                            maxStage = 7;
                            break;
                        case 2005:
                            showFps = !showFps;
                            break;
                    }
                    cheatEntry = false;
                }
            }
            // This switch still runs for a key that has just entered a cheat digit, so the digit
            // key also acts on its own action.
            switch (action) {
                case -99: return true;
                case 0: keyHeld0 = true; break;
                case 1: keyHeld1 = true; break;
                case 2: keyHeld2 = true; return false;
                case 3: keyHeld3 = true; return false;
                case 4: keyHeld4 = true; break;
                case 5: keyHeld5 = true; break;
                case 6: keyHeld6 = true; break;
                case 7: keyHeld7 = true; return false;
                case 8: keyHeld8 = true; return false;
                case 9: keyHeld9 = true; return false;
                // Starts a new code: the running value is cleared and the next four keys count as
                // digits, most significant first.
                case 10: cheatEntry = true; cheatValue = 0; cheatDigitsLeft = 3; return false;
                case 11: keyHeld11 = true; break;
                case 12: keyHeld12 = true; break;
                case 13: keyHeld13 = true; return false;
                case 14: keyHeld14 = true; return false;
                case 15: keyHeld15 = true; return false;
                case 16: keyHeld16 = true; return false;
                case 17: keyHeld17 = true; return false;
            }
            return true;
        }
    }

    /**
     * In play the code is only stored; the game thread maps and applies it, so key handling and
     * GameStage.update run on the same thread.
     */
    @Override
    public final void keyPressed(int code) {
        if (gameState == 4) {
            pendingKey = Math.abs(code);
        } else {
            pressKey(Math.abs(code));
        }
    }

    /**
     * Draws according to gameState. The splash states centre splashLogo on white: a 100 by 50 logo
     * lands at (70, 124). The loading and unloading states draw the banded background, a title
     * from texts[12] just above the bar and a state-specific line, and they also set
     * MainMenu.leftSoftKey, 2 while paused, before the soft key is drawn. Play is drawn by
     * GameStage. The fps overlay goes on top of every state.
     */
    @Override
    public final void paint(Graphics g) {
        switch (gameState) {
            case 15:
            case 0:
            case 1:
                g.setClip(0, 0, 240, 299);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, 240, 299);
                if (splashLogo != null) {
                    g.drawImage(splashLogo, (240 - splashLogo.getWidth()) >> 1, (299 - splashLogo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 2:
                MainMenu.paint(g);
                break;

            case 3:
            case 11:
            case 12:
            case 13:
                drawBackground(g);
                // The title sits one glyph row plus one pixel above the bar at y 150, whose label
                // is drawn at 160.
                drawTextCentered(g, texts[12], 149 - (fontHeight + 1), false);

                switch (gameState) {
                    case 3:
                        drawProgressBar(g, 48, 150, 144, 7, progressPercent);
                        drawTextCentered(g, new StringBuffer().append(texts[13]).append(" ").append(stageNumber).toString(), 160, false);
                        MainMenu.leftSoftKey = 0;
                        break;

                    case 11:
                    case 13:
                        drawTextCentered(g, texts[1], 150, false);
                        MainMenu.leftSoftKey = 2;
                        break;

                    case 12:
                        drawProgressBar(g, 48, 150, 144, 7, progressPercent);
                        if (MainMenu.leftSoftKey == 2) {
                            MainMenu.leftSoftKey = 0;
                        }
                        break;
                }
                MainMenu.drawSoftKey(g, true);
                break;

            case 4:
                GameStage.draw(g);
                break;
        }
        if (showFps) {
            g.setClip(5, 20, 20, 20);
            g.setColor(255, 0, 255);
            g.drawString(Integer.toString(fps), 5, 20, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Runs one loading phase per frame while the menu shows its loading screen: assets (33
     * percent), waves (66 percent), two frames at 100 percent, then the switch to menu state 3, or
     * state 2 when no language has been chosen. Phase 4 returns before the increment, so loadPhase
     * stays at 4.
     */
    private static void advanceLoading() {
        switch (loadPhase) {
            case 0:
                loadAssets();
                progressPercent = 33;
                break;

            case 1:
                loadWaves();
                progressPercent = 66;
                break;

            case 2:
            case 3:
                progressPercent = 100;
                break;

            case 4:
                byte nextState = 3;
                if (language == -1) {
                    nextState = 2;
                }
                frameCounter = 0;
                MainMenu.setState(nextState);
                if (soundOn) {
                    SoundManager.playSound(0);
                }
                return;
        }
        loadPhase++;
    }

    /**
     * Starts the closing splash: state 15 shows the logo, and run ends the program once the three
     * seconds are over.
     */
    public static final void showSplash() {
        splashDeadline = System.currentTimeMillis() + 3000L;
        splashLogo = loadImage("/iplaylogo.png", null);
        gameState = 15;
    }

    /**
     * The game loop: each frame runs the step for gameState, updates the fps reading, repaints,
     * checks for a close request and sleeps. It runs until paused is set, then stopGame resets the
     * keys and moves the state to its paused form. A frame that took 30 ms sleeps 70 ms; one that
     * took 90 ms sleeps the 20 ms minimum.
     */
    @Override
    public final void run() {
        if(running)
            return;
        else {
            while(!paused) {
                running = true;
                long timeNow = System.currentTimeMillis();
                switch (gameState) {
                    case 0:
                        // A null logo means the state was entered without showSplash, so the logo
                        // and its three-second deadline are set up here.
                        if (splashLogo == null) {
                            splashLogo = loadImage("/iplaylogo.png", null);
                            splashDeadline = System.currentTimeMillis() + 3000;
                        }
                        if (splashDeadline < System.currentTimeMillis()) {
                            splashLogo = null;
                            splashLogo = loadImage("/snklogo.png", null);
                            splashDeadline = System.currentTimeMillis() + 3000;
                            gameState = 1;
                        } else {
                            // Called on each frame until the deadline; both return at once after
                            // their first full load.
                            loadFont();
                            loadTexts();
                        }
                        break;
                    case 1:
                        if (splashDeadline < System.currentTimeMillis()) {
                            splashLogo = null;
                            screen = new MainMenu((byte) 0);
                            gameState = 2;
                        } else {
                            // Called on every frame until the second logo's deadline passes.
                            SoundManager.loadSounds();
                        }
                        break;
                    case 2:
                        // Screen state 1 runs asset loading one phase per frame and repaints at
                        // once so the bar moves; state 0 waits; any other state lets the menu read
                        // its keys.
                        switch (MainMenu.screenState) {
                            case 1:
                                advanceLoading();
                                repaint();
                                serviceRepaints();
                                break;
                            case 0:
                                break;
                            default:
                                MainMenu.handleKeys();
                        }
                        break;
                    case 3:
                        switch (loadStep) {
                            case 0:
                                // Step 0 frees the previous stage, step 1 saves the record, step 2
                                // creates the stage, steps 3 to 15 run thirteen GameStage.loadPart
                                // calls, and step 16 starts the level.
                                if (stage != null) {
                                    GameStage.release();
                                }
                                progressPercent = 0;
                                break;
                            case 1:
                                frameCounter = 0;
                                stage = null;
                                saveRecord();
                                break;
                            case 2:
                                stage = new GameStage();
                                progressPercent += 6;
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                GameStage.loadPart();
                                break;
                            case 16:
                                startTime = System.currentTimeMillis();
                                GameStage.initLevel();
                                progressPercent = 100;
                                // 99 plus the increment below makes the next frame run step 100,
                                // which enters play.
                                loadStep = 99;
                                break;
                            case 100:
                                progressPercent = 100;
                                gameState = 4;
                                pendingKey = -1;
                                lastKey = -1;
                                if (soundMode == 1) {
                                    SoundManager.playSound(0);
                                } else {
                                    SoundManager.playSound(11);
                                }
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        loadStep++;
                        break;
                    case 4:
                        // A change in pendingKey means a press or release since the last frame:
                        // the old key is released first, then the new one pressed. If pressKey
                        // returns false, pendingKey is cleared, so the next frame releases it.
                        if (pendingKey != lastKey) {
                            if (-1 != lastKey) {
                                releaseKey(lastKey);
                            }
                            lastKey = pendingKey;
                            if (-1 != lastKey) {
                                if (!pressKey(lastKey)) {
                                    pendingKey = -1;
                                }
                            }
                        }
                        GameStage.update();
                        break;
                    // The way from the menu into stage loading: the menu is freed before state 3
                    // starts at step 0.
                    case 5:
                        MainMenu.release();
                        screen = null;
                        gameState = 3;
                        progressPercent = 0;
                        loadStep = 0;
                        break;
                    case 12:
                        // Unloads over four frames: free the stage, save, build menu screen 3,
                        // then return to state 2 with the menu sound.
                        switch (loadStep) {
                            case 0:
                                GameStage.release();
                                progressPercent = 25;
                                break;
                            case 1:
                                stage = null;
                                saveRecord();
                                progressPercent = 50;
                                break;
                            case 2:
                                screen = new MainMenu((byte) 3);
                                progressPercent = 75;
                                break;
                            case 3:
                                progressPercent = 100;
                                gameState = 2;
                                frameCounter = 0;
                                if (soundOn) {
                                    SoundManager.playSound(0);
                                }
                                break;
                            case 4:
                                progressPercent = 100;
                                gameState = 2;
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        loadStep++;
                        break;
                    // This is the closing splash. Once its 3 seconds pass, msmiiplay.closeRequested
                    // is set, and the check after the repaint below destroys the MIDlet.
                    case 15:
                        if (splashDeadline < System.currentTimeMillis()) {
                            msmiiplay.closeRequested = true;
                            paused = true;
                        }
                }
                long now = System.currentTimeMillis();
                if (now - lastFpsTime >= 1000) {
                    // Frames since the last reading: if frameCounter went from 1000 to 1009 over a
                    // window of at least 1000 ms, fps is 9.
                    fps = frameCounter - lastFrameCount;
                    lastFpsTime = now;
                    lastFrameCount = frameCounter;
                }
                repaint();
                serviceRepaints();
                frameCounter++;
                if (msmiiplay.closeRequested) {
                    // exitRequested lets releaseResources run.
                    exitRequested = true;
                    midlet.destroyApp(true);
                    return;
                }
                // aim for about 100 ms per frame, sleeping at least 20 ms
                int elapsed = (int) (System.currentTimeMillis() - timeNow);
                // Frames longer than 80 ms still sleep 20 ms, so the loop always yields some time.
                if (100 - elapsed > 20) {
                    try {
                        Thread.sleep(100 - elapsed);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }
                }
            }
            // Reached only after paused ends the loop; clearing running lets a later call to run
            // start the loop again.
            running= false;
            stopGame();
            // A restart between the end of the loop and stopGame found gameThread still set.
            if (!paused && gameThread == null) {
                restart();
            }
            return;
        }
    }

    /**
     * Each time the canvas is shown, restart resumes the game thread.
     */
    @Override
    public final void showNotify() {
        restart();
    }

    /**
     * Resumes after a hide: paused is cleared, loading states stay paused, and play enters the
     * stage's pause state when activeSession is 0. A new thread starts only when gameThread is
     * null, so while the old loop is still running it simply keeps going with paused cleared.
     */
    public final void restart() {
        paused = false;
        pendingKey = -1;
        switch (gameState) {
            case 3:
                gameState = 11;
                break;
            case 4:
                if (0 == activeSession && GameStage.pauseState == 0) {
                    GameStage.pauseState = 1;
                }
        }
        // Sounds are unloaded only while activeSession is 0.
        if (0 == activeSession) {
            SoundManager.unloadSounds();
        }
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        MainMenu.needsRepaint = true;
        repaint();
        // The host calls showNotify before the canvas is current, and servicing repaints then fails.
        if (isShown()) {
            serviceRepaints();
        }

    }

    /**
     * Runs on the game thread after its loop ends. It clears gameThread so that restart will start
     * a new thread, and releases sounds. It clears every key flag so that a key held when the
     * canvas was hidden does not stay pressed. Then it moves the current state to its paused form:
     * 3 to 11, 12 to 13, and play to GameStage's pause state 1.
     */
    private static void stopGame() {
        gameThread = null;
        SoundManager.releaseSounds();
        keyHeld0 = false;
        keyHeld1 = false;
        keyHeld2 = false;
        keyHeld3 = false;
        keyHeld4 = false;
        keyHeld5 = false;
        keyHeld6 = false;
        keyHeld7 = false;
        keyHeld8 = false;
        keyHeld9 = false;
        keyHeld11 = false;
        keyHeld12 = false;
        keyHeld13 = false;
        keyHeld14 = false;
        keyHeld15 = false;
        keyHeld16 = false;
        keyHeld17 = false;
        switch (gameState) {
            case 3:
                if (loadStep == 2) {
                    stage = null;
                }
                gameState = 11;
                break;
            case 4:
                if (GameStage.pauseState == 0) {
                    GameStage.pauseState = 1;
                    break;
                }
                break;
            case 12:
                gameState = 13;
                break;
        }
    }

    /**
     * Only the flag is set; the game thread finishes its frame and then calls stopGame itself.
     */
    @Override
    public final void hideNotify() {
        paused=true;
    }
    /**
     * Does nothing unless run has set exitRequested. Otherwise it drops the images, the font
     * tables and the texts, frees the menu and stage, and unregisters the four sprite ids
     * registered by loadAssets.
     */
    public static final void releaseResources() {
        if(!exitRequested) return;
        groundTile = null;
        backdropTile = null;
        scrollArrows = null;
        fontSilver = null;
        fontGold = null;
        fontOffsetX = null;
        fontOffsetY = null;
        fontAdvance = null;
        fontLoaded = false;
        resizeTexts(false);
        if (screen != null) {
            MainMenu.release();
            screen = null;
        }
        if (stage != null) {
            GameStage.release();
            stage = null;
        }
        if (playerSprite != null) {
            playerSprite.releaseScript();
            playerSprite = null;
        }
        if (shotSprite != null) {
            shotSprite.releaseScript();
            shotSprite = null;
        }
        if (explosionSprite != null) {
            explosionSprite.releaseScript();
            explosionSprite = null;
        }
        Sprite.unregister(26);
        Sprite.unregister(25);
        Sprite.unregister(18);
        Sprite.unregister(14);
    }

    /**
     * Reads the application properties, then the saved record, then the key map, in that order on
     * purpose. The forced language must be set before loadRecord so the record cannot override it.
     * The sound defaults must be set before loadRecord so saved values replace them. softKeySwap
     * must be known before loadKeyMap applies it. The canvas is made current last, with gameState
     * 0 so the first frame starts the splash.
     */
    public Game(msmiiplay m)
    {
        this(true);
        startTime=0;
        midlet = m;
        running = false;
        language = -1;
        String ver;
        if ((ver = m.getAppProperty("MIDlet-Version")) != null) {
            version = ver.trim();
        }
        String vendorProp;
        if ((vendorProp = m.getAppProperty("MIDlet-Vendor")) != null) {
            vendor = vendorProp.trim().toUpperCase();
        }
        String name;
        if ((name = m.getAppProperty("MIDlet-Name")) != null) {
            appName = name.trim().toUpperCase();
        }
        String net = m.getAppProperty("Network-Support");
        if (net != null) {
            net = net.trim();
            // the network flag is read but not used
            if (net.equals("Y") || net.equals("y")) {
            }
        }
        String forcedLang;
        // Only the five two-letter codes in upper or lower case set a language; any other value
        // still marks the language as forced but leaves it at -1.
        if ((forcedLang = m.getAppProperty("UNITYFORCELANGUAGE")) != null) {
            forcedLanguage = forcedLang.trim();
            languageForced = true;
            if (forcedLanguage.equals("EN") || forcedLanguage.equals("en")) {
                language = 1;
            } else if (forcedLanguage.equals("FR") || forcedLanguage.equals("fr")) {
                language = 2;
            } else if (forcedLanguage.equals("IT") || forcedLanguage.equals("it")) {
                language = 3;
            } else if (forcedLanguage.equals("DE") || forcedLanguage.equals("de")) {
                language = 4;
            } else if (forcedLanguage.equals("ES") || forcedLanguage.equals("es")) {
                language = 5;
            }
        }
        soundPresent = false;
        String sound = m.getAppProperty("Sound-Present");
        if (sound != null) {
            sound = sound.trim();
            if (sound.equals("Y") || sound.equals("y")) {
                soundPresent = true;
            }
        }
        soundDefault = false;
        sound = m.getAppProperty("Sound-Default");
        if (sound != null) {
            sound = sound.trim();
            if (sound.equals("Y") || sound.equals("y")) {
                soundDefault = true;
            }
        }
        softKeySwap = false;
        String swap = m.getAppProperty("SOFTKEY_SWAP");
        if (swap != null) {
            swap = swap.trim();
            if (swap.equals("Y") || swap.equals("y")) {
                softKeySwap = true;
            }
        }
        soundOn = soundDefault;
        if (soundDefault) {
            soundMode = 2;
        } else {
            soundMode = 0;
        }
        easyMode = false;
        // With no readable record, the defaults set above are written as a new record.
        if (!loadRecord()) {
            if (!languageForced && language == 0) {
                language = 1;
            }
            saveRecord();
        }

        loadKeyMap();
        loadPhase = 0;
        fps = 0;
        frameCounter = 0;
        lastFpsTime = 0L;
        lastFrameCount = 0;
        spareIntH = 0;
        spareIntI = 0;
        stageNumber = 0;
        progressPercent = 0;
        gameState = 0;
        msmiiplay.display.setCurrent(this);
    }

    /**
     * Non-null while a game loop thread exists; set by restart and cleared by stopGame.
     */
    public static Thread gameThread = null;
    public static boolean exitRequested = false;
    /**
     * restart pauses play and unloads sounds only while this is 0.
     */
    public static byte activeSession = 0;
    /**
     * Set to 0 by the constructor and to the current time at loading step 16.
     */
    public long startTime;

}
