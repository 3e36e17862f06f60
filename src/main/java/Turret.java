/**
 * Runs one of two roles chosen by the constructor kind: a boss (1020) that becomes the player's
 * owner, or a pooled helper (1021) registered in the static slots table. Each call to updatePhase
 * dispatches on phase. Phases 1 and 2 run runEntering, which warps in, fires spread shots from
 * Game.battleScene and launches helpers. Phase 3 is a recovery loop that counts counter2 down
 * before popping back. Phase 4 relocates the boss through attack and vanish animations. The boss
 * launches helpers through assignSlot, which writes a slot row. Each helper's phase 10 then moves
 * it by that row's motion mode until its cycle count runs out. slots, slotCount and world (the
 * player) are shared statically by all instances, and pushPhase and popPhase keep a single saved
 * phase.
 */
public final class Turret extends Creature {
	
	/**
	 * Last mode given to setAnimState. Modes 1, 3 and 4 are tested to choose the next step when an
	 * animation ends.
	 */
	private int mode4;
	private static byte[][] indexTable;
	private static byte[][] animTable;
	private int phase;
	private int savedPhase;
	private int spreadCount;
	private boolean entering;
	private boolean attackReady;
	private int counter2;
	/**
	 * Fixed locations that phase 4 picks from at random when the boss reappears.
	 */
	private short[][] spawnPoints = new short[][] {
			{ 164, 62 }, 
			{ 77, 95 }, 
			{ 239, 95 }, 
			{ 31, 158 }, 
			{ 287, 158 }
	};
	private int pointIndex = 0;
	/**
	 * A permutation of the nine cells in offsets. runEntering reorders it, and the order carries
	 * over between calls.
	 */
	private byte[] shuffleOrder = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
	private short[][] slotPositions;
	private byte[][] offsets;
	/**
	 * One row per helper. Column 0 is its creature index, 1 is the animation cycles left, 2 is the
	 * motion mode, 3 and 4 hold mode data (angle and step, or a target point), and 5 and 6 hold
	 * the mode and animation that a mode 5 helper switches to.
	 */
	private static int[][] slots;
	private static int slotCount = 0;
	private static Combatant world;
	private int activeSlot;
	static {
		indexTable = new byte[][] {
				{ 0 },
				{ 1 },
				{ 2 },
				{ 3 },
				{ 4 },
				{ 5 },
				{ 6 },
				{ 7 }
		};
		animTable = new byte[][] {
					{ 0 }, // 0
					{ 4 }, // 1
					{ 2 }, // 2
					{ 3 }, // 3
					{ 1 },
					{ 5 }
		};
	}
	public Turret(Sprite2 sp, int kind) {
		super(sp);
		spreadCount = 0;
		entering = false;
		attackReady = false;
		counter2 = 0;
		slotPositions = new short[5][2];
		offsets = new byte[][] {
					{-1, -1}, 
					{0, -1}, 
					{1, -1}, 
					{-1, 0}, 
					{0, 0}, 
					{1, 0}, 
					{-1, 1}, 
					{0, 1}, 
					{1, 1}
				};
		activeSlot = -1;
		// Set on every construction, so all instances aim at the current player.
		world = Game.player;
		category = 4;
		if (kind == 1020) {
			Game.player.owner = this;
			aiType = 4;
			shotType = 2;
			spreadCount = 2;
			phase = 1;
		} else if (kind == 1021) {
			getOwner().persistent = false;
			Game.player.addSlotUnit(this);
			short idx = sp.linkedIndex;
			if (slots == null) {
				// Created by the first helper with five rows of seven columns and filled in
				// construction order.
				slots = new int[5][7];
			}
			slots[slotCount][0] = idx;
			slotCount++;
			phase = 10;
			maxHealth = health = 100;
			// For example, if pickRandomSteps returns 2, the attack power is (30 + 50) * 150 / 100
			// = 120.
			attackPower = (30 + Creature.pickRandomSteps() * 25) * 150 / 100;
			extraAttack = 100;
		}
	}
	
	public final void release() {
		// Clearing the shared table ensures the next batch of helpers registers from row 0.
		slots = null;
		slotCount = 0;
	}
	
	/**
	 * While not frozen, every pooled helper's sprite is disabled.
	 */
	public final void hideHelpers() {
		if (Game.isFrozen()) {
			return;
		}
		for (int i = 0; i < slotCount; i++) {
			getTurret(slots[i][0]).getOwner().disabled = true;
		}
	}
	
	private static Turret getTurret(int index) {
		return (Turret)Game.creatures[index];
	}
	
	/**
	 * Takes the first disabled helper. If every helper is enabled, it reuses the row with the
	 * fewest remaining cycles in column 1.
	 */
	private void assignSlot(int anim, int count, int wait, int x, boolean immediate) {
		int slot = -1, lru = -1, lruSlot = 0;
		for (int i = 0; i < slotCount; i++) {
			Turret turret = getTurret(slots[i][0]);
			Sprite2 sprite = turret.getOwner();
			if (lru == -1 || lru > slots[i][1]) {
				lru = slots[i][1];
				lruSlot = i;
			}
			if (sprite.disabled) {
				slot = i;
				break;
			}
		}
		if (slot == -1) {
			slot = lruSlot;
		}
		Turret target = getTurret(slots[slot][0]);
		target.activeSlot = slot;
		target.getOwner().disabled = false;
		// An immediate launch shows row 0 of animTable and uses motion mode 5. The requested mode
		// and animation are kept in columns 5 and 6 for the later switch.
		if (immediate) {
			target.getOwner().setAnimation(animTable[0][0], true);
		} else {
			target.getOwner().setAnimation(anim, true);
		}
		target.setStatus(x);
		slots[slot][1] = wait;
		if (immediate) {
			slots[slot][2] = 5;
		} else {
			slots[slot][2] = count;
		}
		slots[slot][5] = count;
		slots[slot][6] = anim;
		Sprite2 helper = target.getOwner();
		// Mode 2 flies from the boss along the angle to the player with a random step. Mode 3
		// starts at the boss and homes in on the player. Mode 4 starts 4 pixels below the boss.
		// Mode 5 takes the next precomputed point, cycling through all five. Mode 1 drops onto the
		// player and records that point.
		switch (slots[slot][2]) {
		case 2:
			helper.posX = getPosX();
			helper.posY = getPosY();
			slots[slot][3] = Game.angleBetween(helper, world.getOwner());
			slots[slot][4] = Game.randomInt(4, 6);
			break;
		case 3:
			helper.posX = getPosX();
			helper.posY = getPosY();
			break;
		case 4:
			helper.posX = getPosX();
			helper.posY = getPosY() + 4;
			break;
		case 5:
			helper.posX = slotPositions[pointIndex][0];
			helper.posY = slotPositions[pointIndex][1];
			pointIndex++;
			if (pointIndex > slotPositions.length - 1) {
				pointIndex = 0;
			}
			break;
		case 1:
			slots[slot][3] = helper.posX = world.getPosX();
			slots[slot][4] = helper.posY = world.getPosY();
		}
		Game.player.setVisible(true);
	}
	
	public final void setFacing(int direction) {
		if (direction == 3) {
			getOwner().flipX = true;
		} else if (direction == 2) {
			getOwner().flipX = false;
		}
	}
	
	private void setAnimState(int mode, int param) {
		// param is not read. Because reset is false, repeating the current mode does not restart
		// its animation.
		mode4 = mode;
		byte index = indexTable[mode][0];
		getOwner().setAnimation(index, false);
	}
	
	public final void onStart() {
		setAnimState(6, 0);
	}
	
	private void startAttack() {
		playAnim(4, 4, 1, false);
	}
	
	private void playAnim(int arg, int mode, int count, boolean immediate) {
		byte anim = animTable[arg][0];
		if (arg == 1) {
			assignSlot(anim, mode, count, 109, immediate);
		} else if (arg == 2) {
			assignSlot(anim, mode, count, 102, immediate);
		} else if (arg == 3) {
			assignSlot(anim, mode, count, 114, immediate);
		} else if (arg == 4) {
			assignSlot(anim, mode, count, 114, immediate);
		} else if (arg == 5) {
			assignSlot(anim, mode, count, 113, immediate);
		}
	}
	
	private void pushPhase(int s) {
		// Only one phase is saved, so a second push before a pop overwrites the first saved value.
		savedPhase = phase;
		phase = s;
	}
	
	private void popPhase() {
		phase = savedPhase;
	}
	
	private void runEntering() {
		if (entering) {
			entering = false;
			setCanMove(false);
			setAnimState(4, 0);
			setEnabled(false);
			Game.player.setVisible(true);
			Game.player.attachActor(this);
			boolean flag = true;
			int length = shuffleOrder.length;
			int remaining = length;
			// move five randomly picked entries of the order to its end
			for (int n = 0; n < 5; n++) {
				byte pick = (byte) Game.randomInt(0, remaining - 1);
				if (flag && pick != 4) {
					pick = 4;
					flag = false;
				}
				byte picked = shuffleOrder[pick];
				System.arraycopy(shuffleOrder, pick + 1, shuffleOrder, pick, length - 1 - pick);
				shuffleOrder[length - 1] = picked;
				remaining--;
			}
			int baseX = world.getOwner().posX;
			int baseY = world.getOwner().posY;
			for (int n = 0; n < 5; n++) {
				// The five moved entries now sit at positions 4 to 8 and are placed 48 pixels per
				// offset step around the player. For example, offset {1, -1} with the player at
				// (100, 200) gives (148, 152).
				slotPositions[n][0] = (short) (baseX + offsets[shuffleOrder[n + 4]][0] * 48);
				slotPositions[n][1] = (short) (baseY + offsets[shuffleOrder[n + 4]][1] * 48);
			}
			int animIndex = Game.randomInt(1, 5);
			// Each call enables the helper it chooses, so later calls in this group move on to
			// other helpers.
			playAnim(animIndex, 6, 6, true);
			playAnim(animIndex, 6, 6, true);
			playAnim(animIndex, 6, 6, true);
			playAnim(animIndex, 6, 6, true);
			playAnim(animIndex, 6, 6, true);
		} else if (counter2 > 3) {
			setAnimState(1, 0);
		} else {
			if (canSee) {
				boolean attack = true;
				if (!isEnabled()) {
					if (!getActiveSprite().animEnded) {
						attack = false;
					} else {
						setEnabled(true);
						if (mode4 == 4) {
							attack = false;
						}
					}
				}
				if (attack) {
					// Java keeps the sign of %, so only even negative counts such as -2 idle here.
					// At -1 the boss attacks and counter2 becomes 0.
					if (counter2 < 0 && counter2 % 2 == 0) {
						setAnimState(0, 0);
					} else {
						setCanMove(false);
						setAnimState(3, 0);
						setEnabled(false);
						attackReady = true;
						counter2++;
					}
				}
			}
		}
		// A shot is released once per attack, on a frame that depends on the appearance, and
		// attackReady blocks repeats.
		if (attackReady && mode4 == 3 && ( (getOwner().appearanceId == 14 && getOwner().frameIndex == 8) ||  (getOwner().appearanceId == 15 && getOwner().frameIndex == 5))) {
			attackReady = false;
			Game.player.setVisible(true);
			Game.player.attachActor(this);
			Game.battleScene.addSprite(this,
					getSpriteX(),
					getSpriteBottom(),
					Game.angleBetween(getOwner(), world.getOwner()),
					5, shotType, getOwner().appearance);
			// Extra shots are fanned out symmetrically. With spreadCount 3, 90 / 3 = 30 gives
			// offsets of ±30 and ±60, for five shots in all; with spreadCount 2 it gives ±45, for
			// three shots.
			for (int n = 1; n < spreadCount; n++) {
				Game.battleScene.addSprite(this,
						getSpriteX(),
						getSpriteBottom(),
						Game.angleBetween(getOwner(), world.getOwner())
								+ 90 / spreadCount * n,
						5, shotType, getOwner().appearance);
				Game.battleScene.addSprite(this,
						getSpriteX(),
						getSpriteBottom(),
						Game.angleBetween(getOwner(), world.getOwner())
								- 90 / spreadCount * n,
						5, shotType, getOwner().appearance);
			}
			Game.player.setVisible(true);
			Game.player.attachActor(this);
		}
		if (mode4 == 4 && getOwner().frameIndex == 4 || mode4 == 3 && getOwner().frameIndex == 5) {
			Game.startShake(3);
			Game.startFlash(1);
		}
		// At the end of the warp-in animation (mode 4), the boss enters recovery with counter2 at
		// 3. At the end of the vanish animation (mode 1), it moves onto the player and enters
		// phase 4. Any other animation end returns it to mode 0.
		if (getOwner().animEnded) {
			getOwner().animEnded = false;
			if (mode4 == 4) {
				pushPhase(3);
				counter2 = 3;
				return;
			}
			if (mode4 == 1) {
				setPosition(world.getOwner().posX, world.getOwner().posY);
				setAnimState(2, 0);
				pushPhase(4);
				return;
			}
			setAnimState(0, 0);
		}
	}
	
	public final void updatePhase() {
		switch (phase) {
		case 1:
			// pushPhase saves phase 1, and phase 2 never repeats the health check, so the wider
			// spread is applied only once.
			if (health < (getMaxHealth() >> 1)) {
				pushPhase(2);
				spreadCount = 3;
			}
			runEntering();
			break;
		case 2:
			runEntering();
			break;
		case 3:
			// Starting from 3, the count drops on each end of the mode 5 animation. It reaches -1
			// after four ends, and the next update then pops back to the saved phase.
			if (counter2 < 0) {
				resetCooldown();
				popPhase();
			}
			setAnimState(5, 0);
			if (getOwner().animEnded) {
				counter2--;
				getOwner().animEnded = false;
			}
			break;
		case 4:
			// Entering with -1 starts an attack that launches one helper at frame 4 and another
			// when it ends. The following mode 1 end moves the boss to a random spawn point and
			// resumes entering in the saved phase.
			if (counter2 == -1) {
				setAnimState(3, 0);
				attackReady = true;
				counter2 = 0;
			}
			if (attackReady && mode4 == 3 && getOwner().frameIndex == 4) {
				attackReady = false;
				startAttack();
			}
			if (getOwner().animEnded) {
				getOwner().animEnded = false;
				if (mode4 == 3) {
					setAnimState(1, 0);
					startAttack();
				} else if (mode4 == 1) {
					int index = Game.randomInt(0, spawnPoints.length - 1);
					setPosition(spawnPoints[index][0], spawnPoints[index][1]);
					int offset;
					// Direction 3 flips the sprite when the boss stands left of the player.
					if ((offset = getPosX() - world.getPosX()) < 0) {
						setFacing(3);
					} else {
						setFacing(2);
					}
					setAnimState(2, 0);
					popPhase();
					entering = true;
				} else {
					setAnimState(0, 0);
					counter2 = -1;
				}
			}
			break;
		case 10:
			Sprite2 sp3;
			// Only a helper that holds a slot and is still enabled moves.
			if (activeSlot < 0 || (sp3 = getTurret(slots[activeSlot][0]).getOwner()).disabled) {
				break;
			}
			int slotIndex = activeSlot;
			switch (slots[slotIndex][2]) {
			default:
				break;
			case 1:
				if (sp3.animEnded) {
					sp3.posX = world.getPosX();
					sp3.posY = world.getPosY() + 1;
				}	
				break;
			case 2:
			{
				int step = slots[slotIndex][4];
				// The step is scaled by cosScaled and sinScaled and divided by 100. posY is
				// decreased for a positive sine.
				int dx = step * ArrayUtils.cosScaled(slots[slotIndex][3]) / 100;
				int dy = step * ArrayUtils.sinScaled(slots[slotIndex][3]) / 100;
				sp3.posX += dx;
				sp3.posY -= dy;
				break;
			}
			case 3:
			{
				int angle = Game.angleBetween(sp3, world.getOwner());
				int dx = 4 * ArrayUtils.cosScaled(angle) / 100;
				int dy = 4 * ArrayUtils.sinScaled(angle) / 100;
				sp3.posX += dx;
				sp3.posY -= dy;
				break;
			}
			case 5:
				// Mode 5 holds its point until fewer than 4 cycles remain. For example, starting
				// from 6 cycles, it switches after three animation ends to the stored mode and
				// animation.
				if (slots[activeSlot][1] < 4) {
					slots[slotIndex][2] = slots[slotIndex][5];
					sp3.setAnimation(slots[slotIndex][6], true);
				}
			}
			// Each animation end uses up one cycle. When none remain, the helper is disabled and
			// its slot is released for reuse.
			if (sp3.animEnded) {
				sp3.animEnded = false;
				slots[activeSlot][1]--;
				if (slots[activeSlot][1] < 1) {
					sp3.disabled = true;
					activeSlot = -1;
				}
			}
			break;
		}
	}
}
