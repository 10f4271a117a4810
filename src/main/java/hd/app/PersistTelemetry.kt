package hd.app

import hd.app.data.Telemetry

// Writes the pending telemetry to storage.
fun persistTelemetry() { Telemetry.persist() }
