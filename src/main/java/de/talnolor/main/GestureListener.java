/*
 * Callbacks for a press by index and for moves, scaling and rotation at a point.
 */
package de.talnolor.main;

public interface GestureListener
{

    void onPress(int idx);

    void onMove(int x, int y, float distance);

    void onScale(int x, int y, float scale);

    void onRotate(int x, int y, float rotate);

}
