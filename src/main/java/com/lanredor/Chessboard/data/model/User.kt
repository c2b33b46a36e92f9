/*
 * Holds an account user that Gson maps from JSON keys matching each property, and makes it
 * Parcelable so it can be written into an Android Parcel. writeToParcel and
 * CREATOR.createFromParcel must handle the twelve fields in the same order, so adding or
 * reordering a property means changing both.
 */
package com.lanredor.Chessboard.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class User(@SerializedName("parentId") val parentId: String = "",
                @SerializedName("firstName") val firstName: String = "",
                @SerializedName("lastName") val lastName: String = "",
                @SerializedName("genericPolicyId") val genericPolicyId: String = "",
                @SerializedName("accountId") val accountId: String = "",
                @SerializedName("userType") val userType: String = "",
                @SerializedName("locked") val locked: Boolean = false,
                @SerializedName("currencyPolicyId") val currencyPolicyId: String = "",
                @SerializedName("userName") val userName: String = "",
                @SerializedName("whiteLabel") val whiteLabel: Boolean = false,
                @SerializedName("demo") val demo: Boolean = false,
                @SerializedName("id") val id: String = ""
) : Parcelable{

    /**
     * Builds a label like "42 - Ann" for id "42", firstName "Ann" and demo false: the inner string
     * "Ann " loses its trailing space to trim, which treats every char up to ' ' as whitespace.
     */
    fun accountString(): String{
        return "$id - ${"$firstName ${if(demo) " (Demo)" else ""}".trim { it <= ' ' }}"
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(parentId)
            writeString(firstName)
            writeString(lastName)
            writeString(genericPolicyId)
            writeString(accountId)
            writeString(userType)
            // Parcel has no boolean field here, so booleans go in as 1 for true and 0 for false,
            // and are read back as true when non-zero.
            writeInt(if(locked) 1 else 0)
            writeString(currencyPolicyId)
            writeString(userName)
            writeInt(if(whiteLabel) 1 else 0)
            writeInt(if(demo) 1 else 0)
            writeString(id)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                parcel.apply {
                    // Reads fields in exactly the order writeToParcel wrote them; each !! makes a
                    // null string in the parcel throw instead of producing a User.
                    return User(readString()!!,
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readInt() != 0,
                        readString()!!,
                        readString()!!,
                        readInt() != 0,
                        readInt() != 0,
                        readString()!!)
                }
            }

            // Returns an array of the requested size filled with nulls, for Parcelable code that
            // reads arrays of User.
            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

}
