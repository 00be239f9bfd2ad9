/*
 * An Activity subclass with no members of its own.
 */
package drateno_packagename.hms;

public class HmsEntryActivity extends android.app.Activity {
}
