/*
 * Gives WidgetProvider the quota kind to draw and refresh by.
 */
package com.evdavan.app;

public final class QuotaWidget extends WidgetProvider {
    @Override
    public String kind() {
        return AppWidgetHelper.QUOTA_KIND;
    }
}
