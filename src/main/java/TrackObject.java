/*
 * Creates and animates one placed world object whose models and motion are chosen by a numeric
 * type. The constructor loads up to three scene nodes through ModelLoader, sets a starting pose,
 * hides them and registers them with the level. render() then runs each frame and rebuilds the
 * node transforms from GameWorld.clock and this object's slot in GameWorld's entity rows and timer
 * array, and for some types writes back to them. Type 50 has no node and is drawn instead as a
 * shared five-strip mesh whose vertices are rebuilt at most once per tick. initFadeTable() and
 * initSprites() fill static data that render() reads, so both must run before render() reaches the
 * fade types or type 50.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TrackObject {
    /**
     * Selects which assets the constructor loads and which branch of render() runs.
     */
    private int type;
    /**
     * Index into GameWorld's entity rows and timer array; render() reads column 0, column 5 and
     * the timer for this slot.
     */
    private int slot;
    public float posX;
    public float posY;
    public float posZ;
    /**
     * Passed to rotate about Z; for type 50 it becomes a quarter-turn step that drawSprite
     * multiplies by 360 to get degrees.
     */
    private float angle;
    /**
     * Which of the three nodes exist depends on type; render() uses shadowNode of types 42 to 45
     * and 47, and extraNode of type 43, without a null check, so the constructor must create those
     * nodes for these types.
     */
    private SceneNode mainNode;
    private SceneNode shadowNode;
    private SceneNode extraNode;

    /**
     * 512 entries between 40 and 84, filled by initFadeTable; render() divides an entry by 64 to
     * get the Z scale of the fade types.
     */
    private static byte[] fadeTable = null;
    /**
     * Row-major 4x4 identity; applyTransform writes only entries 2, 3, 6, 7 and 11, so every other
     * entry stays identity between calls.
     */
    private static float[] shearMatrix = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};
    /**
     * Base point of each of the five sprite strips in unit steps; initSprites multiplies them by
     * 400 in place, so {1, -1} becomes {400, -400}.
     */
    private static int[][] spriteOffsets = {{0, 0}, {1, 1}, {1, -1}, {-1, -1}, {-1, 1}};
    /**
     * Direction of each strip, rescaled in place by initSprites to a length of about 360 and
     * truncated to int.
     */
    private static int[][] spriteDirs = {{10, 5}, {10, -7}, {-10, -10}, {-10, 13}, {10, 8}};
    /**
     * The sprite mesh, its arrays, appearance and transform are shared by every type-50 object and
     * are built once by initSprites.
     */
    private static VertexBuffer spriteBuffer;
    private static IndexBuffer spriteStrips;
    private static VertexArray positionArray;
    private static VertexArray colorArray;
    private static Appearance spriteAppearance;
    private static short[] vertexCoords;
    private static byte[] vertexColors;
    private static Transform spriteTransform;
    /**
     * Clock value of the last vertex rebuild, so updateVertices does its work at most once per
     * tick however many type-50 objects render.
     */
    private static int lastTick;

    /**
     * Builds the scene nodes for one track object from its type. Types 66 to 95 load asset 301
     * plus (type - 66), so type 70 loads 305. Type 46 loads through the first switch and falls to
     * the second switch's empty default. Each node is left hidden, and render() is what positions
     * it each frame. The phase argument is not read here.
     */
    public TrackObject(int slot, int type, float x, float y, float z, float rotation, int phase) {
        this.type = type;
        this.slot = slot;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.angle = rotation;

        // The first switch loads a fixed asset for type 46 and a computed asset for 66 to 95;
        // every other type leaves model null and gets its nodes from the second switch only.
        SceneNode model = null;
        switch (this.type) {
            case 46:
                model = ModelLoader.load(410, 4, true);
                break;
            default:
                if (this.type >= 66 && this.type <= 95) {
                    int assetId = this.type - 66 + 301;
                    model = ModelLoader.load(assetId, 5, true);
                }
                break;
        }
        // Nodes from the first switch are placed once here, moved to the position and turned by
        // angle about Z.
        if (model != null) {
            this.mainNode = model.instantiate();
            this.mainNode.reset();
            this.mainNode.setVisible(false);
            this.mainNode.translate(this.posX, this.posY, this.posZ);
            this.mainNode.rotate(this.angle, 0.0F, 0.0F, 1.0F);
        }
        // The second switch handles types 1, 2, 3, 6, 9, 42 to 45 and 47 to 50, none of which the
        // first switch loads, so mainNode is set by only one of the two switches.
        switch (this.type) {
            case 1:
                this.mainNode = ModelLoader.load(117, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.mainNode.translate(this.posX, this.posY, this.posZ + 20.0F);
                this.mainNode.rotate(this.angle, 0.0F, 0.0F, 1.0F);
                break;
            // Case 2 has no break: type 2 loads asset 327 as shadowNode and then runs case 3 as
            // well, so types 2 and 3 share the main model and its tilt.
            case 2:
                this.shadowNode = ModelLoader.load(327, 5, true).instantiate();
                if (this.shadowNode != null) {
                    this.shadowNode.reset();
                    this.shadowNode.setVisible(false);
                }
            case 3:
                this.mainNode = ModelLoader.load(118, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                // render() only calls endTransform for types 2 and 3, so the pose built from here
                // to the final lift is the one those types keep.
                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX, this.posY, this.posZ);
                // tileIndex values 2 to 5 tilt the node by 0.074 about Y or X, with the sign set
                // by the value; any other value leaves it level.
                switch (GameScene.tileIndex(x, y)) {
                    case 2:
                        this.mainNode.rotate(-0.074F, 0.0F, 1.0F, 0.0F);
                        break;
                    case 3:
                        this.mainNode.rotate(0.074F, 1.0F, 0.0F, 0.0F);
                        break;
                    case 4:
                        this.mainNode.rotate(-0.074F, 1.0F, 0.0F, 0.0F);
                        break;
                    case 5:
                        this.mainNode.rotate(0.074F, 0.0F, 1.0F, 0.0F);
                        break;
                }
                // Type 3 alone gets a further shift of -60 in X and +60 in Y before the common
                // 20-unit lift.
                if (this.type == 3) {
                    this.mainNode.translate(-60.0F, 60.0F, 0.0F);
                }
                this.mainNode.translate(0.0F, 0.0F, 20.0F);
                break;
            case 6:
                this.mainNode = ModelLoader.load(407, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(408, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                break;
            case 9:
                this.mainNode = ModelLoader.load(418, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                break;
            case 42:
                this.mainNode = ModelLoader.load(402, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(414, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                this.extraNode = ModelLoader.load(415, 4, true).instantiate();
                if (this.extraNode != null) {
                    this.extraNode.reset();
                    this.extraNode.setVisible(false);
                }
                break;
            case 43:
                this.mainNode = ModelLoader.load(403, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(404, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                this.extraNode = ModelLoader.load(419, 4, true).instantiate();
                this.extraNode.reset();
                this.extraNode.setVisible(false);
                break;
            case 44:
                this.mainNode = ModelLoader.load(401, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(416, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                break;
            case 45:
                this.mainNode = ModelLoader.load(413, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(411, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                break;
            case 47:
                this.mainNode = ModelLoader.load(406, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(412, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                break;
            case 48:
                this.mainNode = ModelLoader.load(409, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                this.shadowNode = ModelLoader.load(408, 4, true).instantiate();
                this.shadowNode.reset();
                this.shadowNode.setVisible(false);
                break;
            case 49:
                this.mainNode = ModelLoader.load(405, 4, true).instantiate();
                this.mainNode.reset();
                this.mainNode.setVisible(false);
                break;
            case 50:
                // The angle comes from the slot, not from the rotation argument: slot 6 gives 6 &
                // 3 = 2, times 0.25 is 0.5, half a turn once drawSprite multiplies it by 360.
                this.angle = this.slot & 0x3;
                this.angle *= 0.25F;
                break;
        }

        // Every node that was created is passed to addToLevel once it is set up, whatever the type.
        if (this.mainNode != null) {
            ModelLoader.addToLevel(this.mainNode);
        }
        if (this.shadowNode != null) {
            ModelLoader.addToLevel(this.shadowNode);
        }
        if (this.extraNode != null) {
            ModelLoader.addToLevel(this.extraNode);
        }
    }

    /**
     * Runs each frame and derives every pose from GameWorld.clock and this slot's entity row and
     * timer, keeping no animation state in the object. Type 50 is drawn at once through
     * drawSprite; any other type with no mainNode returns before the switch.
     */
    public final void render() {
        if (this.type == 50) {
            updateVertices(GameWorld.clock);
            // Subtraction binds tighter than the shift, so this is (clock - timer) halved, then
            // clamped to 0..1024.
            int phase = GameWorld.clock - GameWorld.getEntityTimers()[this.slot] >> 1;
            if (phase > 1024) {
                phase = 1024;
            }
            if (phase < 0) {
                phase = 0;
            }
            // Phase 0 gives 1024 * 1024 >> 11 = 512 and phase 1024 gives 0, so the table is read
            // from 768 down to 256 along a squared curve, and the Z scale is 1 - 1.3 * value /
            // 1024.
            int sinIndex = (1024 - phase) * (1024 - phase) >> 11;
            float scale = 1.0F - 1.3F * GameWorld.cosTable[256 + sinIndex] / 1024.0F;
            drawSprite(this.posX, this.posY, this.posZ, this.angle, scale);
        }
        if (this.mainNode == null) {
            return;
        }

        switch (this.type) {
            case 1:
                float factor = 1.0F;
                // Ticks since this slot's timer was set; the height fade applies only while
                // GameWorld.state[4] is 9.
                int age = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                if (GameWorld.state[4] == 9) {
                    // Example: age 200 gives 0.8, squared to 0.64; age 750 gives 0.75, squared to
                    // 0.5625; from age 1000 on the factor stays 1 and no scale is applied.
                    if (age < 500) {
                        factor = (1000 - age) / 1000.0F;
                    } else if (age < 1000) {
                        factor = age / 1000.0F;
                    }
                    if (factor > 0.01D) {
                        factor *= factor;
                    }
                }
                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX, this.posY, this.posZ);
                // The spin is clock plus twice the truncated X and Y, masked to 0..4095 and
                // divided by 4096, so each object turns once per 4096 ticks with a phase set by
                // its position; clock 5000 at (100, 50) gives 5300 & 4095 = 1204, about 0.294.
                // Types 6, 48, 49 and 42 use the same formula.
                this.mainNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0xFFF) / 4096.0F, 0.0F, 0.0F, 1.0F);
                if (factor != 1.0F) {
                    this.mainNode.scale(1.0F, 1.0F, factor);
                }
                this.mainNode.endTransform();
                break;
            case 2:
            case 3:
                // Only closes the transform the constructor began, keeping its tilted pose.
                this.mainNode.endTransform();
                if (this.shadowNode != null) {
                    this.shadowNode.beginTransform();
                    this.shadowNode.translate(this.posX, this.posY, this.posZ + 50.0F);
                    // The type-2 extra node spins twice as fast, once per 2048 ticks, 50 units
                    // above the object and at 0.3 scale.
                    this.shadowNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0x7FF) / 2048.0F, 0.0F, 0.0F, 1.0F);
                    this.shadowNode.scale(0.3F, 0.3F, 0.3F);
                    this.shadowNode.endTransform();
                }
                break;
            case 6:
            case 48:
                // Once this slot's column 0 no longer holds this type, both nodes are hidden and
                // no transform is built for this frame.
                if (GameWorld.getEntities()[this.slot][0] != this.type) {
                    this.mainNode.hide();
                    if (this.shadowNode != null) {
                        this.shadowNode.hide();
                    }
                    break;
                }
                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX, this.posY, this.posZ);
                this.mainNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0xFFF) / 4096.0F, 0.0F, 0.0F, 1.0F);
                this.mainNode.endTransform();
                if (this.shadowNode != null) {
                    this.shadowNode.beginTransform();
                    this.shadowNode.translate(this.posX, this.posY, this.posZ);
                    // The same tileIndex tilt as in the constructor, so the second node follows
                    // the ground slope.
                    switch (GameScene.tileIndex(this.posX, this.posY)) {
                        case 2:
                            this.shadowNode.rotate(-0.074F, 0.0F, 1.0F, 0.0F);
                            break;
                        case 3:
                            this.shadowNode.rotate(0.074F, 1.0F, 0.0F, 0.0F);
                            break;
                        case 4:
                            this.shadowNode.rotate(-0.074F, 1.0F, 0.0F, 0.0F);
                            break;
                        case 5:
                            this.shadowNode.rotate(0.074F, 0.0F, 1.0F, 0.0F);
                            break;
                    }
                    // After the tilt the node is lifted 20 units and spun with the same phase as
                    // mainNode, so both turn together.
                    this.shadowNode.translate(0.0F, 0.0F, 20.0F);
                    this.shadowNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0xFFF) / 4096.0F, 0.0F, 0.0F, 1.0F);
                    this.shadowNode.endTransform();
                }
                break;
            case 9:
                int clock = GameWorld.clock;
                // The clock is sped up by a squared term: clock 10240 gives (10 * 10 * 4600) >> 10
                // = 449 extra, so 10689; multiplication binds tighter than the shift.
                clock += (clock >> 10) * (clock >> 10) * 4600 >> 10;
                int rollAge = (clock - GameWorld.getEntityTimers()[this.slot]) >> 1;
                // Past 16384 the age is capped and mode 12 is requested, with setMode called only
                // while state[4] is not already 12.
                if (rollAge > 512 && rollAge > 16384) {
                    rollAge = 16384;
                    if (GameWorld.state[4] != 12) {
                        GameWorld.setMode(12);
                    }
                }
                float driftTime = 0.0F;
                // A positive column 5 replaces the age with that value times 128 and adds a drift
                // that moves the node back 2 units per tick and hides it after 1200 ticks; without
                // it the node stays hidden until the age reaches 2048.
                if (GameWorld.getEntities()[this.slot][5] > 0) {
                    driftTime = clock - GameWorld.getEntityTimers()[this.slot];
                    rollAge = GameWorld.getEntities()[this.slot][5] << 7;
                    if (driftTime > 1200.0F) {
                        this.mainNode.hide();
                        break;
                    }
                } else if (rollAge < 2048) {
                    this.mainNode.hide();
                    break;
                }
                // Distance is rollAge * 60 / 512, so the capped age 16384 gives 1920 units.
                float distance = rollAge * 120.0F * 0.5F / 512.0F;
                // The roll is the distance times a constant, wrapped by the loop into the range up
                // to and including 1; rollAge 2048 gives distance 240 and a phase of about 0.287.
                float rollPhase = distance * 0.0011966546F;
                while (rollPhase > 1.0F) {
                    rollPhase--;
                }
                this.mainNode.show();
                this.mainNode.beginTransform();
                // X advances by distance and moves back by twice driftTime, 133 units above the
                // base height.
                this.mainNode.translate(this.posX + distance - 2.0F * driftTime, this.posY, this.posZ + 133.0F);
                this.mainNode.rotate(rollPhase, 0.0F, 1.0F, 0.0F);
                // A fixed quarter turn about Z applied after the roll about Y.
                this.mainNode.rotate(0.25F, 0.0F, 0.0F, 1.0F);
                this.mainNode.endTransform();
                break;
            case 49:
                this.mainNode.beginTransform();
                // Type 49 uses the common spin, lifted 20 units.
                this.mainNode.translate(this.posX, this.posY, this.posZ + 20.0F);
                this.mainNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0xFFF) / 4096.0F, 0.0F, 0.0F, 1.0F);
                this.mainNode.endTransform();
                break;


            case 42:
                // While column 0 still holds 42, only mainNode spins and the other two nodes stay
                // hidden.
                if (GameWorld.getEntities()[this.slot][0] == this.type) {
                    this.shadowNode.hide();
                    if (this.extraNode != null) {
                        this.extraNode.hide();
                    }
                    this.mainNode.beginTransform();
                    this.mainNode.translate(this.posX, this.posY, this.posZ);
                    this.mainNode.rotate(((GameWorld.clock + ((int) this.posX << 1) + ((int) this.posY << 1)) & 0xFFF) / 4096.0F, 0.0F, 0.0F, 1.0F);
                    this.mainNode.endTransform();
                    break;
                }
                // Once column 0 changes, extraNode grows from 1.5 to 2.5 over the first 200 ticks,
                // and shadowNode grows as 1 + age / 150 until that passes 3.5, that is after age
                // 375, when all nodes hide; age 150 gives scale 2.0 and a turn of 150 / 2048.
                // mainNode is hidden in both branches.
                int burstAge = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                if (this.extraNode != null) {
                    if (burstAge > 200) {
                        this.extraNode.hide();
                    } else {
                        float s = 1.5F + (burstAge / 200.0F);
                        this.extraNode.show();
                        this.extraNode.beginTransform();
                        this.extraNode.translate(this.posX, this.posY, this.posZ + 20.0F);
                        this.extraNode.scale(s, s, s);
                        this.extraNode.endTransform();
                    }
                }
                float shadowScale = 1.0F + (burstAge / 150.0F);
                if (shadowScale > 3.5F) {
                    this.mainNode.hide();
                    this.shadowNode.hide();
                    break;
                }
                this.mainNode.hide();
                this.shadowNode.show();
                this.shadowNode.beginTransform();
                this.shadowNode.translate(this.posX, this.posY, this.posZ + 20.0F);
                this.shadowNode.scale(shadowScale, shadowScale, 1.0F);
                this.shadowNode.rotate((burstAge & 0x7FF) / 2048.0F, 0.0F, 0.0F, 1.0F);
                this.shadowNode.endTransform();
                break;


            case 43:
                this.mainNode.beginTransform();
                // All three nodes sit 200 units up; shadowNode turns about Y once per 4096 ticks,
                // and extraNode, 200 units back in Y, takes a quarter turn about Z and then turns
                // about X once per 1024 ticks.
                this.mainNode.translate(this.posX, this.posY, this.posZ + 200.0F);
                this.mainNode.endTransform();
                this.shadowNode.beginTransform();
                this.shadowNode.translate(this.posX, this.posY, this.posZ + 200.0F);
                this.shadowNode.rotate((GameWorld.clock & 0xFFF) / 4096.0F, 0.0F, 1.0F, 0.0F);
                this.shadowNode.endTransform();
                this.extraNode.beginTransform();
                this.extraNode.translate(this.posX, this.posY - 200.0F, this.posZ + 200.0F);
                this.extraNode.rotate(0.25F, 0.0F, 0.0F, 1.0F);
                this.extraNode.rotate((GameWorld.clock & 0x3FF) / 1024.0F, 1.0F, 0.0F, 0.0F);
                this.extraNode.endTransform();
                break;


            case 44:
                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX, this.posY + 70.0F, this.posZ);
                this.mainNode.endTransform();
                // remaining counts down from 2047 to 0 over each 2048-tick cycle, offset by
                // position, and shadowNode shows only below 1600; remaining 1024 gives scale 0.75
                // at Y = posY - 330, and as it falls to 0 the node moves to posY - 130 and shrinks
                // to 0.5.
                int remaining = 0x7FF - ((int) (GameWorld.clock + this.posX + this.posY) & 0x7FF);
                if (remaining < 1600) {
                    float ratio = remaining / 2048.0F;
                    float scaleVal = 0.5F + ratio * 0.5F;
                    float yPos = this.posY - 200.0F - (remaining * 400.0F / 2048.0F) + 70.0F;
                    this.shadowNode.show();
                    this.shadowNode.beginTransform();
                    this.shadowNode.translate(this.posX, yPos, this.posZ + 100.0F);
                    this.shadowNode.scale(scaleVal, scaleVal, scaleVal);
                    this.shadowNode.endTransform();
                    break;
                }
                this.shadowNode.hide();
                break;

            case 45:
                // Ticks since the slot timer, clamped to 0..1024 so the easing below stays within
                // its table range.
                int riseAge = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                if (riseAge > 1024) {
                    riseAge = 1024;
                }
                if (riseAge < 0) {
                    riseAge = 0;
                }
                // This uses the same easing as type 50, through cosTable[256..768]. The shadow is
                // drawn only while the resulting height factor exceeds 0.1.
                int riseIndex = (1024 - riseAge) * (1024 - riseAge) >> 11;
                float rise = -GameWorld.cosTable[256 + riseIndex] / 1024.0F;

                this.mainNode.beginTransform();
                // mainNode rises by up to 240 units as the eased value grows.
                this.mainNode.translate(this.posX, this.posY, this.posZ + rise * 240.0F);
                this.mainNode.endTransform();
                if (rise > 0.1F) {
                    this.shadowNode.show();
                    this.shadowNode.beginTransform();
                    this.shadowNode.translate(this.posX, this.posY, this.posZ);
                    this.shadowNode.scale(1.0F, 1.0F, rise);
                    this.shadowNode.endTransform();
                    break;
                }
                this.shadowNode.hide();
                break;

            case 46:
                // The node hides once this slot's column 0 stops holding 46.
                if (GameWorld.getEntities()[this.slot][0] != 46) {
                    this.mainNode.hide();
                    break;
                }
                int growAge = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                if (growAge > 512) {
                    growAge = 512;
                }
                if (growAge < 0) {
                    growAge = 0;
                }
                // The easing runs over 512 ticks: growIndex goes from 512*512>>9 = 512 down to 0.
                // The scale is 1 minus the table value/2048.
                int growIndex = (512 - growAge) * (512 - growAge) >> 9;
                float growScale = GameWorld.cosTable[256 + growIndex] / -2048.0F + 1.0F;

                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX, this.posY, this.posZ);
                this.mainNode.scale(growScale, growScale, growScale);
                this.mainNode.endTransform();
                break;
            case 47:
                // Each slot is 2048 ticks apart on an 8192-tick cycle. The scale rises as a
                // triangle, min(cyclePos, 8192-cyclePos) * 0.00142857, and is clamped to
                // 0.01..1.7, so it reaches 1.7 after about 1190 ticks. moveX goes up to
                // 8191*60/512, about 960.
                int cyclePos = GameWorld.clock + this.slot * 2048 & 0x1FFF;
                float cycleScale = Math.min(cyclePos, 8192 - cyclePos) * 0.0014285714F;
                cycleScale = Math.max(0.01F, cycleScale);
                cycleScale = Math.min(1.7F, cycleScale);
                float moveX = cyclePos * 120.0F * 0.5F / 512.0F;
                this.mainNode.show();
                // mainNode's transform stays open while shadowNode's is built and closed; each
                // branch below adds its rotations and then closes mainNode.
                this.mainNode.beginTransform();
                this.mainNode.translate(this.posX + moveX, this.posY, this.posZ + 10.0F);
                this.mainNode.scale(cycleScale, cycleScale, cycleScale);
                this.shadowNode.show();
                this.shadowNode.beginTransform();
                this.shadowNode.translate(this.posX + moveX, this.posY, this.posZ + 10.0F);
                this.shadowNode.scale(cycleScale, cycleScale, 1.0F);
                this.shadowNode.rotate(0.5F, 0.0F, 0.0F, 1.0F);
                this.shadowNode.endTransform();
                // While column 0 holds 47 there is only the half turn; otherwise mainNode also
                // wobbles about X by 0.15 times an eased value over 1024 ticks, and after 1000
                // ticks column 0 is set back to 47 and the timer restarted, which ends the wobble.
                if (GameWorld.getEntities()[this.slot][0] == 47) {
                    this.mainNode.rotate(0.5F, 0.0F, 0.0F, 1.0F);
                    this.mainNode.endTransform();
                } else {
                    int wobbleAge = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                    if (wobbleAge > 1024) {
                        wobbleAge = 1024;
                    }
                    if (wobbleAge < 0) {
                        wobbleAge = 0;
                    }
                    int wobbleIndex = (1024 - wobbleAge) * (1024 - wobbleAge) >> 11;
                    float wobble = -GameWorld.cosTable[256 + wobbleIndex] / 1024.0F;

                    this.mainNode.rotate(0.5F, 0.0F, 0.0F, 1.0F);
                    this.mainNode.rotate(0.15F * wobble, 1.0F, 0.0F, 0.0F);
                    this.mainNode.endTransform();
                    int sinceChange = GameWorld.clock - GameWorld.getEntityTimers()[this.slot];
                    if (sinceChange > 1000) {
                        GameWorld.getEntities()[this.slot][0] = 47;
                        GameWorld.getEntityTimers()[this.slot] = GameWorld.clock;
                    }
                }
                break;
            case 68:
            case 69:
            case 71:
            case 72:
            case 75:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 89:
            case 90:
                if (this.mainNode != null) {
                    // The sway reads the cosine table at a quarter turn of its 1024-entry cycle
                    // apart for X and Y. The result is written as a shear by applyTransform and
                    // not as a rotation.
                    float swayX = GameWorld.cosTable[GameWorld.clock >> 2 & 0x3FF] * 0.00025040063F;
                    float swayY = GameWorld.cosTable[(GameWorld.clock >> 2) + 256 & 0x3FF] * 0.00025040063F;
                    // applyTransform replaces the whole matrix without a beginTransform, so the
                    // pose set in the constructor is overwritten each frame before the angle is
                    // applied.
                    applyTransform(this.mainNode, swayX, swayY, this.posX, this.posY, this.posZ);
                    this.mainNode.rotate(this.angle, 0.0F, 0.0F, 1.0F);
                    this.mainNode.endTransform();
                }
                break;
            case 70:
            case 73:
            case 74:
            case 76:
            case 77:
            case 78:
            case 86:
                if (this.mainNode != null) {
                    // fadeIndex runs over 0..1023, advancing one step every 4 ticks and offset by
                    // position; only 0..511 animates, and the rest keeps scale 1 at the base
                    // height. At index 250 fadeAt gives 1, so the node rises 200 units (400 for
                    // type 73), with a table value of 83 for a Z scale of about 1.3.
                    int fadeIndex = (GameWorld.clock + (int) (this.posX + this.posY)) >> 2 & 0x3FF;
                    float scaleZ = 1.0F;
                    float offsetZ = 0.0F;
                    if (fadeIndex < 512) {
                        float base = 200.0F;
                        if (this.type == 73) {
                            base *= 2.0F;
                        }
                        // Reads fadeTable, so initFadeTable must have run before any fade type
                        // renders.
                        scaleZ = fadeTable[fadeIndex] / 64.0F;
                        offsetZ = fadeAt(fadeIndex) * base;
                    }
                    this.mainNode.beginTransform();
                    this.mainNode.translate(this.posX, this.posY, this.posZ + offsetZ);
                    this.mainNode.rotate(this.angle, 0.0F, 0.0F, 1.0F);
                    this.mainNode.scale(1.0F, 1.0F, scaleZ);
                    this.mainNode.endTransform();
                }
                break;
            default:
                // Types with no case of their own only close the transform, keeping the
                // constructor's pose.
                if (this.mainNode != null) {
                    this.mainNode.endTransform();
                }
                break;
        }
    }

    /**
     * A parabola that is 0 outside 150..350, peaks at 1 at index 250 and reaches 0 again at both
     * ends; index 200 gives 1 - 0.0001 * 2500 = 0.75.
     */
    private static float fadeAt(int index) {
        if (index < 150) {
            return 0.0F;
        }
        if (index > 350) {
            return 0.0F;
        }
        int dx = index - 250;
        return 1.0F - 0.0001F * dx * dx;
    }

    /**
     * Fills four segments with decaying curves whose values stay within 40..84, so dividing by 64
     * gives 0.625 to 1.3125. Entry 149 is 40 and the entries walk back toward 64 at index 0; 150
     * starts at 40 and climbs toward 84; 350 starts at 84 and falls toward 40; 380 starts at 40
     * and climbs toward 64. Each decay factor is set to 0 once it drops below 0.001.
     */
    public static void initFadeTable() {
        fadeTable = new byte[512];
        float f = 1.0F;
        for (int i = 149; i >= 0; i--) {
            fadeTable[i] = (byte) (64.0F - 24.0F * f);
            f *= 0.97F;
            if (f < 0.001F) {
                f = 0.0F;
            }
        }
        float g = 1.0F;
        for (int j = 150; j < 350; j++) {
            fadeTable[j] = (byte) (84.0F - 44.0F * g);
            g *= 0.95F;
            if (g < 0.001F) {
                g = 0.0F;
            }
        }
        float h = 1.0F;
        for (int k = 350; k < 380; k++) {
            fadeTable[k] = (byte) (84.0F + 44.0F * (h - 1.0F));
            h *= 0.9F;
            if (h < 0.001F) {
                h = 0.0F;
            }
        }
        float m = 1.0F;
        for (int n = 380; n < 512; n++) {
            fadeTable[n] = (byte) (64.0F - 24.0F * m);
            m *= 0.97F;
            if (m < 0.001F) {
                m = 0.0F;
            }
        }
    }

    // Writes a shear (shearX, shearY) and a translation (tx, ty, tz) straight into the node's transform matrix
    private static void applyTransform(SceneNode node, float shearX, float shearY, float tx, float ty, float tz) {
        // In the row-major layout, entries 2 and 6 are column 2 of rows 0 and 1, so x gains shearX
        // * z and y gains shearY * z and higher points shift further; entries 3, 7 and 11 hold the
        // translation.
        shearMatrix[2] = shearX;
        shearMatrix[6] = shearY;
        shearMatrix[3] = tx;
        shearMatrix[7] = ty;
        shearMatrix[11] = tz;
        node.transform.set(shearMatrix);
    }

    public static void initSprites() {
        // The guard makes the setup run once, which matters because the loops below scale the
        // static offset and direction arrays in place, and a second pass would scale them again.
        if (spriteBuffer != null) {
            return;
        }
        for (int i = 0; i < spriteOffsets.length; i++) {
            spriteOffsets[i][0] = (int) (400.0F * spriteOffsets[i][0]);
            spriteOffsets[i][1] = (int) (400.0F * spriteOffsets[i][1]);
        }
        for (int i = 0; i < spriteDirs.length; i++) {
            // Each direction is normalised and set to length 360; {10, 5} has length about 11.18
            // and becomes roughly 322 by 161 before truncation.
            float dx = spriteDirs[i][0];
            float dy = spriteDirs[i][1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            float invLength = 1.0F / length;
            dx *= invLength * 360.0F;
            dy *= invLength * 360.0F;
            spriteDirs[i][0] = (int) dx;
            spriteDirs[i][1] = (int) dy;
        }
        spriteTransform = new Transform();
        spriteBuffer = new VertexBuffer();
        PolygonMode polygonMode = new PolygonMode();
        polygonMode.setCulling(162);
        spriteAppearance = new Appearance();
        spriteAppearance.setPolygonMode(polygonMode);
        // 25 vertices of 3 components each, with positions stored as 2-byte shorts and colours as
        // single bytes; the position scale of 0.1 turns 400 stored units into 40.
        positionArray = new VertexArray(25, 3, 2);
        colorArray = new VertexArray(25, 3, 1);
        spriteBuffer.setColors(colorArray);
        spriteBuffer.setPositions(positionArray, 0.1F, null);
        vertexCoords = new short[75];
        vertexColors = new byte[75];
        int index = 0;
        // Each strip gets only its vertices 0 and 1 here, at z 0 and at the base point plus or
        // minus 1.5 times the direction; the 9 shorts skipped per strip are its vertices 2 to 4,
        // which updateVertices fills.
        for (int i = 0; i < 5; i++) {
            vertexCoords[index++] = (short) (spriteOffsets[i][0] - spriteDirs[i][0] * 3 / 2);
            vertexCoords[index++] = (short) (spriteOffsets[i][1] - spriteDirs[i][1] * 3 / 2);
            vertexCoords[index++] = 0;
            vertexCoords[index++] = (short) (spriteOffsets[i][0] + spriteDirs[i][0] * 3 / 2);
            vertexCoords[index++] = (short) (spriteOffsets[i][1] + spriteDirs[i][1] * 3 / 2);
            vertexCoords[index++] = 0;
            index += 9;
        }
        // Five strips of five consecutive indices each, so every strip forms three triangles.
        int[] indices = new int[25];
        int[] strips = new int[5];
        for (int i = 0; i < 5; i++) {
            strips[i] = 5;
        }
        for (int i = 0; i < 25; i++) {
            indices[i] = i;
        }
        spriteStrips = new TriangleStripArray(indices, strips);
    }

    private static void updateVertices(int time) {
        // Returns early when the clock has not moved since the last rebuild, so several type-50
        // objects in one tick share one update.
        if (lastTick == time) {
            return;
        }
        lastTick = time;
        int layer = 0;
        // layer is i mod 5: the two base vertices of each strip are (200, 255, 200), and vertices
        // 2 to 4 get red and blue 50 and green 170 plus the table value shifted right by 4,
        // varying with strip and time.
        for (int i = 0; i < 25; i++) {
            int shade = GameWorld.cosTable[i * 140 - time & 0x3FF] >> 4;
            byte red = (byte) ((layer < 2) ? 200 : 50);
            byte green = (byte) ((layer < 2) ? 255 : (170 + shade));
            byte blue = red;
            green = (byte) Math.min(green, 255);
            vertexColors[3 * i + 0] = red;
            vertexColors[3 * i + 1] = green;
            vertexColors[3 * i + 2] = blue;
            layer++;
            if (layer >= 5) {
                layer = 0;
            }
        }
        // The top three vertices of each strip shift along its direction by offset * dir / 1024;
        // vertices 2 and 3 sit at plus or minus the direction at half height, and vertex 4 at the
        // base point at full height. Height is 2300 minus the table at offsetIndex squared >> 10,
        // so offsetIndex 512 reads entry 256. The masks keep negative differences within 0..1023.
        for (int i = 0; i < 5; i++) {
            short offset = GameWorld.cosTable[i * 140 - time & 0x3FF];
            int offsetIndex = i * 160 - time / 2 & 0x3FF;
            int heightIndex = offsetIndex * offsetIndex >> 10;
            short height = (short) (2300 - GameWorld.cosTable[heightIndex]);
            // The first short of vertex 2 of strip i; strip 1 gives (5 + 2) * 3 = 21.
            int baseIdx = (i * 5 + 2) * 3;
            int sx = spriteOffsets[i][0];
            int sy = spriteOffsets[i][1];
            int dx = spriteDirs[i][0];
            int dy = spriteDirs[i][1];
            vertexCoords[baseIdx++] = (short) (sx - dx + (offset * dx >> 10));
            vertexCoords[baseIdx++] = (short) (sy - dy + (offset * dy >> 10));
            vertexCoords[baseIdx++] = (short) (height >> 1);
            vertexCoords[baseIdx++] = (short) (sx + dx + (offset * dx >> 10));
            vertexCoords[baseIdx++] = (short) (sy + dy + (offset * dy >> 10));
            vertexCoords[baseIdx++] = (short) (height >> 1);
            vertexCoords[baseIdx++] = (short) sx;
            vertexCoords[baseIdx++] = (short) sy;
            vertexCoords[baseIdx] = height;
        }
        // Both whole arrays are uploaded on each rebuild.
        positionArray.set(0, 25, vertexCoords);
        colorArray.set(0, 25, vertexColors);
    }

    private static void drawSprite(float x, float y, float z, float rotation, float scale) {
        // Resets the shared transform on each call, then translates, turns about Z by the rotation
        // fraction times 360 degrees and scales Z before rendering at once through ModelLoader's
        // renderer.
        spriteTransform.setIdentity();
        spriteTransform.postTranslate(x, y, z);
        spriteTransform.postRotate(rotation * 360.0F, 0.0F, 0.0F, 1.0F);
        spriteTransform.postScale(1.0F, 1.0F, scale);
        ModelLoader.getRenderer().render(spriteBuffer, spriteStrips, spriteAppearance, spriteTransform);
    }
}
