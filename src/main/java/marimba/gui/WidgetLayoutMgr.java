package marimba.gui;

/**
 * Lays out the children of a container widget in its place.
 */
public interface WidgetLayoutMgr {
    public void layout(Widget container);
}
