/**
 * A map object, building or item pickup on the battle field. Plain fields that GameCanvas reads
 * and writes.
 */
public final class Effect {
    // state
    byte state;
    // kind
    byte kind;
    // x
    short x;
    // y
    short y;
    // timer
    int timer;
    // value
    byte value;
}
