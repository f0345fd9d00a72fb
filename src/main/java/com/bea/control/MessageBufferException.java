package com.bea.control;

/**
 * Exception class for message buffer errors, optionally wrapping
 * the root cause of the problem.
 * 
 */
public class MessageBufferException extends RuntimeException
{
  /**
   * Carries a message and the underlying cause.
   */
  public MessageBufferException(String message, Throwable throwable) 
  {
    super(message, throwable);
  }
  
  public MessageBufferException(Throwable throwable)
  {
    super(throwable);
  }
  
  public MessageBufferException(String message)
  {
    super(message);
  }
}
