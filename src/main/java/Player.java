/*
 * Holds the player character's state and rules. That state covers position and facing bound to a
 * Sprite2, a 51-slot item array whose first three slots are worn equipment, an 8-entry shortcut
 * bar, stats derived from level and worn items, experience and gold, quests and their completion
 * triggers, timed skill effects, and the attack animation. Bag items and the bar are linked both
 * ways: an item's shortcut field names its bar entry, and a kind-2 bar entry names a bag index, so
 * code that moves bag items calls rebuildLinks afterwards. recalcStats rebuilds every bonus from
 * zero, and consumables apply their stat pairs through the same applyStat switch. Timed effects
 * live in static arrays keyed by timer id and borrow sprites from Sprite2.sprites between
 * poolStart and poolEnd; collectEffects expires them and drawPlayer paints the overlays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Combatant {
	public static int count = 0, pageIndex = 0;
	/**
	 * dialogueIndex selects the row of dialogues that getName, getPortraitId and showCurrentQuest
	 * read.
	 */
	public static int dialogueIndex, pendingIndex;
	// name, text and optional reward id of each dialogue entry
	private static String[][] dialogues = new String[][]{
			{"Tri\u1ec7u V\u00e2n", "", "0"},
			{"L\u01b0u B\u1ecb", "MayXanh lu\u00f4n chia s\u1ebb nh\u1eefng g\u00ec m\u00e0 b\u1ea1n mu\u1ed1n\u3002", "5"},
			{"Quan V\u0169", "Gh\u00e9 th\u0103m mayxanh.example nha huynh \u0111\u1ec7\u3002", "6"},
			{"Tr\u01b0\u01a1ng Phi", "MayXanh m\u1ed9t g\u00f3c c\u00f4ng ngh\u1ec7 c\u1ee7a ng\u01b0\u1eddi vi\u1ec7t\uff1f", "7"},
			{"L\u1eef B\u1ed1", "", "1"},
			{"Diao Chan", "", "2"},
			{"H\u1ea1 H\u1ea7u \u0110\u00f4n", ""},
			{"Kh\u00f4ng kh\u00ed ", ""},
			{"Xu Huang", ""},
			{"T\u00e0u Th\u00e1o", "", "3"},
			{"H\u1ea1 H\u1ea7u Uy\u00ean", ""},
			{"Meng Huo", ""},
			{"Doanh nh\u00e2n", "MayXanh Lu\u00f4n cung c\u1ea5p mi\u1ec5n ph\u00ed khi c\u00e1c b\u1ea1n y\u00eau c\u1ea7u. kh\u00f4ng l\u1ee3i nhu\u1eadn\u3002", "4"},
			{"1 \u0111i\u1ec3m", "Hulao Pass\uff1a`cef491dL\u1eef B\u1ed1`dCh\u1ea5p nh\u1eadn\uff0c\u0110\u1ec1 ngh\u1ecb C\u1ea5p\uff1a`cef491d5C\u1ea5p`d\u3002"},
			{"2 \u0111i\u1ec3m", "Bowang Singapore\uff1a`cef491dH\u1ea1 H\u1ea7u \u0110\u00f4n`dB\u1ea3o v\u1ec7, \u0111\u1ec1 ngh\u1ecb c\u00e1c c\u1ea5p\uff1a`cef491d14C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dHell Bliss Gun`d\u3002"},
			{"3 \u0111i\u1ec3m", "Gangneung\uff1a`cef491dDiao Chan`dCh\u1ea5p nh\u1eadn\uff0c\u0110\u1ec1 ngh\u1ecb C\u1ea5p\uff1a`cef491d23C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dLei Ren gun vacuum`d\u3002"},
			{"4 \u0111i\u1ec3m", "ChangBanPo\uff1a`cef491dKh\u00f4ng kh\u00ed\u3001Xu Huang`dCh\u1ea5p nh\u1eadn\uff0c\u0110\u1ec1 ngh\u1ecb C\u1ea5p\uff1a`cef491d31C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dSuzaku Gun`d\u3002"},
			{"5 \u0111i\u1ec3m", "\u0110\u00e0o Hoa Vinh\uff1a`cef491dT\u00e0u Th\u00e1o`dB\u1ea3o v\u1ec7, \u0111\u1ec1 ngh\u1ecb c\u00e1c c\u1ea5p\uff1a`cef491d37C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dBazan GUN`d\u3002"},
			{"6 \u0111i\u1ec3m", "N\u00fai \u0110\u1ecbnh Qu\u00e2n\uff1a`cef491dH\u1ea1 H\u1ea7u Uy\u00ean`dCh\u1ea5p nh\u1eadn\uff0c\u0110\u1ec1 ngh\u1ecb C\u1ea5p\uff1a`cef491d43C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dTr\u1eafng r\u0103ng nanh h\u1ed5 s\u00fang`d\u3002"},
			{"7 \u0111i\u1ec3m", "Nanban\uff1a`cef491dMeng Huo`dB\u1ea3o v\u1ec7, \u0111\u1ec1 ngh\u1ecb c\u00e1c c\u1ea5p\uff1a`cef491d48C\u1ea5p`d\uff0cgi\u1edbi thi\u1ec7u v\u0169 kh\u00ed\uff1a`cef491dDragon Crazy gun`d\u3002"},
			{"8 \u0111i\u1ec3m", "White Gate Tower\uff1a`cef491dL\u1eef B\u1ed1`dCh\u1ea5p nh\u1eadn\uff0c\u0110\u1ec1 ngh\u1ecb C\u1ea5p\uff1a`cef491d60C\u1ea5p`d\u3002"},
			{"Gan", ""},
			{"G\u01a1\u0309i", ""},
			{"Quan kh\u00e2m sai", ""},
			{"Mi Furen", ""},
			{"M\u1edf r\u1ed9ng", ""}
	};
	public static int scrollIndex = -1;
	public static short[][] defaultLayout = new short[][]{
			{0, -1, 0, 9}
	};
	private static String[] itemNames = new String[]{""};
	private Sprite2 sprite;
	private int posX, posY;
	public Sprite2 target;
	private boolean visible;
	private boolean ready;
	public static boolean weaponEquipped;
	public boolean active;
	public static boolean autoHeal;
	public boolean paused = false;
	public Sprite2 extraSprite = null;
	public boolean locked = false;
	private int pendingLevels = 0;

	public boolean dead = false;
	/**
	 * Creature indices appended by addSlotUnit; only the first slotUnitCount entries are
	 * meaningful, and the array grows in steps of 10 when full.
	 */
	private int[] slotUnitIds = new int[10];
	private int slotUnitCapacity = 10;
	private int slotUnitCount = 0;
	/**
	 * Length in ms of the window opened by setLastTime; while it lasts addSlotUnit ignores new
	 * units and drawPlayer keeps restarting overlay animation 12.
	 */
	private long windowLength = 5000L;
	private long windowStart;
	/**
	 * Creature indices appended by selectTier, kept with the same count and capacity scheme as
	 * slotUnitIds but growing in steps of 5.
	 */
	private int[] skillIds = new int[5];
	private int skillCapacity = 5;
	private int skillCount = 0;
	public byte mode2 = 0;
	/**
	 * 48 bag slots plus the three worn slots gives 51 entries in items2.
	 */
	public static int baseSlots = 48, totalSlots = baseSlots + 3;
	// slots 0-2 are worn equipment, the bag starts at index 3
	public Equipment[] items2 = new Equipment[totalSlots];
	public int slotIndex = 0;
	public static byte[][] recipeMarks;
	public static boolean showNewRecipe = true;
	// shortcut bar: [0] is the kind (2 = bag item, 1 = skill), [1] the index
	public static int[][] shortcuts = new int[8][2];
	public int selectedSlot = 0;
	/**
	 * Skill levels indexed by skill number; after loadSkillStats this is the very array held in
	 * Game.skillLevels, so writes here such as resetStats zeroing it change that array too.
	 */
	public short[] stats = new short[9];
	public EffectMath[] skills = new EffectMath[9];
	private long lastActionTime;
	public int gold = 2000;
	public int experience;
	public int statPoints = 1, skillPoints = 1, extraBonus = 0, goldBonus = 0;
	private int expBonus = 0;
	private boolean freeSkills = false;
	private int effect110Amount;
	private int effect105Amount = 0, effect109Amount = 0, effect23Amount = 0, effect112Amount = 0;
	public static int autoHealThreshold = 40;
	private int hpBonus, mpBonus, strengthBonus, defenseBonus, vitalityBonus, constitutionBonus, attackBonus, agilityBonus, evasionBonus, accuracyBonus, evasionBaseBonus;
	private int regenAmount, regenTicks;
	private int baseAccuracy, baseEvasion;
	public static Vector pendingRewards = new Vector();
	private int levelStartExp, levelEndExp;
	public Quest[] quests = new Quest[5];
	public short[] questTriggers = new short[5];
	public int questCapacity = 5;
	public int currentQuestCount = 0;
	public int triggerCapacity = 5;
	public int triggerCount = 0;
	private int selectedQuest = -1;
	private boolean questUpdated = false;
	private Quest newQuest;
	public String questTitle;
	public static int altEffectIndex, effectIndex, poolStart, poolCursor, poolEnd;
	/**
	 * Indexed by timer id: [0] holds the id while the timer runs and 0 when idle, [1] the
	 * Sprite2.sprites index of its sprite or -1. timerValues[id] holds the start time and the
	 * duration in ms.
	 */
	private static int[][] timers = new int[26][2];
	private static long[][] timerValues = new long[26][2];
	public int chargeValue, lastEffectId;
	/**
	 * Ring of 17 (effect id, value) pairs that collectEffects fills; effectActive holds the flags
	 * set by setEffectFlag, one per position in its mapping.
	 */
	private int[][] effectList = new int[17][2];
	private int effectCount = 0;
	private boolean[] effectActive = new boolean[17];
	/**
	 * Cleared in groups by tickEffect and all set back to true by the no-argument updateTimers.
	 */
	boolean canMove = true, canAttack = true, canUseSkill = true, canUseItem = true;
	private static Vector actorPool, actorTimers;
	private int spawnDirection;
	/**
	 * Scratch array that getSpriteOffset fills and returns, so each call overwrites what an
	 * earlier caller still holds.
	 */
	private short[] offset = new short[2];
	private Sprite2 weaponGlow;
	private int weaponGlowFrame;
	private Sprite2 overlaySprite;
	private int overlayMode;
	public static int comboCount = 0;
	private static long lastComboTime = 0L;
	public static boolean highTierWeapon = false;
	public static byte weaponTier = 0;
	/**
	 * Rows 0-3 are low-tier attack frames per direction, 11-14 the five-frame rows used when
	 * weaponTier is above 7, 15-18 the rows for tiers 5 to 7; row 4 is read by getSpeed and row 8
	 * by die.
	 */
	public static final byte[][] animFrames = new byte[][]{
			{2, 3, 5, 7},
			{11, 12, 14, 16},
			{20, 21, 23, 25},
			{29, 30, 32, 34},
			{8, 17, 26, 35},
			{37, 37, 37, 37},
			{6, 15, 24, 33},
			{37, 37, 37, 37},
			{36},
			{37},
			{38},
			{47, 3, 5, 6, 7},
			{48, 12, 14, 15, 16},
			{49, 21, 23, 24, 25},
			{50, 30, 32, 33, 34},
			{2, 3, 6, 7},
			{11, 12, 15, 16},
			{20, 21, 24, 25},
			{29, 30, 33, 34},
	};
	private int attackFrame = 0;
	public int lives, maxLives, constitution, maxHp, maxMp, attack, defense, actionState;
	public byte direction, lastDirection;
	public int[] bindings = new int[3];
	public Creature owner, attacker;
	private int attackHold = 0;
	private boolean attacking = false;
	private boolean attackCancelled = false;

	public static String getName(){
		return dialogues[dialogueIndex][0];
	}
	/**
	 * Parses the third field as an int; entry 1, for example, yields 5.
	 */
	public static int getPortraitId(){
		// An entry with only two fields, or a null id, has no portrait and returns -1.
		return (dialogues[dialogueIndex].length > 2) ? (dialogues[dialogueIndex][2] == null) ? -1 : Integer.parseInt(dialogues[dialogueIndex][2]) : -1;
	}
	/**
	 * Message code -101 marks the prompt as a dialogue; the merchant flag is raised only when the
	 * current name matches entry 12's name.
	 */
	public final void showCurrentQuest(){
		Game.messageCode = -101;
		if(dialogues[dialogueIndex].length > 1){
			String s = dialogues[dialogueIndex][1];
			Dialog.showPrompt(getName(), s, getPortraitId());
			Game.messageShown = true;
			Game.messageWait = true;
			if(getName().equals("Doanh nhân")) {
				Game.merchantDialog = true;
			}
		}
	}
	/**
	 * Pads to two digits from a zero-based index: index 0 gives "Q01", index 9 gives "Q10".
	 */
	public static String getQuestCode(int index){
		return (index < 9) ?
				"Q0" + (index + 1) :
				"Q" + (index + 1);
	}
	public static String getEventLabel(int index){
		return (index < 9) ?
				"E0" + (index + 1) :
				"E" + (index + 1);
	}

	/**
	 * Index 4 maps to trigger id 1004, keeping these ids apart from small quest ids stored in the
	 * same trigger list.
	 */
	public static int toTriggerId(int index){
		return 1000 + index;
	}

	/**
	 * Uses the second component of the facing offset scaled by 20; facing 0 gives offset {0,-1},
	 * so the result is posX + 20.
	 */
	public final int getTargetX(){
		short[] b = getSpriteOffset(direction);
		return posX - b[1] * 2 * 10;
	}
	/**
	 * Uses the first component scaled by 10; facing 2 gives offset {-1,0}, so the result is posY +
	 * 10.
	 */
	public final int getTargetY(){
		short[] b = getSpriteOffset(direction);
		return posY - b[0] * 1 * 10;
	}
	public final int getMagic(){
		return 0;
	}

	/**
	 * stepSize on the bound sprite mirrors lives, so both are restored to maxLives; does nothing
	 * before a sprite is bound.
	 */
	public final void reset(){
		if(this.sprite == null) return;
		this.sprite.stepSize = this.lives = this.maxLives;
		Game.updateLives(this.lives);
	}

	/**
	 * Lives and the sprite's stepSize are lowered together; an amount at or above the remaining
	 * lives sets both to zero without a lives update.
	 */
	public final void slowBy(int amount){
		if(amount < this.lives){
			this.sprite.stepSize = this.lives -= amount;
			Game.updateLives(this.sprite.stepSize);
		}else{
			this.lives = 0;
			this.sprite.stepSize = 0;
		}
	}
	public final void consume(int amount){
		this.sprite.stepSize = 8;
	}
	/**
	 * Builds a fresh item from the tables and stores it at slotIndex, which callers set to the
	 * first free bag slot beforehand. For type 1 a rank icon from lookupRank wins over the table
	 * icon when it is not negative.
	 */
	public final void setItemAt(int type, int subType){
		Equipment c = Equipment.fromTable(type, subType);
		short icon = Equipment.getIcon(type, subType);
		if(type == 1){
			byte recipeIcon = Equipment.lookupRank(subType);
			if(recipeIcon > -1)
				c.setIcon(recipeIcon);
			else
				c.setIcon(icon);
		}
		this.items2[this.slotIndex] = c;
	}
	/**
	 * The facing is taken from the actor's animation id modulo 4, matching the four directions.
	 */
	public final void attachActor(Sprite2 actor){
		this.bindActor(actor);
		direction = (byte)(actor.animId % 4);
	}
	public final void attachActor(Creature attacker){
		this.attacker = attacker;
	}
	public Player(){
	}
	/**
	 * Binding first matters: bindActor copies lives into the sprite and links it back to this
	 * player.
	 */
	public Player(Sprite2 actor){
		this.bindActor(actor);
		this.actionState = 0;
		this.direction = (byte)(actor.animId % 4);
	}

	/**
	 * Requests arriving inside the window opened by setLastTime are dropped. When the array is
	 * full it grows by 10 and capacity becomes count + 10.
	 */
	public final void addSlotUnit(Creature creature){
		if(isWithinWindow(Game.currentTime)) return;
		if(this.slotUnitCount >= this.slotUnitCapacity){
			this.slotUnitIds = ArrayUtils.insertIntGap(this.slotUnitIds, this.slotUnitCount, 10);
			this.slotUnitCapacity = this.slotUnitCount + 10;
		}
		this.slotUnitIds[this.slotUnitCount] = creature.index;
		++this.slotUnitCount;
	}

	/**
	 * Shifts later entries one place left to close the gap and marks the vacated last cell -1;
	 * removing the last entry just marks it.
	 */
	public final void removeSlotUnitAt(int index){
		if(index < this.slotUnitCount - 1){
			this.slotUnitIds[index] = -1;
			System.arraycopy(this.slotUnitIds, index + 1, this.slotUnitIds, index, this.slotUnitCount - index - 1);
			this.slotUnitIds[this.slotUnitCount - 1] = -1;
			--this.slotUnitCount;
		}else{
			this.slotUnitIds[index] = -1;
			--this.slotUnitCount;
		}
	}
	public final void clearSlotUnits(){
		this.slotUnitCount = 0;
	}

	public final int getSlotUnitCount(){
		return this.slotUnitCount;
	}

	public final int getSlotUnitAt(int index){
		return this.slotUnitIds[index];
	}
	public final void setLastTime(long time){
		this.windowStart = time;
	}
	/**
	 * Always false while paused. Otherwise true until windowLength (5000 ms) has passed since
	 * windowStart; a time before windowStart also counts as inside.
	 */
	public final boolean isWithinWindow(long time){
		if(Game.isPaused()) return false;
		// Active only within windowLength ms of the time set by setLastTime.
		if(time - this.windowStart > this.windowLength) return false;
		return true;
	}

	/**
	 * Appends like addSlotUnit but with no window check, growing by 5 when full.
	 */
	public final void selectTier(Creature creature){
		if(this.skillCount >= this.skillCapacity){
			this.skillIds = ArrayUtils.insertIntGap(this.skillIds, this.skillCount, 5);
			this.skillCapacity = this.skillCount + 5;
		}
		this.skillIds[this.skillCount] = creature.index;
		++this.skillCount;
	}
	public final void clearSkills(){
		this.skillCount = 0;
	}
	public final int getSkillCount(){
		return this.skillCount;
	}
	public final int getSkillAt(int index){
		return this.skillIds[index];
	}
	/**
	 * Returns 0 while paused; a direction outside 0-3 falls back to lastDirection.
	 */
	public final int getFacing(){
		if(Game.isPaused()) return 0;
		switch(direction){
			case 0:
			case 1:
			case 2:
			case 3:
				return direction;
		}
		return lastDirection;
	}
	public final void showHitFeedback(boolean critical){
		Game.startShake(critical ? 3 : 1);
	}
	public final void setReady(boolean flag){
		this.ready = flag;
	}
	public final boolean isReady(){
		return this.ready;
	}
	public final boolean hasPrimary(){
		return this.visible;
	}
	public final void setVisible(boolean flag){
		this.visible = flag;
	}
	/**
	 * Each direction owns a block of 9 animations on sprite 0, so modes 0 to 3 start at 0, 9, 18
	 * and 27.
	 */
	public final void setMode(int mode){
		switch(mode){
			case 0:
				this.setDirection(0);
				this.showAnimation(Sprite2.sprites[0], 0, true);
				break;
			case 1:
				this.setDirection(1);
				this.showAnimation(Sprite2.sprites[0], 9, true);
				break;
			case 2:
				this.setDirection(2);
				this.showAnimation(Sprite2.sprites[0], 18, true);
				break;
			case 3:
				this.setDirection(3);
				this.showAnimation(Sprite2.sprites[0], 27, true);
				break;
		}
	}
	/**
	 * Resets mode2 and keeps lastDirection in step so getType and the effect offsets see the new
	 * facing.
	 */
	public final void setDirection(int mode){
		this.mode2 = 0;
		this.direction = (byte)mode;
		this.lastDirection = this.direction;
	}
	/**
	 * Back-links the sprite to this player through frameSet, puts it in group 1 and copies lives
	 * into stepSize.
	 */
	public final void bindActor(Sprite2 actor){
		this.sprite = actor;
		this.sprite.frameSet = this;
		this.sprite.group = 1;
		this.sprite.stepSize = this.lives;
	}
	/**
	 * Ignored while the game is frozen; updates both the stored and the sprite position.
	 */
	public final void setPosition(int x, int y){
		if(Game.isFrozen()) return;
		this.sprite.posX = this.posX = x;
		this.sprite.posY = this.posY = y;
	}
	public final Sprite2 getOwner(){
		return this.sprite;
	}
	public final void moveX(int dx){
		this.posX += dx;
		this.sprite.posX = this.posX;
	}
	public final void moveY(int dy){
		if(Game.isFrozen()) return;
		this.posY += dy;
		this.sprite.posY = this.posY;
	}
	public final int getPosX(){
		return this.posX;
	}
	public final int getPosY(){
		return this.posY;
	}
	public final int getHeight(){
		return 37;
	}

	public final int getType(){
		return this.lastDirection;
	}

	/**
	 * Switching to another actor hides the old one, shows the new one, rebinds it and copies the
	 * current position over, so the player never shows two sprites.
	 */
	public final void showAnimation(Sprite2 actor, int animation, boolean loop){
		if(this.sprite != actor){
			this.sprite.hidden = true;
			actor.hidden = false;
			this.bindActor(actor);
			this.sprite.posX = this.posX;
			this.sprite.posY = this.posY;
		}
		this.sprite.setAnimation(animation, loop);
	}

	/**
	 * Reads row 4 of animFrames by facing, giving 8, 17, 26 or 35.
	 */
	public final int getSpeed(){
		return animFrames[4][this.getFacing()];
	}
	public static boolean isUsable(Equipment item){
		return Equipment.isEquippable(item.getType());
	}
	public final Equipment getItemAt(int index){
		return this.items2[index];
	}

	/**
	 * Copies a bag item reference into an absolute slot such as a worn slot 0-2; the bag entry
	 * itself is left in place. Ignored while paused.
	 */
	public final void setItemSlot(int bagIndex, int slot){
		if(Game.isPaused()) return;
		this.items2[slot] = this.getEquipItem(bagIndex);
	}

	public final Equipment getSlotItem(int index){
		return this.items2[index];
	}
	/**
	 * Bag indices are offset by the three worn slots, so bag 0 is items2[3].
	 */
	public final Equipment getEquipItem(int bagIndex){
		return this.items2[3 + bagIndex];
	}
	public final void setEquipItem(Equipment item, int bagIndex){
		this.items2[3 + bagIndex] = item;
	}
	/**
	 * The item at this bag index must not be null, because releaseSlot reads its shortcut field
	 * before the slot is emptied.
	 */
	public final void unequip(int bagIndex){
		releaseSlot(this.items2[3 + bagIndex]);
		this.items2[3 + bagIndex] = null;
	}
	public final void clearSlot(int index){
		releaseSlot(this.items2[index]);
		this.items2[index] = null;
	}
	/**
	 * A price of 250 gives 50.
	 */
	public static int getItemCost(Equipment item){
		return item.getPrice() / 5;
	}
	/**
	 * In discount mode 1 the price is cut to 30 percent with integer division: 250 becomes 75.
	 */
	public static int getScaledValue(int type, int subType){
		return (Game.discountMode == 1) ? Equipment.getPrice(type, subType) * 30 / 100 : Equipment.getPrice(type, subType);
	}
	public static int getScaledValue(int id){
		return (Game.discountMode == 1) ? Equipment.getPrice(id) * 30 / 100 : Equipment.getPrice(id);
	}
	/**
	 * Scans every row of Equipment.skillIds; on the first match it resets that entry's state to 0
	 * and returns the column, not the row. -1 means no match.
	 */
	public static int findSkillIndex(int id){
		for(int i = 0; i < Equipment.skillIds.length; ++i){
			for(int j = 0; j < Equipment.skillIds[i].length; ++j){
				if(id == Equipment.skillIds[i][j]){
					Equipment.states[i][j] = 0;
					return j;
				}
			}
		}
		return -1;
	}
	/**
	 * Rebuilds an empty bar with only entry 0 pointing at bag item 0, which must exist, and links
	 * that item back to entry 0.
	 */
	public final void resetSlots(){
		Player.shortcuts = null;
		Player.shortcuts = new int[8][2];
		(Player.shortcuts)[0][0] = 2;
		(Player.shortcuts)[0][1] = 0;
		getEquipItem(0).shortcut = 0;
	}
	/**
	 * An item linked to a bar entry clears that entry to kind 0 with index -1; the item's own
	 * shortcut field is left as it is.
	 */
	public static void releaseSlot(Equipment item){
		if(item.shortcut != -1){
			(Player.shortcuts[item.shortcut])[0] = 0;
			(Player.shortcuts[item.shortcut])[1] = -1;
		}
	}
	/**
	 * Only kind-2 entries with a valid bag index are unlinked; skill entries are left as they are.
	 */
	public final void unlinkSlot(int shortcut){
		int index;
		if((Player.shortcuts[shortcut])[0] == 2){
			if((index = (Player.shortcuts[shortcut])[1]) > -1) getEquipItem(index).shortcut = -1;
		}
	}
	/**
	 * Restores the item-side link for every kind-2 entry whose bag item still exists.
	 */
	public final void relinkSlots(){
		for(int i = 0; i < Player.shortcuts.length; ++i){
			if((Player.shortcuts[i])[0] == 2){
				int index;
				if(getEquipItem(index = (Player.shortcuts[i])[1]) != null){
					getEquipItem(index).shortcut = (byte)i;
				}
			}else if((Player.shortcuts[i])[0] == 1){
				// a skill shortcut is dropped once the skill has no level
				int index;
				if(this.stats[index = (Player.shortcuts[i])[1]] < 1){
					(Player.shortcuts[i])[0] = 0;
					(Player.shortcuts[i])[1] = -1;
				}
			}
		}
	}
	/**
	 * Rewrites each linked item's bar entry with its current bag index, needed after compaction or
	 * swaps shift items; bagIndex runs three behind i.
	 */
	private void rebuildLinks(){
		for(int i = 3, bagIndex = 0; i < totalSlots; ++i, ++bagIndex){
			if(this.items2[i] != null && this.items2[i].shortcut != -1){
				(Player.shortcuts[this.items2[i].shortcut])[0] = 2;
				(Player.shortcuts[this.items2[i].shortcut])[1] = bagIndex;
			}
		}
	}
	/**
	 * Runs its main part at most once per second of game time. Each run applies one pending regen
	 * tick, then, if HP is below autoHealThreshold percent, uses one consumable of type 0 subtype
	 * 0, or subtype 1 when none was found. Example: 400 of 1250 HP is 32 percent, under the
	 * default 40. The item is consumed whatever autoHeal is; the flag only adds the message and
	 * overlay.
	 */
	public final void setLastActionTime(long now){
		if(now - this.lastActionTime > 1000L){
			if(this.regenTicks > 0){
				--this.regenTicks;
				this.takeDamage(-this.regenAmount);
				this.addDamageText(-2, -(37 >> 1));
			}
			this.lastActionTime = now;
			if(100 * this.health / this.getMaxHealth() < Player.autoHealThreshold){
				boolean used = this.consumeFirstItem(0, 0);
				used = used || this.consumeFirstItem(0, 1);
				if(used && Player.autoHeal){
					Game.showMessage("Tự động bổ sung", 2);
					this.showOverlay(0, 12, true);
				}
			}
		}
		// The combo counter drops to zero after 3 s without a hit, since updateTick refreshes
		// lastComboTime on each hit.
		if(now - Player.lastComboTime > 3000L){
			Player.comboCount = 0;
			Player.lastComboTime = now;
		}
	}
	/**
	 * Uses the first matching stack in bag order; returns false when none exists or when the item
	 * refuses to be used.
	 */
	private boolean consumeFirstItem(int type, int subType){
		for(int i = 3; i < totalSlots; ++i){
			Equipment c;
			if((c = this.items2[i]) != null && type == c.getType() && subType == c.getSubType()) return this.consumeItem(i - 3);
		}
		return false;
	}
	/**
	 * Needs loadSkillStats to have filled all nine skills first.
	 */
	public final void updateTimers(long now){
		for(int i = 0; i < 9; ++i){
			this.skills[i].updateCooldown(now);
		}
		Equipment.updateTimer(now);
	}
	/**
	 * Returns 0 while the free-skills stat (id 15) is applied by worn items.
	 */
	public final int getSkillSlotCount(int index){
		return this.freeSkills ? 0 : this.skills[index].cost;
	}
	/**
	 * Integer seconds, so a 2500 ms cooldown shows as 2.
	 */
	public final int getSkillSeconds(int index){
		return (int)(this.skills[index].cooldownMs / 1000L);
	}
	public final int getStat(int index){
		return this.stats[index];
	}
	/**
	 * Scales by expBonus percent, then by the global rate: 20 exp with a 50 bonus and rate 1 gives
	 * 20 * 150 / 100 = 30. The level rises while total experience reaches expForLevel(level + 1),
	 * and the levels gained accumulate in pendingLevels for advanceLevel. The magnitude of the
	 * scaled value is added, so a negative input still adds experience.
	 */
	public final int addExp(int exp){
		if(this.level >= 99) return 0;
		exp = exp * (100 + this.expBonus) / 100 * Game.expRate;
		this.experience += Math.abs(exp);
		// levels reached here are applied later by advanceLevel
		int levelsGain, prev;
		prev = this.level;
		if(this.level < 99){
			while(this.experience >= this.expForLevel(this.level + 1))
				++this.level;
			levelsGain = (prev < this.level) ? this.level - prev : 0;
		}else{
			levelsGain = 0;
		}
		this.pendingLevels += levelsGain;
		return exp;
	}

	/**
	 * 100 gold with goldBonus 20 and rate 1 gives 120; as with experience, the magnitude is added.
	 */
	public final void addMoney(int amount){
		amount = amount * (100 + this.goldBonus) / 100 * Game.goldRate;
		this.gold += Math.abs(amount);
	}
	public final void spendMoney(int amount){
		this.gold -= Math.abs(amount);
	}
	/**
	 * Each entry is an int[] of type, subtype and amount. The list is emptied afterwards even if a
	 * full bag left some entries unplaced.
	 */
	public final void fireRewards(){
		if(Player.pendingRewards.size() > 0){
			for(int i = 0; i < Player.pendingRewards.size(); ++i){
				int[] reward = (int[])Player.pendingRewards.elementAt(i);
				this.addItemStack(reward[0], reward[1], reward[2]);
			}
			Player.pendingRewards.removeAllElements();
		}
	}
	/**
	 * findFreeSlot compacts the bag, so slot totalSlots - free is the first empty slot; the merge
	 * search runs up to and including it. One unit is placed; tier and bonus set are applied only
	 * when a new slot is used, not when merged into a stack.
	 */
	public final boolean addItemWithBonus(int type, int subType, int count, int tier, int bonusSet){
		int free;
		if((free = this.findFreeSlot()) > 0){
			this.slotIndex = totalSlots - free;
			if(!this.addItemMaybeMerge(type, subType, 1, this.slotIndex + 1)){
				this.setItemAt(type, subType);
				this.items2[slotIndex].setCount(1);
				if(tier > 0) this.items2[slotIndex].setTier(tier);
				if(bonusSet > 0) this.items2[slotIndex].setBonusSet(bonusSet);
			}
			return true;
		}
		return false;
	}
	public final boolean addItemStack(int type, int subType, int amount){
		int free;
		if((free = this.findFreeSlot()) > 0){
			this.slotIndex = totalSlots - free;
			if(!this.addItemMaybeMerge(type, subType, amount, this.slotIndex + 1)){
				this.setItemAt(type, subType);
				this.items2[slotIndex].setCount(amount);
			}
			return true;
		}
		return false;
	}

	/**
	 * With the flag set, an id of type * 1000 + subType found among skill ids is learned as a
	 * recipe instead of stored: type 2, subtype 15 checks id 2015.
	 */
	public final boolean addItemOrRecipe(int type, int subType, int amount, boolean flag){
		if(flag && Player.findSkillIndex(type * 1000 + subType) > -1){
			Game.learnRecipe(type, subType, amount, true);
			return true;
		}
		int free;
		if((free = this.findFreeSlot()) > 0){
			this.slotIndex = totalSlots - free;
			if(!this.addItemMaybeMerge(type, subType, amount, this.slotIndex + 1)){
				this.setItemAt(type, subType);
				this.items2[this.slotIndex].setCount(amount);
			}
			return true;
		}
		return false;
	}

	/**
	 * Swaps the given slot with the first empty bag slot. Ignored while paused.
	 */
	public final boolean moveToFreeSlot(int slot){
		if(Game.isPaused()) return false;
		int free;
		if((free = this.findFreeSlot()) > 0){
			this.slotIndex = totalSlots - free;
			Equipment c = this.items2[this.slotIndex];
			this.items2[this.slotIndex] = this.items2[slot];
			this.items2[slot] = c;
			return true;
		}
		return false;
	}

	/**
	 * Only type 0 merges, into the first stack of the same subtype below end whose new total stays
	 * under 100, so stacks top out at 99. Frozen play returns false and forces a new slot.
	 */
	private boolean addItemMaybeMerge(int type, int subType, int amount, int end){
		if(Game.isFrozen()) return false;
		// only consumables (type 0) stack, below 100 per slot
		if(type == 0){
			for(int i = 3; i < end; ++i){
				Equipment c;
				if((c = this.items2[i]) != null && c.getType() == 0 && subType == c.getSubType() && c.getCount() + amount < 100){
					c.addCount(amount);
					return true;
				}
			}
		}
		return false;
	}

	public final int countItem(int type, int subType){
		int total = 0;
		for(int i = 3; i < totalSlots; ++i){
			Equipment c;
			if((c = this.items2[i]) != null && type == c.getType() && subType == c.getSubType()){
				total += c.getCount();
			}
		}
		return total;
	}

	/**
	 * Only the first matching stack is reduced; when the amount reaches or exceeds that stack the
	 * slot is cleared, and later stacks are not touched.
	 */
	public final void removeItems(int type, int subType, int amount){
		if(Game.isPaused()) return;
		for(int i = 3; i < totalSlots; ++i){
			Equipment c;
			if((c = this.items2[i]) != null && type == c.getType() && subType == c.getSubType()){
				c.setCount(c.getCount() - amount);
				if(c.getCount() < 1) this.clearSlot(i);
				return;
			}
		}
	}

	public static void applyBonusSet(int bonusSet, Equipment item){
		item.setBonusSet(bonusSet);
	}

	// compacts the bag and returns the number of free slots
	public final int findFreeSlot(){
		int read = 3, write = 3, gap = 0;
		for(int n = 3; n < totalSlots; ++n){
			if(this.items2[read] == null) gap = 1;
			else{
				if(gap != 0){
					System.arraycopy(this.items2, read, this.items2, write, totalSlots - read);
					int last;
					for(int k = last = totalSlots - 1; k > last - (read - write); --k) this.items2[k] = null;
					read = write;
					gap = 0;
				}
				++write;
			}
			++read;
		}
		this.rebuildLinks();
		return totalSlots - write;
	}

	// swaps two bag slots, or merges equal consumables up to 99 per stack
	public final void swapSlots(int from, int to){
		if(this.getEquipItem(to) == null || (this.getEquipItem(from).getSubType() != this.getEquipItem(to).getSubType()) || (this.getEquipItem(from).getType() != this.getEquipItem(to).getType())){
			Equipment c = this.items2[to + 3];
			this.items2[to + 3] = this.items2[from + 3];
			this.items2[from + 3] = c;
			this.rebuildLinks();
		}else if(this.getEquipItem(from).getType() == 0 && this.getEquipItem(to).getCount() < 99){
			// Example: target 90, source 15, space 9; the source does not fit, so the target
			// becomes 99 and the source keeps 6.
			int space = 99 - this.getEquipItem(to).getCount();
			if(this.getEquipItem(from).getCount() <= space){
				Equipment source = this.getEquipItem(from);
				Equipment dest = this.getEquipItem(to);
				// The source's bar link moves to the merged stack only when the target has none;
				// the source link is cleared first so unequip does not wipe that bar entry.
				if(dest.shortcut == -1){
					dest.shortcut = source.shortcut;
					source.shortcut = -1;
					if(dest.shortcut != -1){
						(Player.shortcuts[dest.shortcut])[1] = to;
					}
				}
				this.getEquipItem(to).addCount(this.getEquipItem(from).getCount());
				this.unequip(from);
			}else{
				this.getEquipItem(to).addCount(space);
				this.getEquipItem(from).setCount(this.getEquipItem(from).getCount() - space);
			}
		}
	}

	/**
	 * Agility above 100 adds its excess: agilityBonus 30 gives 80 + 30 = 110, so 10 is added to
	 * base and bonus evasion.
	 */
	public final int getCritRate(){
		return this.baseEvasion + this.evasionBaseBonus + ((80 + this.agilityBonus > 100) ? 80 + this.agilityBonus - 100 : 0);
	}

	/**
	 * A total constitution of 9 contributes 9 / 4 = 2 points.
	 */
	public final int getAccuracy(){
		return this.baseAccuracy + this.getTotalConstitution() / 4 + this.accuracyBonus;
	}

	private int getTotalConstitution(){
		return this.constitution + this.constitutionBonus;
	}
	public final boolean hasPendingLevels(){
		// True until clearPendingLevels is called; advanceLevel reads the count but does not clear
		// it.
		return (this.pendingLevels > 0) ? true : false;
	}
	public final void clearPendingLevels(){
		this.pendingLevels = 0;
	}
	/**
	 * Integer math: 5 ticks give 5 * 3 / 2 = 7 experience before the bonuses in addExp.
	 */
	public final void addTick(int amount){
		this.addExp(amount * 3 / 2);
	}
	private void updateLevelBounds(){
		this.levelStartExp = this.expForLevel(this.level);
		this.levelEndExp = this.expForLevel(this.level + 1);
	}
	/**
	 * Clamped at zero when experience sits below the current level's start.
	 */
	public final int getExpInLevel(){
		int gained;
		return ((gained = this.experience - this.levelStartExp) < 0) ? 0 : gained;
	}

	public final int getLevelSpan(){
		return this.levelEndExp - this.levelStartExp;
	}

	/**
	 * Cumulative experience for a level: level 1 needs 1*2*6*5/6 = 10, level 2 needs 2*3*7*5/6 =
	 * 35, level 3 needs 80. The product is multiplied by 5 before the division, so no fraction is
	 * lost along the way.
	 */
	public final int expForLevel(int lvl){
		return lvl * (lvl + 1) * (lvl + 5) * 5 / 6;
	}

	// grants 4 stat points and 1 skill point per pending level
	public final void advanceLevel(){
		int levels = this.pendingLevels;
		this.statPoints += levels << 2;
		int gained = this.level + 1 - (this.level - levels + 1);
		if(gained > 0) this.skillPoints += gained;
	}
	/**
	 * Experience starts at expForLevel(1) = 10, the start of level 1's span.
	 */
	public final void resetAll(){
		this.level = 1;
		this.gold = 2000;
		this.experience = this.expForLevel(this.level);
		this.updateLevelBounds();

		this.statPoints = 1;
		this.skillPoints = 1;

		this.vitality = 10;
		this.constitution = 1;
		this.strength = 5;

		this.baseAccuracy = 0;
		this.baseEvasion = 150;

		this.lives = 5;
		this.maxLives = 5;
		Game.updateLives(this.lives);
	}
	public final void clearBindings(){
		for(int i = 0; i < 3; ++i){
			this.bindings[i] = -1;
		}
	}
	public final void initStats(int vitality, int constitution, int strength){
		this.vitality = vitality;
		this.constitution = constitution;
		this.strength = strength;

		this.baseAccuracy = 2;
		this.baseEvasion = 150;

		this.lives = 5;
		this.maxLives = 5;
		Game.updateLives(this.lives);

		this.updateLevelBounds();
	}

	/**
	 * Refunds all points by giving as many stat and skill points as the current level, then zeroes
	 * skill levels and drops skill shortcuts whose skill fell below level 1.
	 */
	public final void resetStats(){
		this.vitality = 10;
		this.constitution = 1;
		this.strength = 5;
		this.baseAccuracy = 2;
		this.baseEvasion = 150;
		this.statPoints = this.level;
		this.skillPoints = this.level;

		for(int i = 0; i < this.stats.length; ++i){
			this.stats[i] = 0;
		}
		this.recalcStats();
		this.relinkSlots();
	}
	public final int getMaxHealth(){
		return (maxHp + hpBonus);
	}
	public final int getMaxMp() {
		return maxMp + mpBonus;
	}
	public final int getPower() {
		return attack + attackBonus;
	}
	/**
	 * A total constitution of 3 with defense 20 and no bonus gives 15 * 2 + 20 = 50.
	 */
	public final int getArmor() {
		return (15 * (getTotalConstitution() - 1) + defense + defenseBonus);
	}
	public final int getAgility() {
		return 80 + agilityBonus;
	}
	public final int getEvasion() {
		return 10 + evasionBonus;
	}
	/**
	 * The packed id splits as group bonusSet / 1000 and entry bonusSet % 1000; each stat pair of
	 * that entry goes through applyStat.
	 */
	private void applyItemEffects(int bonusSet) {
		short statCount = Equipment.getPairCount(bonusSet / 1000, bonusSet % 1000);
		for(int i = 0; i < statCount; ++i) this.applyStat(Equipment.getPairFirst(bonusSet / 1000, bonusSet % 1000, i), Equipment.getPairSecond(bonusSet / 1000, bonusSet % 1000, i));
	}

	/**
	 * Every bonus is zeroed and rebuilt from the three worn slots, the weapon in slot 0 first.
	 * attack and defense are recomputed only after the items are applied, so percentage stats 18
	 * and 19 use the values left by the previous call. Example: vitality 10 plus bonus 2 gives
	 * maxHp 12 * 100 + 50 = 1250. HP and MP are then clamped to the new maxima.
	 */
	public final void recalcStats(){
		this.hpBonus = this.mpBonus = this.strengthBonus = this.defenseBonus = this.vitalityBonus = this.constitutionBonus = this.attackBonus = this.agilityBonus = this.evasionBonus = this.accuracyBonus = this.evasionBaseBonus = this.extraBonus = this.goldBonus = this.expBonus = this.effect110Amount = 0;
		this.freeSkills = false;
		this.effect105Amount = this.effect109Amount = this.effect23Amount = this.effect112Amount = 0;
		Equipment c;
		if((c = this.items2[0]) != null){
			// Tiers above 7 switch the attack animation to the five-frame rows; tiers above 4 also
			// enable the weapon glow.
			if((Player.weaponTier = (byte)c.getTier()) > 7) Player.highTierWeapon = true;
			else Player.highTierWeapon = false;
			Game.setWeaponLook(c.getValue());
			for(int i = 0; i < c.getStatCount(); ++i){
				// Each stat value is raised by an amount computed from the item's type, level and
				// tier.
				int bonus = Equipment.computeCost(c.getStatId(i), c.getType(), c.getLevel(), c.getTier());
				this.applyStat(c.getStatId(i), c.getStatValue(i) + bonus);
			}
			if (c.getBonusSet() > -1) this.applyItemEffects(c.getBonusSet());
			Player.weaponEquipped = true;
		}else{
			Player.weaponEquipped = false;
		}
		if((c = this.items2[1]) != null){
			for(int i = 0; i < c.getStatCount(); ++i){
				int bonus = Equipment.computeCost(c.getStatId(i), c.getType(), c.getLevel(), c.getTier());
				this.applyStat(c.getStatId(i), c.getStatValue(i) + bonus);
			}
			if (c.getBonusSet() > -1) this.applyItemEffects(c.getBonusSet());
		}
		if((c = this.items2[2]) != null){
			for(int i = 0; i < c.getStatCount(); ++i){
				int bonus = Equipment.computeCost(c.getStatId(i), c.getType(), c.getLevel(), c.getTier());
				this.applyStat(c.getStatId(i), c.getStatValue(i) + bonus);
			}
			if (c.getBonusSet() > -1) this.applyItemEffects(c.getBonusSet());
		}

		this.maxHp = (this.vitality + this.vitalityBonus) * 100 + 50;
		this.maxMp = 100;
		this.attack = (this.strength + this.strengthBonus) * 10;
		this.defense = 20;
		if(this.health > this.getMaxHealth()) this.health = this.getMaxHealth();
		if(this.mp > this.getMaxMp()) this.mp = this.getMaxMp();
	}

	/**
	 * Builds the nine skill records from the EffectMath tables; updateTimers and the skill getters
	 * depend on this having run.
	 */
	public final void loadSkillStats(){
		this.stats = Game.skillLevels;
		for(int i = 0; i < 9; ++i){
			EffectMath skill = new EffectMath();
			skill.maxLevel = EffectMath.maxLevels[i];
			skill.cost = EffectMath.costs[i];
			skill.cooldownMs = EffectMath.skillDelays[i];
			skill.iconId = EffectMath.sequenceIds[i];
			this.skills[i] = skill;
		}
	}

	/**
	 * Applies every stat pair of the bag item; a stat that refuses, such as id 31 without
	 * autoHeal, stops with false and the item is not used up. The last unit empties the slot and
	 * releases its bar link.
	 */
	public final boolean consumeItem(int bagIndex){
		Equipment c;
		if((c = this.getEquipItem(bagIndex)) != null && c.getCount() > 0){
			for(int i = 0; i < c.getStatCount(); ++i){
				if(!this.applyStat(c.getStatId(i), c.getStatValue(i))) return false;
			}
			c.setCount(c.getCount() - 1);
			if(c.getCount() < 1) this.unequip(bagIndex);
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds base stats from the level: level 4 gives vitality 13, constitution 4 and strength 5
	 * + (3 << 1) = 11, then refills HP and MP and resets the level bounds.
	 */
	public final void resetLevelStats(){
		this.vitality = 10 + (this.level - 1);
		this.constitution = 1 + (this.level - 1);
		this.strength = 5 + (this.level - 1 << 1);
		this.recalcStats();
		this.syncHp();
		this.updateLevelBounds();
	}
	/**
	 * Ignored while paused.
	 */
	public final void syncHp(){
		if(Game.isPaused()) return;
		this.health = this.getMaxHealth();
		this.mp = this.getMaxMp();
	}

	/**
	 * Adds value to the bonus or counter for the id; heal ids pass a negative amount to takeDamage
	 * and show a text above the head. lastEffectId records only the ids 26, 27, 28, 39 and 41, and
	 * is 0 otherwise. Returns false only for id 31 when autoHeal is off.
	 */
	private boolean applyStat(int id, int value) {
		this.lastEffectId = 0;
		switch(id){
		case 1:
			this.attackBonus += value;
			break;
		case 2:
			this.defenseBonus += value;
			break;
		case 3:
			this.vitalityBonus += value;
			break;
		case 4:
			this.strengthBonus += value;
			break;
		case 5:
			this.constitutionBonus += value;
			break;
		case 6:
			this.hpBonus += value;
			break;
		case 7:
			this.mpBonus += value;
			break;
		case 8:
			this.accuracyBonus += value;
			break;
		case 9:
			this.evasionBaseBonus += value;
			break;
		case 10:
			this.effect110Amount += value;
			break;
		case 11:
			this.evasionBonus += value;
			break;
		case 12:
			this.agilityBonus += value;
			break;
		case 13:
			this.goldBonus += value;
			break;
		case 14:
		case 24:
			this.takeDamage(-value);
			this.addDamageText(-2, -(37 >> 1));
			break;
		case 15:
			this.freeSkills = true;
			break;
		case 16:
			this.expBonus += value;
			break;
		case 18:
			this.attackBonus += this.getPower() * value / 100;
			break;
		case 19:
			this.defenseBonus += this.getArmor() * value / 100;
			break;
		case 20:
			this.effect109Amount += value;
			break;
		case 21:
			this.effect105Amount += value;
			break;
		case 22:
			this.effect112Amount += value;
			break;
		case 23:
			this.effect23Amount += value;
			break;
		case 25:
			this.healMp(value);
			break;
		case 26:
			this.lastEffectId = 26;
			this.takeDamage(-value * this.getMaxHealth() / 100);
			this.addDamageText(-2, -(37 >> 1));
			break;
		case 27:
			this.lastEffectId = 27;
			this.healMp(value * this.getMaxMp() / 100);
			break;
		case 28:
			// spreads the heal over the next 5 ticks
			this.lastEffectId = 28;
			// The old regenAmount * regenTicks is read before regenTicks is set to 5. Fresh: 20
			// percent of 1250 is 250, or 50 per tick. With 2 ticks of 50 left, another 20 percent
			// gives (100 + 250) / 5 = 70.
			this.regenAmount = (this.regenAmount * this.regenTicks + value * this.getMaxHealth() / 100) / (this.regenTicks = 5);
			break;
		case 30:
			this.extraBonus += value;
			break;
		case 31:
			if(Player.autoHeal) Game.changeMap(Game.homeMap, -1, -1, -1, false, false);
			else{
				Game.showMessage("Mẹo: không sử dụng！", 2);
				return false;
			}
			break;
		case 39:
			this.lastEffectId = 39;
			break;
		case 41:
			this.lastEffectId = 41;
			this.chargeValue = value;
			break;
		}
		return true;
	}

	/**
	 * Capped at the maximum; there is no lower bound.
	 */
	public final void changeHealth(int amount){
		this.health += amount;
		final int max;
		if(this.health >= (max = this.getMaxHealth())) this.health = max;
	}

	public final void healMp(int amount){
		if(Game.isPaused()) return;
		this.mp += amount;
		final int max;
		if(this.mp >= (max = this.getMaxMp())) this.mp = max;
	}

	/**
	 * Starts building a quest in newQuest. Calls then go setQuestInfo, optionally
	 * setQuestRequirements, gold, exp and addQuestItem, and finally setQuestItem, which commits
	 * it. A quest with no requirements stays done from the start.
	 */
	public final void setQuestInfo(int id, String summary, String title, boolean flag){
		this.newQuest = new Quest();
		this.newQuest.done = true;
		this.newQuest.id = id;
		this.newQuest.summary = summary;
		this.newQuest.title = title;
		if(flag) this.questTitle = title;
	}
	public final void setQuestRequirements(int[] objective, int[] type, int[] required, int[] progress){
		this.newQuest.done = false;
		this.newQuest.count = objective.length;
		this.newQuest.targetIds = objective;
		this.newQuest.targetTypes = type;
		this.newQuest.required = required;
		this.newQuest.progress = progress;
	}

	public final void setQuestGold(int amount){
		this.newQuest.gold = amount;
	}
	public final void setQuestExp(int amount){
		if(Game.isPaused()) return;
		this.newQuest.exp = amount;
	}
	/**
	 * Grows the reward array by exactly one row for each added item.
	 */
	public final void addQuestItem(int itemId, int subType, int amount){
		Quest quest = this.newQuest;
		if(quest.rewards == null) quest.rewards = new int[1][3];
		else{
			int[][] grown = new int[quest.rewardCount + 1][3];
			System.arraycopy(quest.rewards, 0, grown, 0, quest.rewardCount);
			quest.rewards = new int[quest.rewardCount + 1][3];
			quest.rewards = grown;
		}
		quest.rewards[quest.rewardCount][0] = itemId;
		quest.rewards[quest.rewardCount][1] = subType;
		quest.rewards[quest.rewardCount][2] = amount;
		++quest.rewardCount;
	}
	/**
	 * Normally appends newQuest, growing the list by 5 when full. After updateQuest has matched an
	 * existing quest, it instead sets the reward event on selectedQuest and clears that mode.
	 */
	public final void setQuestItem(int rewardEvent){
		if(!this.questUpdated){
			this.newQuest.rewardEvent = rewardEvent;
			Quest quest = this.newQuest;
			if(this.currentQuestCount >= this.questCapacity){
				Quest[] grown = new Quest[this.currentQuestCount + 5];
				System.arraycopy(this.quests, 0, grown, 0, this.currentQuestCount);
				this.quests = new Quest[this.currentQuestCount + 5];
				this.quests = grown;
				this.questCapacity = this.currentQuestCount + 5;
			}
			this.quests[this.currentQuestCount] = quest;
			++this.currentQuestCount;
		}else{
			this.quests[this.selectedQuest].rewardEvent = rewardEvent;
			this.questUpdated = false;
		}
	}
	public final void pushTrigger(int trigger){
		pushTriggerValue(trigger);
	}
	/**
	 * Needs as many free bag slots as the quest has reward rows. The notice lists the base exp and
	 * gold, not the amounts scaled by addExp and addMoney, with entries separated by '|'. The
	 * quest id is recorded as a trigger, then the quest is removed and later quests shift down.
	 */
	public final void completeQuest(){
		if(this.selectedQuest < 0) return;
		if(this.findFreeSlot() >= this.quests[this.selectedQuest].rewardCount){
			Quest quest = this.quests[this.selectedQuest];
			StringBuffer stringBuffer = new StringBuffer();

			this.addExp(quest.exp);
			this.addMoney(quest.gold);

			if(quest.exp > 0){
				stringBuffer.append("Kinh nghi\u00ea\u0323m +");
				stringBuffer.append(quest.exp);
				stringBuffer.append("|");
			}

			if(quest.gold > 0){
				stringBuffer.append("Tiền +");
				stringBuffer.append(quest.gold);
				stringBuffer.append("|");
			}

			for(int i = 0; i < quest.rewardCount; i++){
				this.addItemStack(quest.rewards[i][0], quest.rewards[i][1], quest.rewards[i][2]);
				stringBuffer.append(Equipment.getName(quest.rewards[i][0], quest.rewards[i][1]));
				stringBuffer.append(" x");
				stringBuffer.append(quest.rewards[i][2]);
				stringBuffer.append("|");
			}
			Game.showNotice(stringBuffer.toString(), 3);

			this.pushTriggerValue(this.quests[this.selectedQuest].id);
			int index = this.selectedQuest;
			if(index >= this.currentQuestCount - 1){
				this.quests[index] = null;
				--this.currentQuestCount;
			}else{
				this.quests[index] = null;
				System.arraycopy(this.quests, index + 1, this.quests, index, this.currentQuestCount - index - 1);
				this.quests[this.currentQuestCount - 1] = null;
				--this.currentQuestCount;
			}
		}else Game.showMessage("Mẹo: gói đầy đủ！", 1);
	}

	/**
	 * A matching quest is edited in place and marked done, with questUpdated set so the next
	 * setQuestItem edits instead of appending; with no match a new quest is started.
	 */
	public final void updateQuest(int questId, String summary, String title, boolean flag){
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].id == questId){
				if(summary != null) this.quests[i].summary = summary;
				if(title != null){
					this.quests[i].title = title;
					if(flag) this.questTitle = title;
				}
				this.quests[i].done = true;
				this.questUpdated = true;
				return;
			}
		}
		this.setQuestInfo(questId, summary, title, flag);
	}
	public final void setQuestRewardsFor(int id, int[] targetIds, int[] targetTypes, int[] required, int[] progress){
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].id == id){
				this.quests[i].done = false;
				this.quests[i].count = targetIds.length;

				this.quests[i].targetIds = targetIds;
				this.quests[i].targetTypes = targetTypes;
				this.quests[i].required = required;
				this.quests[i].progress = progress;
				break;
			}
		}
	}
	public final int indexOfQuest(int questId){
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].id == questId) return i;
		}
		return -1;
	}
	/**
	 * Returns the stage of the quest found and remembers its index for completeQuest and
	 * setQuestItem; -1 when absent.
	 */
	public final int selectQuest(int questId){
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].id == questId){
				this.selectedQuest = i;
				return this.quests[this.selectedQuest].stage;
			}
		}
		return -1;
	}
	public final void setQuestReward(int questId, int stage){
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].id == questId){
				this.quests[i].stage = stage;
				return;
			}
		}
	}
	/**
	 * Grows the trigger list by 5 when full; values are narrowed to short.
	 */
	private void pushTriggerValue(int trigger){
		if(this.triggerCount >= this.triggerCapacity){
			short[] grown = new short[this.triggerCount + 5];
			System.arraycopy(this.questTriggers, 0, grown, 0, this.triggerCount);
			this.questTriggers = new short[this.triggerCount + 5];
			this.questTriggers = grown;
			this.triggerCapacity = this.triggerCount + 5;
		}
		this.questTriggers[this.triggerCount] = (short)trigger;
		++this.triggerCount;
	}
	/**
	 * Reports 0 while frozen, which callers cannot tell from a match at index 0.
	 */
	public final int indexOfTrigger(int trigger){
		if(Game.isFrozen()) return 0;
		for(int i = 0; i < this.triggerCount; ++i){
			if(this.questTriggers[i] == trigger) return i;
		}
		return -1;
	}
	/**
	 * A quest without requirements counts as ready; otherwise every progress value must reach its
	 * required value.
	 */
	private static boolean isQuestReadyStatic(Quest q){
		if (q.required == null) {
			return true;
		}
		for(int i = 0; i < q.required.length; i++) {
			if (q.progress[i] < q.required[i]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isQuestReady(int index){
		Quest q;
		if ((q = quests[index]).required == null) {
			return true;
		}
		for(int i = 0; i < q.required.length; i++) {
			if (q.progress[i] < q.required[i]) {
				return false;
			}
		}
		return true;
	}

	public final boolean isQuestDone(int index){
		if(Game.isPaused()) return false;
		if(index < 0) return false;
		return this.quests[index].done;
	}
	/**
	 * Only the first target matching the id across all quests advances, by at least 1. Returns 1
	 * when progress was kept, 0 when it overshot and was clamped, -1 when no quest matched.
	 * Example: required 5, progress 4, amount 3 clamps to 5 and returns 0. A quest turning ready
	 * is marked done once, so the completion notice fires once.
	 */
	public final int progressQuest(int targetId, int amount){
		if(Game.isPaused()) return 0;
		if(amount < 1) amount = 1;
		for(int i = 0; i < this.currentQuestCount; ++i){
			if(this.quests[i].targetIds != null){
				Quest quest = this.quests[i];
				for(int j = 0; j < quest.targetIds.length; ++j){
					if (quest.targetIds[j] == targetId) {
						quest.progress[j] += amount;
						boolean flag = true;
						if(quest.progress[j] > quest.required[j]){
							quest.progress[j] = quest.required[j];
							flag = false;
						}
						if(flag && quest.targetTypes[j] == 1){
							Game.showNotice("Nhận|" + Equipment.getName(quest.targetIds[j]), 2);
						}
						if(!quest.done && Player.isQuestReadyStatic(quest)){
							quest.done = true;
							Game.onQuestComplete();
							Game.showNotice("Hoàn thành nhiệm vụ", 3);
						}
						return (flag) ? 1 : 0;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Drops quest, item and sprite references and nulls the shared Equipment name, note and icon
	 * tables, so the player and those tables are not usable afterwards; timers and pooled effect
	 * sprites are cleared last.
	 */
	public final void release(){
		for(int i = 0; i < this.quests.length; ++i){
			if(this.quests[i] != null){
				Quest quest;
				(quest = this.quests[i]).required = null;
				quest.progress = null;
				quest.targetIds = null;
				quest.targetTypes = null;

				quest.summary = null;
				quest.title = null;

				quest.count = 0;
				quest.exp = 0;
				quest.gold = 0;
				quest.rewardCount = 0;

				quest.rewards = null;
			}
		}
		this.quests = null;
		this.questTriggers = null;
		this.newQuest = null;

		this.questTitle = null;

		this.sprite = null;
		this.slotUnitIds = null;
		this.skillIds = null;
		this.target = null;
		this.extraSprite = null;
		this.stats = null;
		this.skills = null;
		for(int i = 0; i < this.items2.length; ++i){
			if(this.items2[i] != null){
				this.items2[i].clear();
			}
		}
		this.items2 = null;

		Equipment.names = null;
		Equipment.notes = null;
		Equipment.icons = null;

		this.clearBindingsAll();
	}

	/**
	 * Overlay mode 0 sits at the feet (posY + 1) and mode 1 at mid-body (posY - 18). The overlay
	 * is hidden once its animation ends, but restarted every frame while the window from
	 * setLastTime is open.
	 */
	public final void drawPlayer(Graphics g, int offsetX, int offsetY){
		this.drawEffects(g, 0 - offsetX, 0 - offsetY);
		if (this.overlaySprite != null && !this.overlaySprite.hidden) {
			if (this.overlayMode == 0) {
				this.overlaySprite.posX = this.posX;
				this.overlaySprite.posY = this.posY + 1;
			}
			else {
				this.overlaySprite.posX = this.posX;
				this.overlaySprite.posY = this.posY - (37 >> 1);
			}
			this.overlaySprite.paintOverlay(g, offsetX, offsetY);
			this.overlaySprite.advanceFrame();
		}
		if((this.overlaySprite == null) ? false : this.overlaySprite.animEnded) this.hideOverlay();
		if(this.isWithinWindow(Game.currentTime)) this.showOverlay(0, 12, false);
		// The last attack frame while the sprite is in state 5 shakes the screen and flashes.
		if(this.isAnimFinal() && this.sprite.state == 5){
			Game.startShake(3);
			Game.startFlash(1);
		}
		if(Player.weaponEquipped && this.weaponGlow != null && Player.weaponTier > 4){
			if(Player.weaponTier > 9) this.weaponGlow.setAnimation(0, false);
			else this.weaponGlow.setAnimation(1, false);
			// anchor: kind, x, y, flip mask
			short[] anchor;
			// The anchor is consumed only when it is valid; kinds -1, 0 and 4 return early and
			// leave it pending.
			if((anchor = Sprite.pendingCoords)[0] == -1 || anchor[0] == 0 || anchor[0] == 4) return;
			this.weaponGlow.posX = anchor[1];
			this.weaponGlow.posY = anchor[2];
			// The low nibble of the mask flips horizontally and any high-nibble bit flips
			// vertically: 0x11 flips both.
			this.weaponGlow.flipX = (anchor[3] & 15) > 0;
			this.weaponGlow.flipY = (anchor[3] & 240) >= 16;
			this.weaponGlow.hidden = false;
			this.weaponGlow.lifetime = -1L;
			this.weaponGlow.paintOverlay(g, 0, 0);
			this.weaponGlow.advanceFrame();
			Sprite.resetPending();
		}
	}
	public final int getEffectCount(){
		return this.effectCount;
	}
	public final int getEffectId(int i){
		return this.effectList[i][0];
	}
	public final int getEffectValue(int i){
		return this.effectList[i][1];
	}
	/**
	 * Restores every action permission, which tickEffect may then withdraw again.
	 */
	public final void updateTimers(){
		this.canMove = true;
		this.canAttack = true;
		this.canUseSkill = true;
		this.canUseItem = true;
	}

	/**
	 * 104 blocks moving and attacking, 105 blocks all four actions, 107 blocks skills only.
	 */
	public final void tickEffect(int effect){
		if(effect == 104){
			this.canMove = false;
			this.canAttack = false;
		}else if(effect == 105){
			this.canMove = false;
			this.canAttack = false;
			this.canUseSkill = false;
			this.canUseItem = false;
		}else if(effect == 107) this.canUseSkill = false;
	}

	/**
	 * Ignored while frozen. Id 25 passes only when its level value beats a random roll in 0..100.
	 * The index wraps to 0 after 17 entries, overwriting the oldest ones.
	 */
	private void addEffect(int id, int value){
		if(Game.isFrozen()) return;
		if(id == 25){
			if(EffectMath.levelDamage(id, value) < Game.randomInt(0, 100)) return;
		}else if(id == 114 && 100 < Game.randomInt(0, 100)){
			return;
		}
		this.effectList[this.effectCount][0] = id;
		this.effectList[this.effectCount][1] = value;
		++this.effectCount;
		if(this.effectCount >= 17) this.effectCount = 0;
	}
	/**
	 * Flags depend on the current attack frame, so the combo stage decides which hit effects
	 * apply; 106 is always flagged.
	 */
	public final void buildEffects(){
		if(this.attackFrame == 1) this.setEffectFlag(1);
		else if(this.attackFrame == 2){
			this.setEffectFlag(3);
			this.setEffectFlag(4);
			this.setEffectFlag(113);
		}else if(this.attackFrame == 3){
			this.setEffectFlag(5);
			this.setEffectFlag(6);
		}
		if(this.effect109Amount > 0) this.setEffectFlag(109);
		if(this.effect105Amount > 0) this.setEffectFlag(105);
		this.setEffectFlag(106);
	}

	/**
	 * Rebuilds the list from scratch: first the flagged skill effects with their skill levels,
	 * then running timers.
	 */
	public final void collectEffects(){
		this.effectCount = 0;
		if(this.effect110Amount > 0) this.addEffect(110, 1);
		if(this.effectActive[0]) this.addEffect(8, this.stats[7]);
		if(this.effectActive[1]) this.addEffect(2, this.stats[1]);
		if(this.effectActive[2]) this.addEffect(14, this.stats[13]);
		if(this.effectActive[3]) this.addEffect(7, this.stats[6]);
		if(this.effectActive[4]) this.addEffect(113, 1);
		if(this.effectActive[5]) this.addEffect(114, 1);
		if(this.effectActive[6]) this.addEffect(26, this.chargeValue);
		if(this.effectActive[7]) this.addEffect(1, this.stats[0]);
		if(this.effectActive[8]) this.addEffect(3, this.stats[2]);
		if(this.effectActive[9]) this.addEffect(5, this.stats[4]);
		if(this.effectActive[10]) this.addEffect(4, this.stats[3]);
		if(this.effectActive[11]) this.addEffect(6, this.stats[5]);
		if(this.effectActive[12]) this.addEffect(106, 1);
		if(this.effectActive[13]) this.addEffect(105, this.effect105Amount);
		if(this.effectActive[14]) this.addEffect(109, this.effect109Amount);
		if(this.effect112Amount > 0) this.addEffect(112, this.effect112Amount);
		for(int i = 0, id = 0; i < Player.timers.length; ++i){
			switch(id = Player.timers[i][0]){
				case 9:
				case 12:
				case 25:
					// Timer sprites 9, 12 and 25 follow the player and add their effect using
					// skill level id - 1; a timer ends when its elapsed time exceeds its duration.
					Sprite2.sprites[Player.timers[i][1]].posX = this.sprite.posX;
					Sprite2.sprites[Player.timers[i][1]].posY = this.sprite.posY;
					this.addEffect(id, this.stats[id - 1]);
					if(Player.timerValues[i][1] < Game.currentTime - Player.timerValues[i][0]){
						Player.timerValues[i][0] = Game.currentTime;
						Player.timerValues[i][1] = 0L;
						Player.timers[i][1] = -1;
						Player.timers[i][0] = 0;
					}
					break;
				case 13:
					if(Player.timerValues[i][1] < Game.currentTime - Player.timerValues[i][0]){
						Player.timerValues[i][0] = Game.currentTime;
						Player.timerValues[i][1] = 0L;
						Player.timers[i][1] = -1;
						Player.timers[i][0] = 0;
					}
					break;
				case 10:
					for(int j = 0; j < Player.actorTimers.size(); ++j){
						ActorTimer timer;
						// Actors with lifetime -1 are disposed and removed, with j stepped back so
						// the next element is not skipped. A first-stage actor that finished
						// animation 0 switches to looping animation 1 and starts its follow-up
						// effect at animation values[0] + 27.
						if((timer = (ActorTimer)Player.actorTimers.elementAt(j)).getSprite().lifetime == -1L){
							timer.dispose();
							Player.actorTimers.removeElementAt(j);
							--j;
						}else if(!timer.getSprite().hidden && timer.getSprite().animEnded && timer.getSprite().animId == 0){
							timer.getSprite().layer = 0;
							timer.getSprite().setAnimation(1, true);
							timer.getSprite().persistent = true;
							this.runActorTimer(10, timer.getSprite().values[0] + 26 + 1, false, timer);
						}
					}
					// Timer 10 ends only after all its actors are gone and its duration has
					// passed.
					if(Player.actorTimers.size() == 0 && Player.timerValues[i][1] < Game.currentTime - Player.timerValues[i][0]){
						Player.timerValues[i][0] = Game.currentTime;
						Player.timerValues[i][1] = 0L;
						Player.timers[i][1] = -1;
						Player.timers[i][0] = 0;
					}
					break;
			}
		}
	}

	/**
	 * Maps effect ids to effectActive positions in the order collectEffects reads them; unknown
	 * ids are ignored.
	 */
	public final void setEffectFlag(int effect){
		if(effect == 8) this.effectActive[0] = true;
		else if(effect == 2) this.effectActive[1] = true;
		else if(effect == 14) this.effectActive[2] = true;
		else if(effect == 7) this.effectActive[3] = true;
		else if(effect == 113) this.effectActive[4] = true;
		else if(effect == 114) this.effectActive[5] = true;
		else if(effect == 26) this.effectActive[6] = true;
		else if(effect == 1) this.effectActive[7] = true;
		else if(effect == 3) this.effectActive[8] = true;
		else if(effect == 5) this.effectActive[9] = true;
		else if(effect == 4) this.effectActive[10] = true;
		else if(effect == 6) this.effectActive[11] = true;
		else if(effect == 106) this.effectActive[12] = true;
		if(effect == 105) this.effectActive[13] = true;
		if(effect == 109) this.effectActive[14] = true;
	}

	public final void clearEffectFlags(){
		for(int i = 0; i < this.effectActive.length; ++i){
			this.effectActive[i] = false;
		}
	}

	/**
	 * Records id, start and duration; the sprite index in timers[id][1] is filled by
	 * runTimerAction.
	 */
	private static void startTimer(int timerId, long duration){
		Player.timers[timerId][0] = timerId;
		Player.timerValues[timerId][0] = Game.currentTime;
		Player.timerValues[timerId][1] = duration;
	}

	/**
	 * Does nothing when no sprite is attached; otherwise hides the sprite, ends its lifetime and
	 * marks the timer idle.
	 */
	public static void stopTimer(int timerId){
		if(Player.timers[timerId][1] < 0) return;
		Sprite2.sprites[Player.timers[timerId][1]].persistent = false;
		Sprite2.sprites[Player.timers[timerId][1]].lifetime = -1L;
		Sprite2.sprites[Player.timers[timerId][1]].hidden = true;
		Player.timerValues[timerId][0] = Game.currentTime;
		Player.timerValues[timerId][1] = 0L;
		Player.timers[timerId][1] = -1;
		Player.timers[timerId][0] = 0;
	}

	public static Vector getActorPool() {
		if(Player.actorPool == null) Player.actorPool = new Vector();
		return Player.actorPool;
	}

	private static void poolActor(Sprite2 actor) {
		if(Player.actorPool == null) Player.actorPool = new Vector();
		Player.actorPool.addElement(actor);
	}

	/**
	 * Resets every timer and disposes actor timers, then hides pooled and pool-range sprites and
	 * clears effect state before restoring lives.
	 */
	public final void clearBindingsAll(){
		for(int i = 0; i < Player.timers.length; ++i){
			Player.timers[i][0] = 0;
			Player.timers[i][1] = -1;
		}
		if(Player.actorTimers != null){
			for (int i = 0; i < Player.actorTimers.size(); ++i) {
				((ActorTimer)Player.actorTimers.elementAt(i)).dispose();
			}
		}
		Player.actorTimers = null;
		// Removing while i advances skips the element that shifts into i, but actorPool is nulled
		// right after, so only the hidden flag of skipped actors is affected.
		for(int i = 0; i < Player.getActorPool().size(); ++i){
			Sprite2 actor = (Sprite2)Player.getActorPool().elementAt(i);
			actor.hidden = true;
			Player.getActorPool().removeElementAt(i);
		}
		Player.actorPool = null;
		this.hideOverlay();
		this.clearEffectFlags();
		this.effectCount = 0;
		for(int i = Player.poolStart; i < Player.poolEnd; ++i){
			Sprite2 actor;
			if((actor = Sprite2.sprites[i]) != null && !actor.hidden)
			{
				actor.hidden = true;
			}
		}
		this.clearEffects();
		this.reset();
	}
	public final void resetAndReload(){
		this.updateTimers();
	}

	/**
	 * Timer 10 has no icon here. row advances before the blink check, so an icon that blinks keeps
	 * its place and the others do not shift.
	 */
	public final void drawTimers(Graphics g, int x, int y){
		int row = -1;
		for(int i = 0; i < Player.timers.length; ++i){
			int id;
			if((id = Player.timers[i][0]) == 0 || id == 10) continue;
			++row;
			// blinks during the last two seconds
			if(Player.timerValues[id][0] + Player.timerValues[id][1] - Game.currentTime < 2000L && Game.frameCount % 2 == 1) continue;
			int icon;
			switch(id){
				case 9: icon = 3; break;
				case 12: icon = 1; break;
				case 13: icon = 0; break;
				case 25: icon = 2; break;
				default: icon = -1; break;
			}
			Game.getInstance().drawIcon(g, icon, 67 + row * 10, 30, 0);
		}
	}

	public final void startActorTimer(int id, int animation, boolean flag){
		this.runActorTimer(id, animation, flag, null);
	}

	/**
	 * With flag set the fixed effectIndex sprite plays the animation at the player, on layer 3 and
	 * pooled for id 7, or on layer 1 with a per-facing offset for id 27. Otherwise the pool is
	 * scanned from poolCursor for a hidden or disabled sprite. The pool grows by 5 when the cursor
	 * reaches poolEnd - 1, and missing sprites are created as hidden copies of the effectIndex
	 * sprite.
	 */
	private void runActorTimer(int id, int animation, boolean flag, ActorTimer timer){
		while(true){
			if(flag){
				if(id == 7){
					this.getSpriteOffset(this.lastDirection);
					Sprite2.sprites[Player.effectIndex].posX = this.posX;
					Sprite2.sprites[Player.effectIndex].posY = this.posY;
					Sprite2.sprites[Player.effectIndex].hidden = Sprite2.sprites[Player.effectIndex].disabled = false;
					Sprite2.sprites[Player.effectIndex].setAnimation(animation, true);
					Sprite2.sprites[Player.effectIndex].lifetime = -2L;
					Sprite2.sprites[Player.effectIndex].layer = 3;
					Player.poolActor(Sprite2.sprites[Player.effectIndex]);
					return;
				}
				else if(id == 13) runTimerAction(id, animation, null);
				Sprite2.sprites[Player.effectIndex].posX = this.posX;
				Sprite2.sprites[Player.effectIndex].posY = this.posY;
				Sprite2.sprites[Player.effectIndex].hidden = Sprite2.sprites[Player.effectIndex].disabled = false;
				Sprite2.sprites[Player.effectIndex].setAnimation(animation, true);
				Sprite2.sprites[Player.effectIndex].lifetime = -2L;
				Sprite2.sprites[Player.effectIndex].layer = 0;
				if(id == 27){
					switch(lastDirection) {
					case 0: this.offset[0] = 5; this.offset[1] = -35; break;
					case 1: this.offset[0] = -6; this.offset[1] = -33; break;
					case 2: this.offset[0] = -2; this.offset[1] = -39; break;
					case 3: this.offset[0] = 2; this.offset[1] = -39; break;
					}
					Sprite2.sprites[Player.effectIndex].layer = 1;
					Sprite2.sprites[Player.effectIndex].posX = this.posX + this.offset[0];
					Sprite2.sprites[Player.effectIndex].posY = this.posY + this.offset[1];
				}
				return;
			}
			// find a free pooled sprite, growing the pool when it is full
			if(Player.poolCursor >= Player.poolEnd - 1){
				Sprite2[] grown = new Sprite2[Player.poolEnd + 5];
				System.arraycopy(Sprite2.sprites, 0, grown, 0, Player.poolEnd);
				Sprite2.sprites = new Sprite2[Player.poolEnd + 5];
				Sprite2.sprites = grown;
				Sprite2.altEntries = new Sprite2[Player.poolEnd + 5];
				Player.poolEnd += 5;
			}
			if(Sprite2.sprites[Player.poolCursor] == null){
				Sprite2.sprites[Player.poolCursor] = new Sprite2();
				Sprite2.sprites[Player.poolCursor].copyStateFrom(Sprite2.sprites[Player.effectIndex]);
				Sprite2.sprites[Player.poolCursor].hidden = true;
			}
			// a sprite whose lifetime has run out is disabled, and free again
			if(Sprite2.sprites[Player.poolCursor].hidden || Sprite2.sprites[Player.poolCursor].disabled){
				// runTimerAction must run before the cursor is reset, since it reads poolCursor as
				// the chosen sprite.
				this.runTimerAction(id, animation, timer);
				Sprite2.sprites[Player.poolCursor].hidden = Sprite2.sprites[Player.poolCursor].disabled = false;
				Sprite2.sprites[Player.poolCursor].loops = true;
				Sprite2.sprites[Player.poolCursor].setAnimation(animation, true);
				Player.poolCursor = Player.poolStart;
				break;
			}
			++Player.poolCursor;
		}
	}

	/**
	 * Timers 9, 12 and 25 replace their previous sprite and last 35 s, 35 s and 30 s; timer 9 also
	 * sets the shield from its skill level. Timer 13 runs (5 + level) s, so level 3 gives 8000 ms.
	 */
	private void runTimerAction(int id, int animation, ActorTimer timer){
		switch(id){
		case 9:
			if(animation == 5){
				if(Player.timers[9][1] > 0) Sprite2.sprites[Player.timers[9][1]].hidden = true;
				Player.timers[9][1] = Player.poolCursor;
				Sprite2.sprites[Player.poolCursor].persistent = true;
				Sprite2.sprites[Player.poolCursor].layer = 0;
				Sprite2.sprites[Player.poolCursor].startTime = Game.currentTime;
				final long l = 35000L;
				Sprite2.sprites[Player.poolCursor].lifetime = l;
				Player.startTimer(9, l);
				this.shield = EffectMath.levelDamage(id, this.stats[(id - 1)]);
			}
			break;
		case 10:
			if(animation == 0){
				final long l = 2000L;
				Sprite2 actor;
				(actor = Sprite2.sprites[Player.poolCursor]).layer = 0;
				int distance = Game.spawnDistance;
				// dx and dy are read from this array before the next getSpriteOffset call
				// overwrites it. The spawn point comes from the current facing; spawnDirection is
				// only stored in values[0], where it later picks the follow-up animation.
				final short[] s = this.getSpriteOffset(this.direction);
				int dx = s[0] * distance;
				int dy = s[1] * distance;
				this.getSpriteOffset(this.spawnDirection);
				actor.persistent = false;
				actor.posX = this.posX + dx;
				actor.posY = this.posY + dy;
				actor.startTime = Game.currentTime;
				actor.lifetime = l;
				(actor.values = new int[1])[0] = this.spawnDirection;
				Player.startTimer(10, l);
				if(Player.actorTimers == null) Player.actorTimers = new Vector();
				Player.actorTimers.addElement(new ActorTimer(this, actor));
				return;
			}else{
				Sprite2 actor;
				(actor = Sprite2.sprites[Player.poolCursor]).layer = 0;
				actor.persistent = true;
				actor.lifetime = -2L;
				// The second stage is attached to the ActorTimer that spawned the first stage, and
				// kept alive with lifetime -2 until disposal.
				timer.attach(actor);
				Player.poolActor(actor);
			}
			break;
		case 12:
			if(animation == 9){
				if(Player.timers[12][1] > 0) Sprite2.sprites[Player.timers[12][1]].hidden = true;
				Player.timers[12][1] = Player.poolCursor;
				Sprite2.sprites[Player.poolCursor].persistent = true;
				Sprite2.sprites[Player.poolCursor].layer = 0;
				Sprite2.sprites[Player.poolCursor].startTime = Game.currentTime;
				final long l = 35000L;
				Sprite2.sprites[Player.poolCursor].lifetime = l;
				Player.startTimer(12, l);
			}
			break;
		case 13:
			Player.startTimer(13, (long)((5 + this.stats[id - 1]) * 1000));
			break;
		case 25:
			if(animation == 3){
				if(Player.timers[25][1] > 0) Sprite2.sprites[Player.timers[25][1]].hidden = true;
				Player.timers[25][1] = Player.poolCursor;
				Sprite2.sprites[Player.poolCursor].persistent = true;
				Sprite2.sprites[Player.poolCursor].layer = 3;
				Sprite2.sprites[Player.poolCursor].startTime = Game.currentTime;
				final long l = 30000L;
				Sprite2.sprites[Player.poolCursor].lifetime = l;
				Player.startTimer(25, l);
			}
			break;
		default:
			break;
		}
	}

	// unit step for a direction: 0 up, 1 down, 2 left, 3 right
	private short[] getSpriteOffset(int facing){
		switch(facing){
		case 0: this.offset[0] = 0; this.offset[1] = -1; break;
		case 1: this.offset[0] = 0; this.offset[1] = 1; break;
		case 2: this.offset[0] = -1; this.offset[1] = 0; break;
		case 3: this.offset[0] = 1; this.offset[1] = 0; break;
		default: this.offset[0] = 0; this.offset[1] = 0; break;
		}
		return this.offset;
	}

	/**
	 * Spawns five first-stage actors with spawnDirection -1 through 3, so their follow-up
	 * animations are 26 through 30.
	 */
	public final void initActorCycle(){
		this.spawnDirection = -1;
		this.startActorTimer(10, 0, false);
		this.spawnDirection = 0;
		this.startActorTimer(10, 0, false);
		this.spawnDirection = 1;
		this.startActorTimer(10, 0, false);
		this.spawnDirection = 2;
		this.startActorTimer(10, 0, false);
		this.spawnDirection = 3;
		this.startActorTimer(10, 0, false);
	}
	/**
	 * Uses appearance 42 and stays hidden until drawPlayer positions it from the pending anchor.
	 */
	public final void createWeaponGlow(){
		if(this.weaponGlow == null) this.weaponGlow = new Sprite2();
		this.weaponGlowFrame = 0;
		this.weaponGlow.appearance = Sprite.sprites[42];
		this.weaponGlow.setAnimation(this.weaponGlowFrame, false);
		this.weaponGlow.hidden = true;
	}
	/**
	 * The overlay borrows the appearance of the effectIndex sprite when that sprite exists.
	 */
	public final void createBuffer(){
		if (this.overlaySprite == null) this.overlaySprite = new Sprite2();
		if(Sprite2.sprites[Player.effectIndex] != null) this.overlaySprite.appearance = Sprite2.sprites[Player.effectIndex].appearance;
		this.overlaySprite.hidden = true;
	}
	/**
	 * Mode 1 borrows the altEffectIndex appearance, other modes the effectIndex one; nothing
	 * happens if the overlay or that source sprite is missing.
	 */
	public final void showOverlay(int mode, int animation, boolean loop){
		if (this.overlaySprite == null) return;
		this.overlayMode = mode;
		if(this.overlayMode == 1){
			if(Sprite2.sprites[Player.altEffectIndex] == null) return;
			this.overlaySprite.appearance = Sprite2.sprites[Player.altEffectIndex].appearance;
		}else{
			if(Sprite2.sprites[Player.effectIndex] == null) return;
			this.overlaySprite.appearance = Sprite2.sprites[Player.effectIndex].appearance;
		}
		this.overlaySprite.hidden = false;
		this.overlaySprite.setAnimation(animation, loop);
	}
	private void hideOverlay(){
		if(this.overlaySprite != null){
			this.overlaySprite.animEnded = false;
			this.overlaySprite.hidden = true;
		}
	}
	/**
	 * Advances one frame while attacking and wraps to 0 after the last, otherwise stays at 0.
	 * Example: tier 8 facing 2 uses row 13, frames 49, 21, 23, 24, 25.
	 */
	public final int tickAnim(){
		if(this.attacking){
			if(++this.attackFrame > getAnimCount()) this.attackFrame = 0;
		}else this.attackFrame = 0;
		int frame = 0;
		switch(this.direction){
			case 0: frame = (Player.weaponTier > 7) ? Player.animFrames[11][this.attackFrame] : ((Player.weaponTier > 4) ? Player.animFrames[15][this.attackFrame] : Player.animFrames[0][this.attackFrame]); break;
			case 1: frame = (Player.weaponTier > 7) ? Player.animFrames[12][this.attackFrame] : ((Player.weaponTier > 4) ? Player.animFrames[16][this.attackFrame] : Player.animFrames[1][this.attackFrame]); break;
			case 2: frame = (Player.weaponTier > 7) ? Player.animFrames[13][this.attackFrame] : ((Player.weaponTier > 4) ? Player.animFrames[17][this.attackFrame] : Player.animFrames[2][this.attackFrame]); break;
			case 3: frame = (Player.weaponTier > 7) ? Player.animFrames[14][this.attackFrame] : ((Player.weaponTier > 4) ? Player.animFrames[18][this.attackFrame] : Player.animFrames[3][this.attackFrame]); break;
		}
		return frame;
	}
	/**
	 * True once the final frame is reached after attacking stopped, or at any time after
	 * stopAnimating.
	 */
	public final boolean isAnimEnd(){
		if((this.attackFrame == getAnimCount() && !this.attacking) || this.attackCancelled) return true;
		else return false;
	}
	public final boolean isAnimFinal(){
		if(this.attackFrame == getAnimCount()) return true;
		else return false;
	}
	public final boolean isAnimLast(){
		if((Player.weaponTier > 7) && this.attackFrame == getAnimCount() - 1){
			return true;
		}else return false;
	}
	/**
	 * Gives the last frame index: 4 for the five-frame high-tier rows, 3 otherwise.
	 */
	private static int getAnimCount(){
		return (Player.weaponTier > 7) ? 4 : ((Player.weaponTier > 4) ? 3 : 3);
	}
	public final void stopAnimating(){
		this.attackCancelled = true;
	}
	/**
	 * Frame -1 makes the next tickAnim land on frame 0.
	 */
	public final void resetAnim(){
		this.attacking = false;
		this.attackHold = 0;
		this.attackFrame = -1;
	}
	public final void startAnimating(){
		this.attackHold = 0;
		this.attacking = true;
		this.attackCancelled = false;
	}
	/**
	 * An attack ends after three ticks without a new startAnimating, which resets the hold count.
	 */
	public final void tickAnimation(){
		if(!this.attacking) return;
		if(++this.attackHold > 2) {
			this.attackHold = 0;
			this.attacking = false;
		}
	}
	/**
	 * Each hit refreshes lastComboTime so the 3 s reset in setLastActionTime is pushed back.
	 * Reaching combo 20 refills 20 MP, plus 4 or 2 for the hit itself.
	 */
	public final void updateTick(boolean regenCheck){
		Player.lastComboTime = Game.currentTime();
		// every tenth hit in a row gives a larger refill
		if(++Player.comboCount % 10 == 0) this.healMp(Player.comboCount);
		this.healMp((regenCheck) ? 4 : 2);
	}
	public final void die(){
		Game.showMessage("Cái chết", 2);
		this.dead = true;
		// Plays frame 36 from row 8 of animFrames without looping.
		this.sprite.setAnimation(animFrames[8][0], false);
	}
}
