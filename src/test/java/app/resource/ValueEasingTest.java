/*
 * Checks ValueEasing.ease on single steps and on a full approach.
 */
package app.resource;

import org.junit.Test;

import static org.junit.Assert.*;

public class ValueEasingTest {
    @Test
    public void stepsTowardTheTargetNeverPastItAndArrives() {
        assertEquals(10f, ValueEasing.ease(0f, 100f, 1f, 240), 1e-4f);
        assertEquals(-10f, ValueEasing.ease(100f, 0f, 1f, 240), 1e-4f);
        assertEquals(1f, ValueEasing.ease(0f, 5f, 1f, 240), 0f);
        // The minimum step of 1 is clipped to the 0.5 that remains, so it lands on 0 without
        // overshoot.
        assertEquals(-0.5f, ValueEasing.ease(0.5f, 0f, 1f, 240), 0f);
        float value = 0f;
        int frames = 0;
        // From 0 toward 74 with minimum step 1, each frame stays at or below 74 and the run ends
        // within 74 frames.
        while (Math.abs(74f - value) > 1f) {
            value += ValueEasing.ease(value, 74f, 1f, 240);
            assertTrue(value <= 74f && ++frames <= 74);
        }
    }
}
