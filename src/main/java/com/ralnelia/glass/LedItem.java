/*
 * Plain data holder for one quick-switch grid entry: icon, mask and install-badge drawable
 * resource ids, a display name, an enabled flag and an extra string, each with a getter and
 * setter.
 */
package com.ralnelia.glass;

public class LedItem {
    
    private int iconRes;
    private int maskRes;
    private int installRes;
    /**
     * QuickSwitchActivity reads this to choose between launching the listed app and opening its
     * download page.
     */
    private boolean enabled;
    private String name;
    private String extra;
    
    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMaskRes() {
        return maskRes;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setMaskRes(int maskRes) {
        this.maskRes = maskRes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setInstallRes(int installRes) {
        this.installRes = installRes;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }

    public int getInstallRes() {
        return installRes;
    }
}
