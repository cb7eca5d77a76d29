package com.garmenex.securewallet;

public final class R {
    private R() {}
}
