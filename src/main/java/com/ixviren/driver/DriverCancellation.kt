package com.ixviren.driver

// Dados do cancelamento de uma corrida pelo cliente.
// fromFields devolve null quando o tipo não é o de cancelamento pelo
// cliente ou quando algum dos ids não é positivo.
data class DriverCancellation(
    val id: Int,
    val rideId: Int,
    val customerName: String,
    val pickup: String
) {
    companion object {
        private const val TYPE = "ride_cancelled_by_customer"

        fun fromFields(
            type: String,
            id: Int,
            rideId: Int,
            name: String,
            pickup: String
        ): DriverCancellation? {
            // The type check is an exact, case-sensitive match, so any other spelling or casing
            // also yields null.
            if (type != TYPE || id <= 0 || rideId <= 0) return null
            // Name and pickup are not checked, so empty strings are kept.
            return DriverCancellation(id, rideId, name, pickup)
        }
    }
}
