/**
 * One unit on the battle field: a monster or general of the 100-slot pool, a projectile of the
 * 20-slot pool, or the escort. Plain fields that GameCanvas reads and writes.
 */
public final class Unit {
    // state
    byte state;
    // type
    byte type;
    // frame
    byte frame;
    // timer
    byte timer;
    // x
    short posX;
    // y
    short posY;
    // angle
    short angle;
    // direction
    byte direction;
    // level
    byte level;
    // multi-use counter
    byte attackCount;
    // base angle
    short baseAngle;
    // damage / name slot
    byte damage;
    // destination x / skill step
    short destX;
    // destination y
    short destY;
    // goal x / attack
    short goalX;
    // goal y / defense
    short goalY;
    // home x
    short homeX;
    // home y
    short homeY;
    // event flag
    byte eventFlag;
    // character id
    byte id;
    // clone flag
    int cloneFlag;
    // last action frame
    short lastActionFrame;
    // keep distance
    byte keepDistance;
    // status type
    byte statusType;
    // status timer
    byte statusTimer;
    // status damage
    byte statusDamage;
    // stun step
    int stunStep;
    // damage-number timer
    int damageTimer;
    // last damage
    short damageTaken;
    // hp
    short hp;
    // maxHp
    short maxHp;
    // jump height
    int jumpHeight;
    // speed
    byte speed;
}
