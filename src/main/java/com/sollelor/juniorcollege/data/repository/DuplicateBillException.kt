package com.sollelor.juniorcollege.data.repository

/** Thrown when a bill is a duplicate of an existing one. */
class DuplicateBillException(message: String) : IllegalStateException(message)
