/*
 * Loads one level's placed entities from a bundled resource into static tables of Sprite2 records,
 * and animates and draws each record. readEntries decodes each entry's type, appearance,
 * animation, flag bits, position, bounds and optional parameter words, and lists the entries that
 * have the trigger bit in activeIndices. linkAppearances must then bind every entry to its Sprite
 * appearance before anything paints or animates. Per frame, updateAll steps animations through
 * advanceFrame and update decides visibility against a 240 by 320 view. reset clears the static
 * tables together with the Player and Game counters that loading fills.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 extends Widget {
	
	public static void loadLevel(int id) {
		try {
            // The stream is read strictly in sequence: seek to the level, then a flag byte, a long
            // seed and the entry table, so these reads cannot be reordered.
            DataInputStream dis = new DataInputStream("/sc.hy".getClass().getResourceAsStream("/sc.hy"));
            Game.seekLevel(dis, id);
            headerFlag = Game.readFlag(dis);
            seed = Game.readLong(dis);
            readEntries(dis);
            dis.close();
		} catch (Exception ex) {}
	}
	
	private static void readEntries(DataInputStream dis)  throws IOException {
		short count = Game.readWord(dis);
		entryCount = count;
		sprites = new Sprite2[count];
		altEntries = new Sprite2[count];
		Game.spriteStates = new short[count];
		// All three pool markers start at the entry count, so updateAll, which walks up to
		// Player.poolEnd, initially advances every loaded entry.
		Player.poolStart = Player.poolCursor = Player.poolEnd = count;
		// Scratch list sized for the worst case where every entry triggers; it is trimmed into
		// activeIndices after the loop.
		short[] tmp = new short[entryCount];
		activeCount = 0;
		for (int i2 = 0; i2 < entryCount; i2++) {
			Sprite2 props = new Sprite2();
			sprites[i2] = props;
			props.index = (short) i2;
			props.typeId
					= (short) Game.readByte(dis);
			props.appearanceId
					= (short) Game.readByte(dis);
			props.animId
					= Game.readWord(dis);
			// These indices are overwritten on each match, so the last matching entry in the table
			// wins.
			if (props.appearanceId == 31) {
				Player.effectIndex = props.index;
			}
			if (props.typeId == 27) {
				Player.altEffectIndex = props.index;
			}
			// One bit per boolean, from bit 0 (flipX) to bit 7 (triggers); for example, flags 0x0A
			// sets flipY and solid and clears the rest.
			short flags = Game.readWord(dis);
			props.flipX = (flags & 1) != 0;
			props.flipY = (flags & 2) != 0;
			props.passable = (flags & 4) != 0;
			props.solid = (flags & 8) != 0;
			props.done = (flags & 16) != 0;
			props.disabled = (flags & 32) != 0;
			props.persistent = (flags & 64) != 0;
			props.triggers = (flags & 128) != 0;
			props.group = 3;
			props.posX
					= Game.readShort(dis);
			props.posY
					= Game.readShort(dis);
			props.boundLeft
					= Game.readShort(dis);
			props.boundTop
					= Game.readShort(dis);
			props.boundRight
					= Game.readShort(dis);
			props.boundBottom
					= Game.readShort(dis);
			// len counts bytes, and each parameter takes two, so len 6 yields three parameter
			// words.
			int len = Game.readByte(dis);
			if (len > 0) {
				short data[] = new short[len >> 1];
				props.params = data;
				for (int d2 = 0; d2 < data.length; d2++) {
					props.params[d2] = Game.readShort(dis);
				}
			} else {
				dis.skip(len);
			}
			// Only the very first entry can carry the start override marker 1000, and its second
			// word becomes the override value.
			if (i2 == 0 && props.params != null && (props.params[0] == 1000)) {
				Game.startOverride = true;
				Game.startOverrideValue = props.params[1];
			}
			if (props.triggers) {
				// Marker 40 enables the entry when the player already holds trigger params[1],
				// then disables it when Game.spriteStates at params[2] is -1, with the second
				// check taking precedence.
				if (props.params != null && props.params[0] == 40) {
					if (props.params[1] > -1 && Game.player.indexOfTrigger(Player.toTriggerId(props.params[1])) > -1) {
						props.disabled = false;
					}
					if (props.params[2] > -1 && Game.spriteStates[props.params[2]] == -1) {
						props.disabled = true;
					}
				}
				if (props.params != null && props.params[0] == 17) {
					props.state = 2;
				} else if (props.params != null && props.params[0] == 6 && props.params[6] > -1 && Game.player.indexOfTrigger(Player.toTriggerId(props.params[6])) > -1) {
					props.disabled = !props.disabled;
				}
				tmp[activeCount] = (short) i2;
				activeCount++;
			}
		}
		activeIndices = new short[activeCount];
		System.arraycopy(tmp, 0, activeIndices, 0, activeCount);
	}
	
	public static void reset() {
		// Also zeroes the Player and Game fields that readEntries sets, so a later load starts
		// from a clean state.
		entryCount = 0;
		sprites = null;
		altEntries = null;
		activeCount = 0;
		activeIndices = null;
		extras = null;
		cursor = 0;
		Player.effectIndex = 0;
		Player.poolStart = 0;
		Player.poolCursor = 0;
		Player.poolEnd = 0;
		Player.altEffectIndex = 0;
		Game.spriteStates = null;
		Game.objectCursor = 0;
	}
	
	public static void linkAppearances() {
		// Requires Sprite.sprites to be filled and indexed by appearanceId; it must run after
		// loadLevel.
		for (int i = 0; i < entryCount; i++) {
			sprites[i].appearance = Sprite.sprites[sprites[i].appearanceId];
		}
	}

	public final void copyStateFrom(Sprite2 source) {
		// Copies appearance, flags, state, position and bounds, but not the type, index, animation
		// progress or parameters.
		appearance = source.appearance;
		appearanceId = source.appearanceId;
		flipX = source.flipX;
		flipY = source.flipY;
		passable = source.passable;
		solid = source.solid;
		done = source.done;
		disabled = source.disabled;
		persistent = source.persistent;
		triggers = source.triggers;
		state = source.state;
		posX = source.posX;
		posY = source.posY;
		boundLeft = source.boundLeft;
		boundTop = source.boundTop;
		boundRight = source.boundRight;
		boundBottom = source.boundBottom;
	}
	
	public final void update(int left, int top) {
		// A disabled entry that is not hidden is never on screen; otherwise its bounds box is
		// tested against a 240 by 320 window at (left, top). For example, posX 250 with bounds -20
		// and 20 and left 0 gives 230 <= 240 and 270 >= 0, so the entry counts as on screen.
		onScreen = ((disabled) && !hidden) ? false: posX + boundRight >= left && posX + boundLeft <= left + 240 && posY + boundBottom >= top && posY + boundTop <= top + 320;
	}
	
	public final void deactivate() {
		// A trigger entry that is not yet done is forced back on screen so it keeps being
		// processed.
		if (triggers && !done) {
			onScreen = true;
		}
	}
	
	public final int getPriority() {
		return posY;
	}
	
	public final boolean isVisible() {
		return onScreen;
	}
	
	public final boolean isFloating() {
		return done;
	}

	public final void paint(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int imageIndex, int extra) {
		appearance.paintSequence(true, drawStyle, graphics, x, y, flipX, flipY, imageIndex, false);
	}
	
	public final void paintFrame(boolean check, Graphics graphics, int x, int y, boolean flipX, boolean flipY, int imageIndex, int extra) {
		appearance.paintSequence(false, drawStyle, graphics, x, y, false, false, imageIndex, false);
	}
	
	/**
	 * Only entries below Player.poolEnd advance, and entries with status 5 or disabled are
	 * skipped.
	 */
	public static void updateAll() {
		Sprite2 p;
		if (!Game.isActive()) {
			return;
		}
		for (int i = 0; i < Player.poolEnd; i++) {
			p = sprites[i];
			// State 5 and disabled entries are skipped entirely, together with any creature linked
			// to them.
			if ((p != null) && p.state != 5 && !p.disabled) {
				p.advanceFrame();
				if (p.linkedIndex >= 0) {
					Creature creature = Game.creatures[p.linkedIndex];
					if (creature.followSprite != null) {
						creature.followSprite.advanceFrame();
					}
					// Game.isActive is checked again here because advanceFrame above runs
					// unconditionally. A linked creature is hidden once its animation reports an
					// end.
					if (creature.currentSprite != null && !creature.hidden) {
						if (Game.isActive()) {
							creature.updateAnimation();
						}
						if (creature.animEnded) {
							creature.hide();
						}
					}
				}
			}
		}
	}
	
	public final void paint(Graphics g, int x, int y) {
		// Draw order is: own image, the player if this entry owns it, the linked creature, the
		// game overlay at the top bound, and then the carried sprite 3 pixels to the right.
		if (!hidden) {
			paintOverlay(g, x, y);
		}
		if (Game.player != null && equals(Game.player.getOwner())) {
			Game.player.drawPlayer(g, x, y);
		}
		if (linkedIndex >= 0) {
			Creature creature = Game.creatures[linkedIndex];
			creature.paint(g, x, y);
		}
		Game.drawOverlay(g, this, posX - x, posY - y + boundTop);
		if (carriedIndex >= 0) {
			Sprite2 sp = Game.carriedSprite;
			sp.appearance.paintSequence(true, -1, g, posX - x + 3, posY - y + boundTop, sp.flipX, sp.flipY, sp.imageId, true);
			// The carried sprite advances only on frame steps. When its animation ends, the carry
			// is cleared and Game is notified once.
			if (Game.isActive() && Game.isFrameStep()) {
				sp.advanceFrame();
			}
			if (sp.animEnded) {
				carriedIndex = -1;
				Game.onCarryDone();
			}
		}
	}

	public final void paintOverlay(Graphics graphics, int x, int y) {
		appearance.paintSequence(true, drawStyle, graphics, posX - x, posY - y, flipX, flipY, imageId, true);
	}

	public final void setAnimation(int index, boolean reset) {
		// With reset false, requesting the running animation keeps the current frame. Any other
		// request restarts at frame 0 with that frame's image.
		if (!reset && animId == index) {
			return;
		}
		animId = (short) index;
		frameIndex = 0;
		imageId = (short) appearance.getSequenceByte(animId, 0);
		tickCount = 0;
		animEnded = false;
	}

	public final void advanceFrame() {
		if (Game.isPaused()) {
			return;
		}
		tickCount++;
		// tickCount counts calls, so with a span of 3 the first two calls return and the third
		// moves to the next frame.
		if (tickCount < appearance.getSequenceSpan(animId, frameIndex)) {
			return;
		}
		stepPending = false;
		frameIndex++;
		// animEnded stays true until a caller clears it. A non-looping animation holds on its last
		// frame.
		if (frameIndex >= appearance.getSequenceLength(animId)) {
			animEnded = true;
			if (loops) {
				frameIndex = 0;
			} else {
				frameIndex--;
			}
			// A lifetime of -2 disables the sprite the first time its animation ends.
			if (lifetime == -2L) {
				disabled = true;
				lifetime = -1L;
			}
		}
		imageId = (short) appearance.getSequenceByte(animId, frameIndex);
		tickCount = 0;
		// A positive lifetime is measured in Game.currentTime units from startTime; once it
		// passes, the sprite stops looping and is disabled.
		if (lifetime > 0L && lifetime < (Game.currentTime - startTime)) {
			loops = false;
			lifetime = -1L;
			disabled = true;
		}
	}
	
	public final int getImageAhead(int step) {
		// Looking past the end of the sequence returns the current image instead of wrapping.
		if (frameIndex + step < appearance.getSequenceLength(animId)) {
			return appearance.getSequenceByte(animId, frameIndex + step);
		}
		return imageId;
	}
	
	public static short entryCount;
	public static Sprite2[] sprites;
	public static Sprite2[] altEntries;
	public static short[] activeIndices;
	public static short activeCount;
	public static Sprite2[] extras;
	public static short cursor;
	public static long seed;
	public static int drawStyle = 1;
	public static byte headerFlag;
	public Combatant frameSet;
	public int[] values;
	public byte layer = 4;
	public byte animMode = 0;
	public byte group;
	public boolean onScreen;
	public boolean hidden = false;
	public boolean stepPending = false;
	public boolean animEnded;
	public boolean loops = true;
	public boolean flipX;
	public boolean flipY;
	public boolean solid;
	public boolean passable;
	public boolean done;
	public boolean disabled;
	public boolean persistent;
	public Sprite appearance;
	public byte[][] frameData;
	public int posX;
	public int posY;
	private short index;
	public short typeId;
	public short appearanceId;
	public short animId;
	public short frameIndex;
	public short imageId;
	public short boundLeft;
	public short boundTop;
	public short boundRight;
	public short boundBottom;
	/**
	 * -1 means no creature is linked; otherwise this indexes Game.creatures.
	 */
	public short linkedIndex = -1;
	public short carriedIndex = -1;
	public short[] params;
	public long startTime;
	/**
	 * -1 means no limit. Both expiry paths in advanceFrame set it back to -1, so each fires only
	 * once.
	 */
	public long lifetime = -1L;
	public int stepSize;
	private short tickCount;
	private boolean triggers;
}
