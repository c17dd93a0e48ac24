// Stand-in for the car platform's vehicle module (com.valdetra.manger); the launcher only obtains it.
package com.valdetra.manger.module.vehicle

import androidx.lifecycle.ViewModel

class VehicleModel : ViewModel()
