/*
 * Segments form a tree of UI controllers. Each one holds named children in a Hashtable, gives them
 * its manager and host, and passes lifecycle calls, options-menu creation, item selection and
 * activity results down the tree. A child is registered in one of two ways. It can be given a
 * container view id and bound later, when attachChildSegments finds that id in the parent's
 * layout. Or it can be given a ready view and bound at once. Binding a root view clears the view
 * cache, applies the stored visibility, attaches callback listeners for ArgsListener segments and
 * then calls onViewCreated. replaceSegment and instantiateMainSegment swap the segment in a
 * container by inflating a layout and creating a segment class by reflection from builder
 * arguments.
 */
package app.segment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import app.dialog.NavigationManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

public class Segment {
    /**
     * Children keyed by name; Hashtable iteration order is unspecified, so the order in which
     * children receive dispatched calls does not follow insertion order.
     */
    protected Hashtable<String, Segment> children = new Hashtable<>();
    /**
     * Copied into each child by addChildSegment; the activity and fragment manager are reached
     * through it.
     */
    protected SegmentHost manager;
    /**
     * Stored even without a view so it can be applied when a root view is bound later.
     */
    protected int visibility = View.VISIBLE;
    /**
     * Id of the view inside the parent's root view that hosts this segment; 0 means no container.
     */
    protected int containerId;
    /**
     * Layout inflated into the container when non-zero; with 0 the container view itself becomes
     * the root view.
     */
    protected int layoutId;
    public Single host;
    protected Bundle arguments;
    protected View rootView;
    /**
     * Views found by findView, keyed by id; reset whenever the root view changes or is destroyed,
     * since cached views would belong to the old hierarchy.
     */
    private SparseArray<View> viewCache;
    /**
     * Run by the back handler only when this segment is not the manager's main segment.
     */
    private Runnable backAction;

    public Segment() {
    }

    /**
     * Depth-first search in child order. View.hasFocus is also true for ancestors of the focused
     * view, so the root itself is returned whenever focus is anywhere inside it, and null when
     * nothing under it has focus.
     */
    private View findFocusedView(View root) {
        if (root.hasFocus()) {
            return root;
        } else if (root instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) root;
            int childrenCount = container.getChildCount();
            View child;

            for (int i = 0; i < childrenCount; i++) {
                child = container.getChildAt(i);
                if ((child = findFocusedView(child)) != null) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Binds each registered child to the newly attached root through its container id, either
     * inflating the child's layout into the container or using the container itself. A child with
     * no container id, or any child when root is null, is bound with a null root only if
     * isAlwaysAttached is true. Binding recurses into each child's own children through
     * attachSegment.
     */
    private void attachChildSegments(View root) {
        for (String name : children.keySet()) {
            Segment child = children.get(name);
            // check if container exist
            if (root != null && child.containerId != 0) {
                // try to find container inside layout
                View container = root.findViewById(child.containerId);
                // if we provide layout for the segment itself
                if (child.layoutId != 0) {
                    // inflate the layout for the segment
                    // if segment like container (view group) we attach root layout to container
                    if (container instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) container;
                        // The container is cleared first so a rebind does not stack a second copy
                        // of the layout.
                        group.removeAllViews();
                        LayoutInflater inflater = (LayoutInflater) root.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        if (inflater != null) {
                            // With attachToRoot true, inflate returns the group itself rather than
                            // the layout's root, so the child's root view is the container.
                            View childView = inflater.inflate(child.layoutId, group, true);
                            // now we could attach root layout to child segment
                            attachChild(name, childView);
                        }
                    }
                } else {
                    // findViewById returns null when the id is not in this layout, and the child
                    // is then bound to a null root.
                    attachChild(name, container);
                }
                // if segment relate on alternative container (not inside layout)
            } else if (child.isAlwaysAttached()) {
                attachSegment(child, null);
            }
        }
    }

    /**
     * Returns null unless host, manager and the manager's fragment manager are all available.
     */
    protected CallbackController getCallbackController() {
        CallbackController builder = null;

        if (host != null && manager != null && manager.getFragmentManager() != null) {
            builder = host.getCallbackController(manager.getFragmentManager());
        }

        return builder;
    }

    /**
     * Children are paused first; then this segment stops listening for callback results and hides
     * the soft keyboard if any view under its root has focus.
     */
    public void onPause() {
        for (Segment child : children.values()) {
            child.onPause();
        }

        if (this instanceof CallbackController.ArgsListener) {
            getCallbackController().detachListener((CallbackController.ArgsListener) this);
        }

        if (rootView != null) {
            View focused = findFocusedView(rootView);

            if (focused != null) {
                InputMethodManager inputMethod = (InputMethodManager) host.context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (inputMethod != null) {
                    inputMethod.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }
        }
    }

    /**
     * Override to return true so the segment is bound with a null root even when the parent's
     * layout gives it no container.
     */
    protected boolean isAlwaysAttached() {
        return false;
    }

    /**
     * Applied now if a view exists, otherwise when setRootView runs; the menu is invalidated
     * because only visible children add items.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
        if (rootView != null) {
            rootView.setVisibility(visibility);
        }

        refreshOptionsMenu();
    }

    /**
     * Offers the item to visible children in turn until one consumes it; hidden children never see
     * menu events.
     */
    protected boolean onOptionsItemSelected(MenuItem item) {
        for (Segment child : children.values()) {
            if (child.getVisibility() == View.VISIBLE && child.onOptionsItemSelected(item)) {
                return true;
            }

        }

        return false;
    }

    /**
     * Check if we could create another child segment
     *
     * @param containerId - id for check if available
     * @return true if we could otherwhise false
     */
    public boolean isIdAvailable(int containerId) {
        // if rootView exists
        if (rootView != null) {
            // try find container that may be holded by segment
            if (rootView.findViewById(containerId) != null) {
                // now we try to find if no another segment uses this id
                for (Segment child : children.values()) {
                    // The result is also false when there is no root view or the id is not found
                    // in it, so true means the view exists and no child claims it.
                    if (child.containerId == containerId) {
                        return false;
                    }
                }
                //everything is ok
                return true;
            }
        }

        return false;
    }

    /**
     * Hook run from addChildSegment after manager and host are set but before the child is stored
     * or bound.
     */
    protected void onAttached() {

    }

    public void refreshActionBar() {
        if (manager != null && manager.getFragmentManager() != null) {
            NavigationManager navigator = NavigationManager.find(manager.getFragmentManager());

            if (navigator != null) {
                navigator.refreshActionBar();
            }
        }
    }

    public void onStop() {
        for (Segment child : children.values()) {
            child.onStop();
        }
    }

    /**
     * Identity comparison with the manager's main segment; manager must be set.
     */
    public boolean isActive() {
        return manager.getMainSegment() == this;
    }

    public int getVisibility() {
        return visibility;
    }

    public void refreshOptionsMenu() {
        if (manager != null && manager.activity != null) {
            manager.activity.invalidateOptionsMenu();
        }
    }

    /**
     * Every id must name a view under the current root view.
     */
    protected void setClickListeners(View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            findView(id).setOnClickListener(listener);
        }
    }

    /**
     * Requires a root view on a cache miss. A null lookup result is stored, but SparseArray.get
     * then still returns null, so that id is searched again on the next call. The cast to T is
     * unchecked.
     */
    public <T extends View> T findView(int id) {
        View view;

        if (viewCache == null) {
            viewCache = new SparseArray<>();
        }

        view = viewCache.get(id);

        if (view == null) {
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }

        return (T) view;
    }

    /**
     * Unchecked cast; returns null for an unknown name.
     */
    public <T extends Segment> T getChild(String name) {
        return (T) children.get(name);
    }

    public void onStart() {
        for (Segment child : children.values()) {
            child.onStart();
        }
    }

    /**
     * Runs on the main thread through TaskExecutor: the main segment closes through the manager,
     * and any other segment runs its backAction if one is set.
     */
    protected void setBackPressHandler() {
        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isActive()) {
                    manager.close((FragmentManager) null);
                } else if (backAction != null) {
                    backAction.run();
                }
            }
        });
    }

    /**
     * Only visible children add items, matching the rule in onOptionsItemSelected.
     */
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        for (Segment child : children.values()) {
            if (child.getVisibility() == View.VISIBLE) {
                child.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    /**
     * Every id must name a view under the current root view.
     */
    protected void bindClickListeners(View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            findView(id).setOnClickListener(listener);
        }
    }

    /**
     * The view and an empty cache are set and visibility applied before the listener is attached,
     * so onViewCreated sees a fully bound segment. A null root still attaches the listener but
     * skips onViewCreated.
     */
    protected void setRootView(View rootView) {
        this.rootView = rootView;
        viewCache = null;
        if (rootView != null) {
            rootView.setVisibility(visibility);
        }

        if (this instanceof CallbackController.ArgsListener) {
            getCallbackController().attachListener((CallbackController.ArgsListener) this);
        }
        if (rootView != null) {
            onViewCreated(rootView);
        }
    }

    /**
     * Called from setRootView once a non-null root view is bound.
     */
    protected void onViewCreated(View rootView) {
    }

    /**
     * Called after reflective construction in instantiateMainSegment, before the segment is added
     * as a child.
     */
    public void initialize(Single host, Bundle arguments) {
        this.host = host;
        this.arguments = arguments;
    }

    public void setBackAction(Runnable run) {
        backAction = run;
    }

    /**
     * Returns false when no child has that name; instantiateMainSegment uses this to decide
     * whether to construct a new segment.
     */
    public boolean attachChild(String segmentName, View root) {
        Segment child = children.get(segmentName);
        boolean isAttached = false;

        if (child != null) {
            attachSegment(child, root);
            isAttached = true;
        }

        return isAttached;
    }

    /**
     * The child is stopped, removed from the map, then paused; its own children are stopped and
     * paused through it. Its view is removed from container only when both exist, and
     * onDestroyView runs only if it had a view. An unknown name is just logged.
     */
    public void removeChildSegment(String segmentName, ViewGroup container) {
        Segment segment = children.get(segmentName);

        if (segment != null) {
            segment.onStop();
            children.remove(segmentName);
            segment.onPause();
            if (segment.rootView != null) {
                if (container != null) {
                    container.removeView(segment.rootView);
                }
                segment.onDestroyView();
            }
        } else {
            host.logger.info(this, "Fail to find segment with name:" + segmentName + " for remove the child segment");
        }
    }

    /**
     * Binds the segment to root, then binds its registered children inside that root.
     */
    public void attachSegment(Segment segment, View root) {
        segment.setRootView(root);
        segment.attachChildSegments(root);
    }

    /**
     * Registers the child without a view and without onStart; it is bound later, when
     * attachChildSegments finds containerId in this segment's layout.
     */
    public void addChildSegment(Segment segment, String name, int containerId) {
        segment.manager = manager;
        segment.host = host;
        segment.onAttached();
        children.put(name, segment);
        segment.containerId = containerId;
    }

    /**
     * Binds at once: onStart runs before setRootView, so the segment is started before
     * onViewCreated. containerId stays at its previous value.
     */
    public void addChildSegment(Segment segment, String name, View root) {
        segment.manager = manager;
        segment.host = host;
        segment.onAttached();
        children.put(name, segment);
        segment.onStart();
        segment.setRootView(root);
        segment.attachChildSegments(root);
    }

    /**
     * Clicks on these views go to the manager.
     */
    protected void setDefaultClickListeners(int... ids) {
        for (int id : ids) {
            findView(id).setOnClickListener(manager);
        }
    }

    /**
     * Clears view references in this segment and its whole subtree; children stay registered and
     * can be rebound later.
     */
    public void onDestroyView() {
        rootView = null;
        viewCache = null;
        for (Segment child : children.values()) {
            child.onDestroyView();
        }
    }

    /**
     * Stops at the first child that consumes the result, so a result is never handled twice.
     */
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent intent) {
        for (Segment child : children.values()) {
            if (child.dispatchActivityResult(requestCode, resultCode, intent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the old segment by the builder's mainSegmentName, and otherwise takes the first
     * child on containerId. It tears that segment down, clears the container and creates the new
     * segment inside it. If the id is not in this layout, the builder adds itself to the fragment
     * manager instead and false is returned; false is also returned without a root view.
     */
    public boolean replaceSegment(int containerId, FragmentBuilder builder2) {
        boolean result = false;

        if (rootView != null) {
            ViewGroup container = rootView.findViewById(containerId);

            if (container != null) {
                LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Bundle arguments = builder2.buildArguments();
                String segmentName = arguments.getString("mainSegmentName");
                Segment oldSegment = children.get(segmentName);
                Segment segment;

                // Falls back to the child occupying the container when the name does not match;
                // segmentName is updated so the right entry is removed.
                if (oldSegment == null) {
                    for (String childName : children.keySet()) {
                        segment = children.get(childName);

                        if (segment.containerId == containerId) {
                            oldSegment = segment;
                            segmentName = childName;
                            break;
                        }
                    }
                }

                if (oldSegment != null) {
                    oldSegment.onStop();
                    oldSegment.onPause();
                    oldSegment.onDestroyView();
                    children.remove(segmentName);
                }

                container.removeAllViews();

                // attachToRoot is true, so the inflated view is the container and the new
                // segment's root is the container itself.
                Object[] infoArray = instantiateMainSegment(arguments, inflater, container, true);
                segment = (Segment) infoArray[0];

                if (segment != null) {
                    segment.containerId = containerId;
                    segment.layoutId = arguments.getInt("rootLayoutId");
                    refreshOptionsMenu();
                }

                result = true;
            } else {
                builder2.addTo(manager.getFragmentManager());
            }
        }

        return result;
    }

    protected String getInputText(int id) {
        EditText input = findView(id);
        return input == null ? null : input.getText().toString();
    }

    public String getString(int id) {
        return host.getString(id);
    }

    /**
     * Returns a two-slot array: slot 0 holds the newly created segment or null, and slot 1 holds
     * the view inflate returned. If a child named mainSegmentName already exists, it is rebound to
     * that view and slot 0 stays null.
     */
    Object[] instantiateMainSegment(Bundle arguments, LayoutInflater inflater, ViewGroup container, boolean b) {
        Object[] infoArray = new Object[2];
        String segmentName = arguments.getString("mainSegmentName");

        Segment mainSegment = null;
        View view;

        infoArray[0] = null;
        infoArray[1] = null;

        view = inflater.inflate(arguments.getInt("rootLayoutId"), container, b);
        infoArray[1] = view;

        if (!attachChild(segmentName, view)) {
            // The class needs a no-argument constructor; setAccessible allows a non-public one.
            // Construction failures are logged and leave slot 0 null.
            Object segmentClass = arguments.getSerializable("mainSegmentClass");

            try {
                if (segmentClass instanceof Class) {
                    Constructor ctor = ((Class) segmentClass).getDeclaredConstructor();

                    ctor.setAccessible(true);

                    Object object = ctor.newInstance();

                    if (object instanceof Segment) {
                        mainSegment = (Segment) object;
                    }
                }
            } catch (NoSuchMethodException e) {
                host.logger.logException("Could not find correct constructor for instantiate segment", e);
            } catch (InvocationTargetException e) {
                host.logger.logException("Could not construct segment", e);
            } catch (InstantiationException e) {
                host.logger.logException("Could not construct segment", e);
            } catch (IllegalAccessException e) {
                host.logger.logException("Could not construct segment", e);
            }

            if (mainSegment != null) {
                infoArray[0] = mainSegment;
                Bundle parameters = arguments.getBundle("parameters");
                // A missing parameters bundle becomes an empty one, so initialize never receives
                // null arguments.
                if (parameters == null) {
                    parameters = new Bundle();
                }
                mainSegment.initialize(host, parameters);
                // The View overload starts the new segment and binds it to the inflated view
                // immediately.
                addChildSegment(mainSegment, segmentName, view);
            }
        }

        return infoArray;
    }
}
