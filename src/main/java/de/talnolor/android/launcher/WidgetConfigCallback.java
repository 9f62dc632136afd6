/*
 * Widget-configuration listener that resolveIntent gives to the favorites menu. When a request is
 * chosen, it stores the request under the widget id, writes the start name into the widget and
 * returns RESULT_OK. When the choice is cleared, it returns RESULT_CANCELED. Both paths put the
 * widget id into the result and finish the activity.
 */
package de.talnolor.android.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.talnolor.android.TalnolorWidgetProvider;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.ConnectionListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TripRequest;
import de.talnolor.ui.RecordStoreCache;

final class WidgetConfigCallback implements ConnectionListener {
    final Bundle extras;

    WidgetConfigCallback(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void clear() {
        int appWidgetId = 0;
        // Without extras the id stays 0, which is the value of INVALID_APPWIDGET_ID, so the host
        // treats the widget as not configured.
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Talnolor.activity.setResult(Activity.RESULT_CANCELED, resultValue);
        Talnolor.activity.finish();
    }

    @Override
    public void applyRequest(TripRequest request) {
        int appWidgetId = 0;
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // A missing or invalid id cancels the flow before anything is stored.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // invalid widget id
            Talnolor.activity.setResult(Activity.RESULT_CANCELED, resultValue);
            Talnolor.activity.finish();
            return;
        }

        // The request bytes are kept under the decimal widget id, so later widget updates can load
        // them back by id.
        RecordStoreCache.open("widgetdata").put(String.valueOf(appWidgetId), request.toBytes());

        RemoteViews views = new RemoteViews(Talnolor.activity.getPackageName(),
                R.layout.widget);
        views.setTextViewText(R.id.widget_top_location, request.getStartLocation().getName());

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(Talnolor.activity);
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // After this widget's views are set, all widgets are refreshed, and only then is RESULT_OK
        // returned.
        TalnolorWidgetProvider.refreshWidgets(TalnolorActivity.activity);
        TalnolorActivity.activity.setResult(Activity.RESULT_OK, resultValue);
        TalnolorActivity.activity.finish();
    }
}
