/*
 * Builds and drives a 3D game scene for a phone profile: loadStep is called with steps 0 to 3 in
 * order to load the character, sector and minimap data, the backdrop and the track objects, after
 * which each tick calls updateFrame and then paint. updateFrame turns the integer game state into
 * world positions, updates the camera pose through updateCamera and advances the character
 * animation and trail. paint draws the horizon, meshes, track objects, trail, marker, aim cursors,
 * sparks and score labels. Game-state units become world units by multiplying by 0.1171875, and
 * level grid cells are 120 world units wide. Static fields such as mapX, mapY and the hit indexes
 * carry values from loadObjects into findSectorHits and updateSector.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class GameScene {
    /**
     * Particle trail fed by the emit methods; updateFrame steps it at a fixed 50-unit time step
     * and paint draws it.
     */
    private Trail trail = new Trail();
	private Image horizonImage;
	private Cursor cursor;
	private Cursor aim;
	private float posX, posY, posZ;
	private SceneNode compass;

    /**
     * Chase-camera distance behind the character. zoomIn and zoomOut keep it between 400 and 1500
     * while cameraState is -2.
     */
    private float cameraDistance;

    /**
     * Zoom factor for the orbit and overhead cameras. The zoom methods keep it between 0.4 and
     * 1.0, and camera resets set it back to 0.6.
     */
    private float blend;
	/**
	 * Camera fields: target* is passed to setCameraPose as the first triple and eye minus target
	 * as the second, so target* holds where the camera sits and eye* the point it faces.
	 */
	private float targetX, targetY, targetZ;
	private float eyeX, eyeY, eyeZ;
	/**
	 * Sector rows: [0] and [5] are the focus x and y, [1] to [4] the box x1, y1, x2, y2 in grid
	 * cells, and [6] an unsigned height byte. Row 0 is the start sector; only rows from 1 up are
	 * searched by position.
	 */
	private byte[][] sectors;

    /**
     * Distance in world units from the centre of the start sector's box to its focus point,
     * computed in loadStep step 1.
     */
    private float orbitRadius;

    /**
     * World height of the start sector, used as the vertical offset of the orbit and intro
     * cameras.
     */
    private float terrainHeight;
	private int currentSector;
	private int viewMode, lastViewMode;
	/**
	 * Camera state read by updateCamera: -4 is the intro, -2 follows viewMode, -3 holds the pose,
	 * 0 orbits the start sector, -5 looks from overhead. Any other value is used directly as a
	 * sector row index.
	 */
	public int cameraState;
	private int modeStartTime;
	private Radar minimap;
	private SceneNode mapNode, trackNode;
	/**
	 * Indexed in parallel with GameWorld.getEntities(); a null entry marks an entity that has no
	 * object.
	 */
	private TrackObject[] objects;
	private SceneNode characterNode;
	private int characterType;
	private int controlMode;
	/**
	 * Animation position; updateAnimation adds an offset to it and passes the result to
	 * characterNode.setFrame.
	 */
	private int animFrame;
	/**
	 * Scratch homogeneous point (x, y, z, w) for characterNode.transformPoint, reused to avoid
	 * allocating each frame.
	 */
	private float[] tmpPoint;
	private Image offscreen;
	/**
	 * Selects the branch in paint: 0 draws everything straight to the target, 1 renders the
	 * backdrop into offscreen first, and 2 reuses offscreen as it is.
	 */
	private int renderMode;
	private int bannerHeight;
	private int topMargin;
	private int[] palette;
	private int fillColor;
	private int skyColor;
	private GameWorld gameData;
	private boolean firstFrame;
	
	/**
	 * Clock value when saveAnchor ran. drawMarker animates only while the clock is less than 500
	 * past it.
	 */
	private int startTick = 0;
	private float anchorX = 0.0F;
	private float anchorY = 0.0F;
	private float anchorZ = 0.0F;
	private SceneNode marker;
	
	/**
	 * Four map textures loaded once by loadTextures and chosen by phase in selectMapTexture.
	 */
	private Texture2D tex[];
	/**
	 * Triangle (three x, y pairs) built by findSectorHits; updateSector tests the character
	 * against it to choose between the two sectors that contain the start point.
	 */
	private float[] barrier;

	/**
	 * The first and last sector rows whose box strictly contains the start point (mapX, mapY).
	 * Both are 0 when no box contains it.
	 */
	private static int hitIndexA, hitIndexB;
	/**
	 * World position of the entity of kind 1, set during loadObjects and read by findSectorHits.
	 */
	private static float mapX, mapY;
	public float[] projected = new float[4];
	public int timeAccum = 0;
	private float[] screenPoint = new float[4];
	/**
	 * Stage variant 0 to 3. It selects colours, the horizon image and the map texture, and phase 3
	 * also pulses the minimap tint.
	 */
	private int phase;
	
	private static TriangleStripArray stripArray;
	private static VertexBuffer sparkBuffer;
	private static Appearance sparkAppearance;
	public static Transform sparkTransform;
	private static final int[] sparkColors = {
	    15536982, 16732585, 4102935, 4080253, 16752935};
    /**
     * One row per spark: [0] fall speed, or -1 while the spark waits; [1] start time in
     * milliseconds; [2] and [3] x and y offsets from the character.
     */
    private static int[][] sparkState;
	/**
	 * Per-spark angular rate for the sway circle, in radians per 35 ms step.
	 */
	private static float[] sparkPhase;
    /**
     * routeIndices[i] is the source obstacle row of routeNodes[i]; both are filled by
     * extractRoutes and read by updateRoute.
     */
    public int[] routeIndices;
    public SceneNode[] routeNodes;
	
	public GameScene(GameWorld gameData) {
        this.phase = 0;
        this.cameraDistance = 1000.0F;
        // cameraState -2 starts in follow mode, and characterType -1 matches no character, so the
        // first step 0 of loadStep always loads a model.
        this.cameraState = -2;
        this.characterType = -1;
        this.tmpPoint = new float[4];
        this.startTick = 0;
        this.anchorX = 0.0F;
        this.anchorY = 0.0F;
        this.anchorZ = 0.0F;
        this.tex = null;
        this.routeIndices = null;
        this.routeNodes = null;
        firstFrame = true;
        this.gameData = gameData;
        MathUtil.init();
        TrackObject.initFadeTable();
		// Height of the banner image. drawHorizon clips the sky and horizon to start below it.
		bannerHeight = GameWorld.loadImage(65546, 0).getHeight();
		topMargin = 0;
		ModelLoader.setViewport(0, topMargin, GameWorld.state[2],
				GameWorld.state[3]);
		final int[] terrainIds = {90, 101, 102, 103, 104, 105, 106, 107, 108,
				109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121,
				122, 123, 124, 125, 126, 401, 402, 403, 404, 405, 406, 407, 408,
				409, 410, 411, 412, 413, 414, 415, 416, 417};
		// Registers resource ids under group numbers that the later ModelLoader.load calls pass: 4
		// for terrain pieces, 5 for scenery, 7 for textures.
		ModelLoader.registerGroup(terrainIds, 4);
		final int[] sceneryIds = {301, 302, 303, 304, 305, 306, 307, 308, 309,
				310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 322,
				323, 324, 325, 326, 327, 328, 329, 330};
		ModelLoader.registerGroup(sceneryIds, 5);
		final int[] textureIds = {800, 801, 802, 803, 804};
		ModelLoader.registerGroup(textureIds, 7);
		palette = new int[256];
		minimap = new Radar();
		initSparks();
	}
	
	/**
	 * Uses the object's world position; entities filtered out in loadObjects are null and emit
	 * nothing.
	 */
	public final void emitTrailAt(int index) {
		final TrackObject obj = objects[index];
		if (obj != null) {
			trail.add(obj.posX, obj.posY, obj.posZ);
		}
	}
	
	public final void emitBurstAt(int index) {
		final TrackObject obj = objects[index];
		if (obj != null) {
			trail.burst(obj.posX, obj.posY, obj.posZ);
		}
	}
	
	public final void emitBurst() {
		trail.burst(posX, posY, posZ);
	}
	
	/**
	 * Records the current position and clock so drawMarker can play its growing marker there for
	 * the next 500 clock units.
	 */
	public final void saveAnchor() {
		anchorX = posX;
		anchorY = posY;
		anchorZ = posZ;
		startTick = GameWorld.clock;
	}
	
	/**
	 * The scale grows linearly from 0.52 at dt 0 to nearly 1.82 at dt 500; for example dt 250
	 * gives 1.3 * 0.9 = 1.17. The marker sits 20 units above the anchor.
	 */
	private void drawMarker() {
		final int dt = GameWorld.clock - startTick;
		if (dt > 0 && dt < 500) {
			final float scale = 1.3F * (0.4F + dt / 500.0F);
			marker.beginTransform();
			marker.translate(anchorX, anchorY, anchorZ + 20.0F);
			marker.scale(scale, scale, 1.0F);
			marker.endTransform();
		}
	}
	
	/**
	 * Drops the minimap data, objects and sectors so the GC can reclaim them; loadStep must run
	 * again before the scene is drawn.
	 */
	public final void release() {
		minimap.clear();
		objects = null;
		sectors = null;
		System.gc();
	}

	/**
	 * Releases the three character models not used by the given character; character 2 uses id 73
	 * and character 3 uses 72, which is why the checks are out of numeric order.
	 */
	private static void releaseUnusedCharacters(final int character) {
		if (character != 0) {
			ModelLoader.release(70);
		}
		if (character != 1) {
			ModelLoader.release(71);
		}
		if (character != 3) {
			ModelLoader.release(72);
		}
		if (character != 2) {
			ModelLoader.release(73);
		}
	}
	
	/**
	 * Converts world coordinates back to game units (8.533334 is about 1 / 0.1171875) before
	 * looking up the tile type.
	 */
	public static final int tileIndex(float x, float y) {
		return GameWorld.getTileType((int) (8.533334F * x),
				(int) (8.533334F * y));
	}
	
	private static void applyTexture(final SceneNode node, final Texture2D tex) {
		final Appearance app = node.mesh.getAppearance(0);
		if (app != null) {
			app.setTexture(0, tex);
		}
	}
	
	/**
	 * Loads the resource in texture group 7 and returns the texture of its first appearance, or
	 * null when the model or the appearance is missing.
	 */
	private static Texture2D fetchTexture(final int resId) {
		final SceneNode node = ModelLoader.load(resId, 7, false);
		if (node == null) {
			return null;
		}
		final Appearance app = node.mesh.getAppearance(0);
		Texture2D result = null;
		if (app != null) {
			result = app.getTexture(0);
		}
		return result;
	}
	/**
	 * Runs only once, while tex is null. Indexes 1 and 2 hold resources 803 and 802, so phase 1
	 * gets 803 and phase 2 gets 802.
	 */
	private final void loadTextures() {
		if (tex == null) {
			tex = new Texture2D[4];
			tex[0] = fetchTexture(801);
			tex[1] = fetchTexture(803);
			tex[2] = fetchTexture(802);
			tex[3] = fetchTexture(804);
		}
	}
	
	
	/**
	 * A phase outside 0 to 3 falls back to texture 3. A null texture leaves the map mesh with
	 * whatever texture it loaded with.
	 */
	private final void selectMapTexture(final int phase) {
		int texIndex = phase;
		if (texIndex >= 4 || texIndex < 0) {
			texIndex = 3;
		}
		mapNode = ModelLoader.load(800, 7, false);
		final Texture2D tex = this.tex[texIndex];
		if (tex != null) {
			applyTexture(mapNode, tex);
		}
	}
	
	/**
	 * Loads the cursors and compass, picks the sky colour, ground colour and horizon image for the
	 * phase, and prepares the map and track meshes as a backdrop.
	 */
	private final void setupScene(int phase) {
		cursor = ModelLoader.loadCursor(900, 6, 60);
		aim = ModelLoader.loadCursor(901, 6, 60);
		compass = ModelLoader.load(90, 4, true);
		compass.reset();
		compass.setVisible(false);
		TrackObject.initSprites();
		trail.reset();
		loadTextures();
		int submesh = 0;
		selectMapTexture(phase);
		
		final int gradientFrom;
		final int gradientTo;
		switch (phase) {
		case 0:
			skyColor = 12421359;
			fillColor = 4375763;
			gradientFrom = 6697779;
			gradientTo = 16777215;
			horizonImage = Assets.loadImage(65715);
			break;

		case 1:
			skyColor = 13681379;
			fillColor = 13873296;
			gradientFrom = 6697779;
			gradientTo = 16777215;
			horizonImage = Assets.loadImage(65717);
			break;

		case 2:
			skyColor = 304364;
			fillColor = 5760166;
			gradientFrom = 6697779;
			gradientTo = 16777215;
			horizonImage = Assets.loadImage(65716);
			break;

		default:
			skyColor = 15188940;
			fillColor = 16711679;
			gradientFrom = 6697779;
			gradientTo = 16777215;
			horizonImage = Assets.loadImage(65718);
			break;
		}

		// Fills the 256-entry palette with a gradient between the two colours chosen above.
		for (int idx = 0; idx < 256; ++idx) {
			palette[idx] = GameWorld.blendColor(gradientFrom, gradientTo, 256, idx);
		}

		if (mapNode != null) {
			mapNode.reset();
			mapNode.setVisible(true);
		}

		if (trackNode != null) {
			trackNode.reset();
			trackNode.setVisible(true);
		}

		// Turns off depth testing and depth writing on every submesh of the map and track, so
		// later geometry is drawn over them rather than hidden by them.
		Mesh mesh;
		if (mapNode != null) {
			mesh = mapNode.mesh;
			for (submesh = 0; submesh < mesh.getSubmeshCount(); ++submesh) {

				mesh.getAppearance(submesh).getCompositingMode()
						.setDepthTestEnable(false);
				mesh.getAppearance(submesh).getCompositingMode()
						.setDepthWriteEnable(false);
			}
		}

		if (trackNode != null) {
			mesh = trackNode.mesh;
			for (submesh = 0; submesh < mesh.getSubmeshCount(); ++submesh) {

				mesh.getAppearance(submesh).getCompositingMode()
						.setDepthTestEnable(false);
				mesh.getAppearance(submesh).getCompositingMode()
						.setDepthWriteEnable(false);
			}
		}

		// Places the map at (3600, 3600); paint calls mapNode.endTransform each frame.
		if (mapNode != null) {
			mapNode.beginTransform();
			mapNode.translate(3600.0F, 3600.0F, 0.0F);
		}
	}
		
	
	/**
	 * Builds one TrackObject per entity row. Row [0] is the kind, [1] and [2] are half-cell grid
	 * coordinates, [3] is a height byte and [4] is scaled by 1/256.
	 */
	private void loadObjects(int phase) {
		byte[][] entries = GameWorld.getEntities();
		objects = new TrackObject[entries.length];

		for (int idx = 0; idx < entries.length; ++idx) {
			// Kind 9 is kept only when state[41] is 2; otherwise its slot stays null.
			if (GameWorld.state[41] != 2 && entries[idx][0] == 9) {
				objects[idx] = null;
			} else {
				switch (entries[idx][0]) {
				case 1:
					// Kind 1 records its position as the start point and then falls through to
					// build an object like the other listed kinds.
					mapX = entries[idx][1] * 120.0F / 2.0F + 60.0F;
					mapY = entries[idx][2] * 120.0F / 2.0F + 60.0F;
				case 2:
				case 3:
				case 6:
				case 9:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
				case 74:
				case 75:
				case 76:
				case 77:
				case 78:
				case 79:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 86:
				case 87:
				case 88:
				case 89:
				case 90:
				case 91:
				case 92:
				case 93:
				case 94:
				case 95:
					// Half-cell coordinate c maps to the centre c * 60 + 60; for example c = 4
					// gives 300. Kind 45 is moved another 60 along both axes.
					float x = entries[idx][1] * 120.0F / 2.0F + 60.0F;
					float y = entries[idx][2] * 120.0F / 2.0F + 60.0F;
					if (entries[idx][0] == 45) {
						x = x + 60.0F;
						y = y + 60.0F;
					}
					// Height is the terrain at the cell corner (x - 60, y - 60) plus 120 for each
					// unit of the height byte shifted right by 3.
					float z = heightAt(x - 60.0F, y - 60.0F)
							+ (entries[idx][3] >> 3) * 120.0F;
					objects[idx] = new TrackObject(idx, entries[idx][0], x, y,
							z, entries[idx][4] * 0.00390625F, phase);
					break;
				default:
					objects[idx] = null;
				}

			}
		}
	}	

	
	/**
	 * Loading runs in the steps selected by step, and they rely on order: 0 loads the character, 1
	 * sectors and minimap, 2 the scene, 3 objects and camera. Step 3 reads sectors from step 1 and
	 * the mapX set inside loadObjects.
	 */
	public final void loadStep(byte[][] obstacles, byte[][] walls, byte[][] sectorData, int phase, int characterType, int step) {
	    switch (step) {
	        case 0:
	            this.phase = phase;
	            ModelLoader.reset();
	            releaseUnusedCharacters(characterType);
	            // The character model is reloaded only when the character changes; the old node is
	            // dropped and the GC run first to free memory before the load.
	            if (this.characterType != characterType) {
	                characterNode = null;
	                System.gc();

	                this.characterType = characterType;
	                switch (this.characterType) {
	                    case 0:
	                        characterNode = ModelLoader.load(70, 0, true);
	                        break;
	                    case 1:
	                        characterNode = ModelLoader.load(71, 1, true);
	                        break;
	                    case 2:
	                        characterNode = ModelLoader.load(73, 2, true);
	                        break;
	                    default:
	                        characterNode = ModelLoader.load(72, 3, true);
	                }

	                characterNode.reset();
	                characterNode.setVisible(false);
	            }
	            return;
	        case 1:
	            this.sectors = sectorData;
	            currentSector = 1;
	            // orbitRadius: dX is twice the box centre minus the focus. For example, a box from
	            // 0 to 10 with focus x 2 and no y offset gives dX 6 and a radius of 0.5 * 6 * 120
	            // = 360.
	            byte[] startSector = this.sectors[0];
	            int dX = startSector[1] + startSector[3] - 2 * startSector[0];
	            int dY = startSector[2] + startSector[4] - 2 * startSector[5];
	            orbitRadius = 0.5F * (float) Math.sqrt(dX * dX + dY * dY) * 120.0F;
	            // The height byte is read as unsigned, so -16 becomes 240; 240 >> 3 is 30, giving
	            // a height of 3600.
	            int z = startSector[6];
	            if (z < 0) {
	                z += 256;
	            }
	            terrainHeight = 120.0F * (z >> 3);
	            // Obstacles with [5] == 2 are turned into animated route nodes and left out of the
	            // data passed to the minimap.
	            byte[][] filteredRoutes = extractRoutes(obstacles);
	            minimap.load(filteredRoutes, walls, GameWorld.getEntities(), phase);
	            return;
	        case 2:
	            setupScene(phase);
	            return;
	        case 3:
	            loadObjects(phase);
	            findSectorHits();
	            updateCamera();
	            controlMode = 0;
	            firstFrame = true;
	            // Starts the intro camera. blend is reset, and startTick is set to -500 so the
	            // marker stays still until saveAnchor runs.
	            cameraState = -4;
	            blend = 0.6F;
	            startTick = -500;
	            anchorX = 0.0F;
	            anchorY = 0.0F;
	            anchorZ = 0.0F;
	            marker = ModelLoader.load(414, 4, false);
	            marker.reset();
	            marker.setVisible(false);
	            return;
	    }
	}
	
	/**
	 * For each sector box that strictly contains the start point, builds a triangle with its apex
	 * at the start point, reaching 1000 units toward the sector's focus and 500 units wide at the
	 * far end. Only the first match's triangle is kept in barrier.
	 */
	private final void findSectorHits() {
		hitIndexA = 0;
		hitIndexB = 0;
		for (int idx = 1; idx < sectors.length; idx++) {
			byte[] sector = sectors[idx];
			float x1 = 120.0F * sector[1];
			float x2 = 120.0F * sector[3];
			float y1 = 120.0F * sector[2];
			float y2 = 120.0F * sector[4];
			if (mapX > x1 && mapX < x2 && mapY > y1 && mapY < y2) {
				float focusX = 120.0F * sectors[idx][0];
				float focusY = 120.0F * sectors[idx][5];
				float dx = focusX - mapX;
				float dy = focusY - mapY;
				// A focus that lies exactly on the start point gives a zero length and an infinite
				// invNorm here.
				float invNorm = 1.0F / (float) Math.sqrt(dx * dx + dy * dy);
				float nx = dx * invNorm;
				float ny = dy * invNorm;
				float perpX = -ny;
				float perpY = nx;
				float[] triangle = new float[6];
				triangle[0] = mapX;
				triangle[1] = mapY;
				triangle[2] = mapX + nx * 1000.0F + perpX * 250.0F;
				triangle[3] = mapY + ny * 1000.0F + perpY * 250.0F;
				triangle[4] = mapX + nx * 1000.0F - perpX * 250.0F;
				triangle[5] = mapY + ny * 1000.0F - perpY * 250.0F;
				if (hitIndexA == 0) {
					hitIndexA = idx;
					barrier = triangle;
				} else {
					hitIndexB = idx;
				}
			}
		}
	}
	
	/**
	 * Like tileIndex, converts world coordinates to game units; the height's low 3 bits are
	 * dropped and the result is scaled back to world units.
	 */
	public static final float heightAt(float x, float y) {
		return (GameWorld.getTileHeight((int) (x * 8.533334F), (int) (y * 8.533334F)) >> 3) * 0.1171875F;
	}
	
	
	/**
	 * Modes 4 and 5 start animFrame at their animation start frames. Mode 0 cannot interrupt a
	 * running mode 3, which ends itself.
	 */
	public final void setControlMode(int mode) {
		if (mode == 3) {
			modeStartTime = GameWorld.clock;
		}
		if (mode == 4) {
			animFrame = 3400;
		}
		if (mode == 5) {
			animFrame = 6600;
		}
		if (mode == 0 && controlMode == 3) {
			return;
		}
		controlMode = mode;
	}	

	/**
	 * On stage kinds 1 and 2, modes 2 to 4 are replaced by mode 5. Mode 4 records its start so
	 * updateCamera can switch to mode 5 after 800 clock units.
	 */
	public final void setViewMode(int mode) {
		int stageKind = GameWorld.state[41];
		if ((stageKind == 2 || stageKind == 1) && (mode == 2 || mode == 3
				|| mode == 4)) {
			mode = 5;
		}
		viewMode = mode;
		if (viewMode != lastViewMode) {
			lastViewMode = viewMode;
		}
		switch (viewMode) {
		case 4:
			modeStartTime = GameWorld.clock;
			return;
		case 5:
			// Mode 5 picks its sector at once and then falls through to return.
			updateSector();
		default:
			return;
		}
	}
	/**
	 * A request of -1 steps through the cycle 0, then -5, then -2; from any other state it goes to
	 * 0. Other values are stored as they are.
	 */
	public final void setCameraState(int state) {
		if (state == -1) {
			if (cameraState == 0) {
				blend = 0.6F;
				cameraState = -5;
				return;
			}
			if (cameraState == -5) {
				cameraState = -2;
				updateSector();
				return;
			}
			blend = 0.6F;
			cameraState = 0;
		} else {
			cameraState = state;
		}
	}

	
	/**
	 * Tiles the horizon image so that it slides with the camera's heading and sits at the
	 * projected height of a far point; it then fills the sky above it and the ground below it.
	 */
	private void drawHorizon(Graphics g) {
		if (horizonImage != null) {
			float dx = eyeX - targetX;
			float dy = eyeY - targetY;
            // Components under 0.001 count as zero so that an almost vertical view gives an exact
            // zero; a zero total makes invNorm infinite.
            float dxSq = Math.abs(dx) < 0.001F ? 0.0F : (dx * dx);
            float dySq = Math.abs(dy) < 0.001F ? 0.0F : (dy * dy);
			float horizontalLenSq = dxSq + dySq;
			float invNorm = 1.0F / (float) Math.sqrt(horizontalLenSq);
			float nx = dx * invNorm;
			float ny = dy * invNorm;
			int imgWidth = horizonImage.getWidth();
			int imgHeight = horizonImage.getHeight();
			// The strip is six screen widths long; for example, a 240-pixel screen and a 120-pixel
			// image give 12 copies around a full turn.
			int repeats = Assets.getWidth() * 6 / imgWidth;
			float angleFactor = 1.0F - MathUtil.directionAngle(nx, ny);
			int offsetX = (int) (angleFactor * repeats * imgWidth);
			projected[0] = nx * 10000.0F + eyeX;
			projected[1] = ny * 10000.0F + eyeY;
			projected[2] = -400.0F;
			projected[3] = 1.0F;
			ModelLoader.project(projected);
			// Projects a far point at height -400 along the view direction; its screen Y is where
			// the horizon image's bottom edge goes (anchored at BOTTOM|LEFT).
			int screenY = (int) projected[1];
			// Moves the start left in whole image widths until it is at or before 0, so the loop
			// below covers the whole width from the left edge.
			while (offsetX > 0) {
				offsetX -= imgWidth;
			}
			int screenWidth = GameWorld.state[2];
			int screenHeight = GameWorld.state[3];
			g.setClip(0, bannerHeight, screenWidth, screenHeight - topMargin);
			while (offsetX < screenWidth) {
				g.drawImage(horizonImage, offsetX, screenY, Graphics.BOTTOM | Graphics.LEFT);
				offsetX += imgWidth;
			}
			// The sky is filled only where the projected horizon leaves a gap above the image and
			// below the banner; the ground is filled from the horizon line down.
			int skyHeight = screenY - imgHeight - bannerHeight;
			if (skyHeight >= 0) {
				g.setColor(skyColor);
				g.fillRect(0, bannerHeight, GameWorld.state[2], skyHeight);
			}
			int groundHeight = GameWorld.state[3] - screenY;
			if (groundHeight >= 0) {
				g.setColor(fillColor);
				g.fillRect(0, screenY, GameWorld.state[2], groundHeight);
			}
			g.setClip(0, 0, screenWidth, GameWorld.state[3]);
		} else {
			g.setColor(fillColor);
			g.fillRect(0, 0, GameWorld.state[2], GameWorld.state[3]);
		}

	}
	
	/**
	 * Chooses the character frame from controlMode. Idle and turn frames start at 2200, the
	 * throw-like mode 3 plays from 1000, mode 4 runs up to 6600 and mode 5 up to 12600.
	 */
	private final void updateAnimation(int keys) {
		int[] state = GameWorld.getState();
		switch (controlMode) {
		case 0:
			
			if (animFrame == 0 && animFrame == 500 && animFrame == 1000) {
				animFrame = 0;
				characterNode.setFrame(6600);
			} else {
				// Moves animFrame toward the nearest of 0, 500 or 1000 in steps of 25. Reaching 500
				// or 1000 resets it to 0, so the idle animation loops.
				if (animFrame > 500) {
					if (animFrame > 750) {
						animFrame += 25;
						animFrame = Math.min(animFrame, 1000);
					} else {
						animFrame -= 25;
						animFrame = Math.max(animFrame, 500);
					}
				} else if (animFrame > 250) {
					animFrame += 25;
					animFrame = Math.min(animFrame, 500);
				} else {
					animFrame -= 25;
					animFrame = Math.max(animFrame, 0);
				}
				characterNode.setFrame(2200 + animFrame);
			}

			if (animFrame == 500 || animFrame == 1000) {
				animFrame = 0;
				return;
			}
			break;
		// Turning: keys bit 64 steps back and bit 128 steps forward by 25 frames, wrapping within
		// 0 to 999.
		case 1:
			if (animFrame >= 1000) {
				animFrame = 0;
			}
			if (animFrame < 0) {
				animFrame += 1000;
			}
			characterNode.setFrame(2200 + animFrame);
			if ((keys & 64) != 0) {
				animFrame -= 25;
				return;
			}
			if ((keys & 128) != 0) {
				animFrame += 25;
				return;
			}
			break;
		case 2:
			// Maps state[8] onto frames 1000 down to 0; state[8] 0 gives 1000 and state[8] 1025
			// gives 0.
			animFrame = 1000 - state[8] * 1000 / 1025;
			characterNode.setFrame(animFrame);
			return;
		case 3:
			// Plays forward until state[6] and then mirrors back. For example, with state[6] 500
			// and 700 elapsed the value is 300, giving frame 1000 + 300000 / 1025 = 1292. When it
			// drops below zero, the mode returns to idle.
			animFrame = GameWorld.clock - modeStartTime;
			if (animFrame > state[6]) {
				animFrame = (state[6] << 1) - animFrame;
			}
			if (animFrame < 0) {
				animFrame = 0;
				controlMode = 0;
				characterNode.setFrame(2200);
				return;
			}
			animFrame = 1000 + animFrame * 1000 / 1025;
			characterNode.setFrame(animFrame);
			return;
		case 4:
			animFrame = Math.min(6600, animFrame);
			characterNode.setFrame(animFrame);
			animFrame += 25;
			return;
		case 5:
			animFrame = Math.min(12600, animFrame);
			characterNode.setFrame(animFrame);
			animFrame += 25;
			return;
		default:
			return;
		}

	}
	/**
	 * Per-tick update: the intro camera ends on input matching the key mask or once the clock
	 * passes 8000. Then position, camera, animation, track spin and trail are brought up to date.
	 */
	public final void updateFrame(int time, int keys) {
		int[] gameState = GameWorld.getState();
		if (cameraState == -4 && ((keys & 1216) != 0 || GameWorld.clock > 8000)) {
			setCameraState(-2);
		}
		
		// Game-state units to world units; Z drops its low 3 bits and is raised 30 units.
		posX = gameState[15] * 0.1171875F;
		posY = gameState[16] * 0.1171875F;
		posZ = (gameState[17] >> 3) * 0.1171875F + 30.0F;
		updateCamera();
		updateAnimation(keys);
		if (trackNode != null) {
			trackNode.beginTransform();
			trackNode.translate(3600.0F, 3600.0F, 0.0F);
			// The track turns one full revolution every 2048 * 64 time units; rot is a fraction of
			// a turn in [0, 1).
			int angle = time >> 6 & 2047;
			float rot = angle / 2048.0F;
			trackNode.rotate(rot, 0.0F, 0.0F, 1.0F);
		}

		// Time that goes backwards resets the accumulator, and a gap over 150 is capped. For
		// example, a gap of 180 becomes 150 and runs two trail steps, leaving 50 pending.
		int dTime = time - timeAccum;
		if (dTime < 0) {
			timeAccum = time;
		}
		if (dTime > 150) {
			timeAccum = time - 150;
		}
		for (; time - timeAccum > 50; timeAccum += 50) {
			trail.step();
		}
		
		// From here on paint draws; before the first update it returns at once.
		firstFrame = false;
	}
	
	/**
	 * Skipped while state[4] is 9, 10 or 15. The compass is tilted 0.074 about an axis chosen by
	 * the tile type under the character, and in view modes 0 and 1 one aim cursor is placed per
	 * slot.
	 */
	private final void drawAim() {
		if (GameWorld.state[4] == 9 || GameWorld.state[4] == 15
				|| GameWorld.state[4] == 10) {
			return;
		}
		compass.beginTransform();
		compass.translate(posX, posY, heightAt(posX, posY) + 10.0F);
		switch (tileIndex(posX, posY)) {
		case 2:
			compass.rotate(-0.074F, 0.0F, 1.0F, 0.0F);
			break;
		case 3:
			compass.rotate(0.074F, 1.0F, 0.0F, 0.0F);
			break;
		case 4:
			compass.rotate(-0.074F, 1.0F, 0.0F, 0.0F);
			break;
		case 5:
			compass.rotate(0.074F, 0.0F, 1.0F, 0.0F);
		}
		compass.endTransform();
		cursor.begin();
		cursor.place(posX, posY, posZ);
		cursor.end();
		switch (viewMode) {
		case 0:
		case 1:
			int[][] route = gameData.slotTable;
			if (route != null) {
				int scaleIndex = GameWorld.state[36];
				// The slot count comes from the scale table row chosen by state[36]; only that
				// many route rows are read.
				int count = GameWorld.scaleTable[scaleIndex][0];
				for (int slot = 0; slot < count; ++slot) {
					float x = 0.1171875F * route[slot][0];
					float y = 0.1171875F * route[slot][1];
					float z = (route[slot][2] >> 3) * 0.1171875F + 30.0F;
					aim.begin();
					aim.place(x, y, z);
					aim.end();
				}
				return;
			}
		default:
			return;
		}
	}
	
	/**
	 * Reloads the chosen character on every call and spins it in front of a fixed camera. An id
	 * outside 0 to 3 returns without drawing.
	 */
	public final void drawCharacterPreview(int time, int character, Object g) {
		switch (character) {
		case 0:
			characterNode = ModelLoader.load(70, 0, true);
			break;
		case 1:
			characterNode = ModelLoader.load(71, 1, true);
			break;
		case 2:
			characterNode = ModelLoader.load(73, 2, true);
			break;
		case 3:
			characterNode = ModelLoader.load(72, 3, true);
			break;
		default:
			return;
		}
		characterType = character;
		characterNode.reset();
		characterNode.setVisible(false);
		// Loops frames 6600 to 12599 every 6000 time units.
		characterNode.setFrame(time % 6000 + 6600);
		ModelLoader.beginDraw((Graphics) g);
        
		ModelLoader.setCameraPose(-400.0F, -1800.0F, 200.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
		characterNode.beginTransform();
		// One full turn every 4 * 4096 = 16384 time units.
		float rot = (time >>> 2 & 4095) / 4096.0F;
		characterNode.rotate(rot, 0.0F, 0.0F, 1.0F);
		characterNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
		characterNode.endTransform();
		ModelLoader.endDraw((Graphics) g);
	}
	
	/**
	 * In view modes 0 and 1, places the character at its position, facing its heading (state[7] in
	 * 1024ths of a turn) plus a quarter turn, with a fixed offset and tilt. Other modes only call
	 * endTransform.
	 */
	private final void drawCharacter() {
		switch (viewMode) {
		case 0:
		case 1:
			characterNode.beginTransform();
			float rot = GameWorld.getState()[7] / 1024.0F;
			characterNode.translate(posX, posY, posZ);
			characterNode.rotate(rot + 0.75F, 0.0F, 0.0F, 1.0F);
			characterNode.translate(-150.0F, -50.0F, 0.0F);
			characterNode.rotate(0.25F, 1.0F, 0.0F, 0.0F);
			characterNode.rotate(0.25F, 0.0F, 1.0F, 0.0F);
		default:
			characterNode.endTransform();
			return;
		}
	}
	
	/**
	 * Pulses the map texture over time through its blend mode and the vertex buffer's default
	 * colour.
	 */
	private void updateTextureBlend() {
		int angle = GameWorld.clock >> 2;
		// The table value's sign selects the texture blend mode and its magnitude becomes a grey
		// level for the vertex colour; negative values are moved up by 256 before clamping to
		// 0..255.
		int blendV = GameWorld.cosTable[angle & 1023] >> 5;
		Appearance app = mapNode.mesh.getAppearance(0);
		Texture2D texture = app.getTexture(0);
		if (texture == null) {
			return;
		}
		if (blendV >= 0) {
			texture.setBlending(224);
		} else {
			// For example, a value of -40 becomes 216, giving the grey colour 216 in each channel.
			blendV += 256;
			texture.setBlending(227);
		}
		int clamped = Math.min(blendV, 255);
		clamped = Math.max(clamped, 0);
		int color = (clamped << 16) + (clamped << 8) + clamped;
		VertexBuffer vb = mapNode.mesh.getVertexBuffer();
		vb.setDefaultColor(color);
	}
	
	/**
	 * Draws the frame. Any exception ends the 3D draw so the renderer is released, and the labels
	 * are still drawn afterwards.
	 */
	public final void paint(Object g) {
		if (firstFrame) {
			return;
		}
		try {
			if (phase == 3) {
				// In phase 3 the minimap red channel pulses around 191 with the cosine table.
				int angle = GameWorld.clock >> 1;
				int wave = GameWorld.cosTable[angle & 1023] >> 4;
				int tint = wave + 64 + 127;
				minimap.setTint(tint << 16);
			}
			switch (renderMode) {
			case 0:
				drawHorizon((Graphics) g);
				ModelLoader.beginDraw(g);
				ModelLoader.getRenderer().resetLights();
				if (trackNode != null) {
					trackNode.endTransform();
				}
				if (mapNode != null) {
					updateTextureBlend();
					mapNode.endTransform();
				}
				drawCharacter();
				minimap.draw(ModelLoader.getRenderer());
				updateRoute();
				// Objects are drawn from last to first.
				for (int i = objects.length - 1; i >= 0; --i) {
					if (objects[i] != null) {
						objects[i].render();
					}
				}
				ModelLoader.endFrame();
				trail.draw();
				drawMarker();
				drawAim();
				if (controlMode == 4 && GameWorld.state[23] == 1
						&& GameWorld.state[9] > 1) {
					drawSparks();
				}
				ModelLoader.endDraw(g);
				break;
			case 1:
				drawHorizon(offscreen.getGraphics());
				ModelLoader.beginDraw(offscreen.getGraphics());
				if (trackNode != null) {
					trackNode.endTransform();
				}
				if (mapNode != null) {
					mapNode.endTransform();
				}
				ModelLoader.endDraw(offscreen.getGraphics());
				((Graphics) g).drawImage(offscreen, 0, 0, 0);
				ModelLoader.beginDraw(g);
				drawCharacter();
				minimap.draw(ModelLoader.getRenderer());
				for (int i = objects.length - 1; i >= 0; --i) {
					if (objects[i] != null) {
						objects[i].render();
					}
				}
				ModelLoader.endFrame();
				drawAim();
				ModelLoader.endDraw(g);
				break;
			case 2:
				((Graphics) g).drawImage(offscreen, 0, 0, 0);
				ModelLoader.beginDraw(g);
				drawCharacter();
				minimap.draw(ModelLoader.getRenderer());
				for (int i = objects.length - 1; i >= 0; --i) {
					if (objects[i] != null) {
						objects[i].render();
					}
				}
				ModelLoader.endFrame();
				drawAim();
				ModelLoader.endDraw(g);
				break;
			}
		} catch (Exception e) {
			ModelLoader.endDraw(g);
		}
		drawLabels((Graphics) g);
	}
		
	/**
	 * Shows a score above each entity of kind 1, 46, 110 or 114 for 2500 clock units after its
	 * timer was set. The label rises elapsed/16 units, except kind 110, which stays 50 units up.
	 */
	private final void drawLabels(Graphics g) {
		byte[][] entities = GameWorld.getEntities();
		for (int i = entities.length - 1; i >= 0; --i) {
			byte[] entity = entities[i];
			byte kind = entity[0];
			TrackObject obj = objects[i];
			int elapsed;
			if (obj != null
					&& (kind == 110 || kind == 46 || kind == 114 || kind == 1)
					&& GameWorld.getEntityTimers()[i] != 0
					&& (elapsed = GameWorld.clock - GameWorld.getEntityTimers()[i]) < 2500) {
				screenPoint[0] = obj.posX;
				screenPoint[1] = obj.posY;
				if (kind != 110) {
					screenPoint[2] = obj.posZ + 200.0F + (elapsed >>> 4);
				} else {
					screenPoint[2] = obj.posZ + 50.0F;
				}
				screenPoint[3] = 1.0F;
				ModelLoader.project(screenPoint);
				int x = (int) screenPoint[0];
				int y = (int) screenPoint[1];
				// Only points with a projected depth above 10 are labelled, which skips points
				// behind or very near the camera.
				if (screenPoint[2] > 10.0F) {
					GameWorld.drawNumber(GameWorld.scoreFor(i),
							x - GameWorld.loadImage(65541, 0).getWidth() / 6,
							y, true, true, g);
				}
			}
		}

	}
	/**
	 * Distance changes only in follow mode, in steps of 50; blend changes in every state.
	 */
	public final void zoomOut() {
		if (cameraState == -2) {
			cameraDistance += 50.0F;
			cameraDistance = Math.min(cameraDistance, 1500.0F);
		}
		
		blend += 0.02F;
		blend = Math.min(blend, 1.0F);
	}
	
	
	public final void zoomIn() {
		if (cameraState == -2) {
			cameraDistance -= 50.0F;
			cameraDistance = Math.max(cameraDistance, 400.0F);
		}
		
		blend -= 0.02F;
		blend = Math.max(blend, 0.4F);
	}
	
	/**
	 * Picks the first sector whose box contains the character, with edges counted as inside, or
	 * keeps the previous sector. In the first hit sector, a character inside the barrier triangle
	 * switches to the second hit sector.
	 */
	private final void updateSector() {
		for (int idx = 1; idx < sectors.length; ++idx) {
			byte[] sector = sectors[idx];
			float x1 = 120.0F * sector[1];
			float x2 = 120.0F * sector[3];
			float y1 = 120.0F * sector[2];
			float y2 = 120.0F * sector[4];
			if (posX >= x1 && posX <= x2 && posY >= y1
					&& posY <= y2) {
				currentSector = idx;
				break;
			}
		}

		if (currentSector == hitIndexA) {
			tmpPoint[0] = 0.0F;
			tmpPoint[1] = 0.0F;
			tmpPoint[2] = 0.0F;
			tmpPoint[3] = 1.0F;
			characterNode.transformPoint(tmpPoint);
			if (barrier != null
					&& Radar.contains(tmpPoint[0], tmpPoint[1],
							barrier)) {
				currentSector = hitIndexB;
			}
		}

		loadSectorParams(currentSector);
	}

	/**
	 * Sets the camera target to the sector's focus; the height byte is read as unsigned and its
	 * top five bits are multiplied by 120.
	 */
	private final void loadSectorParams(int sectorIndex) {
		targetX = 120.0F * sectors[sectorIndex][0];
		targetY = 120.0F * sectors[sectorIndex][5];
		int height = sectors[sectorIndex][6];
		if (height < 0) {
			height += 256;
		}

		targetZ = 120.0F * (height >> 3);
	}

	/**
	 * Linear interpolation: t 0 gives from and t 1 gives to.
	 */
	private static final float lerp(float from, float to,
			float t) {
		return from * (1.0F - t) + to * t;
	}
	
	
	private final void updateCamera() {
		switch (cameraState) {
		case -4: {
			// intro: blend from the start sector's view into the chase view
			float t = Math.min(1.0F, Math.max(-1.0F,
					(float) (GameWorld.clock - 4000) / 4000));
			float curve = t - t * t * t / 3.0F;
			float weight = (curve + 0.6666667F) * 0.75F;
			// state[7] counts 1024 per full turn; for example, 256 is pi/2.
			float heading = GameWorld.getState()[7] * 3.1415927F * 2.0F / 1024.0F;
			float cos = (float) Math.cos(heading);
			float sin = (float) Math.sin(heading);
			float chaseX = posX - cos * cameraDistance;
			float chaseY = posY - sin * cameraDistance;
			// Camera height grows with the square of distance: at the default 1000 it sits 600+395
			// = 995 above the character, at 400 it sits 491, at 1500 it sits 1745.
			float chaseZ = posZ + 0.0006F * cameraDistance * cameraDistance + 395.0F;
			float lookX = posX;
			float lookY = posY;
			float lookZ = posZ + 275.0F;
			float startEyeX = 120.0F * (sectors[0][1] + sectors[0][3] >> 1);
			float startEyeY = 120.0F * (sectors[0][2] + sectors[0][4] >> 1);
			float startEyeZ = 200.0F;
			float startTargetX = 120.0F * sectors[0][0];
			float startTargetY = 120.0F * sectors[0][5];
			float startTargetZ = startEyeZ + terrainHeight;
			targetX = lerp(startTargetX, chaseX, weight);
			targetY = lerp(startTargetY, chaseY, weight);
			targetZ = lerp(startTargetZ, chaseZ, weight);
			eyeX = lerp(startEyeX, lookX, weight);
			eyeY = lerp(startEyeY, lookY, weight);
			eyeZ = lerp(startEyeZ, lookZ, weight);
			break;
		}
		case -3:
			break;
		case -2:
			switch (viewMode) {
			case 0:
			case 1: {
				float heading = GameWorld.getState()[7] * 3.1415927F * 2.0F / 1024.0F;
				float cos = (float) Math.cos(heading);
				float sin = (float) Math.sin(heading);
				targetX = posX - cos * cameraDistance;
				targetY = posY - sin * cameraDistance;
				targetZ = posZ + 0.0006F * cameraDistance * cameraDistance
						+ 395.0F;
				eyeX = posX;
				eyeY = posY;
				eyeZ = posZ + 275.0F;
				break;
			}
			case 2:
			case 3:
				eyeX = posX;
				eyeY = posY;
				eyeZ = posZ + 275.0F;
				break;
			case 4:
				if (GameWorld.clock > modeStartTime + 800) {
					setViewMode(5);
				}
				eyeX = posX;
				eyeY = posY;
				eyeZ = posZ + 275.0F;
				break;
			case 5:
				// Sector 5 view re-picks its sector only once the character leaves the current
				// sector's box, so the camera does not hunt between sectors every frame.
				if (posX < 120.0F * sectors[currentSector][1]
						|| posX > 120.0F * sectors[currentSector][3]
						|| posY < 120.0F * sectors[currentSector][2]
						|| posY > 120.0F * sectors[currentSector][4]) {
					updateSector();
				}
				eyeX += (posX - eyeX) * 0.05F;
				eyeY += (posY - eyeY) * 0.05F;
				eyeZ += (posZ + 200.0F - eyeZ) * 0.05F;
				break;
			// Over-the-shoulder view: the look point is 500 units above the character's origin,
			// and the camera is at a point in character space whose side is chosen by bit 8 of
			// modeStartTime.
			case 10: {
				tmpPoint[0] = 0.0F;
				tmpPoint[1] = 0.0F;
				tmpPoint[2] = 0.0F;
				tmpPoint[3] = 1.0F;
				characterNode.transformPoint(tmpPoint);
				eyeX = tmpPoint[0];
				eyeY = tmpPoint[1];
				eyeZ = tmpPoint[2] + 500.0F;
				int side = -1;
				if ((modeStartTime & 256) == 256) {
					side = 1;
				}
				tmpPoint[0] = side * 200;
				tmpPoint[1] = 700.0F;
				tmpPoint[2] = 1000.0F;
				tmpPoint[3] = 1.0F;
				characterNode.transformPoint(tmpPoint);
				targetX = tmpPoint[0];
				targetY = tmpPoint[1];
				targetZ = tmpPoint[2];
				break;
			}
			default:
				break;
			}
			break;
		case 0: {
			eyeX = 120.0F * (sectors[0][1] + sectors[0][3] >> 1);
			eyeY = 120.0F * (sectors[0][2] + sectors[0][4] >> 1);
			eyeZ = 200.0F;
			// Orbits the start sector once every 16384 clock units at a radius of blend *
			// orbitRadius.
			double angle = 6.28318F * (GameWorld.clock >> 1 & 8191) / 8192.0F;
			targetX = eyeX + blend * orbitRadius * (float) Math.cos(angle);
			targetY = eyeY + blend * orbitRadius * (float) Math.sin(angle);
			targetZ = eyeZ + terrainHeight;
			break;
		}
		case -5: {
			eyeX = posX;
			eyeY = posY;
			eyeZ = 200.0F;
			targetX = eyeX + 500.0F;
			targetY = eyeY + 500.0F;
			targetZ = eyeZ + terrainHeight * 2.0F * blend;
			break;
		}
		// Any other state is a fixed sector viewpoint; the look point eases 5% per tick toward 200
		// units above the character.
		default:
			loadSectorParams(cameraState);
			eyeX += (posX - eyeX) * 0.05F;
			eyeY += (posY - eyeY) * 0.05F;
			eyeZ += (posZ + 200.0F - eyeZ) * 0.05F;
		}

		float dx = eyeX - targetX;
		float dy = eyeY - targetY;
		float dz = eyeZ - targetZ;
		// When the look point is almost straight above or below the camera, the previous pose is
		// kept, so a vertical view direction is never passed with the 0, 0, 1 up vector.
		if (Math.abs(dx) < 0.1F && Math.abs(dy) < 0.1F) {
			return;
		}
		ModelLoader.setCameraPose(targetX, targetY, targetZ, dx, dy, dz, 0.0F, 0.0F, 1.0F);
	}

	/**
	 * Builds one shared triangle mesh for all 25 sparks. With the 0.025 position scale its sides
	 * are 25 world units long, centred on the origin.
	 */
	private static void initSparks() {
		sparkTransform = new Transform();
		short[] vertices = {-500, -289, 0, 500, -289, 0, 0, 577, 0};
		VertexArray vArray = new VertexArray(vertices.length / 3, 3, 2);
		vArray.set(0, vertices.length / 3, vertices);
		int[] stripLengths = {3};
		stripArray = new TriangleStripArray(0, stripLengths);
		sparkBuffer = new VertexBuffer();
		float scale = 0.025F;
		sparkBuffer.setPositions(vArray, scale, null);
		sparkAppearance = new Appearance();
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(160);
		polygonMode.setPerspectiveCorrectionEnable(true);
		sparkAppearance.setPolygonMode(polygonMode);
		CompositingMode compositingMode = new CompositingMode();
		compositingMode.setDepthOffset(1.0F, 3.0F);
		sparkAppearance.setCompositingMode(compositingMode);
		// Sparks with -1 in [0] wait until the time in [1]; drawSparks then gives them a speed,
		// offsets and a rate.
		sparkState = new int[25][5];
		sparkPhase = new float[25];

		for (int idx = 0; idx < 25; ++idx) {
			if (MathUtil.random() % 2 > 1) {
				sparkState[idx][0] = 90 + Math.abs(MathUtil.random() % 60);
				sparkState[idx][1] = (int) System.currentTimeMillis()
						- MathUtil.random() % 300;
				sparkState[idx][2] = MathUtil.random() % 400;
				sparkState[idx][3] = MathUtil.random() % 400;
				sparkPhase[idx] = MathUtil.random() % 360 / 360.0F;
			} else {
				sparkState[idx][0] = -1;
				sparkState[idx][1] = (int) System.currentTimeMillis() + 400
						+ (MathUtil.random() % 4400 - 400);
			}
		}
	}
	/**
	 * Draws only the sparks whose start time has passed. Each falls from 1000 units above the
	 * character while swaying on a 20-unit circle, faces the camera and spins randomly.
	 */
	private void drawSparks() {
		float[] matrix = new float[16];
		characterNode.getMatrix(matrix);
		float baseX = matrix[3];
		float baseY = matrix[7];
		float baseZ = matrix[11];
		for (int idx = 0; idx < 25; ++idx) {
			int now = (int) System.currentTimeMillis();
			if (now >= sparkState[idx][1]) {
				if (sparkState[idx][0] == -1) {
					sparkState[idx][0] = 90 + Math.abs(MathUtil.random() % 60);
					sparkState[idx][2] = MathUtil.random() % 400;
					sparkState[idx][3] = MathUtil.random() % 400;
					sparkPhase[idx] = MathUtil.random() % 360 / 360.0F;
				}

				// Every 35 ms is one step; for example, speed 100 at step 20 falls 200 units. The
				// spark flashes white whenever step plus speed is a multiple of 10.
				int step = (now - sparkState[idx][1]) / 35;
				float swayX = (float) (20.0D * Math.cos(step * sparkPhase[idx]));
				float swayY = (float) (20.0D * Math.sin(step * sparkPhase[idx]));
				float fall = step * sparkState[idx][0] / 10;
				int color;
				if ((step + sparkState[idx][0]) % 10 == 0) {
					color = 16777215;
				} else {
					color = sparkColors[idx % 5];
				}

				// Copies the camera matrix and replaces only its translation, so the triangle
				// keeps the camera's orientation.
				ModelLoader.getCameraMatrix().get(matrix);
				matrix[3] = baseX + swayX + sparkState[idx][2];
				matrix[7] = baseY + swayY + sparkState[idx][3];
				matrix[11] = baseZ + 1000.0F - fall;
				sparkTransform.set(matrix);
				sparkBuffer.setDefaultColor(color);
				sparkTransform.postRotate(MathUtil.random() % 360, 0.0F,
						0.0F, 1.0F);
				ModelLoader.getRenderer().render(sparkBuffer, stripArray,
						sparkAppearance, sparkTransform);
				// Retires a spark after 6 seconds or once it falls below the character's ground
				// level, and re-arms it at least 400 ms later.
				if (now - sparkState[idx][1] >= 6000
						|| posZ + 1000.0F - fall < 0.0F) {
					sparkState[idx][1] = now + 400 + MathUtil.random() % 4000;
					sparkState[idx][0] = -1;
				}
			}
		}
	}
	
	/**
	 * Animates each route node whose obstacle has [5] == 2 and idles the rest; it stops at the
	 * first null node.
	 */
	private void updateRoute() {
		if (routeNodes != null) {
			for (int idx = 0; idx < routeNodes.length; ++idx) {
				if (routeNodes[idx] == null) {
					return;
				}
				if (GameWorld.obstacles[routeIndices[idx]][5] == 2) {
					routeNodes[idx].advance();
					routeNodes[idx].apply();
				} else {
					routeNodes[idx].idle();
				}
			}

		}

	}
	/**
	 * Moves obstacles with [5] == 2 out of the list into stretched instances of model 417 and
	 * returns the remaining rows, copied six bytes each. With no matches it returns the input
	 * unchanged and clears the route arrays.
	 */
	private byte[][] extractRoutes(byte[][] in) {
		int matches = 0;
		for (int idx = 0; idx < in.length; ++idx) {
			if (in[idx][5] == 2) {
				++matches;
			}
		}

		if (matches == 0) {
			routeIndices = null;
			routeNodes = null;
			return in;
		} else {
			routeIndices = new int[matches];
			routeNodes = new SceneNode[matches];
			byte[][] filtered = new byte[in.length - matches][6];

			int ridx = 0;
			int fidx = 0;
			for (int src = 0; src < in.length; ++src) {
				if (in[src][5] == 2) {
					byte[] entry = in[src];
					byte x1 = entry[1];
					byte y1 = entry[2];
					byte x2 = entry[3];
					byte y2 = entry[4];
					int dx = x2 - x1;
					int dy = y2 - y1;
					float length = (float) Math.sqrt(dx * dx + dy * dy);
					// The midpoint is in half-cell units like loadObjects; for example, x1 4 and
					// x2 8 give 12 * 30 = 360.
					float midX = (x1 + x2) * 120.0F * 0.25F;
					float midY = (y1 + y2) * 120.0F * 0.25F;
					float midZ = heightAt(midX, midY);
					// The piece is stretched along its length by 0.6 per half cell; a length of 10
					// gives 6.
					float stretch = 60.0F * length / 100.0F;
					float angle = MathUtil.directionAngle(-dx / length, dy / length);
					SceneNode inst = ModelLoader.load(417, 4, true).instantiate();
					inst.reset();
					inst.setVisible(false);
					inst.beginTransform();
					inst.translate(midX, midY, midZ);
					inst.rotate(angle, 0.0F, 0.0F, 1.0F);
					inst.scale(1.0F, stretch, 1.0F);
					ModelLoader.attach(inst);
					routeNodes[ridx] = inst;
					routeIndices[ridx] = src;
					++ridx;
				} else {
					for (int b = 0; b < 6; ++b) {
						filtered[fidx][b] = in[src][b];
					}
					++fidx;
				}
			}

			return filtered;
		}
    }
}
