/*
 * Mutable holder for one int, created only through of.
 */
package com.quavinia.prince.widget;

class IntBox {
    int value;

    static IntBox of(int value) {
        IntBox box = new IntBox();
        box.value = value;
        return box;
    }

    private IntBox() {
    }
}
