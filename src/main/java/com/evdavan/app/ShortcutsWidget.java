/*
 * Gives WidgetProvider the shortcuts kind to draw by.
 */
package com.evdavan.app;

public final class ShortcutsWidget extends WidgetProvider {
    @Override
    public String kind() {
        return AppWidgetHelper.SHORTCUTS_KIND;
    }
}
