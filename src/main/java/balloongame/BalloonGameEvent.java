/*
 * Names the sounds and the pop event the balloon game raises.
 */
package balloongame;

import sage.GameEvent;

public enum BalloonGameEvent implements GameEvent {
    GoodSound,
    BadSound,
    WinSound,
    BalloonPopped
}
