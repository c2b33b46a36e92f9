/*
 * Home screen widget that lists symbols with their bid and ask prices. The provider only attaches
 * SymbolWidgetService as the remote adapter of each widget's list. The system then asks that
 * service for a SymbolWidgetFactory. The factory's onDataSetChanged rebuilds the symbol list from
 * SymbolsRepository, and its getViewAt formats one row at a time.
 */
package com.lanredor.Chessboard.view.fragment

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.model.Symbol
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import java.util.Locale

/**
 * Home screen list of the quotes screen's symbols with their bid and ask. JedisClient tells
 * R.id.widget_list to reload after each batch of price updates.
 */
class SymbolWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.symbol_widget)
            // Every widget id gets the same service intent, so all instances show the same list.
            views.setRemoteAdapter(R.id.widget_list, Intent(context, SymbolWidgetService::class.java))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

/**
 * Feeds the widget list.
 */
class SymbolWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = SymbolWidgetFactory(applicationContext)
}

/**
 * Rows follow the order of the ids saved in SYMBOL_IDS; prices use each symbol's decimal digits.
 */
class SymbolWidgetFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    /**
     * The list starts empty, so getCount is zero until the first onDataSetChanged.
     */
    private var symbols: List<Symbol> = emptyList()

    override fun onCreate() {}

    override fun onDataSetChanged() {
        val all = SymbolsRepository.symbolsList
        // Saved ids with no matching symbol in the repository are dropped by mapNotNull instead of
        // producing blank rows. Matching compares the id's string form with the saved string.
        symbols = SymbolsRepository.getSymbolIdsFromPref().mapNotNull { id -> all.find { it.id.toString() == id } }
    }

    override fun onDestroy() {}

    override fun getCount() = symbols.size

    override fun getViewAt(position: Int): RemoteViews {
        val symbol = symbols[position]
        // Example: decimalDigits 5 gives "%.5f", so a bid of 1.0851 shows as 1.08510. Locale.US
        // keeps the dot as the decimal separator whatever the device locale.
        val format = "%." + symbol.decimalDigits + "f"
        return RemoteViews(context.packageName, R.layout.symbol_widget_item).apply {
            setTextViewText(R.id.tv_name, symbol.name)
            setTextViewText(R.id.tv_bid, String.format(Locale.US, format, symbol.bidShown))
            setTextViewText(R.id.tv_ask, String.format(Locale.US, format, symbol.askShown))
        }
    }

    /**
     * Returning null lets the system use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1

    /**
     * Positions double as ids, which is why hasStableIds reports false.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun hasStableIds() = false
}
