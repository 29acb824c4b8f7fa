/*
 * Runs the game's front-end screens as a state machine held in static fields. setState fills the
 * menu entries, text lines or name buffer for a numbered screen. handleKeys reads the Game key
 * flags to move the cursor, scroll or change screen, and paint draws whatever screenState selects.
 * The constructor has to run first because it loads the menu sprites and the texts that the draw
 * paths use, and release drops them again. Most draw routines return early unless needsRepaint is
 * set, so the key handlers and setState set it. High-score names and values are copied out of Game
 * before the list screen and cleared when it is left.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The main menu class of the game.
 */
public final class MainMenu
{
	// characters selectable in the name entry screen
	private static final String NAME_CHARS = "+0123456789 ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c7\u00ca\u00c2\u00db\u00d4\u00ce\u00c9\u00c1\u00da\u00d3\u00cd\u00c8\u00c0\u00d9\u00d2\u00cc\u00cb\u00c4\u00dc\u00d6\u00cf\u00d1\u00df!#%'()*,-.:?@\\\u00bf\u00a1$\u00a9/";

	/**
	 * Number of the screen shown, read by handleKeys and paint. setState changes it, and drawTitle
	 * also moves it from 0 to 1 directly.
	 */
	public static byte screenState;

	/**
	 * Lets the single-entry screens 20, 25, 30, 33, 39 and 43 be drawn once by paint. setState
	 * clears it and paint sets it after the first draw.
	 */
	public static boolean introShown = false;

	/**
	 * Text that screens 27, 28, 44 and 45 wrap into lines, so it has to be set before setState is
	 * called for them.
	 */
	public static String pendingText;

	// name table used for high scores //
	public static char[] nameChars;
	/**
	 * Slot of nameChars being edited. The keyHeld14 and keyHeld15 handlers keep it in
	 * 0..nameChars.length-1 and wrap it at both ends.
	 */
	public static int charIndex;

	/**
	 * Copies of Game's high-score names and values, indexed in parallel, taken when the list
	 * screen opens. drawList reads them, and confirming on screen 11 or 31 nulls them.
	 */
	public static String[] highScoreNames;
	public static int[] highScores;

	// menu data //
	public static byte titleIndex;
	/**
	 * Text indices of the current menu's entries in display order, trimmed by setState to the
	 * number actually filled. A value of -1 is a row with no label of its own, and null means the
	 * screen has no menu.
	 */
	public static byte[] menuItems;
	/**
	 * Text indices for the soft key labels; a negative value hides that label. setState resets
	 * them to 10 and -1.
	 */
	public static byte leftSoftKey;
	public static byte rightSoftKey;
	/**
	 * Index into menuItems of the highlighted entry.
	 */
	public static int cursor = 0;
	/**
	 * First menuItems index drawn by drawMenu, which starts its row loop here.
	 */
	public static int scrollTop = 0;
	/**
	 * Last index that fitted above menuBottomY in the latest drawMenu, or the last index when all
	 * rows fit. The down key scrolls once the cursor passes it.
	 */
	public static int scrollBottom; // evaluated at render time
	/**
	 * Lowest y for list, text and menu rows, taken from drawSoftKey's return. When the left soft
	 * key is hidden, the value left by an earlier screen stays.
	 */
	public static int menuBottomY; // evaluated at render time
	/**
	 * setState sets this to the item count, and drawMenu narrows it once the rows overflow. The up
	 * key uses it to place scrollTop when the cursor wraps to the last item.
	 */
	public static int visibleCount;
	public static boolean needsRepaint = false;

	/**
	 * Wrapped lines for the text screens, or one numbered label per rank on the high-score
	 * screens.
	 */
	public static String[] lines;
	/**
	 * Wrapped heading text of the credits screens 16 and 17; titleY holds its current top.
	 */
	public static String[] titleLines;
	public static int titleY;
	/**
	 * Top of the scrolling body lines in credits phase 1.
	 */
	public static int textY;
	/**
	 * Index of the first line or high-score row drawn. The up key lowers it down to 0, and the
	 * down key raises it until atEnd is set.
	 */
	public static short firstVisible;
	/**
	 * Set by drawList and drawText when the last row fitted on screen; it stops further scrolling
	 * down.
	 */
	public static boolean atEnd;

	/**
	 * Sprite over set 20. Frame 0 is drawn by drawLogo, and frames 1 to 3 are the middle, upper
	 * and lower background tiles.
	 */
	public static Sprite backgroundSprite;
	/**
	 * Vertical shake added to the logo position during the title intro.
	 */
	public static int menuOffsetY;

	/**
	 * Four sprites over set 19 showing frames 0 to 3. They are laid out as a title, a subtitle and
	 * a pair placed side by side below them.
	 */
	public static Sprite titleSprite;
	public static Sprite subtitleSprite;
	public static Sprite optionsSprite;
	public static Sprite exitSprite;

	/**
	 * X stops for each slide. Index 0 is the start position. The sprite moves toward each later
	 * stop in turn and reverses at each one, so it swings past the centre before settling.
	 */
	public static int titleTargets[];
	public static int subtitleTargets[];
	/**
	 * Index of the next stop in the matching targets array; that sprite's slide ends when the
	 * index reaches the array length.
	 */
	public static int titleTarget;
	public static int subtitleTarget;
	/**
	 * Pixels moved per intro frame, one frame width in size; a negative value moves left. The sign
	 * flips at each stop.
	 */
	public static int titleSpeed;
	public static int subtitleSpeed;
	/**
	 * Set once both slides have reached their last stop; drawTitle waits for it before showing the
	 * lower pair and leaving the intro.
	 */
	public static boolean slideDone;

	/**
	 * Top y of the vertically centred middle background band, computed once from the band frame's
	 * height.
	 */
	public static int middleBandTop;
	/**
	 * Value of Game.frameCounter when the title intro began; drawTitle times every intro step as
	 * an offset from it.
	 */
	public static int menuBase;

	/**
	 * Credits stage: 0 shows the heading, 1 scrolls, and 2 waits before leaving.
	 */
	public static int phase = 0;
	/**
	 * Set by a confirm key during credits phases 1 and 2; drawCredits then jumps to phase 2 with
	 * the wait already expired.
	 */
	public static boolean skipRequested = false;

	// constructor.
	public MainMenu( byte screen )
	{
		// initialize table data
		resetState();
		// Clearing comes before loading so that screen data left by an earlier menu is dropped
		// first.
		clearText();

		// load menu sprites
		loadResources();

		// Texts are loaded before setState, which wraps Game.texts entries for the text screens.
		Game.loadTexts();

		// drawTitle checks for menuBase + 1 onward, so the intro layout is placed on the frame
		// after this one.
		if ( screen == 0 )
			MainMenu.menuBase = Game.frameCounter;

		setState( screen );
		// The credits stage and skip flag are reset after setState, so a credits screen starts
		// from its first stage.
		MainMenu.phase = 0;
		MainMenu.skipRequested = false;
	}

	/**
	 * Reverses the constructor. It clears menu and text state, drops the name and score copies,
	 * releases the sprite scripts and unregisters sets 20 and 19. It dereferences each sprite, so
	 * it expects them to be loaded.
	 */
	public final static void release()
	{
		resetState();
		clearText();
		nameChars = null;

		if ( highScoreNames != null )
		{
			for ( int i = 0; i < highScoreNames.length; i++ )
				highScoreNames[i] = null;
			highScoreNames = null;
		}

		if ( highScores != null )
			highScores = null;

		backgroundSprite.releaseScript();
		backgroundSprite = null;
		// The set is unregistered only after the sprite using it has released its script; set 19
		// below follows the same order.
		Sprite.unregister( 20 );

		titleSprite.releaseScript();
		titleSprite = null;
		subtitleSprite.releaseScript();
		subtitleSprite = null;
		optionsSprite.releaseScript();
		optionsSprite = null;
		exitSprite.releaseScript();
		exitSprite = null;
		Sprite.unregister( 19 );

		titleTargets = null;
		subtitleTargets = null;
	}

	/**
	 * Handles key input for the current menu screen.
	 */
	public final static void handleKeys()
	{
		// special case (name entry)
		if ( screenState == 9 )
		{
			// In name entry these two keys move between slots, wrapping from the first slot to the
			// last and back.
			if ( Game.keyHeld14 )
			{
				Game.keyHeld14 = false;
				needsRepaint = true;
				--charIndex;
				if ( charIndex < 0 )
					charIndex = nameChars.length - 1;
			}
			if ( Game.keyHeld15 )
			{
				Game.keyHeld15 = false;
				needsRepaint = true;
				// The modulo wraps the last slot back to 0; with 3 slots, slot 2 becomes 0.
				charIndex = ( charIndex + 1 ) % nameChars.length;
			}
			if ( Game.keyHeld12 )
			{
				Game.keyHeld12 = false;
				needsRepaint = true;
				// move the char in the current slot one step back
				int i = NAME_CHARS.indexOf( nameChars[charIndex] );
				--i;

				switch ( screenState )
				{
					case 9:
						// Stepping back from the first char of NAME_CHARS wraps to its last char.
						if ( i == -1 )
							i = NAME_CHARS.length() - 1;
						break;

					default:
						break;
				}

				nameChars[charIndex] = NAME_CHARS.charAt( i );
			}
			if ( Game.keyHeld11 )
			{
				Game.keyHeld11 = false;
				needsRepaint = true;
				// move the char in the current slot one step forward
				int i = NAME_CHARS.indexOf( nameChars[charIndex] );
				++i;

				switch ( screenState )
				{
					case 9:
						// Stepping past the last char wraps to the first, so a slot cycles through
						// the whole set.
						if ( i == NAME_CHARS.length() )
							i = 0;
						break;

					default:
						break;
				}

				nameChars[charIndex] = NAME_CHARS.charAt( i );
			}
			// Either confirm key ends entry. The score replaces the lowest entry only if it is
			// strictly higher, and the loop below moves it up.
			if ( Game.keyHeld16 || Game.keyHeld13 )
			{
				Game.keyHeld16 = false;
				Game.keyHeld13 = false;
				needsRepaint = true;
				switch ( screenState )
				{
					case 9:
						{
							if ( Game.score > Game.highScoreValues[Game.highScoreValues.length - 1] )
							{
								// add score to hall of fame
								Game.highScoreValues[Game.highScoreValues.length - 1] = Game.score;
								Game.highScoreNames[Game.highScoreValues.length - 1] = new String( nameChars );

								// sort scores
								for ( int i = Game.highScoreValues.length - 1; i > 0; --i )
								{
									if ( Game.highScoreValues[i] > Game.highScoreValues[i - 1] )
									{
										String tmpName = Game.highScoreNames[i - 1];
										int tmpVal = Game.highScoreValues[i - 1];
										Game.highScoreNames[i - 1] = Game.highScoreNames[i];
										Game.highScoreValues[i - 1] = Game.highScoreValues[i];
										Game.highScoreNames[i] = tmpName;
										Game.highScoreValues[i] = tmpVal;

										tmpName = null;
									}
									else
										break;
								}
							}

							// save high scores
							Game.saveRecord();
						}

						// The list screen reads local copies, so they are taken from Game after
						// the update.
						highScoreNames = new String[Game.highScoreNames.length];
						highScores = new int[Game.highScoreNames.length];
						for ( int i = 0; i < Game.highScoreNames.length; ++i )
						{
							highScoreNames[i] = Game.highScoreNames[i];
							highScores[i] = Game.highScoreValues[i];
						}

						setState( (byte) 11 );
						break;

					default:
						break;
				}
			}

			// Name entry handles no other keys.
			return;
		}

		// general case (menus)
		if ( Game.keyHeld11 )
		{
			// keyHeld11 moves up: on menu screens it moves the cursor, and on text and list
			// screens it moves the first visible line.
			Game.keyHeld11 = false;
			needsRepaint = true;
			switch ( screenState )
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 21:
				case 22:
				case 29:
				case 38:
				{
					// Moving above scrollTop scrolls the menu up one row.
					if ( cursor > 0 )
					{
						--cursor;
						if ( cursor < scrollTop )
							--scrollTop;
					}
					else // wrap menu
					{
						// Wrapping from the first entry to the last scrolls so the last rows end
						// on it. For 12 entries with visibleCount 8, the cursor becomes 11 and
						// scrollTop becomes 3.
						cursor = menuItems.length - 1;
						scrollTop = cursor - visibleCount;
						if ( scrollTop < 0 )
							scrollTop = 0;
					}
					break;
				}
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 26:
				case 27:
				case 28:
				case 30:
				case 31:
				case 33:
				case 34:
				case 35:
				{
					// firstVisible stops at 0.
					if ( firstVisible > 0 )
						--firstVisible;
					break;
				}
				default:
					break;
			}
			return;
		}
		else if ( Game.keyHeld12 )
		{
			// keyHeld12 moves down, mirroring the up key.
			Game.keyHeld12 = false;
			needsRepaint = true;
			switch ( screenState )
			{
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 21:
				case 22:
				case 29:
				case 38:
				{
					if ( cursor < menuItems.length - 1 )
					{
						++cursor;
						// Passing the last row that fitted in the previous draw scrolls one row;
						// drawMenu recomputes scrollBottom on the next paint.
						if ( cursor > scrollBottom )
							++scrollTop;
					}
					else
					{
						// Moving past the last entry returns to the top with scrolling reset.
						cursor = 0;
						scrollTop = 0;
						scrollBottom = scrollTop + visibleCount;
					}
					break;
				}
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 26:
				case 27:
				case 28:
				case 30:
				case 31:
				case 33:
				case 34:
				case 35:
				{
					// atEnd comes from the last draw, so scrolling stops once the final line is on
					// screen. The length check also keeps firstVisible a valid index.
					if ( !atEnd )
					{
						// scroll down
						if ( firstVisible < lines.length - 1 )
							++firstVisible;
					}
					break;
				}
				default:
					break;
			}
			return;
		}
		else if ( Game.keyHeld17 )
		{
			// keyHeld17 acts only on screen 18, returning to screen 4. This branch does not
			// return, so a confirm key set in the same frame is still handled below on the new
			// screen.
			Game.keyHeld17 = false;
			needsRepaint = true;
			switch ( screenState )
			{
				case 18:
				{
					setState( (byte) 4 );
					break;
				}
				default:
					break;
			}
		}

		// Everything below handles the confirm keys keyHeld13 and keyHeld16.
		if ( !Game.keyHeld13 && !Game.keyHeld16 )
			return;

		Game.keyHeld13 = false;
		Game.keyHeld16 = false;
		// enter
		needsRepaint = true;

		// the item selected in a menu
		byte selectedItem = -1;
		// Text and list screens have no menuItems, so selectedItem stays -1 and screenState alone
		// decides the action.
		if ( menuItems != null )
			selectedItem = menuItems[cursor];

		switch ( screenState )
		{
			case 2:
			{
				Game.resizeTexts( false );

				// Items 34 to 38 map to languages 1 to 5, and any other item falls back to 1.
				// Texts are reloaded before saving, so the next screen shows the new language.
				switch ( selectedItem )
				{
					case 34:
						Game.language = 1;
						break;
					case 35:
						Game.language = 2;
						break;
					case 36:
						Game.language = 3;
						break;
					case 37:
						Game.language = 4;
						break;
					case 38:
						Game.language = 5;
						break;
					default:
						Game.language = 1;
						break;
				}

				// update resources
				Game.loadTexts();

				Game.saveRecord();
				setState( (byte) 3 );
				return;
			}
			case 3:
			{
				// Each item opens its own screen; 67 and 68 both lead to screen 7.
				switch ( selectedItem )
				{
					case 39:
						setState( (byte) 4 );
						return;
					case 44:
						highScoreNames = new String[Game.highScoreNames.length];
						highScores = new int[Game.highScoreNames.length];
						for ( int i = 0; i < Game.highScoreNames.length; ++i )
						{
							highScoreNames[i] = Game.highScoreNames[i];
							highScores[i] = Game.highScoreValues[i];
						}
						setState( (byte) 11 );
						firstVisible = 0;
						return;
					case 45:
						setState( (byte) 5 );
						return;
					case 46:
						setState( (byte) 6 );
						return;
					case 50:
						setState( (byte) 15 );
						firstVisible = 0;
						return;
					case 67:
						setState( (byte) 7 );
						return;
					case 68:
						setState( (byte) 7 );
						return;
					case 85:
						setState( (byte) 29 );
						return;
					default:
						return;
				}
			}
			case 4:
			{
				switch ( selectedItem )
				{
					case 43:
						setState( (byte) 10 );
						break;
					case 51:
						setState( (byte) 3 );
						break;
					case 52:
						// A savedLives of -1 or less starts a fresh game at once; otherwise screen
						// 8 asks first.
						if ( Game.savedLives <= -1 )
							Game.startNewGame();
						else
							setState( (byte) 8 );
						break;
					case 53:
						// Item 53 is listed only when savedLives is -1 or more. Exactly -1 shows
						// screen 18, and any higher value restores the saved stage.
						if ( Game.savedLives == -1 )
							setState( (byte) 18 );
						else
							Game.restoreStage();
						break;
					default:
						break;
				}
				return;
			}
			case 5:
			{
				switch ( selectedItem )
				{
					case 3:
						// Sound mode cycles 0, 1, 2, 0. This branch saves and returns itself,
						// skipping the save shared by the other items.
						switch ( Game.soundMode )
						{
							case 0:
								Game.soundMode = 1;
								break;
							case 1:
								Game.soundMode = 2;
								break;
							case 2:
								Game.soundMode = 0;
								break;
							default:
								break;
						}
						Game.saveRecord();
						return;
					case 4:
						// Turning sound on plays sound 0; turning it off releases the loaded
						// sounds.
						Game.soundOn = !Game.soundOn;
						if ( Game.soundOn )
							SoundManager.playSound( 0 );
						else
							SoundManager.releaseSounds();
						break;
					case 33:
						setState( (byte) 2 );
						break;
					case 40:
						Game.easyMode = !Game.easyMode;
						break;
					case 51:
						setState( (byte) 3 );
						break;
					default:
						break;
				}
				// Every other item of this screen, including the ones that change screen, saves
				// the settings.
				Game.saveRecord();
				return;
			}
			case 6:
			{
				switch ( selectedItem )
				{
					case 47:
						setState( (byte) 12 );
						return;
					case 48:
						setState( (byte) 13 );
						return;
					case 49:
						setState( (byte) 14 );
						return;
					case 51:
						setState( (byte) 3 );
						return;
					default:
						return;
				}
			}
			case 7:
			{
				switch ( selectedItem )
				{
					case 15:
						Game.showSplash();
						return;
					case 16:
						setState( (byte) 3 );
						return;
					default:
						return;
				}
			}
			case 8:
			{
				switch ( selectedItem )
				{
					case 15:
						Game.startNewGame();
						break;
					case 16:
						setState( (byte) 4 );
						break;
					default:
						break;
				}
				return;
			}
			case 10:
			{
				switch ( selectedItem )
				{
					case 51:
						setState( (byte) 4 );
						return;
					default:
						// Each entry before item 51 is a stage, so cursor + 1 is its number; the
						// third entry starts stage 3.
						Game.startBonusStage( (byte) ( cursor + 1 ) );
						return;
				}
			}
			case 11:
			{
				// Confirming on the list drops the score copies before returning to screen 3.
				if ( highScoreNames != null )
				{
					for ( int i = 0; i < highScoreNames.length; i++ )
						highScoreNames[i] = null;
				}

				highScoreNames = null;
				highScores = null;

				setState( (byte) 3 );
				return;
			}
			case 12:
			case 13:
			case 14:
			{
				setState( (byte) 6 );
				return;
			}
			case 15:
			{
				setState( (byte) 3 );
				return;
			}
			case 16:
			case 17:
			{
				// During credits a confirm only sets the skip flag, which drawCredits acts on. In
				// phase 0 it is ignored.
				if ( phase != 0 )
				{
					skipRequested = true;
					return;
				}
				break;
			}
			case 18:
			{
				// Score and lives are zeroed after restoreStage, so they override what it sets.
				Game.restoreStage();
				Game.score = 0;
				Game.lives = 0;
				return;
			}
			// These screens take no action on confirm.
			case 20:
				return;
			case 21:
			{
				setState( (byte) 3 );
				return;
			}
			case 22:
			{
				switch ( selectedItem )
				{
					case 72:
						setState( (byte) 3 );
						break;
					case 73:
						setState( (byte) 23 );
						break;
					default:
						break;
				}
				return;
			}
			case 25:
				return;
			case 26:
			{
				setState( (byte) 3 );
				return;
			}
			case 27:
			{
				setState( (byte) 22 );
				return;
			}
			case 28:
			{
				setState( (byte) 3 );
				return;
			}
			case 29:
			{
				switch ( selectedItem )
				{
					case 51:
						setState( (byte) 3 );
						break;
					case 86:
						setState( (byte) 30 );
						break;
					case 87:
						setState( (byte) 33 );
						break;
					case 89:
						setState( (byte) 38 );
						break;
					default:
						break;
				}
				return;
			}
			case 30:
				return;
			case 31:
			{
				if ( highScoreNames != null )
				{
					for ( int i = 0; i < highScoreNames.length; i++ )
						highScoreNames[i] = null;
				}

				highScoreNames = null;
				highScores = null;

				setState( (byte) 29 );
				return;
			}
			case 32:
			{
				setState( (byte) 29 );
				return;
			}
			case 33:
				return;
			case 34:
			{
				setState( (byte) 29 );
				return;
			}
			case 35:
			{
				setState( (byte) 29 );
				return;
			}
			case 38:
			{
				switch ( selectedItem )
				{
					case 51:
						setState( (byte) 29 );
						return;
					default:
						// Any entry other than 51 leads to screen 39, whatever its row.
						setState( (byte) 39 );
						return;
				}
			}
			case 39:
				return;
			case 40:
			{
				setState( (byte) 29 );
				return;
			}
			case 41:
			{
				setState( (byte) 29 );
				return;
			}
			case 44:
			case 45:
			{
				setState( (byte) 3 );
				break;
			}
			default:
				break;
		}
		return;
	}

	public static void paint( Graphics g )
	{
		// Screen 0 animates the title intro. Screen 1 redraws the settled title block and progress
		// bar on every call, with no repaint check.
		switch ( screenState )
		{
			case 0:
			{
				drawTitle( g );
				return;
			}
			case 1:
			{
				drawBackground( g );
				drawLogo( g );
				// The clip is reset to the full 240 by 299 screen before the title block and bar
				// are drawn.
				g.setClip( 0, 0, 240, 299 );

				drawTitleBlock( g, 1 );

				// draw loading bar
				Game.drawText( g, Game.texts[12],
							( 240 - Game.textWidth( Game.texts[12] ) ) / 2,
							Game.loadingBarY - Game.fontHeight - 10, false );
				// The bar is centred horizontally at loadingBarY, which drawTitle sets before
				// switching to this screen.
				Game.drawProgressBar( g, ( 240 - Game.loadingBarWidth ) / 2,
										Game.loadingBarY, Game.loadingBarWidth, 7, Game.progressPercent );
				return;
			}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 18:
				drawMenu( g );
				return;
			case 9:
			{
				drawNameEntry( g );
				return;
			}
			case 11:
				drawList( g );
				return;
			case 12:
			case 13:
			case 14:
			case 15:
				drawText( g );
				break;
			case 16:
			case 17:
				drawCredits( g );
				return;
			case 20:
			case 25:
			case 30:
			case 33:
			case 39:
			case 43:
			{
				// Single-entry screens draw once on entry; later calls draw nothing until setState
				// clears introShown.
				if ( !introShown )
				{
					drawMenu( g );
					introShown = true;
					return;
				}
				break;
			}
			case 21:
			case 22:
			case 29:
			case 38:
			{
				drawMenu( g );
				return;
			}
			case 23:
			case 24:
			{
				drawNameEntry( g );
				return;
			}
			case 26:
			case 27:
			case 28:
			case 34:
			case 35:
			case 40:
			case 41:
			{
				drawText( g );
				return;
			}
			case 31:
			{
				drawList( g );
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Initializes data for menu screen. Note, special data containers(e.g., name
	 * tables or text line arrays) are set to null when not in use.
	 * 
	 * @param screen The screen to be displayed.
	 */
	public static final void setState( byte screen )
	{
		// Every screen change starts with the cursor, scroll and text state cleared.
		resetState();
		clearText();

		screenState = screen;
		// Entries are collected into a 20-slot buffer with i counting them, then trimmed at the
		// end.
		menuItems = new byte[20];
		int i = 0;
		titleIndex = -1;
		leftSoftKey = 10;
		rightSoftKey = -1;

		needsRepaint = true;

		switch ( screenState )
		{
			case 2:
			{
				titleIndex = 33;
				menuItems[i++] = 34;
				menuItems[i++] = 35;
				menuItems[i++] = 36;
				menuItems[i++] = 37;
				menuItems[i++] = 38;
				break;
			}
			case 3:
			{
				menuItems[i++] = 39;
				menuItems[i++] = 44;
				menuItems[i++] = 45;
				menuItems[i++] = 46;
				menuItems[i++] = 50;
				menuItems[i++] = 67;
				break;
			}
			case 4:
			{
				titleIndex = 39;
				menuItems[i++] = 52;
				// Item 53 is offered only when savedLives is -1 or more.
				if ( Game.savedLives >= ( -1 ) )
					menuItems[i++] = 53;
				menuItems[i++] = 43;
				menuItems[i++] = 51;
				break;
			}
			case 5:
			{
				titleIndex = 45;
				menuItems[i++] = 40;
				if ( Game.soundPresent )
					menuItems[i++] = 4;
				if ( Game.soundPresent )
					menuItems[i++] = 3;
				if ( !Game.languageForced )
					menuItems[i++] = 33;
				menuItems[i++] = 51;
				break;
			}
			case 6:
			{
				titleIndex = 46;
				menuItems[i++] = 47;
				menuItems[i++] = 48;
				menuItems[i++] = 49;
				menuItems[i++] = 51;
				break;
			}
			case 7:
			{
				titleIndex = 67;
				menuItems[i++] = 15;
				menuItems[i++] = 16;
				break;
			}
			case 8:
			{
				titleIndex = 14;
				menuItems[i++] = 15;
				menuItems[i++] = 16;
				break;
			}
			case 9:
			{
				titleIndex = 44;
				// Three slots starting at 'A', with the first slot selected.
				nameChars = new char[3];
				nameChars[0] = 'A';
				nameChars[1] = 'A';
				nameChars[2] = 'A';
				cursor = 0;
				charIndex = 0;
				break;
			}
			case 10:
			{
				titleIndex = 43;
				// One entry per stage up to Game.maxStage, all using text 13; drawMenu appends the
				// row number. Together with the final item 51, the 20-slot buffer holds up to 19
				// stages.
				for ( int j = 0; j < Game.maxStage; j++ )
					menuItems[i++] = 13;
				menuItems[i++] = 51;
				break;
			}
			case 11:
			{
				titleIndex = 44;
				menuItems = null;
				// Builds one numbered label per rank, separated by ~ as the other texts built here
				// are.
				StringBuffer sb = new StringBuffer();
				for ( int j = 0; j < Game.highScoreValues.length; j++ )
					sb.append( Integer.toString( j + 1 ) + ".~" );
				lines = Game.wrapText( sb.toString(), 240 );
				break;
			}
			case 12:
			{
				titleIndex = 47;
				menuItems = null;
				lines = Game.wrapText( Game.texts[59], 230 );
				leftSoftKey = 51;
				break;
			}
			case 13:
			{
				titleIndex = 48;
				menuItems = null;
				lines = Game.wrapText( Game.texts[60], 230 );
				leftSoftKey = 51;
				break;
			}
			case 14:
			{
				titleIndex = 49;
				menuItems = null;
				lines = Game.wrapText( Game.texts[61], 230 );
				leftSoftKey = 51;
				break;
			}
			case 15:
			{
				titleIndex = 50;
				menuItems = null;
				// The application name, vendor and version head the text, followed by pairs of
				// text entries.
				String text = Game.appName + "~" + Game.vendor + "~" + Game.version + "~~";
				text += Game.texts[54] + " :~    " + Game.texts[55] + "~~";
				text += Game.texts[57] + " :~    " + Game.texts[58] + "~~";
				// append key assignments
				text += Game.texts[62] + " :~" + Game.texts[63];
				lines = Game.wrapText( text, 230 );
				leftSoftKey = 51;
				break;
			}
			case 16:
			{
				menuItems = null;
				titleLines = Game.wrapText( Game.texts[64], 230 );
				// Centres the wrapped heading vertically. Three lines with fontHeight 14 give (299
				// - 45) / 2 = 127.
				titleY = ( 299 - ( titleLines.length * ( Game.fontHeight + 1 ) ) ) / 2;
				lines = Game.wrapText( Game.texts[62] + " :~"
										+ Game.texts[63], 230 );
				break;
			}
			case 17:
			{
				menuItems = null;
				titleLines = Game.wrapText( Game.texts[65], 230 );
				titleY = ( 299 - ( titleLines.length * ( Game.fontHeight + 1 ) ) ) / 2;
				lines = Game.wrapText( Game.texts[62] + " :~"
										+ Game.texts[63], 230 );
				break;
			}
			case 18:
			{
				// One entry and a right soft key. Confirm restores the stage, and keyHeld17
				// returns to screen 4.
				menuItems[i++] = 66;
				rightSoftKey = 51;
				break;
			}
			case 20:
			case 25:
			case 30:
			case 33:
			case 39:
			case 43:
			{
				titleIndex = 69;
				menuItems[i++] = 70;
				// These screens have no left soft key, so drawHeader leaves menuBottomY at its
				// earlier value.
				leftSoftKey = -1;
				introShown = false;
				break;
			}
			case 21:
			{
				titleIndex = 71;
				// A -1 entry leaves drawMenu's item string unchanged, so as the first row it is
				// drawn as an empty line.
				menuItems[i++] = -1;
				menuItems[i++] = 72;
				break;
			}
			case 22:
			{
				titleIndex = 71;
				menuItems[i++] = 72;
				menuItems[i++] = 73;
				break;
			}
			case 23:
			{
				titleIndex = 74;
				// Fourteen blank slots; screen 24 below uses ten.
				nameChars = new char[14];
				for ( int j = 0; j < 14; ++j )
					nameChars[j] = ' ';
				charIndex = 0;
				cursor = 0;
				rightSoftKey = 51;
				break;
			}
			case 24:
			{
				titleIndex = 74;
				nameChars = new char[10];
				for ( int j = 0; j < 10; ++j )
					nameChars[j] = ' ';
				charIndex = 0;
				cursor = 0;
				rightSoftKey = 51;
				break;
			}
			case 26:
			{
				titleIndex = 77;
				menuItems = null;
				lines = Game.wrapText( Game.texts[78], 230 );
				break;
			}
			case 27:
			{
				titleIndex = 77;
				menuItems = null;
				lines = Game.wrapText( pendingText, 230 );
				break;
			}
			case 28:
			{
				titleIndex = 77;
				menuItems = null;
				lines = Game.wrapText( pendingText, 230 );
				break;
			}
			case 29:
			{
				titleIndex = 85;
				menuItems[i++] = 86;
				menuItems[i++] = 87;
				menuItems[i++] = 89;
				menuItems[i++] = 90;
				menuItems[i++] = 51;
				break;
			}
			case 31:
			{
				titleIndex = 91;
				menuItems = null;

				StringBuffer sb = new StringBuffer();
				for ( int j = 0; j < Game.highScoreValues.length; j++ )
					sb.append( Integer.toString( j + 1 ) + ".~" );
				lines = Game.wrapText( sb.toString(), 240 );
				break;
			}
			case 32:
			{
				titleIndex = 84;
				menuItems = null;
				lines = Game.wrapText( Game.texts[92], 230 );
				break;
			}
			case 34:
			{
				titleIndex = 87;
				menuItems = null;
				lines = Game.wrapText( Game.texts[93], 230 );
				break;
			}
			case 35:
			{
				titleIndex = 84;
				menuItems = null;
				lines = Game.wrapText( Game.texts[94], 230 );
				break;
			}
			case 38:
			{
				titleIndex = 96;
				// Ten unlabelled rows followed by item 51. The cursor starts on the fifth row,
				// with the fourth row at the top.
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = -1;
				menuItems[i++] = 51;
				cursor = 4;
				scrollTop = 3;
				break;
			}
			case 40:
			{
				titleIndex = 95;
				menuItems = null;
				lines = Game.wrapText( Game.texts[97], 230 );
				break;
			}
			case 41:
			{
				titleIndex = 84;
				menuItems = null;
				lines = Game.wrapText( Game.texts[98], 230 );
				break;
			}
			case 44:
			{
				titleIndex = 99;
				menuItems = null;
				lines = Game.wrapText( pendingText, 230 );
				break;
			}
			case 45:
			{
				titleIndex = 84;
				menuItems = null;
				lines = Game.wrapText( pendingText, 230 );
				break;
			}
			default:
				break;
		}

		// Trims menuItems to the entries filled, so its length is the count the cursor code wraps
		// on. visibleCount starts at that count until drawMenu narrows it.
		if ( menuItems != null )
		{
			byte[] temp = menuItems;
			menuItems = new byte[i];
			System.arraycopy( temp, 0, menuItems, 0, i );
			visibleCount = menuItems.length;
		}
	}

	/**
	 * Load general purpose menu sprites
	 */
	private final static void loadResources()
	{
		DataInputStream dis = null;
		try
		{
			// Opens the menu resource through the String class's resource lookup; sets 19 and 20
			// are then read from it in that order.
			dis = new DataInputStream( "".getClass().getResourceAsStream( "/menu.bin" ) );

			Game.nextSpriteIndex = 0;
			Game.spriteHeaderSize = -1;

			Game.loadSprite( 19, 0, false, dis );
			titleSprite = new Sprite( 19 );
			titleSprite.frame = 0;
			subtitleSprite = new Sprite( 19 );
			subtitleSprite.frame = 1;
			optionsSprite = new Sprite( 19 );
			optionsSprite.frame = 2;
			exitSprite = new Sprite( 19 );
			exitSprite.frame = 3;

			Game.loadSprite( 20, 1, false, dis );
			backgroundSprite = new Sprite( 20 );
			backgroundSprite.frame = 1;

			// the top of the vertically centred middle band that drawBackground draws
			middleBandTop = ( 299 - backgroundSprite.getFrameHeight() ) / 2;

			titleTargets = new int[4];
			subtitleTargets = new int[4];

			// Stop 0 places the title off the right edge and the subtitle off the left. Stops 1
			// and 2 lie on either side of the centre 120, and stop 3 centres each sprite. A
			// 100-pixel title moves from 240 to 40, then 85, then 70.
			titleTargets[0] = 240;
			// The subtitle starts off the left edge at minus its width.
			subtitleTargets[0] = -subtitleSprite.getFrameWidth();

			titleTargets[1] = 90 - titleSprite.getFrameWidth() / 2;
			subtitleTargets[1] = 150 - subtitleSprite.getFrameWidth() / 2;

			titleTargets[2] = 135 - titleSprite.getFrameWidth() / 2;
			subtitleTargets[2] = 105 - subtitleSprite.getFrameWidth() / 2;

			titleTargets[3] = 120 - titleSprite.getFrameWidth() / 2;
			subtitleTargets[3] = 120 - subtitleSprite.getFrameWidth() / 2;

			// Each sprite moves one frame width per step, the title leftward and the subtitle
			// rightward.
			titleSpeed = -titleSprite.getFrameWidth();
			subtitleSpeed = subtitleSprite.getFrameWidth();
			titleSprite.offsetX = titleTargets[0];
			subtitleSprite.offsetX = subtitleTargets[0];

			// Both slides aim first at stop 1, because stop 0 is where they start.
			titleTarget = 1;
			subtitleTarget = 1;
			slideDone = false;
		}
		catch ( Throwable t )
		{
			return;
		}
		finally
		{
			try
			{
				if ( dis != null )
					dis.close();
			}
			catch ( IOException e )
			{
			}
		}
	}

	/**
	 * Plays one intro step per call, timed by Game.frameCounter relative to menuBase. It lays out
	 * at +1, flashes white at +5, shows the logo from +6, shakes from +7 to +11 and slides from
	 * +10. The lower pair appears after +19, and control passes to screen 1 after +28.
	 */
	private final static void drawTitle( Graphics g )
	{
		menuOffsetY = 0;

		// Layout is set once: the title at the middle band, the subtitle below it, and the pair
		// split around x 120 with their bottoms aligned.
		if ( Game.frameCounter == menuBase + 1 )
		{
			titleSprite.offsetY = 1 + middleBandTop;
			subtitleSprite.offsetY = titleSprite.offsetY + titleSprite.getFrameHeight() + 1;

			optionsSprite.offsetX = 120 - ( optionsSprite.getFrameWidth() + 2 );
			optionsSprite.offsetY = subtitleSprite.offsetY + subtitleSprite.getFrameHeight() + 2;

			exitSprite.offsetX = 122;
			exitSprite.offsetY = optionsSprite.offsetY + optionsSprite.getFrameHeight() - exitSprite.getFrameHeight();
		}

		// shake the logo for a few frames
		if ( Game.frameCounter == menuBase + 7 )
			menuOffsetY = 2;
		else if ( Game.frameCounter == menuBase + 8 || Game.frameCounter == menuBase + 10 )
			menuOffsetY = -1;
		else if ( Game.frameCounter == menuBase + 9 || Game.frameCounter == menuBase + 11 )
			menuOffsetY = 1;

		// On frame +5 the screen is filled white instead of drawing the background.
		if ( Game.frameCounter == menuBase + 5 )
		{
			g.setClip( 0, 0, 240, 299 );
			g.setColor( 255, 255, 255 );
			g.fillRect( 0, 0, 240, 299 );
		}
		else
			drawBackground( g );

		if ( Game.frameCounter > menuBase + 5 )
			drawLogo( g );

		if ( Game.frameCounter > menuBase + 9 )
		{
			// Each step moves by the speed. Reaching or passing the current stop snaps the sprite
			// onto it, advances to the next stop and reverses direction.
			if ( titleTarget < titleTargets.length )
			{
				titleSprite.offsetX += titleSpeed;
				if ( ( titleSpeed < 0 && titleSprite.offsetX <= titleTargets[titleTarget] ) ||
					( titleSpeed > 0 && titleSprite.offsetX >= titleTargets[titleTarget] ) )
				{
					titleSprite.offsetX = titleTargets[titleTarget];
					titleTarget++;
					titleSpeed = -titleSpeed;
				}
			}
			if ( subtitleTarget < subtitleTargets.length )
			{
				subtitleSprite.offsetX += subtitleSpeed;
				if ( ( subtitleSpeed < 0 && subtitleSprite.offsetX <= subtitleTargets[subtitleTarget] ) ||
					( subtitleSpeed > 0 && subtitleSprite.offsetX >= subtitleTargets[subtitleTarget] ) )
				{
					subtitleSprite.offsetX = subtitleTargets[subtitleTarget];
					subtitleTarget++;
					subtitleSpeed = -subtitleSpeed;
				}
			}
			if ( titleTarget == titleTargets.length && subtitleTarget == subtitleTargets.length )
				slideDone = true;
		}

		if ( Game.frameCounter > menuBase + 9 )
		{
			titleSprite.draw( g );
			subtitleSprite.draw( g );
		}

		// If both slides have finished by frame +19, the sprites are recentred exactly on that
		// frame.
		if ( slideDone && Game.frameCounter == menuBase + 9 + 10 )
		{
			titleSprite.offsetX = ( 240 - titleSprite.getFrameWidth() ) / 2;
			subtitleSprite.offsetX = ( 240 - subtitleSprite.getFrameWidth() ) / 2;
		}

		if ( slideDone && Game.frameCounter > menuBase + 9 + 10 )
		{
			optionsSprite.draw( g );
			exitSprite.draw( g );
		}

		if ( slideDone && Game.frameCounter > menuBase + 18 + 10 )
		{
			// The loading bar goes halfway between the bottom of the lower pair and the screen
			// bottom. A bottom at 200 gives 200 + 99 / 2 = 249.
			Game.loadingBarY = optionsSprite.offsetY + optionsSprite.getFrameHeight();
			Game.loadingBarY += ( 299 - Game.loadingBarY ) / 2;
			Game.loadingBarWidth = 144;

			// screenState is set directly rather than through setState, so the menu data stays as
			// it was.
			screenState = 1;
		}
	}

	/**
	 * Tiles three background frames across the 240-pixel width. Frame 1 fills the centred middle
	 * band, frame 2 fills rows stacked upward from it, and frame 3 fills rows stacked downward.
	 */
	private final static void drawBackground( Graphics g )
	{
		int startLeft = 0;
		int startTop = 0;
		int startLeftBelow = 0;

		backgroundSprite.frame = 1;

		int bandHeight = backgroundSprite.getFrameHeight();

		startTop = ( 299 - backgroundSprite.getFrameHeight() ) / 2;
		// top of the middle band, used by the bands above and below it
		int bandTop = startTop;
		// One extra tile covers the remainder; 64-wide tiles give 240 / 64 + 1 = 4 tiles, or 256
		// pixels.
		int horizontal = 240 / backgroundSprite.getFrameWidth() + 1;
		int vertical = 0;

		startLeft = 0;
		backgroundSprite.offsetY = startTop;

		for ( int i = 0; i < horizontal; i++ )
		{
			backgroundSprite.offsetX = startLeft;
			backgroundSprite.draw( g );
			startLeft += backgroundSprite.getFrameWidth();
		}

		backgroundSprite.frame = 2;

		horizontal = 240 / backgroundSprite.getFrameWidth() + 1;
		// Enough rows of frame 2 to cover the height above the middle band.
		vertical = bandTop / backgroundSprite.getFrameHeight() + 1;

		startLeft = 0;
		startTop = bandTop - backgroundSprite.getFrameHeight();

		for ( int j = 0; j < vertical; j++ )
		{
			backgroundSprite.offsetY = startTop;
			for ( int i = 0; i < horizontal; i++ )
			{
				backgroundSprite.offsetX = startLeft;
				backgroundSprite.draw( g );
				startLeft += backgroundSprite.getFrameWidth();
			}

			startTop -= backgroundSprite.getFrameHeight();
			startLeft = 0;
		}

		backgroundSprite.frame = 3;

		horizontal = 240 / backgroundSprite.getFrameWidth() + 1;
		// The rows below reuse the count taken from the space above, which matches because the
		// band is centred.
		vertical = bandTop / backgroundSprite.getFrameHeight() + 1;

		startLeftBelow = 0;
		startTop = bandTop + bandHeight;

		for ( int j = 0; j < vertical; j++ )
		{
			backgroundSprite.offsetY = startTop;

			for ( int i = 0; i < horizontal; i++ )
			{
				backgroundSprite.offsetX = startLeftBelow;
				backgroundSprite.draw( g );
				startLeftBelow += backgroundSprite.getFrameWidth();
			}
			startTop += backgroundSprite.getFrameHeight();
			startLeftBelow = 0;
		}
	}

	private final static void drawLogo( Graphics g )
	{
		// drawBackground leaves the frame at 3, so frame 0 is selected on each call.
		backgroundSprite.frame = 0;
		// The logo is centred horizontally and placed a quarter of the free height down, plus
		// middleBandTop and the shake offset.
		backgroundSprite.offsetX = ( Math.abs( 240 - backgroundSprite.getFrameWidth() ) ) / 2;
		backgroundSprite.offsetY = ( Math.abs( 299 - backgroundSprite.getFrameHeight() ) )
							/ 4 + menuOffsetY + middleBandTop;
		backgroundSprite.draw( g );
	}

	/**
	 * Draws the title block in its final centred layout from startEdge downward. It returns the y
	 * 4 pixels below the lower pair, where the following content starts.
	 */
	private final static int drawTitleBlock( Graphics g, int startEdge )
	{
		titleSprite.offsetY		= startEdge;
		titleSprite.offsetX		= ( 240 - titleSprite.getFrameWidth() ) / 2;
		titleSprite.draw( g );

		subtitleSprite.offsetY	= startEdge + titleSprite.getFrameHeight() + 1;
		subtitleSprite.offsetX	= ( 240 - subtitleSprite.getFrameWidth() ) / 2;
		subtitleSprite.draw( g );

		// The pair sits on either side of x 120 with a 4-pixel gap between them.
		optionsSprite.offsetX	= 120 - ( optionsSprite.getFrameWidth() + 2 );
		optionsSprite.offsetY	= subtitleSprite.offsetY + subtitleSprite.getFrameHeight() + 2;
		optionsSprite.draw( g );

		exitSprite.offsetX		= 122;
		exitSprite.offsetY		= optionsSprite.offsetY + optionsSprite.getFrameHeight() - exitSprite.getFrameHeight();
		exitSprite.draw( g );

		return optionsSprite.offsetY + optionsSprite.getFrameHeight() + 4;
	}

	/**
	 * Draws soft key labels
	 * 
	 * @return The y coordinate of the first line used to draw text over the
	 *         soft key
	 */
	public final static int drawSoftKey( Graphics g, boolean leftSide )
	{
		// The label row sits one font height plus 2 pixels above the bottom edge.
		int x = 2, y = 299 - ( Game.fontHeight + 2 );
		byte index;

		if ( leftSide )
			index = leftSoftKey;
		else
			index = rightSoftKey;

		// The label is chosen by the requested side before the swap, so with swapped keys it is
		// drawn on the other side.
		if ( Game.softKeySwap )
			leftSide = !leftSide;

		// Right-side labels end at x 238.
		if ( !leftSide )
			x = 238 - Game.textWidth( Game.texts[index] );

		Game.drawText( g, Game.texts[index], x, y, false );

		return y - 1; // gap between text and soft key
	}

	/**
	 * Shows an arrow pointing up/down whether there are any elements displayed
	 * above or below the currently visible elements.
	 */
	private final static void drawScrollArrows( Graphics g, boolean down, boolean up )
	{
		// scrollArrows holds two halves side by side. The second flag shows the left half, the first
		// flag the right half (the image is shifted left by half a width under the same centred
		// clip), and both flags show the whole image.
		int dx = ( 240 - Game.scrollArrowsWidth ) >> 1;
		int dy = 299 - ( Game.scrollArrowsHeight + 2 );

		if ( up && down )
			g.setClip( dx, dy, Game.scrollArrowsWidth, Game.scrollArrowsHeight );
		else if ( up )
		{
			// The clip is half the image wide and centred on x 120; a 32-wide image gives dx 112
			// and a 16-pixel clip.
			dx = 120 - ( Game.scrollArrowsWidth >> 2 );
			g.setClip( dx, dy, Game.scrollArrowsWidth >> 1, Game.scrollArrowsHeight );
		}
		else if ( down )
		{
			dx = 120 - ( Game.scrollArrowsWidth >> 2 );
			g.setClip( dx, dy, Game.scrollArrowsWidth >> 1, Game.scrollArrowsHeight );
			dx -= Game.scrollArrowsWidth >> 1;
		}
		if ( up || down )
		{
			g.drawImage( Game.scrollArrows, dx, dy, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draws the background, logo, optionally the title block, the underlined title text and the
	 * soft keys. It returns the y where the screen body starts and updates menuBottomY when the
	 * left soft key is shown.
	 */
	private final static int drawHeader( Graphics g, boolean fullMenu )
	{
		drawBackground( g );
		drawLogo( g );
		int textHeight = 1;

		if ( fullMenu )
			textHeight = drawTitleBlock( g, textHeight );

		// draw title text if present
		if ( titleIndex != -1 )
		{
			// Only the first wrapped line of the title is centred and underlined; further lines
			// are drawn at x 5.
			String[] chunks = Game.wrapText( Game.texts[titleIndex], 230 );
			Game.drawTextCentered( g, chunks[0], textHeight, false );
			textHeight += Game.fontHeight;
			// draw fake underline for the title
			int width = Game.textWidth( chunks[0] );
			int start = ( 240 - width ) / 2 - 1;

			g.setClip( 0, textHeight, 240, textHeight + 3 );

			g.setColor( 0xffbb22 );
			g.drawLine( start, textHeight, start + width, textHeight );
			g.setColor( 0 );
			g.drawLine( start, textHeight + 1, start + width, textHeight + 1 );

			textHeight += 3;

			for ( int i = 1; i < chunks.length; i++ )
			{
				Game.drawText( g, chunks[i], 5, textHeight, false );
				textHeight += Game.fontHeight;
			}

			// Half a font height of space follows the title.
			textHeight += Game.fontHeight >> 1;
		}

		if ( leftSoftKey >= 0 )
		{
			menuBottomY = drawSoftKey( g, true );
		}

		if ( rightSoftKey >= 0 )
			drawSoftKey( g, false );

		return textHeight;
	}

	private final static void drawMenu( Graphics g )
	{
		// A left soft key of 2 is reset to 10 and forces a repaint.
		if ( leftSoftKey == 2 )
		{
			leftSoftKey = 10;
			needsRepaint = true;
		}

		if ( !needsRepaint )
			return;

		String item;
		int elemHeight = drawHeader( g, true );

		item = "";
		// Draws rows from scrollTop downward. Each row's label is its text plus a value suffix for
		// the settings entries.
		for ( int i = scrollTop; i < menuItems.length; i++ )
		{
			if ( menuItems[i] != -1 )
			{
				item = Game.texts[menuItems[i]];

				switch ( menuItems[i] )
				{
					case 3:
						if ( Game.soundPresent )
						{
							item += " : ";
							switch ( Game.soundMode )
							{
								case 0:
									item += Game.texts[7];
									break;
								case 1:
									item += Game.texts[8];
									break;
								case 2:
									item += Game.texts[9];
									break;
								default:
									break;
							}
						}
						break;
					case 4:
						if ( Game.soundPresent )
						{
							item += " : ";

							if ( Game.soundOn )
								item += Game.texts[6];
							else
								item += Game.texts[7];
						}
						break;
					case 13:
						// Stage rows get their 1-based position appended; index 2 shows the text
						// followed by 3.
						item += " " + ( i + 1 );
						break;
					case 40:
						if ( Game.easyMode )
							item += " : " + Game.texts[42];
						else
							item += " : " + Game.texts[41];
						break;
					default:
						if ( Game.soundPresent && menuItems[i] == 4 )
						{
							item += " : ";

							if ( Game.soundOn )
								item += Game.texts[6];
							else
								item += Game.texts[7];
						}
						break;
				}
			}

			boolean highlight = ( i == cursor );

			// draw item centered; wrap it when it is too wide
			if ( Game.textWidth( item ) <= 235 )
			{
				Game.drawTextCentered( g, item, elemHeight, highlight );
				elemHeight += Game.fontHeight + 1;
			}
			else
			{
				// wrap text
				String[] chunks = Game.wrapText( item, 235 );
				for ( int j = 0; j < chunks.length; j++ )
				{
					Game.drawTextCentered( g, chunks[j], elemHeight, highlight );
					elemHeight += Game.fontHeight + 1;
				}
			}

			// The loop stops after the first row that leaves no room for another line above
			// menuBottomY. That row is still drawn and becomes scrollBottom.
			if ( elemHeight + Game.fontHeight > menuBottomY )
			{
				scrollBottom = i;
				visibleCount = scrollBottom - scrollTop;
				break;
			}
		}

		// scrollBottom stays 0 when all rows fit, so it becomes the last index and no down arrow
		// shows.
		if ( scrollBottom == 0 )
			scrollBottom = menuItems.length - 1;

		drawScrollArrows( g, ( scrollBottom < menuItems.length - 1 ), ( scrollTop > 0 ) );
		needsRepaint = false;
	}

	private final static void drawList( Graphics g )
	{
		// do not display more items than those visible
		if ( !needsRepaint )
			return;

		int textHeight = drawHeader( g, true );

		// Draws rows from firstVisible, with names at x 5 and scores right-aligned to x 235. At
		// least one row is drawn even without room.
		int index = firstVisible;
		atEnd = false;

		// draw a record line if there's enough space
		boolean showUp = index > 0;
		boolean showDown = true;
		do
		{
			Game.drawText( g, highScoreNames[index], 5, textHeight, false );
			Game.drawText( g, Integer.toString( highScores[index] ), 235
							- Game.textWidth( Integer.toString( highScores[index] ) ), textHeight, false );
			textHeight += Game.fontHeight + 1;
			++index;
		}
		while ( index < highScores.length && textHeight + Game.fontHeight < menuBottomY );

		// boundary check
		if ( index == highScores.length )
		{
			// Reaching the end of the table sets atEnd, so the down key stops scrolling.
			atEnd = true;
			showDown = false;
		}

		drawScrollArrows( g, showDown, showUp );
		needsRepaint = false;
	}

	private final static void drawText( Graphics g )
	{
		if ( !needsRepaint )
			return;

		int textHeight = drawHeader( g, false );

		// Same row loop as drawList, over the wrapped lines and without the title block.
		int index = firstVisible;
		atEnd = false;

		boolean showUp = index > 0;
		boolean showDown = true;
		do
		{
			// draw a text line if there's enough space
			Game.drawText( g, lines[index++], 5, textHeight, false );

			textHeight += Game.fontHeight + 1;
		}
		while ( index < lines.length && textHeight + Game.fontHeight < menuBottomY );

		// boundary check
		if ( index == lines.length )
		{
			// Showing the last line sets atEnd and hides the down arrow.
			atEnd = true;
			showDown = false;
		}

		// draw up/down arrows
		drawScrollArrows( g, showDown, showUp );
		needsRepaint = false;
	}

	private final static void drawNameEntry( Graphics g )
	{
		// draw name entry upon request
		if ( !needsRepaint )
			return;

		int textHeight = drawHeader( g, true );

		// underlines are vertically centered
		int lineY = textHeight + ( menuBottomY - ( textHeight + Game.fontHeight ) ) / 2;

		// characters are drawn above their underline
		int y = lineY - ( Game.fontHeight + 1 );

		// compute the horizontal position of every char slot
		int[] positions = new int[nameChars.length];
		// Slots are spread evenly over 230 pixels from x 5. Three slots give an offset of 57 and
		// centres at 62, 119 and 176.
		int offset = 230 / ( nameChars.length + 1 );
		for ( int i = 0; i < nameChars.length; i++ )
			positions[i] = 5 + offset * ( i + 1 );

		for ( int i = 0; i < nameChars.length; i++ )
		{
			int rectColor;
			boolean highlight;
			// The selected slot gets a differently coloured underline and a highlighted char.
			if ( charIndex == i )
			{
				rectColor = 0xbbccee;
				highlight = true;
			}
			else
			{
				rectColor = 0xffbb22;
				highlight = false;
			}
			g.setClip( 0, 0, 240, 299 );
			g.setColor( rectColor );
			g.drawLine( positions[i] - Game.fontMaxAdvance / 2, lineY, positions[i]
							+ Game.fontMaxAdvance / 2, lineY );
			g.setColor( 0 ); // fake shadow
			g.drawLine( positions[i] - Game.fontMaxAdvance / 2, lineY + 1, positions[i]
							+ Game.fontMaxAdvance / 2, lineY + 1 );

			char ch = nameChars[i];
			// Each char is centred on its slot using its advance from fontAdvance, looked up by
			// its position in NAME_CHARS.
			Game.drawChar( g, ch, positions[i]
							- Game.fontAdvance[NAME_CHARS.indexOf( ch )] / 2, y, highlight );
		}

		needsRepaint = false;
	}

	/**
	 * Starts the main game.
	 */
	public final static void startGame()
	{
		Game.resizeTexts( true );
		// Game state 5 hands control to the game once the texts have been resized.
		Game.gameState = 5;
	}

	private final static void resetState()
	{
		// Clears the menu selection and scroll; it runs on every screen change and on release.
		titleIndex = -1;
		menuItems = null;
		cursor = 0;
		scrollTop = 0;
		scrollBottom = 0;
	}

	private final static void clearText()
	{
		// firstVisible is reset even when no lines are held. The rest is cleared only when lines
		// exist, so titleLines is kept while lines is null.
		firstVisible = 0;
		if ( lines == null )
			return;
		for ( int i = 0; i < lines.length; ++i )
			lines[i] = null;
		lines = null;
		titleLines = null;
		titleIndex = -1;
	}

	/**
	 * End of game screen animation.
	 * 
	 * @param graphics
	 */
	private final static void drawCredits( Graphics graphics )
	{
		// Background and logo are redrawn on each call, then the current phase runs.
		drawBackground( graphics );
		drawLogo( graphics );

		switch ( phase )
		{
			case 0:
			{
				// Phase 0 keeps the centred heading up until Game.slowUntil passes, then starts
				// the scroll with the body two font heights above the bottom.
				if ( Game.slowUntil > System.currentTimeMillis() )
				{
					int i = titleY;
					for ( int j = 0; j < titleLines.length; j++ )
					{
						Game.drawTextCentered( graphics, titleLines[j], i, false );
						i += Game.fontHeight + 1;
					}
				}
				else
				{
					if ( skipRequested )
					{
						// Moving slowUntil into the past lets phase 2 leave on its next call.
						Game.slowUntil = System.currentTimeMillis() - 1;
						phase = 2;
						return;
					}

					phase = 1;
					textY = 299 - Game.fontHeight * 2;
					return;
				}
				break;
			}
			case 1:
			{
				if ( skipRequested )
				{
					Game.slowUntil = System.currentTimeMillis() - 1;
					phase = 2;
					return;
				}

				// The heading and body both scroll up 2 pixels per call.
				titleY -= 2;
				int i = titleY;
				for ( int j = 0; j < titleLines.length; j++ )
				{
					Game.drawTextCentered( graphics, titleLines[j], i, false );
					i += Game.fontHeight + 1;
				}

				textY -= 2;
				i = textY;

				int k = 0;
				while ( k < lines.length )
				{
					// Lines are drawn only while they end above the bottom row that holds the
					// prompt; the first line lower than that stops the loop.
					if ( i + Game.fontHeight + 1 < 299 - Game.fontHeight )
						Game.drawTextCentered( graphics, lines[k], i, false );
					else
						break;
					++k;
					i += Game.fontHeight + 1;
				}

				Game.drawTextCentered( graphics, Game.texts[17], 299
									- Game.fontHeight, true );

				// Once all lines fit and the position past the last one has scrolled above the
				// top, a one-second wait starts before phase 2 leaves.
				if ( k == lines.length && i + Game.fontHeight < 0 )
				{
					Game.slowUntil = System.currentTimeMillis() + 1000;
					phase = 2;
					return;
				}
				break;
			}
			case 2:
			{
				if ( Game.slowUntil < System.currentTimeMillis() )
				{
					// go to name entry or back to menu if no name is needed
					if ( Game.score > Game.highScoreValues[Game.highScoreValues.length - 1] )
					{
						setState( (byte) 9 );
						return;
					}
					setState( (byte) 3 );
				}
				break;
			}
			default:
				break;
		}
	}
}
