/*
 * Receives the cast player's current position and total duration.
 */
package com.solvolia.casting;

public interface PositionChangeListener {
    void onPositionChange(long currentPosition, long totalDuration);
}
