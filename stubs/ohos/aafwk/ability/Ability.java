/*
 * Stand-in for the device SDK's Ability, whose lifecycle the device drives.
 */
package ohos.aafwk.ability;

import ohos.aafwk.content.Intent;
import ohos.app.AbilityContext;

/**
 * An ability: the processor inserts the stub's register and deregister calls into its subclass's
 * onStart and onStop.
 */
public class Ability extends AbilityContext {
    public void onStart(Intent intent) {
    }

    public void onStop() {
    }
}
