/*
 * Drives the game from one thread. run() loads the tables, the dialog, the emitters and level 0
 * once, then each frame calls tick() and repaints. tick() turns the keys latched since the last
 * frame into the pressed set and swaps in a pending level once the fade has settled. It then runs
 * the script and the hero, creatures, shots, walkers, camera and fade in that order, and paint()
 * draws from the same static fields. creatures and loot share their indexes with Sprite2.sprites.
 * A script wait is held in actionPending, nextAction and fading until resumeScript sees the
 * awaited condition.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas and its thread. It loads the data, holds the level, the hero, the creatures and
 * the script, runs one frame of all of them about twenty times a second and draws the world, the
 * floating numbers, the HUD and the dialog. It also answers the questions the other classes ask:
 * time, random numbers, keys, data readers, collision and camera.
 */
public final class Game extends Canvas implements Runnable {

    /**
     * Length of one frame slot; run() sleeps out whatever tick and paint leave of it.
     */
    private static final int FRAME_MS = 50;
    // unit steps for directions 0 up, 1 down, 2 left, 3 right
    private static final int[] DX = {0, 0, -1, 1};
    /**
     * DX and DY are indexed by the same direction code that getSpriteFrame packs, directionTo
     * returns and DX/DY steps read, so all four must keep this order.
     */
    private static final int[] DY = {-1, 1, 0, 0};

    private static Game instance;
    /**
     * Created on the first loadLevel and kept across levels; later levels only reattach it to
     * their hero sprite.
     */
    public static Player player;
    /**
     * Same length and indexes as Sprite2.sprites after spawnCreatures; a null entry is a sprite
     * without a creature or one that has been released.
     */
    public static Creature[] creatures = new Creature[0];
    public static BattleScene battleScene;
    // the trail of skill 1 and the burst of skill 7, idle until a cast starts them
    private static Task aimedEmitter, spreadEmitter;
    public static Dialog dialog;
    public static Sprite2 carriedSprite = new Sprite2();
    public static Sprite2 buttonSkip = new Sprite2(), buttonHelp = new Sprite2(), buttonNext = new Sprite2(), buttonBack = new Sprite2(), scrolls = new Sprite2();
    public static Sprite2 animation44 = new Sprite2(), animation29 = new Sprite2(), animation29Alt = new Sprite2(), animation28 = new Sprite2();
    /**
     * Row 1 is replaced by setWeaponLook with a one-entry row holding the weapon's look.
     */
    public static byte[][] variantTable = {{0}, {0}};
    public static short[] skillLevels = new short[25];
    public static short[] spriteStates;

    public static long currentTime;
    public static int frameCount;

    /**
     * actionPending starts true, which resumeScript reads as waiting only for the open box to
     * close rather than for an action.
     */
    public static boolean messageShown, messageWait, actionPending = true, cameraFixed = true, menuOpen, fading, keepSprites, scrollEnabled;
    public static boolean drawingStats, cameraResetPending, gameOver, merchantDialog, startOverride;
    /**
     * selectedIndex -1 means no place chosen on the world map; changeMap resets it to that.
     */
    public static int messageCode, nextAction, selectedMap, lastSpriteIndex, scrollTarget, pendingEvent, pendingSlot, selectedIndex = -1;
    /**
     * gameState 4 is the state in which the hero takes keys and creatures act; loadLevel puts it
     * back to 4.
     */
    public static int difficultyLevel, gameState = 4, levelCap = 3, discountMode, expRate = 1, goldRate = 1, homeMap, spawnDistance = 24;
    public static int objectCursor, textSpeed = 8, startOverrideValue;

    public Object currentView;
    public Image[] numberImages = new Image[5];
    public Image[] statusImages = new Image[2];
    volatile boolean running = true;

    private static final Random random = new Random();
    /**
     * Three stages: keysHeld follows press and release, keysLatched gathers presses between
     * frames, and keysPressed is the snapshot one tick reads.
     */
    private static int keysHeld, keysLatched, keysPressed;
    private static DataInputStream archive;
    /**
     * camX and camY are the top-left corner of the 240 by 320 view in map pixels; mapWidth and
     * mapHeight are overwritten by seekLevel.
     */
    private static int camX, camY, mapWidth = 240, mapHeight = 320, cameraTarget, panX, panY, panSpeed = 8, walkSpeed = 3;
    private static boolean panning;
    private static final int FADE_STEP = 24;
    /**
     * fadeLevel moves toward fadeTarget by FADE_STEP per frame; both run from 0 (clear) to 255
     * (black).
     */
    private static int fadeLevel, fadeTarget, shake, flash;
    /**
     * Sprites a script sent walking; updateWalkers removes each one when it reaches its target.
     */
    private static Vector walkers = new Vector();
    private static String message;
    private static long messageUntil;
    /**
     * pendingLevel -1 means no level change is waiting; pendingX and pendingY below 0 keep the
     * level's own hero position.
     */
    private static int level, pendingLevel = -1, pendingX, pendingY;
    private static boolean paused, scriptActive, heroAttacking, hitPending, attackQueued;
    private static int gameOverTicks;
    /**
     * pausedFor is the total time spent hidden, subtracted by currentTime() so timers do not run
     * on while the canvas is not shown.
     */
    private static long pausedAt, pausedFor;
    // keys 1, 3, 7 and 9 use the four entries of the shown set of the shortcut bar; 0 switches sets
    private static final int[] BAR_KEYS = {0x2, 0x8, 0x80, 0x200};
    /**
     * slotSet 0 or 1 picks which four entries of Player.shortcuts the bar keys use; castFlag is
     * the cast skill plus 1, and 0 means no skill is pending for strike.
     */
    private static int slotSet, castFlag;
    private static boolean barLinked;
    // wait mode 4: the level's script takes a place chosen on the world map (H25)
    private static int waitMode;
    private static boolean placeAsked, fadeIn, keepSet;
    /**
     * Loot item code per creature index, type times 1000 plus subtype; a negative value drops
     * nothing.
     */
    private static int[] loot = new int[0];

    private ScriptVM vm;

    public Game() {
        instance = this;
        setFullScreenMode(true);
    }

    /**
     * The midlet is initialised after this canvas is registered as the instance.
     */
    public Game(Midlet midlet) {
        this();
        midlet.init();
    }

    public static Game getInstance() {
        return instance;
    }

    public void start() {
        // The canvas is shown before the frame thread starts, so the first paint can come before
        // load() has made a player; paint covers that case with black.
        Display.getDisplay(Midlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        // vm stays null until load() has run, so a second run on the same canvas does not reload.
        if (vm == null) {
            load();
        }
        while (running) {
            long begin = System.currentTimeMillis();
            // a paused game stands still
            if (!paused) {
                tick();
                repaint();
                serviceRepaints();
            }
            // Whatever is left of the 50 ms slot is slept, but at least 5 ms: a frame that took 30
            // ms sleeps 20 ms, one that took 60 ms sleeps 5 ms.
            long left = FRAME_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Tables, font, digits and the first level; everything after this is per level or per frame. */
    private void load() {
        // The item tables are read first because later steps, such as the shop and the rewards,
        // look names and prices up in Equipment.
        Equipment.loadTables("/it.hy");
        dialog = new Dialog(this);
        dialog.loadFontData();
        numberImages[0] = loadImage("/num_small.png");
        numberImages[1] = loadImage("/num_hit.png");
        numberImages[4] = loadImage("/num_crit.png");
        statusImages[0] = loadImage("/miss.png");
        statusImages[1] = loadImage("/block.png");
        // The slot queue is set up before anything is pushed; the battle scene and the two
        // emitters take its first places and live for the whole game.
        SlotQueue.initSlots();
        battleScene = new BattleScene();
        SlotQueue.push(battleScene);
        aimedEmitter = new AimedEmitter();
        spreadEmitter = new SpreadEmitter();
        // Both emitters are stopped before they enter the queue, so they stay idle until castSkill
        // configures and resets one.
        aimedEmitter.stop();
        spreadEmitter.stop();
        SlotQueue.push(aimedEmitter);
        SlotQueue.push(spreadEmitter);
        vm = new ScriptVM(this);
        // The VM is initialised and its symbols indexed before loadLevel, which loads the level's
        // script into slot 0.
        vm.initialize();
        vm.indexSymbols();
        loadLevel(0, -1, -1);
    }

    private void loadLevel(int id, int x, int y) {
        // Everything bound to the old level is released before the new level's sprites replace
        // Sprite2.sprites, since the creatures and walkers point at the old sprites.
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null) {
                creatures[i].hideHelpers();
                creatures[i].release();
            }
        }
        walkers.removeAllElements();
        battleScene.reset();
        if (player != null) {
            player.clearBindingsAll();
        }
        Widget.releaseAll();
        // keepSet comes from changeMap's keep argument; when true the loaded sprite set is kept
        // for the new level.
        if (!keepSet) {
            Sprite.loadSpriteSet(-1L);
        }
        Sprite2.loadLevel(id);
        Sprite2.linkAppearances();
        level = id;
        // Sprite 0 of each level is taken as the hero, which is why spawnCreatures starts its loop
        // at 1.
        Sprite2 hero = Sprite2.sprites[0];
        if (player == null) {
            player = new Player(hero);
            player.team = 1;
            player.resetAll();
            player.loadSkillStats();
            player.recalcStats();
            // Only on the first level is the player built from scratch; on later levels the stats,
            // bag and skills carry over and only the actor changes.
            player.syncHp();
        } else {
            player.attachActor(hero);
        }
        // A negative x or y keeps the coordinate the level gives its hero sprite.
        player.setPosition(x < 0 ? hero.posX : x, y < 0 ? hero.posY : y);
        player.setMode(player.getFacing());
        player.createBuffer();
        carriedSprite.appearance = Sprite2.sprites[Player.effectIndex].appearance;
        spawnCreatures();
        gameState = 4;
        cameraFixed = true;
        cameraTarget = 0;
        panning = false;
        heroAttacking = false;
        waitMode = 0;
        // The camera is placed at once on sprite 0 so the first drawn frame of the level is not
        // off-centre.
        updateCamera();
        vm.resetSlot(0);
        scriptActive = false;
        try {
            // The script runs only if loadScript reports 0; any other result or a read error
            // leaves the level without a script.
            scriptActive = vm.loadScript("/s" + id + ".xs", 0) == 0;
        } catch (IOException e) {
        }
    }

    /**
     * Level entries whose first parameter is a kind over 1000 are creatures. The other parameters
     * are the head icon, level, LevelConfig type, idle action, gold, loot item code (-1 for none)
     * and then one route of (direction, distance, next route) triples.
     */
    private void spawnCreatures() {
        // A sprite becomes a creature only when it has at least seven parameters and its kind is
        // over 1000; all others keep a null entry.
        Sprite2[] sprites = Sprite2.sprites;
        creatures = new Creature[sprites.length];
        loot = new int[sprites.length];
        for (int i = 1; i < sprites.length; i++) {
            Sprite2 s = sprites[i];
            if (s.params == null || s.params.length < 7 || s.params[0] <= 1000) {
                continue;
            }
            int kind = s.params[0];
            // The sprite records its own index so other code can get back from the sprite to
            // creatures[i] and loot[i].
            s.linkedIndex = (short) i;
            Creature c;
            // Kinds 1017 and 1018 become GuardUnits and 1020 and 1021 Turrets; isHelper later
            // treats 1018 and 1021 as summoned helpers.
            if (kind == 1017 || kind == 1018) {
                c = new GuardUnit(s, kind);
            } else if (kind == 1020 || kind == 1021) {
                c = new Turret(s, kind);
            } else {
                c = new Creature(s);
            }
            creatures[i] = c;
            c.setIndex(i);
            c.setPosition(s.posX, s.posY);
            LevelConfig.configureLevel(c, s.params[2], s.params[3]);
            c.syncBounds();
            c.initStep(0);
            c.side = 1;
            c.setActionType(s.params[4]);
            c.gold = s.params[5];
            loot[i] = s.params[6];
            if (s.params.length > 7) {
                // Every parameter after the seventh is copied as the single route; with exactly
                // seven parameters routes is left unset.
                c.routes = new short[1][s.params.length - 7];
                System.arraycopy(s.params, 7, c.routes[0], 0, s.params.length - 7);
            }
            c.onStart();
        }
    }

    /** One frame: keys, a level change, the script, the hero, creatures, shots, camera and fade. */
    void tick() {
        currentTime = currentTime();
        frameCount++;
        // Presses latched since the last tick become this tick's snapshot and the latch starts
        // empty, so a quick tap that was already released still counts for exactly one tick.
        keysPressed = keysLatched;
        keysLatched = 0;
        // A level change waits until the fade has reached its target, so a fade out set up by
        // changeMap is fully black before the level is swapped.
        if (pendingLevel >= 0 && fadeLevel == fadeTarget) {
            int next = pendingLevel;
            pendingLevel = -1;
            loadLevel(next, pendingX, pendingY);
            // After the swap the fade target goes back to 0 and the screen fades in from black
            // over the next frames.
            if (fadeIn) {
                fadeIn = false;
                setFade(false);
            }
        }
        if (placeAsked && !menuOpen) {
            // the place chosen on the world map shows its text, a frame after the menu closed
            placeAsked = false;
            if (selectedIndex > -1) {
                Player.dialogueIndex = 13 + selectedIndex;
                player.showCurrentQuest();
            }
        }
        // The script gets its budget of 10 before resumeScript checks whether a suspended script
        // may go on this frame.
        vm.run(10);
        resumeScript();
        // The shop opens only once the box that asked for it has closed; the level id picks the
        // shop's row of goods.
        if (merchantDialog && !messageShown) {
            merchantDialog = false;
            ForgeScreen shop = new ForgeScreen(level);
            currentView = shop;
            shop.open();
        }
        if (!player.dead) {
            player.updateEffects(currentTime);
            player.updateTimers(currentTime);
            player.collectEffects();
            player.setLastActionTime(currentTime);
        }
        // Rewards wait while any box is shown, so they are handed out in the frame after the
        // listing notice closes.
        if (!messageShown && Player.pendingRewards.size() > 0) {
            // the items a script handed out (H18) reach the bag once the notice listing them closes
            player.fireRewards();
        }
        // Runs once per game: the bar is reset when the first bag item appears, and each skill
        // with a level is placed again.
        if (!barLinked && player.getEquipItem(0) != null) {
            // the first bag item goes on the bar; skills learned before it keep their places
            barLinked = true;
            player.resetSlots();
            for (int i = 0; i < 9; i++) {
                if (player.stats[i] > 0) {
                    placeSkill(i);
                }
            }
        }
        // Pending levels are applied, cleared and announced in one frame; the message shows the
        // level reached after advanceLevel.
        if (player.hasPendingLevels()) {
            player.advanceLevel();
            player.clearPendingLevels();
            player.resetLevelStats();
            showMessage("L\u00ean c\u1ea5p " + player.level, 2);
        }
        updateHero();
        updateCreatures();
        updateShots();
        updateWalkers();
        updateCamera();
        // The fade moves 24 a frame and is clamped at its target: from 0 to 255 takes 11 frames,
        // since 10 steps reach 240 and the 11th stops at 255.
        if (fadeLevel != fadeTarget) {
            fadeLevel = fadeLevel < fadeTarget ? Math.min(fadeTarget, fadeLevel + FADE_STEP) : Math.max(fadeTarget, fadeLevel - FADE_STEP);
        }
        // Sixty frames pass on the game over screen first; on the 61st, about three seconds in,
        // the same level restarts.
        if (gameOver && ++gameOverTicks > 60) {
            gameOverTicks = 0;
            restartScene();
        }
    }

    /**
     * A command that waits for an action clears actionPending and names the action in nextAction;
     * a command that only suspends waits for the open box to close. The script goes on when it is
     * done.
     */
    private void resumeScript() {
        // Nothing to resume when there is no script or slot 0 is still running.
        if (!scriptActive || ScriptVM.isRunning(0)) {
            return;
        }
        boolean done;
        if (actionPending) {
            // The plain suspend goes on only once the dialog box is closed.
            done = !messageShown;
        } else if (fading) {
            // A fade wait finishes when the fade reaches its target, and the flag is cleared at
            // that moment.
            done = fadeLevel == fadeTarget;
            fading = !done;
        } else {
            switch (nextAction) {
                case 0:
                    // Action 0 never finishes here; it is ended by onCarryDone.
                    done = false;
                    break;
                case 1:
                    done = !panning;
                    break;
                case 2:
                    done = walkers.isEmpty();
                    break;
                case 4:
                    // Action 4 waits for the animation of the sprite the script last named to end.
                    done = Sprite2.sprites[lastSpriteIndex].animEnded;
                    break;
                default:
                    done = true;
            }
        }
        if (done) {
            // Resetting actionPending to true puts the next wait back into the plain box-close
            // mode unless the next command changes it.
            actionPending = true;
            vm.activate(0);
        }
    }

    public void onScriptEnd() {
        vm.resetSlot(0);
        scriptActive = false;
    }

    private static boolean heroFree() {
        // The hero takes input only in game state 4 with no box, wait or menu open and while he is
        // alive; drawOverlay uses the same test.
        return gameState == 4 && !messageShown && !messageWait && !menuOpen && !player.dead;
    }

    private void updateHero() {
        Sprite2 hero = player.getOwner();
        if (player.dead) {
            return;
        }
        // free is taken once so that key checks and movement in this frame agree even if a key
        // opens a menu.
        boolean free = heroFree();
        if (free) {
            for (int k = 0; k < 4; k++) {
                if (isKeyPressed(BAR_KEYS[k])) {
                    // Keys 1, 3, 7 and 9 use entries slotSet*4 to slotSet*4+3: set 0 uses
                    // shortcuts 0 to 3, set 1 uses 4 to 7.
                    useShortcut(slotSet * 4 + k);
                }
            }
            if (isKeyPressed(0x1)) {
                // Key 0 flips between the two sets of the bar.
                slotSet ^= 1;
            }
            // keyCode -7 maps to 0x40000 and opens the skills list; keys are cleared so the same
            // press does not reach the list.
            if (isKeyPressed(0x40000)) {
                clearKeys();
                ForgeScreen skills = new ForgeScreen(level);
                currentView = skills;
                skills.openSkills();
                return;
            }
            // keyCode -6 opens the world map only while the level's script has set wait mode 4.
            if (isKeyPressed(0x20000) && waitMode == 4) {
                clearKeys();
                openMap();
                return;
            }
        }
        // 0x10020 is key 5 or FIRE; a talker in front takes the press before an attack is queued.
        if (free && isKeyPressed(0x10020)) {
            Sprite2 talker = talkerAhead();
            if (talker != null) {
                Player.dialogueIndex = talker.params[0];
                player.showCurrentQuest();
                return;
            }
            // The attack is only queued when the player may attack; it starts on a later pass
            // through this method, after any current swing ends.
            attackQueued = player.canAttack;
        }
        if (heroAttacking) {
            // The hit lands once, at the first frame past frame 0 or at the end of the swing,
            // whichever comes first.
            if (hitPending && (hero.frameIndex > 0 || hero.animEnded)) {
                hitPending = false;
                strike();
            }
            if (hero.animEnded) {
                heroAttacking = false;
                // When the swing ends the hero returns to his idle sequence, facing*9, for his
                // current facing.
                player.showAnimation(hero, player.getFacing() * 9, false);
            }
            return;
        }
        if (attackQueued) {
            attackQueued = false;
            // tickAnim supplies the attack sequence, which is played without looping so its end
            // can be detected above.
            int anim = player.tickAnim();
            player.startAnimating();
            player.showAnimation(hero, anim, true);
            heroAttacking = true;
            hitPending = true;
            return;
        }
        player.tickAnimation();
        int dir = -1;
        if (free && player.canMove) {
            // Each direction accepts a digit or a game action: 2 or UP is 0, 8 or DOWN is 1, 4 or
            // LEFT is 2, 6 or RIGHT is 3; earlier ones win when several are held.
            dir = isHeld(0x4004) ? 0 : isHeld(0x8100) ? 1 : isHeld(0x1010) ? 2 : isHeld(0x2040) ? 3 : -1;
        }
        if (dir < 0) {
            player.showAnimation(hero, player.getFacing() * 9, false);
            return;
        }
        player.setDirection(dir);
        // Each direction owns nine sequences: dir*9 is standing and dir*9+1 walking, so facing
        // right plays sequence 28.
        player.showAnimation(hero, dir * 9 + 1, false);
        // The hero walks only as far as getSpriteFrame finds free, which can be 0 when he is
        // against a wall.
        moveHero(instance.getSpriteFrame(hero, dir));
    }

    private static void moveHero(int encoded) {
        // Unpacks getSpriteFrame's value: 0x3005 is direction 3 (right) with 5 free pixels, so the
        // hero moves 5 to the right.
        int dir = encoded >> 12;
        int dist = encoded & 0xFFF;
        player.setPosition(player.getPosX() + DX[dir] * dist, player.getPosY() + DY[dir] * dist);
    }

    private static boolean ahead(Sprite2 s, int reach) {
        Sprite2 hero = player.getOwner();
        int dir = player.getFacing();
        // forward is the distance along the facing and side the distance across it: facing right
        // with a sprite 30 to the right and 10 below gives forward 30 and side 10, which is ahead
        // for a reach of 32.
        int forward = (s.posX - hero.posX) * DX[dir] + (s.posY - hero.posY) * DY[dir];
        int side = DX[dir] != 0 ? s.posY - hero.posY : s.posX - hero.posX;
        // A sprite up to 8 px behind still counts, and the band is 20 px to either side.
        return forward >= -8 && forward <= reach && Math.abs(side) <= 20;
    }

    /** Folk (type 20) hold their line of Player.dialogues in their first parameter. */
    private static Sprite2 talkerAhead() {
        // The first matching sprite in index order wins when several stand in front of the hero.
        for (int i = 1; i < Sprite2.sprites.length; i++) {
            Sprite2 s = Sprite2.sprites[i];
            if (s != null && s.typeId == 20 && !s.disabled && ahead(s, 32)) {
                return s;
            }
        }
        return null;
    }

    /** The world map: the eight places of Player.dialogues 13 to 20, by name, as the fixed menu. */
    private static void openMap() {
        String[] places = new String[8];
        for (int i = 0; i < 8; i++) {
            // Player.getName reads the line that dialogueIndex selects, so the index is left at 20
            // after the loop.
            Player.dialogueIndex = 13 + i;
            places[i] = Player.getName();
        }
        Dialog.showMenu(null, places, 0, 0);
        // placeAsked makes tick show the chosen place once the menu has closed.
        menuOpen = placeAsked = messageShown = true;
    }

    /** A bag item on the bar is used, behind the item gate; a skill is cast. */
    private void useShortcut(int entry) {
        int[] slot = Player.shortcuts[entry];
        // An item entry needs the player's item permission and the running item timer; a
        // successful use stops that timer, which holds back the next use until it runs again.
        if (slot[0] == 2 && player.canUseItem && Equipment.timerRunning && player.consumeItem(slot[1])) {
            Equipment.timerRunning = false;
        } else if (slot[0] == 1) {
            castSkill(slot[1]);
        }
    }

    /**
     * Skills 1, 6 and 7 are blows that carry their effect, 6 with its burst at the hero, and skill
     * 8 raises the shield. A cast pays its mp and starts its cooldown.
     */
    private static void castSkill(int skill) {
        int cost = player.getSkillSlotCount(skill);
        // A cast is refused silently during a swing, without the skill permission, at level 0,
        // while the skill's cooldown is not ready, or with too little mp.
        if (heroAttacking || !player.canUseSkill || player.stats[skill] < 1 || !player.skills[skill].ready || player.mp < cost) {
            return;
        }
        // The mp is paid and the cooldown started before the effect, for every skill that gets
        // past the checks.
        player.healMp(-cost);
        player.skills[skill].ready = false;
        if (skill == 8) {
            // Skill 8 only starts the actor timer and queues no blow.
            player.startActorTimer(9, 5, false);
            return;
        }
        if (skill == 6) {
            player.startActorTimer(7, 7, true);
        } else {
            // along the hero's facing: up, down, left, right
            Task emitter = skill == 1 ? aimedEmitter : spreadEmitter;
            emitter.configure(Sprite.sprites[31], skill, false, false);
            // The emitter starts 16 px above the hero at the angle of his facing, indexed by the
            // direction code: up 90, down 270, left 180, right 0.
            emitter.setPosition(player.getPosX(), player.getPosY() - 16, new int[]{90, 270, 180, 0}[player.getFacing()]);
            emitter.reset();
        }
        // castFlag keeps skill plus 1, so skill 0 is still different from no cast, and strike
        // hands it to the effects of the blow.
        castFlag = skill + 1;
        attackQueued = true;
    }

    /** A skill that is cast takes the first empty entry of the bar when it is learned. */
    public static void placeSkill(int skill) {
        // The skill test sits in the loop condition, so skills 0 and 2 to 5 never take a bar
        // entry; a full bar leaves the skill unplaced.
        for (int i = 0; (skill == 1 || skill >= 6) && i < Player.shortcuts.length; i++) {
            // Entry kind 0 is empty, 1 a skill and 2 a bag item, as useShortcut reads them.
            if (Player.shortcuts[i][0] == 0) {
                Player.shortcuts[i][0] = 1;
                Player.shortcuts[i][1] = skill;
                return;
            }
        }
    }

    /** The hero's blow lands on every living creature in front of him. */
    private void strike() {
        player.clearEffectFlags();
        // The effects are rebuilt on each blow so that the cast flag set next applies only to this
        // blow.
        player.buildEffects();
        if (castFlag > 0) {
            player.setEffectFlag(castFlag);
            castFlag = 0;
        }
        player.collectEffects();
        for (int i = 0; i < creatures.length; i++) {
            Creature c = creatures[i];
            // Dead creatures with loot on the ground (flagA) and disabled helpers are skipped.
            if (c == null || c.flagA || c.getOwner().disabled) {
                continue;
            }
            Sprite2 s = c.getOwner();
            // The blow reaches 40 px ahead, farther than the 32 px used for talking.
            if (!ahead(s, 40)) {
                continue;
            }
            c.receiveAttack(this, player);
            c.addDamageText(s.posX, s.posY - c.getHeight());
            player.updateTick(false);
            c.aggressive = true;
            // A hit creature turns aggressive and its timer restarts from this frame.
            c.startTimer(currentTime);
            if (c.health <= 0) {
                kill(i);
            }
        }
    }

    private void kill(int i) {
        Creature c = creatures[i];
        // A helper is never removed or rewarded; it is hidden and refilled so its leader can
        // summon it again.
        if (isHelper(c)) {
            // a boss's helper goes back to its pool, whole again for the next summon
            c.getOwner().disabled = true;
            c.health = c.maxHealth;
            return;
        }
        // A leader that dies takes its helpers off the field with it.
        if (c instanceof GuardUnit || c instanceof Turret) {
            c.hideHelpers();
        }
        // flagA marks the creature dead while its slot is kept for the loot; exp, gold and quest
        // progress are given once, here.
        c.flagA = true;
        c.getOwner().hidden = true;
        player.addExp(c.exp);
        player.addMoney(c.gold);
        player.progressQuest(c.getOwner().typeId, 1);
        if (loot[i] >= 0) {
            c.showLoot(loot[i], false);
            // The dropped loot gets 10 ticks and a blink period of 8 for its display.
            c.ticksLeft = 10;
            c.blinkPeriod = 8;
        } else {
            releaseSlot(i);
        }
    }

    /** The hero takes the creature's blow when he stands in its reach. */
    private void blowFrom(Creature c) {
        Sprite2 s = c.getOwner(), hero = player.getOwner();
        // The reach is the creature's offsets plus 8 px on each axis, measured between the
        // sprites' positions.
        if (!player.dead && Math.abs(hero.posX - s.posX) < c.offsetX + 8 && Math.abs(hero.posY - s.posY) < c.offsetY + 8) {
            player.receiveAttack(this, c);
            player.addDamageText(hero.posX, hero.posY - player.getHeight());
        }
    }

    /** The helpers a GuardUnit (1018) or Turret (1021) summons from its pool. */
    private static boolean isHelper(Creature c) {
        // Leaders carry kinds 1017 and 1020, so only the pool kinds count as helpers.
        return c.getOwner().params[0] == 1018 || c.getOwner().params[0] == 1021;
    }

    private void updateCreatures() {
        Sprite2 hero = player.getOwner();
        for (int i = 0; i < creatures.length; i++) {
            Creature c = creatures[i];
            if (c == null) {
                continue;
            }
            Sprite2 s = c.getOwner();
            if (c.flagA) {
                // loot left on the ground: walking over it picks it up
                if (Math.abs(s.posX - hero.posX) < 16 && Math.abs(s.posY - hero.posY) < 16
                        && player.addItemOrRecipe(loot[i] / 1000, loot[i] % 1000, 1, true)) {
                    showMessage(Equipment.getName(loot[i]), 1);
                    player.progressQuest(loot[i], 1);
                    releaseSlot(i);
                } else {
                    c.tickHidden();
                }
                continue;
            }
            c.updateEffects(currentTime);
            // A creature can die from its own effects, not only from a blow, so death is checked
            // after updateEffects.
            if (c.health <= 0) {
                kill(i);
                continue;
            }
            // A creature that started a blow against the player deals it only when its animation
            // ends, and only once, since attacker is cleared first.
            if (player.attacker == c && c.getActiveSprite().animEnded) {
                player.attacker = null;
                blowFrom(c);
            }
            // Outside game state 4 creatures still die and finish their blows but make no new
            // moves.
            if (gameState != 4) {
                continue;
            }
            if (c instanceof GuardUnit || c instanceof Turret) {
                if (isHelper(c)) {
                    // a summoned helper strikes at the end of each of its animations
                    if (!s.disabled && s.animEnded) {
                        blowFrom(c);
                    }
                } else if (c.checkInterval(currentTime)) {
                    c.incCooldown();
                }
                c.updatePhase();
                continue;
            }
            c.decrementAnimId();
            // A creature busy with an animation or that heals itself this frame does nothing else.
            if (c.animId > 0 || c.trySelfHeal()) {
                continue;
            }
            // Once its timer runs out an aggressive creature calms down and the timer starts a new
            // period.
            if (c.isTimerRunning() && c.isTimeout(currentTime)) {
                c.aggressive = false;
                c.startTimer(currentTime);
            }
            if (c.checkInterval(currentTime)) {
                c.incCooldown();
            }
            // A creature that can target the living hero chooses a move toward him; otherwise it
            // goes on with its idle routine.
            if (!player.dead && c.attackTarget(this, player, 0, false)) {
                c.chooseMove(this, player, false);
            } else {
                c.updateIdle(this);
            }
        }
    }

    /** Shots fly in the battle scene; one that reaches the hero hits him and stops. */
    private void updateShots() {
        Sprite2 hero = player.getOwner();
        Vector shots = battleScene.particles;
        for (int i = 0; i < shots.size(); i++) {
            Particle p = (Particle) shots.elementAt(i);
            int state = p.getState();
            // Only shots in state 2 or 6 that belong to someone other than the player are tested
            // against him.
            if (player.dead || p.getOwner() == null || p.getOwner() == player || (state != 2 && state != 6)) {
                continue;
            }
            // The hit test uses the hero's bounds, where left and top are inclusive and right and
            // bottom exclusive.
            if (p.getX() >= hero.posX + hero.boundLeft && p.getX() < hero.posX + hero.boundRight
                    && p.getY() >= hero.posY + hero.boundTop && p.getY() < hero.posY + hero.boundBottom) {
                player.receiveAttack(this, p.getOwner());
                player.addDamageText(hero.posX, hero.posY - player.getHeight());
                // State 3 takes the shot out of the test, so one shot hits at most once.
                p.setState(3);
            }
        }
    }

    /** Sprites sent walking by a script step toward their target, one axis at a time. */
    private void updateWalkers() {
        for (int i = 0; i < walkers.size(); i++) {
            Sprite2 s = (Sprite2) walkers.elementAt(i);
            int dx = s.values[0] - s.posX;
            int dy = s.values[1] - s.posY;
            // directionTo picks the longer axis, so the walk goes along that axis first and then
            // the other.
            int dir = directionTo(dx, dy);
            if (dir < 0) {
                // The index steps back so the next sprite, which moved into this place, is not
                // skipped.
                walkers.removeElementAt(i--);
                if (s == player.getOwner()) {
                    player.showAnimation(s, player.getFacing() * 9, false);
                } else {
                    // Other sprites are left on a standing sequence, 4 plus the low two bits of
                    // their animation.
                    s.setAnimation((s.animId & 3) + 4, false);
                }
                continue;
            }
            turnSprite(s, dir);
            // The step is capped by walkSpeed and by the rest of that axis: with dx 10, dy 3 and
            // speed 3 the sprite goes right 3, 3, 3, then at dx 1 the vertical axis is longer and
            // it goes down before finishing.
            int step = Math.min(walkSpeed, Math.abs(dir < 2 ? dy : dx));
            placeAt(s, s.posX + DX[dir] * step, s.posY + DY[dir] * step);
        }
    }

    private static void placeAt(Sprite2 s, int x, int y) {
        // The hero moves through the player so the player's own position is kept, sprites with a
        // frame set move through it, and any other sprite has its fields set.
        if (s == player.getOwner()) {
            player.setPosition(x, y);
        } else if (s.frameSet != null) {
            s.frameSet.setPosition(x, y);
        } else {
            s.posX = x;
            s.posY = y;
        }
    }

    public static void restartScene() {
        // A dead hero is revived with cleared effects and his hp synced before the reload.
        if (player.dead) {
            player.dead = false;
            player.clearEffects();
            player.syncHp();
        }
        gameOver = false;
        // The current level reloads on the next tick at its own start positions; no fade is
        // started here.
        pendingLevel = level;
        pendingX = pendingY = -1;
    }

    /**
     * The level loads once a fade asked for here has gone to black, and fades in after; keep
     * leaves the sprite set loaded. A choice made on the world map is used up.
     */
    public static void changeMap(int map, int x, int y, int extra, boolean fade, boolean keep) {
        pendingLevel = map;
        pendingX = x;
        pendingY = y;
        // keepSet lasts until the next changeMap, so reloads through restartScene follow the last
        // choice.
        keepSet = keep;
        selectedIndex = -1;
        if (fade) {
            fadeIn = true;
            // setFade(true) aims at black and startFade starts from clear, so the level loads when
            // the screen is black and then fades back in.
            setFade(true);
            startFade();
        }
    }

    // ---- camera and fades

    public static void updateCamera() {
        // A fixed camera centres its target in the 240 by 320 view, then clamps; a panning camera
        // moves up to panSpeed per axis each frame until it arrives.
        if (cameraFixed) {
            Sprite2 target = Sprite2.sprites[cameraTarget];
            camX = clampX(target.posX - 120);
            camY = clampY(target.posY - 160);
        } else if (panning) {
            camX += Math.max(-panSpeed, Math.min(panSpeed, panX - camX));
            camY += Math.max(-panSpeed, Math.min(panSpeed, panY - camY));
            // Panning ends when both axes match the target, and resumeScript's action 1 then goes
            // on.
            panning = camX != panX || camY != panY;
        }
    }

    private static int clampX(int x) {
        // On a map narrower than the screen the upper limit is negative and the result is 0.
        return Math.max(0, Math.min(x, mapWidth - 240));
    }

    private static int clampY(int y) {
        return Math.max(0, Math.min(y, mapHeight - 320));
    }

    public static void panTo(int x, int y, int speed, boolean instant) {
        panX = clampX(x);
        panY = clampY(y);
        // A speed of 0 or less falls back to 8 px per frame.
        panSpeed = speed > 0 ? speed : 8;
        panning = true;
        if (instant) {
            camX = panX;
            camY = panY;
            panning = false;
        }
    }

    public static void panToSprite(Sprite2 sprite, boolean follow, boolean instant) {
        // The sprite is centred like the fixed camera, using the current pan speed.
        panTo(sprite.posX - 120, sprite.posY - 160, panSpeed, instant);
    }

    public static void setCameraTarget(int index) {
        cameraTarget = index;
    }

    public static void setFade(boolean out) {
        fadeTarget = out ? 255 : 0;
    }

    /** Starts the fade from the other end, so a fade out always goes from clear to black. */
    public static void startFade() {
        // A fade to black starts at 0 and a fade in starts at 255, whatever the level was before.
        fadeLevel = 255 - fadeTarget;
    }

    public static void setGameState(int state) {
        gameState = state;
    }

    public static void setWaitMode(int mode) {
        waitMode = mode;
    }

    public static void setSpeed(int speed) {
        // A speed of 0 or less falls back to 3 px per frame for walkers.
        walkSpeed = speed > 0 ? speed : 3;
    }

    public void setScrollMode(int mode) {
        scrollEnabled = mode != 0;
    }

    public static void clearView() {
        Dialog.clearDialog();
        messageShown = false;
    }

    // ---- sprites moved by scripts

    public static void setSpriteAnim(Sprite2 sprite, int action) {
        sprite.setAnimation(action, true);
    }

    /** Faces the sprite and plays its walk: the hero has nine sequences a direction, others one. */
    public static void turnSprite(Sprite2 sprite, int dir) {
        if (sprite == player.getOwner()) {
            player.setDirection(dir);
            player.showAnimation(sprite, dir * 9 + 1, false);
        } else {
            sprite.setAnimation(dir, false);
        }
    }

    public static void addWalker(Sprite2 sprite) {
        if (!walkers.contains(sprite)) {
            walkers.addElement(sprite);
        }
    }

    public static void onCarryDone() {
        // Ends the action-0 wait that resumeScript leaves open; any other state is left alone.
        if (!actionPending && nextAction == 0) {
            actionPending = true;
            instance.vm.activate(0);
        }
    }

    /** Marks the one the hero would talk to, above its head. */
    public static void drawOverlay(Graphics g, Sprite2 sprite, int x, int y) {
        // The mark is a white 4 by 6 block 10 px above the given point, only while the hero is
        // free.
        if (sprite.typeId == 20 && heroFree() && sprite == talkerAhead()) {
            Sprite.setClipRegion(g, x - 2, y - 10, 4, 6);
            g.setColor(0xFFFFFF);
            g.fillRect(x - 2, y - 10, 4, 6);
        }
    }

    // ---- movement and geometry

    /**
     * How far the sprite can step toward dir, up to its step size, before the map's edge or a
     * solid object stops it: dir in the high bits, the free distance in the low 12.
     */
    public int getSpriteFrame(Sprite2 s, int dir) {
        int free = 0;
        // Each pixel of the path is tested in turn and the first blocked one ends the search, so
        // free is the last clear distance, from 0 to stepSize, which must stay below 4096 to fit
        // the low 12 bits.
        for (int d = 1; d <= s.stepSize; d++) {
            if (blocked(s, s.posX + DX[dir] * d, s.posY + DY[dir] * d)) {
                break;
            }
            free = d;
        }
        return dir << 12 | free;
    }

    private static boolean blocked(Sprite2 s, int x, int y) {
        // The map edge counts as blocked, using the sprite's bounds offset from the tested
        // position.
        if (x + s.boundLeft < 0 || y + s.boundTop < 0 || x + s.boundRight > mapWidth || y + s.boundBottom > mapHeight) {
            return true;
        }
        Sprite2[] sprites = Sprite2.sprites;
        for (int i = 0; i < sprites.length; i++) {
            Sprite2 o = sprites[i];
            if (o == null || o == s || !o.solid || o.disabled) {
                continue;
            }
            // Two boxes overlap only when each one's right edge lies past the other's left edge
            // and likewise on the vertical axis; touching edges do not block.
            if (x + s.boundRight > o.posX + o.boundLeft && x + s.boundLeft < o.posX + o.boundRight
                    && y + s.boundBottom > o.posY + o.boundTop && y + s.boundTop < o.posY + o.boundBottom) {
                return true;
            }
        }
        return false;
    }

    public static void applyMove(Creature c, int encoded) {
        int dir = encoded >> 12;
        int dist = encoded & 0xFFF;
        // Directions 0 and 1 move a creature on y only and 2 and 3 on x only.
        if (dir < 2) {
            c.moveY(DY[dir] * dist);
        } else {
            c.moveX(DX[dir] * dist);
        }
    }

    /** Pushes the target 12 px away along the attacker's facing. */
    public void knockBack(Combatant attacker, Combatant target) {
        Sprite2 s = target.getOwner();
        int dir = attacker.getFacing();
        int saved = s.stepSize;
        // The step size is raised to 12 only for the free-distance test and restored before the
        // move, so the target is pushed at most 12 px and never into a wall.
        s.stepSize = 12;
        int encoded = getSpriteFrame(s, dir);
        s.stepSize = saved;
        if (target instanceof Creature) {
            applyMove((Creature) target, encoded);
        } else {
            moveHero(encoded);
        }
    }

    public static void releaseSlot(int slot) {
        if (slot < 0 || creatures[slot] == null) {
            return;
        }
        Sprite2 s = creatures[slot].getOwner();
        // The sprite is disabled and unlinked so it is no longer drawn or hit, and its creature
        // slot becomes empty.
        s.disabled = true;
        s.linkedIndex = -1;
        creatures[slot] = null;
    }

    public static int directionTo(int dx, int dy) {
        // No offset has no direction, which updateWalkers uses to see that a walker has arrived.
        if (dx == 0 && dy == 0) {
            return -1;
        }
        // A tie between the axes goes vertical: dx 5 and dy -5 give 0, up.
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 3 : 2;
        }
        return dy > 0 ? 1 : 0;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /** Degrees from a to b, 0 to the right and 90 up the screen. */
    public static int angleBetween(Sprite2 a, Sprite2 b) {
        int dx = b.posX - a.posX;
        // dy is flipped so that up the screen is positive, and the angle from findAngleIndex is
        // then mirrored into the right quadrant by the signs of dx and dy.
        int dy = a.posY - b.posY;
        int base = ArrayUtils.findAngleIndex(distance(dx, dy), dy);
        if (dx >= 0) {
            return dy >= 0 ? base : 360 - base;
        }
        return dy >= 0 ? 180 - base : 180 + base;
    }

    public static int randomInt(int low, int high) {
        // Both ends are included: randomInt(-2, 2) returns one of five values, and an empty or
        // reversed range returns low.
        return high <= low ? low : low + random.nextInt(high - low + 1);
    }

    // ---- the state questions other classes ask

    /** The game's clock, which stops while the game is paused. */
    public static long currentTime() {
        // The paused time is taken off the wall clock, so timers and messages resume where they
        // stopped.
        return System.currentTimeMillis() - pausedFor;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isActive() {
        return !isPaused();
    }

    public static boolean isFrameStep() {
        return true;
    }

    public static boolean isFrozen() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean shouldSkipUpdate() {
        return false;
    }

    public static boolean shouldHideFacing() {
        return false;
    }

    public static boolean attacksBlocked() {
        return false;
    }

    public static boolean effectsBlocked() {
        return false;
    }

    public static boolean isAborted() {
        return false;
    }

    public static boolean isStopped() {
        return false;
    }

    public static boolean isChecksum8Valid() {
        return false;
    }

    public static boolean isChecksum16Valid() {
        return false;
    }

    // ---- keys: bit n for digit n, then LEFT, RIGHT, UP, DOWN, FIRE and the two soft keys

    private int maskOf(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Digits map to bits 0 to 9, so key 5 is 0x20.
            return 1 << (keyCode - '0');
        }
        if (keyCode == -6) {
            return 0x20000;
        }
        if (keyCode == -7) {
            return 0x40000;
        }
        // Other keys fall back to the canvas game actions; keys with none of these give mask 0 and
        // are ignored.
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 0x1000;
            case RIGHT:
                return 0x2000;
            case UP:
                return 0x4000;
            case DOWN:
                return 0x8000;
            case FIRE:
                return 0x10000;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        keysHeld |= mask;
        // The latch keeps the press even if the key is released before the next tick reads it.
        keysLatched |= mask;
    }

    protected void keyReleased(int keyCode) {
        keysHeld &= ~maskOf(keyCode);
    }

    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static void clearKeys() {
        // Only this tick's snapshot is cleared; held keys still count for isHeld.
        keysPressed = 0;
    }

    // ---- data

    public static InputStream openResource(Class owner, String path) {
        return owner.getResourceAsStream(path);
    }

    public static InputStream openResource(String path) {
        return openResource(path.getClass(), path);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /** /ad.hy: a short count, then per entry an int length and that many bytes of PNG. */
    public static void openImageArchive(String path) {
        archive = new DataInputStream(openResource(path));
        // The leading count is read and dropped, so callers must know how many images follow.
        readShort(archive);
    }

    public static Image loadImage() {
        // The length prefix sizes the buffer; a read error leaves the rest of the buffer zeroed.
        byte[] png = new byte[readInt(archive)];
        try {
            archive.readFully(png);
        } catch (IOException e) {
        }
        return Image.createImage(png, 0, png.length);
    }

    public static void skipImage() throws IOException {
        // Moves past one image without decoding it, keeping the archive's order.
        archive.skipBytes(readInt(archive));
    }

    public static void closeImageArchive() {
        try {
            archive.close();
        } catch (IOException e) {
        }
        archive = null;
    }

    /**
     * /sc.hy starts with a short level count and, per level, an int offset from the file start and
     * the map's width and height as shorts.
     */
    public static void seekLevel(DataInputStream dis, int id) throws IOException {
        int count = dis.readShort();
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int at = dis.readInt();
            int w = dis.readShort();
            int h = dis.readShort();
            if (i == id) {
                offset = at;
                mapWidth = w;
                mapHeight = h;
            }
        }
        // After the 2-byte count and 8 bytes per level the stream is moved to the chosen level's
        // offset: with 3 levels the table ends at byte 26, so offset 100 skips 74 bytes. An id not
        // in the table leaves offset 0 and keeps the size read earlier.
        dis.skipBytes(offset - 2 - count * 8);
    }

    public static byte readByte(DataInputStream dis) {
        try {
            return dis.readByte();
        } catch (IOException e) {
            // Each reader returns 0 when the stream fails, so a short file gives zero values
            // rather than an error.
            return 0;
        }
    }

    public static byte readFlag(DataInputStream dis) {
        return readByte(dis);
    }

    public static int readUnsignedByte(DataInputStream dis) {
        return readByte(dis) & 0xFF;
    }

    public static short readShort(DataInputStream dis) {
        try {
            return dis.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public static short readWord(DataInputStream dis) {
        return readShort(dis);
    }

    public static short readCompactShort(DataInputStream dis) {
        return readShort(dis);
    }

    public static int readCount(DataInputStream dis) {
        return readShort(dis);
    }

    public static int readInt(DataInputStream dis) {
        try {
            return dis.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public static long readLong(DataInputStream dis) {
        try {
            return dis.readLong();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Stored texts are not part of this program, so every text id has no glyphs. */
    public static short[] getFrame(int textId) {
        return new short[0];
    }

    // ---- messages and the hero's progress

    public static void showMessage(String text, int kind) {
        message = text;
        // kind sets how long the line stays: 1 shows it for two seconds, 2 for three.
        messageUntil = currentTime() + 1000L * kind + 1000L;
    }

    /** A box that lists its lines, separated by '|'. */
    public static void showNotice(String text, int kind) {
        // Each '|' starts a new line in the box, and the box blocks the hero until it closes.
        Dialog.showNotice(text.replace('|', '\n'), kind);
        messageShown = true;
    }

    public static void refreshPlayer() {
        player.recalcStats();
    }

    public static void onQuestComplete() {
        refreshPlayer();
    }

    public static void learnRecipe(int type, int subType, int amount, boolean notify) {
        // The item id is built like loot codes: type 3, subtype 12 gives 3012, and every matching
        // entry of the tables is marked.
        int id = type * 1000 + subType;
        for (int i = 0; i < Equipment.skillIds.length; i++) {
            for (int j = 0; j < Equipment.skillIds[i].length; j++) {
                if (Equipment.skillIds[i][j] == id) {
                    Equipment.states[i][j] = 1;
                }
            }
        }
        if (notify) {
            showMessage(Equipment.getName(id), 1);
        }
    }

    /** The hero's step lives on his sprite, where the walk reads it. */
    public static void updateLives(int lives) {
        // getSpriteFrame uses this value as the most the hero can walk in one frame.
        player.getOwner().stepSize = lives;
    }

    /** The equipped weapon's look picks the variant row that weapon parts are drawn from. */
    public static void setWeaponLook(int look) {
        variantTable[1] = new byte[]{(byte) look};
    }

    public static void startShake(int strength) {
        // Shake and flash are doubled and then count down once per paint, not per tick.
        shake = strength * 2;
    }

    public static void startFlash(int frames) {
        flash = frames * 2;
    }

    public static void clearDrawnFlags() {
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null) {
                creatures[i].drawn = false;
            }
        }
    }

    public void refreshScreen() {
        repaint();
    }

    // ---- drawing

    protected void hideNotify() {
        if (!paused) {
            // The first hide records when the pause began; keys are dropped so none stay held
            // after the canvas returns.
            paused = true;
            pausedAt = System.currentTimeMillis();
        }
        keysHeld = keysLatched = keysPressed = 0;
    }

    protected void showNotify() {
        if (paused) {
            // The time hidden is added to pausedFor before unpausing, so currentTime() skips it.
            pausedFor += System.currentTimeMillis() - pausedAt;
            paused = false;
        }
    }

    protected void paint(Graphics g) {
        Sprite.resetClip(g);
        if (player == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // The shake moves the view only sideways, by a random amount up to the shake left.
        int sx = shake > 0 ? randomInt(-shake, shake) : 0;
        if (shake > 0) {
            shake--;
        }
        int x = camX + sx;
        int y = camY;
        g.setColor(0x3A6B35);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x32602E);
        // The grid starts at minus the camera's remainder so it scrolls with the map: camX 70 puts
        // the first line at -6.
        for (int gx = -(x % 32); gx < 240; gx += 32) {
            g.drawLine(gx, 0, gx, 319);
        }
        for (int gy = -(y % 32); gy < 320; gy += 32) {
            g.drawLine(0, gy, 239, gy);
        }
        // Layers go world, damage numbers, flash, HUD, fade and dialog, so the dialog stays
        // visible even during a full fade.
        Widget.renderAll(g, x, y);
        Sprite.resetClip(g);
        player.drawDamageText(g, x, y);
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null) {
                creatures[i].drawDamageText(g, x, y);
            }
        }
        Sprite.resetClip(g);
        if (flash > 0) {
            flash--;
            ArrayUtils.fillColorRect(g, 0, 0, 240, 320, 0x80FFFFFF);
        }
        drawHud(g);
        if (fadeLevel > 0) {
            Sprite.resetClip(g);
            // The fade level becomes the alpha of a black fill, 255 covering the screen.
            ArrayUtils.fillColorRect(g, 0, 0, 240, 320, fadeLevel << 24);
        }
        Sprite.resetClip(g);
        dialog.render(g);
    }

    private void drawHud(Graphics g) {
        // Health and mp sit top left, experience in the level along the bottom edge.
        drawBar(g, 4, 4, 80, 5, player.health, player.getMaxHealth(), 0xE03030);
        drawBar(g, 4, 11, 80, 4, player.mp, player.getMaxMp(), 0x3070F0);
        drawBar(g, 0, 316, 240, 4, player.getExpInLevel(), player.getLevelSpan(), 0xF0C020);
        Dialog.drawDigits(g, player.level, 90, 4, 0, 0);
        Sprite.resetClip(g);
        Dialog.drawDigits(g, player.gold, 236, 4, 0, 1);
        Sprite.resetClip(g);
        player.drawTimers(g, 0, 0);
        Sprite.resetClip(g);
        dialog.drawSlotRow(g, 60, 312, slotSet);
        Sprite.resetClip(g);
        if (message != null && currentTime() < messageUntil) {
            ArrayUtils.drawOutlinedText(g, message, 0xFFFFFF, 0, 0, 40, 240, 20, 495, 3);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, h);
        g.setColor(color);
        // The fill is value over max of the width, clamped: 30 of 120 on an 80 px bar fills 20 px,
        // and a max of 0 fills nothing.
        g.fillRect(x, y, max > 0 ? w * Math.max(0, Math.min(value, max)) / max : 0, h);
    }

    /** Placeholder art: icons are squares coloured by their id. */
    public void drawIcon(Graphics g, int icon, int x, int y, int transform) {
        fillSquare(g, icon, x, y, 8);
    }

    public void drawSpriteAt(Graphics g, int id, int x, int y) {
        fillSquare(g, id, x - 4, y - 8, 8);
    }

    public void drawItemIcon(Graphics g, int icon, int x, int y, int row) {
        fillSquare(g, icon + row * 7, x, y, 16);
    }

    public void drawHeroIcon(Graphics g, int icon, int x, int y, int unused, int anchor) {
        // With the bottom anchor the 40 px square is drawn above y instead of below it.
        fillSquare(g, icon, x, (anchor & Graphics.BOTTOM) != 0 ? y - 40 : y, 40);
    }

    private static void fillSquare(Graphics g, int id, int x, int y, int size) {
        Sprite.setClipRegion(g, x, y, size, size);
        // Each channel of the masked product is at most 0xBF, so adding 0x40 keeps every channel
        // between 0x40 and 0xFF without a carry.
        g.setColor(0x404040 + (id * 0x2F4B1D & 0xBFBFBF));
        g.fillRect(x, y, size, size);
    }
}
