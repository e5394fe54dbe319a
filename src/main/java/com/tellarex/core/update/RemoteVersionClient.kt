package com.tellarex.core.update

/**
 * Fetches the currently advertised [RemoteAppVersion].
 */
public interface RemoteVersionClient {
  /**
   * Null is a legal result, so callers need a path that offers no update.
   */
  public suspend fun fetch(): RemoteAppVersion?
}
