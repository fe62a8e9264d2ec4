package eu.mirovan.rethis.shared.types

/** A reply of another type than the command expects; [cause] carries the server's error, if any. */
public class UnexpectedResponseType(message: String, cause: Throwable?) : RuntimeException(message, cause)

/** A command that needs a key was given none. */
public class KeyAbsentException(message: String) : RuntimeException(message)

/** An error reply from the server; the message is its text. */
public class RedisError(message: String) : RuntimeException(message)
