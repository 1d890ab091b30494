/*
 * Gives WidgetProvider the deadlines kind to draw and refresh by.
 */
package com.evdavan.app;

public final class DeadlinesWidget extends WidgetProvider {
    @Override
    public String kind() {
        return AppWidgetHelper.DEADLINES_KIND;
    }
}
