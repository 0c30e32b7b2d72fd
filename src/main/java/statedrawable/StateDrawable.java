/*
 * Base for drawables that choose one child drawable from the current view state. Its nested
 * constant state holds one state spec per child in an array indexed like the children, grown with
 * them and shared with copies. Subclasses build specs with extractStateSets, store them with
 * addStateSet, look them up with indexOfStateSet and pick the child in onStateChange, while mutate
 * prepares the state once per instance.
 */
package statedrawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateDrawable extends ContainerDrawable {
    /**
     * Same object as the container state under its narrower type; stays null until a
     * StateDrawableState is set.
     */
    private StateDrawableState state;
    private boolean mutated;

    StateDrawable(final StateDrawableState state) {
        super();
        // With a null argument setConstantState is not called, so state stays null.
        if (state != null) setConstantState(state);
    }

    @Override
    public void applyTheme(final Resources.Theme t) {
        super.applyTheme(t);
        // Re-runs state selection after theming so the chosen child matches theme-resolved values.
        onStateChange(getState());
    }

    @Override
    void setConstantState(final ContainerState state) {
        super.setConstantState(state);
        // Other ContainerState types still reach the superclass but leave this.state unchanged.
        if(state instanceof StateDrawableState) {
            this.state = (StateDrawableState) state;
        }
    }

    abstract static class StateDrawableState extends ContainerState {

        // one state spec per child drawable
        int[][] stateSets;

        StateDrawableState(final StateDrawableState orig, final StateDrawable owner,
                                  final Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // A copy shares the original's array object until growArray replaces it.
                this.stateSets = orig.stateSets;
            } else {
                this.stateSets = new int[getCapacity()][];
            }
        }

        /**
         * Linear scan that returns the first matching child, so insertion order breaks ties, and
         * -1 when none match. StateSet.stateSetMatches treats an empty spec as matching any state,
         * so a catch-all entry only works if it is added last.
         */
        int indexOfStateSet(final int[] stateSet) {
            final int[][] stateSets = this.stateSets;
            for (int i = 0, count = getChildCount(); i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void growArray(final int oldSize, final int newSize) {
            // Keeps stateSets as long as the child arrays when the superclass grows them; slots
            // from oldSize on start as null.
            super.growArray(oldSize, newSize);
            final int[][] newStateSets = new int[newSize][];
            System.arraycopy(stateSets, 0, newStateSets, 0, oldSize);
            stateSets = newStateSets;
        }

        int addStateSet(final int[] stateSet, final Drawable drawable) {
            // The spec goes into the slot addChild returned, keeping it aligned with its drawable.
            final int pos = addChild(drawable);
            stateSets[pos] = stateSet;
            return pos;
        }

        @Override
        abstract void prepareMutate();
    }

    /**
     * Builds a state spec from the attributes in <var>attrs</var>. Each attribute
     * other than android:id and android:drawable contributes its resource id when
     * its boolean value is true, and the negated id when it is false.
     *
     * @param attrs An AttributeSets object from which to read state specifications
     * @return the trimmed state spec
     */
    int[] extractStateSets(final AttributeSet attrs) {
        // The array is sized for every attribute, then trimmed to the j entries written. Example:
        // state_pressed=true and state_enabled=false give [pressed, -enabled], and names without a
        // resource id (0) are skipped.
        int j = 0;
        final int numAttrs = attrs.getAttributeCount();
        final int states[] = new int[numAttrs];
        for (int i = 0; i < numAttrs; i++) {
            final int stateResId = attrs.getAttributeNameResource(i);
            if (stateResId == 0) continue;
            if (stateResId == android.R.attr.id || stateResId == android.R.attr.drawable) continue;
            final boolean value = attrs.getAttributeBooleanValue(i, false);
            states[j++] = value ? stateResId : -stateResId;
        }
        return StateSet.trimStateSet(states, j);
    }

    @Override
    public Drawable mutate() {
        // Runs once per instance, and only if the superclass returned this same object; this is
        // returned either way.
        if (!mutated && super.mutate() == this) {
            state.prepareMutate();
            mutated = true;
        }
        return this;
    }

    @Override
    protected abstract boolean onStateChange(final int[] stateSet);
}
