package com.obrator.ylandsgoo.resources;

public final class R {

    private R() {
    }

}
