package app.resource;

/** Easing for the gauges that move toward a target over several frames. */
public abstract class ValueEasing {

    /**
     * Returns the step to add this frame: distance * 24 / divisor (a tenth of the distance at
     * 240), at least minStep, toward the target and never past it. With minStep 1 the value gets
     * within 1 of the target in at most as many frames as the distance.
     */
    public static float ease(float current, float target, float minStep, int divisor) {
        float distance = target - current;
        float step = Math.max(Math.abs(distance) * 24f / divisor, minStep);
        return Math.copySign(Math.min(step, Math.abs(distance)), distance);
    }
}
