package com.ralrovik.ptpandroid;

/**
 * The Canon EOS session for bodies with no model-specific behaviour.
 */
class CanonDefaultSession extends BasePtpSession {

  CanonDefaultSession(boolean noDelay) {
    super(noDelay);
  }
}
