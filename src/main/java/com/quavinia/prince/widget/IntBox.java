package com.quavinia.prince.widget;

/**
 * Mutable int holder, built only through of().
 */
class IntBox {
    int position;

    static IntBox of(int position) {
        IntBox box = new IntBox();
        box.position = position;
        return box;
    }

    private IntBox() {
    }
}
