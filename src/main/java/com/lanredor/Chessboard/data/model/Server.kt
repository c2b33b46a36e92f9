package com.lanredor.Chessboard.data.model

/**
 * A broker server from the server directory: serverUrl is the REST base (ending in "/"), redisUrl
 * is "host:port" and redisPW the encrypted Redis password.
 */
class Server(
    var companyName: String = "",
    var serverUrl: String = "",
    var redisUrl: String = "",
    var redisPW: String = "",
    var chartURL: String = "",
    var realAccountURL: String = "",
    var demoParentUserID: String = "",
    var afterLoginMessage: String = "",
    var companyWebSite: String = "",
    var companyEmail: String = "",
    var companyPhone: String = "",
    var companyFacebook: String = "",
    var companyLinkedIn: String = "",
    var companyTwitter: String = "",
    var companyWhatsApp: String = "",
    var companyYouTube: String = "",
    var hideMilliseconds: Boolean = true,
    var hideBuyStopSellStop: Boolean = false,
    var officeAsGroup: Boolean = false,
    var commissionAsPremium: Boolean = false,
    var defaultMobileUpdateFrequency: Int = 0,
    var selected: Boolean = false
)
