package delegate

/**
 * The default [SuppressionDelegate].
 */
public class SuppressionDelegateImpl : SuppressionDelegate
