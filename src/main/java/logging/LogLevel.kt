package logging

/** Levels in order: a message is written when its level is at most the logger's level. */
enum class LogLevel { NONE, ERROR, WARN, INFO, DEBUG, TRACE }
