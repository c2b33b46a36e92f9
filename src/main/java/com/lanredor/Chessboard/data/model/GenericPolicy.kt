package com.lanredor.Chessboard.data.model

/** The account's generic policy; the app keeps it but reads none of its fields. */
class GenericPolicy
