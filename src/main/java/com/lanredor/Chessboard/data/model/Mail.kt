/*
 * A mail that crosses component boundaries as a Parcelable. writeToParcel and CREATOR must keep
 * the same field order (id, sender, subject, body, date, read flag), because a parcel carries no
 * field names. isRead travels as 1 or 0. A new field has to be added to both in the same position.
 */
package com.lanredor.Chessboard.data.model

import android.os.Parcel
import android.os.Parcelable

/** mailDate is the server time "yyyy-MM-dd HH:mm:ss.SSS"; mailBody is HTML or plain text. */
data class Mail(
    var mailId: Int = 0,
    var senderUsername: String = "",
    var mailSubject: String = "",
    var mailBody: String = "",
    var mailDate: String = "",
    var isRead: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(mailId)
        dest.writeString(senderUsername)
        dest.writeString(mailSubject)
        dest.writeString(mailBody)
        dest.writeString(mailDate)
        dest.writeInt(if (isRead) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Mail> = object : Parcelable.Creator<Mail> {
            // The strings are read back with !!, which holds because the non-null String fields
            // never write null.
            override fun createFromParcel(source: Parcel) = Mail(source.readInt(), source.readString()!!,
                source.readString()!!, source.readString()!!, source.readString()!!, source.readInt() != 0)

            override fun newArray(size: Int): Array<Mail?> = arrayOfNulls(size)
        }
    }
}
