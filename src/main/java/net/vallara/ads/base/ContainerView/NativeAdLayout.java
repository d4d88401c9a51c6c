/*
 * An immutable set of int ids for a custom native ad layout: the layout resource plus the views
 * for title, description, action, icon, primary image and choice. All are fixed at construction
 * and read back through getters.
 */
package net.vallara.ads.base.ContainerView;

/**
 * 自定义原生广告布局:布局资源及其中各部件的 id
 */
public class NativeAdLayout {

    private final int layoutId;
    private final int titleViewId;
    private final int descriptionViewId;
    private final int actionViewId;
    private final int iconViewId;
    private final int primaryViewId;
    private final int choiceViewId;

    /**
     * All seven arguments are ints, so the compiler won't catch swapped ids; keep the order
     * layout, title, description, action, icon, primary, choice.
     */
    public NativeAdLayout(int layoutId, int titleViewId, int descriptionViewId, int actionViewId, int iconViewId, int primaryViewId, int choiceViewId) {
        this.layoutId = layoutId;
        this.titleViewId = titleViewId;
        this.descriptionViewId = descriptionViewId;
        this.actionViewId = actionViewId;
        this.iconViewId = iconViewId;
        this.primaryViewId = primaryViewId;
        this.choiceViewId = choiceViewId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleViewId() {
        return titleViewId;
    }

    public int getDescriptionViewId() {
        return descriptionViewId;
    }

    public int getActionViewId() {
        return actionViewId;
    }

    public int getIconViewId() {
        return iconViewId;
    }

    public int getPrimaryViewId() {
        return primaryViewId;
    }

    public int getChoiceViewId() {
        return choiceViewId;
    }
}
