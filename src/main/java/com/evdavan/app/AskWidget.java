/*
 * Names the ask kind; WidgetProvider does all drawing and refresh by it.
 */
package com.evdavan.app;

public final class AskWidget extends WidgetProvider {
    @Override
    public String kind() {
        return AppWidgetHelper.ASK_KIND;
    }
}
