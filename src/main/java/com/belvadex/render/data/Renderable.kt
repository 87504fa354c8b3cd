package com.belvadex.render.data

import android.os.Parcelable

/**
 * Something the render manager can queue and hand between components as a parcel.
 */
interface Renderable : Parcelable
