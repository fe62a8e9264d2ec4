/*
 * Runs a small demo against a standalone server, with host and port taken from the arguments.
 * String commands are sent one at a time, two STRLEN calls go out as a pipeline, and a
 * SETRANGE/STRLEN pair runs inside a MULTI/EXEC transaction, with each result printed.
 */
package eu.mirovan.rethis.example

import eu.mirovan.rethis.ReThis
import eu.mirovan.rethis.command.string.mSetNx
import eu.mirovan.rethis.command.string.set
import eu.mirovan.rethis.command.string.setRange
import eu.mirovan.rethis.command.string.strlen
import eu.mirovan.rethis.shared.request.string.KeyValue
import eu.mirovan.rethis.shared.request.string.SetOption
import eu.mirovan.rethis.types.Address
import kotlinx.coroutines.runBlocking

/** Connects to the Redis server at the host and port given, sets and reads a few keys, and closes. */
fun main(args: Array<String>) = runBlocking {
    val host = args.getOrElse(0) { "127.0.0.1" }
    val port = args.getOrElse(1) { "6379" }.toInt()
    ReThis.connect(Address.Standalone(host, port)).use { client ->
        println("SET example:greeting -> ${client.set("example:greeting", "hello", arrayOf(SetOption.EX(60)))}")
        // Offset 5 falls just past "hello", so the value becomes "hello, world" and the STRLEN
        // that follows reports 12.
        println("SETRANGE example:greeting 5 ', world' -> ${client.setRange("example:greeting", 5, ", world")}")
        println("STRLEN example:greeting -> ${client.strlen("example:greeting")}")
        // MSETNX sets both keys or neither, so on a second run the keys already exist and it
        // reports failure.
        println("MSETNX example:a example:b -> ${client.mSetNx(arrayOf(KeyValue("example:a", "1"), KeyValue("example:b", "22")))}")
        val piped = client.pipeline {
            strlen("example:a")
            strlen("example:b")
        }
        println("pipeline STRLEN example:a, STRLEN example:b -> $piped")
        val exec = client.transaction {
            setRange("example:tx", 0, "queued")
            strlen("example:tx")
        }
        println("transaction SETRANGE, STRLEN example:tx -> $exec")
    }
}
