package com.bea.control;

/**
 * Exception representing the need to retry a message after the
 * specified retry delay.
 */
public class RetryException extends RuntimeException
{
  /**
   * Marker string meaning the redelivery should use the default delay rather than an explicit one.
   */
  public static final String DEFAULT_DELAY = "DEFAULT_DELAY";
  
  /**
   * Specify the message, and how long to wait before redelivering the
   * message.
   */
  public RetryException(String message, long retrySeconds)
  {
    super(message);
    // A delay of 30 becomes the string "30 seconds".
    _retryDelay = retrySeconds + " seconds";
  }
  
  /**
   * Specify an arbitrary message, and a delay string.
   */
  public RetryException(String message, String retryString)
  {
    super(message);
    // The string is stored as given, so it may be null or DEFAULT_DELAY.
    _retryDelay = retryString;
  }
  
  /**
   * Specify the message.  The default retry delay will be used.
   */
  public RetryException(String message)
  {
    // Delegates with DEFAULT_DELAY so callers can tell no explicit delay was requested.
    this(message, DEFAULT_DELAY);
  }

  /**
   * Get the retry delay string, which can be null or DEFAULT_DELAY.
   */
  public String getRetryDelay()
  {
    return _retryDelay;
  }
  
  private String _retryDelay;
}
