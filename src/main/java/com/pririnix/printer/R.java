package com.pririnix.printer;

public final class R {
    private R() {}
}
