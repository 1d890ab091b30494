/*
 * Returns the threads kind that WidgetProvider draws and refreshes by.
 */
package com.evdavan.app;

public final class ThreadsWidget extends WidgetProvider {
    @Override
    public String kind() {
        return AppWidgetHelper.THREADS_KIND;
    }
}
