/*
 * Declares mode_adapter, a class with no members or behavior.
 */
package vsys.vremote.adapter;

public class mode_adapter {
}
