package com.brinorio;

/**
 * Told when the value of a watched expression changes.
 */
public interface ExpressionWatcher {
    void expressionChanged(Object newValue, Object oldValue);
}
