/**
 * The hero the player controls in battle, and the hero block of the save (record 2) it is loaded
 * from. Plain fields that GameCanvas reads and writes.
 */
public final class Player {
    // hero index
    int role;
    // action state
    byte state;
    // state timer
    int stateTimer;
    // animation frame
    int frame;
    // chain step
    int step;
    // input count
    int comboHits;
    // direction
    int direction;
    // move angle
    int moveAngle;
    // x
    int x;
    // y
    int y;
    // level
    byte level;
    // exp
    int exp;
    // nextExp
    int nextExp;
    // hp
    int hp;
    // maxHp
    int maxHp;
    // special gauge
    int mp;
    // gauge max
    int maxMp;
    // Physical
    short vitality;
    // Strength ("slay")
    short spirit;
    // Attack
    int attack;
    // Defense
    int baseDefense;
    // Physical bonus
    int bonusPhysical;
    // Strength bonus
    int bonusStrength;
    // Attack bonus
    int bonusAttack;
    // Defense bonus
    int bonusDefense;
    // item-19 Physical loss
    short physicalPenalty;
    // item-19 Attack gain
    short attackBoost;
    // item 0 flag
    int item0Active;
    // item 1 flag
    int item1Active;
    // item 2 flag
    int item2Active;
    // item 19 flag
    int item19Active;
    // item 20 flag
    int item20Active;
    // item 21 flag
    int item21Active;
    // item 22 flag
    int item22Active;
    // status-chance bonus
    byte statusChanceBonus;
    // boostCount
    int boostCount;
    // boostLevel
    int boostLevel;
    // equipped weapon
    byte weaponIndex;
    // weapon sprite
    byte weaponSprite;
    // weapon level
    byte weaponLevel;
    // weapon attack
    byte weaponPower;
    // weapon element
    byte weaponStatus;
    // weapon class
    byte weaponClass;
    // skill levels
    byte[] upgradeLevels = new byte[4];
    // equipped props
    byte[] equippedItems = new byte[5];
    // backpack
    byte[] backpackItems = new byte[30];
    // backpack count
    byte itemCount;
    // stat points
    int statPoints;
    // story chapter
    byte chapter;
    // unlimited section
    byte section;
    // unlocked difficulty
    byte unlockedDifficulty;
    // block +25
    byte weaponId;
    // block +21
    int totalKills;
    // block +64
    int highScore;
    // saved faction
    byte stage;
    // faction
    byte faction;
    // buff timer
    int buffTimer;
    // buff type
    byte buffType;
    // status timer
    byte statusTimer;
    // status type
    byte statusType;
    // status damage
    byte statusDamage;
    // dash status
    int dashStatus;
    // block spark
    int burstFrame;
    // jump height
    int jumpHeight;
    // popup timer
    int popupTimer;
    // popup y
    int popupY;
    // popup value
    int popupAmount;
    // popup type
    byte popupType;
    // rating
    int rating;
    // result rank
    int rank;
    // rank icon
    int rankIcon;
    // mode-2 combat score
    int battleScore;
    // sectionKills
    int sectionKills;
    // sectionScore
    int sectionScore;
    // sectionHits
    int sectionHits;
    // sectionDamage
    int sectionDamage;
    // comboFlag
    int comboFlag;
    // snapshot byte 41
    byte facing;
    // snapshot short 42
    short distance;
}
