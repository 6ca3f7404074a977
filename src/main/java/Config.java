/**
 * Constants of the game scene's motion scripts (26.6 fixed point, per frame).
 */
public interface Config {
    // vertical speed lost per frame; a sprite at rest holds -GRAVITY
    int GRAVITY = 128;
    // the scripts' own gravity operand, taken as fractions and multiples of the normal gravity
    int SCRIPT_GRAVITY = GRAVITY;
}
