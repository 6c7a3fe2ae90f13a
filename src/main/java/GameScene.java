/*
 * Runs a side-scrolling platform level on a dedicated thread that ticks about every 50 ms while
 * the canvas screen state is 2. Each tick advances a small state machine (0 intro countdown, 1
 * play, 2 level-complete countdown, 3 game-over countdown, 4 final picture) and then repaints
 * synchronously. In play, updatePlayer applies the held-key flags that keyPressed and keyReleased
 * set, updateCamera follows the player, updateEnemies moves enemies along polyline platforms and
 * tests collisions, and updateEffects drifts ambient effects. Platforms are polylines read from a
 * level file; findPlatform and platformOffset locate the surface under any point. paint draws the
 * frame but also advances several pieces of state (gate effect, falling drops, capture countdown,
 * moving-platform phase), so it must run once per tick.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can hand itself to the game thread; all level, player and
 * enemy state lives in the public fields and is shared by run, paint and the key handlers.
 */
public final class GameScene implements Runnable {

    public Image backImage;
    public Image messageBoxImage;
    public Image finalImage;
    public Image menuImage;

    public SpriteSheet itemSprites;
    public SpriteSheet playerSprites;
    public SpriteSheet bearSprites;
    public SpriteSheet boySprites;
    public SpriteSheet manSprites;
    public SpriteSheet sexSprites;

    public Thread gameThread;
    /**
     * Accumulated tick duration and tick count, both only ever increased in run.
     */
    public long totalTimeMs = 0L;
    public long frameCount = 0L;
    /**
     * Frames left in the current countdown; 25 frames at 50 ms is about 1.25 s. The capture
     * sequence in paint reuses it while state is 1.
     */
    public int stateTimer;
    /**
     * Zero-based level index; run advances through 9, and finishing level 9 switches to state 4.
     */
    public int level;

    /**
     * Held-direction flags written by the key handlers and cleared by updatePlayer whenever input
     * is blocked.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;


    public boolean rightHeld;
    /**
     * Set by FIRE; updatePlayer consumes it to start a throw when no projectile is active.
     */
    public boolean throwRequested;

    /**
     * 0 intro countdown, 1 playing, 2 level complete countdown, 3 game over countdown, 4 final
     * picture.
     */
    public int state;

    /**
     * Top-left of the view in level pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position before the latest updateCamera; updateEffects uses the difference for
     * parallax.
     */
    public int lastCameraX;
    public int lastCameraY;

    /**
     * Level width in 24 px tiles, so the playable width is levelColumns * 24 pixels.
     */
    public int levelColumns;

    public int playerX;
    public int playerY;
    /**
     * Player x at the previous camera update; updateCamera moves the camera by the change since
     * then.
     */
    public int lastPlayerX;
    /**
     * Velocities in pixels per frame; horizontal is clamped to plus or minus 9.
     */
    public int playerVelX;
    public int playerVelY;

    public int playerHeight;
    public int playerWidth;

    /**
     * Sprite ids into itemSprites, one per object; 255 marks an empty or removed slot.
     */
    public int[] objectTypes;
    /**
     * For spout objects (types 36..38), the y of each of three falling drops, staggered 72 px
     * apart.
     */
    public int[][] objectDropYs;
    /**
     * Index paint starts its object scan from, moved so objects well left of the view are skipped.
     */
    public int objectCursor;
    public int[] objectXs;
    public int[] objectYs;

    /**
     * Four key flags: picking up object types 26..29 sets the flag for type minus 26, and gate
     * types 22..25 consume the flag for type minus 22.
     */
    public boolean[] collectedFlags = {
        false, false, false, false
    };

    /**
     * Gate opening effect as {frame counter, gate kind 0..3, x, y, object index}; a counter of 25
     * or more means idle, which is why loadLevel sets it to 255.
     */
    public int[] gateEffect = {
        0, 0, 0, 0, 0
    };

    /**
     * Pickups drawn from itemSprites; type 8 is collected by touch and adds to coinCount, 255
     * marks a collected pickup.
     */
    public int[] pickupTypes;
    public int pickupCursor;
    /**
     * Enemy kind per index: 0, 1, 2, 5, 6, 7, 8 and 9..20 each get their own enemyData layout,
     * assigned in loadLevel.
     */
    public int[] enemyKinds;
    public int[] pickupXs;
    public int[] pickupYs;
    public int[] enemyXs;
    /**
     * Wrapped lines shown above the player while speechTimer counts down.
     */
    public String[] speechLines;

    public boolean facingLeft;
    /**
     * Player animation counter: 0..7 walking, 8..13 climbing, 32..35 throwing; in modes 2 and 4 it
     * times the enemy sequence instead.
     */
    public int animFrame;
    /**
     * Projectile state: hitStage 0 means flying by hitStep px per frame, 1..8 are impact frames
     * drawn at the enemy in hitIndex.
     */
    public boolean hitActive;
    public int hitStage;
    public int hitStep;
    public int hitX;
    public int hitY;

    /**
     * Set when a falling drop touches the player; paint then plays a 25-frame sequence and
     * switches to mode 3.
     */
    public boolean captured;
    /**
     * Path and segment under the player, -1 when airborne; in mode 5 platformIndex instead holds
     * the index of the ridden moving-platform enemy.
     */
    public int platformIndex;
    public int platformSegment;
    public int[] enemyYs;
    /**
     * Per-enemy state arrays whose layout depends on enemyKinds, as built in loadLevel.
     */
    public int[][] enemyData;
    /**
     * Platform polylines in pixels with x ascending; a two-point path whose two x values are equal
     * is treated as a vertical, climbable path.
     */
    public int[][] platformXs;
    public int[][] platformYs;
    public boolean onPlatform;
    /**
     * targetEnemy is the kind 1 enemy engaged in modes 1 and 2; hitEnemy is the enemy involved in
     * mode 2 or mode 4.
     */
    public int targetEnemy;
    public int hitEnemy;
    /**
     * Coins collected from type 8 pickups; at least one is needed to engage a kind 1 enemy, and
     * each finished engagement spends one.
     */
    public int coinCount;
    /**
     * Kind 1 enemies still to be dealt with; when it reaches 0 the level ends with state 2.
     */
    public int enemyCount;
    /**
     * 0 normal, 1 engaged with a kind 1 enemy, 2 interrupted by a kind 0 enemy, 3 recovering after
     * a loss, 4 caught by a walking enemy, 5 riding a moving platform.
     */
    public int playerMode;
    public int actionTimer;
    /**
     * Random 0..4 chosen when mode 1 starts; it only shifts which sprite frames mode 1 draws.
     */
    public int attackPower;
    /**
     * Meter in 0..10000, drawn as a bar up to 54 px wide; mode 1 fills it and every frame drains
     * 5.
     */
    public int chargeMeter;

    /**
     * Tutorial hint state; hintOffset is the index in string 48 where the next '|'-separated chunk
     * starts.
     */
    public int hintOffset;
    public int hintTimer;
    public String[] hintLines;
    public boolean hintAtPlayer;
    /**
     * Horizontal offset of the mode 1 overlay and the direction it slides, 24 px per frame.
     */
    public int scrollOffset = 0;
    public int scrollDir = 0;

    /**
     * Frames left for the player's speech; 0 means idle, which several triggers require before
     * starting new speech.
     */
    public int speechTimer;
    public int speakingEnemy;
    public int enemySpeechTimer;
    public String[] enemySpeech;
    /**
     * Oscillates between -3 and 3 in steps of 1 (bobStep flips when it passes 2 or -2), used to
     * bob the kind 3 gate effect by 3 px per step.
     */
    public int bobPhase;
    public int bobStep;
    /**
     * Decremented when a mode 3 recovery starts; entering mode 3 with 0 lives ends the game.
     */
    public int lives;
    /**
     * Amount still to be moved into chargeMeter, at most 50 per frame.
     */
    public int scrollVelocity;

    /**
     * Starts the thread at once; run only sleeps until the canvas switches to screen state 2,
     * which startLevel does after the level is loaded.
     */
    public GameScene() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Images are loaded before the level because loadLevel calls updateCamera, which reads
     * playerHeight, and playerMode is reset first because updateCamera branches on it.
     */
    public final void startLevel(int selectedLevel) {
        level = selectedLevel;
        loadImages();
        playerMode = 0;
        loadLevel();

        // switch the canvas to the game screen
        Main.canvas.screenState = 2;
    }

    /**
     * Only flips the screen state, so play continues from the fields exactly as they were left.
     */
    public static void resumeGame() {
        Main.canvas.screenState = 2;
    }

    /**
     * Background index is level * 4 / 10: levels 0..2 use 0, 3..4 use 1, 5..7 use 2, 8..9 use 3.
     * Sprite frame entries [3] and [4] are read as width and height. Any failure prints a message
     * and leaves later fields unset.
     */
    private void loadImages() {
        try {
            releaseImages();

            backImage = Image.createImage("/img/back" + (level * 4 / 10) + ".png");
            menuImage = Image.createImage("/img/gmenu.png");
            messageBoxImage = Image.createImage("/img/msg3.png");

            itemSprites = new SpriteSheet("/mi/items.mi");
            playerSprites = new SpriteSheet("/mi/player.mi");
            bearSprites = new SpriteSheet("/mi/bear.mi");
            boySprites = new SpriteSheet("/mi/boy.mi");
            manSprites = new SpriteSheet("/mi/man.mi");
            sexSprites = new SpriteSheet("/mi/sex.mi");
            // The hint speaker's sheet is only loaded for level 0, the only level whose loadLevel
            // starts a hint.
            if (level == 0) {
                grandmaSprites = new SpriteSheet("/mi/grandma.mi");
            }

            addonSprites = new SpriteSheet("/mi/addon.mi");
            barSprites = new SpriteSheet("/mi/bar.mi");

            playerWidth = playerSprites.frames[0][3];
            playerHeight = playerSprites.frames[0][4];
            // The enemy hit box comes from bear frame 10, with height stretched by half; it is
            // used for projectile hits and for walking enemies catching the player.
            hitWidth = bearSprites.frames[10][3];
            hitHeight = bearSprites.frames[10][4] * 3 / 2;
        } catch (Exception e) {
            System.out.println("Cannot load images");
        }
    }

    /**
     * Drops sheet and image references so memory can be reclaimed before loading the next set;
     * menuImage and finalImage are not cleared here.
     */
    private void releaseImages() {
        itemSprites = null;
        playerSprites = null;
        bearSprites = null;
        boySprites = null;
        manSprites = null;
        sexSprites = null;
        grandmaSprites = null;
        addonSprites = null;
        barSprites = null;
        backImage = null;
        messageBoxImage = null;
    }

    private void loadLevel() {
        try {
            // Clears capture and all four key flags; a gate counter of 255 keeps the gate effect
            // idle.
            captured = false;
            collectedFlags[0] = collectedFlags[1] = collectedFlags[2] = collectedFlags[3] = false;
            gateEffect[0] = 255;

            // Byte layout: levelColumns, one skipped byte, objects, pickups, platform paths,
            // player start, then enemies. Coordinates are in 24 px tiles, so 255 gives at most
            // 6120 px.
            InputStream is = getClass().getResourceAsStream("/levels/level" + level + ".dat");
            levelColumns = is.read();
            is.read();

            // 20 spare slots are appended for randomly inserted bonus items. For example, a count
            // of 10 gives 30 slots; entries at or beyond objectCount - remainingItems stay 255.
            int objectCount = is.read() + 20;
            objectTypes = null;
            objectXs = null;
            objectYs = null;
            objectDropYs = null;

            objectTypes = new int[objectCount];
            objectXs = new int[objectCount];
            objectYs = new int[objectCount];
            objectDropYs = new int[objectCount][];

            int remainingItems = 20;
            Random rnd = new Random();
            for (int i = 0; i < objectCount; i++) {
                // remainingItems shrinks by one for each inserted bonus, so the file entries shift
                // up one slot and the empty tail shrinks; each file entry is still read exactly
                // once.
                if (i >= objectCount - remainingItems) {
                    objectTypes[i] = 255;
                    continue;
                }
                objectTypes[i] = is.read();
                // Types 30..33 become 36..39; 36..38 are the spouts that paint gives falling
                // drops.
                if (objectTypes[i] >= 30 && objectTypes[i] <= 33) {
                    objectTypes[i] += 6;
                } else if (objectTypes[i] < 5 && level >= 5) {
                    // From level 5 on, types 0..4 are shifted to 42..46 to use a different set of
                    // item sprites.
                    objectTypes[i] += 42;
                }
                objectXs[i] = is.read() * 24;
                objectYs[i] = is.read() * 24;
                // Three drops start at the object and 72 and 144 px below it, so they fall
                // staggered.
                objectDropYs[i] = new int[3];
                objectDropYs[i][0] = objectYs[i];
                objectDropYs[i][1] = objectYs[i] + 72;
                objectDropYs[i][2] = objectYs[i] + 144;
                // Each type 0 object has about a 1 in 4 chance (the remainder is 0 for positive
                // and negative values alike) of getting a bonus item of type 47..50 at the same
                // spot. While remainingItems is positive, i < objectCount - remainingItems
                // guarantees i + 1 is inside the array, and ++i keeps the loop from reading a file
                // entry into that slot.
                if (remainingItems > 0 && objectTypes[i] == 0) {
                    int roll = rnd.nextInt();
                    if (roll % 4 == 0) {
                        objectTypes[++i] = 47 + Math.abs(rnd.nextInt()) % 4;
                        objectXs[i] = objectXs[i - 1];
                        objectYs[i] = objectYs[i - 1];
                        objectDropYs[i] = new int[3];
                        objectDropYs[i][0] = objectYs[i];
                        objectDropYs[i][1] = objectYs[i] + 72;
                        objectDropYs[i][2] = objectYs[i] + 144;
                        remainingItems--;
                    }
                }
            }
            objectCursor = 0;

            // Pickups carry no extra data: type, then x and y in tiles.
            int pickupCount = is.read();
            pickupTypes = null;
            pickupXs = null;
            pickupYs = null;
            pickupTypes = new int[pickupCount];
            pickupXs = new int[pickupCount];
            pickupYs = new int[pickupCount];
            for (int i = 0; i < pickupCount; i++) {
                pickupTypes[i] = is.read();
                if (pickupTypes[i] < 5 && level >= 5) {
                    pickupTypes[i] += 42;
                }
                pickupXs[i] = is.read() * 24;
                pickupYs[i] = is.read() * 24;
            }
            pickupCursor = 0;

            // Each path is a point count followed by that many tile coordinate pairs.
            int segmentCount = is.read();
            if (platformXs != null) {
                for (int i = 0; i < platformXs.length; i++) {
                    platformXs[i] = null;
                    platformYs[i] = null;
                }
            }
            platformXs = null;
            platformYs = null;
            platformXs = new int[segmentCount][];
            platformYs = new int[segmentCount][];

            for (int i = 0; i < segmentCount; i++) {
                int pointCount = is.read();
                platformXs[i] = new int[pointCount];
                platformYs[i] = new int[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    platformXs[i][j] = is.read() * 24;
                    platformYs[i][j] = is.read() * 24;
                }
            }

            playerX = is.read() * 24;
            playerY = is.read() * 24;
            lastPlayerX = playerX;
            playerVelX = 0;
            playerVelY = 0;
            facingLeft = false;
            onPlatform = true;
            animFrame = 0;
            hitActive = false;

            // Drops the start point onto the nearest path surface at or below it; found[2] is that
            // vertical distance.
            int[] found = findPlatform(playerX, playerY);
            platformIndex = found[0];
            platformSegment = found[1];
            playerY += found[2];

            speechLines = null;
            // This local count covers every enemy entry, while the field this.enemyCount only
            // counts kind 1 enemies.
            int enemyCount = is.read();
            enemyKinds = null;
            enemyXs = null;
            enemyYs = null;
            enemyData = null;

            enemyKinds = new int[enemyCount];
            enemyXs = new int[enemyCount];
            enemyYs = new int[enemyCount];
            enemyData = new int[enemyCount][];
            this.enemyCount = 0;
            for (int i = 0; i < enemyCount; i++) {
                enemyKinds[i] = is.read();
                enemyXs[i] = is.read() * 24;
                enemyYs[i] = is.read() * 24;
                // Kind 0 walker: {x step 3, path, segment, wait counter}, starting on the path
                // under its spawn point.
                if (enemyKinds[i] == 0) {
                    enemyData[i] = new int[4];
                    enemyData[i][0] = 3;
                    int[] platform = findPlatform(enemyXs[i], enemyYs[i]);
                    enemyData[i][1] = platform[0];
                    enemyData[i][2] = platform[1];
                    enemyData[i][3] = 0;
                    enemyYs[i] += platform[2];
                } else if (enemyKinds[i] == 1) {
                    this.enemyCount++;
                    enemyData[i] = new int[4];
                    enemyData[i][0] = 0;
                    enemyData[i][1] = 0;
                    enemyData[i][2] = 0;
                    enemyData[i][3] = is.read();
                } else if (enemyKinds[i] == 2 || enemyKinds[i] == 5
                        || enemyKinds[i] == 7 || enemyKinds[i] == 8) {
                    enemyData[i] = new int[5];
                    enemyData[i][0] = 3;
                    int[] platform = findPlatform(enemyXs[i], enemyYs[i]);
                    enemyData[i][1] = platform[0];
                    enemyData[i][2] = platform[1];
                    enemyData[i][3] = 1;
                    enemyData[i][4] = 0;
                    enemyYs[i] += platform[2];
                } else if (enemyKinds[i] == 6) {
                    enemyData[i] = null;
                } else if (enemyKinds[i] >= 9 && enemyKinds[i] <= 20) {
                    enemyData[i] = new int[4];
                    int dir = (enemyKinds[i] - 9) % 4;
                    int span = 1 + (enemyKinds[i] - 9) / 4;
                    enemyData[i][0] = 4 * span * 24 * (dir == 0 ? 2 : dir == 1 ? 1 : dir == 2 ? 0 : -1);
                    enemyData[i][1] = 4 * span * 24 * (dir == 0 ? 0 : dir == 1 ? 1 : dir == 2 ? 2 : 1);
                    enemyData[i][2] = 0;
                    enemyData[i][3] = 1;
                }
            }

            // A hintTimer of 0 makes the first play frame load the first hint chunk; -1 disables
            // hints for other levels.
            if (level == 0) {
                hintOffset = 0;
                hintTimer = 0;
                hintLines = null;
                hintAtPlayer = true;
            } else {
                hintTimer = -1;
            }

            chargeMeter = 0;
            bobPhase = 0;
            bobStep = 1;
            scrollVelocity = 0;
            // Five effect slots; paint draws the first two behind the level and the rest in front.
            effects = null;
            effects = new int[5][];

            // Places the player a quarter of the screen from the left edge: with a 240 px screen
            // the camera starts at playerX - 60.
            cameraX = playerX - Main.canvas.width / 2 + Main.canvas.width / 4;
            cameraY = 0;
            lastCameraX = cameraX;
            lastCameraY = 0;

            // Applies the vertical placement and level clamping before the first frame;
            // lastPlayerX equals playerX here so there is no extra shift.
            updateCamera();

            // The intro countdown runs 25 frames before play starts.
            state = 0;
            stateTimer = 25;
            is.close();
        } catch (Exception e) {
            System.out.println("Cannot load level");
        }
    }

    /**
     * Wraps text into lines of at most 12 characters, breaking at the last space seen, forcing a
     * break at '\n' and dropping '\r'. Traced: "hello big world" overflows on the 'r' of "world",
     * emits "hello big", and keeps "wor", giving "hello big" and "world"; the increment of
     * breakPos skips the space at the break.
     */
    private static String[] wrapText(String text) {
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        String line = "";
        int breakPos = 0;

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == ' ') {
                breakPos = line.length();
            }
            if (chars[i] == '\n') {
                lines.addElement(line);
                line = "";
                continue;
            }
            if (chars[i] != '\r') {
                line = line + chars[i];
            }
            if (line.length() > 12) {
                lines.addElement(line.substring(0, breakPos));
                if (i < chars.length - 1) {
                    breakPos++;
                }
                line = line.substring(breakPos);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Frame loop; a frame that takes less than 50 ms sleeps for the rest, so play runs at up to 20
     * frames per second, and slower frames are not delayed further.
     */
    public final void run() {
        try {
            while (true) {
                // Off the game screen the loop only polls once a second, leaving all game state
                // untouched.
                if (Main.canvas.screenState != 2) {
                    Thread.sleep(1000L);
                    continue;
                }
                long startTime = System.currentTimeMillis();
                // Player first so the camera follows the new position; enemies then use the
                // updated player and camera; effects last because they read the camera change of
                // this frame.
                if (state == 1) {
                    updatePlayer();
                    updateCamera();
                    updateEnemies();
                    updateEffects();
                } else if (state == 0) {
                    stateTimer--;
                    if (stateTimer <= 0) {
                        state = 1;
                        Random rnd = new Random();
                        // A random line from strings 13..16 greets the start of play, and the coin
                        // counter starts at 0.
                        speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 4 + 13]);
                        speechTimer = 25;
                        coinCount = 0;
                    }
                } else if (state == 2) {
                    stateTimer--;
                    if (stateTimer <= 0) {
                        // Levels 0..8 lead to the next level, storing the highest unlocked level
                        // in the menu only when it grows; finishing level 9 releases the level art
                        // and shows the final picture.
                        if (level < 9) {
                            if (level + 1 > Main.menu.levelCount) {
                                Main.menu.levelCount = level + 1;
                                Main.menu.save();
                            }
                            startLevel(level + 1);
                            ScreenManager.show(1);
                        } else {
                            state = 4;
                            try {
                                releaseImages();
                                finalImage = Image.createImage("/img/final.png");
                                ScreenManager.show(4);
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (state == 3) {
                    // Clears held directions every frame of the game-over countdown so nothing
                    // stays pressed when the menu returns.
                    stateTimer--;
                    upHeld = false;
                    downHeld = false;
                    leftHeld = false;
                    rightHeld = false;
                    if (stateTimer <= 0) {
                        Main.menu.setMode(0);
                    }
                }
                // serviceRepaints blocks until paint has run, so the state that paint advances
                // moves exactly once per loop iteration and in step with the updates.
                Main.canvas.repaint();
                Main.canvas.serviceRepaints();
                long duration = System.currentTimeMillis() - startTime;
                totalTimeMs += duration;
                frameCount++;
                if (50L > duration) {
                    Thread.sleep(50L - duration);
                }
            }
        } catch (Exception e) {
            System.out.println("Game run exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns {path, segment, distance}, where distance is how far below y the surface lies at x,
     * picking the closest non-negative one; it is {-1, -1, 65536} if none. Vertical paths are
     * skipped and x must fall in [first x, last x) of a path. Example: for points (0,240) and
     * (96,192), x = 48 and y = 200 give 240 - 200 - 48 * 48 / 96 = 16.
     */
    private int[] findPlatform(int x, int y) {
        int[] result = {
            -1, -1, 65536
        };
        for (int i = 0; i < platformXs.length; i++) {
            if (platformXs[i].length == 2 && platformXs[i][0] == platformXs[i][1]) {
                continue;
            }
            if (x < platformXs[i][0] || x >= platformXs[i][platformXs[i].length - 1]) {
                continue;
            }
            for (int j = 0; j < platformXs[i].length - 1; j++) {
                if (x >= platformXs[i][j] && x < platformXs[i][j + 1]) {
                    int dist = platformOffset(x, y, i, j);
                    if (dist >= 0 && dist < result[2]) {
                        result[0] = i;
                        result[1] = j;
                        result[2] = dist;
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Linear interpolation of the segment's y at x minus y; positive means the surface is below
     * the point, negative means the point has sunk under it. Integer division truncates toward
     * zero. Callers only pass segments whose end x values differ.
     */
    private int platformOffset(int x, int y, int platIdx, int segIdx) {
        return platformYs[platIdx][segIdx] - y + (platformYs[platIdx][segIdx + 1] - platformYs[platIdx][segIdx]) * (x - platformXs[platIdx][segIdx]) / (platformXs[platIdx][segIdx + 1] - platformXs[platIdx][segIdx]);
    }

    private void updatePlayer() {
        // hintTimer: -1 means no hint, 0 loads the next '|'-separated chunk of string 48, and
        // positive values count 25 frames down to the next chunk. While it is not -1, input is
        // ignored.
        if (hintTimer == 0) {
            // hintAtPlayer stays true only for the first chunk. Later chunks are shown at the kind
            // 6 enemy instead of the player.
            if (hintOffset != 0) {
                hintAtPlayer = false;
            }
            int nextBreak = Main.strings[48].indexOf("|", hintOffset);
            if (nextBreak == -1) {
                hintTimer = -1;
                hintLines = null;
            } else {
                hintLines = wrapText(Main.strings[48].substring(hintOffset, nextBreak));
                hintOffset = nextBreak + 1;
                hintTimer = 25;
            }
        } else if (hintTimer > 0) {
            hintTimer--;
        }

        // Moves pending scrollVelocity into the meter at most 50 per frame; 120 arrives as 50, 50
        // and 20 over three frames.
        if (scrollVelocity >= 50) {
            chargeMeter += 50;
            scrollVelocity -= 50;
        } else if (scrollVelocity <= -50) {
            chargeMeter -= 50;
            scrollVelocity += 50;
        } else {
            chargeMeter += scrollVelocity;
            scrollVelocity = 0;
        }
        if (chargeMeter < 0) {
            chargeMeter = 0;
        } else if (chargeMeter > 10000) {
            chargeMeter = 10000;
        }

        // Input is ignored while captured, in modes 1, 2 and 4, or during a hint. downHeld is left
        // alone because it is how mode 1 is exited below.
        if (!captured && playerMode != 1 && playerMode != 2 && playerMode != 4 && hintTimer == -1) {
            // input allowed
        } else {
            upHeld = false;
            leftHeld = false;
            rightHeld = false;
            throwRequested = false;
        }

        // Speech lines disappear on the frame the timer reaches 0.
        if (speechTimer > 0) {
            speechTimer--;
            if (speechTimer == 0) {
                speechLines = null;
            }
        }

        // On a vertical path the else-if prevents throwing.
        boolean onVerticalPath = false;
        if (onPlatform && platformXs[platformIndex].length == 2 && platformXs[platformIndex][0] == platformXs[platformIndex][1]) {
            onVerticalPath = true;
        } else if (throwRequested && !hitActive) {
            // Frame 32 starts the throw animation 32..35; the projectile starts two thirds of the
            // player's height above the feet and moves 12 px per frame in the facing direction.
            animFrame = 32;
            throwRequested = false;
            hitActive = true;
            hitStage = 0;
            hitX = playerX;
            hitY = playerY - playerHeight * 2 / 3;
            hitStep = 12 * (facingLeft ? -1 : 1);
        }

        // An enemy hit sets hitStage to 1; it then counts up and the projectile ends after stage
        // 8. Leaving the screen horizontally also ends it.
        if (hitActive) {
            if (hitStage == 0) {
                hitX += hitStep;
            } else {
                hitStage++;
                if (hitStage > 8) {
                    hitActive = false;
                }
            }
            if (hitX - cameraX < 0 || hitX - cameraX >= Main.canvas.width) {
                hitActive = false;
            }
        }

        if (downHeld && playerMode == 1) {
            downHeld = false;
            playerMode = 0;
        }

        // The drain happens before the mode 1 gain, so the net gain per frame is 128 / (extra byte
        // + 1) - 5. Extra byte 0 gives 123 per frame, about 82 frames to 10000; extra byte 3 gives
        // 27, about 371 frames.
        if (chargeMeter >= 5) {
            chargeMeter -= 5;
        }

        // Modes 0, 3 and 5 go on to movement. In mode 3 the first frame (actionTimer 0) costs a
        // life and empties the meter, and after 100 frames, about 5 s, the player returns to mode
        // 0.
        if (playerMode != 1 && playerMode != 2 && playerMode != 4) {
            if (playerMode == 3) {
                if (lives == 0) {
                    state = 3;
                    ScreenManager.show(3);
                    stateTimer = 25;
                    return;
                }
                if (actionTimer == 0) {
                    lives--;
                    chargeMeter = 0;
                }
                if (actionTimer >= 100) {
                    playerMode = 0;
                } else {
                    actionTimer++;
                }
            }
        } else if (playerMode == 1) {
            // Filling the meter in mode 1 spends a coin, removes one remaining kind 1 enemy, sets
            // its pose to 5 so it cannot be engaged again, and says one of strings 26..33; the
            // last one ends the level.
            chargeMeter += 128 / (enemyData[targetEnemy][3] + 1);
            actionTimer++;
            if (chargeMeter >= 10000) {
                coinCount--;
                chargeMeter = 0;
                enemyCount--;
                if (enemyCount == 0) {
                    state = 2;
                    stateTimer = 25;
                    return;
                }
                playerMode = 0;
                animFrame = 0;
                enemyData[targetEnemy][0] = 5;
                Random rnd = new Random();
                speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 8 + 26]);
                speechTimer = 25;
            }
        } else if (playerMode == 2 && animFrame >= 50) {
            Random rnd = new Random();
            speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 4 + 57]);
            speechTimer = 25;
            actionTimer = 0;
            enemyData[targetEnemy][0] = 4;
            playerMode = 3;
            coinCount--;
            chargeMeter = 0;
            enemyCount--;
            if (enemyCount == 0) {
                state = 2;
                stateTimer = 25;
                playerMode = 0;
                animFrame = 0;
                return;
            }
        } else if (playerMode == 4 && animFrame >= 40) {
            Random rnd = new Random();
            speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 3 + 61]);
            speechTimer = 25;
            actionTimer = 0;
            playerMode = 3;
        } else {
            // bear or wasp animation still running; only a wasp lets the player move on
            animFrame++;
            // Input was cleared above for mode 4, so any movement after this point only decays the
            // velocity.
            if (playerMode != 4) {
                return;
            }
        }

        // Acceleration and friction are both 1 px per frame per frame, capped at 9 px per frame.
        if (leftHeld) {
            playerVelX--;
            facingLeft = true;
        } else if (rightHeld) {
            playerVelX++;
            facingLeft = false;
        } else if (playerVelX > 0) {
            playerVelX--;
        } else if (playerVelX < 0) {
            playerVelX++;
        }
        if (playerVelX > 9) {
            playerVelX = 9;
        }
        if (playerVelX < -9) {
            playerVelX = -9;
        }

        playerX += playerVelX;
        // Advances the throw animation 32..35 and then returns to frame 0.
        if (playerMode != 4 && animFrame >= 32) {
            animFrame++;
            if (animFrame >= 36) {
                animFrame = 0;
            }
        }

        // Riding: any of up, left or right jumps off with the same -14 velocity as a normal jump.
        // Otherwise the player is locked to the platform at base + vector * phase / 50, shifted 24
        // px right; for kind 9 at phase 25 that is base x + 96 + 24.
        if (playerMode == 5) {
            if (upHeld || rightHeld || leftHeld) {
                playerMode = 0;
                onPlatform = false;
                playerVelY = -14;
                platformIndex = -1;
                return;
            }
            int enemyX = enemyXs[platformIndex] + enemyData[platformIndex][0] * enemyData[platformIndex][2] / 50;
            int enemyY = enemyYs[platformIndex] + enemyData[platformIndex][1] * enemyData[platformIndex][2] / 50;
            playerX = enemyX + 24;
            playerY = enemyY;
            return;
        }

        // Only a falling player can land on a moving platform, within 24 px of its drawn position
        // in both axes; its index is stored in platformIndex for mode 5.
        if (!onPlatform && playerVelY > 0) {
            for (int i = 0; i < enemyXs.length; i++) {
                if (enemyKinds[i] >= 9 && enemyKinds[i] <= 20) {
                    int ex = enemyXs[i] + enemyData[i][0] * enemyData[i][2] / 50;
                    int ey = enemyYs[i] + enemyData[i][1] * enemyData[i][2] / 50;
                    if (Math.abs(playerX - ex - 12) < 24 && Math.abs(playerY - ey) < 24 && playerVelY > 0) {
                        playerMode = 5;
                        platformIndex = i;
                        return;
                    }
                }
            }
        }

        // On a vertical path up and down accelerate by 1 and friction slows, with the same 9 px
        // cap; pressing left or right lets go and picks the surface below as the next landing
        // target.
        if (onVerticalPath) {
            if (upHeld) {
                playerVelY--;
                leftHeld = false;
                rightHeld = false;
            } else if (downHeld) {
                playerVelY++;
                leftHeld = false;
                rightHeld = false;
            } else if (playerVelY > 0) {
                playerVelY--;
            } else if (playerVelY < 0) {
                playerVelY++;
            }
            if (playerVelY > 9) {
                playerVelY = 9;
            }
            if (playerVelY < -9) {
                playerVelY = -9;
            }
            if (leftHeld || rightHeld) {
                int[] platform = findPlatform(playerX, playerY);
                platformIndex = platform[0];
                platformSegment = platform[1];
                onPlatform = false;
            }
        } else if (upHeld && onPlatform) {
            for (int i = 0; i < enemyXs.length; i++) {
                if (enemyKinds[i] == 1 && enemyData[i][0] < 4 && Math.abs(playerX - enemyXs[i]) <= 24 && Math.abs(playerY - enemyYs[i]) <= 24) {
                    if (coinCount <= 0) {
                        upHeld = false;
                        Random rnd = new Random();
                        speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 4 + 35]);
                        speechTimer = 25;
                        return;
                    }
                    // The random range widens with the level: level 0 gives only 0, levels 1..2
                    // give 0..1, 3..4 give 0..2, 5..7 give 0..3 and 8..9 give 0..4.
                    attackPower = Math.abs(new Random().nextInt()) % (level == 0 ? 1 : (level < 3 ? 2 : (level < 5 ? 3 : (level < 8 ? 4 : 5))));
                    if (attackPower >= 5) {
                        attackPower = 4;
                    }
                    targetEnemy = i;
                    scrollDir = 0;
                    scrollOffset = 0;
                    playerMode = 1;
                    return;
                }
            }
            // The jump velocity is applied at once so the player is already above the surface when
            // the airborne code below looks for the next landing.
            onPlatform = false;
            playerVelY = -14;
            playerY += playerVelY;
        }

        if (playerX < 0) {
            playerX = 0;
        }
        // levelColumns * 24 is the level width in pixels. The player is kept inside 0..width-1.
        if (playerX >= levelColumns * 24) {
            playerX = levelColumns * 24 - 1;
        }

        // The body leaves through a break, and "continue" re-runs it after a landing so the
        // on-platform branch runs in the same frame.
        while (true) {
            // Gravity adds 1 px per frame to the vertical velocity while airborne.
            if (!onPlatform) {
                playerVelY++;
                int[] platform = findPlatform(playerX, playerY);
                // A surface farther below than this frame's fall (or none, 65536) keeps the player
                // airborne; otherwise the velocity is set to the exact distance so the feet land
                // on the surface.
                if (platform[2] > playerVelY) {
                    int updated;
                    // If the path the player left is still under them and they are now below its
                    // surface, they are snapped up onto it and the loop repeats through the
                    // grounded branch.
                    if (platformIndex >= 0 && (updated = platformOffset(playerX, playerY, platformIndex, platformSegment)) < 0) {
                        platform[2] = updated;
                        playerY += platform[2];
                        onPlatform = true;
                        upHeld = false;
                        continue;
                    }
                    platformIndex = platform[0];
                    platformSegment = platform[1];
                    // Grabs a vertical path within 12 px whose y range holds the player if the
                    // player crossed its x this frame: the product of the current and previous
                    // signed distances is at most 0. Example: path at 120, previous x 115 and
                    // current x 121 give 1 * -5 = -5.
                    for (int i = 0; i < platformXs.length; i++) {
                        if (platformXs[i].length != 2 || platformXs[i][0] != platformXs[i][1] || Math.abs(playerX - platformXs[i][0]) >= 12 || playerY < platformYs[i][0] || playerY >= platformYs[i][1]) {
                            continue;
                        }
                        // When rising the x is snapped onto the path first, which makes the
                        // product 0 and so always grabs.
                        if (playerVelY < 0) {
                            playerX = platformXs[i][0];
                        }
                        if (!onVerticalPath && (playerX - platformXs[i][0]) * (playerX - playerVelX - platformXs[i][0]) <= 0) {
                            onPlatform = true;
                            platformIndex = i;
                            platformSegment = 0;
                            onVerticalPath = true;
                            break;
                        }
                    }
                    // Without a grab the player stays airborne for this frame; a grab repeats the
                    // loop in the grounded branch, which now locks onto the vertical path.
                    if (!onPlatform) {
                        break;
                    }
                    continue;
                }
                playerVelY = platform[2];
                onPlatform = true;
                platformIndex = platform[0];
                platformSegment = platform[1];
                upHeld = false;
                break;
            }

            // Climbing cycles frames 8..13 while moving and rests on 8; the player is held on the
            // path's x.
            if (onVerticalPath) {
                if (playerMode != 4) {
                    if (animFrame < 4) {
                        animFrame = 8;
                    }
                    animFrame = playerVelY == 0 ? 8 : 8 + (animFrame - 7) % 6;
                }
                playerVelX = 0;
                playerX = platformXs[platformIndex][0];
                break;
            }
            // Walking cycles frames 0..7 while moving and rests on 0; throw frames 32 and above
            // are left to the throw code.
            if (playerMode != 4 && animFrame < 32) {
                animFrame = playerVelX == 0 ? 0 : (animFrame + 1) % 8;
            }
            // The segment index moves by at most one per frame.
            if (playerX < platformXs[platformIndex][platformSegment]) {
                platformSegment--;
            } else if (playerX >= platformXs[platformIndex][platformSegment + 1]) {
                platformSegment++;
            }
            // Walking past either end of the path makes the player airborne.
            if (platformSegment < 0 || platformSegment >= platformXs[platformIndex].length - 1) {
                onPlatform = false;
                platformIndex = -1;
            }
            if (onPlatform) {
                // Vertical velocity becomes the distance to the slope, so the move below keeps the
                // feet on the surface.
                playerVelY = platformOffset(playerX, playerY, platformIndex, platformSegment);
            }
            // Pressing down on the ground while inside a vertical path's span starts climbing down
            // it.
            if (downHeld) {
                for (int i = 0; i < platformXs.length; i++) {
                    if (platformXs[i].length == 2 && platformXs[i][0] == platformXs[i][1] && Math.abs(playerX - platformXs[i][0]) < 12 && playerY >= platformYs[i][0] && playerY < platformYs[i][1]) {
                        onPlatform = true;
                        platformIndex = i;
                        platformSegment = 0;
                        onVerticalPath = true;
                        break;
                    }
                }
            }
            break;
        }

        playerY += playerVelY;
        // On a vertical path y is kept between the path's two end points, with the first point as
        // the upper end; reaching an end stops the climb and clears the held key.
        if (onVerticalPath && onPlatform) {
            if (playerY < platformYs[platformIndex][0]) {
                playerY = platformYs[platformIndex][0];
                upHeld = false;
                playerVelY = 0;
            } else if (playerY > platformYs[platformIndex][1]) {
                playerY = platformYs[platformIndex][1];
                downHeld = false;
                playerVelY = 0;
            }
        }

        // A type 8 pickup is collected when its point lies within half the player's width
        // horizontally and between the feet and the head vertically.
        for (int i = 0; i < pickupTypes.length; i++) {
            if (pickupTypes[i] == 8 && playerX + playerWidth / 2 >= pickupXs[i] && playerX - playerWidth / 2 < pickupXs[i] && playerY >= pickupYs[i] && playerY - playerHeight < pickupYs[i]) {
                pickupTypes[i] = 255;
                coinCount++;
            }
        }

        bobPhase += bobStep;
        if (bobPhase > 2 || bobPhase < -2) {
            bobStep = -bobStep;
        }
    }

    /**
     * The view looks a quarter screen ahead in the facing direction in modes 0, 3 and 5, centres
     * the catching enemy in mode 4 and the target in modes 1 and 2. It first moves by the player's
     * horizontal move, then eases 12 px per frame toward the focus and snaps when within 12: from
     * 100 toward 140 it goes 112, 124, 136, 140.
     */
    private void updateCamera() {
        lastCameraX = cameraX;
        lastCameraY = cameraY;

        int focusX;
        if (playerMode == 0 || playerMode == 3 || playerMode == 5) {
            focusX = playerX - Main.canvas.width / 2 + Main.canvas.width / 4 * (facingLeft ? -1 : 1);
        } else if (playerMode == 4) {
            focusX = enemyXs[hitEnemy] - Main.canvas.width / 2;
        } else {
            focusX = enemyXs[targetEnemy] - Main.canvas.width / 2;
        }

        cameraX += playerX - lastPlayerX;
        if (cameraX > focusX + 12) {
            cameraX -= 12;
        } else if (cameraX < focusX - 12) {
            cameraX += 12;
        } else if (cameraX > focusX || cameraX < focusX) {
            cameraX = focusX;
        }
        lastPlayerX = playerX;

        // Vertically there is no easing: the feet sit half a screen plus one player height below
        // the top.
        cameraY = playerY - Main.canvas.height / 2 - playerHeight;
        if (playerMode == 1 || playerMode == 2) {
            Random rnd = new Random();
            // nextInt() % 2 is -1, 0 or 1, so in modes 1 and 2 the view shakes by up to 2 px in
            // each axis.
            cameraX += rnd.nextInt() % 2 * 2;
            cameraY += rnd.nextInt() % 2 * 2;
        }

        // The right clamp runs last, so a level narrower than the screen still ends with its right
        // edge at the screen's right edge.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + Main.canvas.width > levelColumns * 24) {
            cameraX = levelColumns * 24 - Main.canvas.width;
        }
    }

    private void updateEnemies() {
        for (int i = 0; i < enemyYs.length; i++) {
            if (enemyKinds[i] == 0) {
                // The walker playing the mode 2 sequence is frozen in place.
                if (playerMode == 2 && hitEnemy == i) {
                    continue;
                }
                enemyXs[i] += enemyData[i][0];
                // A projectile hit on a walker only makes it speak one of strings 50..55 and
                // starts the impact frames; the enemySpeechTimer check lets only one such line run
                // at a time.
                if (enemySpeechTimer == 0 && hitActive && hitX >= enemyXs[i] - hitWidth / 2 && hitX < enemyXs[i] + hitWidth / 2 && hitY < enemyYs[i] && hitY >= enemyYs[i] - hitHeight) {
                    Random rnd = new Random();
                    enemySpeech = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 6 + 50]);
                    speakingEnemy = i;
                    enemySpeechTimer = 25;
                    hitStage = 1;
                    hitIndex = i;
                }
                // In mode 1 a walker within a quarter screen of the target slides the overlay away
                // from the side it approaches from.
                if (playerMode == 1 && Math.abs(enemyXs[i] - enemyXs[targetEnemy]) <= Main.canvas.width / 4 && Math.abs(enemyYs[i] - enemyYs[targetEnemy]) <= 48) {
                    scrollDir = enemyXs[i] > enemyXs[targetEnemy] ? -1 : 1;
                }
                // Within 24 px of the target in mode 1, a walker that arrived this frame steps
                // back and waits, counting data[3]; after more than 25 frames of waiting, or if it
                // was already that close last frame, it interrupts with mode 2.
                if (playerMode == 1 && Math.abs(enemyXs[i] - enemyXs[targetEnemy]) <= 24 && Math.abs(enemyYs[i] - enemyYs[targetEnemy]) <= 48) {
                    if (Math.abs(enemyXs[i] - enemyData[i][0] - enemyXs[targetEnemy]) > 24) {
                        enemyXs[i] -= enemyData[i][0];
                        enemyData[i][3]++;
                        if (enemyData[i][3] > 25) {
                            enemyData[i][3] = 25;
                            playerMode = 2;
                            animFrame = 0;
                            hitEnemy = i;
                        }
                    } else {
                        playerMode = 2;
                        animFrame = 0;
                        hitEnemy = i;
                    }
                } else {
                    // Away from the target the wait count is capped at 12 and decays 1 per frame,
                    // so a walker that waited 20 frames and left reaches 0 after 12 frames.
                    if (enemyData[i][3] > 12) {
                        enemyData[i][3] = 12;
                    }
                    enemyData[i][3]--;
                    if (enemyData[i][3] < 0) {
                        enemyData[i][3] = 0;
                    }
                }

                // The segment follows the walker; stepping off either end of the path reverses its
                // direction, steps it back, and clamps the segment, after which y is snapped onto
                // the surface.
                if (enemyXs[i] < platformXs[enemyData[i][1]][enemyData[i][2]]) {
                    enemyData[i][2]--;
                } else if (enemyXs[i] >= platformXs[enemyData[i][1]][enemyData[i][2] + 1]) {
                    enemyData[i][2]++;
                }

                if (enemyData[i][2] < 0 || enemyData[i][2] >= platformXs[enemyData[i][1]].length - 1) {
                    enemyData[i][0] = -enemyData[i][0];
                    enemyXs[i] += enemyData[i][0];
                    enemyData[i][2] = enemyData[i][2] < 0 ? 0 : platformXs[enemyData[i][1]].length - 2;
                }

                enemyYs[i] += platformOffset(enemyXs[i], enemyYs[i], enemyData[i][1], enemyData[i][2]);
            } else if (enemyKinds[i] == 1) {
                // Poses 0..3 change to a random pose every 25 frames; poses 4 and 5, set when an
                // engagement ends, never change.
                if (enemyData[i][0] < 4) {
                    enemyData[i][1]++;
                    if (enemyData[i][1] >= 25) {
                        Random rnd = new Random();
                        enemyData[i][0] = Math.abs(rnd.nextInt()) % 4;
                        enemyData[i][1] = 0;
                    }
                } else if (enemyData[i][0] == 4 && speechTimer == 0 && playerX + playerWidth >= enemyXs[i] && playerX - playerWidth < enemyXs[i] && playerY >= enemyYs[i] - 24 && playerY - playerHeight < enemyYs[i]
                        && (playerX + playerWidth - playerVelX < enemyXs[i] || playerX - playerWidth - playerVelX >= enemyXs[i])) {
                    Random rnd = new Random();
                    speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 6 + 42]);
                    speechTimer = 25;
                }
            } else if ((enemyKinds[i] == 2 || enemyKinds[i] == 5 || enemyKinds[i] == 7 || enemyKinds[i] == 8) && enemyData[i][3] == 1) {
                if (playerMode == 4 && hitEnemy == i) {
                    continue;
                }
                enemyXs[i] += enemyData[i][0];
                // The walk step cycles 0..8, and drawing divides it by 3 for three walk frames.
                enemyData[i][4] = (enemyData[i][4] + 1) % 9;

                if (enemyXs[i] < platformXs[enemyData[i][1]][enemyData[i][2]]) {
                    enemyData[i][2]--;
                } else if (enemyXs[i] >= platformXs[enemyData[i][1]][enemyData[i][2] + 1]) {
                    enemyData[i][2]++;
                }

                if (enemyData[i][2] < 0 || enemyData[i][2] >= platformXs[enemyData[i][1]].length - 1) {
                    enemyData[i][0] = -enemyData[i][0];
                    enemyXs[i] += enemyData[i][0];
                    enemyData[i][2] = enemyData[i][2] < 0 ? 0 : platformXs[enemyData[i][1]].length - 2;
                }

                enemyYs[i] += platformOffset(enemyXs[i], enemyYs[i], enemyData[i][1], enemyData[i][2]);

                // A walker touching a normal, grounded player who is not on a vertical path
                // catches them. If it was walking away from the player it is turned round first,
                // so the catch animation faces the player.
                if (playerMode == 0 && !captured && onPlatform && platformXs[platformIndex][0] != platformXs[platformIndex][1] && enemyXs[i] + hitWidth / 2 >= playerX - playerWidth / 2 && enemyXs[i] - hitWidth / 2 < playerX + playerWidth / 2 && enemyYs[i] >= playerY - playerHeight && enemyYs[i] - 24 < playerY) {
                    if (enemyXs[i] < playerX && enemyData[i][0] < 0 || enemyXs[i] > playerX && enemyData[i][0] > 0) {
                        enemyData[i][0] = -enemyData[i][0];
                    }
                    animFrame = 0;
                    playerVelX = 0;
                    hitEnemy = i;
                    playerMode = 4;
                } else if (hitActive && hitX >= enemyXs[i] - hitWidth / 2 && hitX < enemyXs[i] + hitWidth / 2 && hitY < enemyYs[i] && hitY >= enemyYs[i] - hitHeight) {
                    enemyData[i][3] = 0;
                    hitStage = 1;
                    hitIndex = i;
                    Random rnd = new Random();
                    speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 9 + 17]);
                    speechTimer = 25;
                }
            }
        }
    }

    /**
     * Each effect is {kind 0..3, x and y in tenths of a pixel, x and y velocity in tenths,
     * alternate frame}. Kinds 0..2 fall at 2.4 px per frame with random sideways jitter that
     * decays, and are removed past the bottom edge; kind 3 moves right at 4.8 px per frame with
     * vertical jitter, toggles its frame each update, and is removed past the right edge.
     */
    private void updateEffects() {
        int[][] fxArray = effects;
        Random rnd = new Random();
        int count = 0;
        int emptySlot = 0;
        for (int i = 0; i < fxArray.length; i++) {
            if (fxArray[i] != null) {
                fxArray[i][1] += fxArray[i][3];
                fxArray[i][2] += fxArray[i][4];
                if (fxArray[i][0] >= 3) {
                    fxArray[i][5] = (fxArray[i][5] + 1) % 2;
                }
                if (fxArray[i][0] < 3) {
                    if (rnd.nextInt() % 3 == 0) {
                        // nextInt() % 24 lies in -23..23, so the added jitter can push either way.
                        fxArray[i][3] = fxArray[i][3] + (rnd.nextInt() % 24);
                    }
                    if (fxArray[i][3] > 0) {
                        fxArray[i][3]--;
                    } else if (fxArray[i][3] < 0) {
                        fxArray[i][3]++;
                    }
                    // lastCameraX and lastCameraY hold last frame's camera. Adding -delta * 8 in
                    // tenths of a pixel moves effects at 0.8 of the scroll.
                    fxArray[i][1] += (lastCameraX - cameraX) * 8;
                    fxArray[i][2] += (lastCameraY - cameraY) * 8;
                    if (fxArray[i][2] >= Main.canvas.height * 10) {
                        fxArray[i] = null;
                    }
                } else if (fxArray[i][0] == 3) {
                    if (rnd.nextInt() % 3 == 0) {
                        fxArray[i][4] = fxArray[i][4] + (rnd.nextInt() % 24);
                    }
                    if (fxArray[i][4] > 0) {
                        fxArray[i][4]--;
                    } else if (fxArray[i][4] < 0) {
                        fxArray[i][4]++;
                    }
                    fxArray[i][1] += (lastCameraX - cameraX) * 8;
                    fxArray[i][2] += (lastCameraY - cameraY) * 8;
                    if (fxArray[i][1] >= Main.canvas.width * 10) {
                        fxArray[i] = null;
                    }
                }
                count++;
            } else {
                emptySlot = i;
            }
        }
        // Slots emptied this frame were still counted as occupied, so a new effect can appear no
        // earlier than the next frame.
        if (count == fxArray.length) {
            return;
        }
        // When a slot is free, a new effect appears with a chance of 4 in 50 per frame, in the
        // last empty slot seen; the roll itself picks the kind.
        int roll = Math.abs(rnd.nextInt()) % 50;
        if (roll < 4) {
            fxArray[emptySlot] = new int[6];
            fxArray[emptySlot][5] = 0;
            fxArray[emptySlot][0] = roll;
            if (roll < 3) {
                fxArray[emptySlot][1] = Math.abs(rnd.nextInt()) % (Main.canvas.width * 10);
                fxArray[emptySlot][2] = 0;
                fxArray[emptySlot][3] = 0;
                fxArray[emptySlot][4] = 24;
            } else if (roll == 3) {
                fxArray[emptySlot][1] = 0;
                fxArray[emptySlot][2] = Math.abs(rnd.nextInt()) % (Main.canvas.height * 10);
                fxArray[emptySlot][3] = 48;
                fxArray[emptySlot][4] = 0;
            }
        }
    }

    public final void paint(Graphics g) {
        // The final picture replaces the whole scene.
        if (state == 4) {
            g.drawImage(finalImage, (Main.canvas.width - finalImage.getWidth()) / 2, (Main.canvas.height - finalImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // The background scrolls at half the camera speed and is drawn twice side by side: with a
        // 200 px image and cameraX 500, 250 % 200 = 50 puts the copies at -50 and 150.
        g.drawImage(backImage, -(cameraX / 2) % backImage.getWidth(), (Main.canvas.height - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backImage, backImage.getWidth() - cameraX / 2 % backImage.getWidth(), (Main.canvas.height - backImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

        // Slots 0 and 1 are drawn here, behind everything else; slots 2..4 are drawn after the
        // pickups, in front.
        for (int i = 0; i < effects.length / 2; i++) {
            if (effects[i] != null) {
                if (effects[i][5] == 0) {
                    addonSprites.draw(g, effects[i][0], effects[i][1] / 10, effects[i][2] / 10);
                } else {
                    addonSprites.draw(g, effects[i][0] + 2 * effects[i][5], effects[i][1] / 10, effects[i][2] / 10);
                }
            }
        }

        // The cursor moves back while the previous object is within 96 px left of the view and
        // forward while the next one is still farther left, so the scan starts near the left
        // margin.
        while (objectCursor > 0 && objectXs[objectCursor - 1] - cameraX >= -96) {
            objectCursor--;
        }
        while (objectCursor < objectTypes.length - 1 && objectXs[objectCursor + 1] - cameraX < -96) {
            objectCursor++;
        }

        for (int i = objectCursor; i < objectTypes.length && objectXs[objectCursor] - cameraX < Main.canvas.width + 96; i++) {
            // Objects are drawn only between 72 px above and 120 px below the view.
            if (objectYs[i] - cameraY >= -72 && objectYs[i] - cameraY <= Main.canvas.height + 120) {
                // Spouts 36..38 are drawn after their drops below, and 255 slots are skipped.
                if (objectTypes[i] != 255 && (objectTypes[i] < 36 || objectTypes[i] > 38)) {
                    itemSprites.draw(g, objectTypes[i], objectXs[i] - cameraX, objectYs[i] - cameraY);
                }

                // A gate (22..25) near the player opens only with its key: the key is consumed and
                // the opening effect starts. Without the key the player is pushed 48 px back to
                // the side they came from and horizontal input is cancelled; one of strings 64..66
                // is said when no gate effect or speech is running.
                if (objectTypes[i] >= 22 && objectTypes[i] <= 25 && Math.abs(playerY - objectYs[i]) < 96 && Math.abs(playerX - objectXs[i]) < 48) {
                    if (collectedFlags[objectTypes[i] - 22]) {
                        collectedFlags[objectTypes[i] - 22] = false;
                        gateEffect[0] = 0;
                        gateEffect[1] = objectTypes[i] - 22;
                        gateEffect[2] = objectXs[i];
                        gateEffect[3] = objectYs[i];
                        gateEffect[4] = i;
                    } else {
                        if (gateEffect[0] >= 25 && speechTimer == 0) {
                            Random rnd = new Random();
                            speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 3 + 64]);
                            speechTimer = 25;
                        }
                        playerX = playerX > objectXs[i] ? objectXs[i] + 48 : objectXs[i] - 48;
                        leftHeld = false;
                        rightHeld = false;
                    }
                } else if (objectTypes[i] >= 26 && objectTypes[i] <= 29 && Math.abs(playerY - objectYs[i] - 24) < 48 && Math.abs(playerX - objectXs[i]) < 24) {
                    collectedFlags[objectTypes[i] - 26] = true;
                    objectTypes[i] = 255;
                    Random rnd = new Random();
                    speechLines = wrapText(Main.strings[Math.abs(rnd.nextInt()) % 5 + 67]);
                    speechTimer = 25;
                } else if (objectTypes[i] >= 36 && objectTypes[i] <= 38) {
                    // Each drop falls 6 px per paint. A drop more than 24 px above the spout is
                    // hidden, skips the collision test, and the spout shows sprite 39 instead.
                    for (int drop = 0; drop < objectDropYs[i].length; drop++) {
                        if (objectDropYs[i][drop] < objectYs[i] - 24) {
                            itemSprites.draw(g, 39, objectXs[i] - cameraX, objectYs[i] + 24 - cameraY);
                        }
                        // The distance from a point 48 px below the drop to the surface decides
                        // the look: at or past the surface (distance 0 or less) a splash is drawn
                        // on the surface; otherwise the drop is drawn falling and can capture the
                        // player.
                        int[] result = findPlatform(objectXs[i], objectDropYs[i][drop] + 48);
                        if (objectDropYs[i][drop] < objectYs[i] - 24) {
                            result[2] = 65536;
                        }
                        if (result[2] <= 0) {
                            itemSprites.draw(g, 41, objectXs[i] - cameraX, objectDropYs[i][drop] + result[2] + 48 - cameraY);
                        } else if (objectDropYs[i][drop] >= objectYs[i] - 24) {
                            itemSprites.draw(g, 40, objectXs[i] - cameraX, objectDropYs[i][drop] + 48 - cameraY);
                            // A falling drop whose point lies inside the player's box captures
                            // them unless they are caught by an enemy or recovering; stateTimer
                            // then times the capture.
                            if (!captured && playerMode != 4 && playerMode != 3 && playerX + playerWidth / 2 >= objectXs[i] && playerX - playerWidth / 2 < objectXs[i] && playerY >= objectDropYs[i][drop] + 48 && playerY - playerHeight < objectDropYs[i][drop] + 48) {
                                captured = true;
                                stateTimer = 25;
                            }
                        }
                        // Within 6 px of the surface the drop restarts 192 px above the spout, so
                        // it stays hidden until it falls another 168 px, 28 paints.
                        if (result[2] < 6) {
                            objectDropYs[i][drop] = objectYs[i] - 192;
                        }
                        objectDropYs[i][drop] += 6;
                    }
                    itemSprites.draw(g, objectTypes[i], objectXs[i] - cameraX, objectYs[i] - cameraY);
                }
            }
        }

        // The gate effect lasts 25 paints and is drawn during the first 20. Kind 0 flashes between
        // sprites 26 and 30 every 3 paints, kind 1 shakes sprite 27 by up to 2 px with five
        // scattered particles, kind 2 shows five particles, and kind 3 bobs sprite 29 by bobPhase
        // * 3 px.
        if (gateEffect[0] < 25) {
            if (gateEffect[0] < 20) {
                g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
                if (gateEffect[1] == 0) {
                    itemSprites.draw(g, 26 + 4 * (gateEffect[0] / 3 % 2), gateEffect[2] - cameraX, gateEffect[3] - cameraY - 72);
                } else if (gateEffect[1] == 1) {
                    Random rnd = new Random();
                    itemSprites.draw(g, 27, gateEffect[2] - cameraX + rnd.nextInt() % 3, gateEffect[3] - cameraY - 72 + rnd.nextInt() % 3);
                    for (int j = 0; j < 5; j++) {
                        itemSprites.draw(g, 33, gateEffect[2] - cameraX + rnd.nextInt() % 24, gateEffect[3] - cameraY - 24 - Math.abs(rnd.nextInt()) % 24);
                    }
                } else if (gateEffect[1] == 2) {
                    Random rnd = new Random();
                    for (int j = 0; j < 5; j++) {
                        itemSprites.draw(g, 32, gateEffect[2] - cameraX + rnd.nextInt() % 24, gateEffect[3] - cameraY - Math.abs(rnd.nextInt()) % 24);
                    }
                } else if (gateEffect[1] == 3) {
                    itemSprites.draw(g, 29, gateEffect[2] - cameraX, gateEffect[3] - cameraY - 72 + bobPhase * 3);
                }
            }
            gateEffect[0]++;
            // The gate object itself is removed only when the effect ends.
            if (gateEffect[0] == 25) {
                objectTypes[gateEffect[4]] = 255;
            }
        }

        // While climbing, enemies are drawn after the player so they appear in front; otherwise
        // they are drawn behind.
        boolean onVerticalPath = false;
        if (onPlatform && platformXs[platformIndex].length == 2 && platformXs[platformIndex][0] == platformXs[platformIndex][1]) {
            onVerticalPath = true;
        }

        if (!onVerticalPath) {
            drawEnemies(g);
        }

        g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
        if (captured) {
            // The capture frame runs 14, 15, 16 as the timer counts from 25 down to 1: (25 - t) *
            // 3 / 25 gives 0 for t down to 17, 1 for 16..9 and 2 for 8..1.
            playerSprites.draw(g, 14 + (25 - stateTimer) * 3 / 25, playerX - cameraX, playerY - cameraY, facingLeft);
            stateTimer--;
            if (stateTimer == 0) {
                captured = false;
                playerMode = 3;
                animFrame = 0;
                actionTimer = 0;
            }
        } else if (playerMode == 0 || playerMode == 4 || playerMode == 5 || (playerMode == 3 && actionTimer / 3 % 2 == 0)) {
            if (playerMode != 4) {
                if (animFrame >= 32) {
                    // Throw frames 32..35 map to alternate frames 0, 0, 1, 1.
                    playerSprites.drawAlt(g, animFrame / 2 - 16, playerX - cameraX, playerY - cameraY, facingLeft);
                } else {
                    // Airborne (and not riding) shows 7 while rising and 8 while falling; standing
                    // still on level ground shows 13; otherwise the walk or climb counter divided
                    // by 2 picks the frame.
                    int frameId = !onPlatform && playerMode != 5 ? (playerVelY < 0 ? 7 : 8) : (playerVelX == 0 && !onVerticalPath ? 13 : animFrame / 2);
                    playerSprites.draw(g, frameId, playerX - cameraX, playerY - cameraY, facingLeft);
                }
            }
        }

        if (onVerticalPath) {
            drawEnemies(g);
        }

        // Hidden during the throw animation. In flight the projectile is flipped by its direction;
        // after a hit, stages 1..8 map to four impact frames drawn at the enemy, starting at 26,
        // 30 or 34 for kinds 2, 7 and 8 and at 11 for kind 5, and nothing is drawn for a kind 0
        // hit.
        if (hitActive && animFrame < 32) {
            if (hitStage == 0) {
                playerSprites.draw(g, 12, hitX - cameraX, hitY - cameraY, hitStep < 0);
            } else if (enemyKinds[hitIndex] == 2 || enemyKinds[hitIndex] == 7 || enemyKinds[hitIndex] == 8) {
                bearSprites.draw(g, (enemyKinds[hitIndex] == 2 ? 26 : (enemyKinds[hitIndex] == 7 ? 30 : 34)) + (hitStage - 1) / 2, enemyXs[hitIndex] - cameraX, enemyYs[hitIndex] - cameraY, hitStep > 0);
            } else if (enemyKinds[hitIndex] == 5) {
                boySprites.draw(g, 11 + (hitStage - 1) / 2, enemyXs[hitIndex] - cameraX, enemyYs[hitIndex] - cameraY, hitStep > 0);
            }
        }

        // Same cursor logic as for objects.
        while (pickupCursor > 0 && pickupXs[pickupCursor - 1] - cameraX >= -96) {
            pickupCursor--;
        }
        while (pickupCursor < pickupTypes.length - 1 && pickupXs[pickupCursor + 1] - cameraX < -96) {
            pickupCursor++;
        }

        for (int i = pickupCursor; i < pickupTypes.length && pickupXs[pickupCursor] - cameraX < Main.canvas.width + 96; i++) {
            if (pickupYs[i] - cameraY >= -72 && pickupYs[i] - cameraY <= Main.canvas.height + 120 && pickupTypes[i] != 255) {
                itemSprites.draw(g, pickupTypes[i], pickupXs[i] - cameraX, pickupYs[i] - cameraY);
            }
        }

        for (int i = effects.length / 2; i < effects.length; i++) {
            if (effects[i] != null) {
                if (effects[i][5] == 0) {
                    addonSprites.draw(g, effects[i][0], effects[i][1] / 10, effects[i][2] / 10);
                } else {
                    addonSprites.draw(g, effects[i][0] + 2, effects[i][1] / 10, effects[i][2] / 10);
                }
            }
        }

        // The player's bubble is hidden during a hint. Its centre is kept within [59, width - 69]
        // so the 108 px box plus its 5 px left and 15 px right border pieces stay on screen.
        if (hintTimer == -1) {
            g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
            int bubbleX = playerX - cameraX;
            if (bubbleX < 54 + 5) {
                bubbleX = 54 + 5;
            }
            if (bubbleX > Main.canvas.width - 54 - 15) {
                bubbleX = Main.canvas.width - 54 - 15;
            }
            drawSpeech(g, speechLines, bubbleX, playerY - playerHeight - 5 - cameraY);
        }

        // The enemy speech timer is counted down here, once per paint.
        if (enemySpeechTimer > 0) {
            g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
            drawSpeech(g, enemySpeech, enemyXs[speakingEnemy] - cameraX, enemyYs[speakingEnemy] - playerHeight - 5 - cameraY);
            enemySpeechTimer--;
        }

        // The mode 1 overlay alternates two frames every 3 frames, offset by attackPower * 2, and
        // sits just below the bar. It slides 24 px per frame and stays within half the spare
        // screen width either side of centre.
        if (playerMode == 1) {
            sexSprites.draw(g, actionTimer / 3 % 2 + attackPower * 2, Main.canvas.width / 2 + scrollOffset, barSprites.frames[0][4]);
            if (scrollDir > 0) {
                scrollOffset += 24;
            } else if (scrollDir < 0) {
                scrollOffset -= 24;
            }
            if (scrollOffset < -(Main.canvas.width - sexSprites.frames[0][3]) / 2) {
                scrollOffset = -(Main.canvas.width - sexSprites.frames[0][3]) / 2;
            }
            if (scrollOffset > (Main.canvas.width - sexSprites.frames[0][3]) / 2) {
                scrollOffset = (Main.canvas.width - sexSprites.frames[0][3]) / 2;
            }
        }

        barSprites.draw(g, 0, 0, 0);
        // The meter fill is clipped to 54 * meter / 10000 px, so 5000 shows 27 px.
        barSprites.drawClipped(g, 1, 75, 0, 54 * chargeMeter / 10000);
        g.setColor(0, 0, 0);
        Main.canvas.drawText(g, "" + lives, 33, 4);
        Main.canvas.drawText(g, "" + coinCount, 169, 4);
        Main.canvas.drawText(g, "" + enemyCount, 222, 4);

        g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
        g.drawImage(menuImage, Main.canvas.width, Main.canvas.height, Graphics.BOTTOM | Graphics.RIGHT);

        // The intro overlay shows string 6 with the one-based level number and returns straight
        // away.
        if (state == 0) {
            g.drawImage(Main.menu.pauseImage, Main.canvas.width / 2, Main.canvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawString(Main.strings[6] + " " + (level + 1), Main.canvas.width / 2, (Main.canvas.height - Main.canvas.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (state == 2) {
            g.drawImage(Main.menu.pauseImage, Main.canvas.width / 2, Main.canvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawString(Main.strings[49], Main.canvas.width / 2, (Main.canvas.height - Main.canvas.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 3 && (stateTimer < 6 || !captured)) {
            g.drawImage(Main.menu.pauseImage, Main.canvas.width / 2, Main.canvas.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawString(Main.strings[56], Main.canvas.width / 2, (Main.canvas.height - Main.canvas.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Skips enemies outside the view plus margins; kinds 9..20 only use the bottom and right
     * tests. The phase of each moving platform advances only when it is drawn.
     */
    private void drawEnemies(Graphics g) {
        int grandmaIndex = -1;

        for (int i = 0; i < enemyXs.length; i++) {
            if ((enemyKinds[i] < 9 && enemyYs[i] - cameraY < -24) || enemyYs[i] - cameraY > Main.canvas.height + 120 || (enemyKinds[i] < 9 && enemyXs[i] - cameraX < -72) || enemyXs[i] - cameraX > Main.canvas.width + 72) {
                continue;
            }

            g.setClip(0, 0, Main.canvas.width, Main.canvas.height);

            // A walker that interrupted the player is drawn by the player's sequence instead. Its
            // wait count is capped at 9 for frames 0..4, and from 10 on an extra sprite, 38 or 15
            // by direction, is added.
            if (enemyKinds[i] == 0 && (playerMode == 2 && hitEnemy != i || playerMode != 2)) {
                int waitFrames = enemyData[i][3] < 10 ? enemyData[i][3] : 9;
                bearSprites.drawAlt(g, waitFrames / 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                if (enemyData[i][3] >= 10) {
                    bearSprites.draw(g, enemyData[i][0] < 0 ? 38 : 15, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                }
            } else if (enemyKinds[i] == 1) {
                // The engaged enemy draws base frame 9 plus a sequence frame, animated by
                // animFrame in mode 2 and by actionTimer and attackPower in mode 1.
                if (playerMode == 2 && targetEnemy == i) {
                    manSprites.drawAlt(g, 9, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                    manSprites.drawAlt(g, 5 + animFrame / 3 % 3, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                } else if (playerMode == 1 && targetEnemy == i) {
                    manSprites.drawAlt(g, 9, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                    manSprites.drawAlt(g, 10 + actionTimer / 3 % 2 + attackPower * 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                } else if (enemyData[i][0] < 4) {
                    manSprites.drawAlt(g, enemyData[i][0], enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                } else if (enemyData[i][0] == 4) {
                    manSprites.drawAlt(g, 8, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                } else if (enemyData[i][0] == 5) {
                    manSprites.drawAlt(g, 4, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                }
            } else if (enemyKinds[i] == 2 && enemyData[i][3] == 1) {
                // While holding the player, frames 13 and 14 alternate every 2 frames; walking
                // uses 10..12 from the walk step.
                if (playerMode == 4 && hitEnemy == i) {
                    bearSprites.draw(g, 13 + animFrame / 2 % 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                } else {
                    bearSprites.draw(g, 10 + enemyData[i][4] / 3, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                }
            } else if (enemyKinds[i] == 5 && enemyData[i][3] == 1) {
                if (playerMode == 4 && hitEnemy == i) {
                    boySprites.drawAlt(g, 3 + animFrame / 2 % 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                } else {
                    boySprites.drawAlt(g, enemyData[i][4] / 3, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                    boySprites.draw(g, enemyData[i][0] > 0 ? 4 : 10, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
                }
            } else if (enemyKinds[i] == 6) {
                // Remembered so the hint bubble is drawn after every enemy, on top; its frame
                // alternates every 3 frames while a hint chunk is shown.
                grandmaIndex = i;
                int hintFrame = 0;
                if (hintTimer >= 0 && hintLines != null) {
                    hintFrame = hintTimer / 3 % 2;
                }
                grandmaSprites.drawAlt(g, hintFrame, enemyXs[i] - cameraX, enemyYs[i] - cameraY);
            } else if (enemyKinds[i] == 7 && enemyData[i][3] == 1) {
                if (playerMode == 4 && hitEnemy == i) {
                    bearSprites.draw(g, 19 + animFrame / 2 % 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                } else {
                    bearSprites.draw(g, 16 + enemyData[i][4] / 3, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                }
            } else if (enemyKinds[i] == 8 && enemyData[i][3] == 1) {
                if (playerMode == 4 && hitEnemy == i) {
                    bearSprites.draw(g, 24 + animFrame / 2 % 2, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                } else {
                    bearSprites.draw(g, 21 + enemyData[i][4] / 3, enemyXs[i] - cameraX, enemyYs[i] - cameraY, enemyData[i][0] < 0);
                }
            } else if (enemyKinds[i] >= 9 && enemyKinds[i] <= 20) {
                int ex = enemyXs[i] + enemyData[i][0] * enemyData[i][2] / 50;
                int ey = enemyYs[i] + enemyData[i][1] * enemyData[i][2] / 50;
                // Sprite 35 is used while the player is within 24 px of the platform's drawn
                // position and 34 otherwise, matching the landing test in updatePlayer.
                itemSprites.draw(g, Math.abs(playerX - ex - 12) < 24 && Math.abs(playerY - ey) < 24 ? 35 : 34, ex - cameraX, ey - cameraY);
                // The phase runs from 0 to 50 and back, reversing at either end.
                enemyData[i][2] += enemyData[i][3];
                if (enemyData[i][2] >= 50 || enemyData[i][2] <= 0) {
                    enemyData[i][3] = -enemyData[i][3];
                }
            }
        }

        if (grandmaIndex != -1) {
            g.setClip(0, 0, Main.canvas.width, Main.canvas.height);
            // The first hint chunk is centred on the player and later ones on the speaker; the
            // height is taken from the speaker in both cases.
            int bubbleX = hintAtPlayer ? playerX : enemyXs[grandmaIndex];
            bubbleX -= cameraX;
            if (bubbleX < 54 + 5) {
                bubbleX = 54 + 5;
            }
            if (bubbleX > Main.canvas.width - 54 - 15) {
                bubbleX = Main.canvas.width - 54 - 15;
            }
            drawSpeech(g, hintLines, bubbleX, enemyYs[grandmaIndex] - playerHeight - 2 - cameraY);
        }
    }

    /**
     * Draws a white box 108 px wide with 9 px per line above baseY, then frames it with pieces of
     * messageBoxImage. Each piece is drawn by clipping to its target rectangle and offsetting the
     * whole image so the wanted region lands there; the tail, for example, comes from the image
     * region that starts 25 px from its left edge.
     */
    private void drawSpeech(Graphics g, String[] lines, int centerX, int baseY) {
        if (lines == null) {
            return;
        }

        int top = baseY - lines.length * 9;
        g.setColor(255, 255, 255);
        g.fillRect(centerX - 54, top, 108, lines.length * 9);

        g.setClip(centerX - 54 - 5, top - 5, 15, 5);
        g.drawImage(messageBoxImage, centerX - 54 - 5, top - 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + 54, top - 5, 15, 5);
        g.drawImage(messageBoxImage, centerX + 54 - 10, top - 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX - 54 - 5, top + lines.length * 9, 15, 5);
        g.drawImage(messageBoxImage, centerX - 54 - 5, top + lines.length * 9 - 20, Graphics.TOP | Graphics.LEFT);
        g.setClip(centerX + 54, top + lines.length * 9, 15, 5);
        g.drawImage(messageBoxImage, centerX + 54 - 10, top + lines.length * 9 - 20, Graphics.TOP | Graphics.LEFT);

        // Edges are tiled in 15 px pieces and the last one is trimmed: 108 px takes pieces at 0,
        // 15, ..., 105, the last 3 px wide.
        for (int x = centerX - 54; centerX + 54 - x > 0; x += 15) {
            int width = centerX + 54 - x;
            g.setClip(x, top - 5, width > 15 ? 15 : width, 5);
            g.drawImage(messageBoxImage, x - 5, top - 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(x, top + lines.length * 9, width > 15 ? 15 : width, 5);
            g.drawImage(messageBoxImage, x - 5, top + lines.length * 9 - 20, Graphics.TOP | Graphics.LEFT);
            if (width <= 15) {
                break;
            }
        }

        for (int y = top; top + lines.length * 9 - y > 0; y += 15) {
            int height = top + lines.length * 9 - y;
            g.setClip(centerX - 54 - 5, y, 15, height > 15 ? 15 : height);
            g.drawImage(messageBoxImage, centerX - 54 - 5, y - 5, Graphics.TOP | Graphics.LEFT);
            g.setClip(centerX + 54, y, 15, height > 15 ? 15 : height);
            g.drawImage(messageBoxImage, centerX + 54 - 10, y - 5, Graphics.TOP | Graphics.LEFT);
            if (height <= 15) {
                break;
            }
        }

        g.setClip(centerX + 10, top + lines.length * 9 + 4, 11, 10);
        g.drawImage(messageBoxImage, centerX + 10 - 25, top + lines.length * 9 + 4, Graphics.TOP | Graphics.LEFT);

        // Lines are left-aligned at the box's left edge, 9 px apart.
        for (int i = 0; i < lines.length; i++) {
            Main.canvas.drawText(g, lines[i], centerX - 54, top);
            top += 9;
        }
    }

    public final void keyPressed(int key) {
        // Key codes -6 and -7, or any key on the final picture, leave to the menu (mode 0 from the
        // final picture, 1 otherwise), stop audio and clear all held input.
        if (key == -6 || key == -7 || state == 4) {
            Main.menu.setMode(state == 4 ? 0 : 1);
            Main.audio.stop();
            upHeld = false;
            downHeld = false;
            leftHeld = false;
            rightHeld = false;
            throwRequested = false;
        } else {
            int action = -1;
            try {
                // getGameAction can throw for a key code the device does not map; the number keys
                // below override whatever it returned.
                action = Main.canvas.getGameAction(key);
            } catch (Exception e) {
                System.out.println("Cannot getGameAction");
            }
            if (key == GameCanvas.KEY_NUM2) {
                action = GameCanvas.UP;
            }
            if (key == GameCanvas.KEY_NUM4) {
                action = GameCanvas.LEFT;
            }
            if (key == GameCanvas.KEY_NUM6) {
                action = GameCanvas.RIGHT;
            }
            if (key == GameCanvas.KEY_NUM8) {
                action = GameCanvas.DOWN;
            }
            if (key == GameCanvas.KEY_NUM5) {
                action = GameCanvas.FIRE;
            }
            // Keys 1 and 3 press up together with left or right, giving a diagonal jump.
            if (key == GameCanvas.KEY_NUM1) {
                action = GameCanvas.UP;
                leftHeld = true;
            }
            if (key == GameCanvas.KEY_NUM3) {
                action = GameCanvas.UP;
                rightHeld = true;
            }
            switch (action) {
                case GameCanvas.UP:
                    upHeld = true;
                    break;
                case GameCanvas.DOWN:
                    downHeld = true;
                    break;
                case GameCanvas.LEFT:
                    leftHeld = true;
                    break;
                case GameCanvas.RIGHT:
                    rightHeld = true;
                    break;
                case GameCanvas.FIRE:
                    throwRequested = true;
                    break;
            }
        }
    }

    /**
     * Mirrors keyPressed, so releasing 1 or 3 clears both up and the matching side.
     */
    public final void keyReleased(int key) {
        int action = -1;
        try {
            action = Main.canvas.getGameAction(key);
        } catch (Exception e) {
            System.out.println("Cannot getGameAction");
        }
        if (key == GameCanvas.KEY_NUM2) {
            action = GameCanvas.UP;
        }
        if (key == GameCanvas.KEY_NUM4) {
            action = GameCanvas.LEFT;
        }
        if (key == GameCanvas.KEY_NUM6) {
            action = GameCanvas.RIGHT;
        }
        if (key == GameCanvas.KEY_NUM8) {
            action = GameCanvas.DOWN;
        }
        if (key == GameCanvas.KEY_NUM5) {
            action = GameCanvas.FIRE;
        }
        if (key == GameCanvas.KEY_NUM1) {
            action = GameCanvas.UP;
            leftHeld = false;
        }
        if (key == GameCanvas.KEY_NUM3) {
            action = GameCanvas.UP;
            rightHeld = false;
        }
        switch (action) {
            case GameCanvas.UP:
                upHeld = false;
                break;
            case GameCanvas.DOWN:
                downHeld = false;
                break;
            case GameCanvas.LEFT:
                leftHeld = false;
                break;
            case GameCanvas.RIGHT:
                rightHeld = false;
                break;
            case GameCanvas.FIRE:
                throwRequested = false;
                break;
        }
    }

    /**
     * Enemy hit box taken from bear frame 10 in loadImages.
     */
    public int hitWidth;
    public int hitHeight;
    /**
     * Five effect slots, null when empty, created by loadLevel and filled by updateEffects.
     */
    public int[][] effects;
    /**
     * Enemy whose impact frames are drawn while hitStage is above 0.
     */
    public int hitIndex;
    public SpriteSheet addonSprites;
    public SpriteSheet barSprites;
    public SpriteSheet grandmaSprites;
}
