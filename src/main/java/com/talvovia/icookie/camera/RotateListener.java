/*
 * Callback receiving a new rotation value and whether to animate the change.
 */
package com.talvovia.icookie.camera;

public interface RotateListener {
    void onRotationChanged(int newRotation, boolean animate);
}
