package hd.app

import hd.app.data.Telemetry

// Sends the queued telemetry.
fun flushTelemetry() { Telemetry.flush() }
