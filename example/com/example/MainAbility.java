package com.example;

import ohos.aafwk.ability.Ability;
import ohos.aafwk.content.Intent;

/**
 * The example's target ability: the processor inserts CalculatorStub's register and deregister
 * calls here.
 */
public class MainAbility extends Ability {
    /**
     * Requests reach the stub only between onStart and onStop; after onStop they fail.
     */
    @Override
    public void onStart(Intent intent) {
        super.onStart(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
