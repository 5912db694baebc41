package ru.veltero.app;

public final class R {
    private R() {}
}
