/**
 * Runs one script command per call for a ScriptVM. The caller puts a command number in state and
 * then calls execute with the call position. execute reads that call's arguments through the VM
 * and acts on the static state of Game, Player, Sprite2 or Dialog. It then either stores a return
 * value or discards the arguments. Commands that must wait for the game (pans, walks, fades, map
 * changes) set Game.nextAction, clear Game.actionPending and suspend the VM at that position.
 * Several quest commands act on Player.pendingIndex, so it must be set before they run.
 */
public final class CommandExecutor {

	/**
	 * Starts at -1, which matches no case, so execute does nothing until a command number is
	 * stored here.
	 */
	public int state = -1;
	public boolean active;
	public int ownerSlot;
	/**
	 * Cases 2 and 34 declare a local named text that shadows this field, so those commands leave
	 * the field unchanged.
	 */
	public String text;
	/**
	 * Supplies each command's arguments and receives its return value, suspend, delay and discard
	 * requests.
	 */
	private ScriptVM channel;
	private Game game;

	/**
	 * The game instance is kept for the instance calls restartScene and setScrollMode; every other
	 * effect goes through static members.
	 */
	public CommandExecutor(Game game, ScriptVM channel) {
		this.game = game;
		this.channel = channel;
	}

	/**
	 * Executes the script command selected by state for the call at the given position.
	 */
	public final void execute(int at) {
		// There is no default branch, so an unknown state does nothing and discards nothing.
		// Commands that answer through setReturn leave their arguments in place, while the others
		// discard as many arguments as they read.
		switch (state) {
		case 0:
		{
			// A negative result from selectQuest is reported to the script as 0.
			int result = Game.player.selectQuest(Player.pendingIndex);
			channel.setReturn(at, 0, result >= 0 ? result : 0);
			break;
		}
		case 1:
			// The script gets 1 once Game.messageShown has been cleared, and 0 while a message is
			// still up.
			channel.setReturn(at, 0, Game.messageShown ? 0 : 1);
			break;
		case 2:
		{
			Game.messageCode = -102;
			int speaker = readInt(at, 0);
			String text = readString(at, 1);
			Game.messageShown = true;
			Game.messageWait = true;
			// A speaker of 1000 opens the dialog with no speaker name and -1 as the last
			// argument, without changing Player.dialogueIndex.
			if (speaker == 1000) {
				Dialog.showPrompt(null, text, -1);
			} else {
				// dialogueIndex must be set before getName and getPortraitId are called, because both
				// read the current player entry.
				Player.dialogueIndex = speaker;
				Dialog.showPrompt(Player.getName(), text, Player.getPortraitId());
			}
			channel.discardArgs(at, 2);
			break;
		}
		case 3:
			// Any nonzero argument turns waiting on; only 0 turns it off.
			Game.messageWait = readInt(at, 0) != 0;
			channel.discardArgs(at, 1);
			break;
		case 4:
			channel.setReturn(at, 0, Player.dialogueIndex);
			break;
		case 5:
		{
			int value = readInt(at, 0);
			Game.player.setQuestReward(Player.pendingIndex, value);
			channel.discardArgs(at, 1);
			break;
		}
		case 6:
		{
			String questText = readString(at, 0);
			String title = readString(at, 1);
			boolean flag = readInt(at, 2) != 0;
			Game.player.setQuestInfo(Player.pendingIndex, questText, title, flag);
			// The notice joins a fixed heading and the quest text with '|'. The VM is then
			// suspended, so the script stops here until it is resumed.
			Game.showNotice("Nhi\u1EC7m v\u1EE5" + '|' + questText + "", 3);
			channel.suspend(at);
			channel.discardArgs(at, 3);
			break;
		}
		case 7:
		{
			// Trimming first means a text made only of spaces also becomes null, so updateQuest
			// never receives a blank string.
			String questText = readString(at, 0).trim();
			String title = readString(at, 1);
			boolean flag = readInt(at, 2) != 0;
			if (questText.equals("")) {
				questText = null;
			}
			Game.player.updateQuest(Player.pendingIndex, questText, title, flag);
			channel.discardArgs(at, 3);
			break;
		}
		case 8:
			Game.player.completeQuest();
			Game.refreshPlayer();
			channel.discardArgs(at, 0);
			break;
		case 9:
			Game.player.setQuestItem(readInt(at, 0));
			Game.refreshPlayer();
			channel.discardArgs(at, 1);
			break;
		case 10:
		{
			int animation = readInt(at, 0);
			int index = readInt(at, 1);
			// An index of 1000 puts the animation on the player's owner. One below 1000 indexes
			// Sprite2.sprites and makes that sprite the player's target. One above 1000 reuses the
			// existing target, which must already be set.
			if (index == 1000) {
				// The cast to short keeps only the low 16 bits, so animation ids outside the short
				// range wrap around.
				Game.player.getOwner().carriedIndex = (short) animation;
				Game.carriedSprite.setAnimation(animation, true);
			} else {
				Sprite2 sprite;
				if (index < 1000) {
					sprite = Sprite2.sprites[index];
					sprite.carriedIndex = (short) animation;
					Game.carriedSprite.setAnimation(animation, true);
					Game.player.target = sprite;
				} else {
					Game.player.target.carriedIndex = (short) animation;
					Game.carriedSprite.setAnimation(animation, true);
				}
			}
			// nextAction 0, together with actionPending cleared and the suspend below, holds the
			// script until the game finishes the animation step.
			Game.actionPending = false;
			Game.nextAction = 0;
			channel.suspend(at);
			channel.discardArgs(at, 2);
			break;
		}
		case 11:
		{
			int index = readInt(at, 0);
			int action = readInt(at, 1);
			// The index is not range-checked; a value outside Sprite2.sprites throws
			// ArrayIndexOutOfBoundsException.
			Game.setSpriteAnim(Sprite2.sprites[index], action);
			channel.discardArgs(at, 2);
			break;
		}
		case 12:
			// The delay is requested on the VM before the game state changes to 9 and the scene
			// restarts.
			channel.delay(at, 100);
			Game.setGameState(9);
			game.restartScene();
			channel.discardArgs(at, 0);
			break;
		case 13:
			// Only an argument of exactly 1 pushes the trigger for the pending quest. The camera
			// and state steps below run for every value.
			if (readInt(at, 0) == 1) {
				Game.player.pushTrigger(Player.toTriggerId(Player.pendingIndex));
				Game.refreshPlayer();
			}
			// The camera is fixed, its target is taken from the player's power field and it is
			// updated at once, before the game state becomes 4.
			Game.cameraFixed = true;
			Game.setCameraTarget(Game.player.power);
			Game.updateCamera();
			Game.setGameState(4);
			channel.discardArgs(at, 1);
			break;
		case 14:
			Game.player.questTitle = readString(at, 0);
			channel.discardArgs(at, 1);
			break;
		case 15:
			processArray(at);
			break;
		case 16:
		{
			int questIndex = Game.player.indexOfQuest(Player.pendingIndex);
			boolean done = Game.player.isQuestDone(questIndex);
			channel.setReturn(at, 0, done ? 1 : 0);
			break;
		}
		case 17:
			processRewards(at);
			break;
		case 18:
		{
			int slot = readInt(at, 0);
			int value = readInt(at, 1);
			// Slots 0 and 1 both set Game.selectedMap; any other slot leaves it unchanged, but the
			// menu is still closed.
			if (slot == 0) {
				Game.selectedMap = value;
			} else if (slot == 1) {
				Game.selectedMap = value;
			}
			Game.menuOpen = false;
			channel.discardArgs(at, 2);
			break;
		}
		case 19:
		{
			int index = readInt(at, 0);
			int flag = readInt(at, 1);
			// A flag of 0 disables the sprite and any other value enables it.
			Sprite2.sprites[index].disabled = flag == 0;
			channel.discardArgs(at, 2);
			break;
		}
		case 20:
		{
			int index = readInt(at, 0);
			int focusCamera = readInt(at, 1);
			int destX = readInt(at, 2);
			int destY = readInt(at, 3);
			int cameraTarget = readInt(at, 4);
			int wait = readInt(at, 5);
			int defaultDirection = readInt(at, 6);
			int target = readInt(at, 7);
			Sprite2 sprite = Sprite2.sprites[index];
			// The start position is captured before the walk is set up, so the direction below is
			// measured from where the sprite stands now.
			int sx = sprite.posX;
			int sy = sprite.posY;
			if (focusCamera == 1) {
				Game.setCameraTarget(cameraTarget);
				// Only sprite 0 passes true as the second argument to panToSprite.
				if (index == 0) {
					Game.panToSprite(sprite, true, true);
				} else {
					Game.panToSprite(sprite, false, true);
				}
			}
			// A fresh four-slot array holds destX, destY, cameraTarget and wait, in
			// that order.
			sprite.values = null;
			sprite.values = new int[4];
			// A zero destination means: walk to the target sprite's position
			if (destX == 0 && destY == 0) {
				destX = Sprite2.sprites[target].posX;
				destY = Sprite2.sprites[target].posY;
			}
			sprite.values[0] = destX;
			sprite.values[1] = destY;
			// directionTo returns a negative value when no direction can be found, for example
			// when the sprite is already at the destination; the script's defaultDirection is then used
			// instead.
			int direction = Game.directionTo(destX - sx, destY - sy);
			if (direction < 0) {
				direction = defaultDirection;
			}
			sprite.values[2] = cameraTarget;
			sprite.values[3] = wait;
			Game.turnSprite(sprite, direction);
			// The walker is registered, then the sprite is set to loop and enabled, so even a
			// disabled sprite becomes visible and walks. nextAction 2 marks the walk as the step
			// the game must finish.
			Game.addWalker(sprite);
			sprite.loops = true;
			sprite.disabled = false;
			Game.nextAction = 2;
			// Only when wait is 1 does the script wait for the walk to finish; otherwise it keeps
			// running while the sprite moves.
			if (wait == 1) {
				Game.actionPending = false;
				channel.suspend(at);
			}
			channel.discardArgs(at, 8);
			break;
		}
		case 21:
			// The argument is in units of 100, so an argument of 5 requests a delay of 500.
			channel.delay(at, readInt(at, 0) * 100);
			channel.discardArgs(at, 1);
			break;
		case 22:
		{
			int idx = readInt(at, 0);
			int action = readInt(at, 1);
			int targetX = readInt(at, 2);
			int targetY = readInt(at, 3);
			int wait = readInt(at, 4);
			Sprite2 sprite = Sprite2.sprites[idx];
			Game.lastSpriteIndex = idx;
			// Action 4 moves the sprite onto the sprite whose index is in targetY and ignores
			// targetX. Action 3 hides it, and action 2 places it at (targetX, targetY). Any other
			// action plays animation targetX.
			if (action == 4) {
				if (sprite.frameSet != null) {
					// When a frameSet exists it is positioned instead of the sprite's own posX and
					// posY.
					sprite.frameSet.setPosition(Sprite2.sprites[targetY].posX, Sprite2.sprites[targetY].posY);
				} else {
					sprite.posX = Sprite2.sprites[targetY].posX;
					sprite.posY = Sprite2.sprites[targetY].posY;
				}
				sprite.animEnded = true;
			} else if (action == 3) {
				sprite.disabled = true;
				sprite.animEnded = true;
			} else if (action == 2) {
				if (sprite.frameSet != null) {
					sprite.frameSet.setPosition(targetX, targetY);
				} else {
					sprite.posX = targetX;
					sprite.posY = targetY;
				}
				sprite.animEnded = true;
			} else {
				sprite.setAnimation(targetX, true);
			}
			// Looping is switched off for every action, and nextAction 4 marks this step for the
			// game.
			sprite.loops = false;
			Game.setGameState(9);
			Game.nextAction = 4;
			if (wait == 1) {
				Game.actionPending = false;
				channel.suspend(at);
			}
			channel.discardArgs(at, 5);
			break;
		}
		case 23:
		{
			int flag = readInt(at, 0);
			// Flag 1 starts the fade and suspends until the game resumes the script. Any other
			// flag switches fading off and only delays the script by 2000.
			if (flag == 1) {
				Game.fading = true;
				Game.actionPending = false;
				Game.setFade(true);
				Game.startFade();
				channel.suspend(at);
			} else {
				Game.fading = false;
				Game.setFade(false);
				channel.delay(at, 2000);
			}
			channel.discardArgs(at, 1);
			break;
		}
		case 24:
		{
			int flag = readInt(at, 0);
			// Wait mode 4 is set for every flag; only flag 1 also waits, with nextAction 6.
			Game.setWaitMode(4);
			if (flag == 1) {
				Game.nextAction = 6;
				Game.actionPending = false;
				channel.suspend(at);
			}
			channel.discardArgs(at, 1);
			break;
		}
		case 25:
		{
			int value = readInt(at, 0);
			int flag = readInt(at, 1);
			Game.setSpeed(value);
			// The speed is applied in every case; only flag 1 waits, with nextAction 5.
			if (flag == 1) {
				Game.nextAction = 5;
				Game.actionPending = false;
				channel.suspend(at);
			}
			channel.discardArgs(at, 2);
			break;
		}
		case 26:
		{
			int map = readInt(at, 0);
			int x = readInt(at, 1);
			int y = readInt(at, 2);
			int fade = readInt(at, 3);
			int direction = readInt(at, 4);
			int mode = readInt(at, 5);
			int extra = readInt(at, 6);
			// An extra value of 1000 is passed to changeMap as -1.
			if (extra == 1000) {
				extra = -1;
			}
			Game.player.setDirection(direction);
			// Only mode 1 sets keepSprites, but any nonzero mode passes true to changeMap. Mode 2,
			// for example, passes true without keeping sprites.
			if (mode == 1) {
				Game.keepSprites = true;
			}
			Game.changeMap(map, x, y, extra, fade != 0, mode != 0);
			// The script is always suspended after a map change, whatever the fade or mode.
			channel.suspend(at);
			channel.discardArgs(at, 7);
			break;
		}
		case 27:
		{
			Game.scrollTarget = readInt(at, 0);
			// The scroll target is stored before setScrollMode(0) runs, and scrolling is then
			// disabled.
			game.setScrollMode(0);
			Game.scrollEnabled = false;
			channel.discardArgs(at, 1);
			break;
		}
		case 28:
		{
			int value = readInt(at, 0);
			Game.player.pushTrigger(Player.toTriggerId(value));
			Game.refreshPlayer();
			channel.discardArgs(at, 1);
			break;
		}
		case 29:
		{
			// Both arguments are read but not used; the command only clears Game.pendingEvent.
			readInt(at, 0);
			readString(at, 1);
			Game.pendingEvent = -1;
			channel.discardArgs(at, 2);
			break;
		}
		case 30:
		{
			int type = readInt(at, 0);
			int amount = readInt(at, 1);
			Game.player.progressQuest(type, amount);
			channel.discardArgs(at, 2);
			break;
		}
		case 31:
		{
			int index = readInt(at, 0);
			int x = readInt(at, 1);
			int y = readInt(at, 2);
			int speed = readInt(at, 3);
			// A first argument of 1000 pans to the literal coordinates x and y; any other value
			// pans to the sprite at that index. Both paths subtract 120 and 160 from the target
			// coordinates.
			if (index == 1000) {
				Game.cameraFixed = false;
				// For example, x 300 and y 400 pan to (180, 240).
				Game.panTo(x - 120, y - 160, speed, false);
			} else {
				Game.cameraFixed = false;
				Sprite2 sprite = Sprite2.sprites[index];
				Game.panTo(sprite.posX - 120, sprite.posY - 160, speed, false);
			}
			Game.nextAction = 1;
			Game.actionPending = false;
			channel.suspend(at);
			channel.discardArgs(at, 4);
			break;
		}
		case 32:
		{
			// Command 32 reads and discards nothing.
			break;
		}
		case 33:
		{
			// The four arguments are read and dropped with no other effect.
			readInt(at, 0);
			readInt(at, 1);
			readInt(at, 2);
			readInt(at, 3);
			channel.discardArgs(at, 4);
			break;
		}
		case 34:
		{
			Game.messageCode = -102;
			String text = readString(at, 0);
			Game.messageShown = true;
			Game.messageWait = true;
			// Unlike command 2, no speaker is set; the text is shown as a notice with 50 as the
			// second argument.
			Dialog.showNotice(text, 50);
			channel.discardArgs(at, 1);
			break;
		}
		case 35:
		{
			readInt(at, 0);
			Game.cameraFixed = false;
			// This always pans to sprite 0, whatever the argument says.
			Sprite2 sprite = Sprite2.sprites[0];
			Game.panToSprite(sprite, true, false);
			Game.nextAction = 1;
			Game.actionPending = false;
			channel.suspend(at);
			channel.discardArgs(at, 1);
			break;
		}
		case 36:
		{
			channel.setReturn(at, 0, Game.player.level);
			break;
		}
		case 37:
		{
			int itemValue = readInt(at, 0);
			int itemId = Player.toTriggerId(itemValue);
			int index = Game.player.indexOfTrigger(itemId);
			// The answer goes to return slot 1, not slot 0, and is 1 when indexOfTrigger gives any
			// index above -1.
			channel.setReturn(at, 1, index > -1 ? 1 : 0);
			break;
		}
		case 38:
		{
			int slot = readInt(at, 0);
			Game.pendingSlot = slot;
			channel.discardArgs(at, 1);
			break;
		}
		case 39:
		{
			Game.clearView();
			channel.discardArgs(at, 0);
			break;
		}
		case 40:
		{
			Game.player.clearSlot(0);
			Game.player.recalcStats();
			channel.discardArgs(at, 0);
			break;
		}
		case 41:
		{
			int item = readInt(at, 0);
			int level = readInt(at, 1);
			// The item packs category times 1000 plus id, so 2015 gives category 2 and id 15.
			int category = item / 1000;
			int id = item % 1000;
			Game.player.addItemWithBonus(category, id, 1, level, -1);
			// The slot 0 item is fetched before setItemSlot changes the slot at slotIndex - 3, and
			// is then equipped at that same position.
			Equipment eq = Game.player.getSlotItem(0);
			Game.player.setItemSlot(Game.player.slotIndex - 3, 0);
			Game.player.setEquipItem(eq, Game.player.slotIndex - 3);
			Game.showMessage("Th\u00E0nh c\u00F4ng thi\u1EBFt b\u1ECB", 1);
			Game.player.recalcStats();
			channel.discardArgs(at, 2);
			break;
		}
		case 42:
		{
			int x = readInt(at, 0);
			int y = readInt(at, 1);
			Navigator.moveTo(x, y);
			channel.discardArgs(at, 2);
			break;
		}
		case 43:
			// Returns 1 when Game.selectedIndex is 0 or above, and 0 when it is -1 or lower.
			channel.setReturn(at, 0, Game.selectedIndex > -1 ? 1 : 0);
			break;
		}
	}

	/**
	 * Thin wrappers so that the switch reads arguments of the current call by position.
	 */
	private int readInt(int at, int index) {
		return channel.getIntArg(at, index);
	}

	private String readString(int at, int index) {
		return channel.getStringArg(at, index);
	}

	/**
	 * Reads a list of value triples and passes them on as quest requirements.
	 */
	private void processArray(int at) {
		// Layout: mode, count, then count triples. With count 2, the triples sit at positions 2 to
		// 7 and 8 arguments are discarded.
		int mode = channel.getIntArg(at, 0);
		int count = channel.getIntArg(at, 1);
		// A negative count makes the array creation throw NegativeArraySizeException.
		int[] ids = new int[count];
		int[] quantities = new int[count];
		int[] valuesA = new int[count];
		int[] valuesB = new int[count];
		for (int i = 0; i < count; i++) {
			ids[i] = channel.getIntArg(at, 2 + i * 3);
			// The second value of each triple goes to valuesB and the third to valuesA; both calls
			// pass ids, valuesB, valuesA in that order.
			valuesB[i] = channel.getIntArg(at, 3 + i * 3);
			valuesA[i] = channel.getIntArg(at, 4 + i * 3);
			// Quantities are never read from the arguments and are always zero.
			quantities[i] = 0;
		}
		if (mode == 0) {
			Game.player.setQuestRequirements(ids, valuesB, valuesA, quantities);
		} else {
			Game.player.setQuestRewardsFor(Player.pendingIndex, ids, valuesB, valuesA, quantities);
		}
		channel.discardArgs(at, 2 + count * 3);
	}

	/**
	 * Reads a list of rewards; in mode 0 they are stored on the quest,
	 * otherwise they are granted and summed up in a notice.
	 */
	private void processRewards(int at) {
		int mode = channel.getIntArg(at, 0);
		int count = channel.getIntArg(at, 1);
		// Each entry uses two arguments, and type 2 takes a third for the quantity. A money entry
		// followed by an item entry ends with offset 2 + 2 + 3 = 7, which is the count discarded.
		int offset = 2;
		String text = "";
		for (int i = 0; i < count; i++) {
			int type = channel.getIntArg(at, offset++);
			int value = channel.getIntArg(at, offset++);
			switch (type) {
			case 0: {
				int money = value;
				if (mode == 0) {
					// In mode 0, type 0 is stored with setQuestGold and type 1 with setQuestExp.
					// In the granting modes, type 0 adds money and type 1 adds experience.
					Game.player.setQuestGold(money);
				} else {
					Game.player.addMoney(money);
					text = text + "Ti\u1EC1n  +" + money + "|";
				}
				break;
			}
			case 1:
				int exp = value;
				if (mode == 0) {
					Game.player.setQuestExp(exp);
				} else if (mode == 1) {
					int gained = Game.player.addExp(exp);
					text = text + "Kinh nghi\u00EA\u0323m  +" + gained + "|";
				}
				break;
			case 2:
				// As in opcode 41, the value packs category times 1000 plus id, so 3007 gives
				// category 3 and id 7.
				int category = value / 1000;
				int id = value % 1000;
				int qty = channel.getIntArg(at, offset++);
				if (mode == 0) {
					Game.player.addQuestItem(category, id, qty);
				} else {
					String itemLabel = Equipment.getName(category, id);
					// An item is listed and queued only when findFreeSlot returns above 0;
					// otherwise it is dropped without a notice line.
					if (Game.player.findFreeSlot() > 0) {
						if (qty == 1) {
							text = text + itemLabel + "|";
						} else {
							text = text + itemLabel + " x" + qty + "|";
						}
						// Each queued reward is a triple of category, id and quantity.
						Player.pendingRewards.addElement(new int[] { category, id, qty });
					}
				}
				break;
			case 3:
				int skill = value;
				// The index found is not kept. Type 3 adds a notice line in every mode, including
				// mode 0.
				Player.findSkillIndex(skill);
				text = text + Equipment.getName(skill) + "V\u0169 kh\u00ED ph\u1ED5" + " x 1" + "|";
			}
		}
		// The notice appears only when some entry added text, which in mode 0 happens only for
		// type 3.
		if (!text.equals("")) {
			Game.showNotice("Nh\u1EADn" + '|' + text, 2);
		}
		// The VM is suspended after every reward list, even in mode 0, where nothing is granted.
		channel.suspend(at);
		channel.discardArgs(at, offset);
	}

	/**
	 * Holds 44 names, "h01" through "h44".
	 */
	public static final String[] keyNames = { "h01", "h02", "h03", "h04", "h05", "h06", "h07", "h08", "h09", "h10",
			"h11", "h12", "h13", "h14", "h15", "h16", "h17", "h18", "h19", "h20", "h21", "h22", "h23", "h24", "h25",
			"h26", "h27", "h28", "h29", "h30", "h31", "h32", "h33", "h34", "h35", "h36", "h37", "h38", "h39", "h40",
			"h41", "h42", "h43", "h44" };
}
