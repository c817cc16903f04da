package delegate

/**
 * The delegate type that a suppressor creates; nothing calls a member of it.
 */
public interface SuppressionDelegate
