/*
 * Empty subclass, so DateFormat's static helpers can also be reached through this name.
 */
package miveren.hlibs.android.helper;

public class DateFormater extends DateFormat {
}
