/*
 * Runs a MIDP game's screens as one integer state machine, where screenState selects how each
 * frame is built, updated and painted. changeScreen sends each screen number, by numeric range, to
 * one of five builder methods. updateFrame advances timers and gameplay, and paint draws the
 * matching view. onKey sets held-input bits for gameplay screens and queues raw key events, which
 * updateFrame replays through processEvents. Menu and dialog commands return as int pairs and go
 * through handleMenuCommand into three chained command handlers. Loading, the 3D camera scenes and
 * story progress, unlocks and best scores (kept in two record stores) all share this object's
 * fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCMadness extends GameBase {

	/**
	 * -1 means no language has been chosen yet. It is stored as the first byte of the "DCMSet"
	 * record, and the byte cast keeps -1 when it is read back.
	 */
	private int savedLanguage;
	private int savedSetting1;
	private ScoreService scoreSender;
	/**
	 * Step counter shared by advanceResourceLoad, advanceSceneLoad and the GameWorld loader. -1
	 * signals to updateFrame that the current load has finished and the next screen should be
	 * chosen.
	 */
	private int transitionStep;
	private int languageSelection;
	private String[][] languageList;
	private boolean soundOn;
	/**
	 * Set by every onKey call. On loading screens updateFrame consumes it by clearing input and
	 * skipping one paint, so keys pressed during a load are discarded.
	 */
	private boolean resumePending;
	private boolean skipNextPaint;
	/**
	 * Current screen number. Values 0 to 18 also index menus and returnScreens. Most other values
	 * are handled by the range-based builders in changeScreen.
	 */
	private static int screenState;
	private static int previousScreen;
	/**
	 * For menu screens 0 to 18, holds the screen to go back to. It is filled only when
	 * changeScreen is called with remember set, and is read by commands 5 and 195.
	 */
	private int[] returnScreens = new int[19];
	private static int savedScreen;
	private static int subReturnScreen;
	private static int afterEnterScreen;
	private boolean cheatActivated = false;
	private int cheatCodeAccumulator;
	private boolean newRecord = false;
	/**
	 * Shared HUD and frame state. Index 4 holds the music id now playing (-1 for none), index 5 is
	 * the fixed 20 ms update clock compared against clock, and index 7 is the course row that
	 * picks the gameplay music.
	 */
	public static int[] hudState = new int[27];
	/**
	 * Held-key bit flags passed to GameWorld.update. onKey only changes them on gameplay and hold
	 * screens, and changeScreen clears them so no key carries over into a new screen.
	 */
	private static int inputFlags;
	private static int lastInputFlags;
	private int screenWidth;
	private int screenHeight;
	private int splashTimer;
	public static int activeMenuIndex;
	/**
	 * Nineteen panels indexed by menu screen number. Entries 1 and 6 exist only when several
	 * languages are available, so code must not touch them otherwise.
	 */
	private MenuPanels[] menus;
	/**
	 * Shared image table of 125 slots filled step by step in advanceResourceLoad. Each slot's
	 * meaning is fixed by the index used there, e.g. 3 to 11 for the slot-grid icons and 52 to 66
	 * for the face layers.
	 */
	public static Image[] images;
	private MenuPanels textMenu;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	/**
	 * Milliseconds left in the 350 ms grow-in of the dialog panel. While it is positive,
	 * drawLevelHud draws only a growing frame and the dialog ignores its menu.
	 */
	private int dialogTimer;
	private int mapAnimTimer;
	private int delayTimer;
	/**
	 * Row of faceSequences chosen by buildDialog's animSet argument. It decides which eyes, nose
	 * and mouth sequences play in each phase.
	 */
	private int dialogKind;
	private int phaseIndex;
	private int eyesSequence;
	private int noseSequence;
	private int mouthSequence;
	private int eyesFrame;
	private int noseFrame;
	private int mouthFrame;
	private int eyesTime;
	private int noseTime;
	private int mouthTime;
	/**
	 * Milliseconds until advanceAnimation switches the face from phase 0 to phase 1. buildDialog
	 * sets it to 2000.
	 */
	private int countdown;
	private int dialogIcon;
	private MenuPanels overlayMenu;
	/**
	 * Resource ids indexed by level number 0 to 40. Levels 0 to 26 are course row * 9 + column, 27
	 * to 35 are the nine grid slots, 37 is the practice level and 38 to 40 are the three challenge
	 * levels.
	 */
	private final int[] levelDataIds = {
		65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565,
		65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573,
		65574, 65575, 65576, 65577, 65578, 65579, 65580, 65581,
		65582, 65583, 65584, 65585, 65586, 65587, 65588, 65589,
		65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597,
		65598
	};
	/**
	 * 0 is the staged run against a computed opponent score, 1 is up to four players taking turns
	 * over nine columns, 2 is the single-player slot grid and 3 is a challenge level. Commands
	 * 106, 107, 108 and 186 set it.
	 */
	private int gameMode;
	private int revealTimer;
	private int playerCount;
	private int currentPlayer;
	private int playerMask;
	private int challengeLevel;
	private int challengeType;
	private int[] playerIndexes = new int[4];
	/**
	 * In mode 0, [0] is the player's round score and [1] the opponent's score computed when the
	 * level starts in buildSecondaryScreen.
	 */
	private int[] storyRoundScores = new int[2];
	private boolean lastGameWon;
	private int levelValue;
	private int lastScore;
	private int[] totalScores = new int[2];
	/**
	 * For each player index, its rank from 0 (best) up. -1 marks an unused seat, and
	 * drawSelectionPanels inverts it to list players in rank order.
	 */
	private int[] rankOrder = new int[4];
	private int[] roundScores = new int[4];
	private int[] roundTotals = new int[4];
	private int roundPlayer;
	private int levelRow;
	private int levelColumn;
	private int levelIndex;
	/**
	 * Stage of the mode 0 run, 0 to 11 during play and 12 once the final stage is won. stage / 3
	 * picks the character and stage % 3 picks the course row.
	 */
	private int progressStage;
	/**
	 * 0 while the player's running total is at least the opponent's, otherwise 1. lastWinnerIndex
	 * keeps the value from before the latest round so the results screen can animate a change of
	 * leader.
	 */
	private int winnerIndex;
	private int lastWinnerIndex;
	/**
	 * unlockedCourses, unlockedCharacters and unlockedChallenges are bit masks, one bit per menu
	 * item, and saveProgress widens them as stages are cleared. unlockedSlots uses nine bits, and
	 * 511 means every slot is unlocked.
	 */
	private int unlockedCourses;
	private int unlockedCharacters = 1;
	private int unlockedChallenges;
	private int unlockedSlots;
	private int previousUnlocks;
	/**
	 * Challenge records, one per challengeType - 1. Types 1 and 2 keep the highest score; type 3
	 * keeps the lowest, which is why its default is 256 and not 0.
	 */
	private int[] targets = new int[3];
	private boolean flagA;
	private boolean practicePending;
	private boolean slotIntroPending;
	/**
	 * Best score for each of the nine grid slots. Their sum is what gets submitted to the score
	 * service.
	 */
	private int[] bestScores = new int[9];
	private static GameWorld gameWorld;
	/**
	 * Game time in milliseconds, advanced only in updateFrame. Blink effects test single bits of
	 * it, e.g. bit 8 toggles every 256 ms.
	 */
	private int clock;
	private boolean introDone;
	private boolean prevIntroDone;
	private boolean advancePending;
	/**
	 * Ring-free queue of up to 16 key events written by onKey. Events past the sixteenth in one
	 * frame are dropped until processEvents replays and updateFrame empties the queue.
	 */
	private int[] pendingKeys = new int[16];
	private int[] pendingActions = new int[16];
	private int eventCount;
	/**
	 * Pip counts per character for drawLevelBar. Each side shows four pips and lights the first n,
	 * so character 1 lights three on the left and two on the right.
	 */
	private static final int[][] levelBars = {
		{1, 4}, {3, 2}, {2, 3}, {4, 1}
	};
	private Image[] dialogIcons;
	private String[] labels;
	private String[] rankLabels;
	private int selectedSlot;
	private int lastSlotTick;
	/**
	 * Grid slots that the random shuffle on screen 45 may land on: every locked slot, or all nine
	 * once every slot is unlocked.
	 */
	private int[] freeSlots;
	private int randomState;
	private int shuffleTimer;
	private int selectTimer;
	private int tallyTimer;
	private int swapTimer;
	/**
	 * 0 while waiting, 1 while the required key is held, 2 on the frame after it is released.
	 * Reaching 2 moves the hold screens 102, 104 and 106 on.
	 */
	private int holdState;
	private int holdTimer;
	private int exitTimer;
	private int[] slotIntroStringIds;
	private int[] stageStringIds;
	/**
	 * String ids of the intro dialog for each progressStage 0 to 11. buildSecondaryScreen skips
	 * the dialog where an entry is -1.
	 */
	private final int[] levelIntroStringIds = {
		114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125
	};
	private int[][] challengeStringIds;
	private int[] musicIds;
	private int[][] stagePositions;
	/**
	 * Per map stage, [0] is where a reached stage's image is drawn and [1] where an unreached one
	 * sits lower down, clipped so only its top shows above the raised position.
	 */
	private int[][][] stageAnchors;
	public static final Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Face animation tables: each sequence is a list of {image index, duration in ms} pairs that
	 * advanceAnimation steps through and loops. faceSequences maps [dialogKind][phase] to one
	 * sequence index per layer.
	 */
	private int[][][] eyesFrames;
	private int[][][] noseFrames;
	private int[][][] mouthFrames;
	private int[][][] faceSequences;
	private Image fontImage;
	private Image buttonFontImage;
	private Image smallFontImage;
	private BitmapFont textRenderer;
	private BitmapFont buttonRenderer;
	private BitmapFont smallRenderer;
	private SceneNode[] sceneObjects;
	private SceneNode backdropObject;
	private int animTime = 0;
	private Image backgroundImage;
	private float[][] scenePositions;
	private float[][] sceneRotations;
	private float[][] sceneScales;
	private float[][] cameraPoints;
	private float[] eyePosition;
	private float[] targetPosition;
	private float[] viewDirection;
	/**
	 * Screen width / height, set in setupScene. Above 0.93 it also produces aspectBonus, which
	 * pulls the camera back for wider screens.
	 */
	private static float aspectRatio;
	private static float aspectBonus;
	private boolean cameraFixed;
	/**
	 * Bit i draws sceneObjects[i] in drawFrameScene and lets advanceScene animate it. During the
	 * camera paths it is replaced each frame from sceneMasks or sceneMaskRows.
	 */
	private int sceneMask;
	private int cameraStep = 0;
	private int cameraTime = 0;
	private int backdropOffsetX;
	private int backdropOffsetY;
	/**
	 * {from, to} camera-point pairs, one per one-second step, used by the ten-step paths of
	 * screens 80 and 96; 96 reads the rows backwards with the pair swapped.
	 */
	private final int[][] cameraStepTable = {
		{4, 4}, {4, 0}, {0, 0}, {0, 1}, {1, 1},
		{1, 2}, {2, 2}, {2, 3}, {3, 3}, {3, 3}
	};
	/**
	 * Per-step object mask for screens 80 and 96. For example, 97 is 64 + 32 + 1, which draws
	 * object 0 together with objects 5 and 6, and bit 0x20 also triggers the rise handling in
	 * advanceScene.
	 */
	private final int[] sceneMasks = {16, 16, 97, 1, 98, 2, 100, 4, 104, 8};
	/**
	 * Five-step camera pairs for screens 88 and 90, read in the same forward and reverse way as
	 * cameraStepTable, with masks from sceneMaskRows.
	 */
	private final int[][] cameraStepRows = {{3, 3}, {3, 2}, {2, 1}, {1, 0}, {0, 0}};
	private final int[] sceneMaskRows = {8, 12, 6, 3, 1};
	private int sceneLoadStep = 0;
	/**
	 * Homogeneous point handed to ModelLoader.project. Only component 1 of the result is read, as
	 * the horizon offset of the backdrop.
	 */
	public float[] projectedPoint = new float[4];
	/**
	 * When positive, the next paint draws a progress bar at this percentage instead of the screen
	 * and then resets it to 0. Setting it to 1 therefore shows one nearly empty bar frame.
	 */
	public static int loadProgress;
	public static int lastScoreClock;
	/**
	 * Dialog requested through queueMessage. While pendingMessage is non-null, paint draws
	 * nothing, and the next updateFrame builds the dialog and clears it.
	 */
	public String pendingMessage;
	public int pendingCommand;
	public int pendingIcon;
	public int pendingAnimSet;
	public boolean pauseRequested;

	/**
	 * Loads the 3D scene over five calls, one asset group per call, so each frame can show
	 * progress. It returns the new step count, which updateFrame compares against 6 to decide
	 * whether loading is still running.
	 */
	private int advanceSceneLoad() {
		switch (sceneLoadStep) {
			case 0:
				backgroundImage = Assets.loadImage(65715);
				break;
			case 1:
				sceneObjects = new SceneNode[7];
				sceneObjects[0] = ModelLoader.load(70, 0, true);
				sceneObjects[1] = ModelLoader.load(71, 1, true);
				break;
			case 2:
				sceneObjects[2] = ModelLoader.load(73, 2, true);
				sceneObjects[3] = ModelLoader.load(72, 3, true);
				break;
			case 3:
				sceneObjects[4] = ModelLoader.load(322, 5, true);
				sceneObjects[5] = ModelLoader.load(327, 5, true);
				break;
			case 4:
				sceneObjects[6] = ModelLoader.load(328, 5, true);
				backdropObject = ModelLoader.load(800, 7, true);
				break;
			default:
				break;
		}

		sceneLoadStep++;
		return sceneLoadStep;
	}

	private void releaseArt() {
		sceneObjects = null;
		backdropObject = null;
		backgroundImage = null;
		scenePositions = null;
		sceneRotations = null;
		sceneScales = null;
		cameraPoints = null;
		eyePosition = null;
		targetPosition = null;
		viewDirection = null;
	}

	/**
	 * Positions the camera and objects for one of the scene screens. Example: a 320x240 screen
	 * gives aspectRatio 1.333 and aspectBonus 500 * (0.403 / 0.5) ≈ 403, while 240x320 gives 0.75
	 * and a bonus of 0. Only cases 80 and 90 allocate the arrays; every other case reuses
	 * cameraPoints and eyePosition, so one of those two must have run first.
	 */
	private void setupScene(int screen) {
		aspectRatio = Assets.getWidth() * 1.0f / (Assets.getHeight() * 1.0f);
		aspectBonus = aspectRatio > 0.93f ? 500.0f * ((aspectRatio - 0.93f) / 0.5f) : 0.0f;
		switch (screen) {
			case 80:
			case 90:
				// Fresh arrays are needed because the camera-path screens later write into
				// targetPosition every frame. If it pointed at a cameraPoints row, that write
				// would move the point itself.
				eyePosition = new float[3];
				targetPosition = new float[3];
				viewDirection = new float[3];
				viewDirection[0] = 0.0f;
				viewDirection[1] = 1.0f;
				viewDirection[2] = 0.0f;
				scenePositions = new float[7][3];
				sceneRotations = new float[7][3];
				sceneScales = new float[7][3];
				scenePositions[0][0] = -750.0f;
				scenePositions[0][1] = 0.0f;
				scenePositions[0][2] = 0.0f;
				scenePositions[1][0] = -250.0f;
				scenePositions[1][1] = 250.0f;
				scenePositions[1][2] = 0.0f;
				scenePositions[2][0] = 250.0f;
				scenePositions[2][1] = 250.0f;
				scenePositions[2][2] = 0.0f;
				scenePositions[3][0] = 750.0f;
				scenePositions[3][1] = 0.0f;
				scenePositions[3][2] = 0.0f;
				scenePositions[4][0] = -1000.0f;
				scenePositions[4][1] = -450.0f;
				scenePositions[4][2] = 0.0f;
				// Only the four building objects 0 to 3 are tilted about x; object 4 is turned
				// about z instead, and objects 5 and 6 get their rotation per frame in
				// advanceScene.
				for (int i = 0; i < 4; i++) {
					sceneRotations[i][0] = 0.25f;
					sceneRotations[i][1] = 0.0f;
					sceneRotations[i][2] = 0.0f;
				}
				sceneRotations[4][2] = 0.125f;
				for (int i = 0; i < 7; i++) {
					sceneScales[i][0] = 1.0f;
					sceneScales[i][1] = 1.0f;
					sceneScales[i][2] = 1.0f;
				}
				sceneScales[5][0] = sceneScales[6][0] = 1.25f;
				sceneScales[5][1] = sceneScales[6][1] = 1.25f;
				sceneScales[5][2] = sceneScales[6][2] = 1.25f;
				// Each camera point sits above an object's position: 500 units up for the
				// buildings and 400 for object 4. aspectBonus is added later, when the point is
				// interpolated.
				cameraPoints = new float[5][3];
				cameraPoints[0][0] = scenePositions[0][0];
				cameraPoints[0][1] = scenePositions[0][1];
				cameraPoints[0][2] = 500.0f;
				cameraPoints[1][0] = scenePositions[1][0];
				cameraPoints[1][1] = scenePositions[1][1];
				cameraPoints[1][2] = 500.0f;
				cameraPoints[2][0] = scenePositions[2][0];
				cameraPoints[2][1] = scenePositions[2][1];
				cameraPoints[2][2] = 500.0f;
				cameraPoints[3][0] = scenePositions[3][0];
				cameraPoints[3][1] = scenePositions[3][1];
				cameraPoints[3][2] = 500.0f;
				cameraPoints[4][0] = scenePositions[4][0];
				cameraPoints[4][1] = scenePositions[4][1];
				cameraPoints[4][2] = 400.0f;
				cameraFixed = false;
				// 31 sets bits 0 to 4, so objects 0 to 4 are drawn until advanceScene replaces the
				// mask for the current path step.
				sceneMask = 31;
				eyePosition[0] = 0.0f;
				eyePosition[1] = -500.0f;
				eyePosition[2] = 500.0f + aspectBonus / 2.0f;
				animTime = 0;
				cameraStep = 0;
				cameraTime = 0;
				break;
			case 81:
				// Fixed-camera cases point targetPosition at a shared cameraPoints row. This is
				// safe to alias only because advanceScene never writes targetPosition while
				// cameraFixed is true.
				targetPosition = cameraPoints[1];
				cameraFixed = true;
				sceneMask = 2;
				break;
			case 82:
				targetPosition = cameraPoints[2];
				cameraFixed = true;
				sceneMask = 4;
				break;
			case 83:
				targetPosition = cameraPoints[4];
				cameraFixed = true;
				sceneMask = 16;
				break;
			case 84:
				targetPosition = cameraPoints[0];
				cameraFixed = true;
				sceneMask = 1;
				break;
			case 85:
				targetPosition = cameraPoints[4];
				cameraFixed = true;
				sceneMask = 16;
				break;
			case 86:
				eyePosition[0] = 0.0f;
				eyePosition[1] = -500.0f;
				eyePosition[2] = 500.0f + aspectBonus / 2.0f;
				targetPosition = cameraPoints[3];
				cameraFixed = true;
				sceneMask = 8;
				break;
			case 87:
				targetPosition = cameraPoints[4];
				cameraFixed = true;
				sceneMask = 16;
				break;
			case 88:
				// Replaces the alias left by an earlier fixed case with its own array, since this
				// path writes interpolated targets into it.
				targetPosition = new float[3];
				eyePosition[0] = 0.0f;
				eyePosition[1] = -500.0f;
				eyePosition[2] = 500.0f + aspectBonus / 2.0f;
				cameraFixed = false;
				sceneMask = 15;
				animTime = 0;
				cameraStep = 0;
				cameraTime = 0;
				break;
			case 91:
				targetPosition = cameraPoints[4];
				cameraFixed = true;
				sceneMask = 16;
				break;
			case 92:
				targetPosition = cameraPoints[3];
				cameraFixed = true;
				sceneMask = 8;
				break;
			case 93:
				targetPosition = cameraPoints[2];
				cameraFixed = true;
				sceneMask = 4;
				break;
			case 94:
				targetPosition = cameraPoints[1];
				cameraFixed = true;
				sceneMask = 2;
				break;
			case 95:
				targetPosition = cameraPoints[0];
				cameraFixed = true;
				sceneMask = 1;
				break;
			case 96:
				targetPosition = new float[3];
				eyePosition[0] = 0.0f;
				eyePosition[1] = -500.0f;
				eyePosition[2] = 500.0f + aspectBonus / 2.0f;
				cameraFixed = false;
				sceneMask = 31;
				animTime = 0;
				cameraStep = 0;
				cameraTime = 0;
				break;
			case 97:
				targetPosition = cameraPoints[4];
				cameraFixed = true;
				sceneMask = 16;
				break;
			default:
				break;
		}
		// Runs one zero-length step so the camera pose, backdrop offsets and object frames are
		// valid before the first paint.
		advanceScene(0);
	}

	/**
	 * Advances the scene clocks and recomputes the camera. On the path screens (80, 88, 90, 96)
	 * the camera target moves between camera points in one-second steps. On the other scene
	 * screens it circles a fixed target. Then it projects the backdrop, sets the object masks and
	 * scales, and picks animation frames.
	 */
	private void advanceScene(int elapsed) {
		animTime += elapsed;
		cameraTime += elapsed;
		if (cameraTime >= 1000) {
			// Starts the next path step each second until the last one (step 9 for 80 and 96, step
			// 4 for 88 and 90). After that, and on every non-path screen, it zeroes exitTimer,
			// which is what lets updateFrame leave the screen.
			if ((screenState != 80 && screenState != 96 || cameraStep >= 9) && (screenState != 88 && screenState != 90 || cameraStep >= 4)) {
				exitTimer = 0;
			} else {
				cameraTime = 0;
				cameraStep++;
			}
		}
		if (!cameraFixed) {
			// Linear blend between two camera points. Example: screen 80 step 1 goes from point 4
			// (-1000, -450) to point 0 (-750, 0); at cameraTime 500 the target is (-875, -225)
			// with height 450 + aspectBonus / 2.
			float progress = cameraTime / 1000.0f;
			float remaining = 1.0f - progress;
			int from;
			int to;
			if (screenState == 80) {
				from = cameraStepTable[cameraStep][0];
				to = cameraStepTable[cameraStep][1];
			} else if (screenState == 96) {
				// The reverse paths read the table from the last row back to the first and swap
				// each pair, so screen 96 replays screen 80's route in the opposite direction.
				from = cameraStepTable[10 - cameraStep - 1][1];
				to = cameraStepTable[10 - cameraStep - 1][0];
			} else if (screenState == 88) {
				from = cameraStepRows[cameraStep][0];
				to = cameraStepRows[cameraStep][1];
			} else {
				from = cameraStepRows[5 - cameraStep - 1][1];
				to = cameraStepRows[5 - cameraStep - 1][0];
			}
			targetPosition[0] = cameraPoints[from][0] * remaining + cameraPoints[to][0] * progress;
			targetPosition[1] = cameraPoints[from][1] * remaining + cameraPoints[to][1] * progress;
			targetPosition[2] = cameraPoints[from][2] * remaining + cameraPoints[to][2] * progress + aspectBonus / 2.0f;
		} else {
			// Orbits the eye 200 units left of the target with a small sway. phase * 0.75
			// completes a cycle every 2π * 512 / 0.75 ≈ 4289 ms of animTime.
			float phase = animTime / 512.0f;
			eyePosition[0] = targetPosition[0] - 200.0f + (float) Math.sin(phase * 0.75f) * 80.0f;
			// Object 4's view pulls the eye twice as far back as the others. Wider screens add
			// aspectBonus to the usual 700 units.
			if (targetPosition == cameraPoints[4]) {
				eyePosition[1] = targetPosition[1] - 1400.0f;
			} else if (aspectRatio <= 0.93) {
				eyePosition[1] = targetPosition[1] - 700.0f;
			} else {
				eyePosition[1] = targetPosition[1] - (700.0f + aspectBonus);
			}
			eyePosition[2] = targetPosition[2] + 300.0f + (float) Math.cos(phase * 0.75f) * 15.0f;
		}
		viewDirection[0] = targetPosition[0] - eyePosition[0];
		viewDirection[1] = targetPosition[1] - eyePosition[1];
		viewDirection[2] = targetPosition[2] - eyePosition[2];
		MathUtil.normalize(viewDirection);
		ModelLoader.setCameraPose(eyePosition[0], eyePosition[1], eyePosition[2], viewDirection[0], viewDirection[1], viewDirection[2], 0.0f, 0.0f, 1.0f);
		// Horizontal unit vector from target to eye. It drives both the backdrop scroll and the
		// projected horizon point below.
		float dx = eyePosition[0] - targetPosition[0];
		float dy = eyePosition[1] - targetPosition[1];
		float invLength = 1.0f / (float) Math.sqrt(dx * dx + dy * dy);
		float dirX = dx * invLength;
		float dirY = dy * invLength;
		backdropOffsetX = 0;
		backdropOffsetY = 0;
		if (backgroundImage != null) {
			int width = backgroundImage.getWidth();
			// Example: a 240-pixel-wide screen and a 480-pixel-wide backdrop give repeats = 3, so
			// the backdrop offset spans up to three image widths as the view direction turns.
			int repeats = Assets.getWidth() * 6 / width;
			backdropOffsetX = (int) ((1.0f - MathUtil.directionAngle(dirX, dirY)) * repeats * width);
			// Projects a point 10000 units out along the horizontal eye offset at height -400. Its
			// projected y becomes the baseline where drawFrameScene places the backdrop strip.
			projectedPoint[0] = dirX * 10000.0f + targetPosition[0];
			projectedPoint[1] = dirY * 10000.0f + targetPosition[1];
			projectedPoint[2] = -400.0f;
			projectedPoint[3] = 1.0f;
			ModelLoader.project(projectedPoint);
			backdropOffsetY = (int) projectedPoint[1];
		}
		// Off the path screens the buildings return to full height, undoing any rise or sink
		// scaling left over from a path.
		if (screenState != 80 && screenState != 88 && screenState != 90 && screenState != 96) {
			sceneScales[0][1] = 1.0f;
			sceneScales[1][1] = 1.0f;
			sceneScales[2][1] = 1.0f;
			sceneScales[3][1] = 1.0f;
		} else {
			sceneMask = 0;
			int mask;
			if (screenState == 80) {
				mask = sceneMasks[cameraStep];
			} else if (screenState == 96) {
				mask = sceneMasks[10 - cameraStep - 1];
			} else if (screenState == 88) {
				mask = sceneMaskRows[cameraStep];
			} else {
				mask = sceneMaskRows[5 - cameraStep - 1];
			}
			sceneMask = mask;
			// bit 0x20 marks the step in which a building rises or sinks
			if ((screenState == 80 || screenState == 96) && (mask & 0x20) != 0) {
				float grow = cameraTime / 1000.0f;
				int target;
				if (screenState == 80) {
					target = cameraStepTable[cameraStep][0];
					sceneScales[target][1] = grow;
				} else {
					target = cameraStepTable[10 - cameraStep - 1][1];
					sceneScales[target][1] = 1.0f - grow;
				}
				scenePositions[5][0] = scenePositions[target][0];
				scenePositions[5][1] = scenePositions[target][1];
				scenePositions[5][2] = scenePositions[target][2] + 120.0f;
				scenePositions[6][0] = scenePositions[target][0];
				scenePositions[6][1] = scenePositions[target][1];
				scenePositions[6][2] = scenePositions[target][2] + 300.0f;
				sceneRotations[5][0] = 0.0f;
				sceneRotations[5][1] = 0.0f;
				sceneRotations[5][2] = animTime / 200.0f;
				sceneRotations[6][0] = 0.0f;
				sceneRotations[6][1] = 0.0f;
				sceneRotations[6][2] = -animTime / 200.0f;
			}
		}
		// Animation frame window for the buildings: frames cycle from frameStart through
		// frameStart + frameRange - 1 as animTime grows, and the window differs between the path
		// groups and the fixed views.
		int frameStart;
		int frameRange;
		if (screenState != 80 && screenState != 96) {
			if (screenState != 88 && screenState != 90) {
				frameStart = 6600;
				frameRange = 6000;
			} else {
				frameStart = 3400;
				frameRange = 3200;
			}
		} else {
			frameStart = 6600;
			frameRange = 3200;
		}
		// sceneObjects is null until advanceSceneLoad has run its second step, so the first
		// setupScene call on screens 80 and 90 skips frame selection.
		if (sceneObjects != null) {
			for (int i = 0; i < 4; i++) {
				if ((sceneMask & 1 << i) != 0) {
					int frame = frameStart + animTime % frameRange;
					sceneObjects[i].setFrame(frame);
				}
			}
		}
	}

	/**
	 * Draws in two passes. First every masked object gets its transform while hidden; then the
	 * tiled backdrop and the sky and ground fills are drawn directly. Finally the objects are
	 * ended inside ModelLoader.beginDraw and endDraw, so they render over the 2D background.
	 */
	private void drawFrameScene(Graphics graphics) {
		if (sceneObjects != null) {
			for (int i = 0; i < 7; i++) {
				if ((sceneMask & 1 << i) != 0 && sceneObjects[i] != null) {
					sceneObjects[i].reset();
					sceneObjects[i].setVisible(false);
					sceneObjects[i].beginTransform();
					sceneObjects[i].translate(scenePositions[i][0], scenePositions[i][1], scenePositions[i][2]);
					sceneObjects[i].rotate(sceneRotations[i][0], 1.0f, 0.0f, 0.0f);
					sceneObjects[i].rotate(sceneRotations[i][1], 0.0f, 1.0f, 0.0f);
					sceneObjects[i].rotate(sceneRotations[i][2], 0.0f, 0.0f, 1.0f);
					sceneObjects[i].scale(sceneScales[i][0], sceneScales[i][1], sceneScales[i][2]);
				}
			}
		}
		if (backdropObject != null) {
			backdropObject.reset();
			backdropObject.setVisible(false);
			backdropObject.beginTransform();
		}
		int skyColor = 12421359;
		int groundColor = 4375763;
		if (backgroundImage != null) {
			int width = backgroundImage.getWidth();
			int height = backgroundImage.getHeight();
			int x = backdropOffsetX;
			int horizonY = backdropOffsetY + (height >> 2);
			// Moves the start left by whole image widths until it is at or left of 0, so the tiles
			// cover the screen from its left edge for any scroll offset.
			while (x > 0) {
				x -= width;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			while (x < screenWidth) {
				// Anchor 36 is BOTTOM | LEFT, so every tile's bottom edge sits on horizonY. Solid
				// sky fills the space above the tile tops and ground fills everything below the
				// horizon.
				graphics.drawImage(backgroundImage, x, horizonY, 36);
				x += width;
			}
			int skyHeight = horizonY - height;
			if (skyHeight >= 0) {
				graphics.setColor(skyColor);
				graphics.fillRect(0, 0, screenWidth, skyHeight);
			}
			int groundHeight = screenHeight - horizonY;
			if (groundHeight >= 0) {
				graphics.setColor(groundColor);
				graphics.fillRect(0, horizonY, screenWidth, groundHeight);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		}
		ModelLoader.beginDraw(graphics);
		if (backdropObject != null) {
			backdropObject.endTransform();
		}
		if (sceneObjects != null) {
			for (int i = 0; i < 7; i++) {
				if ((sceneMask & 1 << i) != 0 && sceneObjects[i] != null) {
					sceneObjects[i].endTransform();
				}
			}
		}
		ModelLoader.endDraw(graphics);
	}

	/**
	 * Clamps a progress value into 1..100 before publishing it. 0 is raised to 1 because a
	 * loadProgress of 0 means the next paint draws no bar at all. It always returns true.
	 */
	public static boolean setLoadProgress(int progress) {
		if (progress == 0) {
			progress = 1;
		}
		if (progress > 100) {
			progress = 100;
		}
		DCMadness.loadProgress = progress;
		Assets.commit();
		return true;
	}

	/**
	 * Submits a derived score to leaderboard -1 when feature 3 is present. Example: 4000 points
	 * and two hours since the last report give 4000 * 5950 / 40000 + 7200000 * 50 / 3600000 = 595
	 * + 100 = 695. The idle time is capped at 172800000 ms (48 hours), and any exception is
	 * swallowed.
	 */
	private void reportScore(int points) {
		try {
			long score;
			if (Assets.getFeature(3) != null && (score = points) >= 0L) {
				long idle;
				if ((idle = clock - lastScoreClock) > 172800000L) {
					idle = 172800000L;
				}
				int value = (int) (score * 5950L / 40000L + idle * 50L / 3600000L);
				scoreSender.submitScores(-1, new int[]{value}, null);
				lastScoreClock = clock;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Enters pause menu 0 and remembers the interrupted screen for command 102. The sound option
	 * is synced from soundOn, and updateFrame calls this while pauseRequested is still true, so
	 * the music update here stops the track.
	 */
	private void openPauseMenu() {
		inputFlags = 0;
		previousScreen = screenState;
		activeMenuIndex = 0;
		menus[activeMenuIndex].reset();
		screenState = 0;
		if (soundOn) {
			menus[0].setOption(2, 1);
		} else {
			menus[0].setOption(2, 0);
		}
		updateBackgroundTrack();
	}

	/**
	 * The 50 makes the next paint show a half-filled bar for one frame before main menu 3 is
	 * built.
	 */
	private void restartToTitle() {
		loadProgress = 50;
		changeScreen(3, false);
	}

	/**
	 * Reads the two-byte "DCMSet" record into the language and the second setting. A missing
	 * record keeps the language at -1; a read failure also resets it to -1.
	 */
	private void loadSettings() {
		savedLanguage = -1;
		try {
			byte[] readStore;
			if ((readStore = Assets.readStore("DCMSet")) != null) {
				savedLanguage = readStore[0];
				savedSetting1 = readStore[1];
			}
		} catch (Exception e) {
			savedLanguage = -1;
		}
	}

	private void saveSettings() {
		try {
			Assets.writeStore("DCMSet", new byte[]{(byte) savedLanguage, (byte) savedSetting1});
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the mode 0 run, unlocks, challenge records and slot bests from "DCMGmS". The fields
	 * are read in exactly the order saveProgress writes them: 12 ints, 3 targets, then 9 bests.
	 * Defaults are set first, and the catch block sets them all again, so a truncated or
	 * unreadable record never leaves a partial mix.
	 */
	private void loadProgress() {
		levelIndex = -1;
		unlockedCourses = 1;
		unlockedCharacters = 1;
		unlockedChallenges = 0;
		progressStage = 0;
		unlockedSlots = 0;
		previousUnlocks = unlockedSlots;
		flagA = true;
		practicePending = true;
		slotIntroPending = true;
		targets[0] = 0;
		targets[1] = 0;
		targets[2] = 256;
		for (int i = 0; i < 9; i++) {
			bestScores[i] = 0;
		}
		totalScores[0] = 0;
		totalScores[1] = 0;
		try {
			byte[] readStore;
			if ((readStore = Assets.readStore("DCMGmS")) != null) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(readStore);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				progressStage = dataInputStream.readInt();
				levelIndex = dataInputStream.readInt();
				winnerIndex = dataInputStream.readInt();
				lastWinnerIndex = winnerIndex;
				totalScores[0] = dataInputStream.readInt();
				totalScores[1] = dataInputStream.readInt();
				unlockedCourses = dataInputStream.readInt();
				unlockedCharacters = dataInputStream.readInt();
				unlockedChallenges = dataInputStream.readInt();
				unlockedSlots = dataInputStream.readInt();
				previousUnlocks = unlockedSlots;
				// These three flags are stored inverted: 0 on disk means true, which also makes a
				// freshly written record decode to the same defaults set above.
				int readInt = dataInputStream.readInt();
				int readInt2 = dataInputStream.readInt();
				int readInt3 = dataInputStream.readInt();
				flagA = readInt == 0;
				practicePending = readInt2 == 0;
				slotIntroPending = readInt3 == 0;
				targets[0] = dataInputStream.readInt();
				targets[1] = dataInputStream.readInt();
				targets[2] = dataInputStream.readInt();
				for (int i = 0; i < 9; i++) {
					bestScores[i] = dataInputStream.readInt();
				}
			}
		} catch (Exception e) {
			levelIndex = -1;
			unlockedCourses = 1;
			unlockedCharacters = 1;
			unlockedChallenges = 0;
			progressStage = 0;
			unlockedSlots = 0;
			previousUnlocks = unlockedSlots;
			flagA = true;
			practicePending = true;
			slotIntroPending = true;
			targets[0] = 0;
			targets[1] = 0;
			targets[2] = 256;
			for (int i = 0; i < 9; i++) {
				bestScores[i] = 0;
			}
			totalScores[0] = 0;
			totalScores[1] = 0;
		}
	}

	/**
	 * Writes progress unless the cheat has been used, so cheated unlocks and scores never reach
	 * the store. Before writing it widens the unlock masks from progressStage.
	 */
	private void saveProgress() {
		if (cheatActivated) {
			return;
		}
		try {
			// each stage also grants every unlock of the stages before it
			switch (progressStage - 1) {
				case 9:
				case 10:
				case 11:
					unlockedChallenges |= 4;
				case 8:
					unlockedCharacters |= 8;
				case 6:
				case 7:
					unlockedChallenges |= 2;
				case 5:
					unlockedCharacters |= 4;
				case 2:
				case 3:
				case 4:
					unlockedCharacters |= 2;
				case 1:
					unlockedCourses |= 4;
				case 0:
					unlockedCourses |= 2;
					unlockedChallenges |= 1;
					break;
				default:
					break;
			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeInt(progressStage);
			dataOutputStream.writeInt(levelIndex);
			dataOutputStream.writeInt(winnerIndex);
			dataOutputStream.writeInt(totalScores[0]);
			dataOutputStream.writeInt(totalScores[1]);
			dataOutputStream.writeInt(unlockedCourses);
			dataOutputStream.writeInt(unlockedCharacters);
			dataOutputStream.writeInt(unlockedChallenges);
			dataOutputStream.writeInt(unlockedSlots);
			dataOutputStream.writeInt(flagA ? 0 : 1);
			dataOutputStream.writeInt(practicePending ? 0 : 1);
			dataOutputStream.writeInt(slotIntroPending ? 0 : 1);
			dataOutputStream.writeInt(targets[0]);
			dataOutputStream.writeInt(targets[1]);
			dataOutputStream.writeInt(targets[2]);
			for (int i = 0; i < 9; i++) {
				dataOutputStream.writeInt(bestScores[i]);
			}
			// The array is taken before the streams are closed. Any exception abandons the write,
			// leaving the previous record in place.
			byte[] byteArray = byteArrayOutputStream.toByteArray();
			dataOutputStream.close();
			byteArrayOutputStream.close();
			Assets.writeStore("DCMGmS", byteArray);
		} catch (Exception e) {
		}
	}

	/**
	 * Defers a dialog instead of building it immediately. updateFrame builds it at the start of
	 * the next frame, and paint draws nothing until then.
	 */
	public final void queueMessage(String message, int command, int icon, int animSet) {
		this.pendingMessage = message;
		this.pendingCommand = command;
		this.pendingIcon = icon;
		this.pendingAnimSet = animSet;
	}

	/**
	 * Lays out the bottom dialog panel and its text menu, then resets the talking-face animation.
	 * Example on a 240x320 screen with a 15-pixel font: the margin is 12, the width 216 and the
	 * height 160 (half the screen, above the minimum of ((15 + 1) << 2) + 6 = 70). The panel ends
	 * just above Assets.getBottomMargin(). The soft-key command is what the dialog returns when
	 * confirmed.
	 */
	private void buildDialog(String str, int command, int icon, int animSet) {
		int width = Assets.getWidth();
		int height = Assets.getHeight();
		int margin = width * 5 / 100;
		int minHeight;
		if (height >= 127) {
			// Precedence makes this ((fontHeight + 1) << 2) + 6, i.e. room for four text lines
			// plus padding.
			minHeight = (labelFont.getHeight() + 1 << 2) + 6;
		} else {
			minHeight = height - Assets.getBottomMargin();
		}
		panelWidth = width - margin * 2;
		panelHeight = height >> 1;
		if (panelHeight < minHeight) {
			panelHeight = minHeight;
		}
		if (panelHeight > height - Assets.getBottomMargin()) {
			panelHeight = height - Assets.getBottomMargin();
		}
		panelX = margin;
		panelY = height - panelHeight - Assets.getBottomMargin();
		textMenu = new MenuPanels();
		textMenu.configure(2, 1, 0);
		textMenu.setItem(0, 1, str, null, -1);
		textMenu.setColors(16777215, 16777215);
		textMenu.scrollOffset = 0;
		textMenu.setFont(buttonRenderer);
		textMenu.setSize(panelWidth, panelHeight);
		textMenu.setSoftKey(1, 0);
		textMenu.reset();
		textMenu.setSoftKeyCommand(1, command);
		dialogTimer = 350;
		noseFrame = 0;
		eyesFrame = 0;
		mouthFrame = 0;
		eyesTime = 0;
		noseTime = 0;
		mouthTime = 0;
		dialogKind = animSet;
		phaseIndex = 0;
		countdown = 2000;
		dialogIcon = icon;
	}

	/**
	 * Builds a full-screen titled overlay used as the backdrop behind dialogs and result views. A
	 * negative command hides the second soft key instead of binding it.
	 */
	private void buildButtonDialog(String str, int command) {
		overlayMenu = new MenuPanels();
		overlayMenu.configure(1, 0, 1);
		overlayMenu.setTitle(str, null, 1);
		overlayMenu.setFont(buttonRenderer);
		overlayMenu.setSize(Assets.getWidth(), Assets.getHeight());
		overlayMenu.setSoftKey(-1, 1);
		if (command >= 0) {
			overlayMenu.setSoftKey(1, 0);
			overlayMenu.setSoftKeyCommand(1, command);
		} else {
			overlayMenu.setSoftKey(-1, 0);
		}
		overlayMenu.reset();
	}

	/**
	 * Returns the lowest unlocked slot above start, or -1 when there is none. Example:
	 * unlockedSlots 21 (slots 0, 2 and 4) with start 0 returns 2, and start -1 returns the first
	 * unlocked slot.
	 */
	private int findNextUnlock(int start) {
		for (int i = start + 1; i < 9; i++) {
			if ((unlockedSlots & 1 << i) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Prepares menu screens 0 to 20 from current progress, mostly by locking items whose unlock
	 * bit is clear. It runs after changeScreen has already reset the panel.
	 */
	private void buildFirstScreen() {
		switch (screenState) {
			case 3:
				return;
			case 4:
				menus[4].setOption(3, soundOn ? 1 : 0);
				menus[4].refresh();
				return;
			case 11:
				// With no run in progress, only the new-run item (command 106) is shown; otherwise
				// only the continue item (command 110) is shown. The challenge item stays locked
				// until some challenge bit is set.
				if (levelIndex == -1 && progressStage == 0) {
					menus[11].hideItem(0);
					Image[] icons = {images[34], images[34]};
					menus[11].setItem(1, 0, Assets.getString(92), icons, 106);
					menus[11].select(1);
				} else {
					Image[] icons = {images[18], images[18]};
					menus[11].setItem(0, 0, Assets.getString(91), icons, 110);
					menus[11].hideItem(1);
					menus[11].select(0);
				}
				if (unlockedChallenges == 0) {
					menus[11].setItemLocked(4, 1);
				} else {
					menus[11].setItemLocked(4, 0);
				}
				menus[11].refresh();
				return;
			case 13:
				for (int i = 0; i < 3; i++) {
					if ((unlockedCourses & 1 << i) != 0) {
						menus[13].setItemLocked(i, 0);
					} else {
						menus[13].setItemLocked(i, 1);
					}
				}
				menus[13].refresh();
				return;
			case 14: {
				String title;
				if (playerCount > 1) {
					title = Assets.getString(99);
				} else {
					title = Assets.getString(98);
				}
				String text = Assets.format(title, new String[]{String.valueOf(currentPlayer + 1)});
				menus[14].setTitle(text, null, 1);
				for (int i = 0; i < 4; i++) {
					if ((unlockedCharacters & 1 << i) == 0) {
						menus[14].setItemLocked(i, 1);
					} else {
						menus[14].setItemLocked(i, 0);
					}
				}
				// Leaves room at the bottom for the stat bar drawn by drawLevelBar, whose height
				// is 16 + images[67] height, plus 14 pixels of spacing.
				if (images[67] != null) {
					int bottom = 16 + images[67].getHeight() + 14;
					menus[14].bottomMargin = bottom;
				}
				menus[14].refresh();
				return;
			}
			// Opening the challenge list also restarts player selection, so the later character
			// pick fills seat 0.
			case 15:
				roundPlayer = 0;
				currentPlayer = 0;
				playerMask = 0;
				for (int i = 0; i < 3; i++) {
					if ((unlockedChallenges & 1 << i) != 0) {
						menus[15].setItemLocked(i, 0);
					} else {
						menus[15].setItemLocked(i, 1);
					}
				}
				menus[15].refresh();
				return;
			case 16: {
				String[] args = {String.valueOf(currentPlayer + 1)};
				String text = Assets.format(Assets.getString(100), args);
				menus[16].setItem(0, 1, text, null, -1);
				menus[16].refresh();
				return;
			}
			case 20:
				splashTimer = 3000;
				Assets.clearSoftKeys();
				break;
			default:
				break;
		}
	}

	/**
	 * Prepares screens 21 to 39: the stage map, level start, the opponent and result dialogs, and
	 * the end-of-run summaries. Several cases redirect straight to another screen with
	 * changeScreen, which rebuilds that screen before returning.
	 */
	private void buildSecondaryScreen() {
		switch (screenState) {
			case 25:
				buildButtonDialog(null, -1);
				overlayMenu.setSoftKey(1, 0);
				overlayMenu.setSoftKey(13, 1);
				overlayMenu.setSoftKeyCommand(1, 116);
				overlayMenu.setSoftKeyCommand(13, 117);
				overlayMenu.reset();
				return;
			case 26:
				Assets.clearSoftKeys();
				mapAnimTimer = 2000;
				return;
			case 27:
				buildButtonDialog(null, -1);
				if (levelIntroStringIds[progressStage] != -1) {
					// On a repeat visit to the same stage, the generic string 113 replaces the
					// stage intro. prevIntroDone keeps the old flag so onStateChange can restore
					// it when the application is paused or resumed.
					if (introDone) {
						buildDialog(Assets.getString(113), 118, 4, 4);
					} else {
						buildDialog(Assets.getString(levelIntroStringIds[progressStage]), 118, 4, 5);
					}
					prevIntroDone = introDone;
					introDone = true;
					return;
				}
				if (practicePending) {
					changeScreen(100, false);
					return;
				}
				changeScreen(28, false);
				return;
			// In mode 0 the level, character and variant come from progressStage. Example: stage 4
			// gives row 1, character 1, variant 5 and level 9 + levelIndex. The opponent's target
			// score is randomised from GameWorld.state[22], and the level then loads on screen 123
			// before screen 29 starts.
			case 28: {
				if (gameMode == 0) {
					int opponentRow = progressStage % 3;
					int character = progressStage / 3;
					int level = opponentRow * 9 + levelIndex;
					int variant = 0;
					switch (progressStage / 3) {
						case 0:
							variant = 4;
							break;
						case 1:
							variant = 5;
							break;
						case 2:
							variant = 6;
							break;
						case 3:
							variant = 0;
							break;
						default:
							break;
					}
					Assets.clearSoftKeys();
					gameWorld.startLevel(level, character, variant, levelDataIds[level], 0);
					loadProgress = 1;
					storyRoundScores[0] = 0;
					GameWorld.state[30] = 0;
					int opponent = GameWorld.state[22];
					// shift is 0 to 4: values 0 and 2 lower the opponent level and 1 and 3 raise
					// it. A bonusRoll of 7 (one chance in ten) adds 2 to 4 more.
					int shift = (nextRandom() >> 5) % 5;
					int bonusRoll = nextRandom() % 10;
					int bonus = nextRandom() % 3 + 2;
					switch (shift) {
						case 0:
							opponent--;
							break;
						case 1:
							opponent++;
							break;
						case 2:
							opponent--;
							break;
						case 3:
							opponent++;
							break;
						default:
							break;
					}
					if (bonusRoll == 7) {
						opponent += bonus;
					}
					int extra = 0;
					int extraRange;
					if ((extraRange = GameWorld.state[44]) > 0) {
						extra = nextRandom() % extraRange;
					}
					// Only a value of exactly 1 is raised to 2, and anything above 9 is cut to 9.
					// Example: level 6 with extra 0 gives an opponent score of 1000 - 500 = 500.
					if (opponent == 1) {
						opponent++;
					}
					if (opponent > 9) {
						opponent = 9;
					}
					storyRoundScores[1] = 1000 - (opponent - 1) * 100 + extra * 20;
					levelValue = opponent;
					hudState[7] = opponentRow;
					GameWorld.state[45] = storyRoundScores[1];
					afterEnterScreen = 29;
					changeScreen(123, false);
					return;
				}
				// Modes 1 and 2 play course row levelRow at column levelColumn with the current
				// player's character, and zero all four round scores before the turn.
				int level = levelRow * 9 + levelColumn;
				Assets.clearSoftKeys();
				gameWorld.startLevel(level, playerIndexes[roundPlayer], 0, levelDataIds[level], 0);
				loadProgress = 1;
				roundScores[0] = 0;
				roundScores[1] = 0;
				roundScores[2] = 0;
				roundScores[3] = 0;
				GameWorld.state[30] = 0;
				hudState[7] = levelRow;
				afterEnterScreen = 33;
				changeScreen(123, false);
				return;
			}
			case 29:
				// Mode 0 waits 200 ms of gameplay before showing the opponent dialog (screen 30).
				// Other modes never set the delay and stay on 29.
				if (gameMode == 0) {
					delayTimer = 200;
					return;
				}
				break;
			case 30: {
				String[] args = {String.valueOf(levelValue)};
				String text = Assets.format(Assets.getString(158), args);
				buildDialog(text, 124, 4, 5);
				return;
			}
			case 31:
				delayTimer = 200;
				Assets.clearSoftKeys();
				return;
			case 32:
				return;
			case 33: {
				if (gameMode == 0) {
					// Intro dialogs for each level appear only during the first stage. Other
					// stages go straight to play on screen 36.
					if (progressStage == 0 && slotIntroStringIds != null && slotIntroStringIds[levelIndex] != -1) {
						buildDialog(Assets.getString(slotIntroStringIds[levelIndex]), 119, 4, 4);
						return;
					}
					changeScreen(36, false);
					return;
				}
				String[] args = {String.valueOf(roundPlayer + 1)};
				buildDialog(Assets.format(Assets.getString(164), args), 119, 4, 5);
				return;
			}
			// Result dialog after a round. GameWorld.state[23] equal to 1 takes precedence. In
			// mode 0 the face animation set is 1 when behind the opponent, 5 on a tie and 2 when
			// ahead.
			case 34: {
				if (GameWorld.state[23] == 1) {
					buildDialog(Assets.getString(130), 121, 4, 5);
					return;
				}
				if (gameMode == 0) {
					if (storyRoundScores[0] < storyRoundScores[1]) {
						buildDialog(Assets.getString(133), 121, 4, 1);
						return;
					}
					if (storyRoundScores[0] == storyRoundScores[1]) {
						buildDialog(Assets.getString(132), 121, 4, 5);
						return;
					}
					buildDialog(Assets.getString(131), 121, 4, 2);
					return;
				}
				String[] args = {String.valueOf(GameWorld.state[23]),
						String.valueOf(GameWorld.state[30])};
				buildDialog(Assets.format(Assets.getString(134), args), 121, 4, 5);
				return;
			}
			case 35:
				return;
			case 36:
				GameWorld.state[9] = 9;
				lastWinnerIndex = winnerIndex;
				Assets.clearSoftKeys();
				Assets.setSoftKey(9, 0);
				return;
			case 37:
				// In mode 0 the totals count up over 1500 ms unless both round scores are zero.
				// drawPlayerCard subtracts the part of the gain not yet shown.
				swapTimer = 0;
				if (gameMode == 0) {
					if (storyRoundScores[0] <= 0 && storyRoundScores[1] <= 0) {
						tallyTimer = 0;
					} else {
						tallyTimer = 1500;
					}
				} else {
					tallyTimer = 0;
				}
				buildButtonDialog(Assets.getString(147), 122);
				return;
			case 38: {
				buildButtonDialog(Assets.getString(137), -1);
				if (gameMode == 0) {
					// Winning the last stage (11) raises progressStage to 12 and shows the final
					// text. Command 123 then sees progressStage 12 and starts the closing scene.
					if (progressStage == 11 && totalScores[0] >= totalScores[1]) {
						lastGameWon = true;
						levelIndex = -1;
						totalScores[0] = 0;
						totalScores[1] = 0;
						progressStage++;
						buildDialog(Assets.getString(126), 123, 4, 5);
						return;
					}
					if (totalScores[0] >= totalScores[1]) {
						buildDialog(Assets.getString(135), 123, 4, 2);
						lastGameWon = true;
					} else {
						buildDialog(Assets.getString(136), 123, 4, 1);
						lastGameWon = false;
					}
					levelIndex = -1;
					totalScores[0] = 0;
					totalScores[1] = 0;
					// A win advances the stage and sets advancePending so the map animation
					// (screen 26) plays. It is saved later by command 123, while a loss is saved
					// here with the stage unchanged.
					if (lastGameWon) {
						progressStage++;
						introDone = false;
						advancePending = true;
						return;
					}
					saveProgress();
					return;
				}
				// Picks the highest total among the players. tie is set when a later player equals
				// the current best and is cleared by any higher total. Example: totals {300, 500,
				// 500} end in a tie, and all zero totals also count as a tie.
				int winner = 1;
				int best = 0;
				int tie = 0;
				for (int i = 0; i < playerCount; i++) {
					if (roundTotals[i] > best) {
						best = roundTotals[i];
						winner = i + 1;
						tie = 0;
					} else if (roundTotals[i] == best) {
						tie = 1;
					}
				}
				String s;
				if (tie == 0) {
					String[] args = {String.valueOf(winner)};
					s = Assets.format(Assets.getString(138), args);
				} else {
					s = Assets.getString(132);
				}
				buildDialog(s, 123, 4, 5);
				return;
			}
			case 39:
				buildButtonDialog(Assets.getString(139), -1);
				// Indexes by progressStage - 1 because the stage was already incremented on screen
				// 38.
				buildDialog(Assets.getString(stageStringIds[progressStage - 1]), 125, 4, 5);
				break;
			default:
				break;
		}
	}

	/**
	 * Prepares screens 40 to 79: the slot-unlock shuffle, slot play results, challenge results and
	 * the final total. It also submits the sum of best slot scores whenever a slot result is
	 * shown.
	 */
	private void buildWarpScreen() {
		switch (screenState) {
			case 44:
				buildButtonDialog(Assets.getString(149), -1);
				buildDialog(Assets.getString(150), 130, 4, 5);
				return;
			case 45:
				newRecord = false;
				selectedSlot = 0;
				shuffleTimer = 3000;
				previousUnlocks = unlockedSlots;
				// Example: unlockedSlots 5 (slots 0 and 2) gives freeSlots {1, 3, 4, 5, 6, 7, 8}.
				// Once all nine are unlocked, the shuffle may land on any slot again.
				if (unlockedSlots != 511) {
					int count = 0;
					for (int i = 0; i < 9; i++) {
						if ((unlockedSlots & 1 << i) == 0) {
							count++;
						}
					}
					freeSlots = new int[count];
					int next = 0;
					for (int i = 0; i < 9; i++) {
						if ((unlockedSlots & 1 << i) == 0) {
							freeSlots[next] = i;
							next++;
						}
					}
				} else {
					freeSlots = new int[9];
					for (int i = 0; i < 9; i++) {
						freeSlots[i] = i;
					}
				}
				buildButtonDialog(Assets.getString(151), -1);
				return;
			case 46: {
				String s = null;
				// Chooses the message in priority order: first slot ever, all slots now unlocked,
				// a newly unlocked slot. An already unlocked slot shows no message and goes
				// straight to play (126).
				if (previousUnlocks == 0) {
					String[] args = {String.valueOf(selectedSlot + 1)};
					s = Assets.format(Assets.getString(155), args);
				} else if (unlockedSlots == 511 && previousUnlocks != 511) {
					s = Assets.getString(156);
				} else if ((previousUnlocks & 1 << selectedSlot) == 0) {
					String[] args = {String.valueOf(selectedSlot + 1)};
					s = Assets.format(Assets.getString(157), args);
				} else {
					changeScreen(126, false);
				}
				if (s != null) {
					buildDialog(s, 131, 4, 5);
					return;
				}
				break;
			}
			case 48:
			case 65:
				GameWorld.state[9] = 1;
				Assets.clearSoftKeys();
				Assets.setSoftKey(9, 0);
				return;
			case 49: {
				String s;
				// newRecord stays true once set on this visit, so a repeated build of the screen
				// keeps the record message. A record replaces the stored best before the total is
				// summed and submitted.
				if (!newRecord && lastScore <= bestScores[selectedSlot]) {
					s = Assets.getString(154);
				} else {
					newRecord = true;
					s = Assets.getString(153);
					bestScores[selectedSlot] = lastScore;
				}
				if (!cheatActivated) {
					int total = 0;
					for (int i = 0; i < 9; i++) {
						total += bestScores[i];
					}
					scoreSender.submitScores(0, new int[]{total}, null);
					if (Assets.getFeature(3) != null) {
						reportScore(lastScore);
					}
				}
				buildButtonDialog(Assets.getString(151), -1);
				buildDialog(s, 133, 4, 5);
				return;
			}
			case 51:
				Assets.clearSoftKeys();
				Assets.setSoftKey(9, 0);
				return;
			case 52: {
				// Type 3 counts a lower score as beating the record, the others a higher one. Row
				// 2 of challengeStringIds is the beaten message and row 1 the missed one; row 0 is
				// the intro used on screen 129.
				int slot = challengeType - 1;
				int record = targets[slot];
				int score = GameWorld.state[30];
				String[] args = {String.valueOf(score)};
				int row;
				if (challengeType == 3) {
					if (score < record) {
						row = 2;
					} else {
						row = 1;
					}
				} else if (score > record) {
					row = 2;
				} else {
					row = 1;
				}
				buildDialog(Assets.format(Assets.getString(challengeStringIds[row][slot]), args), 193, 4, 5);
				return;
			}
			case 60:
				buildButtonDialog(Assets.getString(151), -1);
				// The very first visit grants slot 0 so the grid always has a slot to play.
				if (unlockedSlots == 0) {
					unlockedSlots |= 1;
					selectedSlot = 0;
					buildDialog(Assets.getString(161), 134, 4, 4);
					return;
				}
				buildDialog(Assets.getString(159), 134, 4, 4);
				return;
			case 61:
				// -1 matches no cell, so drawRoundGrid highlights nothing during the 1500 ms
				// reveal.
				selectedSlot = -1;
				revealTimer = 1500;
				buildButtonDialog(Assets.getString(151), -1);
				return;
			case 62:
				newRecord = false;
				selectTimer = 1500;
				buildButtonDialog(Assets.getString(151), -1);
				return;
			case 63:
				buildButtonDialog(Assets.getString(151), -1);
				buildDialog(Assets.getString(160), 139, 4, 4);
				return;
			case 66: {
				String s;
				if (!newRecord && lastScore <= bestScores[selectedSlot]) {
					s = Assets.getString(154);
				} else {
					newRecord = true;
					s = Assets.getString(153);
					bestScores[selectedSlot] = lastScore;
				}
				if (!cheatActivated) {
					int total = 0;
					for (int i = 0; i < 9; i++) {
						total += bestScores[i];
					}
					scoreSender.submitScores(0, new int[]{total}, null);
					if (Assets.getFeature(3) != null) {
						reportScore(lastScore);
					}
				}
				buildDialog(s, 136, 4, 5);
				return;
			}
			case 67:
				saveProgress();
				swapTimer = 0;
				// The tally animation runs only when the slot round scored something; the results
				// are saved before they are shown.
				if (roundScores[0] > 0) {
					tallyTimer = 1500;
				} else {
					tallyTimer = 0;
				}
				buildButtonDialog(Assets.getString(147), 137);
				return;
			case 68: {
				int total = 0;
				for (int i = 0; i < 9; i++) {
					total += bestScores[i];
				}
				buildButtonDialog(Assets.getString(162), -1);
				String[] args = {String.valueOf(total)};
				buildDialog(Assets.format(Assets.getString(163), args), 138, 4, 5);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Prepares screens 80 to 107: each scene view pairs setupScene with a dialog whose command
	 * leads to the next view, and the two path screens set exitTimer, which advanceScene zeroes
	 * when the path ends. The 102/104/106 group waits for a key hold before moving on.
	 */
	private void buildEndScreen() {
		switch (screenState) {
			case 81:
				setupScene(81);
				buildDialog(Assets.getString(170), 150, 1, 0);
				return;
			case 82:
				setupScene(82);
				buildDialog(Assets.getString(171), 151, 2, 0);
				return;
			case 83:
				setupScene(83);
				buildDialog(Assets.getString(172), 152, 4, 5);
				return;
			case 84:
				setupScene(84);
				buildDialog(Assets.getString(173), 153, 0, 0);
				return;
			case 85:
				setupScene(85);
				buildDialog(Assets.getString(174), 154, 4, 5);
				return;
			case 86:
				setupScene(86);
				buildDialog(Assets.getString(175), 155, 3, 0);
				return;
			case 87:
				setupScene(87);
				buildDialog(Assets.getString(176), 156, 4, 5);
				return;
			case 88:
				setupScene(88);
				GameWorld.setMode(17);
				Assets.clearSoftKeys();
				exitTimer = 5000;
				return;
			case 91:
				setupScene(91);
				buildDialog(Assets.getString(177), 160, 4, 5);
				return;
			case 92:
				setupScene(92);
				buildDialog(Assets.getString(178), 161, 3, 0);
				return;
			case 93:
				setupScene(93);
				buildDialog(Assets.getString(179), 162, 2, 0);
				return;
			case 94:
				setupScene(94);
				buildDialog(Assets.getString(180), 163, 1, 0);
				return;
			case 95:
				setupScene(95);
				buildDialog(Assets.getString(181), 164, 0, 0);
				return;
			case 96:
				setupScene(96);
				GameWorld.setMode(18);
				Assets.clearSoftKeys();
				exitTimer = 10000;
				return;
			case 97:
				setupScene(97);
				buildDialog(Assets.getString(182), 165, 4, 5);
				return;
			case 101:
				buildDialog(Assets.getString(184), 171, 4, 5);
				return;
			case 102:
			case 104:
			case 106:
				Assets.clearSoftKeys();
				Assets.setSoftKey(9, 0);
				holdState = 0;
				break;
			case 103:
				buildDialog(Assets.getString(185), 172, 4, 5);
				return;
			case 105:
				buildDialog(Assets.getString(186), 173, 4, 5);
				return;
			case 107:
				buildDialog(Assets.getString(187), 174, 4, 5);
				return;
			default:
				break;
		}
	}

	/**
	 * Prepares screens 108 to 130: restarting the run, the loading screens and the level launches.
	 * Each launch starts a GameWorld level, queues its intro dialog and routes through loading
	 * screen 123, which later switches to afterEnterScreen.
	 */
	private void buildLevelSelect() {
		switch (screenState) {
			case 113:
				// Resets the run (stage, level and totals) and saves it, keeping unlocks and
				// bests.
				progressStage = 0;
				levelIndex = -1;
				totalScores[0] = 0;
				totalScores[1] = 0;
				flagA = true;
				practicePending = true;
				slotIntroPending = true;
				introDone = false;
				saveProgress();
				buildButtonDialog(Assets.getString(73), -1);
				buildDialog(Assets.getString(77), 189, -1, 0);
				return;
			case 120:
			case 121:
			case 130:
				// Loading starts from step 0 on the next updateFrame; screen 130 reuses this path
				// but skips most image loads.
				transitionStep = 0;
				Assets.clearSoftKeys();
				break;
			case 124:
				loadProgress = 1;
				// changeScreen must come first: setupScene ends with advanceScene(0), which
				// chooses its path tables from screenState, and that must already be 80.
				changeScreen(80, false);
				setupScene(80);
				Assets.clearSoftKeys();
				exitTimer = 10000;
				return;
			case 125:
				loadProgress = 1;
				changeScreen(90, false);
				setupScene(90);
				Assets.clearSoftKeys();
				exitTimer = 5000;
				return;
			case 126: {
				int character = progressStage / 3;
				Assets.clearSoftKeys();
				// Slot levels are 27 + slot. The level starts with the character of the current
				// stage, and the slot's best score is shown in the intro.
				gameWorld.startLevel(27 + selectedSlot, character, 0, levelDataIds[27 + selectedSlot], 0);
				loadProgress = 1;
				String[] args = {String.valueOf(bestScores[selectedSlot])};
				buildDialog(Assets.format(Assets.getString(152), args), 132, 4, 5);
				afterEnterScreen = 47;
				changeScreen(123, false);
				return;
			}
			case 127: {
				String[] args = {String.valueOf(bestScores[selectedSlot])};
				buildDialog(Assets.format(Assets.getString(152), args), 135, 4, 5);
				Assets.clearSoftKeys();
				gameWorld.startLevel(27 + selectedSlot, playerIndexes[roundPlayer], 0, levelDataIds[27 + selectedSlot], 0);
				loadProgress = 1;
				afterEnterScreen = 64;
				changeScreen(123, false);
				return;
			}
			case 128: {
				int character = progressStage / 3;
				Assets.clearSoftKeys();
				buildDialog(Assets.getString(183), 170, 4, 5);
				gameWorld.startLevel(37, character, 0, levelDataIds[37], 0);
				loadProgress = 1;
				afterEnterScreen = 100;
				changeScreen(123, false);
				return;
			}
			case 129: {
				GameWorld.state[9] = 9;
				int slot = challengeType - 1;
				int record = targets[slot];
				String[] args = {String.valueOf(record)};
				buildDialog(Assets.format(Assets.getString(challengeStringIds[0][slot]), args), 192, 4, 5);
				Assets.clearSoftKeys();
				// Challenge levels are 38 to 40; challengeType is passed to startLevel as the
				// level variant.
				gameWorld.startLevel(challengeLevel, playerIndexes[0], challengeType, levelDataIds[challengeLevel], 0);
				loadProgress = 1;
				afterEnterScreen = 50;
				changeScreen(123, false);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Switches screens and runs the matching builder by range: 0 to 20 for menus, 21 to 39, 40 to
	 * 79, 80 to 107 and 108 to 130. Input and queued key events are cleared first, so keys meant
	 * for the old screen never reach the new one. Menu screens are reset, and with remember set
	 * they record where to return.
	 */
	private void changeScreen(int screen, boolean remember) {
		int previous = screenState;
		inputFlags = 0;
		eventCount = 0;
		screenState = screen;
		if (screenState >= 0 && screenState <= 18) {
			if (remember) {
				returnScreens[screenState] = previous;
			}
			menus[screenState].reset();
		}
		if (screenState <= 20) {
			buildFirstScreen();
		} else if (screenState >= 21 && screenState <= 39) {
			buildSecondaryScreen();
		} else if (screenState >= 40 && screenState <= 79) {
			buildWarpScreen();
		} else if (screenState >= 80 && screenState <= 107) {
			buildEndScreen();
		} else if (screenState >= 108 && screenState <= 130) {
			buildLevelSelect();
		}
		updateBackgroundTrack();
	}

	/**
	 * Draws one results card with portrait, rank, name, round gain and total. Player 1 in mode 0
	 * always uses portrait 4. While tallyTimer runs, the total is shown minus the part of the gain
	 * not yet counted: gain 300, total 1000 and tallyTimer 750 show 850.
	 */
	private void drawPlayerCard(Graphics graphics, int rank, int player, int x, int y, int w, int h, boolean moving) {
		int portrait = 0;
		if (player == 0) {
			if (gameMode == 2) {
				portrait = playerIndexes[0];
			} else if (gameMode == 0) {
				portrait = progressStage / 3;
			}
		} else {
			portrait = 4;
		}
		int gained;
		int total;
		if (gameMode == 0) {
			gained = storyRoundScores[player];
			total = totalScores[player];
		} else {
			gained = roundScores[player];
			total = roundTotals[player];
		}
		if (tallyTimer > 0) {
			total -= gained * tallyTimer / 1500;
		}
		boolean highlight = false;
		if (moving || rank == 0) {
			highlight = true;
		}
		boolean blink = false;
		// On the final level of a mode 0 round (levelIndex 9) the leading card flashes, toggling
		// every 128 ms with bit 7 of clock.
		if (gameMode == 0 && levelIndex == 9 && rank == 0 && (clock >> 7 & 1) == 0) {
			blink = true;
		}
		if (moving) {
			MenuPanels.drawPanel(graphics, x - 5, y - 5, w + 10, h + 10, highlight, blink);
		} else {
			MenuPanels.drawPanel(graphics, x, y, w, h, highlight, blink);
		}
		int left = x + 6;
		int top = y + 6;
		int width;
		if (dialogIcons[portrait] != null) {
			width = dialogIcons[portrait].getWidth();
			graphics.drawRect(left - 1, top - 1, width + 1, dialogIcons[portrait].getHeight() + 1);
			graphics.drawImage(dialogIcons[portrait], left, top, 20);
		} else {
			width = h >> 1;
		}
		graphics.setFont(labelFont);
		graphics.setColor(0);
		String indexText = new StringBuffer().append(rank + 1).append(" ").toString();
		textRenderer.drawString(graphics, indexText, left + width + x, top, 20);
		int nameX = left + width + x + textRenderer.stringWidth(indexText) + 1;
		String nameText = String.valueOf(labels[portrait]);
		textRenderer.drawString(graphics, nameText, nameX, top, 20);
		int right = x + w - 6;
		String valueStr = new StringBuffer().append("+").append(gained).toString();
		textRenderer.drawString(graphics, valueStr, right, top, 24);
		int lineY = top + textRenderer.getHeight();
		String totalStr = String.valueOf(total);
		textRenderer.drawString(graphics, totalStr, right, lineY + 3, 24);
		int lineStart = left + width + 3;
		graphics.setColor(highlight ? 12932916 : 4295070);
		graphics.fillRect(lineStart, lineY, right - lineStart, 1);
	}

	/**
	 * Draws the results cards inside the overlay. Mode 2 shows one card, mode 0 shows player and
	 * opponent ordered by who leads, and mode 1 shows a ranked list. During the tally and swap the
	 * old leader order is used, so the swap can animate the cards into the new order.
	 */
	private void drawSelectionPanels(Graphics graphics) {
		int width = screenWidth;
		int height = screenHeight;
		int marginX = width / 20;
		int marginY = height / 20;
		int firstPlayer;
		int secondPlayer;
		if (tallyTimer <= 0 && swapTimer <= 0) {
			firstPlayer = winnerIndex == 0 ? 0 : 1;
			secondPlayer = winnerIndex == 0 ? 1 : 0;
		} else {
			firstPlayer = lastWinnerIndex == 0 ? 0 : 1;
			secondPlayer = lastWinnerIndex == 0 ? 1 : 0;
		}
		int menuHeight = overlayMenu.height;
		int iconH = 0;
		if (dialogIcons[0] != null) {
			iconH = dialogIcons[0].getHeight() + 12;
		}
		int max = Math.max(iconH, (labelFont.getHeight() << 1) + 12);
		int cardWidth = width - (marginX << 1);
		int cardX = marginX;
		int cardY = overlayMenu.top + (menuHeight >> 1) - (max + (marginY >> 1));
		if (gameMode == 2) {
			drawPlayerCard(graphics, 0, 0, marginX, cardY, cardWidth, max, false);
			return;
		}
		if (gameMode == 0) {
			// Over 1500 ms the top card slides down one row and the other slides up. When
			// swapTimer reaches 0, the plain layout takes over using the new winnerIndex order.
			if (swapTimer > 0) {
				int shift = (max + marginY) * (1500 - swapTimer) / 1500;
				int firstY = cardY + shift;
				int secondY = cardY + max + marginY - shift;
				drawPlayerCard(graphics, 0, firstPlayer, cardX, firstY, cardWidth, max, false);
				drawPlayerCard(graphics, 1, secondPlayer, cardX, secondY, cardWidth, max, true);
				return;
			}
			drawPlayerCard(graphics, 0, firstPlayer, cardX, cardY, cardWidth, max, false);
			drawPlayerCard(graphics, 1, secondPlayer, cardX, cardY + (max + marginY), cardWidth, max, false);
			return;
		}
		if (gameMode == 1) {
			int minHeight = menuHeight * 3 / 5;
			int rowH = Math.max(labelFont.getHeight(), images[39].getHeight());
			rowH += 3;
			int panelH = Math.max(minHeight, (rowH + marginY << 2) + (marginY << 1));
			int panelTop = overlayMenu.top + (menuHeight >> 1) - (panelH >> 1);
			MenuPanels.drawPanel(graphics, cardX, panelTop, cardWidth, panelH, false, false);
			int rowY = panelTop + marginY;
			// Inverts rank per player into player per rank. Example: rankOrder {1, 0, 2, -1} lists
			// players 1, 0, 2.
			int[] order = new int[4];
			for (int i = 0; i < 4; i++) {
				if (rankOrder[i] >= 0) {
					order[rankOrder[i]] = i;
				}
			}
			for (int i = 0; i < playerCount; i++) {
				int player = order[i];
				int character = playerIndexes[player];
				int textX = marginX << 1;
				int textY = rowY;
				String playerName = rankLabels[player];
				graphics.setColor(0);
				textRenderer.drawString(graphics, playerName, textX, textY, 20);
				int avatarX = textX + (labelFont.stringWidth(playerName) + (marginX << 1));
				if (images[39 + character] != null) {
					graphics.drawImage(images[39 + character], avatarX, rowY, 20);
				}
				textRenderer.drawString(graphics, String.valueOf(roundTotals[player]), cardX + cardWidth - marginX, textY, 24);
				graphics.setColor(4295070);
				graphics.fillRect(cardX + marginX, rowY + rowH + 2, cardWidth - (marginX << 1), 1);
				rowY += rowH + marginY;
			}
		}
	}

	/**
	 * Draws the 3x3 slot grid centred in the overlay, with cells a quarter of the smaller of menu
	 * height and screen width. Example: height 280 and width 240 give 60-pixel cells and a
	 * 180-pixel grid starting at x = 30.
	 */
	private void drawRoundGrid(Graphics graphics) {
		int menuHeight = overlayMenu.height;
		int cellWidth = menuHeight < screenWidth ? menuHeight >> 2 : screenWidth >> 2;
		int cellHeight = cellWidth;
		int gridWidth = cellWidth * 3;
		int gridHeight = cellHeight * 3;
		int gridX = screenWidth - gridWidth >> 1;
		int cellY = overlayMenu.top + (menuHeight - gridHeight >> 1);
		graphics.setColor(2892378);
		graphics.drawRect(gridX - 2, cellY - 2, gridWidth + 4, gridHeight + 4);
		graphics.setColor(10944511);
		graphics.drawRect(gridX - 1, cellY - 1, gridWidth + 2, gridHeight + 2);
		int slot = 0;
		for (int row = 0; row < 3; row++) {
			int cellX = gridX;
			for (int col = 0; col < 3; col++) {
				if (slot == selectedSlot) {
					if (selectTimer > 0) {
						// The selected cell alternates colours every 256 ms while selectTimer
						// runs, then turns solid.
						if ((selectTimer >> 8 & 1) != 0) {
							graphics.setColor(16753284);
						} else {
							graphics.setColor(16777215);
						}
					} else {
						graphics.setColor(7386304);
					}
				} else if (gameMode == 2) {
					// In mode 2 only unlocked slots after the current one are lit, which marks the
					// slots still to play in this pass.
					if (slot > selectedSlot && (unlockedSlots & 1 << slot) != 0) {
						graphics.setColor(16777215);
					} else {
						graphics.setColor(13027014);
					}
				} else if ((unlockedSlots & 1 << slot) != 0) {
					graphics.setColor(16777215);
				} else {
					graphics.setColor(13027014);
				}
				graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
				graphics.setColor(4295070);
				graphics.drawRect(cellX, cellY, cellWidth, cellHeight);
				if ((unlockedSlots & 1 << slot) != 0) {
					if (images[3 + slot] != null) {
						graphics.drawImage(images[3 + slot], cellX + (cellWidth >> 1), cellY + (cellHeight >> 1), 3);
					} else {
						graphics.setColor(2892378);
						// Without an icon image, the cell shows its 1-based slot number as a
						// character.
						graphics.drawChar((char) (49 + slot), cellX + (cellWidth >> 1), cellY + (cellHeight >> 1) - (labelFont.getHeight() >> 1),
								17);
					}
				} else if (images[15] != null) {
					graphics.drawImage(images[15], cellX + (cellWidth >> 1), cellY + (cellHeight >> 1), 3);
				}
				cellX += cellWidth;
				slot++;
			}
			cellY += cellHeight;
		}
	}

	/**
	 * Draws the dialog panel. During the grow-in it draws only a frame scaled by the time elapsed,
	 * so at dialogTimer 175 the frame is half size. Afterwards it paints the text and the icon: a
	 * framed portrait for 0 to 3, or the layered talking face for 4.
	 */
	private void drawLevelHud(Graphics graphics) {
		if (dialogTimer > 0) {
			int width = panelWidth * (350 - dialogTimer) / 350;
			int height = panelHeight * (350 - dialogTimer) / 350;
			MenuPanels.drawPanel(graphics, panelX + (panelWidth >> 1) - (width >> 1), panelY + (panelHeight >> 1) - (height >> 1), width, height, false, false);
			return;
		}
		int inset = panelWidth >> 4;
		textMenu.paint(graphics, panelX, panelY);
		switch (dialogIcon) {
			case 0:
			case 1:
			case 2:
			case 3: {
				int width = dialogIcons[dialogIcon].getWidth();
				int height = dialogIcons[dialogIcon].getHeight();
				graphics.drawImage(dialogIcons[dialogIcon], panelX + panelWidth - inset, panelY + inset, 40);
				graphics.setColor(4295070);
				graphics.drawRect(panelX + panelWidth - inset - width - 1, panelY + inset - height - 1, width + 1, height + 1);
				break;
			}
			// The face is built from a base image with eyes, nose and mouth layers at fixed
			// offsets of 0, 26 and 37 pixels. Each layer is centred using the width of its first
			// image, and the current frame's image is drawn there.
			case 4: {
				int width = images[52].getWidth();
				int height = images[52].getHeight();
				int faceX = panelX + panelWidth - inset - width;
				int faceY = panelY + inset - height;
				int eyesImage = eyesFrames[eyesSequence][eyesFrame][0];
				int noseImage = noseFrames[noseSequence][noseFrame][0];
				int mouthImage = mouthFrames[mouthSequence][mouthFrame][0];
				graphics.drawImage(images[52], faceX, faceY, 20);
				int eyesOffset = width - images[53].getWidth() >> 1;
				graphics.drawImage(images[eyesImage], faceX + eyesOffset, faceY, 20);
				int noseOffset = width - images[56].getWidth() >> 1;
				graphics.drawImage(images[noseImage], faceX + noseOffset, faceY + 26, 20);
				int mouthOffset = width - images[62].getWidth() >> 1;
				graphics.drawImage(images[mouthImage], faceX + mouthOffset, faceY + 37, 20);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Advances the three face layers independently. Each layer moves to its next frame once its
	 * time reaches the duration stored in the frame table, then loops to frame 0 at the end of its
	 * sequence.
	 */
	private void advanceAnimation(int elapsed) {
		eyesTime += elapsed;
		noseTime += elapsed;
		mouthTime += elapsed;
		if (countdown > 0) {
			countdown -= elapsed;
			if (countdown <= 0) {
				phaseIndex = 1;
				eyesFrame = 0;
				noseFrame = 0;
				mouthFrame = 0;
			}
		}
		// The phase switches from 0 to 1 once the 2000 ms countdown expires, which changes the
		// expression. The frames are reset at that point so they cannot run past the end of the
		// shorter sequences.
		eyesSequence = faceSequences[dialogKind][phaseIndex][0];
		noseSequence = faceSequences[dialogKind][phaseIndex][1];
		mouthSequence = faceSequences[dialogKind][phaseIndex][2];
		if (eyesTime >= eyesFrames[eyesSequence][eyesFrame][1]) {
			eyesTime = 0;
			eyesFrame++;
			if (eyesFrame >= eyesFrames[eyesSequence].length) {
				eyesFrame = 0;
			}
		}
		if (noseTime >= noseFrames[noseSequence][noseFrame][1]) {
			noseTime = 0;
			noseFrame++;
			if (noseFrame >= noseFrames[noseSequence].length) {
				noseFrame = 0;
			}
		}
		if (mouthTime >= mouthFrames[mouthSequence][mouthFrame][1]) {
			mouthTime = 0;
			mouthFrame++;
			if (mouthFrame >= mouthFrames[mouthSequence].length) {
				mouthFrame = 0;
			}
		}
	}

	/**
	 * Draws the bottom stat panel with two rows of four pips filled from levelBars. On the
	 * character menu (screen 14) the GameWorld preview of the selected character is drawn inside
	 * it.
	 */
	private void drawLevelBar(Graphics graphics, int character, boolean showPortrait) {
		int marginX = screenWidth >> 5;
		int marginY = screenHeight >> 5;
		int barHeight = 16 + images[67].getHeight();
		int barWidth = screenWidth - (marginX << 1);
		int barX = marginX;
		int barY = screenHeight - Assets.getBottomMargin() - barHeight - marginY;
		MenuPanels.drawPanel(graphics, barX, barY, barWidth, barHeight, false, false);
		if (screenState == 14) {
			gameWorld.painter.drawCharacterPreview(clock, character, graphics);
		}
		if (showPortrait) {
			graphics.drawImage(images[39 + character], barX + 7, barY, 36);
		}
		Image rightLabel = images[67];
		Image leftLabel = images[68];
		Image leftOn = images[69];
		Image leftOff = images[70];
		Image rightOn = images[71];
		Image rightOff = images[72];
		int gap = rightLabel.getWidth() >> 3;
		int rightWidth = rightLabel.getWidth() + gap + (rightOn.getWidth() + gap << 2);
		int leftX = barX + 7;
		int rightX = barX + barWidth - 7 - rightWidth;
		int centerY = barY + (barHeight >> 1);
		graphics.drawImage(leftLabel, leftX, centerY, 6);
		int leftPip = leftX + (leftLabel.getWidth() + gap);
		graphics.drawImage(rightLabel, rightX, centerY, 6);
		int rightPip = rightX + (rightLabel.getWidth() + gap);
		for (int i = 0; i < 4; i++) {
			if (i < levelBars[character][0]) {
				graphics.drawImage(leftOn, leftPip, centerY, 6);
			} else {
				graphics.drawImage(leftOff, leftPip, centerY, 6);
			}
			if (i < levelBars[character][1]) {
				graphics.drawImage(rightOn, rightPip, centerY, 6);
			} else {
				graphics.drawImage(rightOff, rightPip, centerY, 6);
			}
			leftPip += leftOn.getWidth() + gap;
			rightPip += rightOn.getWidth() + gap;
		}
	}

	/**
	 * Draws the stage map over a two-part gradient, with cleared-stage marks, a blinking current
	 * marker and the character. With advancing set, the new stage rises during the first 1500 ms
	 * of the 2000 ms mapAnimTimer, and the character walks to it in the last 500 ms.
	 */
	private void drawFrontScene(Graphics graphics, boolean advancing) {
		int character = this.progressStage / 3;
		MenuPanels.drawGradient(graphics, 0, 0, screenWidth, screenHeight >> 1, 20544, 9748422, 4);
		MenuPanels.drawGradient(graphics, 0, screenHeight >> 1, screenWidth, screenHeight >> 1, 9748422, 2831208, 4);
		int width = images[73].getWidth();
		int height = images[73].getHeight();
		int mapX = (screenWidth >> 1) - (width >> 1);
		int mapY = (screenHeight >> 1) - (height >> 1);
		// Moves the map down when the character standing on the current stage would otherwise
		// reach above the screen top.
		if (mapY + stagePositions[this.progressStage][1] - images[88 + character].getHeight() < 0) {
			mapY = images[88 + character].getHeight() - stagePositions[this.progressStage][1];
		}
		graphics.drawImage(images[73], mapX, mapY, 20);
		for (int stage = 0; stage < 12; stage++) {
			if (images[74 + stage] != null) {
				int x;
				int y;
				// The stage slides from its hidden anchor up to its raised one as rise falls from
				// 1500 to 0, clipped at the raised bottom so it seems to emerge. Example for stage
				// 1: range 45, so at mapAnimTimer 1250 it is drawn at 113 + 22 = 135.
				if (advancing && stage == this.progressStage && mapAnimTimer > 500) {
					int rise = mapAnimTimer - 500;
					int range = stageAnchors[stage][1][1] - stageAnchors[stage][0][1];
					x = mapX + stageAnchors[stage][1][0];
					y = mapY + stageAnchors[stage][0][1] + rise * range / 1500;
					int stageWidth = images[74 + stage].getWidth();
					int stageHeight = images[74 + stage].getHeight();
					graphics.setClip(x, y, stageWidth, mapY + stageAnchors[stage][0][1] + stageHeight - y);
				} else if (stage <= this.progressStage) {
					x = mapX + stageAnchors[stage][0][0];
					y = mapY + stageAnchors[stage][0][1];
				} else {
					x = mapX + stageAnchors[stage][1][0];
					y = mapY + stageAnchors[stage][1][1];
					int stageWidth = images[74 + stage].getWidth();
					int stageHeight = images[74 + stage].getHeight();
					graphics.setClip(x, y, stageWidth, mapY + stageAnchors[stage][0][1] + stageHeight - y);
				}
				graphics.drawImage(images[74 + stage], x, y, 20);
				if (advancing) {
					// Four dust frames follow the timer in 375 ms blocks, clamped so the 2000 ms
					// start shows frame 3.
					int frame = mapAnimTimer / 375;
					if (frame < 0) {
						frame = 0;
					}
					if (frame > 3) {
						frame = 3;
					}
					int dustX = mapX + stageAnchors[this.progressStage][0][0] + (images[74 + this.progressStage].getWidth() >> 1);
					int dustY = mapY + stageAnchors[this.progressStage][0][1] + images[74 + this.progressStage].getHeight();
					graphics.drawImage(images[121 + frame], dustX, dustY, 33);
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int cleared = this.progressStage;
		// While advancing, the stage being entered does not get a cleared mark yet.
		if (advancing) {
			cleared--;
		}
		for (int stage = 0; stage < cleared; stage++) {
			graphics.drawImage(images[87], mapX + stagePositions[stage][0], mapY + stagePositions[stage][1], 20);
		}
		int markerX = mapX + stagePositions[this.progressStage][0];
		int markerY = mapY + stagePositions[this.progressStage][1];
		int markerWidth = images[86].getWidth();
		int markerHeight = images[86].getHeight();
		if (!advancing && (clock >> 8 & 1) != 0) {
			graphics.drawImage(images[86], markerX - 1, markerY + 1, 20);
		}
		if (advancing) {
			int playerX;
			int playerY;
			if (mapAnimTimer > 500) {
				playerX = mapX + stagePositions[this.progressStage - 1][0] + (markerWidth >> 1);
				playerY = mapY + stagePositions[this.progressStage - 1][1] + markerHeight - 4;
			} else {
				int deltaX = stagePositions[this.progressStage][0] - stagePositions[this.progressStage - 1][0];
				int deltaY = stagePositions[this.progressStage][1] - stagePositions[this.progressStage - 1][1];
				// Example: at mapAnimTimer 250 the character is halfway between the previous and
				// current stage positions.
				int walked = 500 - mapAnimTimer;
				playerX = mapX + stagePositions[this.progressStage - 1][0] + (markerWidth >> 1) + walked * deltaX / 500;
				playerY = mapY + stagePositions[this.progressStage - 1][1] + markerHeight - 4 + walked * deltaY / 500;
			}
			graphics.drawImage(images[88 + character], playerX - 2, playerY + 1, 33);
		} else {
			graphics.drawImage(images[88 + character], markerX + (markerWidth >> 1) - 2, markerY + markerHeight - 3, 33);
		}
		drawLevelBar(graphics, character, true);
	}

	/**
	 * Draws a load bar from percent. Example on a 240-wide screen: x 45, width 150, height 13, so
	 * 50% fills 75 pixels. The plain form is black on white; the other form has the backdrop, an
	 * optional logo above and a framed two-tone bar.
	 */
	private void drawProgressBar(Graphics graphics, int percent, boolean plain) {
		int barX = (screenWidth >> 3) + (screenWidth >> 4);
		int barTop = (screenHeight >> 1) + (screenHeight >> 6) + 3 + 2;
		int barWidth = screenWidth - (barX << 1);
		int barHeight = (barWidth >> 4) + (barWidth >> 5);
		int filled = percent * barWidth / 100;
		if (!plain) {
			MenuPanels.drawBackdrop(graphics);
			if (images[43] != null) {
				int gap = screenHeight >> 4;
				int blockHeight = images[43].getHeight() + barHeight + gap;
				int logoY = (screenHeight >> 1) - (blockHeight >> 1);
				barTop = (screenHeight >> 1) + (blockHeight >> 1) - barHeight;
				graphics.drawImage(images[43], screenWidth >> 1, logoY, 17);
			}
			graphics.setColor(1313804);
			graphics.fillRect(barX - 3 + 1, barTop - 3 + 1, barWidth + 6, barHeight + 6);
			graphics.setColor(2892378);
			graphics.drawRect(barX - 3, barTop - 3, barWidth + 6 - 1, barHeight + 6 - 1);
			graphics.setColor(10944511);
			graphics.drawRect(barX - 3 + 1, barTop - 3 + 1, barWidth + 6 - 3, barHeight + 6 - 3);
			graphics.setColor(8389636);
			graphics.drawRect(barX - 3 + 2, barTop - 3 + 2, barWidth + 6 - 5, barHeight + 6 - 5);
			graphics.setColor(16735813);
			graphics.fillRect(barX, barTop, filled, barHeight);
			graphics.setColor(15408896);
			graphics.fillRect(barX, barTop + 2, filled, barHeight - 3);
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.drawRect(barX - 2, barTop - 2, barWidth + 4 - 1, barHeight + 4 - 1);
		graphics.fillRect(barX, barTop, filled, barHeight);
	}

	/**
	 * Order matters: a skipped frame, then any pending progress bar (shown once), then loading
	 * screen 123 and a pending dialog, which both draw nothing. After that the screen-specific
	 * view is drawn.
	 */
	public final void paint(Graphics graphics) {
		if (skipNextPaint) {
			skipNextPaint = false;
			return;
		}
		if (loadProgress > 0) {
			if (screenState == 1) {
				drawProgressBar(graphics, loadProgress, true);
			} else {
				drawProgressBar(graphics, loadProgress, false);
			}
			loadProgress = 0;
			return;
		}
		if (screenState == 123) {
			return;
		}
		if (pendingMessage != null) {
			return;
		}
		switch (screenState) {
			case 20:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[0], screenWidth >> 1, screenHeight >> 1, 3);
				return;
			case 25:
				drawFrontScene(graphics, false);
				return;
			case 26:
				drawFrontScene(graphics, true);
				return;
			case 27:
			case 32:
			case 35:
			case 38:
			case 39:
			case 44:
			case 46:
			case 60:
			case 63:
			case 68:
			case 113:
				overlayMenu.paint(graphics, 0, 0);
				drawLevelHud(graphics);
				return;
			case 29:
			case 31:
			case 36:
			case 48:
			case 51:
			case 65:
			case 80:
			case 88:
			case 90:
			case 96:
			case 102:
			case 104:
			case 106:
				// This group shows live gameplay, or the 3D scene for the path screens. The hold
				// screens add a prompt image alternating every 1024 ms.
				if (screenState != 80 && screenState != 88 && screenState != 90 && screenState != 96) {
					gameWorld.paint(graphics);
				} else {
					drawFrameScene(graphics);
				}
				if (screenState == 102) {
					int blink = clock >> 10 & 1;
					graphics.drawImage(images[96 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				}
				if (screenState == 104) {
					int blink = clock >> 10 & 1;
					graphics.drawImage(images[100 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				}
				if (screenState == 106) {
					int blink = clock >> 10 & 1;
					graphics.drawImage(images[98 + blink], screenWidth >> 1, screenHeight - (screenHeight >> 3), 33);
					return;
				}
				break;
			case 30:
			case 33:
			case 34:
			case 47:
			case 49:
			case 50:
			case 52:
			case 64:
			case 66:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 97:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115:
				if (screenState != 81 && screenState != 82 && screenState != 83 && screenState != 84 && screenState != 85 && screenState != 86 && screenState != 87 && screenState != 91 && screenState != 92
						&& screenState != 93 && screenState != 94 && screenState != 95 && screenState != 97) {
					gameWorld.paint(graphics);
				} else {
					drawFrameScene(graphics);
				}
				drawLevelHud(graphics);
				return;
			case 37:
			case 67:
				overlayMenu.paint(graphics, 0, 0);
				drawSelectionPanels(graphics);
				return;
			case 45:
			case 61:
			case 62:
				overlayMenu.paint(graphics, 0, 0);
				drawRoundGrid(graphics);
				return;
			case 110:
				scoreSender.paint(graphics);
				return;
			case 111:
				if (Assets.getFeature(5) != null) {
					LinkScreen.paint(graphics);
					return;
				}
				break;
			case 112:
				if (Assets.getFeature(6) != null) {
					ShareScreen.paint(graphics);
				}
				break;
			case 120: {
				// Resource loading runs 28 steps, so step 14 shows 50%; -1 means finished and
				// shows a full bar.
				int percent = transitionStep * 100 / 28;
				if (transitionStep == -1) {
					percent = 100;
				}
				drawProgressBar(graphics, percent, true);
				return;
			}
			case 121:
			case 130: {
				int percent = transitionStep * 100 / 28;
				if (transitionStep == -1) {
					percent = 100;
				}
				drawProgressBar(graphics, percent, false);
				return;
			}
			case 123: {
				// Level loading reports steps 0 to 10, so each step is 10%.
				int percent = transitionStep * 10;
				if (transitionStep == -1) {
					percent = 100;
				}
				drawProgressBar(graphics, percent, false);
				return;
			}
			default:
				if (screenState >= 0 && screenState <= 18) {
					menus[screenState].paint(graphics, 0, 0);
				}
				if (screenState == 14) {
					drawLevelBar(graphics, menus[14].selection, false);
					return;
				}
				break;
		}
	}

	/**
	 * Replays queued key events to whichever menu or dialog owns the current screen. Gameplay
	 * screens instead turn a release of key 9 into a pause request. With the cheat active, keys 52
	 * and 54 move progressStage between 0 and 11 on the map, and key 35 ends the current level
	 * with a score of 1000.
	 */
	private void processEvents() {
		for (int i = 0; i < eventCount; i++) {
			int key = pendingKeys[i];
			int action = pendingActions[i];
			switch (screenState) {
				case 25:
					overlayMenu.handleKey(key, action);
					if (cheatActivated) {
						int gameAction = Assets.mapKey(key);
						if (action == 0) {
							if (key != 52 && gameAction != 52) {
								if (key == 54 || gameAction == 54) {
									progressStage++;
								}
							} else {
								progressStage--;
							}
						}
						if (progressStage < 0) {
							progressStage = 0;
						}
						if (progressStage >= 12) {
							progressStage = 11;
						}
					}
					break;
				case 27:
				case 30:
				case 32:
				case 33:
				case 34:
				case 35:
				case 38:
				case 39:
				case 44:
				case 46:
				case 47:
				case 49:
				case 50:
				case 52:
				case 60:
				case 63:
				case 64:
				case 66:
				case 68:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 97:
				case 100:
				case 101:
				case 103:
				case 105:
				case 107:
				case 113:
				case 115:
					textMenu.handleKey(key, action);
					break;
				case 36:
				case 48:
				case 51:
				case 65:
				case 102:
				case 104:
				case 106:
					if (action == 3 && key == 9) {
						pauseRequested = true;
					}
					break;
				case 37:
				case 45:
				case 67:
					overlayMenu.handleKey(key, action);
					break;
				case 110:
					this.scoreSender.handleKey(key, action);
					break;
				case 111:
					if (Assets.getFeature(5) != null) {
						LinkScreen.handleKey(key, action);
					}
					break;
				case 112:
					if (Assets.getFeature(6) != null) {
						ShareScreen.handleKey(key, action);
					}
					break;
				default:
					if (screenState >= 0 && screenState <= 18) {
						menus[screenState].handleKey(key, action);
					}
					break;
			}
			if (action == 0 && key == 35 && cheatActivated && gameWorld != null) {
				GameWorld.state[30] = 1000;
				GameWorld.setMode(9);
			}
		}
	}

	/**
	 * Option and volume 3 mean on and 0 means off. The music update restarts or stops the track to
	 * match.
	 */
	private void setSoundEnabled(boolean enabled) {
		this.soundOn = enabled;
		if (enabled) {
			Assets.setSoundOption(3);
			Assets.setVolume(3);
		} else {
			Assets.setSoundOption(0);
			Assets.setVolume(0);
		}
		updateBackgroundTrack();
	}

	/**
	 * First of three chained command dispatchers: unmatched commands fall to handleNavCommand,
	 * then handleActionCommand, whose default treats ids 0 to 18 as "open that menu".
	 */
	private void handleCommand(int[] command) {
		switch (command[1]) {
			case 104:
				// The language list on first run (menu 1) and in settings (menu 6) both reload
				// fonts and menus through initGame, which is why the language is saved before the
				// screen changes.
				savedLanguage = menus[1].selection;
				initGame(savedLanguage);
				saveSettings();
				changeScreen(2, false);
				return;
			case 105:
				savedLanguage = menus[6].selection;
				initGame(savedLanguage);
				saveSettings();
				changeScreen(4, false);
				return;
			case 106:
				gameMode = 0;
				playerCount = 1;
				currentPlayer = 0;
				playerMask = 0;
				progressStage = 0;
				winnerIndex = 0;
				lastWinnerIndex = 0;
				storyRoundScores[0] = 0;
				storyRoundScores[1] = 0;
				totalScores[0] = 0;
				totalScores[1] = 0;
				// Resetting sceneLoadStep makes screen 124's scene load start from its first asset
				// group.
				sceneLoadStep = 0;
				changeScreen(124, false);
				return;
			case 110:
				gameMode = 0;
				// Continue resumes a run mid-level (levelIndex 0 to 8), shows pending results when
				// a total exists, and otherwise returns to the map, animated if a stage advance is
				// waiting.
				if (levelIndex >= 0 && levelIndex < 9) {
					changeScreen(28, false);
					return;
				}
				if (totalScores[0] > 0) {
					changeScreen(37, false);
					return;
				}
				if (advancePending) {
					changeScreen(26, false);
					return;
				}
				changeScreen(25, false);
				return;
			case 114:
				changeScreen(1, false);
				return;
			case 180:
				if (menus[4].getOption(3) != 0) {
					setSoundEnabled(true);
					return;
				}
				setSoundEnabled(false);
				return;
			case 181:
				setSoundEnabled(true);
				changeScreen(20, false);
				saveSettings();
				return;
			case 182:
				setSoundEnabled(false);
				changeScreen(20, false);
				saveSettings();
				return;
			case 187:
				changeScreen(113, false);
				return;
			case 189:
				changeScreen(4, false);
				return;
			case 198:
				changeScreen(17, true);
				return;
			default:
				handleNavCommand(command);
				return;
		}
	}

	private void handleNavCommand(int[] command) {
		switch (command[1]) {
			case 102:
				Assets.clearSoftKeys();
				// Leaving the pause menu returns to live gameplay screens by setting screenState
				// directly, so the running level is not rebuilt. Screens 47, 64, 100 and 129 reset
				// the dialog text and then fall through to a full changeScreen like every other
				// screen.
				switch (previousScreen) {
					case 36:
					case 48:
					case 51:
					case 65:
						Assets.setSoftKey(9, 0);
						screenState = previousScreen;
						break;
					case 47:
					case 64:
					case 100:
					case 129:
						textMenu.reset();
					default:
						changeScreen(previousScreen, false);
						break;
				}
				updateBackgroundTrack();
				return;
			case 103:
				restartToTitle();
				return;
			case 107:
				gameMode = 1;
				playerCount = 0;
				currentPlayer = 0;
				playerMask = 0;
				roundScores[0] = 0;
				roundScores[1] = 0;
				roundScores[2] = 0;
				roundScores[3] = 0;
				roundTotals[0] = 0;
				roundTotals[1] = 0;
				roundTotals[2] = 0;
				roundTotals[3] = 0;
				rankOrder[0] = -1;
				rankOrder[1] = -1;
				rankOrder[2] = -1;
				rankOrder[3] = -1;
				changeScreen(12, true);
				return;
			case 108:
				gameMode = 2;
				playerCount = 1;
				currentPlayer = 0;
				playerMask = 0;
				roundScores[0] = 0;
				roundTotals[0] = 0;
				changeScreen(14, true);
				return;
			case 111:
				levelRow = menus[13].selection;
				if (playerCount > 1) {
					changeScreen(16, true);
					return;
				}
				changeScreen(14, true);
				return;
			case 112:
				playerCount = menus[12].selection + 1;
				currentPlayer = 0;
				playerMask = 0;
				changeScreen(13, true);
				return;
			case 113: {
				// The counter is advanced first, so the character is stored at currentPlayer - 1.
				// Example with two players: the first pick goes to seat 0 and screen 16 prompts
				// player 2, and the second pick fills seat 1 and starts play.
				currentPlayer++;
				int character = menus[14].selection;
				playerMask |= 1 << character;
				playerIndexes[currentPlayer - 1] = character;
				if (currentPlayer < playerCount) {
					changeScreen(16, false);
					return;
				}
				if (gameMode == 2) {
					changeScreen(61, true);
					return;
				}
				if (gameMode == 1) {
					levelColumn = 0;
					roundPlayer = 0;
					changeScreen(28, false);
					return;
				}
				if (gameMode == 3) {
					changeScreen(129, false);
					return;
				}
				break;
			}
			case 116:
				levelIndex = 0;
				changeScreen(27, false);
				return;
			case 117:
				restartToTitle();
				return;
			case 118:
				if (practicePending) {
					changeScreen(128, false);
					return;
				}
				changeScreen(28, false);
				return;
			case 119:
				changeScreen(36, false);
				return;
			case 120:
				changeScreen(28, false);
				return;
			case 121: {
				int next;
				if (gameMode == 0) {
					if (GameWorld.state[23] == 1) {
						next = 44;
					} else {
						next = 37;
					}
				} else {
					// In mode 1 each player takes one turn on the same column before the results
					// screen.
					roundPlayer++;
					if (roundPlayer >= playerCount) {
						next = 37;
					} else {
						next = 28;
					}
				}
				changeScreen(next, false);
				return;
			}
			case 123:
				if (gameMode == 0) {
					if (lastGameWon) {
						// After a won stage, save, show its stage text if there is one, then the
						// map. After stage 11 the stage resets to 0, is saved, and the closing
						// scene loads on screen 125.
						if (progressStage < 12) {
							saveProgress();
							if (stageStringIds[progressStage - 1] != -1) {
								changeScreen(39, false);
								return;
							}
							if (advancePending) {
								changeScreen(26, false);
								return;
							}
							changeScreen(25, false);
							return;
						}
						progressStage = 0;
						saveProgress();
						sceneLoadStep = 0;
						changeScreen(125, false);
						return;
					}
					if (advancePending) {
						changeScreen(26, false);
						return;
					}
					changeScreen(25, false);
					return;
				}
				restartToTitle();
				return;
			case 124:
				changeScreen(31, false);
				return;
			case 197:
				changeScreen(14, true);
				return;
			default:
				handleActionCommand(command);
				break;
		}
	}

	private void handleActionCommand(int[] command) {
		switch (command[1]) {
			case 122:
				if (gameMode == 0) {
					saveProgress();
					// levelIndex was incremented when the round ended, so reaching 9 means all
					// nine levels of the stage are done and the final summary (38) follows.
					if (levelIndex >= 9) {
						changeScreen(38, false);
						return;
					}
					changeScreen(28, false);
					return;
				}
				if (gameMode == 1) {
					roundPlayer = 0;
					// Mode 1 plays one column per pass over nine columns; after column 8 it goes
					// to the final summary.
					levelColumn++;
					if (levelColumn >= 9) {
						changeScreen(38, false);
						return;
					}
					changeScreen(28, false);
					return;
				}
				break;
			case 125:
				if (advancePending) {
					changeScreen(26, false);
					return;
				}
				changeScreen(25, false);
				return;
			case 130:
				changeScreen(45, false);
				return;
			case 131:
				changeScreen(126, false);
				return;
			case 132:
				changeScreen(48, false);
				return;
			case 133:
				changeScreen(37, false);
				return;
			case 134:
				changeScreen(62, false);
				return;
			case 135:
				changeScreen(65, false);
				return;
			case 136:
				changeScreen(67, false);
				return;
			case 137:
				// Moves on to the next unlocked slot for another round; when none remain, the
				// total of best scores is shown on screen 68.
				selectedSlot = findNextUnlock(selectedSlot);
				if (selectedSlot < 0) {
					changeScreen(68, false);
					return;
				}
				changeScreen(62, false);
				return;
			case 138:
				restartToTitle();
				return;
			case 139:
				changeScreen(127, false);
				return;
			case 150:
				changeScreen(82, false);
				return;
			case 151:
				changeScreen(83, false);
				return;
			case 152:
				changeScreen(84, false);
				return;
			case 153:
				changeScreen(85, false);
				return;
			case 154:
				changeScreen(86, false);
				return;
			case 155:
				changeScreen(87, false);
				return;
			case 156:
				changeScreen(88, false);
				return;
			case 160:
				changeScreen(92, false);
				return;
			case 161:
				changeScreen(93, false);
				return;
			case 162:
				changeScreen(94, false);
				return;
			case 163:
				changeScreen(95, false);
				return;
			case 164:
				changeScreen(96, false);
				return;
			case 165:
				releaseArt();
				restartToTitle();
				return;
			case 170:
				changeScreen(101, false);
				return;
			case 171:
				changeScreen(102, false);
				return;
			case 172:
				changeScreen(104, false);
				return;
			case 173:
				changeScreen(106, false);
				return;
			case 174:
				// Clearing the flag stops the practice level from being offered again, and it is
				// saved with the next saveProgress.
				practicePending = false;
				changeScreen(28, false);
				return;
			case 183:
				if (Assets.getFeature(3) != null) {
					Assets.endLoad();
				}
				scoreSender.open(0);
				changeScreen(110, true);
				return;
			case 184:
				Assets.endLoad();
				changeScreen(111, true);
				return;
			case 185:
				if (Assets.getFeature(6) != null) {
					int[] scores = scoreSender.getScores(0, 1);
					String[] args = {String.valueOf(scores[0])};
					ShareScreen.setMessage(Assets.format(Assets.getString(188), args));
				}
				Assets.endLoad();
				changeScreen(112, true);
				return;
			case 186: {
				gameMode = 3;
				playerCount = 1;
				int choice = menus[15].selection;
				challengeLevel = 38 + choice;
				switch (choice) {
					case 0:
						challengeType = 1;
						break;
					case 1:
						challengeType = 2;
						break;
					case 2:
						challengeType = 3;
						break;
					default:
						break;
				}
				changeScreen(14, true);
				return;
			}
			case 191:
				inputFlags = 0;
				// Returns from the cheat message to the gameplay screen saved when it appeared,
				// without rebuilding it.
				screenState = savedScreen;
				Assets.clearSoftKeys();
				Assets.setSoftKey(9, 0);
				return;
			case 192:
				changeScreen(51, false);
				return;
			case 193: {
				int slot = challengeType - 1;
				int score = GameWorld.state[30];
				// Records are updated only without the cheat. Type 3 keeps the lower score and the
				// other types the higher.
				if (!cheatActivated) {
					if (challengeType == 3) {
						if (score < targets[slot]) {
							targets[slot] = score;
						}
					} else if (score > targets[slot]) {
						targets[slot] = score;
					}
				}
				restartToTitle();
				return;
			}
			case 194:
				exitRequested = true;
				return;
			case 195:
				changeScreen(returnScreens[screenState], false);
				return;
			case 196:
				if (menus[0].getOption(2) != 0) {
					setSoundEnabled(true);
					return;
				}
				setSoundEnabled(false);
				break;
			default:
				if (command[1] >= 0 && command[1] <= 18) {
					changeScreen(command[1], true);
					return;
				}
				break;
		}
	}

	/**
	 * command[0] == 1 marks a command id to dispatch; otherwise 5 goes back to the remembered
	 * screen and 6 opens menu 18.
	 */
	private void handleMenuCommand(int[] command) {
		if (command != null) {
			if (command[0] == 1) {
				handleCommand(command);
				return;
			}
			switch (command[1]) {
				case 5:
					changeScreen(returnScreens[screenState], false);
					break;
				case 6:
					changeScreen(18, true);
					return;
				default:
					break;
			}
		}
	}

	/**
	 * Per-frame driver. It gates loading screens, replays input and handles pause, then advances
	 * the current screen. Gameplay and scene updates run in fixed 20 ms steps kept in hudState[5]:
	 * it is clamped to at most 140 ms behind and 20 ms ahead of clock, so one frame runs at most
	 * seven steps. Example: clock 1000 and hudState[5] 700 is raised to 860 and runs 7 steps.
	 */
	public final void updateFrame(int elapsed) {
		if (screenState == 123 || screenState == 120 || screenState == 121 || screenState == 130 || screenState == 80 || screenState == 90) {
			// A key pressed during loading only clears input and drops one paint, so the bar keeps
			// its last frame while the key is ignored.
			if (resumePending) {
				inputFlags = 0;
				eventCount = 0;
				resumePending = false;
				skipNextPaint = true;
				return;
			}
			if (transitionStep == -1) {
				switch (screenState) {
					case 80:
					case 81:
						transitionStep = 6;
						break;
					case 120:
						// With several languages and no fixed-language feature, the language list
						// (screen 1) is shown until a language has been saved; otherwise the intro
						// (screen 2) follows.
						if (Assets.getLanguages().length > 1 && Assets.getFeature(7) == null) {
							if (savedLanguage >= 0) {
								changeScreen(2, false);
							} else {
								changeScreen(1, false);
							}
						} else {
							changeScreen(2, false);
						}
						transitionStep = 28;
						break;
					case 121:
					case 130:
						changeScreen(subReturnScreen, false);
						transitionStep = 28;
						break;
					case 123:
						updateBackgroundTrack();
						changeScreen(afterEnterScreen, false);
						transitionStep = 11;
						break;
					default:
						break;
				}
			}
		}
		switch (screenState) {
			case 30:
			case 33:
			case 34:
			case 47:
			case 49:
			case 50:
			case 52:
			case 64:
			case 66:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 97:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115:
				// The scene dialog screens skip the loading check; the other dialog screens fall
				// through into the gameplay group below.
				if (screenState >= 81 && screenState <= 88 || screenState >= 91 && screenState <= 97) {
					break;
				}
			case 29:
			case 31:
			case 36:
			case 48:
			case 51:
			case 65:
			case 80:
			case 88:
			case 90:
			case 96:
			case 102:
			case 104:
			case 106:
			case 123:
				if (screenState != 80 && screenState != 90) {
					if (screenState != 88 && screenState != 96) {
						// While GameWorld reports a step below 11 the level is still loading: the
						// bar shows step * 10 + 1 percent and the frame ends. Step 10 becomes -1
						// so the next frame leaves screen 123 for afterEnterScreen.
						transitionStep = gameWorld.advanceFrame();
						if (transitionStep < 11) {
							if (transitionStep == 1) {
								Assets.stopMusic();
								hudState[4] = -1;
							}
							loadProgress = transitionStep * 10 + 1;
							inputFlags = 0;
							if (transitionStep == 10) {
								transitionStep = -1;
							}
							return;
						}
					}
				} else {
					// The scene loader's five steps show at 20% each. After the last one the music
					// is chosen, and -1 lets the next frame continue.
					transitionStep = advanceSceneLoad();
					if (transitionStep < 6) {
						if (transitionStep == 1) {
							Assets.stopMusic();
							hudState[4] = -1;
						}
						loadProgress = transitionStep * 20 + 1;
						inputFlags = 0;
						if (transitionStep == 5) {
							updateBackgroundTrack();
							transitionStep = -1;
						}
						return;
					}
				}
				break;
			default:
				break;
		}
		// Building a deferred dialog uses up the frame, and the clock does not advance on it.
		if (pendingMessage != null) {
			buildDialog(pendingMessage, pendingCommand, pendingIcon, pendingAnimSet);
			pendingMessage = null;
			return;
		}
		clock += elapsed;
		lastInputFlags = inputFlags;
		screenWidth = Assets.getWidth();
		screenHeight = Assets.getHeight();
		if (eventCount > 0) {
			processEvents();
			eventCount = 0;
		}
		if (pauseRequested && screenState != 20) {
			updateBackgroundTrack();
			// Only screens above 18 open the pause menu, and the score, link, share, restart,
			// splash and loading screens are excluded; all of them still clear the request.
			if (screenState > 18 && screenState != 110 && screenState != 112 && screenState != 113 && screenState != 120 && screenState != 121 && screenState != 130 && screenState != 20 && screenState != 111) {
				openPauseMenu();
			}
			pauseRequested = false;
		}
		switch (screenState) {
			case 20:
				if (splashTimer > 0) {
					splashTimer -= elapsed;
					return;
				}
				changeScreen(3, false);
				return;
			case 25:
				handleMenuCommand(overlayMenu.update(elapsed));
				return;
			case 26:
				if (mapAnimTimer > 0) {
					mapAnimTimer -= elapsed;
					return;
				}
				advancePending = false;
				changeScreen(25, false);
				break;
			case 27:
			case 32:
			case 35:
			case 38:
			case 39:
			case 44:
			case 46:
			case 60:
			case 63:
			case 68:
			case 113: {
				overlayMenu.update(elapsed);
				// Once the grow-in ends, the text menu, face and command run every frame; before
				// that input is ignored.
				if (dialogTimer > 0) {
					dialogTimer -= elapsed;
					return;
				}
				int[] command = textMenu.update(elapsed);
				advanceAnimation(elapsed);
				handleMenuCommand(command);
				return;
			}
			case 29:
			case 31:
				// These screens keep the level running without input while a dialog is prepared,
				// and the 200 ms delay then opens the next dialog.
				if (hudState[5] < clock - 140) {
					hudState[5] = clock - 140;
				}
				if (hudState[5] > clock + 20) {
					hudState[5] = clock + 20;
				}
				while (hudState[5] < clock) {
					hudState[5] += 20;
					gameWorld.update(0, 20);
				}
				if (delayTimer > 0) {
					delayTimer -= elapsed;
					if (delayTimer <= 0) {
						if (screenState == 29) {
							changeScreen(30, false);
							return;
						}
						changeScreen(33, false);
						return;
					}
				}
				break;
			case 30:
			case 33:
			case 34:
			case 47:
			case 49:
			case 50:
			case 52:
			case 64:
			case 66:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 87:
			case 91:
			case 92:
			case 93:
			case 94:
			case 95:
			case 97:
			case 100:
			case 101:
			case 103:
			case 105:
			case 107:
			case 115: {
				if (screenState != 81 && screenState != 82 && screenState != 83 && screenState != 84 && screenState != 85 && screenState != 86 && screenState != 87 && screenState != 91 && screenState != 92
						&& screenState != 93 && screenState != 94 && screenState != 95 && screenState != 97) {
					gameWorld.update(0, elapsed);
				} else {
					advanceScene(elapsed);
				}
				if (dialogTimer > 0) {
					dialogTimer -= elapsed;
					return;
				}
				int[] command = textMenu.update(elapsed);
				advanceAnimation(elapsed);
				handleMenuCommand(command);
				return;
			}
			case 36:
			case 48:
			case 51:
			case 65:
				if (hudState[5] < clock - 140) {
					hudState[5] = clock - 140;
				}
				if (hudState[5] > clock + 20) {
					hudState[5] = clock + 20;
				}
				while (hudState[5] < clock) {
					hudState[5] += 20;
					// A level ends when GameWorld.update returns 11 or the cheat flag 0x1000 is
					// held. Breaking out of the loop after changeScreen stops extra steps from
					// running on the new screen.
					if (gameWorld.update(inputFlags, 20) == 11 || (inputFlags & 0x1000) != 0) {
						inputFlags = 0;
						if (screenState == 51) {
							if (Assets.getFeature(3) != null) {
								this.scoreSender.submitScores(-1, new int[]{10}, null);
							}
							changeScreen(52, false);
							break;
						}
						if (screenState == 36) {
							if (gameMode == 0) {
								// Both running totals grow here, the opponent's by its precomputed
								// score, and the leader is recomputed before the round result
								// screen.
								storyRoundScores[0] = GameWorld.state[30];
								totalScores[0] += storyRoundScores[0];
								totalScores[1] += storyRoundScores[1];
								reportScore(storyRoundScores[0]);
								if (totalScores[0] >= totalScores[1]) {
									winnerIndex = 0;
								} else {
									winnerIndex = 1;
								}
								levelIndex++;
								changeScreen(34, false);
								saveProgress();
								break;
							}
							roundScores[roundPlayer] = GameWorld.state[30];
							roundTotals[roundPlayer] += roundScores[roundPlayer];
							reportScore(GameWorld.state[30]);
							rankOrder[0] = -1;
							rankOrder[1] = -1;
							rankOrder[2] = -1;
							rankOrder[3] = -1;
							// Counts players ahead of each one, breaking ties in favour of the
							// lower index. Example: totals {500, 500, 300} give ranks 0, 1, 2.
							for (int player = 0; player < playerCount; player++) {
								rankOrder[player] = 0;
								for (int other = 0; other < playerCount; other++) {
									if (other != player) {
										if (roundTotals[other] > roundTotals[player]) {
											rankOrder[player]++;
										} else if (roundTotals[other] == roundTotals[player] && player > other) {
											rankOrder[player]++;
										}
									}
								}
							}
							changeScreen(34, false);
							break;
						}
						if (screenState == 48) {
							if (gameMode == 0) {
								storyRoundScores[0] += GameWorld.state[30];
								totalScores[0] += GameWorld.state[30];
								lastScore = GameWorld.state[30];
								reportScore(GameWorld.state[30]);
								if (totalScores[0] >= totalScores[1]) {
									winnerIndex = 0;
								} else {
									winnerIndex = 1;
								}
							}
							changeScreen(49, false);
							break;
						}
						if (screenState == 65) {
							roundScores[0] = GameWorld.state[30];
							roundTotals[0] += roundScores[0];
							lastScore = roundScores[0];
							changeScreen(66, false);
							break;
						}
					}
					// Bit 0x800 is one-shot: it is cleared after each step so one key press
					// reaches only one update.
					inputFlags &= ~0x800;
				}
				// the last seven keys pressed, one digit each, form the cheat code
				if (screenState == 36 && (cheatCodeAccumulator & 0xfffffff) == 102982519) {
					cheatCodeAccumulator = 0;
					cheatActivated = true;
					unlockedCharacters = 15;
					unlockedSlots = 511;
					unlockedCourses = 7;
					unlockedChallenges = 7;
					savedScreen = screenState;
					screenState = 115;
					queueMessage(Assets.getString(201), 191, -1, 0);
					return;
				}
				break;
			case 37: {
				int[] command = overlayMenu.update(elapsed);
				if (tallyTimer > 0) {
					tallyTimer -= elapsed;
					// A change of leader starts the 1500 ms card swap once the tally has finished
					// counting.
					if (tallyTimer <= 0 && winnerIndex != lastWinnerIndex) {
						swapTimer = 1500;
					}
				} else if (swapTimer > 0) {
					swapTimer -= elapsed;
				}
				handleMenuCommand(command);
				return;
			}
			case 45: {
				overlayMenu.update(elapsed);
				if (shuffleTimer > 0) {
					shuffleTimer -= elapsed;
					// Picks a new random free slot each time shuffleTimer crosses a 128 ms
					// boundary, for the 3000 ms shuffle. The 1500 ms blink follows, then the slot
					// is unlocked and screen 46 explains it.
					int tick = shuffleTimer >> 7;
					if (tick != lastSlotTick) {
						int pick = nextRandom() % freeSlots.length;
						selectedSlot = freeSlots[pick];
						lastSlotTick = tick;
					}
					if (shuffleTimer <= 0) {
						selectTimer = 1500;
						return;
					}
					break;
				}
				if (selectTimer > 0) {
					selectTimer -= elapsed;
					return;
				}
				if ((unlockedSlots & 1 << selectedSlot) == 0) {
					unlockedSlots |= 1 << selectedSlot;
				}
				changeScreen(46, false);
				return;
			}
			case 61: {
				overlayMenu.update(elapsed);
				if (revealTimer > 0) {
					revealTimer -= elapsed;
					return;
				}
				// Play starts from the lowest unlocked slot, showing the one-time grid intro
				// (screen 60) first if it is still pending.
				selectedSlot = findNextUnlock(-1);
				if (slotIntroPending) {
					slotIntroPending = false;
					changeScreen(60, false);
					return;
				}
				changeScreen(62, false);
				return;
			}
			case 62: {
				overlayMenu.update(elapsed);
				if (selectTimer > 0) {
					selectTimer -= elapsed;
					return;
				}
				// When this is the last unlocked slot and locked ones remain, screen 63 comes
				// before play; otherwise the slot is played straight away.
				if (findNextUnlock(selectedSlot) < 0 && unlockedSlots != 511) {
					changeScreen(63, false);
					return;
				}
				changeScreen(127, false);
				return;
			}
			case 67: {
				int[] command = overlayMenu.update(elapsed);
				if (tallyTimer > 0) {
					tallyTimer -= elapsed;
				}
				handleMenuCommand(command);
				return;
			}
			case 80:
			case 88:
			case 90:
			case 96:
				if (hudState[5] < clock - 140) {
					hudState[5] = clock - 140;
				}
				if (hudState[5] > clock + 20) {
					hudState[5] = clock + 20;
				}
				while (hudState[5] < clock) {
					hudState[5] += 20;
					advanceScene(20);
				}
				// advanceScene zeroes exitTimer when the camera path ends. Screen 88 is the last
				// step of a scene, so it releases the scene art before returning to the map.
				if (exitTimer <= 0) {
					if (screenState == 80) {
						changeScreen(81, false);
						return;
					}
					if (screenState == 88) {
						releaseArt();
						changeScreen(25, false);
						return;
					}
					if (screenState == 90) {
						changeScreen(91, false);
						return;
					}
					if (screenState == 96) {
						changeScreen(97, false);
						return;
					}
				}
				break;
			case 102:
			case 104:
			case 106: {
				int requiredKey;
				// Each hold screen masks input down to its own keys. A press moves holdState to 1
				// and the following release to 2. Screens 102 and 104 then advance to their
				// dialogs, and 106 arms holdTimer so screen 107 opens on the next frame.
				if (screenState == 102) {
					inputFlags &= 0x40;
					requiredKey = 64;
				} else if (screenState == 104) {
					inputFlags &= 0x80;
					requiredKey = 128;
				} else {
					inputFlags &= 0x4c0;
					requiredKey = 1024;
				}
				if ((inputFlags & requiredKey) != 0) {
					holdState = 1;
				} else if (holdState == 1) {
					holdState = 2;
				} else {
					holdState = 0;
				}
				if (hudState[5] < clock - 140) {
					hudState[5] = clock - 140;
				}
				if (hudState[5] > clock + 20) {
					hudState[5] = clock + 20;
				}
				while (hudState[5] < clock) {
					hudState[5] += 20;
					gameWorld.update(inputFlags, 20);
				}
				if (holdState > 1) {
					if (screenState == 102) {
						changeScreen(103, false);
					} else if (screenState == 104) {
						changeScreen(105, false);
					} else {
						holdState = 0;
						holdTimer = 1;
					}
				}
				if (holdTimer > 0) {
					holdTimer -= elapsed;
					if (holdTimer <= 0) {
						changeScreen(107, false);
						return;
					}
				}
				break;
			}
			case 110:
				// The score, link and share screens return to main menu 3 when they report
				// completion, clearing asset caches first; link result 3 exits the application.
				if (this.scoreSender.update(elapsed) == 1) {
					Assets.clearAll();
					changeScreen(3, false);
					return;
				}
				break;
			case 111:
				if (Assets.getFeature(5) != null) {
					int result = LinkScreen.update(elapsed);
					if (result == 3) {
						exitRequested = true;
						return;
					}
					if (result != 0) {
						Assets.clearAll();
						changeScreen(3, false);
						return;
					}
				}
				break;
			case 112:
				if (Assets.getFeature(6) != null && ShareScreen.update(elapsed) != 0) {
					Assets.clearAll();
					changeScreen(3, false);
					return;
				}
				break;
			case 120:
			case 121:
			case 130:
				advanceResourceLoad();
				return;
			default:
				if (screenState >= 0 && screenState <= 18) {
					handleMenuCommand(menus[screenState].update(elapsed));
					// Moving the highlight in the language list switches the language code at
					// once, so the list is shown in the highlighted language.
					if (screenState == 1) {
						int selection = menus[1].selection;
						if (languageSelection != selection) {
							languageSelection = selection;
							Assets.setLanguageCode(0, this.languageList[languageSelection][1]);
							return;
						}
					}
				}
				break;
		}
	}

	/**
	 * Maps a key to input bits and queues the raw event. Bits are applied only on gameplay and
	 * hold screens: a press sets them and a release clears them. Code 35 sets 0x1000 only after
	 * the cheat is active.
	 */
	public final void onKey(int keyCode, int action) {
		resumePending = true;
		int gameAction = Assets.mapKey(keyCode);
		int flags = 0;
		switch (gameAction) {
			case 35:
				if (cheatActivated) {
					flags = 4096;
				}
				break;
			case 48:
				flags = 2048;
				break;
			case 49:
				flags = 1;
				break;
			case 50:
				flags = 272;
				break;
			case 51:
				flags = 2;
				break;
			case 52:
				flags = 0x40 | 0x400000;
				break;
			case 53:
				flags = 1024;
				break;
			case 54:
				flags = 0x80 | 0x800000;
				break;
			case 55:
				flags = 4;
				break;
			case 56:
				flags = 544;
				break;
			case 57:
				flags = 8;
				break;
			default:
				break;
		}
		switch (gameAction) {
			case 50:
				flags = flags | 0x10 | 0x100;
				break;
			case 52:
				flags = flags | 0x40 | 0x400000;
				break;
			case 53:
				flags |= 0x400;
				break;
			case 54:
				flags = flags | 0x80 | 0x800000;
				break;
			case 56:
				flags = flags | 0x20 | 0x200;
				break;
			default:
				break;
		}
		if (screenState == 36 || screenState == 48 || screenState == 65 || screenState == 51 || screenState == 102 || screenState == 104 || screenState == 106) {
			switch (action) {
				case 0:
					inputFlags |= flags;
					lastInputFlags |= flags;
					break;
				case 1:
					inputFlags &= ~flags;
					break;
				default:
					break;
			}
		}
		// Events beyond the sixteenth in one frame are dropped.
		if (eventCount < 16) {
			pendingKeys[eventCount] = keyCode;
			pendingActions[eventCount] = action;
			eventCount++;
		}
		if (action == 0) {
			// keeps the low digits of the recent key presses for the cheat code
			cheatCodeAccumulator <<= 4;
			cheatCodeAccumulator |= keyCode & 0xf;
		}
	}

	/**
	 * Linear congruential step whose state is then shifted down 16 bits. The returned value is
	 * masked to 0..65535, so callers' modulo results are never negative.
	 */
	public final int nextRandom() {
		randomState = randomState * 1664525 + 1013904223;
		randomState >>= 16;
		return randomState & 0xffff;
	}

	private static void defineSoftKeys() {
		Assets.defineSoftKey(0, 3, null, 0);
		Assets.defineSoftKey(1, 2, null, 0);
		Assets.defineSoftKey(2, 4, null, 0);
		Assets.defineSoftKey(3, 5, null, 1);
		Assets.defineSoftKey(4, 6, null, 1);
		Assets.defineSoftKey(5, 7, null, 2);
		Assets.defineSoftKey(6, 8, null, 3);
		Assets.defineSoftKey(7, 9, null, 2);
		Assets.defineSoftKey(8, 10, null, 4);
		Assets.defineSoftKey(9, 11, Assets.loadImage(65607), 2);
		Assets.defineSoftKey(10, 12, null, 0);
		Assets.defineSoftKey(11, 13, null, 2);
		Assets.defineSoftKey(12, 15, null, 0);
		Assets.defineSoftKey(13, 16, null, 2);
		Assets.defineSoftKey(14, 17, null, 0);
		Assets.defineSoftKey(15, 18, null, 0);
		Assets.defineSoftKey(16, 19, null, 0);
	}

	/**
	 * Builds the three bitmap fonts from their images and metric data and registers them with
	 * MenuPanels. It runs again on language change, because initGame calls it.
	 */
	private void createPanels() {
		textRenderer = null;
		buttonRenderer = null;
		smallRenderer = null;
		fontImage = Assets.loadImage(65712);
		textRenderer = new BitmapFont(fontImage, Assets.loadData(65599), labelFont);
		buttonFontImage = Assets.loadImage(65713);
		buttonRenderer = new BitmapFont(buttonFontImage, Assets.loadData(65600), labelFont);
		smallFontImage = Assets.loadImage(65714);
		smallRenderer = new BitmapFont(smallFontImage, Assets.loadData(65601), smallFont);
		MenuPanels.setFonts(smallRenderer, buttonRenderer, textRenderer);
	}

	/**
	 * Reloads language-dependent resources. The progress values 10, 30, 40, 70 and 100 are
	 * published between steps so the bar advances during the reload.
	 */
	private void initGame(int language) {
		Assets.clearSoftKeys();
		setLoadProgress(10);
		Assets.loadLanguage(language);
		setLoadProgress(30);
		BitmapFont.setUseBitmap(true);
		createPanels();
		setLoadProgress(40);
		buildMenus();
		setLoadProgress(70);
		defineSoftKeys();
		setLoadProgress(100);
	}

	/**
	 * Builds all menus from the current language's strings. Item commands 0 to 18 open that menu
	 * (through handleActionCommand's default) and higher ids are command codes. Three-element icon
	 * arrays add images[15] as the locked variant.
	 */
	private void buildMenus() {
		Image[] icons1 = {images[1]};
		Image[] icons16 = {images[16], images[16]};
		Image[] icons17 = {images[17], images[17]};
		Image[] icons18 = {images[18], images[18]};
		Image[] icons19 = {images[19], images[19]};
		Image[] icons20 = {images[20], images[20]};
		Image[] icons21 = {images[21], images[21]};
		Image[] icons22 = {images[22], images[22]};
		Image[] icons24 = {images[24], images[24], images[15]};
		Image[] icons25 = {images[25], images[25]};
		Image[] icons26 = {images[26], images[26]};
		Image[] icons33 = {images[33], images[33]};
		Image[] icons34 = {images[34], images[34]};
		Image[] icons35 = {images[35], images[35]};
		Image[] icons37 = {images[37], images[37]};
		Image[] icons38 = {images[38], images[38]};
		Image[] icons39 = {images[39], images[39], images[15]};
		Image[] icons40 = {images[40], images[40], images[15]};
		Image[] icons41 = {images[41], images[41], images[15]};
		Image[] icons42 = {images[42], images[42], images[15]};
		Image[] icons3 = {images[3], images[3], images[15]};
		Image[] icons4 = {images[4], images[4], images[15]};
		Image[] icons5 = {images[5], images[5], images[15]};
		Image[] icons6 = {images[6], images[6], images[15]};
		Image[] icons120 = {images[120]};
		String[] onOff = {Assets.getString(167), Assets.getString(166)};
		menus = null;
		menus = new MenuPanels[19];
		// The first-run language list exists only with several languages and no fixed-language
		// feature; menu 6 in settings needs only several languages.
		if (Assets.getLanguages().length > 1 && Assets.getFeature(7) == null) {
			languageList = Assets.getLanguages();
			int length = languageList.length;
			menus[1] = new MenuPanels();
			menus[1].configure(0, length, 3);
			for (int i = 0; i < length; i++) {
				String s = languageList[i][0];
				menus[1].setItem(i, 0, s, null, 104);
			}
			menus[1].setColors(16777215, 16777215);
			menus[1].scrollOffset = 0;
			menus[1].showFrame = false;
			menus[1].showHeader = false;
			menus[1].setSize(Assets.getWidth(), Assets.getHeight());
			menus[1].setSoftKey(0, 0);
			menus[1].setSoftKey(-1, 1);
		}
		menus[2] = new MenuPanels();
		menus[2].configure(1, 2, 3);
		menus[2].setItem(0, 1, null, icons1, -1);
		menus[2].setItem(1, 1, Assets.getString(69), null, -1);
		menus[2].setColors(16777215, 16777215);
		menus[2].scrollOffset = 0;
		menus[2].showFrame = false;
		menus[2].showHeader = false;
		menus[2].setSize(Assets.getWidth(), Assets.getHeight());
		menus[2].setSoftKey(2, 0);
		menus[2].setSoftKey(7, 1);
		menus[2].setSoftKeyCommand(2, 181);
		menus[2].setSoftKeyCommand(7, 182);
		menus[3] = new MenuPanels();
		menus[3].configure(0, 7, 0);
		menus[3].setItem(0, 0, Assets.getString(70), icons26, 11);
		if (Assets.getFeature(3) != null) {
			menus[3].setItem(1, 0, Assets.getString(30), icons20, 183);
		} else {
			menus[3].setItem(1, 0, Assets.getString(57), icons20, 183);
		}
		menus[3].setItem(2, 0, Assets.getString(71), icons33, 4);
		if (Assets.getFeature(5) != null) {
			menus[3].setItem(3, 0, Assets.getString(22), icons19, 184);
		}
		if (Assets.getFeature(6) != null) {
			menus[3].setItem(4, 0, Assets.getString(25), icons37, 185);
		}
		menus[3].setItem(5, 0, Assets.getString(72), icons21, 5);
		menus[3].setItem(6, 0, Assets.getString(82), icons16, 10);
		if (images[43] != null) {
			menus[3].setTitle(null, images[43], 1);
		} else {
			menus[3].setTitle(Assets.getString(66), null, 1);
		}
		menus[3].setSize(Assets.getWidth(), Assets.getHeight());
		menus[3].setSoftKey(0, 0);
		menus[3].setSoftKey(6, 1);
		menus[4] = new MenuPanels();
		menus[4].configure(0, 4, 0);
		menus[4].setItem(0, 0, Assets.getString(73), icons38, 198);
		if (Assets.getLanguages().length > 1) {
			menus[4].setItem(2, 0, Assets.getString(75), icons22, 6);
		}
		menus[4].setOptionItem(3, Assets.getString(74), icons35, onOff, null, 180);
		menus[4].setTitle(Assets.getString(71), null, 1);
		menus[4].setSize(Assets.getWidth(), Assets.getHeight());
		menus[4].setSoftKey(0, 0);
		menus[4].setSoftKey(5, 1);
		if (Assets.getLanguages().length > 1) {
			String[][] languages;
			int length = (languages = Assets.getLanguages()).length;
			menus[6] = new MenuPanels();
			menus[6].configure(0, length, 0);
			for (int i = 0; i < length; i++) {
				String s = languages[i][0];
				menus[6].setItem(i, 0, s, null, 105);
			}
			menus[6].setTitle(Assets.getString(75), null, 1);
			menus[6].showHeader = false;
			menus[6].setSize(Assets.getWidth(), Assets.getHeight());
			menus[6].setSoftKey(0, 0);
			menus[6].setSoftKey(5, 1);
		}
		menus[17] = new MenuPanels();
		menus[17].configure(1, 1, 3);
		menus[17].setItem(0, 1, Assets.getString(76), null, -1);
		menus[17].setTitle(Assets.getString(73), null, 1);
		menus[17].setFont(buttonRenderer);
		menus[17].setSize(Assets.getWidth(), Assets.getHeight());
		menus[17].setSoftKey(1, 0);
		menus[17].setSoftKey(5, 1);
		menus[17].setSoftKeyCommand(1, 187);
		menus[17].scrollOffset = 0;
		menus[5] = new MenuPanels();
		menus[5].configure(0, 4, 0);
		menus[5].setItem(0, 0, Assets.getString(79), icons21, 7);
		menus[5].setItem(1, 0, Assets.getString(80), icons21, 8);
		menus[5].setItem(2, 0, Assets.getString(81), icons21, 9);
		menus[5].setTitle(Assets.getString(72), null, 1);
		menus[5].setSize(Assets.getWidth(), Assets.getHeight());
		menus[5].setSoftKey(0, 0);
		menus[5].setSoftKey(5, 1);
		menus[7] = new MenuPanels();
		menus[7].configure(1, 4, 0);
		menus[7].setItem(0, 1, Assets.getString(85), null, -1);
		menus[7].setTitle(Assets.getString(79), null, 1);
		menus[7].setFont(buttonRenderer);
		menus[7].setSize(Assets.getWidth(), Assets.getHeight());
		menus[7].setSoftKey(5, 1);
		menus[7].scrollOffset = 0;
		menus[8] = new MenuPanels();
		menus[8].configure(1, 4, 0);
		menus[8].setItem(0, 1, Assets.getString(86), null, -1);
		menus[8].setTitle(Assets.getString(80), null, 1);
		menus[8].setFont(buttonRenderer);
		menus[8].setSize(Assets.getWidth(), Assets.getHeight());
		menus[8].setSoftKey(5, 1);
		menus[8].scrollOffset = 0;
		menus[9] = new MenuPanels();
		menus[9].configure(1, 4, 0);
		menus[9].setItem(0, 1, Assets.getString(87), null, -1);
		menus[9].setTitle(Assets.getString(81), null, 1);
		menus[9].setFont(buttonRenderer);
		menus[9].setSize(Assets.getWidth(), Assets.getHeight());
		menus[9].setSoftKey(5, 1);
		menus[9].scrollOffset = 0;
		menus[10] = new MenuPanels();
		menus[10].configure(1, 4, 0);
		menus[10].setItem(0, 1, Assets.getString(88), null, -1);
		menus[10].setItem(1, 1, null, icons120, 2);
		menus[10].setItem(2, 1, Assets.getString(89), null, -1);
		menus[10].setTitle(Assets.getString(82), null, 1);
		menus[10].setFont(buttonRenderer);
		menus[10].setSize(Assets.getWidth(), Assets.getHeight());
		menus[10].setSoftKey(5, 1);
		menus[10].scrollOffset = 0;
		menus[11] = new MenuPanels();
		menus[11].configure(0, 6, 0);
		menus[11].setItem(0, 0, Assets.getString(91), icons18, 110);
		menus[11].setItem(1, 0, Assets.getString(92), icons34, 106);
		menus[11].setItem(2, 0, Assets.getString(93), icons25, 107);
		menus[11].setItem(3, 0, Assets.getString(94), icons17, 108);
		menus[11].setItem(4, 0, Assets.getString(95), icons24, 15);
		menus[11].setTitle(Assets.getString(90), null, 1);
		menus[11].setSize(Assets.getWidth(), Assets.getHeight());
		menus[11].setSoftKey(0, 0);
		menus[11].setSoftKey(5, 1);
		menus[13] = new MenuPanels();
		menus[13].configure(0, 4, 0);
		menus[13].setItem(0, 0, Assets.getString(101), icons3, 111);
		menus[13].setItem(1, 0, Assets.getString(102), icons4, 111);
		menus[13].setItem(2, 0, Assets.getString(103), icons5, 111);
		menus[13].setTitle(Assets.getString(96), null, 1);
		menus[13].setSize(Assets.getWidth(), Assets.getHeight());
		menus[13].setSoftKey(0, 0);
		menus[13].setSoftKey(5, 1);
		menus[12] = new MenuPanels();
		menus[12].configure(0, 4, 0);
		menus[12].setItem(0, 0, Assets.getString(104), icons3, 112);
		menus[12].setItem(1, 0, Assets.getString(105), icons4, 112);
		menus[12].setItem(2, 0, Assets.getString(106), icons5, 112);
		menus[12].setItem(3, 0, Assets.getString(107), icons6, 112);
		menus[12].setTitle(Assets.getString(97), null, 1);
		menus[12].setSize(Assets.getWidth(), Assets.getHeight());
		menus[12].setSoftKey(0, 0);
		menus[12].setSoftKey(5, 1);
		menus[16] = new MenuPanels();
		menus[16].configure(1, 1, 3);
		menus[16].setTitle(Assets.getString(98), null, 1);
		menus[16].setFont(buttonRenderer);
		menus[16].setSize(Assets.getWidth(), Assets.getHeight());
		menus[16].setSoftKey(1, 0);
		menus[16].setSoftKey(5, 1);
		menus[16].setSoftKeyCommand(1, 197);
		menus[16].scrollOffset = 0;
		menus[14] = new MenuPanels();
		menus[14].configure(0, 4, 0);
		menus[14].setItem(0, 0, Assets.getString(108), icons39, 113);
		menus[14].setItem(1, 0, Assets.getString(109), icons40, 113);
		menus[14].setItem(2, 0, Assets.getString(110), icons41, 113);
		menus[14].setItem(3, 0, Assets.getString(111), icons42, 113);
		menus[14].setTitle(Assets.getString(98), null, 1);
		menus[14].setSize(Assets.getWidth(), Assets.getHeight());
		menus[14].setSoftKey(0, 0);
		menus[14].setSoftKey(5, 1);
		menus[15] = new MenuPanels();
		menus[15].configure(0, 3, 0);
		menus[15].setItem(0, 0, Assets.getString(189), icons3, 186);
		menus[15].setItem(1, 0, Assets.getString(190), icons4, 186);
		menus[15].setItem(2, 0, Assets.getString(191), icons5, 186);
		menus[15].setTitle(Assets.getString(95), null, 1);
		menus[15].setSize(Assets.getWidth(), Assets.getHeight());
		menus[15].setSoftKey(0, 0);
		menus[15].setSoftKey(5, 1);
		menus[18] = new MenuPanels();
		menus[18].configure(1, 1, 3);
		menus[18].setItem(0, 1, Assets.getString(68), null, -1);
		menus[18].setTitle(Assets.getString(67), null, 1);
		menus[18].setFont(buttonRenderer);
		menus[18].setSize(Assets.getWidth(), Assets.getHeight());
		menus[18].setSoftKey(2, 0);
		menus[18].setSoftKey(7, 1);
		menus[18].setSoftKeyCommand(2, 194);
		menus[18].setSoftKeyCommand(7, 195);
		menus[18].scrollOffset = 0;
		menus[0] = new MenuPanels();
		menus[0].configure(0, 4, 0);
		menus[0].setItem(0, 0, Assets.getString(128), icons18, 102);
		menus[0].setOptionItem(2, Assets.getString(74), icons35, onOff, null, 196);
		menus[0].setTitle(Assets.getString(127), null, 1);
		menus[0].setSize(Assets.getWidth(), Assets.getHeight());
		menus[0].setSoftKey(0, 0);
		menus[0].setSoftKey(13, 1);
		menus[0].setSoftKeyCommand(13, 103);
		// labels[0..3] are the character names and labels[4] the opponent name used by
		// drawPlayerCard; rankLabels are the "player n" captions for mode 1.
		labels = new String[5];
		labels[0] = Assets.getString(108);
		labels[1] = Assets.getString(109);
		labels[2] = Assets.getString(110);
		labels[3] = Assets.getString(111);
		labels[4] = Assets.getString(112);
		rankLabels = new String[4];
		for (int i = 0; i < 4; i++) {
			String[] args = {String.valueOf(i + 1)};
			rankLabels[i] = Assets.format(Assets.getString(148), args);
		}
	}

	/**
	 * Loads startup resources one step per frame over 28 steps, then sets transitionStep to -1.
	 * Screen 130 runs the same steps but skips the images it does not need and keeps the existing
	 * GameWorld and menus. Steps 10, 11, 20, 21 and 26 load nothing.
	 */
	private void advanceResourceLoad() {
		switch (transitionStep) {
			case 0:
				defineSoftKeys();
				createPanels();
				break;
			case 1:
				GameWorld.initTables();
				if (images == null) {
					images = new Image[125];
				}
				if (screenState != 130) {
					images[0] = Assets.loadImage(65609);
					images[120] = Assets.loadImage(65610);
					images[1] = Assets.loadImage(65611);
					images[3] = Assets.loadImage(65617);
					images[4] = Assets.loadImage(65618);
				}
				break;
			case 2:
				if (screenState != 130) {
					images[5] = Assets.loadImage(65619);
					images[6] = Assets.loadImage(65620);
					images[7] = Assets.loadImage(65621);
					images[8] = Assets.loadImage(65622);
					images[9] = Assets.loadImage(65623);
				}
				break;
			case 3:
				if (screenState != 130) {
					images[10] = Assets.loadImage(65624);
					images[11] = Assets.loadImage(65625);
				}
				images[15] = Assets.loadImage(65626);
				images[12] = Assets.loadImage(65627);
				images[13] = Assets.loadImage(65628);
				break;
			case 4:
				images[14] = Assets.loadImage(65629);
				if (screenState != 130) {
					images[16] = Assets.loadImage(65630);
					images[17] = Assets.loadImage(65631);
					images[18] = Assets.loadImage(65632);
					images[19] = Assets.loadImage(65633);
				}
				break;
			case 5:
				if (screenState != 130) {
					images[20] = Assets.loadImage(65634);
					images[21] = Assets.loadImage(65635);
					images[22] = Assets.loadImage(65636);
					images[23] = Assets.loadImage(65637);
					images[24] = Assets.loadImage(65638);
				}
				break;
			case 6:
				if (screenState != 130) {
					images[25] = Assets.loadImage(65639);
					images[26] = Assets.loadImage(65640);
					images[27] = Assets.loadImage(65641);
					images[28] = Assets.loadImage(65642);
					images[29] = Assets.loadImage(65643);
					images[30] = Assets.loadImage(65644);
				}
				break;
			case 7:
				if (screenState != 130) {
					images[31] = Assets.loadImage(65645);
					images[32] = Assets.loadImage(65646);
					images[33] = Assets.loadImage(65647);
					images[34] = Assets.loadImage(65648);
					images[35] = Assets.loadImage(65649);
					images[36] = Assets.loadImage(65650);
				}
				break;
			case 8:
				if (screenState != 130) {
					images[37] = Assets.loadImage(65651);
					images[38] = Assets.loadImage(65652);
				}
				images[39] = Assets.loadImage(65653);
				images[40] = Assets.loadImage(65654);
				images[41] = Assets.loadImage(65655);
				images[42] = Assets.loadImage(65656);
				break;
			case 9:
				if (screenState != 130) {
					images[67] = Assets.loadImage(65657);
					images[68] = Assets.loadImage(65658);
					images[69] = Assets.loadImage(65659);
					images[70] = Assets.loadImage(65660);
					images[71] = Assets.loadImage(65661);
					images[72] = Assets.loadImage(65662);
					images[43] = Assets.loadImage(65663);
				}
				break;
			case 10:
				break;
			case 11:
				break;
			case 12:
				images[52] = Assets.loadImage(65664);
				images[53] = Assets.loadImage(65665);
				images[54] = Assets.loadImage(65666);
				images[55] = Assets.loadImage(65667);
				images[56] = Assets.loadImage(65668);
				break;
			case 13:
				images[57] = Assets.loadImage(65669);
				images[58] = Assets.loadImage(65670);
				images[59] = Assets.loadImage(65671);
				images[60] = Assets.loadImage(65672);
				images[61] = Assets.loadImage(65673);
				break;
			case 14:
				images[62] = Assets.loadImage(65674);
				images[64] = Assets.loadImage(65675);
				images[65] = Assets.loadImage(65676);
				images[66] = Assets.loadImage(65677);
				break;
			case 15:
				if (screenState != 130) {
					images[73] = Assets.loadImage(65678);
					images[86] = Assets.loadImage(65695);
					images[87] = Assets.loadImage(65696);
					images[88] = Assets.loadImage(65697);
					images[89] = Assets.loadImage(65698);
				}
				break;
			case 16:
				if (screenState != 130) {
					images[74] = Assets.loadImage(65679);
					images[75] = Assets.loadImage(65680);
					images[76] = Assets.loadImage(65681);
					images[77] = Assets.loadImage(65682);
					images[78] = Assets.loadImage(65683);
					images[79] = Assets.loadImage(65684);
				}
				break;
			case 17:
				if (screenState != 130) {
					images[80] = Assets.loadImage(65685);
					images[81] = Assets.loadImage(65686);
					images[82] = Assets.loadImage(65687);
					images[83] = Assets.loadImage(65688);
					images[84] = Assets.loadImage(65689);
					images[85] = Assets.loadImage(65690);
				}
				break;
			case 18:
				if (screenState != 130) {
					images[121] = Assets.loadImage(65691);
					images[122] = Assets.loadImage(65692);
					images[123] = Assets.loadImage(65693);
					images[124] = Assets.loadImage(65694);
				}
				break;
			case 19:
				if (screenState != 130) {
					images[90] = Assets.loadImage(65699);
					images[91] = Assets.loadImage(65700);
				}
				break;
			case 22:
				if (screenState != 130) {
					images[96] = Assets.loadImage(65701);
					images[97] = Assets.loadImage(65702);
					images[98] = Assets.loadImage(65703);
					images[99] = Assets.loadImage(65704);
					images[100] = Assets.loadImage(65705);
					images[101] = Assets.loadImage(65706);
				}
				break;
			case 23:
				// These five images load only once, so repeated passes through this step keep the
				// existing ones.
				if (images[115] == null) {
					images[115] = Assets.loadImage(65707);
				}
				if (images[116] == null) {
					images[116] = Assets.loadImage(65708);
				}
				if (images[117] == null) {
					images[117] = Assets.loadImage(65709);
				}
				if (images[118] == null) {
					images[118] = Assets.loadImage(65710);
				}
				if (images[119] == null) {
					images[119] = Assets.loadImage(65711);
				}
				break;
			case 24:
				if (screenState != 130) {
					gameWorld = new GameWorld(0, 0, Assets.getWidth(), Assets.getHeight());
				}
				break;
			case 25:
				dialogIcons = new Image[5];
				dialogIcons[0] = Assets.loadImage(65612);
				dialogIcons[1] = Assets.loadImage(65613);
				dialogIcons[2] = Assets.loadImage(65614);
				dialogIcons[3] = Assets.loadImage(65615);
				dialogIcons[4] = Assets.loadImage(65616);
				break;
			case 27:
				if (screenState != 130) {
					buildMenus();
				}
				break;
			default:
				break;
		}
		transitionStep++;
		if (transitionStep >= 28) {
			transitionStep = -1;
		}
	}

	/**
	 * Fills the fixed string-id, map-position, face and music tables. It must run before
	 * loadProgress or any screen that reads them, which onStateChange does first on start.
	 */
	private void initTables() {
		slotIntroStringIds = new int[]{192, 193, 194, 195, 196, 197, 198, 199, 200};
		stageStringIds = new int[]{140, 141, 142, -1, -1, 143, 144, -1, 145, 146, -1, -1};
		challengeStringIds = new int[][]{{202, 203, 204}, {205, 206, 207}, {208, 209, 210}};
		stagePositions = new int[][]{{42, 110}, {56, 111}, {68, 115}, {79, 121}, {89, 129}, {97, 138}, {104, 150}, {111, 163},
				{118, 176}, {128, 186}, {142, 194}, {157, 198}};
		stageAnchors = new int[][][]{{{39, 110}, {0, 0}}, {{55, 113}, {55, 158}}, {{67, 117}, {67, 161}},
				{{76, 121}, {76, 163}}, {{88, 131}, {88, 170}}, {{96, 140}, {96, 176}}, {{101, 150}, {101, 180}},
				{{110, 165}, {110, 188}}, {{117, 178}, {117, 193}}, {{125, 186}, {125, 196}}, {{141, 196}, {141, 201}},
				{{156, 200}, {156, 203}}};
		eyesFrames = new int[][][]{{{53, 10000}}, {{53, 100}, {54, 100}, {55, 2000}}, {{53, 100}, {54, 100}, {55, 2000}},
				{{53, 100}, {54, 2000}}, {{55, 2000}}};
		noseFrames = new int[][][]{{{56, 3000}, {57, 200}}, {{56, 1200}, {56, 100}, {61, 400}, {56, 3000}},
				{{56, 100}, {59, 2000}}, {{56, 100}, {58, 100}, {60, 2000}}, {{56, 100}, {58, 2000}}};
		mouthFrames = new int[][][]{{{62, 5000}, {65, 150}, {62, 300}, {65, 150}},
				{{62, 80}, {66, 80}, {62, 80}, {65, 150}, {62, 80}, {66, 80}, {62, 150}, {65, 80}, {62, 80}, {66, 80},
				{65, 80}, {62, 80}, {66, 80}}, {{62, 100}, {65, 50}, {64, 2000}}, {{62, 200}, {65, 2000}},
				{{62, 80}, {66, 80}, {62, 80}, {65, 150}, {62, 80}, {66, 80}, {62, 150}, {65, 80}, {62, 80}, {66, 80},
				{65, 80}, {62, 80}, {66, 80}, {62, 100}, {65, 400}}};
		faceSequences = new int[][][]{{{0, 0, 0}, {0, 0, 0}}, {{0, 2, 2}, {0, 2, 2}}, {{2, 3, 3}, {4, 3, 3}},
				{{3, 4, 4}, {0, 0, 0}}, {{0, 1, 4}, {0, 0, 0}}, {{0, 0, 1}, {0, 0, 0}}};
		// Index 0 is menu music, 1 to 3 are gameplay tracks picked by course row, and 4 is the
		// slot-mode track; -1 entries mean silence.
		musicIds = new int[12];
		musicIds[0] = 65602;
		musicIds[1] = 65603;
		musicIds[2] = 65604;
		musicIds[3] = 65605;
		musicIds[4] = 65606;
		musicIds[5] = -1;
		musicIds[6] = -1;
		musicIds[7] = -1;
		musicIds[8] = -1;
		musicIds[9] = -1;
		musicIds[10] = -1;
		musicIds[11] = -1;
	}

	/**
	 * State 2 is first start: it loads tables, settings and progress, seeds the random state from
	 * the system clock and opens loading screen 120. State 0 also clears input and requests the
	 * pause menu, and states 0 and 1 restore the intro flag saved when the last intro dialog was
	 * built.
	 */
	public final void onStateChange(int state) {
		if (state == 0 || state == 1) {
			introDone = prevIntroDone;
		}
		if (state == 2) {
			initTables();
			loadSettings();
			loadProgress();
			randomState = (int) System.currentTimeMillis();
			scoreSender = Assets.createScoreService();
			if (savedLanguage >= 0) {
				Assets.loadLanguage(savedLanguage);
			}
			if (Assets.getFeature(7) != null) {
				savedLanguage = Assets.getDefaultLanguage();
				Assets.loadLanguage(savedLanguage);
			}
			changeScreen(120, false);
		}
		if (state == 0) {
			inputFlags = 0;
			pauseRequested = true;
		}
		if (state == 1) {
			inputFlags = 0;
		}
	}

	public final String[][] getAboutTexts() {
		return new String[][]{
			{Assets.getString(83), Assets.getString(84)}
		};
	}

	public final String intToString(int i) {
		return String.valueOf(i);
	}

	/**
	 * Chooses the music for the current screen and changes tracks only when the id differs from
	 * hudState[4], so repeated calls do not restart a playing track. A pause request or sound off
	 * selects -1, which stops the music.
	 */
	public final void updateBackgroundTrack() {
		int nextBgMusic = -1;
		if (soundOn && !pauseRequested) {
			switch (screenState) {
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
				case 16:
				case 17:
					nextBgMusic = musicIds[0];
					break;
				case 25:
				case 26:
				case 27:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 100:
				case 101:
				case 102:
				case 103:
				case 104:
				case 105:
				case 106:
				case 107:
					nextBgMusic = musicIds[1];
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 50:
				case 51:
				case 52:
					// hudState[7] holds the course row 0 to 2, selecting tracks 1 to 3.
					nextBgMusic = musicIds[1 + hudState[7]];
					break;
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
					nextBgMusic = musicIds[4];
					break;
				case 110:
					if (Assets.getFeature(3) == null) {
						nextBgMusic = musicIds[0];
					}
					break;
				default:
					break;
			}
		}
		if (nextBgMusic != hudState[4]) {
			if (nextBgMusic == -1) {
				Assets.stopMusic();
				hudState[4] = -1;
				return;
			}
			Assets.stopMusic();
			Assets.playMusic(nextBgMusic, -1);
			hudState[4] = nextBgMusic;
		}
	}
}
