/**
 * The view behind the scrolling menu (Dialog mode 5): the merchant's shop and the skills list.
 * Action 0 is the choice between buying and selling, action 1 the goods of one row of
 * Equipment.layouts at the buying price, action 2 the bag at the selling price, action 3 the
 * hero's nine skills, where a skill point buys a level.
 */
public final class ForgeScreen {

    private final short[] goods;
    private int bagCount;

    public ForgeScreen(int row) {
        goods = Equipment.layouts[Math.min(row, Equipment.layouts.length - 1)];
    }

    public final void open() {
        Game.messageShown = true;
        Dialog.showScrollMenu(null, new String[]{"Mua", "B\u00e1n"}, 200, 0, false);
    }

    public final void openSkills() {
        Game.messageShown = true;
        showSkills();
    }

    private void showSkills() {
        String[] names = new String[9];
        for (int i = 0; i < 9; i++) {
            names[i] = EffectMath.skillNames[i] + " " + Game.player.stats[i] + "/" + Game.player.skills[i].maxLevel;
        }
        Dialog.showScrollMenu(null, names, 200, 3, false);
    }

    public final void onDialogResult(int action, int index) {
        if (action == 3) {
            Player p = Game.player;
            if (p.skillPoints < 1) {
                Game.showMessage("\u0110i\u1ec3m k\u1ef9 n\u0103ng kh\u00f4ng \u0111\u1ee7", 1);
            } else if (p.stats[index] < p.skills[index].maxLevel) {
                p.skillPoints--;
                if (++p.stats[index] == 1) {
                    Game.placeSkill(index);
                }
            }
            showSkills();
            Dialog.select(index);
            return;
        }
        if (action == 1) {
            int price = Player.getScaledValue(goods[index]);
            if (Game.player.gold < price) {
                Game.showMessage("Ti\u1ec1n kh\u00f4ng \u0111\u1ee7", 1);
            } else if (Game.player.addItemStack(goods[index] / 1000, goods[index] % 1000, 1)) {
                Game.player.spendMoney(price);
                Game.showMessage(Equipment.getName(goods[index]), 1);
            } else {
                Game.showMessage("M\u1eb9o: g\u00f3i \u0111\u1ea7y \u0111\u1ee7\uff01", 1);
            }
        } else if (action == 2 && index < bagCount) {
            // one of the chosen stack is sold
            Equipment item = Game.player.getEquipItem(index);
            Game.player.gold += Player.getItemCost(item);
            item.setCount(item.getCount() - 1);
            if (item.getCount() < 1) {
                Game.player.unequip(index);
            }
            Game.showMessage(item.getName(), 1);
        }
        // after a purchase or a sale the list stays on its row
        if (action == 2 || action == 0 && index == 1) {
            showBag();
            if (action == 2) {
                Dialog.select(Math.min(index, Math.max(bagCount, 1) - 1));
            }
        } else {
            String[] names = new String[goods.length];
            for (int i = 0; i < goods.length; i++) {
                names[i] = Equipment.getName(goods[i]) + " " + Player.getScaledValue(goods[i]);
            }
            Dialog.showScrollMenu(null, names, 200, 1, false);
            if (action == 1) {
                Dialog.select(index);
            }
        }
    }

    private void showBag() {
        Game.player.findFreeSlot();
        bagCount = 0;
        while (bagCount < Player.baseSlots && Game.player.getEquipItem(bagCount) != null) {
            bagCount++;
        }
        // the bag is compacted, so its items fill the first bagCount slots
        String[] names = new String[Math.max(bagCount, 1)];
        names[0] = "-";
        for (int i = 0; i < bagCount; i++) {
            Equipment item = Game.player.getEquipItem(i);
            names[i] = item.getName() + " x" + item.getCount() + " " + Player.getItemCost(item);
        }
        Dialog.showScrollMenu(null, names, 200, 2, false);
    }

    public final void cancel() {
        Dialog.clearDialog();
        Game.messageShown = false;
        Game.getInstance().currentView = null;
    }
}
