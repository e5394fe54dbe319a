package com.tellarex.core.backend

/** Respuesta de error de Postgrest (PostgREST) para distinguir código y mensaje. */
internal class PostgrestErrorBody(val message: String?, val code: String?)
