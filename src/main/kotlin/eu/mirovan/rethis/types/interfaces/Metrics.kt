package eu.mirovan.rethis.types.interfaces

/** How a command ended. */
public enum class CommandOutcome { OK, SERVER_ERROR, CONNECTION_ERROR, TIMEOUT, CANCELLED, FAILURE }

/** Handed in by the caller through the configuration to observe each command sent. */
public fun interface MetricsRecorder {
    public fun commandStarted(command: String): CommandObservation
}

public fun interface CommandObservation {
    public fun completed(attempts: Int, outcome: CommandOutcome)
}
