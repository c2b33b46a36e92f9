/*
 * Holds one symbol's definition and live quote, and turns the raw bid and ask into spread-adjusted
 * and display prices. refreshBidAskValues runs after bid or ask change. It computes the new spread
 * prices and sets each up/down status against the previous spread prices before storing them. It
 * seeds bidShown and askShown only while they are zero. currencyPolicy is assigned from outside,
 * and its spread overrides the symbol's own. The parcel carries every constructor field;
 * currencyPolicy is not included.
 */
package com.lanredor.Chessboard.data.model

import android.os.Parcel
import android.os.Parcelable
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.ChangeStatus
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.pow

/**
 * A tradable symbol (currencyTypeId 1) or a group of symbols. bid/ask are the source prices;
 * bidWithSpread/askWithSpread carry the client's spread, and bidShown/askShown are the prices last
 * shown to the user, refreshed at the update frequency. The price of the reference currency
 * (referenceCurrencyId, 1 = USD) converts profits.
 */
data class Symbol(
    var id: Int = 0,
    var name: String = "",
    var description: String = "",
    var parentId: Int = 0,
    var currencyTypeId: Int = 0,
    var decimalDigits: Int = 0,
    var contractSize: Double = 0.0,
    var amountUnitId: Int = 0,
    var referenceCurrencyId: Int = 0,
    var directCalculation: Boolean = false,
    var refDirectCalculation: Boolean = false,
    var spreadFromBid: Boolean = false,
    var spread: Double = 0.0,
    var expiryDate: String = "",
    var buyOnly: Boolean = true,
    var sellOnly: Boolean = true,
    var bid: Double = 0.0,
    var ask: Double = 0.0,
    var high: Double = 0.0,
    var low: Double = 0.0,
    var time: String = "",
    var serverTime: String = "",
    var bidWithSpread: Double = 0.0,
    var askWithSpread: Double = 0.0,
    var bidShown: Double = 0.0,
    var askShown: Double = 0.0,
    var bidChangeStatus: ChangeStatus = ChangeStatus.NO_CHANGE,
    var askChangeStatus: ChangeStatus = ChangeStatus.NO_CHANGE,
    var isChecked: Boolean = false
) : Parcelable {
    /**
     * Declared in the body, so it is left out of the data class's equals, hashCode, copy and the
     * parcel.
     */
    var currencyPolicy: CurrencyPolicy? = null

    /**
     * Looked up on every read; null when the reference id is not loaded.
     */
    val refSymbol: Symbol?
        get() = SymbolsRepository.getSymbolById(referenceCurrencyId)

    /**
     * Applies the spread (points of the currency policy, else of the symbol) to bid and ask: added
     * to the bid when spreadFromBid, otherwise split around bid and ask. The change statuses follow
     * the new prices.
     */
    fun refreshBidAskValues() {
        // A policy spread of 0.0 still wins over the symbol's spread. Example: 20 points with
        // decimalDigits 4 gives 0.0020.
        val spreadValue = (currencyPolicy?.spread ?: spread) / 10.0.pow(decimalDigits)
        // With spreadFromBid false, bid 1.1000 and ask 1.1002 with spread 0.0020 become 1.0990 and
        // 1.1012. With it true they become 1.1000 and 1.1020, and the raw ask is ignored.
        val newBid = if (spreadFromBid) bid else bid - spreadValue / 2
        val newAsk = if (spreadFromBid) bid + spreadValue else ask + spreadValue / 2
        // Statuses must be computed before the assignments below, since they compare against the
        // old spread prices.
        bidChangeStatus = changeStatus(bidWithSpread, newBid)
        askChangeStatus = changeStatus(askWithSpread, newAsk)
        bidWithSpread = newBid
        askWithSpread = newAsk
        // The shown prices are only seeded while zero; after that this method never changes them.
        if (bidShown == 0.0) bidShown = bidWithSpread
        if (askShown == 0.0) askShown = askWithSpread
    }

    private fun changeStatus(old: Double, new: Double) = when {
        // The first quote, with old 0, counts as no change, so it is never shown as a rise.
        old == 0.0 || new == old -> ChangeStatus.NO_CHANGE
        new > old -> ChangeStatus.UP
        else -> ChangeStatus.DOWN
    }

    /**
     * Turns a stored int back into a status; unknown values become NO_CHANGE.
     */
    fun changeStatusFromInt(value: Int) = ChangeStatus.values().firstOrNull { it.value == value } ?: ChangeStatus.NO_CHANGE

    /** Keeps the server's "yyyy-MM-dd HH:mm:ss.SSS" time in serverTime and shows it as local time. */
    fun formatTime() {
        try {
            // On a parse failure, time and serverTime are both left unchanged.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(time) ?: return
            // The raw server text is saved before time is overwritten with the local form.
            serverTime = time
            time = AppManager.sharedInstance().formatSystemDateTime(date, 1, 2, ATraderApp.prefs.pull("selectedServerHideMilliSecs", true))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Locale.US keeps a dot separator. Example: with decimalDigits 5, 1.1 prints as "1.10000".
     */
    fun formatPrice(price: Double): String = String.format(Locale.US, "%." + decimalDigits + "f", price)

    fun getTextColor(status: ChangeStatus): Int = ATraderApp.appContext.getColor(
        when (status) {
            ChangeStatus.UP -> R.color.light_blue
            ChangeStatus.DOWN -> R.color.color_red_200
            ChangeStatus.NO_CHANGE -> R.color.color_text
        }
    )

    /**
     * Same colours as getTextColor except when there is no change.
     */
    fun getButtonColor(status: ChangeStatus): Int = ATraderApp.appContext.getColor(
        when (status) {
            ChangeStatus.UP -> R.color.light_blue
            ChangeStatus.DOWN -> R.color.color_red_200
            ChangeStatus.NO_CHANGE -> R.color.color_blue_700
        }
    )

    override fun describeContents() = 0

    /**
     * The write order must match the read order in CREATOR. Booleans travel as 1 or 0, and
     * statuses as their int codes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeInt(parentId)
        dest.writeInt(currencyTypeId)
        dest.writeInt(decimalDigits)
        dest.writeDouble(contractSize)
        dest.writeInt(amountUnitId)
        dest.writeInt(referenceCurrencyId)
        dest.writeInt(if (directCalculation) 1 else 0)
        dest.writeInt(if (refDirectCalculation) 1 else 0)
        dest.writeInt(if (spreadFromBid) 1 else 0)
        dest.writeDouble(spread)
        dest.writeString(expiryDate)
        dest.writeInt(if (buyOnly) 1 else 0)
        dest.writeInt(if (sellOnly) 1 else 0)
        dest.writeDouble(bid)
        dest.writeDouble(ask)
        dest.writeDouble(high)
        dest.writeDouble(low)
        dest.writeString(time)
        dest.writeString(serverTime)
        dest.writeDouble(bidWithSpread)
        dest.writeDouble(askWithSpread)
        dest.writeDouble(bidShown)
        dest.writeDouble(askShown)
        dest.writeInt(bidChangeStatus.value)
        dest.writeInt(askChangeStatus.value)
        dest.writeInt(if (isChecked) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Symbol> = object : Parcelable.Creator<Symbol> {
            override fun createFromParcel(source: Parcel): Symbol {
                // The positional arguments consume the values in write order, id through askShown;
                // the last three fields are read separately below.
                val symbol = Symbol(source.readInt(), source.readString()!!, source.readString()!!, source.readInt(),
                    source.readInt(), source.readInt(), source.readDouble(), source.readInt(), source.readInt(),
                    source.readInt() != 0, source.readInt() != 0, source.readInt() != 0, source.readDouble(),
                    source.readString()!!, source.readInt() != 0, source.readInt() != 0, source.readDouble(),
                    source.readDouble(), source.readDouble(), source.readDouble(), source.readString()!!,
                    source.readString()!!, source.readDouble(), source.readDouble(), source.readDouble(),
                    source.readDouble())
                // The statuses and isChecked are read after the constructor, in the order they
                // were written.
                symbol.bidChangeStatus = symbol.changeStatusFromInt(source.readInt())
                symbol.askChangeStatus = symbol.changeStatusFromInt(source.readInt())
                symbol.isChecked = source.readInt() != 0
                return symbol
            }

            override fun newArray(size: Int): Array<Symbol?> = arrayOfNulls(size)
        }
    }
}
