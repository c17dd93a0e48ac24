// Stand-in for the car platform's trip computer client (com.valdetra.manger); the launcher only creates it.
package com.valdetra.manger

import android.content.Context

class TripManager(context: Context)
