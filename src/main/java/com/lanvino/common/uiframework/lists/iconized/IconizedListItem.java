package com.lanvino.common.uiframework.lists.iconized;

/**
 * A list row with an icon and a name; the id tells the rows apart.
 */
public class IconizedListItem {
    public final Object id;
    public final String name;
    /** drawable of the icon, 0 for none */
    public final int iconId;

    public IconizedListItem(Object id, String name, int iconId) {
        this.id = id;
        this.name = name;
        this.iconId = iconId;
    }
}
