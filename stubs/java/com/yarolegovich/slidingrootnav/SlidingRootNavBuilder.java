// Stand-in for the SlidingRootNav library (com.yarolegovich.slidingrootnav), written for this
// project from its callers (ModuleActivity).
// inject() takes the activity's content root (the child of android.R.id.content) and puts a
// SlidingRootNavLayout in its place: the inflated menu layout first (behind), the content on top.
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingRootNavBuilder {

    /** Applied to the content view each time the drag progress (0 closed .. 1 open) changes. */
    public interface RootTransformation {
        void transform(float dragProgress, View rootView);
    }

    private final Activity activity;
    private final List<RootTransformation> transformations = new ArrayList<>();
    private int dragDistance;
    private int menuLayoutRes;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withDragDistancePx(int px) {
        dragDistance = px;
        return this;
    }

    public SlidingRootNavBuilder addRootTransformation(RootTransformation transformation) {
        transformations.add(transformation);
        return this;
    }

    /** This stand-in has no drag gesture at all, so the menu is always locked: only openMenu opens it. */
    public SlidingRootNavBuilder withMenuLocked(boolean locked) {
        return this;
    }

    public SlidingRootNavBuilder withMenuLayout(int layoutRes) {
        menuLayoutRes = layoutRes;
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        SlidingRootNavLayout layout = new SlidingRootNavLayout(activity, content, dragDistance, transformations);
        layout.addView(LayoutInflater.from(activity).inflate(menuLayoutRes, layout, false));
        layout.addView(content);
        contentParent.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layout;
    }
}
