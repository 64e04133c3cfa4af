package android.support.v7.graphics.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * A Drawable that manages a number of alternate Drawables,
 * and which drawable to use is chosen by the current "state" of the Drawable.
 */
class d_2 extends DrawableContainer {
    private a_2 m;
    private boolean n;

    d_2(@Nullable a_2 state) {
        if (state != null) {
            setConstantState(state);
        }
    }

    d_2(a_2 state, Resources res) {
        setConstantState(new a_2(state, this, res));
        // Picks the child for the current state as soon as the state is installed.
        onStateChange(getState());
    }

    @Override
    a_2 cloneConstantState() {
        return new a_2(m, this, null);
    }

    @Override
    protected void setConstantState(@NonNull DrawableContainer.DrawableContainerState state) {
        super.setConstantState(state);

        if (state instanceof a_2) {
            this.m = (a_2) state;
        }
    }

    /**
     * Reads the state attributes; a state whose value is false is stored negated.
     */
    int[] a(AttributeSet attrs) {
        int count = attrs.getAttributeCount();
        int[] stateSet = new int[count];
        int j = 0;
        for (int i = 0; i < count; i++) {
            final int stateResId = attrs.getAttributeNameResource(i);
            // Attributes with no resource id, android:id and android:drawable are skipped, so only
            // state attributes enter the rule.
            if (stateResId != 0 && stateResId != android.R.attr.id
                    && stateResId != android.R.attr.drawable) {
                // A false value is stored as the negated id, so the rule matches only while that
                // state is absent; state_pressed="false" becomes -android.R.attr.state_pressed.
                stateSet[j++] = attrs.getAttributeBooleanValue(i, false)
                        ? stateResId : -stateResId;
            }
        }
        // Cuts the array to the j entries written; with three attributes of which one is
        // android:drawable, the result has length 2.
        stateSet = StateSet.trimStateSet(stateSet, j);
        return stateSet;
    }

    @Override
    public void applyTheme(@NonNull Resources.Theme t) {
        super.applyTheme(t);

        // This may have changed the current drawable.
        onStateChange(getState());
    }

    /**
     * Always returns true because the shown drawable depends on the current state.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    @NonNull
    public Drawable mutate() {
        // n makes the copy happen once; later calls just return this.
        if (!n) {
            super.mutate();
            // Gives this drawable its own copies of the rule arrays, so later edits no longer
            // reach other drawables built from the same state.
            m.mutate();
            n = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);

        int idx = m.a(stateSet);
        if (idx < 0) {
            // When no rule matches, this retries with an empty state set; idx can still be -1.
            idx = m.a(StateSet.WILD_CARD);
        }

        // selectDrawable(idx) comes first so the selection call always runs, even when changed is already true.
        return selectDrawable(idx) || changed;
    }

    static class a_2 extends DrawableContainer.DrawableContainerState {
        int[][] J;

        a_2(a_2 orig, d_2 owner, Resources res) {
            super(orig, owner, res);

            if (orig != null) {
                // J is the same array as in orig until mutate() replaces it with copies.
                J = orig.J;
            } else {
                J = new int[getCapacity()][];
            }
        }

        int a(int[] stateSet) {
            final int[][] stateSets = this.J;
            final int count = getChildCount();
            // Only the first getChildCount() slots are checked, and the first matching rule in index order
            // wins.
            for (int i = 0; i < count; i++) {
                final int[] rule = stateSets[i];
                if (StateSet.stateSetMatches(rule, stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        int a(int[] stateSet, Drawable drawable) {
            final int pos = addChild(drawable);
            J[pos] = stateSet;
            return pos;
        }

        @Override
        public void growArray(int oldCap, int newCap) {
            super.growArray(oldCap, newCap);

            final int[][] nweSets = new int[newCap][];
            // Copies oldCap rows, so J must hold at least oldCap rows and newCap must be at least
            // oldCap, or arraycopy throws.
            System.arraycopy(J, 0, nweSets, 0, oldCap);
            J = nweSets;
        }

        @Override
        void mutate() {
            final int[][] sets = new int[J.length][];
            for (int i = J.length - 1; i >= 0; i--) {
                sets[i] = J[i] != null ? J[i].clone() : null;
            }
            J = sets;
        }

        @Override
        @NonNull
        public Drawable newDrawable() {
            return new d_2(this, null);
        }

        @Override
        @NonNull
        public Drawable newDrawable(Resources res) {
            return new d_2(this, res);
        }
    }
}
