/**
 * Plain data record holding a name, a description, an enabled flag, a slot index defaulting to -1,
 * per-level damage, cost, duration and range arrays, level bounds and an effect table.
 */
public final class Quest
{
  public int slotIndex = -1;
  public String name;
  public String description;
  public boolean enabled = false;
  public int baseCost;
  public int count;
  public int[] levelDamages;
  public int[] levelCosts;
  public int[] levelDurations;
  public int[] levelRanges;
  public int unlockLevel;
  public int maxLevel;
  public int tierIndex;
  public int baseLevel;
  public int[][] effectTable;
  // the quest the hero carries: its id, stage and texts, its objectives and its rewards
  public int id, stage, rewardEvent, rewardCount, gold, exp;
  public boolean done;
  public String summary, title;
  public int[] targetIds, targetTypes, required, progress;
  public int[][] rewards;
}
