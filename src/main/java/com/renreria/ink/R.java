package com.renreria.ink;

public final class R {
    private R() {
    }
}
