/*
 * Models one trading row that can be an open position, a pending order or an SL/TP order attached
 * to a position, with the JSON field names given by the Gson annotations. Which of these it is
 * depends on which id is positive: ticketID, orderId or posTicketID. calculateCurrentPrice picks a
 * bid or ask price from the resolved Symbol and, for positions only, passes it through
 * setCurrentPrice to calculatePL and setPL. The SL/TP strings and remainingAmount read the orders
 * collected by addManageOrderToList. writeToParcel and CREATOR must read and write the fields in
 * the same order.
 */
package com.lanredor.Chessboard.data.model

import android.os.Parcel
import android.os.Parcelable
import com.lanredor.Chessboard.ATraderApp
import com.lanredor.Chessboard.R
import com.lanredor.Chessboard.data.AppManager
import com.lanredor.Chessboard.data.global.DealsItemType
import com.lanredor.Chessboard.data.global.LimitType
import com.lanredor.Chessboard.data.global.PosType
import com.lanredor.Chessboard.data.repository.SymbolsRepository
import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The constructor parameters without SerializedName hold display and derived state: currentPrice
 * and pl are filled by the price and PL methods below, and symbol, managedOrder and
 * managedPosition act as lazily filled caches. Because this is a data class, equals and hashCode
 * also compare these mutable values.
 */
data class Trade(@field:SerializedName("ticketID")
                 val ticketID: Long = -1,
                 @field:SerializedName("posCurrencyId")
                 var posCurrencyId: Int = 0,
                 @field:SerializedName("posDate")
                 var posDate: String = "",
                 @field:SerializedName("posOpenAmount")
                 var posOpenAmount: Double = 0.0,
                 @field:SerializedName("posAmount")
                 var posAmount: Double = 0.0,
                 @field:SerializedName("posClosedAmount")
                 var posClosedAmount: Double = 0.0,
                 @field:SerializedName("posPrice")
                 var posPrice: Double = 0.0,
                 @field:SerializedName("posType")
                 var posType: Int = 0,
                 @field:SerializedName("posComment")
                 var posComment: String = "",
                 @field:SerializedName("posIsOnHold")
                 var posIsOnHold: Boolean = false,
                 @field:SerializedName("openCommission")
                 var openCommission: Double = 0.0,
                 @field:SerializedName("orderSLPrice")
                 var orderSLPrice: Double = 0.0,
                 @field:SerializedName("orderType")
                 var orderType: Int = 0,
                 @field:SerializedName("orderComment")
                 var orderComment: String = "",
                 @field:SerializedName("orderAmount")
                 var orderAmount: Double = 0.0,
                 @field:SerializedName("orderPrice")
                 var orderPrice: Double = 0.0,
                 @field:SerializedName("orderDate")
                 var orderDate: String = "",
                 @field:SerializedName("orderIsHit")
                 var orderIsHit: Boolean = false,
                 @field:SerializedName("orderTPPrice")
                 var orderTPPrice: Double = 0.0,
                 @field:SerializedName("orderCurrencyId")
                 var orderCurrencyId: Int = 0,
                 @field:SerializedName("orderId")
                 var orderId: Long = -1,
                 @field:SerializedName("posTicketID")
                 var posTicketID: Long = -1,
                 @field:SerializedName("itemType")
                 var itemType: DealsItemType = DealsItemType.TYPE_ITEM,
                 var isExpanded: Boolean = false,
                 var isChecked: Boolean = false,
                 var currentPrice: Double = 0.0,
                 var pl: Double = 0.0,
                 var mManageOrdersList: ArrayList<Trade> = ArrayList(),
                 var managedOrder: Trade? = null,
                 var managedPosition: Trade? = null,
                 var symbol: Symbol? = null) : Parcelable {

    // Looks the symbol up once and stores it in symbol, so later calls skip the search. A position
    // uses posCurrencyId; when that is 0 or less, orderCurrencyId is used instead. If no match
    // exists, a default Symbol() is cached, and the list is not searched again for this Trade.
    val resolvedSymbol: Symbol get() {
        if (symbol == null) {
            symbol = if (posCurrencyId > 0) {
                SymbolsRepository.symbolsList.find { it.id == posCurrencyId }
                        ?: Symbol()
            } else {
                SymbolsRepository.symbolsList.find { it.id == orderCurrencyId }
                        ?: Symbol()
            }
        }
        return symbol!!
    }

    // Any posType other than BUY, including unknown values, is shown as the sell text.
    val positionType: String get() {
        return if (posType == PosType.BUY.value) ATraderApp.appContext.getString(R.string.buy) else ATraderApp.appContext.getString(R.string.sell)
    }

    // Order types that match none of the four limit or stop values are labelled as an SL/TP order.
    val stringFromLimitType: String get() {
        return when (orderType) {
            LimitType.BUY_LIMIT.value -> "Buy Limit"
            LimitType.BUY_STOP.value -> "Buy Stop"
            LimitType.SELL_LIMIT.value -> "Sell Limit"
            LimitType.SELL_STOP.value -> "Sell Stop"
            else -> "SL/TP"
        }
    }

    // Scales the opening commission by the share of the position that is still open. For example,
    // 10 lots with 4 closed and a commission of 5.0 gives 6/10 × 5.0 = 3.0. When posAmount is 0,
    // the result is NaN or infinite.
    val commission: Double get() {
        return (posAmount - posClosedAmount) / posAmount * openCommission
    }

    // For positions, a buy is valued at the bid and a sell at the ask, since those are the prices
    // it would close at. Pending orders use the price they would fill at. Only the position branch
    // may recompute PL. Order types other than the four limit or stop types leave currentPrice
    // unchanged.
    fun calculateCurrentPrice(doCalcPL: Boolean) {
        if (ticketID > 0) {
            if (posType == PosType.BUY.value) {
                setCurrentPrice(resolvedSymbol.bidWithSpread, doCalcPL)
            } else {
                setCurrentPrice(resolvedSymbol.askWithSpread, doCalcPL)
            }
        } else if (orderId > 0) {
            when (orderType) {
                LimitType.BUY_LIMIT.value, LimitType.BUY_STOP.value -> setCurrentPrice(resolvedSymbol.askWithSpread, false)
                LimitType.SELL_LIMIT.value, LimitType.SELL_STOP.value -> setCurrentPrice(resolvedSymbol.bidWithSpread, false)
            }
        } else if (posTicketID > 0) {
            if (managedPosition == null) {
                managedPosition = AppManager.sharedInstance().getPositionByTicketId(posTicketID)
            }
            if (managedPosition != null) {
                managedPosition?.let {
                    if (it.posType == PosType.BUY.value) {
                        setCurrentPrice(resolvedSymbol.bidWithSpread, false)
                    } else {
                        setCurrentPrice(resolvedSymbol.askWithSpread, false)
                    }
                }
            }
        }
    }

    // Changes only posAmount, so the open amount used by calculatePL is still posAmount minus
    // posClosedAmount.
    fun setAmount(amount: Double, doCalcPL: Boolean) {
        posAmount = amount
        if (doCalcPL) {
            calculatePL()
        }
    }

    fun setCurrentPrice(price: Double, doCalcPL: Boolean) {
        currentPrice = price
        if (doCalcPL) {
            calculatePL()
        }
    }

    // Computes profit in the account currency: the price move times the open amount times the
    // contract size, converted through the reference symbol's price. Rows with a negative ticketID
    // are skipped. A ticketID of 0 still gets calculated.
    private fun calculatePL() {
        if (ticketID < 0) return
        val amount = posAmount - posClosedAmount
        var openPrice = posPrice
        var currPrice = currentPrice

        val symbol = resolvedSymbol

        // resolvedSymbol never returns null, so this check never exits.
        if (symbol == null) return
        val contractSize = symbol.contractSize
        val symDirect = symbol.directCalculation
        val symRefDirect = symbol.refDirectCalculation

        // A reference currency id of 1 means no conversion is needed, so the factor is 1.0.
        // Otherwise a sell converts at the reference ask and a buy at the bid. A missing reference
        // symbol gives 0.0, and the profit then comes out as 0.
        val fromRefSymbolPrice: Double
        if (symbol.referenceCurrencyId != 1) {
            val refSymbol = resolvedSymbol.refSymbol
            fromRefSymbolPrice = if (refSymbol != null) {
                if (posType == PosType.SELL.value) {
                    refSymbol.askWithSpread
                } else {
                    refSymbol.bidWithSpread
                }
            } else {
                0.0
            }
        } else {
            fromRefSymbolPrice = 1.0
        }

        // For symbols that are not quoted directly, both prices are inverted before taking the
        // difference. A current price of 0 skips this, which avoids dividing by zero.
        if (!symDirect && currPrice != 0.0) {
            currPrice = 1 / currPrice
            openPrice = 1 / openPrice
        }

        // Worked example: a buy that opened at 1.1000 is now at 1.1050, with 2 lots, a contract
        // size of 100000 and a reference price of 1.0. That gives 0.005 × 1 × 2 × 100000 = 1000.0.
        // With an indirect reference priced at 1.25, the same move is multiplied by 0.8 and gives
        // 800.0. Sells negate the result.
        if (!symRefDirect && fromRefSymbolPrice != 0.0) {
            val profit = (currPrice - openPrice) * (1 / fromRefSymbolPrice) * amount * contractSize
            setPL(if (posType == PosType.SELL.value) profit * -1.0 else profit)
        } else {
            val profit = (currPrice - openPrice) * fromRefSymbolPrice * amount * contractSize
            setPL(if (posType == PosType.SELL.value) profit * -1.0 else profit)
        }
    }

    // Rounds to cents using Math.rint, which rounds exact halves to the even neighbour. For
    // example, 0.125 becomes 0.12 and 0.375 becomes 0.38.
    fun setPL(pl: Double) {
        this.pl = Math.rint(pl * 100.0) / 100.0
    }

    // Orders are appended without a duplicate check. Adding the same order twice lists it twice in
    // strSL and strTP and subtracts it twice in remainingAmount.
    fun addManageOrderToList(sltp: Trade) {
        mManageOrdersList.add(sltp)
    }

    // When an attached order is set, its SL takes priority over this row's own orderSLPrice. getTP
    // follows the same rule.
    fun getSL(): Double {
        return if (managedOrder != null) managedOrder!!.orderSLPrice else orderSLPrice
    }

    fun getTP(): Double {
        return if (managedOrder != null) managedOrder!!.orderTPPrice else orderTPPrice
    }

    // With attached orders, this lists each order's SL using that order's own symbol decimals,
    // then drops the final ", " separator. For example, 1.1 and 1.25 with 2 digits give "1.10,
    // 1.25". Without attached orders, it formats getSL.
    val strSL: String get() {
        return if (mManageOrdersList.size > 0) {
            val builder = StringBuilder()
            for (trade in mManageOrdersList) {
                builder.append(String.format(Locale.US, "%." + trade.resolvedSymbol.decimalDigits + "f", trade.orderSLPrice)).append(", ")
            }
            builder.toString().substring(0, builder.toString().length - 2)
        } else {
            String.format(Locale.US, "%." + resolvedSymbol.decimalDigits + "f", getSL())
        }
    }

    // Works like strSL, but reads each attached order's TP price, or falls back to getTP.
    val strTP: String get() {
        return if (mManageOrdersList.size > 0) {
            val builder = StringBuilder()
            for (trade in mManageOrdersList) {
                builder.append(String.format(Locale.US, "%." + trade.resolvedSymbol.decimalDigits + "f", trade.orderTPPrice)).append(", ")
            }
            builder.toString().substring(0, builder.toString().length - 2)
        } else {
            String.format(Locale.US, "%." + resolvedSymbol.decimalDigits + "f", getTP())
        }
    }

    // Subtracts the size of each attached order from the open amount and formats the result with
    // the lot precision from AppManager. For example, 1.0 lots minus orders of 0.3 and 0.2 gives
    // "0.50" at 2 digits.
    val remainingAmount: String get() {
        if (mManageOrdersList.size > 0) {
            var amount = this.amount
            amount = mManageOrdersList.fold(amount) { _amount, trade -> _amount - trade.orderAmount }
            return String.format(Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f", amount)
        }
        return String.format(Locale.US, "%." + AppManager.sharedInstance().validLotsLocation + "f", amount)
    }

    // This is the part of the position still open. The commission getter and calculatePL compute
    // the same difference.
    val amount: Double get() {
        return posAmount - posClosedAmount
    }

    // Parses the server timestamp pattern and replaces posDate with the display form in place.
    // Calling it again succeeds only if the new text still matches the pattern. Otherwise the
    // ParseException is printed and posDate is kept as it was. The milliseconds setting defaults
    // to true when it was never stored.
    fun setPosDateTime() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        try {
            val date = sdf.parse(posDate)
            posDate = AppManager.sharedInstance().formatSystemDateTime(date, 1, 3, ATraderApp.prefs.pull("selectedServerHideMilliSecs", true))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    // Works like setPosDateTime, but for orderDate.
    fun setOrderDateTime() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
        try {
            val date = sdf.parse(orderDate)
            orderDate = AppManager.sharedInstance().formatSystemDateTime(date, 1, 3, ATraderApp.prefs.pull("selectedServerHideMilliSecs", true))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    override fun describeContents() = 0

    // Booleans are written as 1 or 0 and itemType by its enum name. Attached trades are written
    // recursively after their count. Each nullable reference is preceded by a 0 or 1 flag, so the
    // reader knows whether an object follows.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.ticketID)
        dest.writeInt(this.posCurrencyId)
        dest.writeString(this.posDate)
        dest.writeDouble(this.posOpenAmount)
        dest.writeDouble(this.posAmount)
        dest.writeDouble(this.posClosedAmount)
        dest.writeDouble(this.posPrice)
        dest.writeInt(this.posType)
        dest.writeString(this.posComment)
        dest.writeInt(if (this.posIsOnHold) 1 else 0)
        dest.writeDouble(this.openCommission)
        dest.writeDouble(this.orderSLPrice)
        dest.writeInt(this.orderType)
        dest.writeString(this.orderComment)
        dest.writeDouble(this.orderAmount)
        dest.writeDouble(this.orderPrice)
        dest.writeString(this.orderDate)
        dest.writeInt(if (this.orderIsHit) 1 else 0)
        dest.writeDouble(this.orderTPPrice)
        dest.writeInt(this.orderCurrencyId)
        dest.writeLong(this.orderId)
        dest.writeLong(this.posTicketID)
        dest.writeString(this.itemType.name)
        dest.writeInt(if (this.isExpanded) 1 else 0)
        dest.writeInt(if (this.isChecked) 1 else 0)
        dest.writeDouble(this.currentPrice)
        dest.writeDouble(this.pl)
        dest.writeInt(this.mManageOrdersList.size)
        this.mManageOrdersList.forEach {
            it.writeToParcel(dest, flags)
        }
        if (this.managedOrder == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.managedOrder?.writeToParcel(dest, flags)
        }
        if (this.managedPosition == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.managedPosition?.writeToParcel(dest, flags)
        }
        if (this.symbol == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.symbol?.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Trade> = object : Parcelable.Creator<Trade> {
            // Reads the values back in exactly the order writeToParcel wrote them. Any change to
            // one side must be matched on the other, or every later field will be read from the
            // wrong bytes.
            override fun createFromParcel(source: Parcel): Trade {
                val ticketID = source.readLong()
                val posCurrencyId = source.readInt()
                // The non-null assertion depends on writeToParcel always writing these string
                // fields, which are non-nullable.
                val posDate = source.readString()!!
                val posOpenAmount = source.readDouble()
                val posAmount = source.readDouble()
                val posClosedAmount = source.readDouble()
                val posPrice = source.readDouble()
                val posType = source.readInt()
                val posComment = source.readString()!!
                val posIsOnHold = source.readInt() != 0
                val openCommission = source.readDouble()
                val orderSLPrice = source.readDouble()
                val orderType = source.readInt()
                val orderComment = source.readString()!!
                val orderAmount = source.readDouble()
                val orderPrice = source.readDouble()
                val orderDate = source.readString()!!
                val orderIsHit = source.readInt() != 0
                val orderTPPrice = source.readDouble()
                val orderCurrencyId = source.readInt()
                val orderId = source.readLong()
                val posTicketID = source.readLong()
                // valueOf throws if the stored name no longer exists in DealsItemType.
                val itemType = DealsItemType.valueOf(source.readString()!!)
                val isExpanded = source.readInt() != 0
                val isChecked = source.readInt() != 0
                val currentPrice = source.readDouble()
                val pl = source.readDouble()

                // The nested trades are rebuilt by calling this same method recursively, one for
                // each entry counted by writeToParcel.
                val listSize = source.readInt()
                val mManageOrdersList = ArrayList<Trade>(listSize)
                for (i in 0 until listSize) {
                    mManageOrdersList.add(createFromParcel(source))
                }

                // A flag of 0 means null was written. Otherwise a full nested Trade or Symbol
                // follows in the stream.
                val managedOrder = if (source.readInt() == 0) null else createFromParcel(source)
                val managedPosition = if (source.readInt() == 0) null else createFromParcel(source)
                val symbol = if (source.readInt() == 0) null else Symbol.CREATOR.createFromParcel(source)

                return Trade(ticketID, posCurrencyId, posDate, posOpenAmount, posAmount, posClosedAmount, posPrice, posType, posComment, posIsOnHold, openCommission, orderSLPrice, orderType, orderComment, orderAmount, orderPrice, orderDate, orderIsHit, orderTPPrice, orderCurrencyId, orderId, posTicketID, itemType, isExpanded, isChecked, currentPrice, pl, mManageOrdersList, managedOrder, managedPosition, symbol)
            }

            // This is the array factory required by Parcelable. The slots start as null.
            override fun newArray(size: Int): Array<Trade?> = arrayOfNulls(size)
        }
    }
}
