/**
 * Tracks one cooldown per instance and holds static skill tables: names, base powers, element
 * and sequence ids, delays, descriptions and mp costs. It also provides formulas for per-level
 * values. updateCooldown is polled with the current time. While ready, it keeps sampling the
 * clock; after a caller clears ready, it reports elapsed time until cooldownMs is exceeded.
 */
public final class EffectMath
{
  public long cooldownMs;
  public long elapsedMs;
  public boolean ready = true;
  private long time;

  /**
   * The last timestamp seen while ready becomes the baseline, so ready should be cleared only
   * after at least one call. With cooldownMs 1000 and a baseline of 5000, ready returns at the
   * first call whose start is above 6000.
   */
  public final void updateCooldown(long start)
  {
    if (!this.ready) {
      this.elapsedMs = (start - this.time);
      if (this.elapsedMs > this.cooldownMs) {
        this.ready = true;
      }

    }
    else
      this.time = start;
  }
  //冷却

  public static final String[] skillNames = { "Hai crit", "Đâm bất ngờ", "Triple crit", "Viêm Awakening", "Quadruple crit", "Ice Awakening", "Cuộc tấn công của cắt", "Warriors Dance", "Iron tường của Mary Trợ giúp của Kitô hữu", "Royal Sword", "Energy Sword", "Năng lượng Extension", "God bless", "Wrath of the sword rain", "You-care ancestors", "Thiên Chúa hướng dẫn" };
  //名字

  private static short[] basePower = { 1000, 1000, 1500, 2000, 2000, 2500, 1500, 2500, 2500, 1, 7, 7, 15, 24, 24, 24 };
  //消耗
  public static final byte[] elementTypes = { -1, -1, 0, 2, 2, 4, 1, 6, 4, 8, 9, -1, 9, 11, 12 };
  //因素

  public static final int[] skillDelays = { 1000, 1000, 1000, 1000, 1000, 1000, 3000, 10000, 3000, 3000, 1000, 30000, 20000, 30000, 1000 };
  //延迟

  public static final String[] skillDescriptions = { "2 đập crit tỷ lệ`c10a904`%%`d", "Đẩy một cột lửa lớn các thiệt hại cho đối phương`c10a904`%%`dĐau", "Trifecta crit tỷ lệ`c10a904`%%`d", "Trong hit thứ ba tham gia vào sức mạnh của ngọn lửa, để cho đối phương`c10a904`%%`dTác hại có khả năng được duy trì", "4 đập crit tỷ lệ`c10a904`%%`d", "Trong hit thứ tư của nước đá để gia nhập lực lượng, kẻ thù`c10a904`%%`dXác suất chậm", "Bước vào bầu trời, đánh volley, các chóng mặt đối phương, gây ra`c10a904`%%`dĐau", "Combo nhanh chóng và mạnh mẽ, tàn phá thổi vào kẻ thù, kết quả thấp hơn cho mỗi`c10a904`%%`dĐau", "Pháo đài bất khả xâm phạm như bảo vệ bằng cách hấp thụ`c10a904`%`dĐiểm của thương tích" };
  //描述

  public static final byte[] sequenceIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 13 };
  //序列ID

  // the mp a cast of each skill takes
  public static final byte[] costs = { 5, 15, 5, 0, 5, 0, 25, 50, 30, 10, 0, 20, 30, 30, 0 };

  /**
   * j is a one-based level, so level 1 yields the base value. Most ids add 5 per level, id 9 adds
   * 250 and id 25 adds 4; unlisted ids return 0. For example, levelDamage(2, 3) is 155 + 10 = 165.
   */
  public static final int levelDamage(int i, int j)
  {
    j--;
    int k = 0;
    switch (i) {
    case 1:
      k = 5 * j;
      k += 10;
      break;
    case 2:
      k = 5 * j;
      k += 155;
      break;
    case 3:
      k = 5 * j;
      k += 10;
      break;
    case 4:
      k = 5 * j;
      k += 10;
      break;
    case 5:
      k = 5 * j;
      k += 10;
      break;
    case 6:
      k = 5 * j;
      k += 10;
      break;
    case 7:
      k = 5 * j;
      k += 200;
      break;
    case 8:
      k = 5 * j;
      k += 100;
      break;
    case 9:
      k = 250 * j;
      k += 500;
      break;
    case 10:
      k = 5 * j;
      k += 110;
      break;
    case 11:
      k = j;
      k++;
      break;
    case 12:
      k = 5 * j;
      k += 5;
      break;
    case 13:
      k = 5 * j;
      k += 60;
      break;
    case 14:
      k = 5 * j;
      k += 155;
      break;
    case 15:
      k = 5 * j;
      k += 10;
      break;
    case 25:
      k = j << 2;
      k += 16;
      break;
    }
    return k;
  }

  /**
   * Cost drops by 10 percent of the base per level, using truncating division. Base 2000 at level
   * 3 costs 1600, and base 7 at level 5 costs 4.
   */
  public static int scaledCost(int skillId, int level)
  {
    return basePower[skillId] * (11 - level) / 10;
  }

  public int critBonus, cost, maxLevel;
  // scaledCost falls to nothing past level 10, so every skill stops there.
  public static final byte[] maxLevels = { 10, 10, 10, 10, 10, 10, 10, 10, 10 };
  public int iconId;
}
