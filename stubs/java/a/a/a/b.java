// Stand-in for the obfuscated wheel picker's change listener a.a.a.b, written for this app.
package a.a.a;

/**
 * Told when the current item of a wheel changes.
 */
public interface b {

    /** The wheel's current item changed from oldValue to newValue (item indexes). */
    void a(j wheel, int oldValue, int newValue);
}
