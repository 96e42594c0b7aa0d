/*
 * Runs the course simulation and its screen overlay for a ball on a 48 by 48 tile grid, with
 * nearly all live values kept in the shared static state array. startLevel clears the level data,
 * and advanceFrame then loads the level in ten stages: it parses the stream, builds the height and
 * light maps, and passes geometry to the GameScene painter. After loading, update drives a mode
 * machine held in state[4] once per frame, and updatePhysics moves the ball against floor tiles,
 * walls, line obstacles and placed entities. paint draws the painter's scene, then adds score
 * slots, counters and the power bar; images are cached, and raw indexed pixel data is wrapped as
 * PNG on load.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
   /**
    * Set when an event has already moved the ball back to its reset point, such as a timed target
    * hit or the lost-ball delay. The next return to aiming then skips zone aiming once, and update
    * clears the flag on that return.
    */
   private static boolean fired;
   /**
    * Shared slots: 0 to 3 hold the viewport rectangle, 4 the mode and 5 the clock when that mode
    * began. 6 to 8 hold shot power, aim angle and shown power, and 10 and 11 the map size. 12 and
    * 13 hold the reset position, 15 to 17 the ball position and 18 to 20 its velocity. 21 is
    * horizontal speed, whose bit 0 also marks motion. 23 counts shots taken, 30 is the score and
    * 31 when it last changed, 41 is the game type and 45 the target score.
    */
   public static int[] state = new int[48];
   /**
    * Indexed by state[36]. Column 1 is the percentage of the 1023 power range a charge can reach,
    * so row 0 caps power at 55 percent and row 3 allows the full range.
    */
   public static int[][] scaleTable = {{8, 55}, {6, 85}, {7, 70}, {5, 100}};
   public Image hudPanel;
   public Image winIcon;
   public Image loseIcon;
   public int[][] slotTable;
   public boolean collided;
   public int collisionCount;
   public boolean rebuilding;
   private static int offsetX;
   private static int offsetY;
   private static int screenWidth;
   private static int screenHeight;
   private static int centerX = screenWidth / 2;
   private static int centerY = screenHeight / 2;
   /**
    * Points for reaching a type-1 entity, indexed by shots taken minus one: one shot scores 1000
    * and nine shots score 200. scoreFor gives 0 beyond the ninth shot.
    */
   public static final int[] distanceSteps = {1000, 900, 800, 700, 600, 500, 400, 300, 200};
   /**
    * Milliseconds since the level started, advanced only by update. Mode start times in state[5],
    * entity timers and the HUD blinking all measure against it.
    */
   public static int clock;
   /**
    * Indexed [row][column]. The low byte is the floor height in whole levels of 1024 position
    * units, and the next byte is the tile type. Types 2 to 5 and 16 to 19 are slopes, and 0 marks
    * a cell that no wall covered.
    */
   public static short[][] tileMap;
   /**
    * Per-tile values clamped to 0..127, summed by buildMaps around entities of types 4, 5 and 41.
    */
   public static short[][] lightMap;
   private static int originX;
   private static int originY;
   /**
    * Signed count of frames a steering key has been held, up to 30 either way. A quarter of it is
    * added to the aim angle each frame, so turning speeds up while the key stays down.
    */
   private static int steerCount;
   private static byte[][] wallData;
   /**
    * One six-byte record per placed object. Byte 0 is the type, bytes 1 and 2 are x and y in half
    * tiles, byte 3 is a height offset in levels and byte 5 is a hit counter. Handled objects are
    * consumed by changing their type to a value from 110 to 114, which no case in
    * interactWithObjects matches.
    */
   public static byte[][] entities;
   /**
    * Clock value of each entity's last event, parallel to entities. For type 9 in game type 2 it
    * holds a launch phase instead.
    */
   private static int[] entityTimers;
   /**
    * Line segments. Byte 0 caches the length divided by 256, bytes 1 to 4 hold the end points in
    * half tiles, and byte 5 is the bounce kind: 1 and 2 add speed, 2 turns into 4 after one hit,
    * and 4 is ignored.
    */
   public static byte[][] obstacles;
   /**
    * Clock of the last bounce off each kind-1 obstacle, written only outside preview runs.
    */
   private static int[] obstacleHits;
   /**
    * Rectangles in whole tiles, each with a target tile in bytes 0 and 5; read by checkTriggers.
    */
   private static byte[][] zones;
   private static byte[][] spawnData;
   public GameScene painter;
   public int frameStep;
   public int savedMode;
   public static int[] redRamp;
   public static int[] greenRamp;
   public static int[] blueRamp;
   /**
    * Open-addressed cache of 4096 images, with the matching keys in imageKeys at the same index;
    * see findCacheSlot.
    */
   public static Object[] imageCache;
   public static int[] imageKeys;
   /**
    * Six palettes built once: entry 0 holds the plain colours and entries 1 to 5 hold tinted
    * versions. Each colour is packed into the top three bytes in the order encodePng writes them.
    */
   public static int[][] palettes;
   private static int[] crcTable;
   /**
    * Entry i is the integer square root of i * 256, which is about 16 times the root of i; isqrt
    * uses it as a seed.
    */
   private static short[] sqrtTable;
   /**
    * One full turn in 1024 steps, with values from -1023 to 1023: entry 0 is 1023, entry 256 is 0
    * and entry 512 is -1023.
    */
   public static short[] cosTable;

   // Simulates a shot on copies of the level data and records the ball path in slotTable.
   private void prepareSlots(int power) {
      // While rebuilding is set, entity effects are skipped and bounces neither record hit times
      // nor reach the painter, so the trial run leaves nothing visible behind.
      this.rebuilding = true;
      this.slotTable = new int[8][4];
      // The shared arrays are swapped for fresh copies so the trial run can move the ball and
      // change obstacle kinds; the originals are put back at the end. The tile maps and the clock
      // are not copied, since the run does not write them.
      int[] savedState = state;
      byte[][] savedEntities = entities;
      byte[][] savedObstacles = obstacles;
      int[] savedTimers = entityTimers;
      state = new int[state.length];
      System.arraycopy(savedState, 0, state, 0, state.length);
      // Each record is its own array, so rows are copied one by one; copying only the outer array
      // would share the rows with the live game.
      entities = new byte[entities.length][6];

      int i;
      for(i = 0; i < savedEntities.length; ++i) {
         System.arraycopy(savedEntities[i], 0, entities[i], 0, entities[i].length);
      }

      obstacles = new byte[obstacles.length][6];

      for(i = 0; i < savedObstacles.length; ++i) {
         System.arraycopy(savedObstacles[i], 0, obstacles[i], 0, obstacles[i].length);
      }

      entityTimers = new int[entityTimers.length];
      System.arraycopy(savedTimers, 0, entityTimers, 0, entityTimers.length);
      // A power of 0 stands for a default shot of 425.
      if (power == 0) {
         state[6] = 425;
      } else {
         state[6] = power;
      }

      // Mode 3 makes the next physics step add the shot impulse from state[6] along the angle in
      // state[7]; mode 4 then lets the ball roll freely.
      this.setMode(3);
      this.updatePhysics();
      this.setMode(4);
      this.collisionCount = 0;
      this.collided = false;

      int slot;
      // Eight slots of two physics steps each. A slot is written on its first step, or on any step
      // that collided. A collision sets byte 3 to 1 and jumps to the following slot, which the
      // outer increment then skips. For example, a collision recorded in slot 2 leaves slot 3
      // unwritten and the path resumes in slot 4.
      for(slot = 0; slot < 8; ++slot) {
         for(int step = 0; step < 2; ++step) {
            this.updatePhysics();
            if (power == 0) {
               // The default preview caps speed at 1700 after every step.
               clampSpeed(1700);
            }

            if ((step & 3) == 0 || this.collided) {
               this.slotTable[slot][0] = state[15];
               this.slotTable[slot][1] = state[16];
               this.slotTable[slot][2] = state[17];
               if (this.collided) {
                  this.slotTable[slot][3] = 1;
                  this.collided = false;
                  if (slot < 7) {
                     ++slot;
                  }
               } else {
                  this.slotTable[slot][3] = 0;
               }
            }
         }
      }

      // Restoring the saved references brings the live game back unchanged, since every write in
      // the run went to the copies.
      state = savedState;
      entities = savedEntities;
      obstacles = savedObstacles;
      entityTimers = savedTimers;
      this.rebuilding = false;
   }

   /**
    * Mixes each 8-bit channel step/steps of the way from one packed colour to another. A channel
    * going from 0 to 255 with steps 64 and step 32 gives 0 + 255*32/64 = 127. steps must be
    * nonzero, and step should lie in 0..steps so each channel stays within 8 bits.
    */
   public static int blendColor(int from, int to, int steps, int step) {
      int r = from >> 16 & 255;
      int g = from >> 8 & 255;
      int b = from & 255;
      return r + ((to >> 16 & 255) - r) * step / steps << 16 | g + ((to >> 8 & 255) - g) * step / steps << 8 | b + ((to & 255) - b) * step / steps;
   }

   /**
    * Stores the mode in state[4] and the current clock in state[5], which the mode timers in
    * update measure from. Mode 19 puts the ball above the first type-1 entity, raised by its
    * height byte and shifted 2000 units on x and y. Mode 20 makes the level start the reset point,
    * and modes 10, 12, 13 and 20 put the ball back at state[12], state[13].
    */
   public static void setMode(int mode) {
      state[4] = mode;
      state[5] = clock;
      if (mode == 19 && entities != null && tileMap != null) {
         for(int index = 0; index < entities.length; ++index) {
            byte[] entity = entities[index];
            if (entity[0] == 1) {
               // Entity coordinates are half tiles: shifting by 9 gives position units, and adding
               // 512 moves half a tile in from the stored corner.
               state[15] = (entity[1] << 9) + 512;
               state[16] = (entity[2] << 9) + 512;
               state[17] = getTileHeight(state[15], state[16]) + (entity[3] << 10);
               state[15] -= 2000;
               state[16] += 2000;
               break;
            }
         }
      }

      if (mode == 20) {
         state[12] = state[28];
         state[13] = state[29];
         resetPosition();
      }

      if (mode == 13 || mode == 10 || mode == 12) {
         resetPosition();
      }

   }

   /**
    * Only prepares the level. advanceFrame then runs the loading stages, and the tile maps exist
    * only after its stage 2. The level number is split into level % 9 for state[32], which the HUD
    * shows plus one, and level / 9 for state[47], which goes to the painter.
    */
   public final void startLevel(int level, int scaleIndex, int gameType, int variant, int targetScore) {
      clearData();
      state[45] = targetScore;
      state[41] = gameType;
      state[4] = 13;
      state[32] = level % 9;
      state[47] = level / 9;
      state[36] = scaleIndex;
      state[46] = variant;
      originX = 0;
      originY = 0;
      clock = 0;
      // The three result-panel images are loaded once and kept across levels.
      if (this.hudPanel == null) {
         this.hudPanel = Assets.loadImage(65719);
         this.loseIcon = Assets.loadImage(65721);
         this.winIcon = Assets.loadImage(65720);
      }

      this.painter.release();
      // advanceFrame saves this mode at stage 0 and sets it again, with a fresh start time, after
      // stage 9.
      this.setMode(Assets.initialMode(state[46]));
      this.frameStep = 0;
   }

   /**
    * Runs one loading stage per call, stages 0 to 9, and returns the step count afterwards. It
    * returns 10 once the last stage has run, then 11 on every later call, with nothing more run.
    */
   public final int advanceFrame() {
      if (this.frameStep < 10) {
         if (this.frameStep == 0) {
            this.savedMode = state[4];
         }

         this.runStage(this.frameStep);
         if (this.frameStep == 9) {
            setMode(this.savedMode);
         }
      }

      if (this.frameStep < 11) {
         ++this.frameStep;
      }

      return this.frameStep;
   }

   /**
    * Loading stages in the order advanceFrame calls them. Stage 0 parses the level, 1 builds the
    * colour ramps, 2 builds the maps and resets shot and score values, 3 to 8 feed the painter,
    * and 9 sets the view and flushes cached assets. Stage 2 needs the walls and entities that
    * stage 0 read.
    */
   private void runStage(int stage) {
      int i;
      if (stage == 0) {
         this.loadLevel(Assets.loadData(state[46]));
      }

      // The ramps are static and survive later levels, so they are built only while redRamp is
      // still null. Each ramp has 64 steps from one colour toward another.
      if (stage == 1 && redRamp == null) {
         greenRamp = new int[64];

         for(i = 0; i < 64; ++i) {
            greenRamp[i] = blendColor(65280, 255, 64, i);
         }

         redRamp = new int[64];

         for(i = 0; i < 64; ++i) {
            redRamp[i] = blendColor(16711680, 255, 64, i);
         }

         blueRamp = new int[64];

         for(i = 0; i < 64; ++i) {
            blueRamp[i] = blendColor(0, 16711680, 64, i);
         }
      }

      if (stage == 2) {
         buildMaps();
         // The ball starts from the level start read by loadLevel.
         state[12] = state[28];
         state[13] = state[29];
         state[23] = 0;
         // Nine shots are allowed before update compares score with target. A score-change time
         // far in the past makes the HUD show all score slots at once instead of blinking.
         state[9] = 9;
         state[30] = 0;
         state[31] = -10000;
         resetPosition();
      }

      if (stage >= 3 && stage <= 8) {
         // A level with fewer than two spawn records gets three built-in seven-byte records.
         if (stage == 3 && (spawnData == null || spawnData.length < 2)) {
            spawnData = new byte[3][7];
            spawnData[0][0] = 10;
            spawnData[0][5] = 10;
            spawnData[0][6] = 80;
            spawnData[0][1] = 0;
            spawnData[0][2] = 0;
            spawnData[0][3] = 47;
            spawnData[0][4] = 47;
            spawnData[1][0] = 20;
            spawnData[1][5] = 30;
            spawnData[1][6] = 80;
            spawnData[1][1] = 0;
            spawnData[1][2] = 20;
            spawnData[1][3] = 47;
            spawnData[1][4] = 47;
            spawnData[2][0] = 20;
            spawnData[2][5] = 10;
            spawnData[2][6] = 80;
            spawnData[2][1] = 0;
            spawnData[2][2] = 0;
            spawnData[2][3] = 47;
            spawnData[2][4] = 20;
         }

         // Stages 3 to 8 pass load steps 0 to 5 to the painter.
         this.painter.loadStep(obstacles, wallData, spawnData, state[47], state[36], stage - 3);
      }

      if (stage == 9) {
         this.painter.setViewMode(0);
         // The drawing offset is the negation of the origin computed in loadLevel.
         offsetX = -originX;
         offsetY = -originY;
         clearCaches();
         Assets.flush();
         if (cosTable == null) {
            // The tables may already exist from an earlier level; they are built once.
            initTables();
         }
      }

   }

   /**
    * Drops the level's object arrays so the next load starts from nothing. The maps and spawn
    * records stay until stages 0 and 2 replace them.
    */
   public static void clearData() {
      wallData = null;
      entities = null;
      entityTimers = null;
      obstacles = null;
      obstacleHits = null;
      zones = null;
   }

   private static void clearCaches() {
      Assets.flush();
   }

   /**
    * Fills the viewport rectangle into state[0..3] and fixes the map at 48 by 48 tiles. state is
    * static, so each construction overwrites these shared slots for every instance.
    */
   public GameWorld(int x, int y, int width, int height) {
      state[0] = x;
      state[1] = y;
      state[2] = width;
      state[3] = height;
      state[10] = 48;
      state[11] = 48;
      this.painter = new GameScene(this);
   }

   /**
    * Returns the live array itself, so a caller's writes change the game state directly.
    */
   public static int[] getState() {
      return state;
   }

   public static byte[][] getEntities() {
      return entities;
   }

   public static int[] getEntityTimers() {
      return entityTimers;
   }

   /**
    * Draws the top bar for game types other than 1, 2 and 3. It shows four score-digit slots
    * centred on the screen, end caps with filler tiles out to both edges, the shot count on the
    * right and the level number on the left.
    */
   private static final void drawHud(Graphics graphics) {
      Image scoreDigits = loadImage(65540, 0);
      Image counterDigits = loadImage(65541, 0);
      Image leftCap = loadImage(65542, 0);
      Image rightCap = loadImage(65543, 0);
      Image levelIcon = loadImage(65544, 0);
      Image shotIcon = loadImage(65545, 0);
      Image filler = loadImage(65546, 0);
      Image slot = loadImage(65547, 0);
      Image slotFlash = loadImage(65548, 0);
      Image blinkOn = loadImage(65549, 0);
      Image blinkOff = loadImage(65550, 0);
      int score = state[30];
      int slotWidth = slot.getWidth();
      // Digits run left to right from thousands down, so only the lowest four digits of the score
      // appear; a score of 1234 shows 1, 2, 3 and 4.
      int divisor = 1000;
      // The digit strip holds ten glyphs side by side. A digit is shown by clipping to one glyph
      // cell and drawing the strip shifted left by the digit times that width.
      int digitWidth = scoreDigits.getWidth() / 10;

      // Score slots; each one appears 300 ms after the previous, blinking until then.
      for(int column = 0; column < 4; ++column) {
         int x = (state[2] >> 1) + (column - 2) * slotWidth;
         // Each slot waits 300 ms more than the one before it. A score change at clock 5000 gives
         // column 2 an age of clock - 5000 - 900, so it blinks until 5900, flashes until 6000 and
         // shows its digit after that.
         int age = clock - state[31] - (column + 1) * 300;
         Image face;
         if (age < 0) {
            // Bit 4 of the age flips every 16 ms, alternating the two blink faces.
            if ((age >> 4 & 1) == 0) {
               face = blinkOn;
            } else {
               face = blinkOff;
            }
         } else if (age < 100) {
            face = slotFlash;
         } else {
            face = slot;
         }

         graphics.drawImage(face, x, 0, 20);
         if (face == slot || face == slotFlash) {
            int digitY = slot.getHeight() - scoreDigits.getHeight() >> 1;
            int digitX = x + (slotWidth - digitWidth >> 1);
            graphics.setClip(digitX, digitY, digitWidth, scoreDigits.getHeight());
            graphics.drawImage(scoreDigits, digitX - score / divisor % 10 * digitWidth, digitY, 20);
            // The clip goes back to the viewport so later drawing is not cut to the digit cell.
            graphics.setClip(state[0], state[1], state[2], state[3]);
            divisor /= 10;
         }
      }

      int leftX = state[2] / 2 - 2 * slotWidth - leftCap.getWidth();
      graphics.drawImage(leftCap, leftX, 0, 20);

      // Filler tiles are laid leftward from the left cap until one starts left of x 0.
      while(leftX >= 0) {
         leftX -= filler.getWidth();
         graphics.drawImage(filler, leftX, 0, 20);
      }

      int rightX = (state[2] >> 1) + 2 * slotWidth;
      graphics.drawImage(rightCap, rightX, 0, 20);

      // On the right, filler tiles run from the end of the cap up to the viewport width.
      for(int fillX = rightX + rightCap.getWidth(); fillX < state[2]; fillX += filler.getWidth()) {
         graphics.drawImage(filler, fillX, 0, 20);
      }

      int shotLine = slot.getHeight() / 2 - 1;
      int shotX = (state[2] >> 1) + 2 * slotWidth + rightCap.getWidth() / 2 - 8;
      graphics.drawImage(shotIcon, shotX, shotLine - shotIcon.getHeight() / 2, 20);
      drawNumber(state[23], shotX + shotIcon.getWidth() + 1, shotLine, false, true, graphics);
      int levelNumber = state[32] + 1;
      int levelLine = slot.getHeight() / 2 - 1;
      int levelX = (state[2] >> 1) - 2 * slotWidth - leftCap.getWidth() / 2 + 6 - counterDigits.getWidth() / 11;
      graphics.drawImage(levelIcon, levelX - levelIcon.getWidth() - 1, levelLine - levelIcon.getHeight() / 2, 20);
      // A level number of ten or more draws the single glyph that drawNumber uses for negative
      // values.
      if (levelNumber < 10) {
         drawNumber(levelNumber, levelX, levelLine, false, true, graphics);
      } else {
         drawNumber(-1, levelX, levelLine, false, true, graphics);
      }

   }

   // Draws a number with the counter font; glyph 10 is the prefix and glyph 11 stands in for negative values.
   public static void drawNumber(int value, int x, int y, boolean prefix, boolean trimZeros, Graphics graphics) {
      Image font = loadImage(65541, 0);
      // y is the vertical centre, so the top of the glyphs lies half a glyph height above it.
      y -= font.getHeight() / 2;
      int glyphWidth = font.getWidth() / 11;
      if (value >= 0) {
         if (prefix) {
            graphics.setClip(x, y, glyphWidth, font.getHeight());
            graphics.drawImage(font, x - glyphWidth * 10, y, 20);
            x += glyphWidth;
         }

         // Digits start at the thousands, so at most four are drawn and 12345 shows 2345. With
         // trimZeros, leading zeros are skipped but the ones digit always stays: 7 draws one
         // glyph, while without trimZeros it draws 0007.
         int divisor = 1000;
         if (trimZeros) {
            while(value / divisor == 0 && divisor > 1) {
               divisor /= 10;
            }
         }

         while(divisor > 0) {
            graphics.setClip(x, y, glyphWidth, font.getHeight());
            graphics.drawImage(font, x - glyphWidth * (value / divisor % 10), y, 20);
            x += glyphWidth;
            divisor /= 10;
         }
      } else {
         graphics.setClip(x, y, glyphWidth, font.getHeight());
         graphics.drawImage(font, x - glyphWidth * 11, y, 20);
      }

      // The clip is restored to the viewport for later drawing.
      graphics.setClip(state[0], state[1], state[2], state[3]);
   }

   /**
    * In modes 16 and 17 it only clears the viewport to black. Otherwise it draws the painter's
    * scene and, outside mode 18, a top bar: drawHud for most game types, or a black strip with one
    * label and counter for game types 1, 2 and 3. In mode 0 each paint first reruns the trial
    * shot, so slotTable is current when the painter draws.
    */
   public final void paint(Object target) {
      if (cosTable == null) {
         initTables();
      }

      Graphics graphics = (Graphics)target;
      if (state[4] != 16 && state[4] != 17) {
         if (state[4] == 0) {
            this.prepareSlots(0);
         }

         this.painter.paint(target);
         if (state[4] != 16 && state[4] != 17 && state[4] != 18) {
            if (state[41] != 3 && state[41] != 1 && state[41] != 2) {
               drawHud(graphics);
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, state[2], loadImage(65552, 0).getHeight() + 6);
               // Game type 3 shows shots taken, type 1 the counter in state[43] and type 2 the
               // counter in state[42].
               if (state[41] == 3) {
                  Image label = loadImage(65552, 0);
                  graphics.drawImage(label, 3, 3, 20);
                  drawNumber(state[23], label.getWidth() / 2 + 3, (label.getHeight() >> 1) + 3, false, false, graphics);
               }

               if (state[41] == 1) {
                  Image label = loadImage(65551, 0);
                  graphics.drawImage(label, 3, 3, 20);
                  drawNumber(state[43], label.getWidth() / 2 + 3, (label.getHeight() >> 1) + 3, false, false, graphics);
               }

               if (state[41] == 2) {
                  Image label = loadImage(65553, 0);
                  graphics.drawImage(label, 3, 3, 20);
                  drawNumber(state[42], label.getWidth() / 2 + 3, (label.getHeight() >> 1) + 3, false, false, graphics);
               }
            }
         }

         // In mode 1 a power bar sits at 15/16 of the viewport height. It is built from three
         // clipped images: the part past the scale limit, the background up to the limit, and the
         // fill up to the current power, where power 1024 would span the whole bar. For a
         // 100-pixel bar at 55 percent, the limit is at 55 pixels and power 512 fills 50.
         if (state[4] == 1) {
            Image barBack = loadImage(65555, 0);
            int barWidth = barBack.getWidth();
            int barX = state[2] - barWidth >> 1;
            int barY = state[3] * 15 >> 4;
            int fillWidth = state[6] * barWidth >> 10;
            int limitWidth = scaleTable[state[36]][1] * barWidth / 100;
            graphics.setClip(barX + limitWidth, state[1], barWidth - limitWidth, state[3]);
            // Anchor 40 places the image's bottom right corner at the point, and 36 below places
            // its bottom left.
            graphics.drawImage(loadImage(65556, 0), barX + barWidth, barY, 40);
            graphics.setClip(barX, state[1], limitWidth, state[3]);
            graphics.drawImage(barBack, barX, barY, 36);
            graphics.setClip(barX, state[1], fillWidth, state[3]);
            graphics.drawImage(loadImage(65554, 0), barX, barY, 36);
            graphics.setClip(state[0], state[1], state[2], state[3]);
         }

         // Any painter camera state other than -2 shows the panel; states 0 and -5 add the win or
         // lose icon beside it.
         int cameraState = this.painter.cameraState;
         if (cameraState != -2) {
            int panelWidth = this.hudPanel.getWidth();
            int panelHeight = this.hudPanel.getHeight();
            int panelY = state[1] + panelHeight + (panelHeight >> 2);
            int panelX = state[0] + (panelWidth >> 3);
            graphics.drawImage(this.hudPanel, panelX, panelY, 20);
            int iconX = panelX + (panelWidth + (panelWidth >> 3));
            if (cameraState == 0) {
               graphics.drawImage(this.winIcon, iconX, panelY, 20);
            } else if (cameraState == -5) {
               graphics.drawImage(this.loseIcon, iconX, panelY, 20);
            }
         }
      } else {
         graphics.setColor(0);
         graphics.fillRect(state[0], state[1], state[2], state[3]);
      }
   }

   /**
    * Reads the level stream as counted records, each count one byte: walls, obstacles, entities,
    * zones, then the start tile, theme, two signed offsets, one more signed byte and the spawn
    * records. For entities and zones the type byte follows the coordinates. Any exception ends
    * parsing; arrays built so far stay, and state slots not yet reached keep their earlier values.
    */
   private final void loadLevel(DataInputStream stream) {
      try {
         byte[] entry;
         int wallCount = stream.read();
         wallData = new byte[wallCount][6];

         for(int i = 0; i < wallCount; ++i) {
            entry = new byte[6];
            entry[0] = (byte)stream.read();
            entry[1] = (byte)stream.read();
            entry[2] = (byte)stream.read();
            entry[3] = (byte)stream.read();
            entry[4] = (byte)stream.read();
            entry[5] = (byte)stream.read();
            wallData[i] = entry;
         }

         int obstacleCount = stream.read();
         // Byte 0 of each obstacle stays 0, so bounceOffObstacles measures the segment on first
         // use and caches the length there.
         obstacles = new byte[obstacleCount][6];
         obstacleHits = new int[obstacleCount];

         for(int i = 0; i < obstacleCount; ++i) {
            entry = new byte[6];
            entry[1] = (byte)stream.read();
            entry[2] = (byte)stream.read();
            entry[3] = (byte)stream.read();
            entry[4] = (byte)stream.read();
            entry[5] = (byte)stream.read();
            obstacles[i] = entry;
         }

         state[39] = 0;
         int entityCount = stream.read();
         entities = new byte[entityCount][6];
         entityTimers = new int[entityCount];
         clock = 0;
         state[44] = 0;
         state[43] = 0;
         state[42] = 0;
         int timer = 0;
         int startX = 0;
         int startY = 0;

         for(int i = 0; i < entityCount; ++i) {
            entry = new byte[6];
            entry[1] = (byte)stream.read();
            entry[2] = (byte)stream.read();
            entry[3] = (byte)stream.read();
            entry[4] = (byte)stream.read();
            entry[0] = (byte)stream.read();
            switch(entry[0]) {
            case 1:
               // The type-1 position is kept in whole tiles for the origin computed below; with
               // several such entities the last one wins.
               startX = entry[1] >> 1;
               startY = entry[2] >> 1;
               break;
            case 6:
               // Type-6 entities are counted in state[44], and state[39] rises at the first and at
               // the fifth, so it ends at 0, 1 or 2.
               ++state[44];
               if (state[44] == 1) {
                  ++state[39];
               }

               if (state[44] == 5) {
                  ++state[39];
               }
               break;
            case 9:
               // Type-9 entities get start times 4000 apart (0, 4000, 8000 and so on), so they
               // launch in turn.
               entityTimers[i] = timer;
               timer += 4000;
               break;
            case 42:
               // Game types 4 and 6 remove type-42 entities, and types 4 and 5 remove type-50
               // ones, by setting the type to 0, which no handler matches.
               if (state[41] != 4 && state[41] != 6) {
                  break;
               }

               entry[0] = 0;
               break;
            case 50:
               if (state[41] != 4 && state[41] != 5) {
                  break;
               }

               entry[0] = 0;
               break;
            default:
               break;
            }

            entities[i] = entry;
         }

         int zoneCount = stream.read();
         zones = new byte[zoneCount][6];

         for(int i = 0; i < zoneCount; ++i) {
            entry = new byte[7];
            entry[1] = (byte)stream.read();
            entry[2] = (byte)stream.read();
            entry[3] = (byte)stream.read();
            entry[4] = (byte)stream.read();
            entry[0] = (byte)stream.read();
            entry[5] = (byte)stream.read();
            zones[i] = entry;
         }

         // The start position is the stored tile times 1024, plus 512 on x and minus 512 on y.
         // Stage 2 copies it into the reset position.
         state[28] = (stream.read() << 9) + 512;
         state[29] = (stream.read() << 9) - 512;
         // state[37] selects the tint tone that loadImage uses when it first builds the palettes.
         state[37] = stream.read();
         state[24] = (byte)stream.read() >> 1;
         state[25] = (byte)stream.read() >> 1;
         // dx and dy are the tile offsets from the level offset in state[24], state[25] to the
         // type-1 entity, scaled by 1024. The origin takes their sum into x and their difference
         // into y.
         int dx = startX - state[24] << 10;
         int dy = startY - state[25] << 10;
         originX = ((dx + dy) * centerX >> 10) - centerX - offsetX;
         originY = ((dx - dy) * centerY >> 10) + centerY - offsetY;
         state[22] = (byte)stream.read();
         int spawnCount = stream.read();
         spawnData = new byte[spawnCount][7];

         for(int i = 0; i < spawnCount; ++i) {
            entry = new byte[7];
            entry[1] = (byte)stream.read();
            entry[2] = (byte)stream.read();
            entry[3] = (byte)stream.read();
            entry[4] = (byte)stream.read();
            entry[0] = (byte)stream.read();
            entry[5] = (byte)stream.read();
            entry[6] = (byte)stream.read();
            spawnData[i] = entry;
         }

         stream.close();
      } catch (Exception e) {
      }

      switch(state[37]) {
      case 0: {
         int[] baseFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
         int[] layerFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
         return;
      }
      case 1: {
         int[] baseFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
         int[] layerFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
         return;
      }
      case 2: {
         int[] baseFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
         int[] layerFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
         return;
      }
      default: {
         int[] baseFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
         int[] layerFlags = new int[]{-1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
         return;
      }
      }
   }

   // Points the aim angle toward the target of the zone the ball lies in.
   private static void checkTriggers() {
      // Ball position in whole tiles. Zone bounds include the left and top tile and exclude the
      // right and bottom one.
      int tileX = state[15] >> 10;
      int tileY = state[16] >> 10;
      byte left;
      byte top;
      byte right;
      byte bottom;
      byte[] zone;
      if (zones != null) {
         int count = zones.length;

         // Every matching zone sets the angle, so the last match in the list decides.
         for(int i = 0; i < count; ++i) {
            zone = zones[i];
            left = zone[1];
            right = zone[3];
            top = zone[2];
            bottom = zone[4];
            if (tileX >= left && tileX < right && tileY >= top && tileY < bottom) {
               // The target is the centre of tile (zone[0], zone[5]) in position units.
               state[7] = angleOf((zone[0] << 10) + 512 - state[15], (zone[5] << 10) + 512 - state[16]);
            }
         }
      }

      // Power is cleared whether or not a zone matched, so the next charge starts from zero.
      state[6] = 0;
   }

   /**
    * Tests every obstacle segment near the ball. Within 400 units it bounces the velocity off the
    * segment line or, past either end, off that end point. A contact is applied only if it is
    * closer than any earlier one in the loop; earlier bounces are not undone. prevX and prevY give
    * the position before this step. Returns true if any bounce changed the velocity.
    */
   private final boolean bounceOffObstacles(int prevX, int prevY) {
      boolean bounced = false;
      int bestDistSq = Integer.MAX_VALUE;
      int count = obstacles.length;

      for(int i = 0; i < count; i++) {
         byte[] obstacle = obstacles[i];
         // Segment ends are in half tiles; shifting by 9 gives position units of 1024 per tile.
         int rawX1 = obstacle[1] << 9;
         int rawY1 = obstacle[2] << 9;
         int rawX2 = obstacle[3] << 9;
         int rawY2 = obstacle[4] << 9;
         // The cached length lost its low 8 bits when stored, and is read back unsigned.
         int segmentLength = (obstacle[0] & 255) << 8;
         int minX;
         int maxX;
         if (rawX1 < rawX2) {
            minX = rawX1;
            maxX = rawX2;
         } else {
            minX = rawX2;
            maxX = rawX1;
         }

         int minY;
         int maxY;
         if (rawY1 < rawY2) {
            minY = rawY1;
            maxY = rawY2;
         } else {
            minY = rawY2;
            maxY = rawY1;
         }

         // A box 600 units wider than the segment on every side rules out far obstacles before any
         // multiplication.
         int boundsMinX = minX - 600;
         int boundsMinY = minY - 600;
         int boundsMaxX = maxX + 600;
         int boundsMaxY = maxY + 600;
         if (state[15] >= boundsMinX && state[15] <= boundsMaxX && state[16] >= boundsMinY && state[16] <= boundsMaxY) {
            int boost = 0;
            // Kinds 1 and 2 add 130 or 200 units of speed along the motion after a side hit; kind
            // 4 obstacles are skipped entirely.
            switch(obstacle[5]) {
            case 0:
               boost = 0;
               break;
            case 1:
               boost = 130;
               break;
            case 2:
               boost = 200;
               break;
            case 4:
               continue;
            default:
               break;
            }

            int dirX = rawX2 - rawX1;
            int dirY = rawY2 - rawY1;
            // First use measures the segment and stores it. A segment from (0,0) to (1024,0)
            // measures 1024|1 = 1025, is stored as 4, and reads back as 1024 on later steps.
            if (segmentLength == 0) {
               segmentLength = isqrt(dirX * dirX + dirY * dirY) | 1;
               obstacle[0] = (byte)(segmentLength >> 8);
            }

            // The unit direction is scaled to 1024. sideDist is the signed distance from the line,
            // and alongDist is the ball's projection onto the segment measured from its first end.
            int unitX = (dirX << 10) / segmentLength;
            int unitY = (dirY << 10) / segmentLength;
            int relX = state[15] - rawX1;
            int relY = state[16] - rawY1;
            int sideDist = relY * unitX - relX * unitY >> 10;
            int alongDist = relX * unitX + relY * unitY >> 10;
            if (alongDist < 0) {
               // Before the first end point.
               int endX = state[15] - rawX1;
               int endY = state[16] - rawY1;
               int distSq = endX * endX + endY * endY;
               // 160000 is 400 squared, so end points act only within 400 units.
               if (distSq <= 160000 && distSq < bestDistSq) {
                  bestDistSq = distSq;
                  int fromX = prevX - rawX1;
                  int fromY = prevY - rawY1;
                  int fromLength = isqrt(fromX * fromX + fromY * fromY) | 1;
                  int pushX = (fromX << 10) / fromLength;
                  int pushY = (fromY << 10) / fromLength;
                  int velParallel = state[18] * pushX + state[19] * pushY >> 10;
                  int velPerp = state[19] * pushX - state[18] * pushY >> 10;
                  // Only motion toward the end point is corrected. The push removes 480/256 of the
                  // approaching part, which leaves it reversed at 7/8 of its size, and damps the
                  // sideways part by 1/8. An approach of 800 becomes a departure of 700.
                  if (velParallel < 0) {
                     int correctParallel = -velParallel * 480 >> 8;
                     int correctPerp = -velPerp * 32 >> 8;
                     state[18] += correctParallel * pushX - correctPerp * pushY >> 10;
                     state[19] += correctParallel * pushY + correctPerp * pushX >> 10;
                     bounced = true;
                     // A kind-2 obstacle becomes kind 4 on its first bounce, so later steps ignore
                     // it.
                     if (obstacle[5] == 2) {
                        obstacle[5] = 4;
                     }
                  }
               }
            } else if (alongDist <= segmentLength) {
               // Along the segment.
               int distSq = sideDist * sideDist;
               if (distSq <= 160000 && distSq < bestDistSq) {
                  bestDistSq = distSq;
                  int velPerp = state[19] * unitX - state[18] * unitY >> 10;
                  int velParallel = state[18] * unitX + state[19] * unitY >> 10;
                  // A negative product means the velocity points at the line from the side the
                  // ball is on; motion away from the line is left alone.
                  if (velPerp * sideDist < 0) {
                     int correctPerp = -velPerp * 480 >> 8;
                     int correctParallel = -velParallel * 32 >> 8;
                     if (obstacle[5] == 2) {
                        obstacle[5] = 4;
                     }

                     // Kind-1 hits are timed and reported to the painter only in the live game.
                     if (obstacle[5] == 1 && !this.rebuilding) {
                        obstacleHits[i] = clock;
                        this.painter.saveAnchor();
                     }

                     state[18] += correctParallel * unitX - correctPerp * unitY >> 10;
                     state[19] += correctParallel * unitY + correctPerp * unitX >> 10;
                     // The boost follows the reflected velocity divided by the speed from before
                     // the bounce. state[21] is positive here, because updatePhysics calls this
                     // method only while it is.
                     int speedDirX = (state[18] << 10) / state[21];
                     int speedDirY = (state[19] << 10) / state[21];
                     state[18] += boost * speedDirX >> 10;
                     state[19] += boost * speedDirY >> 10;
                     bounced = true;
                  }
               }
            } else {
               // Past the second end point.
               int endX = state[15] - rawX2;
               int endY = state[16] - rawY2;
               int distSq = endX * endX + endY * endY;
               if (distSq <= 160000 && distSq < bestDistSq) {
                  bestDistSq = distSq;
                  int fromX = prevX - rawX2;
                  int fromY = prevY - rawY2;
                  int fromLength = isqrt(fromX * fromX + fromY * fromY) | 1;
                  int pushX = (fromX << 10) / fromLength;
                  int pushY = (fromY << 10) / fromLength;
                  int velParallel = state[18] * pushX + state[19] * pushY >> 10;
                  int velPerp = state[19] * pushX - state[18] * pushY >> 10;
                  if (velParallel < 0) {
                     int correctParallel = -velParallel * 480 >> 8;
                     int correctPerp = -velPerp * 32 >> 8;
                     state[18] += correctParallel * pushX - correctPerp * pushY >> 10;
                     state[19] += correctParallel * pushY + correctPerp * pushX >> 10;
                     bounced = true;
                     if (obstacle[5] == 2) {
                        obstacle[5] = 4;
                     }
                  }
               }
            }
         }
      }

      return bounced;
   }

   /**
    * Applies each entity's effect while the ball is at most 10000 units above the floor. Types 1,
    * 2, 42, 46 and 49 pull or push by distance, and the remaining handled types trigger inside an
    * area. Consumed entities change type so they act only once. Returns false on every path, so
    * entity contacts never count as collisions in updatePhysics.
    */
   private final boolean interactWithObjects() {
      int count = entities.length;

      for(int i = 0; i < count; i++) {
         byte[] entity = entities[i];
         byte type = entity[0];
         int entityX = entity[1] << 9;
         int entityY = entity[2] << 9;
         if (state[17] - getTileHeight(state[15], state[16]) <= 10000) {
            switch(type) {
            case 1:
            case 2:
            case 42:
            case 46:
            case 49: {
               int maxDistSq;
               int minDistSq;
               // Each radial type acts between a minimum and a maximum distance: type 49 from 500
               // to 2700 units, 42 up to 900, 46 up to 1024, and types 1 and 2 from 500 to 850.
               // Inside the minimum the ball is slowed instead; with a minimum of 0, types 42 and
               // 46 never reach that branch.
               if (type == 49) {
                  maxDistSq = 7290000;
                  minDistSq = 250000;
               } else if (type == 42) {
                  if (this.rebuilding) {
                     break;
                  }

                  maxDistSq = 810000;
                  minDistSq = 0;
               } else if (type == 46) {
                  maxDistSq = 1048576;
                  minDistSq = 0;
               } else {
                  maxDistSq = 722500;
                  minDistSq = 250000;
               }

               // Distances are measured to the entity's position plus half a tile.
               int targetX = entityX + 512;
               int targetY = entityY + 512;
               int dx = targetX - state[15];
               int dy = targetY - state[16];
               int distSq = dx * dx + dy * dy;
               if (distSq < maxDistSq) {
                  if (distSq >= minDistSq) {
                     // Setting bit 0 of state[21] keeps mode 4 from treating the ball as stopped.
                     state[21] |= 1;
                     int steer;
                     int spin;
                     // steer acts along the direction to the entity, so a positive value pulls the
                     // ball in and a negative one pushes it out; spin adds a sideways part. Type
                     // 42 pushes once and is consumed as 111. Type 46 scores and pushes on each
                     // hit, and becomes 114 after its sixth.
                     switch(type) {
                     case 42:
                        steer = -870;
                        spin = 0;
                        entity[0] = 111;
                        entityTimers[i] = clock;
                        this.painter.emitTrailAt(i);
                        break;
                     case 46:
                        steer = -1700;
                        spin = 0;
                        entityTimers[i] = clock;
                        entity[5]++;
                        state[30] += scoreFor(i);
                        state[31] = clock;
                        if (entity[5] > 5) {
                           entity[0] = 114;
                           entity[5] = 0;
                        }
                        break;
                     case 49:
                        steer = -45;
                        spin = 7;
                        break;
                     default:
                        steer = 45;
                        spin = 0;
                        break;
                     }

                     // The unit direction is scaled to 1024; or-ing 1 keeps the divisor above zero
                     // when the ball sits exactly on the point.
                     int distance = isqrt(dx * dx + dy * dy) | 1;
                     int dirX = (dx << 10) / distance;
                     int dirY = (dy << 10) / distance;
                     state[18] += dirX * steer + dirY * spin >> 10;
                     state[19] += dirY * steer - dirX * spin >> 10;
                     // Speed is recomputed after the push and capped at 1700.
                     state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
                     if (state[21] > 1700) {
                        clampSpeed(1700);
                     }
                     break;
                  }

                  // Inside the minimum distance each step keeps 31/32 of the velocity. Once the
                  // speed is under 500, a type-1 entity takes the ball and a type-2 entity moves
                  // it.
                  state[18] = state[18] * 31 >> 5;
                  state[19] = state[19] * 31 >> 5;
                  if (state[21] < 500) {
                     if (type == 1) {
                        state[18] = 0;
                        state[19] = 0;
                        // The ball is stopped and hidden 1000 units below zero height. Only a live
                        // roll in mode 4 moves to mode 9, which update waits out for two seconds
                        // before deciding the result.
                        state[17] = -1000;
                        if (state[4] == 4) {
                           state[4] = 9;
                           state[5] = clock;
                           entityTimers[i] = clock;
                           state[30] += scoreFor(i);
                           state[31] = clock;
                        }
                     }

                     if (type == 2) {
                        // Teleports the ball to the next exit entity.
                        for(int j = i + 1; j < count; ++j) {
                           byte[] nextEntity = entities[j];
                           if (nextEntity[0] == 3) {
                              state[15] = (nextEntity[1] << 9) + 256;
                              state[16] = (nextEntity[2] << 9) + 256 + 512;
                              state[17] = getTileHeight(state[15], state[16]) + (nextEntity[3] << 10);
                              state[18] = 0;
                              state[19] = 0;
                              state[20] = 10000;
                              entityTimers[j] = clock;
                              entityTimers[i] = clock;
                              Assets.signal(-1, 1);
                              break;
                           }
                        }
                     }
                  }
               }
               break;
            }
            case 6:
            case 9:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 50: {
               // Area triggers measure from the entity's stored corner, not its centre.
               int relX = state[15] - entityX;
               int relY = state[16] - entityY;
               int relTileY = relY >> 10;
               if (type == 47) {
                  // The type-47 target slides over an 8192-unit span once every 8192 ms,
                  // phase-shifted by 2048 per entity index. The ball hits it when it lies within
                  // 2048 units past the moving edge, in the entity's tile row or the row before.
                  int offset = relX - (clock + i * 2048 & 8191);
                  if (offset >= 0 && offset <= 2048 && relTileY >= -1 && relTileY <= 0) {
                     entity[0] = 112;
                     entityTimers[i] = clock;
                     // The hit count doubles as the score. The ball returns to its reset point,
                     // and mode 10 follows, which in game type 1 goes back to aiming after 1500
                     // ms.
                     state[43]++;
                     state[30] = state[43];
                     resetPosition();
                     fired = true;
                     state[31] = clock;
                     setMode(10);
                     this.painter.setViewMode(0);
                  }
                  break;
               }

               // In game type 2, each type-9 entity throws a target along +x. phase runs ahead of
               // the clock by a term that grows with the square of elapsed seconds: at clock 10240
               // that term is 10*10*4600>>10 = 449.
               if (type == 9 && state[41] == 2) {
                  int now = clock;
                  int phase = now + ((now >> 10) * (now >> 10) * 4600 >> 10);
                  if (phase < entityTimers[i]) {
                     break;
                  }

                  // Byte 5 is nonzero after a hit. Once 1024 more phase units pass, the entity
                  // restarts with a start time up to 2047 units in the past, taken from bits of
                  // phase squared.
                  if (entity[5] > 0 && phase - entityTimers[i] > 1024) {
                     entity[5] = 0;
                     entityTimers[i] = phase - (phase * phase >> 5 & 2047);
                  }

                  // travel is how far the target has moved: half a unit per phase unit. Past 16384
                  // units an unhit target sends the round to mode 12.
                  int travel = phase - entityTimers[i] >> 1;
                  int gapX = relX - travel;
                  if (travel > 16384) {
                     setMode(12);
                     break;
                  }

                  // A hit needs the target more than 2048 units along and the ball within 1300
                  // units of it; 1690000 is 1300 squared.
                  if (travel > 2048 && gapX * gapX + relY * relY < 1690000) {
                     state[42]++;
                     state[30] = state[42];
                     entity[5] = (byte)(travel >> 7);
                     entityTimers[i] = phase;
                     resetPosition();
                     fired = true;
                     state[31] = clock;
                  }
                  break;
               }

               if (type == 50) {
                  // Type 50 puts the ball into mode 15, the same state as falling off the floor,
                  // once it is inside the entity's tile.
                  if (relX >= 0 && relX <= 1024 && relY >= 0 && relY <= 1024) {
                     entityTimers[i] = clock;
                     if (state[4] != 15) {
                        state[5] = clock;
                        state[4] = 15;
                        if (!this.rebuilding) {
                           this.painter.emitBurst();
                        }
                     }
                  }
                  break;
               }

               if (type == 45) {
                  // Type 45 launches the ball upward with 10000 units of vertical speed, at most
                  // once every 3000 ms.
                  if (relX >= 0 && relX <= 2048 && relY >= 0 && relY <= 2048 && clock - entityTimers[i] > 3000) {
                     state[20] = 10000;
                     state[17] += 10000;
                     entityTimers[i] = clock;
                  }
                  break;
               }

               if (type == 43) {
                  // Types 43 and 44 are strips that add 25 units of y velocity per step while the
                  // ball is inside them, toward -y and +y respectively.
                  if (relX >= 0 && relX <= 2048 && relY >= -5120 && relY <= 1023) {
                     state[19] -= 25;
                     state[21] |= 1;
                  }
                  break;
               }

               if (type == 44) {
                  if (relX >= -1023 && relX <= 1023 && relY >= -5120 && relY <= 0) {
                     state[19] += 25;
                     state[21] |= 1;
                  }
                  break;
               }

               if (type == 48) {
                  relX -= 512;
                  relY -= 512;
                  // 1440000 is 1200 squared, measured from the entity's centre. The kick adds
                  // about 500 units of speed along the current motion, and the entity is consumed
                  // as 113.
                  if (relX * relX + relY * relY < 1440000) {
                     int speedDirX = (state[18] << 10) / state[21];
                     int speedDirY = (state[19] << 10) / state[21];
                     state[18] += 500 * speedDirX >> 10;
                     state[19] += 500 * speedDirY >> 10;
                     state[31] = clock;
                     entity[0] = 113;
                     entityTimers[i] = clock;
                     this.painter.emitBurstAt(i);
                     break;
                  }
               }

               if (type == 6) {
                  int centerDx = relX - 512;
                  int centerDy = relY - 512;
                  if (centerDx * centerDx + centerDy * centerDy < 1440000) {
                     // Type 6 gives 20 points when the ball passes within 1200 units of its
                     // centre, and is consumed as 110.
                     state[30] += 20;
                     state[31] = clock;
                     entity[0] = 110;
                     entityTimers[i] = clock;
                     this.painter.emitBurstAt(i);
                  }
               }
               break;
            }
            default:
               break;
            }
         }
      }

      return false;
   }

   /**
    * Key bit 2048 requests camera state -1 from the painter in any mode.
    */
   private void handleKeys(int keys) {
      if ((keys & 2048) != 0) {
         this.painter.setCameraState(-1);
      }

   }

   /**
    * Advances the clock by elapsed milliseconds and runs one step of the mode in state[4]: 0 aims,
    * 1 charges, 2 drains the shown power, 3 launches, 4 rolls, 9 waits after a capture, 10 and 12
    * delay the result, 13 places the ball, 15 handles a lost ball, and 20 and 21 lead into 13. It
    * returns the mode. Moves from 10 or 12 to 11, and from 15 to 4, return at once and skip
    * handleKeys and the painter update.
    */
   public final int update(int keys, int elapsed) {
      if (cosTable == null) {
         initTables();
      }

      clock += elapsed;
      switch(state[4]) {
      case 0:
         // While aiming, the ball's position becomes the reset point that later resets return to.
         state[12] = state[15];
         state[13] = state[16];
         resetPosition();
         this.painter.setControlMode(0);
         if ((keys & 192) != 0) {
            this.painter.setControlMode(1);
         }

         // Holding a steer key builds steerCount toward 30 in that direction, and switching
         // direction restarts it from zero. The angle moves by steerCount/4 each frame, which is
         // at most 7 units.
         if ((keys & 64) != 0) {
            if (steerCount < 0) {
               steerCount = 0;
            }

            if (steerCount < 30) {
               ++steerCount;
            }

            state[7] += steerCount >> 2;
         } else if ((keys & 128) != 0) {
            if (steerCount > 0) {
               steerCount = 0;
            }

            if (steerCount > -30) {
               --steerCount;
            }

            state[7] += steerCount >> 2;
         } else if ((keys & 1024) != 0) {
            // Pressing the shot key starts charging in mode 1 with power cleared.
            this.setMode(1);
            state[6] = 0;
            state[8] = 0;
            this.painter.setViewMode(1);
            this.painter.setControlMode(2);
         } else {
            steerCount = 0;
         }

         if ((keys & 256) != 0) {
            this.painter.zoomIn();
         }

         if ((keys & 512) != 0) {
            this.painter.zoomOut();
         }

         // With hudState[26] set to 1, key bit 4096 puts the ball on the first type-1 entity and
         // starts a roll in mode 4, counting at least one shot. If no such entity exists, the
         // round goes to mode 12.
         if (DCMadness.hudState[26] == 1 && (keys & 4096) != 0) {
            int count = entities.length;
            int index;
            for(index = 0; index < count; ++index) {
               byte[] entity = entities[index];
               if (entity[0] == 1) {
                  state[15] = (entity[1] << 9) + 512;
                  state[16] = (entity[2] << 9) + 512;
                  state[18] = 0;
                  state[19] = 0;
                  state[20] = 10;
                  break;
               }
            }

            if (state[23] < 1) {
               state[23] = 1;
            }

            state[4] = 4;
            state[5] = clock;
            if (index == count) {
               state[4] = 12;
            } else {
               this.updatePhysics();
            }
         }
         break;
      case 1: {
         // A press released within 150 ms returns to aiming without a shot.
         int held = clock - state[5];
         if (held < 150) {
            if ((keys & 1024) == 0) {
               state[4] = 0;
            }
            break;
         }

         int charge = held - 150;
         this.painter.setControlMode(2);
         // Power swings as a triangle wave: level climbs from 0 to 1023 and back over 2048 units,
         // at 333/512 of a unit per ms, so a full cycle takes about 3150 ms. After 768 ms of
         // charge the level is 333*768>>9 = 499, and at 100 percent scale the power is 499.
         int level = 333 * charge >> 9 & 2047;
         if (level > 1023) {
            level = 2047 - level;
         }

         int power = level * scaleTable[state[36]][1] / 100;
         // On release, the power stored on the previous frame is kept and mode 2 begins.
         if ((keys & 1024) == 0) {
            state[4] = 2;
            state[5] = clock;
            this.painter.setViewMode(2);
            break;
         }

         state[6] = power;
         state[8] = power;
         break;
      }
      case 2: {
         this.painter.setControlMode(2);
         // state[6] keeps the shot power; only the displayed value in state[8] drains, at 2 units
         // per ms. At zero, mode 3 fires the shot.
         int remaining = state[6] - (clock - state[5]) * 2;
         if (remaining < 0) {
            this.setMode(3);
            remaining = 0;
            this.painter.setViewMode(3);
         }

         state[8] = remaining;
         break;
      }
      case 3:
         // The launch step applies the impulse once, since updatePhysics checks for mode 3, and
         // counts the shot.
         this.updatePhysics();
         state[23] = state[23] + 1;
         this.painter.setControlMode(3);
         this.setMode(4);
         this.painter.setViewMode(4);
         break;
      case 4:
         this.updatePhysics();
         this.painter.setControlMode(0);
         // The roll ends once the horizontal speed in state[21] is 0 after a step with no moving
         // bit set.
         if (state[21] == 0) {
            if (state[41] == 1) {
               this.setMode(12);
               this.painter.setViewMode(10);
               this.painter.setControlMode(5);
               break;
            }

            // Game types other than 1, 2 and 3 end after state[9] shots: a score above the target
            // wins and anything else loses. Before that the ball is aimed again, using the zones
            // unless an event has already reset it.
            if (state[41] != 3 && state[41] != 2) {
               if (state[23] >= state[9]) {
                  if (state[30] > state[45]) {
                     this.setMode(10);
                     this.painter.setViewMode(10);
                     this.painter.setControlMode(4);
                  } else {
                     this.setMode(12);
                     this.painter.setViewMode(10);
                     this.painter.setControlMode(5);
                  }
               } else {
                  this.setMode(0);
                  if (!fired) {
                     checkTriggers();
                  }

                  fired = false;
                  this.painter.setViewMode(0);
               }
            } else {
               // Game types 2 and 3 have no shot limit; each stop puts the ball back at the reset
               // point.
               resetPosition();
               this.setMode(0);
               this.painter.setViewMode(0);
            }
         }
         break;
      case 9:
         // Two seconds after the ball is taken, the round is decided by comparing the score with
         // the target.
         if (state[5] + 2000 < clock) {
            state[5] = clock;
            state[12] = state[15];
            state[13] = state[16];
            if (state[30] > state[45]) {
               state[4] = 10;
               this.painter.setViewMode(10);
               this.painter.setControlMode(4);
            } else {
               state[4] = 12;
               this.painter.setViewMode(10);
               this.painter.setControlMode(5);
            }
         }
         break;
      case 10:
         // In game type 1 the win delay returns to aiming after 1500 ms; otherwise, after 3000 ms
         // the round finishes in mode 11.
         if (state[41] == 1) {
            if (state[5] + 1500 < clock) {
               this.setMode(0);
            }
         } else if (state[5] + 3000 < clock) {
            state[4] = 11;
            return 11;
         }
         break;
      case 11:
      default:
         break;
      case 12:
         if (state[5] + 3000 < clock) {
            state[4] = 11;
            return 11;
         }
         break;
      case 13:
         // Placement puts the ball at the level start, runs one physics step to settle it, then
         // aims using the zones.
         state[12] = state[28];
         state[13] = state[29];
         this.updatePhysics();
         fired = false;
         this.setMode(0);
         checkTriggers();
         break;
      case 15:
         // One second after the ball is lost, game type 1 ends in defeat. Other types put the ball
         // back at the reset point and resume rolling with fired set, so the next stop skips zone
         // aiming.
         if (state[5] + 1000 < clock) {
            if (state[41] == 1) {
               this.setMode(12);
               this.painter.setViewMode(10);
               this.painter.setControlMode(5);
            } else {
               resetPosition();
               fired = true;
               state[4] = 4;
               return 4;
            }
         }
         break;
      case 20:
         if (state[5] + 1024 < clock) {
            this.setMode(21);
         }
         break;
      case 21:
         if (state[5] + 1024 < clock) {
            this.setMode(13);
         }
      }

      this.handleKeys(keys);
      this.painter.updateFrame(clock, keys);
      return state[4];
   }

   /**
    * Scales all three velocity parts so the horizontal speed becomes the given value, using a
    * 16.16 ratio of new speed to current speed. With a speed of 2000 and a limit of 1700 the ratio
    * is 55705, so a velocity part of 1000 becomes 849. state[21] must be nonzero.
    */
   private static void clampSpeed(int speed) {
      int scale = speed * 65536 / state[21];
      state[18] = state[18] * scale >> 16;
      state[19] = state[19] * scale >> 16;
      state[20] = state[20] * scale >> 16;
      state[21] = speed;
   }

   /**
    * One simulation tick. It reads the floor under the ball, applies friction, slope and conveyor
    * forces and the mode-3 shot impulse, then moves the ball by a quarter of its velocity. Moves
    * into walls more than five levels above the ball are undone, the height is settled against the
    * new floor, and obstacle bounces and entity effects run last. Positions use 1024 units per
    * tile and per height level.
    */
   private void updatePhysics() {
      if (cosTable == null) {
         initTables();
      }

      if (state[21] > 1700) {
         clampSpeed(1700);
      }

      short[][] map = tileMap;
      int mapWidth = state[10];
      int mapHeight = state[11];
      int startX = state[15];
      int startY = state[16];
      int startZ = state[17];
      int tileX = startX >> 10;
      int tileY = startY >> 10;
      int tileType = 0;
      int groundZ = 0;
      if (tileX >= 0 && tileY >= 0 && tileX < mapWidth && tileY < mapHeight) {
         short tile = map[tileY][tileX];
         groundZ = (tile & 255) << 10;
         tileType = tile >> 8 & 255;
         switch(tileType) {
         case 2:
         case 16:
            // On slopes the floor rises 4 levels across one tile; a type-2 tile at x fraction 512
            // lies 2048 units above its base.
            groundZ += (startX & 1023) << 2;
            break;
         case 3:
         case 17:
            groundZ += (startY & 1023) << 2;
            break;
         case 4:
         case 18:
            groundZ += 1024 - (startY & 1023) << 2;
            break;
         case 5:
         case 19:
            groundZ += 1024 - (startX & 1023) << 2;
            break;
         default:
            break;
         }
      }

      int heightAbove = startZ - groundZ;
      state[21] = isqrt(state[18] * state[18] + state[19] * state[19]);
      // A horizontal speed under 20 with a vertical speed under 5 in size counts as rest, and all
      // motion is zeroed.
      if (state[21] < 20 && state[20] * state[20] < 25) {
         state[21] = 0;
         state[18] = 0;
         state[19] = 0;
         state[20] = 0;
      }

      // A large vertical speed keeps the ball marked as moving, even when it travels straight up
      // or down.
      if (state[20] > 375 || state[20] < -375) {
         state[21] |= 1;
      }

      int accelX = 0;
      int accelY = 0;
      if (state[21] > 0) {
         int friction;
         // Friction opposes the motion by 4 units per step on most tiles, 10 on type 21 and 1 on
         // type 20. With velocity (1000, 0), the unit direction is (1024, 0) and accelX is -4. The
         // checks below cancel a small velocity exactly instead of letting friction flip its sign.
         if (tileType == 21) {
            friction = 10;
         } else if (tileType == 20) {
            friction = 1;
         } else {
            friction = 4;
         }

         accelX = -((state[18] << 10) / state[21]) * friction >> 10;
         if (accelX > 0 && accelX > -state[18] || accelX < 0 && accelX < -state[18]) {
            accelX = -state[18];
         }

         accelY = -((state[19] << 10) / state[21]) * friction >> 10;
         if (accelY > 0 && accelY > -state[19] || accelY < 0 && accelY < -state[19]) {
            accelY = -state[19];
         }
      }

      // Within 256 units of the floor, slopes of types 2 to 5 pull 8 units per step downhill, and
      // types 16 to 19 hold the velocity at 400 or more in one fixed direction.
      if (heightAbove < 256) {
         switch(tileType) {
         case 2:
            accelX -= 8;
            break;
         case 3:
            accelY -= 8;
            break;
         case 4:
            accelY += 8;
            break;
         case 5:
            accelX += 8;
            break;
         case 16:
            if (state[18] < 400) {
               state[18] = 400;
            }
            break;
         case 17:
            if (state[19] < 400) {
               state[19] = 400;
            }
            break;
         case 18:
            if (state[19] > -400) {
               state[19] = -400;
            }
            break;
         case 19:
            if (state[18] > -400) {
               state[18] = -400;
            }
            break;
         default:
            break;
         }
      }

      // The shot adds power times the cosine over 512 on x, and the sine on y through the
      // quarter-turn offset; power 425 at angle 0 adds 425*1023>>9 = 849 to x. Type-21 tiles also
      // lift the ball 500 units.
      if (state[4] == 3) {
         accelX += state[6] * cosTable[state[7] & 1023] >> 9;
         accelY += state[6] * cosTable[256 - state[7] & 1023] >> 9;
         state[21] |= 1;
         if (tileType == 21) {
            state[17] += 500;
         }
      }

      state[18] += accelX;
      state[19] += accelY;
      state[15] = startX + (state[18] >> 2);
      state[16] = startY + (state[19] >> 2);
      state[17] = startZ + (state[20] >> 2);
      int newTileX = state[15] >> 10;
      int newTileY = state[16] >> 10;
      int newGroundZ = 0;
      int newTileType = 0;
      // Walls higher than the ball reflect the matching velocity component.
      if (newTileX >= 0 && newTileY >= 0 && newTileX < state[10] && newTileY < state[11]) {
         // The x move is tested against the new column in the old row, then the y move against the
         // new cell, so a diagonal move into a corner is handled one axis at a time. A wall blocks
         // when its height is more than five levels above the ball's level; the blocked part is
         // reversed at 3/4 speed and its move undone.
         int wallHeight = map[tileY][newTileX] & 255;
         int ballTop = (state[17] >> 10) + 5;
         if (wallHeight > ballTop) {
            state[18] = -state[18] * 3 >> 2;
            state[15] = startX;
            newTileX = startX >> 10;
            this.collided = true;
            ++this.collisionCount;
         }

         newGroundZ = map[newTileY][newTileX] & 255;
         if (newGroundZ > ballTop) {
            state[19] = -state[19] * 3 >> 2;
            state[16] = startY;
            newTileY = startY >> 10;
            this.collided = true;
            ++this.collisionCount;
         }
      }

      // Slope tiles under the ball after the move keep it marked as moving.
      if (newTileX >= 0 && newTileY >= 0 && newTileX < state[10] && newTileY < state[11]) {
         short tile = map[newTileY][newTileX];
         newGroundZ = (tile & 255) << 10;
         newTileType = tile >> 8 & 255;
         switch(newTileType) {
         case 2:
         case 16:
            newGroundZ += (state[15] & 1023) << 2;
            state[21] |= 1;
            break;
         case 3:
         case 17:
            newGroundZ += (state[16] & 1023) << 2;
            state[21] |= 1;
            break;
         case 4:
         case 18:
            newGroundZ += 1023 - (state[16] & 1023) << 2;
            state[21] |= 1;
            break;
         case 5:
         case 19:
            newGroundZ += 1023 - (state[15] & 1023) << 2;
            state[21] |= 1;
            break;
         default:
            break;
         }
      }

      // depth is the height above the new floor. Above 256 units the ball falls with 500 units of
      // gravity per tick; closer in, the vertical speed drops by half the gap. At or below the
      // floor, the tile type decides.
      int depth = state[17] - newGroundZ;
      if (depth > 256) {
         state[20] -= 500;
         state[21] |= 1;
      } else if (depth > 0) {
         state[20] -= depth >> 1;
      } else {
         switch(newTileType) {
         // Type 0, which is also what lies outside the map, loses the ball through mode 15.
         case 0:
            if (state[4] != 15) {
               this.setMode(15);
               if (!this.rebuilding) {
                  this.painter.emitBurst();
               }
            }

            return;
         case 1:
         case 8:
         case 9:
         case 10:
         case 11:
         case 20:
         case 22:
            // Flat floors turn a downward speed into an upward one of half the size and put the
            // ball on the surface.
            if (state[20] < 0) {
               state[20] = -state[20] >> 1;
            }

            state[17] = newGroundZ;
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 16:
         case 17:
         case 18:
         case 19:
            // Slopes push up by four times how far the ball sank, or by a fixed 12384 once it sank
            // 3096 units or more.
            if (depth > -3096) {
               state[20] -= depth << 2;
            } else {
               state[20] += 12384;
            }

            state[17] = newGroundZ;
            break;
         case 6:
         case 21:
            // Types 6 and 21 stop vertical motion on contact.
            state[20] = 0;
            state[17] = newGroundZ;
            break;
         default:
            break;
         }
      }

      boolean hit = false;
      // Obstacles are tested only while moving and within 8192 units of the floor both before and
      // after the move; entity effects are skipped in preview runs.
      if (state[21] > 0 && heightAbove < 8192 && depth < 8192) {
         hit = this.bounceOffObstacles(startX, startY);
      }

      if (!this.rebuilding) {
         hit = hit || this.interactWithObjects();
      }

      if (hit) {
         this.collided = true;
         ++this.collisionCount;
      }

   }

   /**
    * Puts the ball on the floor at the reset point, at rest apart from a small downward speed of
    * 100. Bit 0 of state[21] is set so a rolling mode does not see the ball as stopped at once.
    */
   private static void resetPosition() {
      state[15] = state[12];
      state[16] = state[13];
      state[17] = getTileHeight(state[15], state[16]);
      state[18] = 0;
      state[19] = 0;
      state[20] = -100;
      state[21] = 1;
   }

   /**
    * Returns the type of the tile under a position. Row 0, column 0, anything outside the map, and
    * any call before the map exists all give 0.
    */
   public static final int getTileType(int x, int y) {
      int tileX = x >> 10;
      int tileY = y >> 10;
      int type = 0;
      if (tileX > 0 && tileX < state[10] && tileY > 0 && tileY < state[11] && tileMap != null) {
         type = tileMap[tileY][tileX] >> 8 & 255;
      }

      return type;
   }

   /**
    * Returns the floor height in position units at a point, with a slope adding up to 4092 across
    * its tile; a type-3 tile of base 2 at y fraction 256 gives 2048 + 1024 = 3072. Row 0, column 0
    * and anything outside the map give 0. At an exact tile corner the four tiles meeting there are
    * compared, each raised 4 levels if it is a slope whose high side touches that corner.
    */
   public static final int getTileHeight(int x, int y) {
      int tileX = x >> 10;
      int tileY = y >> 10;
      int height = 0;
      if (tileX > 0 && tileX < state[10] && tileY > 0 && tileY < state[11]) {
         if ((x & 1023) == 0 && (y & 1023) == 0) {
            // On a tile corner: the highest of the four tiles meeting there.
            short here = tileMap[tileY][tileX];
            int hereType = here >> 8 & 255;
            int hereHeight = here & 255;
            if (hereType == 5 || hereType == 4 || hereType == 19 || hereType == 18) {
               hereHeight += 4;
            }

            short above = tileMap[tileY - 1][tileX];
            int aboveType = above >> 8 & 255;
            int aboveHeight = above & 255;
            if (aboveType == 5 || aboveType == 3 || aboveType == 19 || aboveType == 17) {
               aboveHeight += 4;
            }

            short left = tileMap[tileY][tileX - 1];
            int leftType = left >> 8 & 255;
            int leftHeight = left & 255;
            if (leftType == 4 || leftType == 2 || leftType == 18 || leftType == 16) {
               leftHeight += 4;
            }

            short diagonal = tileMap[tileY - 1][tileX - 1];
            int diagonalType = diagonal >> 8 & 255;
            int diagonalHeight = diagonal & 255;
            if (diagonalType == 2 || diagonalType == 3 || diagonalType == 16 || diagonalType == 17) {
               diagonalHeight += 4;
            }

            if (hereHeight < aboveHeight) {
               hereHeight = aboveHeight;
            }

            if (hereHeight < leftHeight) {
               hereHeight = leftHeight;
            }

            if (hereHeight < diagonalHeight) {
               hereHeight = diagonalHeight;
            }

            height = hereHeight << 10;
         } else {
            short tile = tileMap[tileY][tileX];
            int type = tile >> 8 & 255;
            height = (tile & 255) << 10;
            if (type != 0) {
               int slope = 0;
               switch(type) {
               case 2:
               case 16:
                  slope = x & 1023;
                  break;
               case 3:
               case 17:
                  slope = y & 1023;
                  break;
               case 4:
               case 18:
                  slope = 1023 - (y & 1023);
                  break;
               case 5:
               case 19:
                  slope = 1023 - (x & 1023);
                  break;
               default:
                  break;
               }

               height += slope << 2;
            }
         }
      }

      return height;
   }

   // Open-addressing slot lookup; the whole cache is dropped when probing runs too long.
   private static int findCacheSlot(int key) {
      int probes = -1;
      // The key is mixed by multiplying and folding in its high bits; bits 15 to 26 of a second
      // product pick a slot in 0..4095.
      int mixed = key * -1644122275 + key;
      int hashed = mixed ^ mixed >> 16;
      int slot = hashed * -1644122275 - 1644122275 >> 15 & 4095;

      // Linear probing steps to the next slot until it finds the key or an empty slot. After 2048
      // probes both arrays are replaced, so the next check finds an empty slot and every image is
      // reloaded when next requested.
      while(imageCache[slot] != null && imageKeys[slot] != key) {
         slot = slot + 1 & 4095;
         if (++probes > 2048) {
            imageCache = new Object[4096];
            imageKeys = new int[4096];
            System.out.println("cache overflow");
         }
      }

      // The key is written even into an empty slot, reserving it for the image the caller is about
      // to store.
      imageKeys[slot] = key;
      return slot;
   }

   /**
    * Returns the image for an id and tint, building and caching it on first request; id -1 gives
    * null. The cache key combines both as id + (tint + 1) * 1001.
    */
   public static Image loadImage(int id, int tint) {
      if (id == -1) {
         return null;
      }

      if (imageCache == null) {
         imageCache = new Object[4096];
         imageKeys = new int[4096];
      }

      int slot = findCacheSlot(id + (tint + 1) * 1001);
      if (imageCache[slot] == null) {
         byte[] data = Assets.loadBytes(id);
         // Data whose bytes 1 to 3 differ from the values checked here is treated as raw 8-bit
         // palette indices and wrapped by encodePng; other data goes to createImage as it is.
         if (data[1] != 80 || data[2] != 78 || data[3] != 71) {
            // Raw indexed pixels with the size in the last four bytes.
            int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
            int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
            byte[] baseColors;
            // The palettes are built once, on the first raw image, from the colour data loaded
            // here and the theme tone chosen by state[37] at that moment. Later levels reuse them.
            if (palettes == null && (baseColors = Assets.loadBytes(65557)) != null) {
               palettes = new int[6][baseColors.length / 3];

               for(int level = 1; level < 6; ++level) {
                  // Tint n blends the theme tone toward white by n/6, scales it by 300/256, then
                  // multiplies each stored channel by it, clamped to 0..255. With a tone channel
                  // of 255 and a stored channel of 200, the scale is 255*300>>8 = 298 and the
                  // result is 200*298>>8 = 232.
                  int fade = 255 * level / 6;

                  for(int pos = 0; pos < baseColors.length; pos += 3) {
                     int tone;
                     switch(state[37]) {
                     case 0:
                        tone = 1148298;
                        break;
                     case 1:
                        tone = 13586793;
                        break;
                     case 2:
                        tone = 2398817;
                        break;
                     default:
                        tone = 11017465;
                        break;
                     }

                     int toneR = tone >> 16 & 255;
                     int red = toneR + ((255 - toneR) * fade >> 8);
                     int toneG = tone >> 8 & 255;
                     int green = toneG + ((255 - toneG) * fade >> 8);
                     int toneB = tone & 255;
                     int blue = toneB + ((255 - toneB) * fade >> 8);
                     int scaleR = red * 300 >> 8;
                     int scaleG = green * 300 >> 8;
                     int scaleB = blue * 300 >> 8;
                     int first = baseColors[pos] & 255;
                     int second = baseColors[pos + 1] & 255;
                     int third = baseColors[pos + 2] & 255;
                     int outHigh = third * scaleR >> 8;
                     int outMid = second * scaleG >> 8;
                     int outLow = first * scaleB >> 8;
                     if (outHigh > 255) {
                        outHigh = 255;
                     }

                     if (outMid > 255) {
                        outMid = 255;
                     }

                     if (outLow > 255) {
                        outLow = 255;
                     }

                     if (outHigh < 0) {
                        outHigh = 0;
                     }

                     if (outMid < 0) {
                        outMid = 0;
                     }

                     if (outLow < 0) {
                        outLow = 0;
                     }

                     // Stored bytes are placed in reverse order, with the third byte in the top
                     // position that encodePng writes first.
                     palettes[level][pos / 3] = outLow << 8 | outMid << 16 | outHigh << 24;
                  }
               }

               for(int pos = 0; pos < baseColors.length; pos += 3) {
                  int first = baseColors[pos] & 255;
                  int second = baseColors[pos + 1] & 255;
                  int third = baseColors[pos + 2] & 255;
                  palettes[0][pos / 3] = first << 8 | second << 16 | third << 24;
               }
            }

            // Tints outside 0..5 are clamped to the nearest palette.
            if (tint >= palettes.length) {
               tint = palettes.length - 1;
            }

            if (tint < 0) {
               tint = 0;
            }

            data = encodePng(palettes[tint], data, width, height);
         }

         imageCache[slot] = Image.createImage(data, 0, data.length);
      }

      return (Image)imageCache[slot];
   }

   // Builds the square-root seed table and a 1024-step trigonometric table scaled to 1023.
   static void initTables() {
      sqrtTable = new short[256];

      for(int i = 0; i < 256; ++i) {
         int target = i << 8;
         int root = 0;

         // A bitwise search from the top bit keeps each bit that leaves the root squared at or
         // below the target; for i = 100 the target is 25600 and the root is 160.
         for(int bit = 256; bit != 0; bit >>= 1) {
            root ^= bit;
            if (root * root > target) {
               root ^= bit;
            }
         }

         sqrtTable[i] = (short)root;
      }

      cosTable = new short[1024];
      int sin = 0;
      int cos = 32768;

      // A rotation recurrence: each step turns by about 201/32768 radians, close to a 1024th of a
      // full turn, so the sine grows from 0 toward 32768 over 256 steps. Dividing by 32 scales it
      // to at most 1023.
      for(int step = 1; step <= 256; ++step) {
         sin += 201 * cos >> 15;
         cos -= 201 * sin >> 15;
         short value = (short)(sin >> 5);
         if (value > 1023) {
            value = 1023;
         }

         // Each quarter-wave value fills the other quadrants by symmetry, with the sign flipped
         // where the cosine is negative.
         cosTable[256 - step] = value;
         cosTable[767 + step] = value;
         cosTable[255 + step] = (short)(-value);
         if (value > 1023) {
            value = 1023;
         }

         cosTable[256 - step] = value;
         cosTable[767 + step] = value;
         cosTable[255 + step] = (short)(-value);
         cosTable[768 - step] = (short)(-value);
      }

      // The four quarter points are set to exact values.
      cosTable[0] = 1023;
      cosTable[256] = 0;
      cosTable[512] = -1023;
      cosTable[768] = 0;
   }

   // Integer square root: table seed refined by Newton steps.
   private static int isqrt(int value) {
      // Negative input returns 1.
      if (value < 0) {
         return 1;
      }

      if (sqrtTable == null) {
         initTables();
      }

      short[] table = sqrtTable;
      // For large values, the top 8 significant bits index the table, and the seed is scaled up by
      // half the shift. One or two Newton steps follow, then a correction of one downward.
      if (value >= 65536) {
         if (value >= 16777216) {
            int seed;
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  seed = table[value >> 24] << 8;
               } else {
                  seed = table[value >> 22] << 7;
               }
            } else if (value >= 67108864) {
               seed = table[value >> 20] << 6;
            } else {
               seed = table[value >> 18] << 5;
            }

            int first = seed + 1 + value / seed >> 1;
            int root = first + 1 + value / first >> 1;
            if (root * root > value) {
               --root;
            }

            return root;
         }

         int seed;
         if (value >= 1048576) {
            if (value >= 4194304) {
               seed = table[value >> 16] << 4;
            } else {
               seed = table[value >> 14] << 3;
            }
         } else if (value >= 262144) {
            seed = table[value >> 12] << 2;
         } else {
            seed = table[value >> 10] << 1;
         }

         int root = seed + 1 + value / seed >> 1;
         if (root * root > value) {
            --root;
         }

         return root;
      }

      // Values from 256 to 65535 use the table directly plus one correction. For 20000 the seed is
      // table[78] + 1 = 142; since 142 squared exceeds 20000, the result is 141.
      if (value >= 256) {
         int root;
         if (value >= 4096) {
            if (value >= 16384) {
               root = table[value >> 8] + 1;
            } else {
               root = (table[value >> 6] >> 1) + 1;
            }
         } else if (value >= 1024) {
            root = (table[value >> 4] >> 2) + 1;
         } else {
            root = (table[value >> 2] >> 3) + 1;
         }

         if (root * root > value) {
            --root;
         }

         return root;
      }

      // Below 256 the table entry is 16 times the root, so 100 gives 160 >> 4 = 10.
      return table[value] >> 4;
   }

   /**
    * Returns the angle of a direction in 1024ths of a turn. The cosine ratio dx/length is found by
    * binary search over the half turn 0..511, where cosTable falls from 1023 to -1023, and a
    * negative dy mirrors the result. Along +y the ratio is 0 and the angle is 256; along -y it is
    * 768.
    */
   private static final int angleOf(int dx, int dy) {
      int ratio = (dx << 10) / (isqrt(dx * dx + dy * dy) | 1);
      int angle = 0;

      for(int bit = 256; bit != 0; bit >>= 1) {
         angle ^= bit;
         if (cosTable[angle] < ratio) {
            angle ^= bit;
         }
      }

      if (dy < 0) {
         angle = -angle;
      }

      return angle & 1023;
   }

   /**
    * Builds tileMap from the wall rectangles and lightMap from lighting entities, and sets
    * state[26] and state[27] from the screen size, no smaller than the viewport. Each wall fills
    * cells from its low to high column and row, excluding the high ones, with its base height plus
    * a rise. Later walls overwrite earlier ones, and row and column 0 are never written.
    */
   private static boolean buildMaps() {
      state[26] = screenWidth * 38 >> 1;
      state[27] = screenHeight * 56 >> 1;
      int mapWidth = state[10];
      int mapHeight = state[11];
      tileMap = new short[mapHeight][mapWidth];
      if (state[27] < state[3]) {
         state[27] = state[3];
      }

      if (state[26] < state[2]) {
         state[26] = state[2];
      }

      int count = wallData.length;

      for(int i = 0; i < count; ++i) {
         byte[] wall = wallData[i];
         byte left = wall[1];
         byte top = wall[2];
         byte right = wall[3];
         byte bottom = wall[4];
         byte base = wall[5];
         byte type = wall[0];
         // Corners may come in either order; they are swapped so the loops run upward.
         if (left > right) {
            byte swap = left;
            left = right;
            right = swap;
         }

         if (top > bottom) {
            byte swap = top;
            top = bottom;
            bottom = swap;
         }

         for(int row = top; row < bottom; ++row) {
            for(int column = left; column < right; ++column) {
               int rise = 0;
               if (column > 0 && column < state[10] && row > 0 && row < state[11]) {
                  byte cellType = type;
                  switch(type) {
                  // Slope walls rise 4 levels per cell away from their low edge; a type-2 wall
                  // from column 3 to 6 with base 2 gives heights 2, 6 and 10.
                  case 2:
                  case 16:
                     rise = column - left << 2;
                     break;
                  case 3:
                  case 17:
                     rise = row - top << 2;
                     break;
                  case 4:
                  case 18:
                     rise = bottom - row - 1 << 2;
                     break;
                  case 5:
                  case 19:
                     rise = right - column - 1 << 2;
                     break;
                  case 8: {
                     // Triangular pieces: cells on one side of the diagonal become floor, the other side is skipped.
                     int dx = column - left;
                     int dy = row - top;
                     if (dx - dy < 0) {
                        cellType = 1;
                        break;
                     }

                     if (dx - dy == 0) {
                        break;
                     }

                     continue;
                  }
                  case 9: {
                     int dx = column - left;
                     int dy = row - top;
                     if (dx - dy > 0) {
                        cellType = 1;
                        break;
                     }

                     if (dx - dy == 0) {
                        break;
                     }

                     continue;
                  }
                  case 10: {
                     int dx = column - left;
                     int dy = row - top;
                     int diagonal = right - left - 1;
                     if (dx + dy > diagonal) {
                        cellType = 1;
                        break;
                     }

                     if (dx + dy == diagonal) {
                        break;
                     }

                     continue;
                  }
                  case 11: {
                     int dx = column - left;
                     int dy = row - top;
                     int diagonal = right - left - 1;
                     if (dx + dy < diagonal) {
                        cellType = 1;
                        break;
                     }

                     if (dx + dy == diagonal) {
                        break;
                     }

                     continue;
                  }
                  default:
                     break;
                  }

                  // The height keeps only 8 bits, and the cell type goes in the high byte.
                  tileMap[row][column] = (short)(rise + base & 255 | cellType << 8);
               }
            }
         }
      }

      lightMap = new short[mapHeight][mapWidth];

      for(int i = 0; i < entities.length; ++i) {
         int sign = 1;
         int radius;
         switch(entities[i][0]) {
         case 4:
            radius = 5;
            break;
         case 5:
            radius = 8;
            break;
         case 41:
            radius = 5;
            sign = -1;
            break;
         default:
            continue;
         }

         // Every cell inside the radius gains its falloff plus 1, clamped to 0..127. For radius 8,
         // the centre gains 98 + 1 and cells with dx²+dy² above 98 are untouched. Type 41
         // subtracts instead of adding.
         for(int dy = -radius; dy <= radius; ++dy) {
            for(int dx = -radius; dx <= radius; ++dx) {
               int cellX = dx + (entities[i][1] >> 1);
               int cellY = dy + (entities[i][2] >> 1);
               int falloff;
               // Cells inside a radius of about (radius-1)*1.41 are affected. For radius 5 the
               // centre gets 32 (type 41: -32), and its size falls by dx²+dy².
               if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight && (falloff = ((radius - 1) * (radius - 1) * 2 - dx * dx - dy * dy) * sign) * sign >= 0) {
                  int light = falloff + (lightMap[cellY][cellX] + 1);
                  if (light > 127) {
                     light = 127;
                  }

                  if (light < 0) {
                     light = 0;
                  }

                  lightMap[cellY][cellX] = (short)light;
               }
            }
         }
      }

      return true;
   }

   /**
    * Points for the entity at index. Type 1 scores by shots taken in game types other than 1, 2
    * and 3: 1000 for one shot, 100 less for each further shot, nothing after nine. In game type 3
    * it scores the shot count. Types 6 and 110 give 20, types 46 and 114 give 5, and all others 0.
    */
   public static int scoreFor(int index) {
      byte type = entities[index][0];
      int score = 0;
      switch(type) {
      case 1:
         if (state[41] != 1 && state[41] != 2 && state[41] != 3 && state[23] > 0 && state[23] <= distanceSteps.length) {
            score = distanceSteps[state[23] - 1];
         }

         if (state[41] == 3) {
            score = state[23];
         }
         break;
      case 6:
      case 110:
         score = 20;
         break;
      case 42:
         score = 0;
         break;
      case 46:
      case 114:
         score = 5;
         break;
      case 48:
         score = 0;
      }

      return score;
   }

   // Wraps raw 8-bit indexed pixels in a minimal PNG (IHDR, PLTE, tRNS, stored IDAT, IEND).
   private static byte[] encodePng(int[] palette, byte[] pixels, int width, int height) {
      // The size adds the fixed chunk bytes, three bytes per palette entry and one filter byte per
      // row to the pixel count; the last write lands on the final byte.
      byte[] out = new byte[41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
      int pos = 0;
      out[pos++] = -119;
      out[pos++] = 80;
      out[pos++] = 78;
      out[pos++] = 71;
      out[pos++] = 13;
      out[pos++] = 10;
      out[pos++] = 26;
      out[pos++] = 10;
      // New arrays start zeroed, so skipped bytes are the zero high bytes of big-endian lengths
      // and sizes. Width and height must fit in 16 bits.
      pos += 3;
      out[pos++] = 13;
      out[pos++] = 73;
      out[pos++] = 72;
      out[pos++] = 68;
      out[pos++] = 82;
      pos += 2;
      out[pos++] = (byte)(width >> 8);
      out[pos++] = (byte)width;
      pos += 2;
      out[pos++] = (byte)(height >> 8);
      out[pos++] = (byte)height;
      // The header's depth and colour-type bytes declare 8-bit palette indices, matching the raw
      // data.
      out[pos++] = 8;
      out[pos++] = 3;
      pos += 3;
      // A chunk CRC covers the type and data but not the length; for the header, that is 4 type
      // bytes plus 13 data bytes from offset 12.
      int headerCrc = crc32(out, 12, 17);
      out[pos++] = (byte)(headerCrc >> 24);
      out[pos++] = (byte)(headerCrc >> 16);
      out[pos++] = (byte)(headerCrc >> 8);
      out[pos++] = (byte)headerCrc;
      int paletteSize = palette.length * 3;
      pos += 2;
      out[pos++] = (byte)(paletteSize >> 8);
      out[pos++] = (byte)paletteSize;
      out[pos++] = 80;
      out[pos++] = 76;
      out[pos++] = 84;
      out[pos++] = 69;

      for(int i = 0; i < palette.length; ++i) {
         out[pos++] = (byte)(palette[i] >> 24);
         out[pos++] = (byte)(palette[i] >> 16);
         out[pos++] = (byte)(palette[i] >> 8);
      }

      // The palette CRC starts at the chunk type, 4 bytes before the colour data.
      int paletteCrc = crc32(out, pos - paletteSize - 4, paletteSize + 4);
      out[pos++] = (byte)(paletteCrc >>> 24);
      out[pos++] = (byte)(paletteCrc >>> 16);
      out[pos++] = (byte)(paletteCrc >>> 8);
      out[pos++] = (byte)paletteCrc;
      pos += 3;
      // The transparency chunk holds a single alpha of 0, so palette index 0 is fully transparent
      // and all other indices stay opaque.
      out[pos++] = 1;
      out[pos++] = 116;
      out[pos++] = 82;
      out[pos++] = 78;
      out[pos++] = 83;
      out[pos++] = 0;
      int alphaCrc = crc32(out, pos - 5, 5);
      out[pos++] = (byte)(alphaCrc >>> 24);
      out[pos++] = (byte)(alphaCrc >>> 16);
      out[pos++] = (byte)(alphaCrc >>> 8);
      out[pos++] = (byte)alphaCrc;
      // The image data is a zlib stream holding one stored deflate block: two header bytes, a
      // final-block byte, the 16-bit length in little-endian order and its ones' complement, then
      // the rows, each led by a 0 filter byte. The chunk length adds 7 header bytes and 4 checksum
      // bytes. A stored block holds at most 65535 bytes, so width * height + height must stay
      // within that.
      int dataSize = width * height + height;
      int chunkSize = dataSize + 7 + 4;
      ++pos;
      out[pos++] = (byte)(chunkSize >> 16);
      out[pos++] = (byte)(chunkSize >> 8);
      out[pos++] = (byte)chunkSize;
      out[pos++] = 73;
      out[pos++] = 68;
      out[pos++] = 65;
      out[pos++] = 84;
      out[pos++] = 120;
      out[pos++] = 1;
      out[pos++] = 1;
      out[pos++] = (byte)dataSize;
      out[pos++] = (byte)(dataSize >> 8);
      int inverted = dataSize ^ 65535;
      out[pos++] = (byte)inverted;
      out[pos++] = (byte)(inverted >> 8);
      int src = 0;

      for(int row = 0; row < height; ++row) {
         out[pos++] = 0;

         for(int column = 0; column < width; ++column) {
            out[pos++] = pixels[src++];
         }
      }

      // Adler-32 covers only the row bytes; the chunk CRC then covers the type and everything
      // after it.
      int adler = adler32(out, pos - dataSize, dataSize);
      out[pos++] = (byte)(adler >>> 24);
      out[pos++] = (byte)(adler >>> 16);
      out[pos++] = (byte)(adler >>> 8);
      out[pos++] = (byte)adler;
      int dataCrc = crc32(out, pos - chunkSize - 4, chunkSize + 4);
      out[pos++] = (byte)(dataCrc >>> 24);
      out[pos++] = (byte)(dataCrc >>> 16);
      out[pos++] = (byte)(dataCrc >>> 8);
      out[pos++] = (byte)dataCrc;
      // The final chunk has no data, so its length stays zero and its type and CRC are written as
      // constant bytes.
      pos += 4;
      out[pos++] = 73;
      out[pos++] = 69;
      out[pos++] = 78;
      out[pos++] = 68;
      out[pos++] = -82;
      out[pos++] = 66;
      out[pos++] = 96;
      out[pos] = -126;
      return out;
   }

   /**
    * Adler-32 as zlib defines it: sum A starts at 1 and sum B adds each new A, both modulo 65521,
    * with B in the high half.
    */
   private static int adler32(byte[] data, int offset, int length) {
      int sumA = 1;
      int sumB = 0;
      int end = length + offset;

      for(int i = offset; i < end; ++i) {
         sumA = (sumA + (data[i] & 255)) % 65521;
         sumB = (sumB + sumA) % 65521;
      }

      return (sumB << 16) + sumA;
   }

   /**
    * CRC-32 as PNG requires: a 256-entry table built once from the reflected polynomial, with the
    * register started at all ones and inverted at the end.
    */
   private static int crc32(byte[] data, int offset, int length) {
      if (crcTable == null) {
         crcTable = new int[256];

         for(int i = 0; i < 256; ++i) {
            int value = i;

            for(int bit = 0; bit < 8; ++bit) {
               if ((value & 1) != 0) {
                  value = -306674912 ^ value >>> 1;
               } else {
                  value >>>= 1;
               }

               crcTable[i] = value;
            }
         }
      }

      int crc = -1;
      int end = length + offset;

      for(int i = offset; i < end; ++i) {
         // The data byte is sign-extended here, but the mask keeps only its low 8 bits.
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }
}
