/*
 * A home-screen widget provider that draws nothing itself. Both an update and an options change
 * hand off to the app's widgets renderer with force = true, and nothing happens when the
 * application context is not App.
 */
package ru.quadetix.client.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import ru.quadetix.client.App

/** Виджет рабочего стола; рисует его [WidgetUpdater] приложения. */
class NetworkWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        render(context)
    }

    private fun render(context: Context) {
        (context.applicationContext as? App)?.widgets?.render(force = true)
    }
}
