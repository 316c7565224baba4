// Stand-in for the SlidingRootNav library (com.yarolegovich.slidingrootnav), written for this
// project from its callers (ModuleActivity).
// Holds the menu (behind) and the content (on top). Progress 1 shifts the content right by the
// drag distance; every progress change runs the root transformations and the drag listeners.
package com.yarolegovich.slidingrootnav;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingRootNavLayout extends FrameLayout implements SlidingRootNav {

    public interface DragListener {
        void onDrag(float progress);
    }

    private static final long ANIMATION_MS = 250;

    private final View content;
    private final int dragDistance;
    private final List<SlidingRootNavBuilder.RootTransformation> transformations;
    private final List<DragListener> dragListeners = new ArrayList<>();
    private float progress;
    private float target;
    private ValueAnimator animator;

    SlidingRootNavLayout(Context context, View content, int dragDistance,
                         List<SlidingRootNavBuilder.RootTransformation> transformations) {
        super(context);
        this.content = content;
        this.dragDistance = dragDistance;
        this.transformations = transformations;
    }

    public void addDragListener(DragListener listener) {
        dragListeners.add(listener);
    }

    @Override
    public boolean isMenuHidden() {
        return target == 0f;
    }

    @Override
    public void openMenu(boolean animated) {
        moveTo(1f, animated);
    }

    @Override
    public void closeMenu(boolean animated) {
        moveTo(0f, animated);
    }

    @Override
    public SlidingRootNavLayout getLayout() {
        return this;
    }

    private void moveTo(final float to, boolean animated) {
        target = to;
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        if (!animated) {
            setProgress(to);
            return;
        }
        animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(a -> setProgress((Float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                animator = null;
                // The final value must always be reported, even if the last frame fell short.
                if (progress != to) setProgress(to);
            }
        });
        animator.start();
    }

    private void setProgress(float p) {
        progress = p;
        content.setTranslationX(p * dragDistance);
        for (SlidingRootNavBuilder.RootTransformation t : transformations) t.transform(p, content);
        for (DragListener l : new ArrayList<>(dragListeners)) l.onDrag(p);
    }
}
