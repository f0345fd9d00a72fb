package com.bea.control.annotations;

/**
 * The transaction behaviours a TransactionAttribute can ask for.
 */
public enum TransactionAttributeType
{
  /**
   * Reordering these constants changes their ordinal() values.
   */
  REQUIRED,
  REQUIRES_NEW,
  MANDATORY,
  NEVER,
  NOT_SUPPORTED,
  SUPPORTS
}
