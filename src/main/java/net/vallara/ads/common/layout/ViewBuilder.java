/*
 * Turns a JSON layout description into a tree of builders, then into real Android views. parse and
 * buildNode resolve each node's widget class and recursively collect its valid properties and
 * child nodes. build instantiates the tree through createView and applies properties, then
 * applyLayout constrains ConstraintLayout children with a ConstraintSet, and build optionally
 * binds a tag object's fields. A name-to-id map filled during creation lets later property and
 * constraint steps refer to other views by name, so those steps run only after the whole subtree
 * exists.
 */
package net.vallara.ads.common.layout;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Guideline;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBuilder {

    /**
     * Static counter shared by every builder and never reset, so ids keep rising across all builds
     * in the process.
     */
    private static int nextViewId = 13;

    private List<ViewBuilder> children = new ArrayList<>();
    private List<ViewProperty> properties = new ArrayList<>();

    /**
     * Holds the created view only from createView until applyLayout clears it.
     */
    private View view;
    private Class viewClass;

    /**
     * Initializes the native View.
     *
     * @param context      The app context
     * @param parent       The parent builder
     * @param parentView   The parent native View
     * @param nameToId     A hash map from names set in a view hierarchy to view ids
     * @return The native view
     */
    private View createView(Context context, ViewBuilder parent, ViewGroup parentView, HashMap<String, Integer> nameToId) {
        // A node whose widget class could not be resolved produces no view, and its whole subtree
        // is skipped.
        if (viewClass == null) {
            return null;
        }

        View view;
        try {
            Constructor constructor = viewClass.getConstructor(Context.class);
            view = (View) constructor.newInstance(context);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            view = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            view = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            view = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            view = null;
        }

        // Any reflection failure, including the lack of a (Context) constructor, leaves view null,
        // so the node is dropped without aborting the build.
        if (view == null) {
            return null;
        }

        this.view = view;

        // The id is set before attributes are applied so that a name returned by applyAttributes
        // maps to it. With the counter at 13, the first view gets 13 and the next gets 14.
        view.setId(nextViewId);
        nextViewId++;

        // Create LayoutParams.
        view.setLayoutParams(PropertyApplier.createLayoutParams(parentView));

        // Apply properties
        String attr = PropertyApplier.applyAttributes(view, properties);

        // A later duplicate name overwrites the earlier mapping.
        if (!TextUtils.isEmpty(attr)) {
            nameToId.put(attr, view.getId());
        }

        // Initialize children
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            List<Pair<ViewBuilder, View>> childInstances = new ArrayList<>();

            for (ViewBuilder child : children) {
                View childView = child.createView(context, this, vg, nameToId);

                if (childView != null) {
                    // Guidelines are kept out of addView but still recorded, so their properties
                    // are still applied below.
                    if (!(childView instanceof Guideline)) {
                        vg.addView(childView);
                    }

                    childInstances.add(new Pair<>(child, childView));
                }
            }

            // Apply dependency properties after all children instantiated
            for (Pair<ViewBuilder, View> pair : childInstances) {
                PropertyApplier.applyProperties(pair.second, pair.first.properties, vg, nameToId);
            }
        }

        return view;
    }

    /**
     * Parse a JSONObject to a view builder
     *
     * @param context   The app context
     * @param locator   The resource locator
     * @param rootNode  The JSON object
     * @return The view builder
     */
    public static ViewBuilder parse(Context context, ResourceLocator locator, JSONObject rootNode) {
        return rootNode == null ? null : buildNode(context, locator, rootNode);
    }

    /**
     * Walks the tree after creation, depth first. For a ConstraintLayout it clones the current
     * constraints, lets each child add its own from its properties, and applies the set back
     * before recursing into the children.
     */
    private void applyLayout(HashMap<String, Integer> nameToId) {
        if (view == null) {
            return;
        }

        if (ConstraintLayout.class.isAssignableFrom(viewClass)) {
            ConstraintLayout cl = (ConstraintLayout) view;

            ConstraintSet set = new ConstraintSet();
            set.clone(cl);

            for (ViewBuilder child : children) {
                PropertyApplier.applyConstraints(child.view, (ViewGroup) view, set, child.properties, nameToId);
            }

            set.applyTo(cl);
        }

        for (ViewBuilder child : children) {
            child.applyLayout(nameToId);
        }

        // Release the view.
        view = null;
    }

    private static ViewBuilder buildNode(Context context, ResourceLocator locator, JSONObject node) {
        ViewBuilder viewBuilder = new ViewBuilder();

        try {
            // A bare name such as "TextView" is tried against each prefix in order, and the first
            // class that loads wins. A dotted name is loaded exactly as given.
            String widgetName = node.getString("widget");
            if (!widgetName.contains(".")) {
                List<String> prefixes = Arrays.asList(
                        "android.widget.",
                        "android.support.constraint.",
                        "net.vallara.ads.common.UI.",
                        "net.vallara.ads.base.ContainerView.");

                for (String pre : prefixes) {
                    String name = pre + widgetName;

                    try {
                        viewBuilder.viewClass = Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Do nothing.
                    }

                    if (viewBuilder.viewClass != null) {
                        break;
                    }
                }
            } else {
                try {
                    viewBuilder.viewClass = Class.forName(widgetName);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // A missing "widget" key leaves viewClass null. Properties and children are still
            // parsed, but createView later returns null for this node.
            e.printStackTrace();
        }

        try {
            JSONArray propList = node.optJSONArray("properties");
            if (propList != null) {
                for (int i = 0; i < propList.length(); i++) {
                    ViewProperty viewProperty = new ViewProperty(locator, propList.getJSONObject(i));
                    // Invalid properties are dropped at parse time and never reach the appliers.
                    if (viewProperty.isValid()) {
                        viewBuilder.properties.add(viewProperty);
                    }
                }
            }

            JSONArray subNodes = node.optJSONArray("views");
            if (subNodes != null) {
                for (int i = 0, len = subNodes.length(); i < len; i++) {
                    JSONObject subNode = subNodes.getJSONObject(i);
                    ViewBuilder subBuilder = buildNode(context, locator, subNode);

                    if (subBuilder != null) {
                        viewBuilder.children.add(subBuilder);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return viewBuilder;
    }

    /**
     * Build the view.
     *
     * @param context  The context
     * @param viewRoot The root view group
     * @param tagType The type to bind fields
     * @return The created native view
     */
    public View build(Context context, ViewGroup viewRoot, Class tagType) {
        HashMap<String, Integer> nameToId = new HashMap<>(); // attr name -> view id
        // viewRoot only supplies layout params and the parent for property application; this
        // method does not add the root to it.
        final View root = createView(context, null, viewRoot, nameToId);

        if (root != null) {
            PropertyApplier.applyProperties(root, this.properties, viewRoot, nameToId);
            // Layout runs after all properties are applied and releases every builder's view
            // reference.
            applyLayout(nameToId);

            if (tagType != null) {
                try {
                    // tagType needs an accessible no-argument constructor; any reflection failure
                    // skips tag binding but still returns the root.
                    Object tagObj = tagType.getConstructor().newInstance();
                    PropertyApplier.bindFields(tagObj, root, nameToId);

                    root.setTag(tagObj);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            return root;
        } else {
            return null;
        }
    }
}
